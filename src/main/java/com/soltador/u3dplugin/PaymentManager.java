/*
 * Base class for the store-specific payment managers. It keeps lazily created singletons of the
 * two subclasses and a numeric state whose changes update or close a progress dialog. It also
 * checks server JSON for an error code and required fields, and keeps FIFO queues of pending
 * purchases and payment data that are handed on one item per call. init splits three URLs and
 * calls doInit. In this class doInit, processPurchase, doPayment, consumePurchase, queryInventory
 * and reInit have empty bodies. Every dialog and localized string depends on the activity passed
 * to init.
 */
package com.soltador.u3dplugin;

import com.sdk.platform.PaymentProgressDialog;
import org.cocos2dx.lib.URLConnectionHelper;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.soltador.hero.billing.IabResult;
import com.soltador.hero.billing.Purchase;
import com.soltador.hero.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PaymentManager {
    /**
     * This is the JSON key that checkServerResponse needs before it treats a response as well
     * formed.
     */
    final static String SERVER_ERROR_CODE_NAME = "error_code";

    public final static int RC_REQUEST = 11211;

    /**
     * checkServerResponse handles this code the same way as GIAP_ERROR_DELIVER_ERROR.
     */
    public final static int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;

    public final static int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
    public final static int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
    public final static int GIAP_ERROR_DELIVER_ERROR = 3;
    public final static int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;

    /**
     * No state uses the value 2. setState gives messages to five states, and every other value
     * closes the progress dialog.
     */
    public final static int STATE_NONE = 0;
    public final static int STATE_INITING = 1;
    public final static int STATE_GETTING_INVENTORY = 3;
    public final static int STATE_CONSUMING_ITEM = 4;
    public final static int STATE_GETTING_PAYMENT_ORDER = 5;
    public final static int STATE_PURCHASING_IAP_ITEM = 6;
    public final static int STATE_CHECKING_PAYMENT_RESULT = 7;
    public final static int STATE_DELIVERING_GAME_ITEM = 8;
    public final static int STATE_IDLE = 9;

    final static String TAG = "hero";

    protected static GooglePaymentManager _instanceGoogle = null;
    protected static AmazonPaymentManager _instanceAmazon = null;
    
    /**
     * These are filled in by init from the first three newline-separated lines of its urls
     * argument.
     */
    protected String _requestUrl, _getkeyUrl, _deliverUrl;


    protected String _publicKey;
    protected Boolean _isInited = false;
    protected Boolean _isSupport = false;
    protected PaymentProgressDialog _progressDlg;
    protected int _state = STATE_NONE;
    protected Activity _parentActivity = null;
    /**
     * Both queues are consumed from index 0, so items are handled in the order they were added.
     */
    protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
    protected List<String>   _pendingPaymentDataList = new ArrayList<String>();
    protected HashMap<String, Integer> _purchaseRetryInfo = new HashMap<String, Integer>();

    public HashMap<String, String> amazonRequestIDOrderList = new HashMap<String, String>();
    public HashMap<String, String> amazonReceiptIDList = new HashMap<String, String>();
    public HashMap<String, String> amazonDeliveringIDList = new HashMap<String, String>();


    /**
     * The instance is created on the first call and reused after that. Every call is logged.
     */
    public static GooglePaymentManager singletonGoogle() {
        if (_instanceGoogle == null) {
            _instanceGoogle = new GooglePaymentManager();
        }
        Log.d("hero", "Use GooglePaymentManager");
        return _instanceGoogle;
    }

    public static AmazonPaymentManager singletonAmazon() {
        if (_instanceAmazon == null) {
            _instanceAmazon = new AmazonPaymentManager();
        }
        Log.d("hero", "Use AmazonPaymentManager");
        return _instanceAmazon;
    }

    /**
     * The id is returned unchanged.
     */
    public static String convertSkuIdToAndroid(String iosId) {
        return iosId;
    }

    public int getState() {
        return _state;
    }

    /**
     * Setting a state only updates the message of an open dialog; it never opens one, so
     * showProgressDlg must be called first for the text to appear.
     */
    public void setState(int state) {
        _state = state;
        if (_state == STATE_INITING) {
            setProgressMessage(getString(R.string.payment_state_initing));
        }
        else if (_state == STATE_DELIVERING_GAME_ITEM) {
            setProgressMessage(getString(R.string.payment_state_delivering));
        }
        else if (_state == STATE_GETTING_PAYMENT_ORDER) {
            setProgressMessage(getString(R.string.payment_state_ordering));
        }
        else if (_state == STATE_CONSUMING_ITEM) {
            setProgressMessage(getString(R.string.payment_state_consuming));
        }
        else if (_state == STATE_GETTING_INVENTORY){
            setProgressMessage(getString(R.string.payment_state_query_inventory));
        }
        else {
            removeProgressDlg();
        }
    }

    public boolean isSupport() {
        return _isSupport;
    }

    /**
     * The message is logged as an error, then shown with alert, which does nothing if no activity
     * is set.
     */
    public void complain(String message) {
        Log.e(TAG, message);
        alert(message);
    }

    protected void alert(String message) {
        if (_parentActivity != null){
            // An exception from building or showing the dialog is swallowed, so the only record
            // left is the log line from complain.
            try
            {
                AlertDialog.Builder bld = new AlertDialog.Builder(_parentActivity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d(TAG, "Showing alert dialog: " + message);
                bld.create().show();
            }
            catch (Exception exp)
            {
            }
        }
    }

    protected void cleanBillingHelper() {
        setState(STATE_NONE);
    }

    /**
     * Without an activity this returns a placeholder and drops formatArgs. For example, resource
     * id 123 gives "String(123)".
     */
    protected String getString(int res, Object... formatArgs) {
        if (_parentActivity != null)
            return _parentActivity.getString(res, formatArgs);
        return "String(" + res + ")";
    }

    /**
     * The base version reports every request as handled.
     */
    protected boolean onActivityResult(int requestCode, int resultCode,
                                       Intent data) {
        return true;
    }

    protected String getIabErrorString(int error) {
        return "unkonw error(" + error + ")";
    }

    protected void complainIAbResult(IabResult r) {
    }

    protected void showProgressDlg() {
        // Only one dialog exists at a time, and none is created before init has set an activity.
        if (_progressDlg == null && _parentActivity != null) {
            _progressDlg = new PaymentProgressDialog(_parentActivity);
            // Clearing the field on dismiss, whether the user closed the dialog or code did, lets
            // the next showProgressDlg create a fresh one.
            _progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    _progressDlg = null;
                }
            });
        	// If show throws, the error is ignored and _progressDlg keeps the unshown dialog.
        	try {
                _progressDlg.show();
        	} catch (Throwable e) {
        	}
        }
    }

    protected void removeProgressDlg() {
        if (_progressDlg != null) {
        	try {
                _progressDlg.dismiss();
        	} catch (Throwable e) {
        	}
            // The field is cleared even when dismiss threw.
            _progressDlg = null;
        }
    }

    protected void setProgressMessage(String text) {
        if (_progressDlg != null) {
            _progressDlg.setMessage(text);
        }
    }

    protected void complainLocalError(JSONObject jo)
    {
        // A value of 0 means there was no local error. Codes -2 and -5 have their own messages,
        // and any other value logs the helper's text and shows a generic server-exception message.
        int localError = URLConnectionHelper.getLocalError(jo);
        if (localError == 0)
            return;
        switch(localError)
        {
            case -2:
                complain(getString(R.string.payment_networking_error));
                break;
            case -5:
                complain(getString(R.string.payment_bad_repsonse_status));
                break;
            default:
                Log.d(TAG, URLConnectionHelper.getLocalErrorMessage(jo));
                complain(getString(R.string.payment_request_server_exception));
                break;
        }
    }

    /**
     * The result is -1 when error_code is missing, -2 when it is non-zero, -3 when a field from
     * needFields is missing, and 0 otherwise. The error code is checked before the fields, so
     * {"error_code":4} yields the order-failed message and -2 even with no other fields present.
     * noComplain hides the alerts but returns the same codes. needFields must not be null.
     */
    public int checkServerResponse(JSONObject jo, String step, String[] needFields, boolean noComplain)
    {
        if (!jo.has(SERVER_ERROR_CODE_NAME)) {
            if (!noComplain)
                complain(step + ":" + getString(R.string.payment_server_reponse_malformat));
            return -1;
        }
        // Under org.json rules, optInt gives 0 for a value that cannot be read as a number, so
        // that response passes this check.
        int errorCode = jo.optInt(SERVER_ERROR_CODE_NAME);
        if (errorCode != 0)
        {
            if (!noComplain)
                switch(errorCode)
                {
                    case GIAP_ERROR_DELIVER_VERIFY_FAILED:
                        complain(getString(R.string.payment_deliver_verification_failed));
                        break;
                    case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
                        complain(getString(R.string.payment_bad_client));
                        break;
                    case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
                        complain(getString(R.string.payment_order_failed));
                        break;
                    case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
                    case GIAP_ERROR_DELIVER_ERROR:
                        complain(getString(R.string.payment_deliver_failed));
                        break;
                    default:
                        // The numeric code is passed as a format argument to the localized
                        // message.
                        complain(step + ":" + getString(R.string.payment_server_reponse_error_code, errorCode));
                }
            return -2;
        }

        for (int index = 0; index < needFields.length; ++index) {
            if (!jo.has(needFields[index])) {
                if (!noComplain)
                    complain(step + ":" + getString(R.string.payment_server_reponse_missing_field, needFields[index]));
                return -3;
            }
        }
        return 0;
    }

    /**
     * This refuses to run when initialization has finished without billing support, and also in
     * any state other than STATE_IDLE. Otherwise it sends at most one item on: a pending purchase
     * first, or else pending payment data. It returns true only when an item was sent. Callers
     * have to call it again to drain the rest.
     */
    public boolean processPendingPurchaseOrPayment(Boolean isShowProgress) {
        if (!_isSupport && _isInited) {
            Log.d(TAG, "processPendingPurchase Your phone is not support Google Billing.");
            return false;
        }

        if (getState() != STATE_IDLE)
        {
            Log.d(TAG, "processPendingPurchase is not inited ");
            return false;
        }

        if (!_pendingPurchaseList.isEmpty())
        {
            Log.d(TAG, "process next pending purchase");
            Purchase p = _pendingPurchaseList.get(0);
            // The purchase is taken off the queue before it is processed, and this method never
            // puts it back.
            _pendingPurchaseList.remove(0);
            processPurchase(p, isShowProgress);
            return true;
        }

        if (!_pendingPaymentDataList.isEmpty())
        {
            String payData = _pendingPaymentDataList.get(0);
            _pendingPaymentDataList.remove(0);
            doPayment(payData, false);
            return true;
        }
        return false;
    }

    /**
     * OK retries the same purchase with the progress dialog shown, while Cancel only closes the
     * dialog.
     */
    protected void showPurchaseErrorDlg(final Purchase purchase) {
        AlertDialog.Builder bld = new AlertDialog.Builder(_parentActivity);
        bld.setMessage(getString(R.string.payment_deliver_failed));
        bld.setPositiveButton(getString(R.string.app_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        processPurchase(purchase, true);
                    }
                });
        bld.setNegativeButton(getString(R.string.app_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        bld.create().show();
    }

    protected void consumePurchase(final Purchase purchase, final boolean isShowProgress ) {

    }

    protected void processPurchase(final Purchase purchase, final boolean isShowProgress ) {

    }

    public void init(Activity activity, String urls) {
        // The activity is stored before the guards run, so a repeated call still replaces it.
        _parentActivity = activity;

                if (_isInited || getState() == STATE_INITING)
                    return;
                // The lines must be the request, key and deliver URLs, in that order. "a\nb\n"
                // splits to only two lines and is rejected here. "a\n\nc" gives three lines but is
                // rejected below because one is empty.
                String[] urlLines = urls.split("\n");
                if (urlLines.length < 3) {
                    complain("urls: " + urls + " is malformat");
                    return;
                }
                _requestUrl = urlLines[0];
                _getkeyUrl = urlLines[1];
                _deliverUrl = urlLines[2];
                if (_requestUrl.length() == 0 || _getkeyUrl.length() == 0 || _deliverUrl.length() == 0) {
                    complain("urls: " + urls + " is malformat");
                    return;
                }
                doInit(false);

    }

    public void reInit(Activity activity) {
    }

    protected void doInit(Boolean isShowProgress) {

    }

    protected void queryInventory(boolean isShowProgress){

    }

    public void doPayment(String data, Boolean isFromPending){

    }

    /**
     * In this class cleanBillingHelper already sets STATE_NONE, which closes the dialog. Resetting
     * _isInited lets a later init run again.
     */
    public void dispose() {
        cleanBillingHelper();
        setState(STATE_NONE);
        _isInited = false;
    }

}
