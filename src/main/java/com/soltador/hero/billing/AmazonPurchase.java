package com.soltador.hero.billing;

/**
 * Holds the Amazon request id, order id and sku for one purchase. All three are stored as given
 * and may be null.
 */
public class AmazonPurchase {
	
	  String mRequestId;
	  
	  String mOrderId;
	  
	  String mSku;
	
	//-----constructor------
	public AmazonPurchase(String _mRequestId, String _mOrderId, String _mSku) {
	       mRequestId = _mRequestId;
	       mOrderId = _mOrderId;
	       mSku = _mSku;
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
