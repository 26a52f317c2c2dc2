/*
 * Drives in-app purchases through the Play Billing client on top of the queueing and state
 * handling in PaymentManager. Setup fetches a public key from the server and connects the billing
 * client. It then either resumes queued work or runs an inventory chain that refreshes cached SKU
 * details and prices and delivers again any purchase still owned. A payment posts the order to the
 * server, finds the SkuDetails in the cache or by a single-SKU query, and launches the billing
 * flow with the server's order id; results come back through onPurchasesUpdated, and each purchase
 * is posted to the deliver URL, consumed and reported through Platform. One shared state value
 * gates these steps: most actions need STATE_IDLE, and purchases that arrive while busy go into
 * _pendingPurchaseList.
 */
package com.sdk.platform;

import org.cocos2dx.lib.URLConnectionHelper;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set as the PurchasesUpdatedListener of the billing client built in doInit, so every billing-flow
 * result lands in onPurchasesUpdated.
 */
public class GooglePaymentManager extends PaymentManager implements PurchasesUpdatedListener
{
    final static String TAG = "platformsdk";
    /**
     * Null until doInit builds a client and again after cleanBillingHelper; the async callbacks
     * below test it and stop when it is null, so clearing it cuts off the rest of any chain in
     * progress.
     */
    BillingClient mBillingClient = null;
    /**
     * Maps a SKU id to its SkuDetails. It is filled by the batch query in
     * querySkuDetailsAndPurchases and by the single-SKU lookup in doPayment; doPayment launches at
     * once on a hit.
     */
    HashMap<String, SkuDetails> mSkuDetailListCache = new HashMap<String, SkuDetails> ();
    /**
     * Copied from isFromPending of the last payment that reached the billing flow;
     * onPurchasesUpdated passes its negation as isShowProgress, so payments resumed from the queue
     * run without dialogs.
     */
    boolean mIsFromPending = false;
    /**
     * SKU ids waiting for a price lookup; getSkuDetail appends to it, and only a successful
     * details query in querySkuDetailsAndPurchases clears it.
     */
    private ArrayList<String> moreSkus = new ArrayList<String>();

    /**
     * Returns the id unchanged, so the server's item ids must already be Play product ids.
     */
    public static String convertSkuIdToAndroid(String skuId) {
        return skuId;
    }

    /**
     * Gives INAPP for every id; doPayment takes the subscription case from the order's item_type
     * instead.
     */
    public static String getSkuIdAndroidItemType(String skuId) {
        return BillingClient.SkuType.INAPP;
    }

    @Override

    protected void cleanBillingHelper() {

        if (mBillingClient != null) {

            // Ending the connection and nulling the field together make callbacks still in flight
            // return early; the base class then does its own cleanup.
            mBillingClient.endConnection();

            mBillingClient = null;

        }

        super.cleanBillingHelper();

    }

    @Override

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Claims the result only when a client exists and the code is RC_REQUEST, and does nothing
        // with the data, since Play Billing reports purchases through onPurchasesUpdated.
        if (mBillingClient == null || requestCode != RC_REQUEST) return false;

            Log.d(TAG, "onActivityResult handled by IABUtil.");

