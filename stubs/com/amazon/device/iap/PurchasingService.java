// Stand-in for Amazon IAP's PurchasingService (no Amazon app store here): knows a test user, nothing is paid unless a test says so.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PurchasingService {
    /**
     * This stub fixes the value at true; in the Amazon SDK it reports at runtime whether the app
     * runs in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final String TAG = "PurchasingService";
    private static final UserData USER = new UserData("amzn1.account.TESTUSER", "US");
    private static final Set<String> sPaidSkus = new HashSet<String>();
    // Receipts paid but not yet reported fulfilled.
    private static final List<Receipt> sUnfulfilled = new ArrayList<Receipt>();
    private static PurchasingListener sListener;
    private static int sReceiptCount;

    private PurchasingService() {
    }

    /** Test hook: purchases of these SKUs are paid from now on (none: nothing is paid); forgets earlier receipts. */
    public static synchronized void setTestPaidSkus(String... skus) {
        sPaidSkus.clear();
        sUnfulfilled.clear();
        for (String sku : skus) sPaidSkus.add(sku);
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener().onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return requestId;
    }

    /**
     * This stub ignores reset and returns only unfulfilled receipts, whereas the SDK returns the
     * full purchase history when reset is true.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final List<Receipt> receipts;
        synchronized (PurchasingService.class) {
            receipts = new ArrayList<Receipt>(sUnfulfilled);
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, receipts));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final PurchaseResponse response;
        synchronized (PurchasingService.class) {
            if (sPaidSkus.contains(sku)) {
                Receipt receipt = new Receipt("receipt." + (++sReceiptCount) + "." + requestId, sku, new Date());
                sUnfulfilled.add(receipt);
                response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, USER, receipt);
            } else {
                // A SKU not set by setTestPaidSkus gives FAILED at once, and no store purchase
                // screen is shown as the real service would show.
                response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, USER, null);
            }
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener().onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i(TAG, "notifyFulfillment " + receiptId + " " + result);
        if (result != FulfillmentResult.FULFILLED) return;
        for (Receipt receipt : new ArrayList<Receipt>(sUnfulfilled)) {
            if (receipt.getReceiptId().equals(receiptId)) sUnfulfilled.remove(receipt);
        }
    }

    private static synchronized PurchasingListener listener() {
        return sListener;
    }

    private static void deliver(final Runnable call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener() != null) call.run();
                else Log.w(TAG, "no PurchasingListener registered");
            }
        });
    }
}
