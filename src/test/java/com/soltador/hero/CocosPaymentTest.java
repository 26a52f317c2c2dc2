/*
 * Runs the Cocos build's purchases through Main.initPayment and Main.doPayment. Order and delivery
 * requests go to a local GameServer, and test stores stand in for Play billing and Amazon IAP. The
 * PaymentManager singletons are cleared before and after each test, so each test builds its
 * managers against fresh stores. The helpers wait on the managers' numeric states: 9 after
 * initPayment and after a purchase ends, 6 before the buy screen is read. Reports to Lua appear as
 * Cocos2dxHelper log lines, and consumes appear as GoogleBillingManager ones.
 */
package com.soltador.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.PlayStoreBillingService;

import gameserver.GameServer;
import testsupport.Wait;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The Cocos payments, started through Main.initPayment / Main.doPayment. */
@RunWith(RobolectricTestRunner.class)
public class CocosPaymentTest {
    /**
     * The transactionType names the "gem" product that both test stores sell.
     */
    static final String ORDER = "{\"transactionType\":\"gem\"}";
    GameServer server;
    Main main;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        PaymentManager._instanceGoogle = null;
        PaymentManager._instanceAmazon = null;
        // With no skus given, no Amazon purchase counts as paid until some are set.
        PurchasingService.setTestPaidSkus();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    @After
    public void tearDown() {
        Cocos2dxHelper.isAppForAmazon = false;
        PaymentManager._instanceGoogle = null;
        PaymentManager._instanceAmazon = null;
        PurchasingService.registerListener(null, null);
        server.stop();
    }

    /** With the Play store's billing service bound, selling two products; buying is paid or cancelled. */
    private void initGoogle(boolean paid) throws Exception {
        // Binding to the Play billing component yields this test store. paid decides what its buy
        // screen returns.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"),
                PlayStoreBillingService.setTestStore(RuntimeEnvironment.getApplication(), paid, "gem", "coin"));
        main.initPayment(server.paymentUrls());
        Wait.until(() -> PaymentManager.singletonGoogle().getState() == 9);
    }

    /** Pays for the item and waits until the store's buy screen is up; then the screen returns what the store put into it. */
    private void buy() throws Exception {
        main.doPayment(ORDER);
        Wait.until(() -> PaymentManager.singletonGoogle().getState() == 6);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A RESPONSE_CODE of 0 maps to RESULT_OK. Any other value, or a missing extra (which
        // defaults to 1), maps to RESULT_CANCELED. The screen's intent is passed back as it is.
        main.onActivityResult(11211, screen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, screen);
    }

    private boolean paidReported() {
        // Any Cocos2dxHelper log line counts as a report to the game.
        return !ShadowLog.getLogsForTag("Cocos2dxHelper").isEmpty();
    }

    private boolean paidAndConsumed() {
        return paidReported() && PaymentManager.singletonGoogle().getState() == 9
                && ShadowLog.getLogsForTag("GoogleBillingManager").stream().anyMatch(l -> l.msg.contains("Successful consume of sku gem"));
    }

    @Test
    public void iabPaidPurchaseIsDeliveredConsumedAndReported() throws Exception {
        initGoogle(true);
        buy();
        Wait.until(this::paidAndConsumed);
        assertEquals("Lua notifyPayResult()", ShadowLog.getLogsForTag("Cocos2dxHelper").get(0).msg);
        assertEquals(3, server.requests().size());
        // The third request delivers the order the server issued, order-1.
        assertTrue(server.requests().get(2).startsWith("POST /pay/deliver") && server.requests().get(2).contains("order-1"));
    }

    @Test
    public void iabUnpaidPurchaseEndsIdleAndOwnedOneIsDeliveredWhenBoughtAgain() throws Exception {
        initGoogle(false);
        buy();
        // An unpaid purchase ends back in state 9 without any error dialog.
        assertEquals(9, PaymentManager.singletonGoogle().getState());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Paid, but the buy screen's answer is lost: the next purchase finds the item owned and delivers that one.
        PlayStoreBillingService.setTestStore(RuntimeEnvironment.getApplication(), true, "gem", "coin");
        main.doPayment(ORDER);
        Wait.until(() -> PaymentManager.singletonGoogle().getState() == 6);
        main.onActivityResult(11211, Activity.RESULT_CANCELED, new Intent());
        // This purchase finds the owned item, then delivers and consumes it; the delivery is the
        // fifth request and carries order-2.
        main.doPayment(ORDER);
        Wait.until(this::paidAndConsumed);
        assertTrue(server.requests().get(4).startsWith("POST /pay/deliver") && server.requests().get(4).contains("order-2"));
    }

    @Test
    public void amazonPaidPurchaseIsDeliveredAndUnpaidOneEndsIdle() throws Exception {
        // What Main.onCreate does in an Amazon build.
        Cocos2dxHelper.isAppForAmazon = true;
        // isAppForAmazon must be set first so that payments route to the Amazon manager.
        final AmazonPaymentManager amazon = PaymentManager.singletonAmazon();
        amazon.onCreate();
        main.initPayment(server.paymentUrls());
        main.doPayment(ORDER);
        // The first purchase is unpaid: one request, then state 9, with nothing reported.
        Wait.until(() -> server.requests().size() == 1 && amazon.getState() == 9);
        PurchasingService.setTestPaidSkus("gem");
        main.doPayment(ORDER);
        Wait.until(() -> paidReported() && amazon.getState() == 9);
        // The paid purchase's delivery is the third request, flagged isAmazon=1 and carrying
        // order-2.
        assertTrue(server.requests().get(2).startsWith("POST /pay/deliver?v=1&isAmazon=1 {\"orderId\":\"order-2\""));
        assertEquals(3, server.requests().size());
    }
}
