package com.soltador.hero.billing;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Map;

/**
 * Keeps the Amazon purchases in the local "purchases" table and hands each paid, unfulfilled
 * receipt to the payment manager that created it. A receipt is recorded PAID with the game
 * server's order id (looked up by the Amazon request id in the manager's request-to-order map)
 * before it is handed over, and is marked FULFILLED, and reported so to Amazon, in
 * purchaseSuccess once the server has delivered it.
 */
public class AmazonIapManager {
    private static final String TAG = "AmazonIapManager";

    public final AmazonPurchaseDataSource dataSource;
    private final AmazonPurchaseHandler handler;
    private final Map<String, String> orderIdByRequestId;

    /**
     * context: any context of the app (the database lives in the app's storage). orderIdByRequestId:
     * the manager's map from Amazon request id to the game server's order id, read when a receipt arrives.
     */
    public AmazonIapManager(Context context, AmazonPurchaseHandler handler, Map<String, String> orderIdByRequestId) {
        // The application context stops the database holding an Activity; the given context is
        // used only when that is null.
        Context app = context.getApplicationContext();
        this.dataSource = new AmazonPurchaseDataSource(app != null ? app : context);
        this.handler = handler;
        this.orderIdByRequestId = orderIdByRequestId;
    }

    public void activate() {
        dataSource.open();
    }

    public void deactivate() {
        dataSource.close();
    }

    /**
     * A paid receipt from Amazon (a purchase answer, or a purchase update when isShowProgress is
     * false). Already fulfilled receipts are only reported fulfilled to Amazon again.
     */
    void handleReceipt(String requestId, Receipt receipt, UserData userData, boolean isShowProgress) {
        // The record is keyed by receipt and user id, so a receipt without a user id can't be
        // recorded and is dropped.
        if (receipt == null || userData == null || userData.getUserId() == null) {
            Log.w(TAG, "handleReceipt: no receipt or user, request " + requestId);
            return;
        }
        // A late answer may come after deactivate(); opening again is cheap when already open.
        dataSource.open();
        String receiptId = receipt.getReceiptId();
        // The same receipt id under another user id counts as a new purchase.
        PurchaseRecord record = dataSource.getPurchaseRecord(receiptId, userData.getUserId());
        if (record == null) {
            // A request id missing from the map, or no map at all, stores the order id as an empty
            // string, never null.
            String orderId = orderIdByRequestId == null ? null : orderIdByRequestId.get(requestId);
            dataSource.createPurchase(receiptId, requestId, userData.getUserId(), orderId == null ? "" : orderId,
                    AmazonPurchaseDataSource.PurchaseStatus.PAID);
        } else if (record.getStatus() == AmazonPurchaseDataSource.PurchaseStatus.FULFILLED) {
            Log.d(TAG, "handleReceipt: " + receiptId + " already fulfilled");
            // Repeats the fulfilled report to Amazon without asking the server to deliver again.
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            return;
        }
        // Reached for new receipts and ones still PAID, so an undelivered receipt is handed over
        // again each time it arrives.
        handler.processPurchase(receipt, userData, requestId, isShowProgress);
    }

    /** Amazon did not take the purchase (failed or cancelled): the manager is idle again. */
    void purchaseFailed(String requestId) {
        Log.d(TAG, "purchaseFailed: request " + requestId);
        handler.setState(9);
    }

    /** The game server delivered the receipt: record it fulfilled and tell Amazon. */
    public void purchaseSuccess(Receipt receipt, UserData userData, String requestId) {
        // Reopened as in handleReceipt, since the server's answer may arrive after deactivate().
        dataSource.open();
        String receiptId = receipt.getReceiptId();
        // Only a PAID row moves to FULFILLED; without one, updated is false and only the log shows
        // it.
        boolean updated = dataSource.updatePurchaseStatus(receiptId, AmazonPurchaseDataSource.PurchaseStatus.PAID,
                AmazonPurchaseDataSource.PurchaseStatus.FULFILLED);
        Log.d(TAG, "purchaseSuccess: receipt " + receiptId + ", user " + userData.getUserId() + ", request " + requestId
                + (updated ? "" : " (no PAID record)"));
        // Amazon is told fulfilled even when no row was updated.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    }

    /** One row of the purchases table. */
    public static class PurchaseRecord {
        private String receiptId;
        private String requestId;
        private String userId;
        private String orderId;
        private AmazonPurchaseDataSource.PurchaseStatus status;

        public void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public AmazonPurchaseDataSource.PurchaseStatus getStatus() {
            return status;
        }

        public void setStatus(AmazonPurchaseDataSource.PurchaseStatus status) {
            this.status = status;
        }
    }
}
