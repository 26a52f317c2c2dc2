/*
 * Runs in-app purchases through an IabHelper, backed by a server at three URLs. doInit fetches a
 * public key from _getkeyUrl and sets up billing with it. doPayment asks _requestUrl for an order
 * and launches the purchase flow, and processPurchase posts the purchase JSON and signature to
 * _deliverUrl and then consumes it. A state value from the base class orders these steps: each
 * async step sets a busy state before it starts and resets the state in its callback, so a caller
 * that finds the state not idle queues its work or refuses it. Callbacks share mHelper and treat a
 * null helper as disposal and stop.
 */
package com.soltador.u3dplugin;

import org.cocos2dx.lib.URLConnectionHelper;
import com.sdk.platform.Platform;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.soltador.hero.billing.IabHelper;
import com.soltador.hero.billing.IabResult;
import com.soltador.hero.billing.Inventory;
import com.soltador.hero.billing.Purchase;
import com.soltador.hero.R;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentManager extends PaymentManager{

    static final String TAG = "hero";

    /**
     * Created in doInit from the server's public key; null before setup, after cleanBillingHelper
     * and after a failed setup, which is why every callback and processPurchase test it first.
     */
    protected IabHelper mHelper;

    /**
     * The server's item id is used as the billing SKU unchanged, so an order item "gem_100"
     * launches SKU "gem_100".
     */
    public static String convertSkuIdToAndroid(String skuId) {
        return skuId;
    }
    /**
     * The argument is ignored: every SKU is treated as a one-time managed product of type "inapp".
     */
    public static String getSkuIdAndroidItemType(String skuId) {
        return "inapp";
    }

    /**
     * Disposes the helper and then nulls the field, so callbacks still in flight see null and
     * return early.
     */
    @Override
    protected void cleanBillingHelper()
    {
        if (mHelper != null) {
            try {
                // Any Throwable from dispose is reported and logged, and the field is cleared
                // anyway before the base class cleans up.
                mHelper.dispose();
            } catch (Throwable e) {
                complain("Error dispose. Another async operation in progress.");
                e.printStackTrace();
            }
            mHelper = null;
        }
        super.cleanBillingHelper();
    }
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // False when no helper exists or the helper does not claim the result, so the caller
            // can route the activity result elsewhere.
            return false;
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        return true;
    }
   
    /**
     * Maps a billing or helper response code to a localized message from resources.
     */
    @Override
    protected String getIabErrorString(int response)
    {
        String errorString;
        switch(response)
        {
        case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
        {
            errorString =  getString(R.string.iab_BILLING_UNAVAILABLE);
            break;
        }
        case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
        {
            errorString =  getString(R.string.iab_ITEM_UNAVAILABLE);
            break;
        }
        case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
        {
            errorString =  getString(R.string.iab_DEVELOPER_ERROR);
            break;
        }
        case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
        {
            errorString =  getString(R.string.iab_ERROR);
            break;
        }
        case IabHelper.IABHELPER_REMOTE_EXCEPTION:
        {
            errorString =  getString(R.string.iab_REMOTE_EXCEPTION);
            break;
        }
        case IabHelper.IABHELPER_BAD_RESPONSE:
        {
            errorString =  getString(R.string.iab_BAD_RESPONSE);
            break;
        }
        case IabHelper.IABHELPER_VERIFICATION_FAILED:
        {
            errorString =  getString(R.string.iab_VERIFICATION_FAILED);
            break;
        }
        case IabHelper.IABHELPER_SEND_INTENT_FAILED:
        {
            errorString =  getString(R.string.iab_SEND_INTENT_FAILED);
            break;
        }
        case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
        {
            errorString =  getString(R.string.iab_UNKNOWN_PURCHASE_RESPONSE);
            break;
        }
        case IabHelper.IABHELPER_MISSING_TOKEN:
        {
            errorString =  getString(R.string.iab_MISSING_TOKEN);
            break;
        }
        case IabHelper.IABHELPER_UNKNOWN_ERROR:
        {
            errorString =  getString(R.string.iab_UNKNOWN_ERROR);
            break;
        }
        case IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
        {
            errorString =  getString(R.string.iab_SUBSCRIPTIONS_NOT_AVAILABLE);
            break;
        }
        case IabHelper.IABHELPER_INVALID_CONSUMPTION:
        {
            errorString =  getString(R.string.iab_INVALID_CONSUMPTION);
            break;
        }
        case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
        {
            errorString =  getString(R.string.iab_ITEM_ALREADY_OWNED);
            break;
        }
        case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
        {
            errorString =  getString(R.string.iab_ITEM_NOT_OWNED);
            break;
        }
        default:
        {
            // Codes without a case fall back to a fixed text with the raw code in parentheses, so
            // response 42 yields a message ending in "(42)".
            errorString =  "unkonw error(" + response + ")";
            break;
        }
        }
        return errorString;
    }
    /**
     * Successful results produce nothing; every other failure except the user-cancel code is shown
     * through complain with the text from getIabErrorString.
     */
    @Override
    protected void complainIAbResult(IabResult result)
    {
        // Cancelling a purchase shows no error.
        if (result.isFailure() && result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) // do not give user cancel error
        {
            complain(getIabErrorString(result.getResponse()));
        }
    }
    
    /**
     * Consumes a delivered purchase so the item leaves the owned inventory and can be bought
     * again.
     */
    @Override
    protected void consumePurchase(final Purchase purchase, final boolean isShowProgress)
    {
        // Set before consumeAsync so processPurchase queues and doPayment refuses while
        // consumption runs.
        setState(STATE_CONSUMING_ITEM);
        try {
            mHelper.consumeAsync(purchase, 
             
                                 new IabHelper.OnConsumeFinishedListener() {
                                     public void onConsumeFinished(Purchase purchase, IabResult result) 
                                     {
                                         // Reset to idle first so the queue processing below finds
                                         // the manager free. The consumption outcome is only
                                         // logged, so a failed consume does not stop the queue.
                                         setState(STATE_IDLE);  
                                         
                                         Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                                         // if we were disposed of in the meantime, quit.
                                         if (mHelper != null) {
                                             if (result.isSuccess()) {
                                                 Log.d(TAG, " consumption OK " + result.toString());
                                             }
                                             else {
                                                 Log.d(TAG, "Error while consuming: " + result);
                                             }
                                             
                                             Log.i(TAG, "try to process next task");
                                             // Continues with the next queued purchase or payment,
                                             // with isShowProgress false.
                                             processPendingPurchaseOrPayment(false);
                                             
                                             Log.d(TAG, "End consumption flow.");
                                         }
                                     }
                                 });                      
        }
        catch(Throwable e)
        {
            // A throw from consumeAsync is reported with a generic message and a stack trace.
            complain("Error consuming. Another async operation in progress.");
            e.printStackTrace();
        }
    }

    /**
     * Verifies and delivers one purchase via _deliverUrl. The guards run in this order: no helper,
     * or a setup that finished without support, reports not supported; a busy state queues the
     * purchase; an order tried too often is skipped. Otherwise the retry count is raised and the
     * purchase is posted.
     */
    @Override
    protected void processPurchase(Purchase purchase, boolean isShowProgress)
    {
        // _isInited with !_isSupport means setup ran and failed. Before setup finishes, only a
        // null helper stops the call here.
        if (mHelper == null || (!_isSupport && _isInited))
        {
            complain(getString(R.string.payment_not_support));
            return;
        }
        
        // The purchase is queued in _pendingPurchaseList instead of being dropped. queryInventory
        // clears that list before it rescans the inventory.
        if  (getState() != STATE_IDLE)
        {
            //delay to try
            _pendingPurchaseList.add(purchase);
            return;
        }
        else if (_purchaseRetryInfo.containsKey(purchase.getOrderId()) && _purchaseRetryInfo.get(purchase.getOrderId()) > 5)
        {
            Log.i(TAG, " purchase is retry too much times " + purchase);
            if (_pendingPurchaseList.isEmpty() && 
                _pendingPaymentDataList.isEmpty() && 
                isShowProgress)
            {
                complain(getString(R.string.payment_retry_too_much));
            }

            // Moves on to the next queued item on the UI thread through Platform, even though this
            // purchase was skipped.
            Platform.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        processPendingPurchaseOrPayment(isShowProgress);
                    }
                });
            return;
        }

        // The first attempt stores 1 and each later attempt adds 1, so the third delivery of an
        // order stores 3 and the seventh call for it hits the limit above.
        if (_purchaseRetryInfo.containsKey(purchase.getOrderId()))
        {
            _purchaseRetryInfo.put(purchase.getOrderId(), _purchaseRetryInfo.get(purchase.getOrderId())+1);
        }
        else
        {
            _purchaseRetryInfo.put(purchase.getOrderId(), 1);
        }

        
        //try verify
        setState(STATE_DELIVERING_GAME_ITEM);
        // try to deliver the purchased game content.
        JSONObject jo = new JSONObject();
        // The body holds the raw purchase JSON under purchaseData and its signature under
        // signature. A JSONException is only logged, and the partly filled object is still sent.
        try {
            jo.put("purchaseData", purchase.getOriginalJson());
            jo.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Process Purchase :" + jo.toString());

        if (isShowProgress)
        {
            showProgressDlg();
        } 
        // The state is reset to idle before the helper check, so a disposed manager is left idle
        // rather than stuck delivering.
        URLConnectionHelper.asyncPostHttpRequest(_deliverUrl, jo.toString(), 
                                                            new URLConnectionHelper.URLConnectionAsynCallBack() {
                                                                @Override
                                                                public void onRequestResult(String payload) {
                                                                    //onVerifyResult                                                                    
                                                                    setState(STATE_IDLE);
                                                                    if (mHelper == null)
                                                                    {
                                                                        return;
                                                                    }
                                                                    JSONObject jo = null;
                                                                    try {
                                                                        jo = new JSONObject(payload);
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    // An unparsable reply shows the purchase error
                                                                    // dialog only for interactive purchases. The
                                                                    // purchase is not consumed, so a later inventory
                                                                    // query can retry it.
                                                                    if (jo == null) {
                                                                        Log.d(TAG, "purcahse json is null");
                                                                        if (isShowProgress)
                                                                        {
                                                                            showPurchaseErrorDlg(purchase);
                                                                        }
                                                                    }
                                                                    else {
                                                                        
                                                                        int errorCode = URLConnectionHelper.getLocalError(jo);
                                                                        if (errorCode == 0)
                                                                        {
                                                                            // Consumption starts once the local error is 0,
                                                                            // before checkServerResponse reads the reply. A
                                                                            // server-side error therefore still consumes the
                                                                            // purchase and then shows the error dialog.
                                                                            consumePurchase(purchase, isShowProgress);
                                                                            // The empty array lists no required fields for the
                                                                            // "Deliver" step.
                                                                            errorCode = checkServerResponse(jo, 
                                                                                                            "Deliver", 
                                                                                                            new String[]{},
                                                                                                            true);
                                                                            if (errorCode != 0)
                                                                            {
                                                                                if (isShowProgress)
                                                                                {
                                                                                    showPurchaseErrorDlg(purchase);
                                                                                }
                                                                                return;
                                                                            } 

                                                                            Log.d(TAG, "Verify and deliver success : " + 
                                                                                  purchase + ", result: " + jo);
                                                                            // The platform is told about the payment on every
                                                                            // successful delivery. The toast appears only for
                                                                            // interactive purchases.
                                                                            Platform.notifyPayResult();
                                                                            if (isShowProgress)
                                                                            {
                                                                                Toast.makeText(_parentActivity.getApplicationContext(),  
                                                                                               getString(R.string.paymet_done_ok), 
                                                                                               Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            // A nonzero local error leaves the purchase
                                                                            // unconsumed and shows the error dialog only when
                                                                            // progress is visible.
                                                                            if (isShowProgress)
                                                                            {
                                                                                showPurchaseErrorDlg(purchase);
                                                                            }
                                                                        }
                                                                    } 
                                                                }
                                                            });  
        
    }
    /**
     * Always stores the new activity. A silent init starts only when no init has completed, no
     * helper exists and the state is STATE_NONE.
     */
    @Override
    public void reInit(Activity activity)
    {
        _parentActivity = activity;
        if (_isInited 
            || mHelper != null || getState() != STATE_NONE
            ) {
            return;
        }
        // All three server URLs must be non-empty, or nothing is started.
        if (_requestUrl == null || _requestUrl.length() == 0
            || _getkeyUrl == null || _getkeyUrl.length() == 0
           || _deliverUrl == null || _deliverUrl.length() == 0
           ) {
            return;
        }
        doInit(false);
    }
    /**
     * Sets up billing in two stages: it posts the package name to _getkeyUrl and takes publicKey
     * from the reply, then builds an IabHelper with that key and runs startSetup. A failed key
     * request leaves _isInited unchanged and the state at STATE_NONE, so reInit or doPayment can
     * try again. A failed billing setup sets _isInited true with _isSupport false, which blocks
     * further init and payments.
     */
    @Override
    protected void doInit(final Boolean isShowProgress)
    {
        // An earlier successful setup does not prevent a new one; only a failed setup does.
        if (_isInited && !_isSupport)// already initialized and billing is not supported
        {
            return;
        }
        // step get public key.
        JSONObject sendData = new JSONObject();
        try {
            // A JSONException is ignored here, so the request may go out as an empty object, "{}".
            sendData.put("packageName", _parentActivity.getApplicationContext().getPackageName());
        } catch (JSONException e) {
        }
        setState(STATE_INITING);
        URLConnectionHelper.asyncPostHttpRequest(_getkeyUrl, sendData.toString(), 
                                                 new URLConnectionHelper.URLConnectionAsynCallBack() {
                                                     @Override
                                                     public void onRequestResult(String payload) {
                                                         // STATE_NONE rather than STATE_IDLE marks the
                                                         // manager as uninitialized, which is the condition
                                                         // reInit and doPayment test before they retry.
                                                         setState(STATE_NONE);
                                                         JSONObject jo = null;
                                                         try {
                                                             jo = new JSONObject(payload); 
                                                         } catch (JSONException e) {
                                                             e.printStackTrace();
                                                         }
                                                         
                                                         // A bad reply is only logged and never shown, even
                                                         // for an interactive init.
                                                         if (jo == null) {
                                                             Log.d(TAG, "setup faile with bad response:" + payload);
                                                         }
                                                         else {
                                                             int errorCode = URLConnectionHelper.getLocalError(jo);
                                                             if (errorCode == 0)
                                                             {
                                                                 // The reply must contain publicKey; otherwise the
                                                                 // method returns with the state at STATE_NONE.
                                                                 errorCode = checkServerResponse(jo, 
                                                                                               getString(R.string.payment_step_setup),
                                                                                               new String[]{"publicKey"},
                                                                                               false);
                                                                 if (errorCode != 0)
                                                                 {
                                                                     return;                                                            
                                                                 }

                                                                _publicKey = jo.optString("publicKey");

                                                                // Busy again for billing setup, so doPayment reports
                                                                // busy until onIabSetupFinished sets STATE_IDLE.
                                                                setState(STATE_INITING);
                                                                if (isShowProgress)
                                                                {
                                                                    showProgressDlg();
                                                                }
                                                                 try
                                                                 {
                                                                     mHelper = new IabHelper(_parentActivity, _publicKey);
                                                                     Log.d(TAG, "Starting setup.");
                                                                     mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                                                             public void onIabSetupFinished(IabResult result) 
                                                                             {
                                                                                 Log.d(TAG, "Setup finished.");
                                                                                 setState(STATE_IDLE);                                                                                 
                                                                                 // Set whatever the result, so from now on _isSupport
                                                                                 // alone decides whether doInit, doPayment and
                                                                                 // processPurchase proceed.
                                                                                 _isInited = true;
                                                                                 if (!result.isSuccess()) {
                                                                                     // Oh noes, there was a problem.
                                                                                     _isSupport = false;
                                                                                     // Clears mHelper as well, so processPurchase and any
                                                                                     // callback that returns later treat billing as gone.
                                                                                     cleanBillingHelper();  //dispose all
                                                                                     if (isShowProgress)
                                                                                     {
                                                                                         complainIAbResult(result);
                                                                                     }
                                                                                     return;
                                                                                 }
                                                                                 
                                                                                 if (mHelper != null)
                                                                                 {
                                                                                     _isSupport = true;
                                                                                     // Have we been disposed of in the meantime? If so, quit.
                                                                                     // IAB is fully set up. Now, let's get an inventory of stuff we own.
                                                                                     Log.d(TAG, "Setup successful. ");
                                                                                     // Queued work comes first. The inventory scan for
                                                                                     // unconsumed purchases runs only when
                                                                                     // processPendingPurchaseOrPayment returns false.
                                                                                     if (!processPendingPurchaseOrPayment(isShowProgress))
                                                                                     {
                                                                                         queryInventory(isShowProgress);
                                                                                     }
                                                                                 }
                                                                         
                                                                             }
                                                                         });
                                                                     
                                                                 }catch(Throwable e)
                                                                 {
                                                                     // A throw while building or starting the helper
                                                                     // counts as a setup done without support, so no
                                                                     // further init or payment is attempted.
                                                                     _isInited = true;
                                                                     _isSupport = false;
                                                                     e.printStackTrace();
                                                                     removeProgressDlg();
                                                                 }
                                                             }
                                                             else
                                                             {
                                                                 // Local request errors are shown only for
                                                                 // interactive inits but are always logged.
                                                                 if (isShowProgress)
                                                                 {
                                                                     complainLocalError(jo);
                                                                 }
                                                                 Log.d(TAG, URLConnectionHelper.getLocalErrorMessage(jo));
                                                             }
                                                         }   
                                                     }
                                                 });        
    }
    /**
     * Fetches all owned, unconsumed purchases and passes each one to processPurchase, which
     * delivers it and then consumes it.
     */
    @Override
    protected void queryInventory(final boolean isShowProgress)
    {
        Log.d(TAG, "Querying inventory.");
        if (isShowProgress)
        {
            showProgressDlg();
        }
        // Held until the callback so other steps wait or refuse while the query runs.
        setState(STATE_GETTING_INVENTORY);
        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                    {
                        Log.d(TAG, "Query inventory finished.");
                        // Reset before the disposal check, so the loop below starts from an idle
                        // state.
                        setState(STATE_IDLE);
                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) return;
                        
                        // Is it a failure? 
                        if (result.isFailure()) {
                            Log.d(TAG, "Failed to query inventory: " + result);
                            if (isShowProgress)
                            {
                                complainIAbResult(result);
                            }
                            return;
                        }
                        Log.d(TAG, "Query inventory was successful.");
                           
                        List<Purchase> pList = inventory.getAllPurchases();
                        Log.d(TAG, "Initial inventory query finished; " +
                              " Not comsumed Pachase Size: " + pList.size());
                        
                        // The queue is emptied because the inventory already holds every
                        // unconsumed purchase; keeping the queue would deliver some purchases
                        // twice.
                        _pendingPurchaseList.clear();
                        if (!pList.isEmpty())
                        {
                            // The first purchase that passes the checks sets
                            // STATE_DELIVERING_GAME_ITEM. Each later purchase in the loop then
                            // finds the state busy and goes back into _pendingPurchaseList.
                            Iterator<Purchase> it = pList.iterator();
                            while (it.hasNext())
                            {
                                Purchase p = it.next();
                                processPurchase(p, isShowProgress);
                            }
                        }
                        else
                        {                          
                            Log.i(TAG, "try to process next task after init");
                        }
                    }
                });
        }
        catch ( IllegalStateException e) {
            // An IllegalStateException from queryInventoryAsync gets the localized busy message.
            // Any other throw gets a generic message and a stack trace.
            complain(getString(R.string.payment_busy));
        }
        catch(Throwable e)
        {
            complain("Error querying inventory. Another async operation in progress.");
           e.printStackTrace();
        }
    }
    /**
     * Starts a purchase from a server order. The payload goes to _requestUrl, and the reply must
     * hold orderId and item. The billing flow is then launched for that item, with the whole order
     * JSON as developer payload. With isPendingPayment true, this is a replay of a queued payment,
     * which hides the progress dialog.
     */
    @Override
    public void doPayment(String payload, Boolean isPendingPayment) 
    {
        Log.i(TAG, "GooglePaymentManager.java.doPayment() with string " + payload);
        // Blocks payments once setup has finished without support; before the first setup
        // completes this check passes.
        if (!_isSupport && _isInited)
            {
            complain(getString(R.string.payment_not_support));
            return;
        }
        // A fresh payment with no helper, state STATE_NONE and all URLs set is queued, and an
        // interactive init starts instead. A replay with isPendingPayment true skips this branch.
        if (!isPendingPayment && 
            mHelper == null 
            && getState() == STATE_NONE
            && _requestUrl != null && _requestUrl.length() > 0
            && _getkeyUrl != null && _getkeyUrl.length() > 0
            && _deliverUrl != null && _deliverUrl.length() > 0)
        {
            _pendingPaymentDataList.add(payload);
            //retry init
            Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
            showProgressDlg();
            doInit(true);/// init payment before payment
            return;
        }
        // A busy state rejects the payment outright rather than queueing it, unlike
        // processPurchase.
        if  (getState() != STATE_IDLE)
        {
            complain(getString(R.string.payment_busy));
            return;
        }
        if (!isPendingPayment)
        {
            showProgressDlg();
        }
        setState(STATE_GETTING_PAYMENT_ORDER);
        URLConnectionHelper.asyncPostHttpRequest(_requestUrl, payload, 
                                          new URLConnectionHelper.URLConnectionAsynCallBack() {
                                              @Override
                                              public void onRequestResult(String result) {
                                                  // Reset to idle before the reply is parsed, so a
                                                  // rejected order leaves the manager free for the
                                                  // next payment.
                                                  setState(STATE_IDLE);
                                                  JSONObject jo = null;
                                                  try {
                                                      jo = new JSONObject(result);
                                                  } catch (JSONException e) {
                                                      e.printStackTrace();
                                                  }
                                                  if (jo == null) {
                                                      complain(getString(R.string.payment_order_null_json));
                                                      return;
                                                  }
                                                  int errorCode = URLConnectionHelper.getLocalError(jo);
                                                  // Local request errors are always shown here, unlike
                                                  // doInit, which shows them only for interactive
                                                  // inits.
                                                  if (errorCode != 0)
                                                  {
                                                      complainLocalError(jo);
                                                      return ;
                                                  }
                                                  
                                                  // The order is used only if the reply contains both
                                                  // orderId and item.
                                                  errorCode = checkServerResponse(jo, 
                                                                 getString(R.string.payment_step_order, false),
                                                                 new String[]{"orderId", "item"},
                                                                                  false);
                                                  if (errorCode != 0)
                                                  {
                                                      return ;
                                                  }
                                              
                                                  // Held until onIabPurchaseFinished, so no other step
                                                  // starts while the purchase screen is open.
                                                  setState(STATE_PURCHASING_IAP_ITEM);
                                                  // the order JSON is passed as the developer payload
                                                  final String developerPayload = jo.toString();
                                                  // The SKU comes from the order's item field, passed
                                                  // through convertSkuIdToAndroid unchanged.
                                                  final String itemSkuId = convertSkuIdToAndroid(jo.optString("item"));
                                              
                                                  try {
                                                      // RC_REQUEST is the request code that onActivityResult
                                                      // passes back to the helper.
                                                      mHelper.launchPurchaseFlow(_parentActivity, itemSkuId, 
                                                                                 RC_REQUEST, 
                                                                                 new IabHelper.OnIabPurchaseFinishedListener() {
                                                                                     @Override
                                                                                     public void onIabPurchaseFinished(IabResult result, 
                                                                                                                       Purchase purchase)
                                                                                     {
                                                                                         // Reset before the disposal check, so a disposed
                                                                                         // manager is not left stuck purchasing.
                                                                                         setState(STATE_IDLE);
                                                                                         Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                                                                                         // if we were disposed of in the meantime, quit.
                                                                                         if (mHelper == null) return;
                                                                                         
                                                                                         if (result.isFailure()) {
                                                                                             // An already-owned item means an earlier purchase
                                                                                             // was never consumed. Querying the inventory finds
                                                                                             // it and delivers it instead of reporting a failure.
                                                                                             if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                                                                                             {
                                                                                                 queryInventory(!isPendingPayment);
                                                                                             }
                                                                                             else
                                                                                             {
                                                                                                 // Other failures go through complainIAbResult, which
                                                                                                 // stays silent when the user cancels.
                                                                                                 complainIAbResult(result);
                                                                                             }
                                                                                             return;
                                                                                         }
                                                                         
                                                                                         // Interactive payments show delivery progress,
                                                                                         // errors and the success toast; replays run
                                                                                         // silently.
                                                                                         processPurchase(purchase, !isPendingPayment);
                                                                                     }
                                                                                 },
                                                                                 developerPayload);
                                                      
                                                  }catch(Throwable e)
                                                  {
                                                      // A throw from launchPurchaseFlow is reported, and
                                                      // the state stays at STATE_PURCHASING_IAP_ITEM.
                                                      complain("Error launching purchase flow. Another async operation in progress.");
                                                      e.printStackTrace();
                                                  }
                                              }
                                          });
        
    }
    
}