            return true;

        }

    @Override

    protected String getIabErrorString(int code) {

        // Maps billing response codes to localized strings; a code with no case here, such as
        // USER_CANCELED, gets the unlocalised fallback text with its number appended.
        switch (code) {

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return getString(R.string.iab_BILLING_UNAVAILABLE);

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return getString(R.string.iab_ITEM_UNAVAILABLE);

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return getString(R.string.iab_DEVELOPER_ERROR);

            case BillingClient.BillingResponseCode.ERROR:
                return getString(R.string.iab_ERROR);

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return getString(R.string.iab_ITEM_ALREADY_OWNED);

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return getString(R.string.iab_ITEM_NOT_OWNED);

            default:
                return "unkonw error(" + code + ")";

        }

    }

    @Override

    protected void complainIAbResult(BillingResult result) {

        // Shows the library's debug message, not the localized text from getIabErrorString.
        complain(result.getDebugMessage());

    }

    @Override

    protected void consumePurchase(final Purchase purchase, final boolean isShowProgress) {

        // Keeps the state out of IDLE until the consume callback, so processPurchase calls made in
        // the meantime are queued rather than started.
        setState(STATE_CONSUMING_ITEM);

        ConsumeParams consumeParams = ConsumeParams.newBuilder()

                .setPurchaseToken(purchase.getPurchaseToken())

                .build();

        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {

            @Override

            public void onConsumeResponse(BillingResult result, String purchaseToken) {

                // Back to IDLE before anything else, so the pending processing at the end of this
                // callback can start new work.
                setState(STATE_IDLE);

                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // If we've been disposed of in the meantime, quit.

                if (mBillingClient == null) return;

                // Both outcomes only log; a failed consume leaves the purchase owned, so it shows
                // up in a later purchase query and goes through delivery again.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Log.d(TAG, " consumption OK "+ result.toString());

                    // has been consumed

                    Platform.notifyUnity3dLogs("[consumePurchase] comsume finished | result = " + result.toString());

                }else {

                    Log.d(TAG, "Error while consuming: " + result.toString());

                    Platform.notifyUnity3dLogs("[consumePurchase] comsume failed | result = " + result.toString());

                }

                Log.i(TAG, "try to process next task");

                // Runs after success and failure alike, and passes false, so queued purchases and
                // payments continue without progress dialogs.
                processPendingPurchaseOrPayment(false);

                Log.d(TAG, "End consumption flow.");

            }

        });

    }

    /**
     * Posts one Play purchase to the server for verification and delivery, then consumes it. Calls
     * made while busy are queued, and each order id gets a limited number of delivery attempts,
     * counted in _purchaseRetryInfo.
     */
    @Override

    protected void processPurchase(final Purchase purchase, final boolean isShowProgress) {

        // Before setup finishes (_isInited false), the unsupported flag alone does not block; only
        // a missing client, or a setup that reported no support, stops the call here.
        if (mBillingClient == null || (!_isSupport && _isInited)) {

            complain(getString(R.string.payment_not_support));

            Platform.notifyUnity3dLogs("[processPurchase]"+getString(R.string.payment_not_support));

            return;

        }

        // A queued purchase is not counted as an attempt; the retry counter moves only when
        // delivery really starts below.
        if (getState() != STATE_IDLE)  {

            _pendingPurchaseList.add(purchase);

            return;

        }

        //the retry mechanism will be triggered if failed before

        if (_purchaseRetryInfo.containsKey(purchase.getOrderId()) && _purchaseRetryInfo.get(purchase.getOrderId()) > 5) {

            // Worked count: the first attempt stores 1 and each later one adds 1, so attempts one
            // to six go out with counts 1 to 6, and the seventh finds 6, which is above 5, and
            // stops here.
            Log.i(TAG, " purchase is retry too much times " + purchase);

            Platform.notifyUnity3dLogs("[processPurchase] purchase is retry too much times " + purchase);

            // The complaint appears only when nothing else is queued and the caller wants UI, so a
            // background batch stays silent.
            if (_pendingPurchaseList.isEmpty() && _pendingPaymentDataList.isEmpty() && isShowProgress)

                complain(getString(R.string.payment_retry_too_much));

            // Posted to the UI thread, so the queue resumes after this call has returned rather
            // than inside it.
            Platform.runOnUIThread(new Runnable() {

                @Override

                public void run() {

                    processPendingPurchaseOrPayment(isShowProgress);

                }

            });

            // Removing the entry resets the count, so a later call for the same order starts again
            // at 1 with six fresh attempts.
            _purchaseRetryInfo.remove(purchase.getOrderId());

            return;

        }

        if (_purchaseRetryInfo.containsKey(purchase.getOrderId()))

            _purchaseRetryInfo.put(purchase.getOrderId(), _purchaseRetryInfo.get(purchase.getOrderId()) + 1);

        else

            _purchaseRetryInfo.put(purchase.getOrderId(), 1);

        // The state stays DELIVERING_GAME_ITEM until the server replies, which makes any further
        // processPurchase calls queue.
        setState(STATE_DELIVERING_GAME_ITEM);

        if (isShowProgress)

            showProgressDlg();

        // Next send the purchase to the server for verify & deliver

        JSONObject jsonObj = new JSONObject();

        // purchaseData and signature are put first. If the developer payload is not valid JSON,
        // its parse throws, the catch skips adjustADID and the FinishPayment pixels, and the
        // request is still sent with the fields already put.
        try {

            String purchaseJsonStr = purchase.getOriginalJson();

            jsonObj.put("purchaseData", purchaseJsonStr);

            jsonObj.put("signature", purchase.getSignature());

            String id = "";

            if(purchase.getDeveloperPayload() != null && !purchase.getDeveloperPayload().isEmpty()){

                id =  new JSONObject(purchase.getDeveloperPayload()).optString("orderId");

            } else if(purchase.getAccountIdentifiers() != null){

                id = purchase.getAccountIdentifiers().getObfuscatedAccountId();

            }


            if(Adjust.getAdid() != null){

                jsonObj.put("adjustADID", Adjust.getAdid());

            }


            // Sends one FinishPayment pixel per SKU in the purchase, with the raw purchase JSON
            // URL-encoded so it can travel as a query parameter.
            for(String sku : purchase.getSkus()){

                Platform.LogPixel("Payment", "FinishPayment", sku, "Java", "&transactionId=" + purchase.getOrderId() + "&orderId=" +  id + "&purchaseData=" + URLEncoder.encode(purchaseJsonStr, "UTF-8"));

            }

        } catch (JSONException | UnsupportedEncodingException e) {

            e.printStackTrace();

        }

        Log.d(TAG, "Process Purchase :" + jsonObj.toString());

        // The reply arrives in the callback below; this method returns without waiting for it.
        URLConnectionHelper.asyncPostHttpRequest(_deliverUrl, jsonObj.toString(), new URLConnectionHelper.URLConnectionAsynCallBack() {

            @Override

            public void onRequestResult(String json) {

                // Back to IDLE first, so the consume below and any queued purchase can go ahead.
                setState(STATE_IDLE);

                if (mBillingClient == null) return;

                JSONObject res = null;

                try {

                    res = new JSONObject(json);

                } catch (JSONException e) {

                    e.printStackTrace();

                }

                // An unparsable reply or a local error returns without consuming, so the purchase
                // stays owned; the next inventory query delivers it again and its retry count goes
                // up.
                if (res == null) {

                    Log.d(TAG, "purcahse json is null");

                    if (isShowProgress)

                        showPurchaseErrorDlg(purchase);

                    return;

                }

                // The local error is checked before any server field; a nonzero value means the
                // request itself produced no usable reply.
                int ret = URLConnectionHelper.getLocalError(res);

                Platform.notifyUnity3dLogs("[processPurchase.onRequestResult] localError = "+ret);

                if (ret != 0) {

                    if (isShowProgress)

                        showPurchaseErrorDlg(purchase);

                    return;

                }

                // consume puchase!

                consumePurchase(purchase, isShowProgress);

                // The consume has already been started above, ahead of this check, so it runs
                // whatever checkServerResponse returns; a nonzero value here only decides the
                // error dialog and skips the result notification.
                ret = checkServerResponse(res, "Deliver", new String[]{"transactionType"}, false);

                if (ret != 0) {

                    if (isShowProgress)

                        showPurchaseErrorDlg(purchase);

                    return;

                }

                Log.d(TAG, "Verify and deliver success : " + purchase + ", result: " + res);

                String payResultJson;

                // The host receives {"product_id": transactionType from the reply}; if building it
                // or the FinishDeliver pixels throws, the result falls back to "{}" and
                // notifyPayResult is still called.
                try {

                    JSONObject data = new JSONObject();

                    data.put("product_id", res.optString("transactionType"));

                    payResultJson = data.toString();

                    String id = "";

                    if(purchase.getDeveloperPayload() != null && !purchase.getDeveloperPayload().isEmpty()){

                        id =  new JSONObject(purchase.getDeveloperPayload()).optString("orderId");

                    } else if(purchase.getAccountIdentifiers() != null){

                        String obfuscatedId = purchase.getAccountIdentifiers().getObfuscatedAccountId();

                        if(obfuscatedId != null){

                            id = obfuscatedId;

                        }

                    }


                    for(String sku : purchase.getSkus()){

                        Platform.LogPixel("Payment", "FinishDeliver", sku, "Java", "&orderId=" + id);

                    }

                } catch (Throwable e) {

                    e.printStackTrace();

                    payResultJson = "{}";

                }

                Platform.notifyPayResult(payResultJson);

                // The success toast appears only for flows that show progress.
                if (isShowProgress)

                    Toast.makeText(_parentActivity.getApplicationContext(), getString(R.string.paymet_done_ok), Toast.LENGTH_LONG).show();

            }

        });

    }

    /**
     * Sends a SKU-to-price map to the host as one JSON object, for example {"pack_a": "$0.99"}; an
     * entry whose put throws is dropped and the rest still go out.
     */
    protected void onGetSkuDetailPrice(HashMap<String, String> result)

    {

        JSONObject json = new JSONObject();

        for (Map.Entry<String, String> entry : result.entrySet()) {

            String key = entry.getKey();

            String value = entry.getValue();

            try {

                json.put(key, value);

            } catch (JSONException e) {

            }

        }

        String jsonStr = json.toString();

        Log.d(TAG, "Notify C# the SKU Price: " + jsonStr);

        Platform.notifySkuDetailPrice(jsonStr);

    }

    @Override

    public void reInit(Activity activity) {

        // Stores the activity even when no setup starts, so later dialogs and billing flows use
        // the newest one.
        _parentActivity = activity;

        // Starts setup only when none has succeeded or is running (no client, state NONE) and all
        // three server URLs are non-empty; a failed key fetch leaves the state NONE and the client
        // null, so the next reInit tries again.
        if (!_isInited && mBillingClient == null && getState() == STATE_NONE && _requestUrl != null && _requestUrl.length() > 0

                && _getkeyUrl != null && _getkeyUrl.length() > 0 && _deliverUrl != null && _deliverUrl.length() > 0) {

            doInit(false);

        }

    }

    /**
     * Runs setup in two async steps: it fetches the public key from _getkeyUrl, then builds and
     * connects the billing client. The state is INITING while each step is out and NONE between
     * them.
     */
    @Override

    protected void doInit(Boolean isShowProgress) {

        // skip when billing is already known to be unsupported

        if (_isInited && !_isSupport) return;

        // send POST to Platform server for apkKey

        JSONObject jsonObj = new JSONObject();

        try {

            jsonObj.put("packageName", _parentActivity.getApplicationContext().getPackageName());

        }catch(JSONException exception){

        }

        // While the key request is out, INITING makes doPayment report busy and getSkuDetail skip
        // its query.
        setState(STATE_INITING);

        Log.d(TAG, "Pay Step 1 Start: Get apk key from:" + _getkeyUrl);

        URLConnectionHelper.asyncPostHttpRequest(_getkeyUrl, jsonObj.toString(), new URLConnectionHelper.URLConnectionAsynCallBack() {

            @Override

            public void onRequestResult(String response) {

                Log.d(TAG, "Pay Step 1: Get apk key result:" + response);

                // Back to NONE, so a failed key fetch can be retried by reInit or doPayment.
                setState(STATE_NONE);

                JSONObject json = null;

                try {

                    json = new JSONObject(response);

                } catch (JSONException e) {

                    e.printStackTrace();

                }

                // A bad or failing reply ends setup with the client still null, and the user sees
                // an error only when isShowProgress is set.
                if (json == null) {

                    Log.d(TAG, "Pay Step 1: setup failed with bad response:" + response);

                    return;

                }

                int ret = URLConnectionHelper.getLocalError(json);

                if (ret != 0) {

                    if (isShowProgress)

                        complainLocalError(json);

                    Log.d(TAG, URLConnectionHelper.getLocalErrorMessage(json));

                    return;

                }

                ret = checkServerResponse(json, getString(R.string.payment_step_setup), new String[]{"publicKey"}, false);

                if (ret != 0) return;

                // The key is stored only after checkServerResponse has confirmed that a publicKey
                // field is present.
                _publicKey = json.optString("publicKey");

                Log.d(TAG, "Pay Step 1: Get Key " + _publicKey);

                setState(STATE_INITING);

                if (isShowProgress)

                    showProgressDlg();

                try {

                    // This billing library requires enablePendingPurchases before build; setting
                    // this object as listener routes flow results to onPurchasesUpdated.
                    mBillingClient = BillingClient.newBuilder(_parentActivity).setListener(GooglePaymentManager.this).enablePendingPurchases().build();

                    Log.d(TAG, "Pay Step 1: Starting setup.");

                    mBillingClient.startConnection(new BillingClientStateListener() {

                        @Override

                        public void onBillingSetupFinished(BillingResult billingResult) {

                            Log.d(TAG, "Pay Step 1: Setup finished. result : " + billingResult.getDebugMessage());

                            Platform.notifyUnity3dLogs("[doInit.mHelper.startSetup] Setup finished | result : " + billingResult.getDebugMessage());

                            setState(STATE_IDLE);

                            // _isInited becomes true on any setup result, so a failed result
                            // leaves the pair _isInited true and _isSupport false, which blocks
                            // later payments, purchases and any new doInit.
                            _isInited = true;

                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                                _isSupport = false;

                                cleanBillingHelper();

                                if (isShowProgress)

                                    complainIAbResult(billingResult);

                                return;

                            }

                            // If we've been disposed of in the meantime, quit.

                            if (mBillingClient == null) return;

                            // From here a successful setup first resumes queued work; the
                            // inventory chain runs only when processPendingPurchaseOrPayment
                            // returns false.
                            _isSupport = true;

                            Log.d(TAG, "Pay Step 1: Setup successful.");

                            // Pending purchase or payment exists?

                            if (processPendingPurchaseOrPayment(isShowProgress))

                                return;

                            // No pending purchase, then query inventory!

                            queryInventory(isShowProgress);

                        }

                        @Override

                        public void onBillingServiceDisconnected() {

                            Log.d(TAG, "onBillingServiceDisconnected ");

                            // Only _isInited is cleared; the client stays non-null, so the guards
                            // in reInit and doPayment, which need a null client, do not rebuild it
                            // from this callback.
                            _isInited = false;

                        }

                    });

                } catch (Throwable t) {

                    // A failure while building or connecting marks billing as unsupported, and
                    // from then on doInit returns at its first check.
                    _isInited = true;

                    _isSupport = false;

                    t.printStackTrace();

                    removeProgressDlg();

                }

            }

        });

    }

    /**
     * Takes the purchases Play still reports as owned and delivers them one by one. The first
     * starts at once; later ones are queued because processPurchase has set DELIVERING_GAME_ITEM,
     * so three owned purchases give one delivery in flight and two entries in
     * _pendingPurchaseList.
     */
    protected void processUnconsumedPurchases(final boolean isShowProgress, List<Purchase> purchaseList)

    {

        Log.d(TAG, "Initial inventory query finished; "+" Not comsumed Pachase Size: "

                + ((purchaseList != null) ? purchaseList.size() : 0));

        // Cleared before refilling, so entries queued earlier are dropped and only purchases in
        // this fresh list are delivered.
        _pendingPurchaseList.clear();

        if (purchaseList == null || purchaseList.isEmpty())

        {

            Log.i(TAG, "try to process next task after init");

            return;

        }

        for (Purchase purchase : purchaseList)

        {

            processPurchase(purchase, isShowProgress);

        }

    }

    /**
     * Second stage of the inventory chain: it fetches details for the SKUs in moreSkus, merges
     * them into the cache, reports prices, then queries owned in-app purchases and hands them to
     * processUnconsumedPurchases.
     */
    protected void querySkuDetailsAndPurchases(final boolean isShowProgress){

        try{

            // Only INAPP details are fetched here; subscription SKUs are looked up one at a time
            // in doPayment.
            SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder().setSkusList(moreSkus).setType(BillingClient.SkuType.INAPP);

            mBillingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {

                @Override

                public void onSkuDetailsResponse(BillingResult billingResult,

                                                 List<SkuDetails> skuDetails) {

                    Log.d(TAG, "Pay Query inventory finished.");

                    // If we've been disposed of in the meantime, quit.

                    setState(STATE_IDLE);

                    // The state is already IDLE when this check or the failure check returns, so
                    // neither leaves the manager busy.
                    if (mBillingClient == null) return;

                    // Is it a failure?

                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                        Platform.notifyUnity3dLogs("[queryInventory.onQueryInventoryFinished] Failed to query inventory: " + billingResult);

                        complainIAbResult(billingResult);

                        return;

                    }

                    // An empty result is not treated as an error: prices cached earlier for the
                    // requested ids can still be reported.
                    if(skuDetails == null || skuDetails.size() <= 0) {

                        Log.e(TAG, "Production List is empty");

                        skuDetails = new ArrayList<SkuDetails>();

                    }

                    Log.d(TAG, "Query inventory was successful.");

                    // Each returned entry replaces any earlier one for the same SKU, so cached
                    // prices are refreshed.
                    for(SkuDetails singleSkuDetail : skuDetails){

                        if (mSkuDetailListCache.containsKey(singleSkuDetail.getSku())) {

                            mSkuDetailListCache.remove(singleSkuDetail.getSku());

                        }

                        mSkuDetailListCache.put(singleSkuDetail.getSku(), singleSkuDetail);

                    }

                    HashMap<String, String> priceList = new HashMap<String, String>();

                    // Prices are reported only for ids in this batch and are read from the cache,
                    // so an id missing from this reply but cached earlier still gets its older
                    // price.
                    for(int i = 0; i< moreSkus.size(); ++i){

                        String key = moreSkus.get(i);

                        SkuDetails skuDetail = mSkuDetailListCache.get(key);

                        if (skuDetail != null) {

                            String value = skuDetail.getPrice();

                            Log.d("tttt", key + "=" + value);

                            priceList.put(key, value);

                        }

                    }

                    // No notification is sent when no requested id has details.
                    if(!priceList.isEmpty()){

                        onGetSkuDetailPrice(priceList);

                    }

                    // Cleared only on this success path; after a failure or an early return the
                    // ids remain and go out with the next query.
                    moreSkus.clear();

                    // The purchase list is handed on even when empty; processUnconsumedPurchases
                    // then only clears the queue.
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {

                        @Override

                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                            processUnconsumedPurchases(isShowProgress, list);

                        }

                    });

                }

            });

        }

        catch(IllegalStateException e)

        {

            // An IllegalStateException from the client is reported to the user as busy.
            complain(getString(R.string.payment_busy));

        }

    }

    @Override
    protected void queryInventory(final boolean isShowProgress)
    {
        Log.d(TAG, "Querying inventory.");
        if (isShowProgress)
            showProgressDlg();

        // GETTING_INVENTORY makes getSkuDetail skip and doPayment report busy until the details
        // callback sets IDLE again.
        setState(STATE_GETTING_INVENTORY);

        try{
            // The result of this first purchase query is ignored. It only starts the chain: SKU
            // details, then a second purchase query whose list is processed in processUnconsumedPurchases.
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    querySkuDetailsAndPurchases(isShowProgress);
                }
            });
        }
        catch(IllegalStateException e)
        {
            complain(getString(R.string.payment_busy));
        }

    }

    /**

     * @param skuDetails : details of the sku to buy.

     * @param payload : order id, passed to Google as the obfuscated account id.

     */

    public void launchBillingFlow(SkuDetails skuDetails, String payload)

    {

        // Set before launching, so other actions stay blocked until onPurchasesUpdated returns the
        // state to IDLE.
        setState(STATE_PURCHASING_IAP_ITEM);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(payload).build();

        // The immediate result is not checked here; success or failure arrives asynchronously in
        // onPurchasesUpdated.
        mBillingClient.launchBillingFlow(_parentActivity, flowParams);

    }

    /**
     * orderJsonStr is the host's order JSON, read here for transactionType and item_type and
     * posted as is to _requestUrl, whose reply must carry orderId and item. A true isFromPending
     * marks a call replayed from the queue: it skips the lazy-setup branch and the progress
     * dialog.
     */
    @Override

    public void doPayment(String orderJsonStr, final Boolean isFromPending)

    {

        Log.i(TAG, "GooglePaymentManager.java.doPayment() with string "+orderJsonStr);

        // Not Support, return directly.

        if (!_isSupport && _isInited)

        {

            complain(getString(R.string.payment_not_support));

            Platform.notifyUnity3dLogs("[GooglePaymentManager.doPayment] payment_not_support | _isSupport : "+_isSupport + " | _isInited : " + _isInited);

            return;

        }

        // First request - asking for init params

        if (!isFromPending && mBillingClient == null && getState() == STATE_NONE && _requestUrl != null && _requestUrl.length() > 0

                && _getkeyUrl != null && _getkeyUrl.length() > 0 && _deliverUrl != null && _deliverUrl.length() > 0)

        {

            // With no client and no setup running, the order is queued and setup runs with UI; on
            // success doInit calls processPendingPurchaseOrPayment before any inventory query.
            _pendingPaymentDataList.add(orderJsonStr);

            Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");

            Platform.notifyUnity3dLogs("[GooglePaymentManager.doPayment] DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");

            showProgressDlg();

            doInit(true);

            return;

        }

        // Any state other than IDLE, including a setup still running, rejects the payment with a
        // complaint rather than queueing it.
        if (getState() != STATE_IDLE)

        {

            complain(getString(R.string.payment_busy));

            return;

        }

        if (!isFromPending)

            showProgressDlg();

        try{

            JSONObject dataJson = new JSONObject(orderJsonStr);

            Platform.LogPixel("Payment", "PreOrder", dataJson.optString("transactionType"),"Java");

        }catch(Throwable t){

            t.printStackTrace();

        }

        // The state stays GETTING_PAYMENT_ORDER until the server's order reply arrives.
        setState(STATE_GETTING_PAYMENT_ORDER);

        // send POST to Platform server for order

        URLConnectionHelper.asyncPostHttpRequest(_requestUrl, orderJsonStr, new URLConnectionHelper.URLConnectionAsynCallBack()

        {

            @Override

            public void onRequestResult(String json)

            {

                // Back to IDLE on every reply, so each early return below leaves the manager free
                // for the next payment.
                setState(STATE_IDLE);

                Log.i(TAG, "onRequestResult url: " + _requestUrl);

                Log.i(TAG, "onRequestResult result: " + json);
                Platform.notifyUnity3dLogs("[doPayment.asnycPostHttpRequest.onRequestResult] url : " + _requestUrl + " | result : " + json);

                JSONObject res = null;

                boolean isSubscription = false;

                String productId = "";

                try

                {

                    res = new JSONObject(json);

                    JSONObject orderJson = new JSONObject(orderJsonStr);

                    Log.i(TAG, "orderData json: " + orderJson.toString());

                    String itemType = orderJson.optString("item_type");

                    productId = orderJson.optString("transactionType");

                    // Only item_type "subs" selects a SUBS details query; any other value is
                    // treated as in-app.
                    if (itemType != null && itemType.equals("subs")){

                        Log.i(TAG, "item_type is subs, this is subscription payment");

                        isSubscription = true;

                    }

                }

                catch (JSONException e)

                {

                    Log.i(TAG, "onRequestResult JSONException " + e.toString());

                    Platform.notifyUnity3dLogs("[doPayment.asnycPostHttpRequest.onRequestResult] JSONException : " + e.toString());

                    e.printStackTrace();

                }

                // If the server reply does not parse, res stays null; if only the order string
                // fails, res is kept and the product id and subscription flag keep their defaults.
                if (res == null)

                {

                    complain(getString(R.string.payment_order_null_json));

                    return;

                }

                Log.i(TAG, "onRequestResult json: " + res.toString());

                // check Local Error!

                int ret = URLConnectionHelper.getLocalError(res);

                if (ret != 0)

                {

                    complainLocalError(res);

                    Platform.notifyUnity3dLogs("[doPayment.asnycPostHttpRequest.onRequestResult] localError : "+ret);

                    return;

                }

                // check server error!

                ret = checkServerResponse(res, getString(R.string.payment_step_order, false), new String[]{"orderId", "item"}, false);

                if (ret != 0)

                {

                    Log.i(TAG, "onRequestResult checkServerResponse failed");

                    Platform.notifyUnity3dLogs("[doPayment.asnycPostHttpRequest.onRequestResult] checkServerResponse failed | errorCode : "+ret);

                    return;

                }

                // Recorded just before the billing flow, because onPurchasesUpdated has no other
                // way to know whether this payment came from the queue.
                mIsFromPending = isFromPending;

                setState(STATE_PURCHASING_IAP_ITEM);

                // Call Google Pay server!

                final String payLoad = res.toString();

                // The server's item field is used as the Play product id without change.
                final String skuId = convertSkuIdToAndroid(res.optString("item"));

                final String skuType = getSkuIdAndroidItemType(res.optString("item"));

                final String orderId = res.optString("orderId");

                try

                {

                    Log.d(TAG, "launchPurchaseFlow: " + skuId + ", skuType: " + skuType + ", payload: " + payLoad);

                    Platform.notifyUnity3dLogs("[doPayment.launchPurchaseFlow] skuId : " + skuId + " | skuType : " + skuType);

                    Platform.LogPixel("Payment", "FinishOrder", productId,"Java", "&orderId=" + orderId);

                    // A cache hit launches at once; a miss costs one extra details query for this
                    // SKU alone.
                    SkuDetails skuDetails = mSkuDetailListCache.get(skuId);

                    Log.d(TAG, "launchBillingFlow for " + skuId);

                    if (skuDetails != null)

                    {

                        launchBillingFlow(skuDetails, orderId);

                    }

                    else

                    {

                        List<String> skus = new ArrayList<>();

                        skus.add(skuId);

                        SkuDetailsParams skuDetailsParams;

                        if(isSubscription){

                            skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();

                        }else{

                            skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();

                        }

                        Log.d(TAG, "cache missing , querySkuDetailsAsync for " + skuId);

                        // GETTING_INVENTORY covers the lookup so no other payment starts; the
                        // callback sets IDLE, and launchBillingFlow then moves the state to
                        // PURCHASING_IAP_ITEM.
                        setState(STATE_GETTING_INVENTORY);

                        mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {

                            @Override

                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                setState(STATE_IDLE);

                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)

                                {

                                    Log.e(TAG, "query:"+ billingResult.getDebugMessage());

                                    complainIAbResult(billingResult);

                                    return;

                                }

                                // The reply is accepted only if its first entry is the requested
                                // SKU; otherwise the user gets a plain complaint and no flow
                                // starts.
                                if(skuDetailsList == null || skuDetailsList.size() <= 0 || !skuDetailsList.get(0).getSku().equals(skuId))

                                {

                                    Log.e(TAG, "Query Production from Google end up with  Emtpy response");

                                    complain("Query Production from Google end up with  Emtpy response");

                                    return;

                                }

                                SkuDetails detail = skuDetailsList.get(0);

                                // Cached so the next purchase of this SKU skips the query.
                                mSkuDetailListCache.put(skuId, detail);

                                launchBillingFlow(detail, orderId);

                            }

                        });

                    }

                }

                catch (Exception e)

                {

                    // Any exception while preparing the launch, including one thrown by the client
                    // calls, ends in this generic complaint.
                    complain("Error launching purchase flow. Another async operation in progress.");

                    e.printStackTrace();

                }

            }

        });

    }

    /**
     * Takes price requests from the host. The ids are appended before any check, so a request made
     * while busy or before setup is kept and fetched by the next inventory query.
     */
    public void getSkuDetail(ArrayList<String> skuIds){

        moreSkus.addAll(skuIds);

        Log.d(TAG, "Pay getSkuDetail : _isSupport=" + _isSupport+" _isInited="+_isInited);

        // When billing is known to be unsupported, the ids stay in moreSkus but nothing is
        // queried.
        if (!_isSupport && _isInited){

            Log.d(TAG, "Pay getSkuDetail canceled because init or support");

            return;

        }

        if (getState() != STATE_IDLE){

            Log.d(TAG, "Pay getSkuDetail canceled because of state");

            return;

        }

        // queryInventory(false) runs the whole chain without dialogs, including delivery of any
        // purchase still owned.
        queryInventory(false);

    }

    @Override

    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // Set to IDLE on every callback, so the first processPurchase call below starts instead of
        // being queued.
        setState(STATE_IDLE);

        if(billingResult == null){

            Log.d(TAG, "Pay Purchase finished:  is null");

        }

        // A null list returns here, so errors without purchases are only logged; an item that is
        // already owned (no list either) goes on to the inventory query below.
        if(list == null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){

            Platform.notifyUnity3dLogs("[doPayment] Purchase finished, result : "+billingResult.toString()+" | purchase : " + " is null");

            return;

        }

        Platform.notifyUnity3dLogs("[doPayment] Purchase finished, result : "+billingResult.toString()+" | purchase : " + list);

        // If we've been disposed of in the meantime, quit.

        if (mBillingClient == null)

        {

            Log.d(TAG, "mHelper has been destroyed");

            return;

        }

        // Is it a failure?

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)

        {

            // An already-owned item is a purchase that was not consumed; the inventory query finds
            // it and delivers it, with dialogs unless the payment came from the queue.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                Log.e(TAG, "onPurchasesUpdated() - ITEM_ALREADY_OWNED queryInventory");

                queryInventory(!mIsFromPending);

                return;

            }

            // Other codes, USER_CANCELED included, show the library's debug message.
            complainIAbResult(billingResult);

            return;

        }

        // Every purchase goes to processPurchase; the first starts delivery and the rest are
        // queued, since delivery sets DELIVERING_GAME_ITEM.
        for (Purchase purchase : list) {

            for(String sku : purchase.getSkus()){

                Log.e(TAG, String.format("processPurchase for %s", sku));

            }

            processPurchase(purchase, !mIsFromPending);

        }

    }

}
