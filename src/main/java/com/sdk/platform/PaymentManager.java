/*
 * Runs an in-app purchase flow as a state machine. Its progress dialog text follows the state, and
 * it keeps two queues: purchases waiting for delivery and payment requests waiting to start. init
 * splits a newline-separated string into three server URLs and only then calls doInit.
 * processPendingPurchaseOrPayment starts one queued item per call, and only in STATE_IDLE, taking
 * delivery before payment. JSON replies from the server are checked by checkServerResponse. Errors
 * reach the user through complain, which logs the message and shows an alert on the stored
 * activity.
 */
package com.sdk.platform;

import org.cocos2dx.lib.URLConnectionHelper;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PaymentManager {
	static final String TAG = "platformsdk";
	//状态常量值
	public static final int STATE_NONE = 0; 					//当前未初始化Billing对象	
	public static final int STATE_INITING = 1;					//正在初始化Billing对象
	public static final int STATE_GETTING_INVENTORY = 3;		//正在调用Billing对象获取已购项目信息	
	public static final int STATE_CONSUMING_ITEM = 4; 			//游戏道具发放完成，正在和Billing后台交互，领取产品
	public static final int STATE_GETTING_PAYMENT_ORDER = 5; 	//正在取得发起内购所需要的产品ID		
	public static final int STATE_PURCHASING_IAP_ITEM = 6;		//正在发起内购	
	public static final int STATE_CHECKING_PAYMENT_RESULT = 7;	//正在检测Billing后台的内购结果
	public static final int STATE_DELIVERING_GAME_ITEM = 8; 	//正在向后台申请道具
	public static final int STATE_IDLE = 9; 					//当前初始化Billing对象，同时也未购买			


	/**
	 * Every server reply must carry this key; if it is missing, checkServerResponse returns -1
	 * before it reads any other field.
	 */
	static final String SERVER_ERROR_CODE_NAME = "error_code";  
	/**
	 * Codes 1 to 4 and 62 have their own message in checkServerResponse. Any other nonzero code,
	 * 63 included, uses the generic error-code message, with the step name in front.
	 */
	public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
	public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
	public static final int GIAP_ERROR_DELIVER_ERROR = 3;
	public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;
	public static final int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;
	public static final int ERROR_PAY_HAS_BEEN_PROCESSED = 63;

	public static final int RC_REQUEST = 11211;		//打开activity时用到的请求码

	static protected GooglePaymentManager _instanceGoogle = null;	

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call. It logs on each call.
	 */
	public static GooglePaymentManager singletonGoogle()
	{
		if (_instanceGoogle==null){
			_instanceGoogle	= new GooglePaymentManager();
		}
        PlatformAlarmManager.LogToConsole("Use GooglePaymentManager");
        return _instanceGoogle;
	}

	protected String _publicKey;	
	protected Activity _parentActivity;	
	protected String _requestUrl;	
	protected String _getkeyUrl;		//存放获取购买动作签名的地址
	protected String _deliverUrl;		//存放后台接口地址
	protected PaymentProgressDialog _progressDlg;	

	protected Boolean _isInited = false;						
	protected Boolean _isSupport = false;						//当前设备是否支持iap的标记
	protected int _state = STATE_NONE;							//当前状态标记 
	/**
	 * Purchases waiting for delivery, handled first in, first out: processPendingPurchaseOrPayment
	 * always takes index 0.
	 */
	protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();	//待发货的交易队列

	/**
	 * Raw JSON strings that processPendingPurchaseOrPayment hands to doPayment, one per call and
	 * only after the delivery queue is empty.
	 */
	protected List<String> _pendingPaymentDataList = new ArrayList<String>();	//待发起购买的交易数据队列

	// 发货失败时重试次数的记录
	protected HashMap<String, Integer> _purchaseRetryInfo = new HashMap<String, Integer>();
	public HashMap<String, String> amazonRequestIDOrderList = new HashMap<String, String>();
	public HashMap<String, String> amazonReceiptIDList = new HashMap<String, String>();
	public HashMap<String, String> amazonDeliveringIDList = new HashMap<String, String>();
	public PaymentManager()
	{
		_isSupport = false;
		_isInited = false;
		_state = STATE_NONE;
		_parentActivity = null;
		_pendingPurchaseList = new ArrayList<Purchase>();
	}

	/**
	 * Every read logs at error level, so internal checks such as those in init and
	 * processPendingPurchaseOrPayment also write to the log.
	 */
	public int getState(){
		Log.e(TAG, "Pay getState is "+ _state);
		return _state;
	}

	/**
	 * Only the initing, delivering, ordering, consuming and inventory states update the progress
	 * text; any other state, STATE_IDLE included, dismisses the dialog. Setting a text does not
	 * create the dialog, so showProgressDlg must have been called first.
	 */
	public void setState(int state){
		
		Log.e(TAG, "Pay setState : "+ _state+"->"+state);
		_state = state;
		if (_state==STATE_INITING){		
			setProgressMessage(getString(R.string.payment_state_initing)); 
		}else if(_state==STATE_DELIVERING_GAME_ITEM){		
			setProgressMessage(getString(R.string.payment_state_delivering)); 
		}else if(_state==STATE_GETTING_PAYMENT_ORDER){
			setProgressMessage(getString(R.string.payment_state_ordering)); 
		}else if(_state==STATE_CONSUMING_ITEM){
			setProgressMessage(getString(R.string.payment_state_consuming)); 
		}else if(_state==STATE_GETTING_INVENTORY){
			setProgressMessage(getString(R.string.payment_state_query_inventory)); 
		}else{
			removeProgressDlg(); 
		}
	}	


	//判断当前设备是否允许购买内购的标志
	public boolean isSupport(){
		return _isSupport;
	}

	public void reInit(Activity activity){
	}

	public void init(Activity activity, String urls_param){
		//已初始化或正在初始化时直接返回
		_parentActivity = activity;		
		// The activity was replaced just above this check, so a repeat call updates the activity
		// used for dialogs and strings even when it returns here.
		if(_isInited || getState()==STATE_INITING){
			return;	
		}
		PlatformAlarmManager.LogToConsole("Init Pay Urls:"+urls_param);//打印出传进来的URL
		// Example: "a\nb\nc\nd" gives four parts, and only the first three are used. "a\nb\n"
		// gives only two parts, because split drops trailing empty strings, so it fails the length
		// check. "a\n\nc" passes the length check but fails the empty-URL check below.
		String[] urls = urls_param.split("\n");
		if (urls.length<3){
			complain("urls: "+urls_param+" is malformat");				//如果URL格式不对，输出错误log，并return
			return;
		}
		
		//把URL拆成3个字段，存入相应变量中
		_requestUrl = urls[0];
		_getkeyUrl = urls[1];
		_deliverUrl = urls[2];
		if ( _requestUrl.length()==0 || _getkeyUrl.length() == 0 || _deliverUrl.length()==0){
			complain("urls: "+urls_param+" is malformat");
			return;
		}

		// Reached only when all three URLs are nonempty. It initializes without a progress dialog.
		doInit(false);
	}

	protected void doInit(Boolean isShowProgress)
	{
	}

	/**
	 * cleanBillingHelper already sets STATE_NONE. Both paths go through setState, which dismisses
	 * any progress dialog.
	 */
	public void dispose(){
		cleanBillingHelper();
		setState(STATE_NONE);
		_isInited= false;
	}

	public void complain(String message){
		Log.e(TAG, message);
		alert(message);
	}

	/**
	 * Does nothing without an activity. Any exception while building or showing the dialog is
	 * caught, so the caller goes on, and complain has already logged the message.
	 */
	protected void alert(String message) {
		if(null==_parentActivity){
			return;		
		}
		try{
			AlertDialog.Builder bld = new AlertDialog.Builder(_parentActivity);	//创建一个提示框
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);									//添加点击消息
			PlatformAlarmManager.LogToConsole("Showing alert dialog: " + message);				//打印log，以上几句主要展示一个弹框
			bld.create().show();
		}catch(Exception e){
				
		}
	}

	protected void cleanBillingHelper(){
		// 可以在这里执行一些清理工作
		setState(STATE_NONE);
	}

	// 通过资源id获取绑定地点的string，并配合给的格式列表格式化输出
	protected String getString(int id, Object... args) {
		// Without an activity it returns a placeholder of the form String(<id>), and the format
		// arguments are ignored.
		if(null==_parentActivity){
			return "String(" + id + ")";
		}else{
			return _parentActivity.getString(id, args);
		}
	}

	// 根据本地网络请求的错误码给出提示
	protected void complainLocalError(JSONObject json){
		// 0 means the request had no local error, so nothing is shown. -5 and -2 get their own
		// messages. Any other value logs the helper's detail text and shows a generic
		// server-exception message.
		int localError = URLConnectionHelper.getLocalError(json);
		if(localError==0){
			return;
		}
		if(localError==-5){
			complain(getString(R.string.payment_bad_repsonse_status));
		}else if(localError==-2){
			complain(getString(R.string.payment_networking_error));
		}else{
			PlatformAlarmManager.LogToConsole(URLConnectionHelper.getLocalErrorMessage(json));
			complain(getString(R.string.payment_request_server_exception));
		}
	}

	protected String getIabErrorString(int resultid){
		// Example: 7 gives "unkonw error(7)".
		return "unkonw error("+resultid+")";
	}


	protected void showProgressDlg(){		//这里只是构建和拉起进度条，隐藏并改写在另一个函数中
		// Creates the dialog only when none exists, so repeated calls never stack dialogs. If show
		// fails, the reference is kept, and removeProgressDlg clears it later.
		if (_progressDlg == null && null!=_parentActivity){
			_progressDlg = new PaymentProgressDialog(_parentActivity);
			try{
				_progressDlg.show();
			}catch (IllegalStateException e){			
			}catch (Throwable e){
			}	
		}
	}

	protected void removeProgressDlg(){
		if (_progressDlg != null){
			try{
				_progressDlg.dismiss();
			}catch (IllegalStateException e){			
			}catch (Throwable e){
			}	
			// Cleared even if dismiss threw, so the next showProgressDlg can create a fresh dialog.
			_progressDlg = null;
		}
	}

	/**
	 * Does nothing when no dialog is showing, so a state change before showProgressDlg changes no
	 * text.
	 */
	protected void setProgressMessage(String message){
		if (_progressDlg != null){
			_progressDlg.setMessage(message);
		}
	}
	public void doPayment(String jsonData, Boolean isFromPending)
	{
	}




	protected void queryInventory(boolean isShowProgress)
	{	
	}
	
	protected  boolean	 onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return true;
	}

	
	protected void complainIAbResult(BillingResult res)
	{
	}
	
	protected void consumePurchase(Purchase purchase, boolean isShowProgress)
	{	
	}
	

	public static  String convertSkuIdToAndroid(String productid)
	{
		// Returns the id unchanged.
		return productid;
	}

	protected void processPurchase(Purchase purchase, boolean isShowProgress)
	{
	}


	// 检查服务器返回的数据是否符合格式。needFields 定义了期望服务器返回的字段，
	// step 是出错提示的前缀
	public int checkServerResponse(JSONObject json, String step, String[] needFields, boolean silent){
		
		
		// Return codes: -1 when error_code is missing, -2 for a nonzero code, -3 when a field in
		// needFields is missing, and 0 otherwise. silent suppresses the alerts and Unity logs but
		// not the return value. Example: {"error_code":0,"sign":"x"} with needFields
		// {"sign","order"} returns -3 and names "order".
		if(!json.has(SERVER_ERROR_CODE_NAME)){
			if(!silent){
				complain(step + ":" + getString(R.string.payment_server_reponse_malformat));
				Platform.notifyUnity3dLogs("[checkServerResponse] " + getString(R.string.payment_server_reponse_malformat));
			}
			return -1;
		}
		// optInt yields 0 when the value cannot be read as a number, so such a reply takes the
		// success branch and only the needed fields are checked.
		int errorcode = json.optInt(SERVER_ERROR_CODE_NAME);
		if(errorcode==0){
			// Fields are checked in order, and the method stops at the first missing one. This
			// case shows an alert but sends no Unity log.
			for(int i=0; i<needFields.length; i++) {
				if (!json.has(needFields[i])){
					if(!silent){
						complain(step + ":" + getString(R.string.payment_server_reponse_missing_field,needFields[i]));
					}
					return -3;
				}
			}
		}else{
			if(!silent){
				switch (errorcode) {
				case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
					complain(getString(R.string.payment_bad_client));
					Platform.notifyUnity3dLogs("[checkServerResponse] "+SERVER_ERROR_CODE_NAME+" : " + errorcode + " | " + getString(R.string.payment_bad_client));
					break;
				case GIAP_ERROR_DELIVER_VERIFY_FAILED:
					complain(getString(R.string.payment_deliver_verification_failed));
					Platform.notifyUnity3dLogs("[checkServerResponse] "+SERVER_ERROR_CODE_NAME+" : " + errorcode + " | " + getString(R.string.payment_deliver_verification_failed));
					break;
				case GIAP_ERROR_DELIVER_ERROR:
					complain(getString(R.string.payment_deliver_failed));
					Platform.notifyUnity3dLogs("[checkServerResponse] "+SERVER_ERROR_CODE_NAME+" : " + errorcode + " | " + getString(R.string.payment_deliver_failed));
					break;
				case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
					complain(getString(R.string.payment_order_failed));
					Platform.notifyUnity3dLogs("[checkServerResponse] "+SERVER_ERROR_CODE_NAME+" : " + errorcode + " | " + getString(R.string.payment_order_failed));
					break;
				// 62 reuses the delivery-failed message. Like cases 1 to 4, it carries no step
				// prefix.
				case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
					complain(getString(R.string.payment_deliver_failed));
					Platform.notifyUnity3dLogs("[checkServerResponse] "+SERVER_ERROR_CODE_NAME+" : " + errorcode + " | " + getString(R.string.payment_deliver_failed));
					break;
				default:
					complain(step + ":" + getString(R.string.payment_server_reponse_error_code, errorcode));
					Platform.notifyUnity3dLogs("[checkServerResponse] "+SERVER_ERROR_CODE_NAME+" : " + errorcode + " | " + getString(R.string.payment_server_reponse_error_code, errorcode));
				}
			}
			return -2;
		}
		return 0;
	}

	// 处理下一笔待发货的交易或待发起的购买
	public boolean processPendingPurchaseOrPayment(Boolean isShowProgress){
		// The support check applies only after init has completed. Before that, only the state
		// check below can refuse.
		if(!_isSupport && _isInited){
			PlatformAlarmManager.LogToConsole("processPendingPurchase Your phone is not support Google Billing.");
			Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] processPendingPurchase Your phone is not support Google Billing.");
			return false;
		}
		// Example: during STATE_CONSUMING_ITEM this returns false and leaves both queues
		// untouched, so callers must try again once the state is back to STATE_IDLE.
		if(getState()!=STATE_IDLE){
			PlatformAlarmManager.LogToConsole("processPendingPurchase is not inited ");
			Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] processPendingPurchase is not inited");
			return false;
		}
		
		if(!_pendingPurchaseList.isEmpty()){
			// 发货交易队列不为空，处理发货
			PlatformAlarmManager.LogToConsole("process next pending purchase");
			Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] process next pending purchase");
			// The purchase is removed from the queue before processPurchase runs, so this method
			// never hands the same purchase out twice.
			Purchase purchase = _pendingPurchaseList.get(0);
			_pendingPurchaseList.remove(0);
			processPurchase(purchase, isShowProgress);
			return true;
		
		}else if(!_pendingPaymentDataList.isEmpty()){
			// 购买交易队列不为空，处理购买
			String jsonData = _pendingPaymentDataList.get(0);
			_pendingPaymentDataList.remove(0);
			doPayment(jsonData, false);
			return true;
		}
		
		return false;
	}	
	/**
	 * Needs a non-null activity, because unlike alert it does not check. Pressing OK retries
	 * delivery with isShowProgress set to true.
	 */
	protected void showPurchaseErrorDlg(final Purchase purchase){
		AlertDialog.Builder bld = new AlertDialog.Builder(_parentActivity);		//创建一个信息显示框
		bld.setMessage(getString(R.string.payment_deliver_failed));
		bld.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {							//弹框中只有确认选项
			public void onClick(DialogInterface dialog, int which) {												//确认按钮，重新发货
				
				// Retries the same captured purchase directly, without going back through the
				// pending queue or the state check.
				processPurchase(purchase, true);
			}
		});

		bld.create().show();	//显示对话框
	}

}
