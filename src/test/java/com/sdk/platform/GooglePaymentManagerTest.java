/*
 * Tests the Google Play payment flow against a local GameServer and BillingClient's test store,
 * both reset for each test. setUp starts MainUnityActivity and a fresh manager. initPayment
 * receives three newline-separated URLs (order, key, deliver), and init waits for state 9. A
 * payment fetches the key, then places the order, then delivers the paid purchase. Results reach
 * the engine as Unity messages and failures show as alert dialogs. The assertions read the
 * server's request paths, the alert texts and the manager's state, which also covers retries,
 * refusal while busy, and purchases left unconsumed.
 */
package com.sdk.platform;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import gameserver.GameServer;
import testsupport.Wait;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's Google Play payment, started as the engine starts it (Platform.initPayment / doPayment). */
@RunWith(RobolectricTestRunner.class)
public class GooglePaymentManagerTest {
    /**
     * GEM is the single product the test store lists, with its price; ORDER is the payment request
     * the engine passes to doPayment.
     */
    static final String GEM = "{\"productId\":\"gem\",\"price\":\"$0.99\"}", ORDER = "{\"transactionType\":\"gem\"}";
    GameServer server;
    GooglePaymentManager mgr;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        // With false a purchase ends unpaid, as the unpaid test expects; tests that need a paid
        // purchase switch to true.
        BillingClient.setTestStore(false, GEM);
        // Cleared so that singletonGoogle builds a new manager instead of reusing the one from the
        // last test.
        PaymentManager._instanceGoogle = null;
        Robolectric.buildActivity(MainUnityActivity.class).setup();
        mgr = PaymentManager.singletonGoogle();
    }

    @After
    public void tearDown() {
        PaymentManager._instanceGoogle = null;
        BillingClient.setTestStore(false);
        PlatformTest.reset();
        server.stop();
    }

    private void init(String urls) throws Exception {
        Platform.initPayment(urls);
        // 9 is the idle, ready state; a failed key fetch leaves 0 instead.
        Wait.until(() -> mgr.getState() == 9);
    }

    /** Paths of the server's requests but pixels, oldest first. */
    private List<String> paths() {
        List<String> paths = new ArrayList<String>();
        // Keeps the text between the first space and '?', so every request URL must carry a query,
        // which is why these URLs end in ?v=1; pixel GETs are skipped.
        for (String r : server.requests()) if (!r.startsWith("GET /pixel.jpg")) paths.add(r.substring(r.indexOf(' ') + 1, r.indexOf('?')));
        return paths;
    }

    static List<String> alerts() {
        List<String> messages = new ArrayList<String>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs count, and their messages are kept in the order shown.
            if (d instanceof AlertDialog) messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        return messages;
    }

    @Test
    public void paidPaymentIsDeliveredConsumedAndReported() throws Exception {
        BillingClient.setTestStore(true, GEM);
        init(server.paymentUrls());
        Platform.pixelDomain = server.url("");   // pixels go to the server too, as after the start's permission
        // Both flags are set so the FinishPayment pixel goes out at once instead of waiting in the
        // pixel cache.
        Platform.isPermissionGranted = Platform.getGpsAdIdFinished = true;
        Platform.doPayment(ORDER);
        assertEquals("KernelEvent.notifyPayResult({\"product_id\":\"gem\"})", Wait.unityMessage("KernelEvent.notifyPayResult"));
        Wait.unityMessage("KernelEvent.notifyUnity3dLogs([consumePurchase] comsume finished");
        // Key, then order, then deliver: a paid purchase takes all three steps in this order.
        assertEquals(asList("/pay/key", "/pay/order", "/pay/deliver"), paths());
        assertTrue(server.requests().toString().contains("obfuscatedAccountId\\\":\\\"order-1"));
        assertEquals(9, mgr.getState());
        Wait.until(() -> server.requests().toString().contains("eventAction=FinishPayment"));
        // Cuts the purchaseData value out of the FinishPayment pixel, then URL-decodes it and
        // parses it as JSON.
        String data = server.requests().toString().replaceAll(".*eventAction=FinishPayment[^ ]*&purchaseData=([^& ]*).*", "$1");
        assertEquals("order-1", new JSONObject(URLDecoder.decode(data, "UTF-8")).getString("obfuscatedAccountId"));
    }

    @Test
    public void unpaidPaymentEndsIdleWithTheStoreAnswer() throws Exception {
        init(server.paymentUrls());
        Platform.doPayment(ORDER);
        // Store answer code 1 ends the payment after the order step, with no deliver request.
        Wait.unityMessage("KernelEvent.notifyUnity3dLogs([doPayment] Purchase finished, result : Response Code: 1");
        assertEquals(asList("/pay/key", "/pay/order"), paths());
        assertEquals(9, mgr.getState());
    }

    @Test
    public void priceQueryReportsListedPrices() throws Exception {
        init(server.paymentUrls());
        PaymentManager.singletonGoogle().getSkuDetail(new ArrayList<String>(asList("gem", "coin")));
        assertEquals("KernelEvent.notifySkuDetailPrice({\"gem\":\"$0.99\"})", Wait.unityMessage("KernelEvent.notifySkuDetailPrice"));
    }

    @Test
    public void malformedUrlsAndLocalErrorsAreReported() throws Exception {
        // Two lines, or three with an empty middle line, both count as malformed, and each shows
        // an alert that quotes the text.
        Platform.initPayment("a\nb");
        Platform.initPayment("a\n\nc");
        Wait.until(() -> alerts().size() == 2);
        assertEquals(asList("urls: a\nb is malformat", "urls: a\n\nc is malformat"), alerts());
        // A failed key fetch leaves the manager uninitialised; a payment then retries the set-up and complains.
        String[][] cases = {{server.url("/nope?v=1"), "Bad response status."}, {"nope://x", "Server request failed."},
                {"http://127.0.0.1:1/", "Network error."}};
        for (final String[] c : cases) {
            // The key URL is the middle line, and each case puts a failing URL there.
            Platform.initPayment(server.url("/pay/order?v=1") + "\n" + c[0] + "\n" + server.url("/pay/deliver?v=1"));
            // Waits until the manager has taken this case's key URL and fallen back to state 0.
            Wait.until(() -> c[0].equals(mgr._getkeyUrl) && mgr.getState() == 0);
            Platform.doPayment(ORDER);
            // The alert names the cause: a bad status, a failed request, or a network error.
            Wait.until(() -> alerts().contains(c[1]));
            Wait.until(() -> mgr.getState() == 0);
        }
        // The order URL is never reached while the key fetch fails.
        assertFalse(paths().contains("/pay/order"));
    }

    @Test
    public void serverErrorCodesAreReported() throws Exception {
        init(server.paymentUrls());
        Platform.doPayment("{}");
        Wait.until(() -> alerts().contains("Order failed."));
        assertEquals(9, mgr.getState());
        String[] keys = {"transactionType"};
        // With no error_code the answer is malformed (-1); error_code 0 without a required key
        // gives -3; with the key present the result is 0 and no alert is shown.
        assertEquals(-1, mgr.checkServerResponse(new JSONObject("{}"), "Deliver", keys, false));
        assertEquals(-3, mgr.checkServerResponse(new JSONObject("{\"error_code\":0}"), "Deliver", keys, false));
        assertEquals(0, mgr.checkServerResponse(new JSONObject("{\"error_code\":0,\"transactionType\":\"gem\"}"), "Deliver", keys, false));
        // Each nonzero code gives -2, with an alert by code: 1 bad client, 2 verification failed,
        // 3 and 62 delivery failed, 4 order failed, any other code its number.
        for (int code : new int[] {1, 2, 3, 4, 62, 99}) {
            assertEquals(-2, mgr.checkServerResponse(new JSONObject().put("error_code", code), "Deliver", keys, false));
        }
        // With the last argument true the code still gives -2, but the alert list below has no
        // entry for it.
        assertEquals(-2, mgr.checkServerResponse(new JSONObject("{\"error_code\":1}"), "Deliver", keys, true));
        assertEquals(asList("Order failed.", "Deliver:The server answer is malformed.", "Deliver:The server answer misses the field transactionType.",
                "Bad client.", "Delivery verification failed.", "Delivery failed.", "Order failed.", "Delivery failed.",
                "Deliver:The server answered error code 99."), alerts());
    }

    @Test
    public void secondPaymentWhileBusyIsRefused() throws Exception {
        init(server.paymentUrls());
        Platform.doPayment(ORDER);
        Platform.doPayment(ORDER);
        // The second call comes while the first is still running, so it is refused with an alert
        // and makes no request.
        Wait.until(() -> alerts().contains("A payment is in progress."));
        Wait.unityMessage("KernelEvent.notifyUnity3dLogs([doPayment] Purchase finished");
        assertEquals(asList("/pay/key", "/pay/order"), paths());
        // In state 8 nothing pending is processed, and the call returns false.
        mgr.setState(8);
        assertFalse(mgr.processPendingPurchaseOrPayment(false));
    }

    @Test
    public void failedDeliveryIsRetriedSixTimesAtMost() throws Exception {
        BillingClient.setTestStore(true, GEM);
        // The deliver URL is the third line and points at /nope, so every delivery fails.
        init(server.url("/pay/order?v=1") + "\n" + server.url("/pay/key?v=1") + "\n" + server.url("/nope?v=1"));
        Platform.doPayment(ORDER);
        for (int i = 1; i <= 6; i++) {
            final int n = i;
            // The n-th failed delivery is /nope at index n + 1, because key and order come first;
            // the manager is idle again each time.
            Wait.until(() -> paths().lastIndexOf("/nope") == n + 1 && mgr.getState() == 9);
            assertEquals("Delivery failed.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // Pressing the positive button on "Delivery failed." starts another delivery.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Wait.until(() -> alerts().contains("Too many retries."));
        // Eight requests: key, order and six deliveries; no seventh delivery follows.
        assertEquals(8, paths().size());
    }

    @Test
    public void ownedItemIsDeliveredWhenBoughtAgainAndAfterRestart() throws Exception {
        BillingClient.setTestStore(true, GEM);
        init(server.url("/pay/order?v=1") + "\n" + server.url("/pay/key?v=1") + "\n" + server.url("/nope?v=1"));
        Platform.doPayment(ORDER);
        Wait.until(() -> paths().contains("/nope") && mgr.getState() == 9);
        // Bought again: the store says already owned, and the owned purchase (order-1) goes to delivery.
        Platform.doPayment(ORDER);
        // The second buy places an order again, but no new key is fetched, and the owned purchase
        // goes to delivery.
        Wait.until(() -> paths().size() == 5 && mgr.getState() == 9);
        assertEquals(asList("/pay/key", "/pay/order", "/nope", "/pay/order", "/nope"), paths());
        assertTrue(server.requests().get(4).contains("obfuscatedAccountId\\\":\\\"order-1"));
        // Restarted with a working deliver URL: the set-up drains the unconsumed purchase.
        mgr.dispose();
        init(server.paymentUrls());
        assertEquals("KernelEvent.notifyPayResult({\"product_id\":\"gem\"})", Wait.unityMessage("KernelEvent.notifyPayResult"));
        Wait.unityMessage("KernelEvent.notifyUnity3dLogs([consumePurchase] comsume finished");
    }

    @Test
    public void pendingPurchasesGoBeforePendingPayments() throws Exception {
        init(server.paymentUrls());
        mgr._pendingPaymentDataList.add(ORDER);
        mgr._pendingPurchaseList.add(new Purchase("{\"orderId\":\"GPA.9\",\"productId\":\"gem\",\"purchaseToken\":\"t9\"}", "sig"));
        // true shows there was pending work; the paths then show the purchase delivered before the
        // queued payment is ordered.
        assertTrue(mgr.processPendingPurchaseOrPayment(false));
        Wait.until(() -> paths().size() == 3);
        assertEquals(asList("/pay/key", "/pay/deliver", "/pay/order"), paths());
    }
}
