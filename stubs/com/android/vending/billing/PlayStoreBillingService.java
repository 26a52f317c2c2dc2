// Stand-in for the Play store app's in-app billing service (no Play store here, so it is bound only when a test binds
// what setTestStore returns): it sells in-app products; buying a listed one is paid when the test says so (the buy
// screen's intent then carries the purchase), else the buy screen answers cancelled; a purchase stays owned until consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final PlayStoreBillingService STORE = new PlayStoreBillingService();

    private final List<String> listed = new ArrayList<String>();
    private final List<JSONObject> owned = new ArrayList<JSONObject>();
    private Context context;
    private boolean paid;
    private int orderCount;

    /**
     * Test hook: lists these products and, when paid, lets buying one succeed; forgets owned purchases. Returns the
     * service for the test to bind (ShadowApplication.setComponentNameAndServiceForBindService); the context makes
     * the buy screen's PendingIntent.
     */
    public static IBinder setTestStore(Context context, boolean paid, String... skus) {
        synchronized (STORE) {
            STORE.context = context;
            STORE.paid = paid;
            STORE.listed.clear();
            STORE.listed.addAll(Arrays.asList(skus));
            STORE.owned.clear();
        }
        return STORE;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions answer 3 here, while the Play store supports them.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        for (JSONObject purchase : owned) {
            if (purchase.optString("productId").equals(sku)) {
                answer.putInt("RESPONSE_CODE", 7);   // already owned
                return answer;
            }
        }
        Intent screen = new Intent("buy").putExtra("RESPONSE_CODE", 1);   // cancelled
        if (paid && listed.contains(sku)) {
            try {
                int n = ++orderCount;
                JSONObject purchase = new JSONObject().put("orderId", "store-" + n).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", "token." + sku + "." + n).put("developerPayload", developerPayload);
                owned.add(purchase);
                screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                        .putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (JSONObject purchase : owned) {
            data.add(purchase.toString());
            signatures.add(sign(purchase));
        }
        // Unlike the Play store, this bundle has no RESPONSE_CODE or INAPP_PURCHASE_ITEM_LIST, and
        // type and continuation token are ignored.
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase);
                return 0;
            }
        }
        return 8;   // not owned
    }

    /**
     * A plain SHA-256 digest, not the Play store's RSA signature, so checking it with the app's
     * public key fails.
     */
    private static String sign(JSONObject purchase) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchase.toString().getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
