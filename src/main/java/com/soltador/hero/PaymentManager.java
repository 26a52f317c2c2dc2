/*
 * Provides the shared base for in-app payments: lazily created Google and Amazon manager
 * singletons, a numeric state machine whose values drive a progress dialog's text, queues of
 * pending purchases and payment data, and helpers that turn server JSON error codes and local
 * connection errors into localized alert dialogs. init parses three newline-separated URLs and
 * then calls doInit. processPendingPurchaseOrPayment takes one queued item at a time, and only
 * while the state is STATE_IDLE. dispose resets the state and the init flag so that init can run
 * again.
 */
package com.soltador.hero;

import com.sdk.platform.PaymentProgressDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.soltador.hero.billing.IabResult;
import com.soltador.hero.billing.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.URLConnectionHelper;
import org.json.JSONObject;

public class PaymentManager {
	/*
	 *GOOGLE 開始
	*/
	//GOOGLE-PLAY 的 RC_Request
	public static final int RC_REQUEST = 11211;
	static final String  TAG = "GoogleBillingManager";
	protected static GooglePaymentManager _instanceGoogle = null;
	protected static AmazonPaymentManager _instanceAmazon = null;
	public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
	public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
	public static final int GIAP_ERROR_DELIVER_ERROR = 3;
	public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;
	
	public static final int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;
	static final String SERVER_ERROR_CODE_NAME = "error_code";
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards; it logs on
	 * every call, while singletonAmazon logs only when it creates its instance.
	 */
	public static GooglePaymentManager singletonGoogle(){
		if(_instanceGoogle == null){
			 _instanceGoogle = new GooglePaymentManager();
		}
		Log.d("GooglePaymentManager", "Use GooglePaymentManager");
		return _instanceGoogle;
	}
	public static AmazonPaymentManager singletonAmazon(){
		if(_instanceAmazon == null){
			 _instanceAmazon = new AmazonPaymentManager();
			 Log.d("AmazonPaymentManager", "Use AmazonPaymentManager");
		}
		
		return _instanceAmazon;
	}
	/**
	 * Returns the SKU unchanged, so iOS and Android product ids are treated as identical.
	 */
	public static String convertSkuIdToAndroid(String iosSKU){
		return iosSKU;
	}
	
	protected String _requestUrl;
	protected String _getkeyUrl;
	protected String _deliverUrl;
	protected String _publicKey;
	protected Boolean _isInited = false;
	protected Boolean _isSupport = false;
	/**
	 * Holds one of the STATE_* values below and starts at STATE_NONE.
	 */
	protected int _state = 0;
	//---------State------------
	public static final int STATE_NONE = 0;
	public static final int STATE_INITING = 1;
	public static final int STATE_CONSUMING_ITEM = 4;
	public static final int STATE_GETTING_INVENTORY = 3;
	public static final int STATE_GETTING_PAYMENT_ORDER = 5;
	public static final int STATE_PURCHASING_IAP_ITEM = 6;
	public static final int STATE_CHECKING_PAYMENT_RESULT = 7;
	public static final int STATE_DELIVERING_GAME_ITEM = 8;
	public static final int STATE_IDLE = 9;
	
	
	protected PaymentProgressDialog _progressDlg;
	
	protected Activity _parentActivity = null;
	/**
	 * The pending lists are used as FIFO queues: entries are always taken from index 0.
	 */
	protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
	protected List<String> _pendingPaymentDataList = new ArrayList<String>();
	protected HashMap<String, Integer> _purchaseRetryInfo = new HashMap<String, Integer>();
	
