/*
 * Runs the Amazon in-app purchase flow on top of the shared PaymentManager state machine. A
 * payment posts the caller's data to the order URL, takes the returned orderId and item, starts
 * the store purchase and records which request id belongs to which order. processPurchase takes a
 * receipt and user data, builds a JSON record and posts it to the deliver URL. When the server
 * answers without a local error, it reports success to AmazonIapManager and then checks for the
 * Deliver field. AmazonIapManager is created lazily in init and must exist before onResume or
 * onPause is called.
 */
package com.soltador.u3dplugin;

import org.cocos2dx.lib.URLConnectionHelper;
import com.sdk.platform.Platform;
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
import com.soltador.hero.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPaymentManager extends PaymentManager implements com.soltador.hero.billing.AmazonPurchaseHandler {

    static final String TAG = "hero";
	private AmazonIapManager amazonIapManager;
	
    /**
     * Returns the id unchanged, so the item id from the server's order reply is passed to the
     * store as is.
     */
    public static String convertSkuIdToAndroid(String iosSkuId) {
        return iosSkuId;
    }

    @Override
    public void init(Activity context, String requestUrl) {
        // Amazon builds of the SDK screen (MainUnityActivity) don't call onCreate as HeroU3dMainActivity
        // does, so the purchasing listener is registered here on first use.
        if (amazonIapManager == null) onCreate();
        super.init(context, requestUrl);

    }

    public void onCreate() {
    	Log.e(TAG, "hero: onCreate");
    	
    	// The shared amazonRequestIDOrderList is handed to the IAP manager; this is the same map
    	// that doPayment fills with request id to order id entries.
    	amazonIapManager = new AmazonIapManager(Platform.getContext(), this, amazonRequestIDOrderList);
    	amazonIapManager.activate();
		final AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(amazonIapManager);
		
		Log.d(TAG, "onCreate: registering PurchasingListener");
		PurchasingService.registerListener(Platform.getContext(), purchasingListener);
		 Log.d(TAG, "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
    }
    
    
    public void onResume() {
    	Log.e(TAG, "hero: onResume");
    	// Requires onCreate to have run, since amazonIapManager is used directly;
    	// getPurchaseUpdates(false) asks only for updates since the last request.
    	amazonIapManager.activate();
    	
    	Log.d(TAG, "onResume: call getUserData");
		PurchasingService.getUserData();
		Log.d(TAG, "onResume: getPurchaseUpdates");
		PurchasingService.getPurchaseUpdates(false);
	
    }
    
    public void onPause() {
    	amazonIapManager.deactivate();
    }
    
    

    @Override
    protected void cleanBillingHelper() {
    	Log.e(TAG, "hero: cleanBillingHelper");
        super.cleanBillingHelper();
        
    }

    	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult handled by IABUtil.");
		// Always reports the result as handled, so for Amazon builds the activity never forwards
		// it to its base class.
		return true;
	}

    @Override
    protected String getIabErrorString(int iapResult) {
        // Builds the message from the numeric code alone; for example, code 3 gives "unkonw
        // error(3)".
        return "unkonw error("+iapResult+")";
    }

    @Override
    protected void complainIAbResult(IabResult result) {
    	Log.d(TAG, "hero: complainIAbResult");
       // Only failures are shown to the user; successful results produce no message.
       if (result.isFailure()) {
    	   complain(getIabErrorString(result.getResponse()));
       }

    }

    @Override
    protected void consumePurchase(Purchase purchase, boolean isShowProgress) {
    	Log.d(TAG, "hero: consumePurchase");
      // Consumption here only returns the state machine to idle, and no store call is made.
      setState(STATE_IDLE);

    }

    
    

    public void processPurchase(final Receipt receipt, final UserData userData, final String requestId, final boolean isShowProgress) {
    	Log.d(TAG, "hero: processPurchase 1");
    	// Once init has finished and found billing unsupported, purchases are refused with a
    	// message.
    	if (!_isSupport && _isInited) {
    		complain(getString(R.string.payment_not_support));
    	} else {
    		// state 8: delivering purchase
    		setState(STATE_DELIVERING_GAME_ITEM);

    		String receiptId = receipt.getReceiptId();
    		String sku = receipt.getSku();
    		Date purchaseDate = receipt.getPurchaseDate();
    				
    	    JSONObject purchase = new JSONObject();
    	    try {
    	    	AmazonPaymentManager  objAmazon = PaymentManager.singletonAmazon();
    	    	// The order id comes from amazonReceiptIDList when it holds this receipt, and
    	    	// otherwise from the stored purchase record for this receipt and user.
    	    	if (objAmazon.amazonReceiptIDList.containsKey(receiptId)) {
    	    		purchase.put("orderId", objAmazon.amazonReceiptIDList.get(receiptId));
    	    	} else {
    	    		purchase.put("orderId", objAmazon.amazonIapManager.dataSource.getPurchaseRecord(receiptId, userData.getUserId()).getOrderId());
    	    	}
    	    	purchase.put("receiptId", receiptId);
    	    	purchase.put("requestId", requestId);
    	    	purchase.put("transactionType", sku);
    			purchase.put("purchaseDate", purchaseDate.toString());
    			purchase.put("userData", userData.toString());
    			
    		} catch (JSONException e) {
    			// A JSON error is only printed, and whatever fields were already added are still
    			// posted below.
    			e.printStackTrace();
    		}


    		Log.d(TAG, "Process Purchase :" + purchase.toString());

            if (isShowProgress) showProgressDlg();
    		if (_deliverUrl != null) {
    			// The receipt stays marked as in delivery until the server replies, and the entry
    			// is removed on every reply, success or failure.
    			amazonDeliveringIDList.put(receiptId, "1");
    			URLConnectionHelper.asyncPostHttpRequest(_deliverUrl + "&isAmazon=1", purchase.toString(), new URLConnectionHelper.URLConnectionAsynCallBack() {
    				@Override
    				public void onRequestResult(String result) {
    					// The state returns to idle as soon as a reply arrives, before the reply
    					// is checked.
    					setState(STATE_IDLE);

    					JSONObject jo = null;
    					
    					
    					try {
    						jo = new JSONObject(result);
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    					
    			    	if (amazonDeliveringIDList.containsKey(receiptId))
    			    		amazonDeliveringIDList.remove(receiptId);


    					if (jo == null) {
    						Log.e(TAG, "purcahse json is null");
    						// Failures are shown to the user only when isShowProgress is set;
    						// otherwise they are just logged.
    						if (isShowProgress) complain(getString(R.string.payment_deliver_failed));
    						
    					} else {

    						int localError = URLConnectionHelper.getLocalError(jo);
    						if (localError != 0) {
    		    				Log.e(TAG, "purcahse local error is: " + localError);
                                if (isShowProgress) complain(getString(R.string.payment_deliver_failed));
    						} else {


                                // The store side is told of success once the reply parses with no
                                // local error and before the Deliver field is checked, so a reply
                                // without Deliver still leaves the purchase marked successful.
                                amazonIapManager.purchaseSuccess(receipt, userData, requestId);



        					if (checkServerResponse(jo, "Deliver", new String[0], true) != 0) {
        						Log.e(TAG, "purcahse json not include Deliver: ");
                                if (isShowProgress) complain(getString(R.string.payment_deliver_failed));

        					} else {
        						Log.d(TAG, "Verify and deliver success, receiptId: " + receipt.getReceiptId() + ", result: " + jo);
        						Platform.notifyPayResult();
                                if (isShowProgress) {
                                    Toast.makeText(_parentActivity.getApplicationContext(), getString(R.string.paymet_done_ok), Toast.LENGTH_LONG).show();
                                }


        					}

                            }

    				}
    					}


    			});

    		}


    	}

    }

    @Override
    public void reInit(Activity context) {
    	Log.e(TAG, "hero: reInit");
 
    	_parentActivity = context;
        // Initialization is retried only when it never completed, the state is still STATE_NONE
        // and all three URLs are non-empty.
        if (!_isInited && getState() == STATE_NONE && _requestUrl!= null && _requestUrl.length() > 0
        		&& _getkeyUrl != null && _getkeyUrl.length() >0
        		&& _deliverUrl != null && _deliverUrl.length() > 0) {
        	doInit(false);
        }
    }
    
    @Override
    protected void doInit(Boolean isShowProgress)
    {  	
    	Log.e(TAG, "hero: doInit");
    	// Runs on first init and again whenever billing is already supported; it marks billing as
    	// supported without querying the store.
    	if (!_isInited || _isSupport) {
        	setState(STATE_IDLE);
            _isInited = true;
            _isSupport = true;

            // Pending work takes priority, and the inventory query runs only when
            // processPendingPurchaseOrPayment returns false.
            if (!processPendingPurchaseOrPayment(isShowProgress)) {
                queryInventory(isShowProgress);
            }
        }

    }

	
    @Override
    protected void queryInventory(boolean isShowProgress) {
    	Log.e(TAG, "hero: queryInventory");
    	
          if (isShowProgress) showProgressDlg();
          
        // The state goes idle at once, while user data and purchase updates come back later
        // through the registered listener.
        setState(STATE_IDLE);

         Log.d(TAG, "onResume: call getUserData");
         PurchasingService.getUserData();
         Log.d(TAG, "onResume: getPurchaseUpdates");
         PurchasingService.getPurchaseUpdates(false);
    }
	
    @Override
    public void doPayment(final String extraData, final Boolean isFromPending) {
    	Log.e(TAG, "hero: doPayment");
        // Four outcomes are checked in order: unsupported billing is refused; an uninitialized
        // manager with all URLs set queues the payment and initializes; a busy state is refused;
        // otherwise an order is requested.
        if (!_isSupport && _isInited) {
            complain(getString(R.string.payment_not_support));

        } else if (!isFromPending && getState() == STATE_NONE && _requestUrl != null && _requestUrl.length() > 0
                && _getkeyUrl != null && _getkeyUrl.length() >0
                && _deliverUrl != null && _deliverUrl.length() > 0) {
            // The payment data is queued before doInit(true), which calls
            // processPendingPurchaseOrPayment before anything else.
            _pendingPaymentDataList.add(extraData);
            Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
            showProgressDlg();
            doInit(true);
        } else if (getState() != STATE_IDLE) {
            complain(getString(R.string.payment_busy));

        } else {

            // Pending payments being replayed do not open another progress dialog.
            if (!isFromPending) {
                showProgressDlg();
            }


            // state 5: creating order on the server
            setState(STATE_GETTING_PAYMENT_ORDER);
            URLConnectionHelper.asyncPostHttpRequest(_requestUrl + "&isAmazon=1", extraData, new URLConnectionHelper.URLConnectionAsynCallBack() {
                @Override
                public void onRequestResult(String result) {
                    setState(STATE_IDLE);

                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jo == null) {
                        complain(getString(R.string.payment_order_null_json));

                    } else {

                        int localError = URLConnectionHelper.getLocalError(jo);
                        if (localError != 0) {
                            complainLocalError(jo);

                        } else {
                            // The reply is checked with orderId and item as the named fields; only
                            // errorCode 0 starts the store purchase, and any other code leaves the
                            // state idle.
                            int errorCode = checkServerResponse(jo, getString(R.string.payment_step_order, false), new String[]{"orderId", "item"}, false);
                            if (errorCode == 0) {

                                // state 6: purchase request sent to the store
                                setState(STATE_PURCHASING_IAP_ITEM);

                                final String skuId = convertSkuIdToAndroid(jo.optString("item"));
                                final String orderId = jo.optString("orderId");

                                // For example, a reply with orderId A1 and item gem_100 buys
                                // gem_100 and stores the new request id's string as the key with
                                // A1 as its value.
                                final RequestId requestId = PurchasingService.purchase(skuId);
                                amazonRequestIDOrderList.put(requestId.toString(), orderId);
                                Log.d(TAG, "===skuId (" + skuId + "),orderId (" + orderId + "), requestId (" + requestId + ")");
                            }
                        }

                    }
                }
            });
        }
    }


}
