/*
 * Holds the request id, order id and SKU of one Amazon purchase, all fixed at construction, and
 * exposes them through getters and a log-friendly toString.
 */
package com.soltador.hero.billing;

public class AmazonPurchase {
	
	  String mRequestId;
	  
	  String mOrderId;
	  
	  String mSku;
	
	//-----constructor------
	public AmazonPurchase(String requestId, String orderId, String sku) {
	       mRequestId = requestId;
	       mOrderId = orderId;
	       mSku = sku;
    }
	
	public String getRequestId() {
        return mRequestId;
    }
	
	public String getOrderId() {
        return mOrderId;
    }
	
	public String getSku(){
		return mSku;
	}
	
	@Override
    public String toString() {
        return "PurchaseInfo(type:" + mSku + ") request_id :" + mRequestId + ", order_id: " + mOrderId; 
    }  
}