	//Amazon payment id maps
	public HashMap<String, String> amazonRequestIDOrderList = new HashMap<String, String>();
	public HashMap<String, String> amazonReceiptIDList = new HashMap<String, String>();
	public HashMap<String, String> amazonDeliveringIDList = new HashMap<String, String>();
	
	
	public int getState(){
		return _state;
	}	
	/**
	 * Setting a state also updates the progress dialog text. Any state without a message (NONE,
	 * IDLE, purchasing, checking) dismisses the dialog, so set a message state only after
	 * showProgressDlg if the text should appear.
	 */
	public void setState(int value){
		_state = value;
		if(_state == STATE_INITING){
			setProgressMessage(getString(R.string.payment_state_initing));
		}else if(_state == STATE_DELIVERING_GAME_ITEM){
			setProgressMessage(getString(R.string.payment_state_delivering));
		}else if(_state == STATE_GETTING_PAYMENT_ORDER){
			setProgressMessage(getString(R.string.payment_state_ordering));
		}else if(_state == STATE_CONSUMING_ITEM){
			setProgressMessage(getString(R.string.payment_state_consuming));
		}else if(_state == STATE_GETTING_INVENTORY){
			setProgressMessage(getString(R.string.payment_state_query_inventory));
		}else{
			removeProgressDlg();
		}
	}
	public boolean isSupport(){
		return _isSupport;
	}
	//----------方法-----------------
	public void complain(String message) {
        Log.e(TAG, message);
        alert(message);
    }
	protected void alert(String message) {
        if(_parentActivity != null){
	        // Any exception while building or showing the dialog is swallowed, so a failed alert
	        // never reaches the caller.
	        try{
	        	AlertDialog.Builder bld = new AlertDialog.Builder(_parentActivity);
	            bld.setMessage(message);
	            bld.setNeutralButton("OK", null);
	            Log.d(TAG, "Showing alert dialog: " + message);
	            bld.create().show();
	        }catch(Exception e){
	        	
	        }
        }
    }
	
	protected void cleanBillingHelper(){
		setState(STATE_NONE);
	}
	
	/**
	 * Without an activity this returns a placeholder such as "String(5)" for resource id 5, and
	 * the format arguments are ignored.
	 */
	protected String getString(int res, Object... formatArgs){
		if(_parentActivity != null){
        	return _parentActivity.getString(res, formatArgs);
        }else{
        	return "String(" + res + ")";
        }
	}
	
	//初始化
	public void init(Activity activity, String urls){
		// The activity is replaced even when init is skipped because the manager is already inited
		// or currently initing.
		_parentActivity = activity;
		if(!this._isInited && getState() != STATE_INITING){
	        // Expects request, get-key and deliver URLs in that order; extra lines are ignored.
	        // For example, "a\nb\n" splits to ["a","b"] because trailing empty strings are
	        // dropped, so it is rejected as malformed.
	        String[] urlList = urls.split("\n");
	        if(urlList.length < 3){
	        	complain("urls: " + urls + " is malformat");
	        }else{
		        _requestUrl = urlList[0];
		        _getkeyUrl = urlList[1];	
		        _deliverUrl = urlList[2];
		        // Here the URLs are already stored, so a rejected line still overwrites earlier
		        // values.
		        if(_requestUrl.length() == 0 || _getkeyUrl.length() == 0 || _deliverUrl.length() == 0){
		        	complain("urls: " + urls + " is malformat");
		        }else{
			        doInit(false);
		        }
	        }
		}
	}
	public void reInit(Activity activity){
		
	}
	//GooglePaymentManager 
	protected void doInit(Boolean isShowProgress){
		
	}
	
	protected void complainLocalError(JSONObject jo){
		int localError = URLConnectionHelper.getLocalError(jo);
		// Zero means there was no local error, so nothing is shown.
		if(localError != 0){
			switch(localError){
				// connection error
				case -2:
					complain(getString(R.string.payment_networking_error));
				break;
				// bad response status
				case -5:
					complain(getString(R.string.payment_bad_repsonse_status));
				break;
				default:
						Log.d(TAG, URLConnectionHelper.getLocalErrorMessage(jo));
					complain(getString(R.string.payment_request_server_exception));
					break;
			
			}
		}
	}
	
