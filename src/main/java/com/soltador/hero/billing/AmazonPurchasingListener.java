/*
 * Turns Amazon's answers into calls on AmazonIapManager. A successful purchase answer hands over
 * its receipt with progress shown, and any other status marks the purchase failed. A successful
 * updates answer hands over every receipt in it without progress. User-data answers are only
 * logged.
 */
package com.soltador.hero.billing;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/** Receives Amazon's answers and passes paid receipts to the AmazonIapManager. */
public class AmazonPurchasingListener implements PurchasingListener {
    private static final String TAG = "AmazonPurchasingListener";

    private final AmazonIapManager iapManager;

    public AmazonPurchasingListener(AmazonIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onUserDataResponse: " + response.getRequestStatus() + ", user " + response.getUserData());
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // The request id is the key of the manager's order-id map, so it is passed on as a string.
        String requestId = response.getRequestId().toString();
        Log.d(TAG, "onPurchaseResponse: request " + requestId + ", status " + response.getRequestStatus());
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            iapManager.handleReceipt(requestId, response.getReceipt(), response.getUserData(), true);
        } else {
            iapManager.purchaseFailed(requestId);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: status " + response.getRequestStatus());
        // An unsuccessful updates answer is only logged; unlike a failed purchase, it leaves the
        // manager's state alone.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) return;
        String requestId = response.getRequestId().toString();
        // Every receipt goes out with this answer's single request id and with isShowProgress
        // false.
        for (Receipt receipt : response.getReceipts()) {
            iapManager.handleReceipt(requestId, receipt, response.getUserData(), false);
        }
    }
}
