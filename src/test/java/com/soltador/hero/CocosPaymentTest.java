package com.soltador.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.IInAppBillingService;

import gameserver.GameServer;
import testsupport.Wait;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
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
    static final String ORDER = "{\"transactionType\":\"gem\"}";
    GameServer server;
    Main main;
    Store store = new Store();

    /** The Play store's billing service: buying is paid when paid is set; owned purchases stay until consumed. */
    static class Store extends IInAppBillingService.Stub {
        boolean paid;
        final List<JSONObject> owned = new ArrayList<JSONObject>();
        JSONObject bought;
        int n;

        public int isBillingSupported(int v, String pkg, String type) {
            return 0;
        }

        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            Bundle b = new Bundle();
            for (JSONObject o : owned) if (o.optString("productId").equals(sku)) b.putInt("RESPONSE_CODE", 7);
            if (b.containsKey("RESPONSE_CODE")) return b;
            try {
                bought = !paid ? null : new JSONObject().put("orderId", "GPA." + ++n).put("productId", sku)
                        .put("purchaseToken", "tok" + n).put("developerPayload", payload);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (bought != null) owned.add(bought);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        public Bundle getPurchases(int v, String pkg, String type, String token) {
            Bundle b = new Bundle();
            ArrayList<String> data = new ArrayList<String>(), sigs = new ArrayList<String>();
            for (JSONObject o : type.equals("inapp") ? owned : new ArrayList<JSONObject>()) {
                data.add(o.toString());
                sigs.add("sig");
            }
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
            return b;
        }

        public int consumePurchase(int v, String pkg, String token) {
            for (JSONObject o : owned) if (o.optString("purchaseToken").equals(token)) { owned.remove(o); return 0; }
            return 8;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        PaymentManager._instanceGoogle = null;
        PaymentManager._instanceAmazon = null;
        PurchasingService.setTestPaidSkus();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), store);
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

    private void initGoogle() throws Exception {
        main.initPayment(server.paymentUrls());
        Wait.until(() -> PaymentManager.singletonGoogle().getState() == 9);
    }

    /** Pays for the item and waits until the store's buy screen is up; then the screen returns, paid or cancelled. */
    private void buy() throws Exception {
        main.doPayment(ORDER);
        Wait.until(() -> shadowOf(main).getLastIntentSenderRequest() != null);
        Intent data = new Intent();
        if (store.bought != null) {
            data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", store.bought.toString()).putExtra("INAPP_DATA_SIGNATURE", "sig");
        }
        main.onActivityResult(11211, store.bought != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private boolean paidReported() {
        return !ShadowLog.getLogsForTag("Cocos2dxHelper").isEmpty();
    }

    @Test
    public void iabPaidPurchaseIsDeliveredConsumedAndReported() throws Exception {
        store.paid = true;
        initGoogle();
        buy();
        Wait.until(() -> paidReported() && store.owned.isEmpty() && PaymentManager.singletonGoogle().getState() == 9);
        assertEquals("Lua notifyPayResult()", ShadowLog.getLogsForTag("Cocos2dxHelper").get(0).msg);
        assertEquals(3, server.requests().size());
        assertTrue(server.requests().get(2).startsWith("POST /pay/deliver") && server.requests().get(2).contains("order-1"));
    }

    @Test
    public void iabUnpaidPurchaseEndsIdleAndOwnedOneIsDeliveredWhenBoughtAgain() throws Exception {
        initGoogle();
        buy();
        assertEquals(9, PaymentManager.singletonGoogle().getState());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Paid, but the buy screen's answer is lost: the next purchase finds the item owned and delivers that one.
        store.paid = true;
        main.doPayment(ORDER);
        Wait.until(() -> shadowOf(main).getLastIntentSenderRequest() != null && store.bought != null);
        main.onActivityResult(11211, Activity.RESULT_CANCELED, new Intent());
        main.doPayment(ORDER);
        Wait.until(() -> paidReported() && store.owned.isEmpty() && PaymentManager.singletonGoogle().getState() == 9);
        assertTrue(server.requests().get(4).startsWith("POST /pay/deliver") && server.requests().get(4).contains("order-2"));
    }

    @Test
    public void amazonPaidPurchaseIsDeliveredAndUnpaidOneEndsIdle() throws Exception {
        // What Main.onCreate does in an Amazon build.
        Cocos2dxHelper.isAppForAmazon = true;
        final AmazonPaymentManager amazon = PaymentManager.singletonAmazon();
        amazon.onCreate();
        main.initPayment(server.paymentUrls());
        main.doPayment(ORDER);
        Wait.until(() -> server.requests().size() == 1 && amazon.getState() == 9);
        PurchasingService.setTestPaidSkus("gem");
        main.doPayment(ORDER);
        Wait.until(() -> paidReported() && amazon.getState() == 9);
        assertTrue(server.requests().get(2).startsWith("POST /pay/deliver?v=1&isAmazon=1 {\"orderId\":\"order-2\""));
        assertEquals(3, server.requests().size());
    }
}