	protected boolean onActivityResult(int requestCode, int resultCode,
            Intent data) {
		return true;
	}
	protected String getIabErrorString(int error){
		return "unkonw error(" + error + ")";
	}
	protected void complainIAbResult(IabResult result){
	}
	//---------------dialog 
	protected void showProgressDlg(){
		// Keeps at most one dialog: this does nothing when a dialog already exists or no activity
		// is set.
		if(_progressDlg == null && _parentActivity != null){
			_progressDlg = new PaymentProgressDialog(_parentActivity);
			_progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing the field on any dismissal, including one by the user, lets the
					// next showProgressDlg create a new dialog.
					_progressDlg = null;
				}
			});
			try{
				_progressDlg.show();
			}catch(Throwable e){
				
			}
		}
	}
	protected void removeProgressDlg(){
		if(_progressDlg != null){
			try{
				_progressDlg.dismiss();
			}catch(Throwable e){
				
			}
			// The reference is cleared even if dismiss threw.
			_progressDlg = null;
		}
	}
	protected void setProgressMessage(String text){
		if(_progressDlg != null){
			_progressDlg.setMessage(text);
		}
	}
	public int checkServerResponse(JSONObject jo
			, String step
			, String[] needFields
			, boolean noComplain){
		// Returns 0 on success, -1 when error_code is absent, -2 for a nonzero error code, and -3
		// when a required field is missing; noComplain only suppresses the dialogs, never the
		// code. For example, {"error_code":4} shows the order-failed message and returns -2.
		int result = 0;
		if(!jo.has(SERVER_ERROR_CODE_NAME)){
			if(!noComplain){
				complain(step + ":" + getString(R.string.payment_server_reponse_malformat));
			}
			result = -1;
		}else{
			// optInt yields 0 for a non-numeric value, which is then treated as success.
			int errorCode = jo.optInt(SERVER_ERROR_CODE_NAME);
			if(errorCode != 0){
				if(!noComplain){
					switch(errorCode){
					case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
						complain(getString(R.string.payment_bad_client));
						break;
					case GIAP_ERROR_DELIVER_VERIFY_FAILED:
						complain(getString(R.string.payment_deliver_verification_failed));
						break;
					case GIAP_ERROR_DELIVER_ERROR:
						complain(getString(R.string.payment_deliver_failed));
						break;
					case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
						complain(getString(R.string.payment_order_failed));
						break;
					// Code 62 reuses the same deliver-failed message as code 3.
					case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
						complain(getString(R.string.payment_deliver_failed));
						break;
					default:
						complain(step + ":" + getString(R.string.payment_server_reponse_error_code
								, errorCode));
						break;
					}
				}
				result = -2;
			}else{
				// Stops at the first missing field, so at most one complaint is shown. For
				// example, {"error_code":0} with needFields ["sku"] and no sku returns -3.
				for(int fieldIndex = 0; fieldIndex < needFields.length; fieldIndex++){
					if(!jo.has(needFields[fieldIndex])){
						if(!noComplain){
							complain(step + ":" + getString(R.string.payment_server_reponse_missing_field
									, needFields[fieldIndex]));
						}
						result = -3;
						break;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Returns true only when it handed one item off for processing. Before init, both flags are
	 * false, so the call falls through to the state check.
	 */
	public boolean processPendingPurchaseOrPayment(Boolean isShowProgress){
		boolean started = false;
		if (!_isSupport && _isInited) {
    		Log.d(TAG, "processPendingPurchase Your phone is not support Google Billing.");
        }else{
	    	if(getState() != STATE_IDLE){
	    		Log.d(TAG, "processPendingPurchase is not inited ");
	    	}else if(!_pendingPurchaseList.isEmpty()){
	    		Log.d(TAG, "process next pending purchase");
	    		Purchase purchase = _pendingPurchaseList.get(0);
	    		_pendingPurchaseList.remove(0);
	    		this.processPurchase(purchase, isShowProgress);
	    		started = true;
	    	}else if(!_pendingPaymentDataList.isEmpty()){
	    		String payData = _pendingPaymentDataList.get(0);
	    		_pendingPaymentDataList.remove(0);
	    		this.doPayment(payData, false);	
	    		started = true;
	    	}
        }
		return started;
	}
	/**
	 * Uses _parentActivity without a null check. OK retries delivery of the same purchase with
	 * progress shown.
	 */
	protected void showPurchaseErrorDlg(final Purchase purchase){
		AlertDialog.Builder bld = new AlertDialog.Builder(_parentActivity);
        bld.setMessage(getString(R.string.payment_deliver_failed));
        bld.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				processPurchase(purchase, true);
			}
        		
        });
        bld.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only closes the alert; the purchase is not retried from here.
				dialog.cancel();
			}
        		
        });
        bld.create().show();
	}
	
	//Google
	protected void consumePurchase(Purchase purchase, boolean isShowProgress){
		
	}
	protected void processPurchase(Purchase purchase, boolean isShowProgress){
		
	}
	
	//---------Method---------------
	//Payment.
	protected void queryInventory(boolean isShowProgress){
		
	}
	public void doPayment(String data, Boolean isFromPending){
		
	}
	
	//destory
	public void dispose(){
    	// cleanBillingHelper already sets STATE_NONE, which also dismisses the progress dialog;
    	// clearing _isInited lets a later init parse the URLs again.
    	cleanBillingHelper();
    	setState(STATE_NONE);
    	_isInited = false;
    }
}
