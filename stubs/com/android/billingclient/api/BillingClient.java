// Stand-in for the Google Play billing library's BillingClient (no Play store here): connects, lists no product, has nothing paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    /**
     * Only some of the library's codes are here; SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE and
     * FEATURE_NOT_SUPPORTED are absent.
     */
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static final String TAG = "BillingClient";
    // The store, shared by every client: listed products, whether buying them is paid, unconsumed purchases.
    private static final List<SkuDetails> sListed = new ArrayList<SkuDetails>();
    private static final List<Purchase> sOwned = new ArrayList<Purchase>();
    private static boolean sPaid;
    private static int sOrderCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test hook: lists these products (SkuDetails JSON) and, when paid, lets a purchase of one succeed; forgets owned purchases. */
    public static synchronized void setTestStore(boolean paid, String... productsJson) {
        sListed.clear();
        sOwned.clear();
        sPaid = paid;
        try {
            for (String json : productsJson) {
                sListed.add(new SkuDetails(json));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always ends with OK in this stub, and onBillingServiceDisconnected is
                // never called, unlike a real connection to the Play store.
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        // This stub only logs. The real client is closed and unusable afterwards, while this one
        // keeps working.
        Log.d(TAG, "endConnection");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result;
        final List<Purchase> bought;
        synchronized (BillingClient.class) {
            String sku = params.skuDetails.getSku();
            // An unlisted SKU, or a store set to unpaid, gives USER_CANCELED, as if the buyer had
            // backed out.
            if (!isListed(sku) || !sPaid) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "not paid");
                bought = null;
            } else if (findOwned(sku) != null) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "bought before and not consumed");
                bought = null;
            } else {
                Purchase purchase = makePurchase(sku, params.obfuscatedAccountId);
                sOwned.add(purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
                bought = new ArrayList<Purchase>();
                bought.add(purchase);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPurchasesUpdated(result, bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : sListed) {
                if (params.skus.contains(details.getSku()) && details.type.equals(params.type)) found.add(details);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> found = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : sOwned) {
                if (skuType.equals(typeOf(purchase.getSkus().get(0)))) found.add(purchase);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        Purchase consumed = null;
        synchronized (BillingClient.class) {
            for (Purchase purchase : sOwned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) consumed = purchase;
            }
            sOwned.remove(consumed);
        }
        final BillingResult result = consumed != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no such purchase");
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private static boolean isListed(String sku) {
        return typeOf(sku) != null;
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : sListed) {
            if (details.getSku().equals(sku)) return details.type;
        }
        return null;
    }

    private static Purchase findOwned(String sku) {
        for (Purchase purchase : sOwned) {
            if (purchase.getSkus().contains(sku)) return purchase;
        }
        return null;
    }

    private Purchase makePurchase(String sku, String accountId) {
        try {
            int n = ++sOrderCount;
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.0000-0000-0000-" + n);
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "token." + sku + "." + n + "." + System.nanoTime());
            if (accountId != null) json.put("obfuscatedAccountId", accountId);
            json.put("acknowledged", false);
            String original = json.toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not a Play RSA signature, so
            // it will not verify against the app's Play public key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(original.getBytes("UTF-8"));
            return new Purchase(original, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
