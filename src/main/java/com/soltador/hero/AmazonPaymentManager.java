/*
 * Connects Amazon in-app purchasing to the shared PaymentManager flow, using the order server on
 * both sides of each purchase. doPayment posts the payment data to the request URL, starts an
 * Amazon purchase for the returned item, and maps the Amazon request id to the server order id.
 * processPurchase takes a receipt, its user data and request id, and posts them with the order id
 * to the deliver URL. It saves the purchase locally only after that server answers without a local
 * error. A state value moves from idle to getting the order, then to purchasing, then to
 * delivering, and each server callback resets it to idle.
 */
package com.soltador.hero;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.soltador.hero.billing.AmazonIapManager;
import com.soltador.hero.billing.AmazonPurchasingListener;
import com.soltador.hero.billing.IabResult;
import com.soltador.hero.billing.Purchase;

import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.URLConnectionHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPaymentManager extends PaymentManager implements com.soltador.hero.billing.AmazonPurchaseHandler {
	static final String TAG = "AmazonPaymentManager";
	
	/**
	 * Assigned only in onCreate, while onResume, onPause and processPurchase use it directly, so
	 * onCreate must run before any of them.
	 */
	private AmazonIapManager amazonIapManager;

	/**
	 * Returns its argument unchanged, so the server item id is passed to Amazon as the SKU exactly
	 * as received.
	 */
	public static String convertSkuIdToAndroid(String skuIdIOS) {
		// Amazon uses the same sku ids as iOS
		return skuIdIOS;
	}
	
	@Override
	public void init(Activity activity, String urls) {
		super.init(activity, urls);
	}
	
	public void onCreate() {
		Log.e(TAG, "AmazonPaymentManager: onCreate");
		
		// Receives the inherited amazonRequestIDOrderList, the same map that doPayment fills with
		// request id to order id pairs.
		amazonIapManager = new AmazonIapManager(Cocos2dxHelper.sContext, this, amazonRequestIDOrderList);
		amazonIapManager.activate();
     	
		// Set up the observer that is notified whenever
        // communication with the Amazon App/IAP system occurs.
        AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(amazonIapManager);
        Log.d(TAG, "onCreate: registering PurchasingListener");
        // The Amazon SDK needs the listener registered before other PurchasingService calls, so
        // this must precede getUserData and getPurchaseUpdates.
        PurchasingService.registerListener(Cocos2dxHelper.sContext, purchasingListener);
        Log.d(TAG, "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
	}
	
    public void onResume() {
		Log.e(TAG, "AmazonPaymentManager: onResume");
		
        // Reactivated here because onPause deactivates it.
        this.amazonIapManager.activate();
        
    	/* Request the current user's information.
         */
        Log.d(TAG, "onResume: call getUserData");
        PurchasingService.getUserData();
        
        /* Request purchase updates for the current user for sync up.
         */
        Log.d(TAG, "onResume: getPurchaseUpdates");
        // Passing false asks Amazon only for updates since the last sync, not the full purchase
        // history.
        PurchasingService.getPurchaseUpdates(false);
	}
    
    public void onPause() {    	
    	this.amazonIapManager.deactivate();
    }
	
	
	@Override
	protected void cleanBillingHelper() {
		Log.e(TAG, "AmazonPaymentManager: cleanBillingHelper");
		
		super.cleanBillingHelper();
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult handled by IABUtil.");

		// Returns true for every request code without reading the intent.
		return true;
	}

	@Override
	protected String getIabErrorString(int responseCode) {
		// Reports only the raw code, so a response of 3 becomes "unkonw error(3)".
		return "unkonw error(" + responseCode + ")";
	}

	@Override
	protected void complainIAbResult(IabResult result) {
		Log.d(TAG, "AmazonPaymentManager: complainIAbResult");
		
		// Successful results produce no message.
		if (result.isFailure()) {
			complain(getIabErrorString(result.getResponse()));
		}
	}
	
	@Override
	protected void consumePurchase(Purchase purchase, boolean isShowProgress) {
		Log.d(TAG, "AmazonPaymentManager: consumePurchase");
		
	    // Nothing is sent to Amazon here; the call only moves the state back to idle.
	    setState(STATE_IDLE);
	}

	public void processPurchase(final Receipt receipt, final UserData userData,
               final String requestId, final boolean isShowProgress) {
		Log.d(TAG, "AmazonPaymentManager: processPurchase 1");
		
		// Complains only once init has run and found no support; before init the receipt is still
		// processed.
		if (!_isSupport && _isInited) {
            complain(getString(R.string.payment_not_support));  
            return;
        }
		
		setState(STATE_DELIVERING_GAME_ITEM);
		
		final String receiptId = receipt.getReceiptId();
		final String skuID = receipt.getSku();
		final Date purchaseDate = receipt.getPurchaseDate();
		JSONObject jo = new JSONObject();
		try {
			// The order id comes first from amazonReceiptIDList keyed by receipt id, otherwise
			// from the stored purchase record for this receipt and user, both read through the
			// Amazon singleton.
			AmazonPaymentManager objAmazon = PaymentManager.singletonAmazon();
			if(objAmazon.amazonReceiptIDList.containsKey(receiptId))
			{
				jo.put("orderId", objAmazon.amazonReceiptIDList.get(receiptId));
			}
			else
			{
				jo.put("orderId", objAmazon.amazonIapManager.dataSource.getPurchaseRecord(receiptId, userData.getUserId()).getOrderId());
			}
			
            jo.put("receiptId", receiptId);
            jo.put("requestId", requestId);
            jo.put("transactionType", skuID);
            jo.put("purchaseDate", purchaseDate.toString());        
            jo.put("userData", userData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
		Log.d(TAG, "Process Purchase :" + jo.toString());
        
        if (isShowProgress)
            showProgressDlg();
        
        // Without a deliver URL no request is made and no callback runs.
        if (_deliverUrl != null) {
            // Marks this receipt as being delivered; the callback removes the mark whatever the
            // outcome.
            amazonDeliveringIDList.put(receiptId, "1");
            
            URLConnectionHelper.URLConnectionAsynCallBack cb = new URLConnectionHelper.URLConnectionAsynCallBack() {
                
                @Override
                public void onRequestResult(String result) {
                	// Resetting first means every branch below ends with the manager idle.
                	setState(STATE_IDLE);
                	
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    if (amazonDeliveringIDList.containsKey(receiptId)) 
                        amazonDeliveringIDList.remove(receiptId);
                 
                    // Failure messages here appear only when progress was shown, so background
                    // deliveries fail silently apart from the log.
                    if (jo == null) {
                        Log.e(TAG, "purcahse json is null");
                        if (isShowProgress)
                            complain(getString(R.string.payment_deliver_failed));
                    } else {
                    	// A nonzero value from getLocalError marks a failed request, so the
                    	// purchase is not saved locally.
                    	int localError = URLConnectionHelper.getLocalError(jo);
                        if (localError != 0) {
                        	Log.e(TAG, "purcahse local error is: " + localError);
                            if (isShowProgress)
                                complain(getString(R.string.payment_deliver_failed));
                        } else {
                        	// Save into local db.
                        	amazonIapManager.purchaseSuccess(receipt, userData, requestId);
                        	 
                        	 // Notice user.
                        	String keyDeliver = "Deliver";                  
                            // The purchase is already saved locally at this point, so a failed
                            // "Deliver" check still leaves the local record in place.
                            int check = checkServerResponse(jo, keyDeliver, new String[0], true);
                            if (check != 0) {
                            	Log.e(TAG, "purcahse json not include " + keyDeliver + ": ");
                                if (isShowProgress)
                                    complain(getString(R.string.payment_deliver_failed));
                            } else {
                            	Log.d(TAG, "Verify and deliver success, receiptId: " + receipt.getReceiptId() + ", result: " + jo);
                                // Tells the game side that a payment finished so it can refresh.
                                Cocos2dxHelper.notifyPayResult();
                                
                                if (isShowProgress) {
                                    Toast.makeText(_parentActivity.getApplicationContext(),
                                                   getString(R.string.paymet_done_ok),
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            };

            // The flag is appended with an ampersand, so the deliver URL must already contain a
            // query string.
            URLConnectionHelper.asyncPostHttpRequest(_deliverUrl + "&isAmazon=1", jo.toString(), cb);
        }
	}

	@Override
	public void reInit(Activity activity) {
		Log.e(TAG, "AmazonPaymentManager: reInit");
		
		_parentActivity = activity;
        
        // Init starts only if not yet inited, the state is still none, and all three server URLs
        // are non-empty.
        if (!_isInited && getState() == STATE_NONE 
                && _requestUrl != null && _requestUrl.length() > 0
                && _getkeyUrl != null && _getkeyUrl.length() > 0
                && _deliverUrl != null && _deliverUrl.length() > 0) {
            doInit(false);
        }
	}
	
	@Override
	protected void doInit(Boolean isShowProgress) {
		Log.e(TAG, "AmazonPaymentManager: doInit");
		
        // Runs when not yet inited or already supported, and sets both flags true without asking
        // Amazon anything.
        if (!_isInited || _isSupport) {           
            setState(STATE_IDLE);
            
            _isInited = true;
            _isSupport = true;
            
            // Pending work takes priority; inventory is queried only when
            // processPendingPurchaseOrPayment returns false.
            if (!processPendingPurchaseOrPayment(isShowProgress)) 
                queryInventory(isShowProgress);
        }
	}

	@Override
	protected void queryInventory(boolean isShowProgress) {
		Log.e(TAG, "AmazonPaymentManager: queryInventory");
		if (isShowProgress)
            showProgressDlg();
        
        // Set before the Amazon requests because their answers arrive later through the listener,
        // not through this call.
        setState(STATE_IDLE);
        
        Log.d(TAG, "onResume: call getUserData");
        PurchasingService.getUserData();
        
        /* Request purchase updates for the current user for sync up.
         */
        Log.d(TAG, "onResume: getPurchaseUpdates");
        PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public void doPayment(final String data, final Boolean isFromPending) {			
		Log.e(TAG, "AmazonPaymentManager: doPayment");
		
		if (!_isSupport && _isInited) {
            complain(getString(R.string.payment_not_support));  
            return;
        }
		
		// A fresh payment while uninitialised is queued and triggers doInit; isFromPending keeps a
		// replayed payment from being queued a second time.
		if (!isFromPending && getState() == STATE_NONE 
                && _requestUrl != null && _requestUrl.length() > 0
                && _getkeyUrl != null && _getkeyUrl.length() > 0
                && _deliverUrl != null && _deliverUrl.length() > 0) {
            /* Not initialized yet: put the payment into the pending list
             * and retry to init.
             */
            _pendingPaymentDataList.add(data);
            Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
            
            showProgressDlg();            
            doInit(true);
            
            return;
        }

        // Any state but idle means another payment step is running, so this one is refused.
        if (getState() != STATE_IDLE) {
            complain(getString(R.string.payment_busy));
            return;
        }
        
        if (!isFromPending)
            showProgressDlg();
       
        setState(STATE_GETTING_PAYMENT_ORDER);
        
        URLConnectionHelper.URLConnectionAsynCallBack cb = new URLConnectionHelper.URLConnectionAsynCallBack() {
	
			@Override
			public void onRequestResult(String result) {
				// Reset before parsing so a bad or empty reply cannot leave the manager stuck in
				// the order step.
				setState(STATE_IDLE);
				
                JSONObject json = null;
                
				try {
					json = new JSONObject(result);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				if (json == null)
				{
					complain(getString(R.string.payment_order_null_json));
					return;
				}
				
				int error = URLConnectionHelper.getLocalError(json);
                if (error != 0)
                {
                	complainLocalError(json);
                    return;
                }
                
				String keyStep = getString(R.string.payment_step_order, false);
                String keyOrderId = "orderId";
                String keyItem = "item";
                
				// The reply must carry both orderId and item; a zero result means it passed.
				int check = checkServerResponse(json, keyStep, new String[] {keyOrderId, keyItem}, false);
	            
				// On a nonzero check the callback ends with the state idle and shows nothing
				// further itself.
				if(check == 0)
				{
					setState(STATE_PURCHASING_IAP_ITEM);
					 
					String skuId =  convertSkuIdToAndroid(json.optString("item"));
                 	String orderId = json.optString("orderId");
                 	// The request id links the later Amazon receipt back to this order; its string
                 	// form is the key in amazonRequestIDOrderList.
                 	RequestId reqId = PurchasingService.purchase(skuId);
                 	amazonRequestIDOrderList.put(reqId.toString(), orderId);
                 	Log.d(TAG, "skuId (" + skuId + ")," 
                 	+ "orderId (" + orderId + ")"
                 	+ ", requestId (" + reqId + ")");
				}
			}        
        };

        // The caller's data string is posted unchanged as the request body.
        URLConnectionHelper.asyncPostHttpRequest(_requestUrl + "&isAmazon=1", data, cb);
   	}
}
