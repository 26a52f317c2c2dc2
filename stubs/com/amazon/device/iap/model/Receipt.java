// Stand-in for Amazon IAP's Receipt: one paid purchase of a SKU.
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Unlike the SDK's Receipt, this stub keeps no product type and no cancel date.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }
}
