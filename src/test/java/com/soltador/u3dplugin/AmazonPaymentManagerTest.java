/*
 * Runs the Amazon payment flow against a local GameServer: with isAppForAmazon set,
 * Platform.initPayment and doPayment reach PaymentManager.singletonAmazon. The manager places the
 * order on the server, delivers it, records the receipt in AmazonPurchaseDataSource and notifies
 * fulfillment. setUp clears the singleton and the purchasing listener before building
 * MainUnityActivity, then waits for state 9 after init. tearDown clears them again and stops the
 * server.
 */
package com.soltador.u3dplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.sdk.platform.MainUnityActivity;
import com.sdk.platform.Platform;
import com.soltador.hero.billing.AmazonIapManager;
import com.soltador.hero.billing.AmazonPurchaseDataSource;

import gameserver.GameServer;
import testsupport.Wait;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Amazon builds of the SDK: Platform.initPayment / doPayment reach this plugin manager. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPaymentManagerTest {
    GameServer server;
    AmazonPaymentManager mgr;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        // By default no SKU is paid, and registering a null listener drops any listener left by an
        // earlier test.
        PurchasingService.setTestPaidSkus();
        PurchasingService.registerListener(null, null);
        // Cleared before the activity is built, so that singletonAmazon makes a new manager for
        // this run.
        PaymentManager._instanceAmazon = null;
        Robolectric.buildActivity(MainUnityActivity.class).setup();
        Platform.isAppForAmazon = true;
        mgr = PaymentManager.singletonAmazon();
        Platform.initPayment(server.paymentUrls());
        // Both tests expect the manager back in state 9 at their end, the state it reaches after
        // init.
        Wait.until(() -> mgr.getState() == 9);
    }

    @After
    public void tearDown() {
        Platform.isAppForAmazon = false;
        PaymentManager._instanceAmazon = null;
        PurchasingService.registerListener(null, null);
        server.stop();
    }

    @Test
    public void paidPurchaseIsDeliveredRecordedFulfilledAndReported() throws Exception {
        // Marks gem as paid so that the purchase goes on to delivery.
        PurchasingService.setTestPaidSkus("gem");
        Platform.doPayment("{\"transactionType\":\"gem\"}");
        assertEquals("KernelEvent.notifyPayResult()", Wait.unityMessage("KernelEvent.notifyPayResult"));
        List<String> requests = server.requests();
        // Request 0 is the order POST flagged isAmazon=1; request 1 is the delivery, whose JSON
        // body starts at its first brace.
        assertTrue(requests.get(0).startsWith("POST /pay/order?v=1&isAmazon=1"));
        JSONObject deliver = new JSONObject(requests.get(1).substring(requests.get(1).indexOf('{')));
        assertEquals("order-1", deliver.getString("orderId"));
        AmazonPurchaseDataSource db = new AmazonPurchaseDataSource(RuntimeEnvironment.getApplication());
        db.open();
        // The record is looked up by the delivered receipt id and the test user; it must be
        // FULFILLED and carry the server's order id.
        AmazonIapManager.PurchaseRecord record = db.getPurchaseRecord(deliver.getString("receiptId"), "amzn1.account.TESTUSER");
        assertEquals(AmazonPurchaseDataSource.PurchaseStatus.FULFILLED, record.getStatus());
        assertEquals("order-1", record.getOrderId());
        assertEquals("notifyFulfillment " + deliver.getString("receiptId") + " FULFILLED",
                ShadowLog.getLogsForTag("PurchasingService").get(0).msg);
        assertEquals(9, mgr.getState());
    }

    @Test
    public void unpaidPurchaseLeavesTheManagerIdle() throws Exception {
        // With gem unpaid, only the order request is sent, and the manager returns to state 9.
        Platform.doPayment("{\"transactionType\":\"gem\"}");
        Wait.until(() -> server.requests().size() == 1 && mgr.getState() == 9);
        assertTrue(server.requests().get(0).startsWith("POST /pay/order"));
    }
}
