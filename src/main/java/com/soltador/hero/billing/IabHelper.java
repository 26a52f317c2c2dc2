/*
 * Wraps the store billing service's remote interface. startSetup binds the service and sets
 * mSetupDone only when in-app billing checks out. queryInventoryAsync and consumeAsync each make
 * their blocking service calls on a new thread and post the listener call to the main looper.
 * launchPurchaseFlow calls getBuyIntent on the caller's thread and opens the store screen; the
 * activity must pass its results to handleActivityResult to finish the flow. mAsyncInProgress
 * spans these threads and is touched only through the synchronized flag methods. dispose sets
 * mDisposed so that late callbacks are skipped.
 */
package com.soltador.hero.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the Play store's in-app billing service (API version 3). startSetup binds the service;
 * when none binds or it does not support in-app billing, setup fails with
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. Only one async operation (inventory query,
 * purchase, consume) runs at a time; starting another throws IllegalStateException. Results are
 * delivered on the main thread. Signatures are not checked here: the game server verifies the
 * purchase data and signature it is sent.
 */
public class IabHelper {
    /**
     * Codes as the service returns them; the negative IABHELPER_ codes below mark failures this
     * helper detects itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item types sent to the service; subscriptions are bought or queried only when setup found
     * them supported.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The action and package select the store app's billing service; the keys below name entries
     * in its reply bundles.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String TAG = "IabHelper";
    /**
     * Passed to every service call; setup fails when the service does not support this version for
     * in-app items.
     */
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Worker results and the failure of a bind go through this handler; purchase results reach
     * their listener on the thread that called launchPurchaseFlow or handleActivityResult.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the connection callbacks and read on worker threads; queryPurchases and consume
     * copy it once, so a disconnect midway doesn't swap the service under them.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Volatile so posted runnables and the connection callback see dispose() at once.
     */
    private volatile boolean mDisposed;
    /**
     * Set only by checkSupport on success and cleared by dispose; checkSetupDone gates every
     * operation on it.
     */
    private boolean mSetupDone;
    /**
     * When false, subscription purchases fail without a service call and inventory skips
     * subscriptions.
     */
    private boolean mSubscriptionsSupported;
    /**
     * True from flagStartAsync to flagEndAsync, while mAsyncOperation names the holder for the
     * exception message.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    // The purchase flow waiting for its activity result.
    private int mRequestCode;
    /**
     * Kept so the Purchase built in handleActivityResult carries the type the flow started with.
     */
    private String mPurchasingItemType;
    /**
     * Non-null only while a flow waits for its result; handleActivityResult and dispose clear it,
     * so one result reaches the listener at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** publicKey: the app's base64 licensing key (kept for the record; see the class note). */
    public IabHelper(Context ctx, String publicKey) {
        // The application context outlives the caller's activity, so the binding does not depend
        // on that activity.
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        mPublicKey = publicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Both a finished setup and a pending bind are refused, so a second connection is never
        // bound.
        if (mSetupDone || mServiceConn != null) throw new IllegalStateException("IAB helper is already set up.");
        Log.d(TAG, "Starting in-app billing setup, key " + (TextUtils.isEmpty(mPublicKey) ? "missing" : "present"));
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose fires no listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                // A null binder gives a null interface here, and setup then ends as billing
                // unavailable with mSetupDone still false.
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    result = checkSupport();
                }
                // A failed result leaves mSetupDone false, so any later operation throws
                // IllegalStateException.
                if (listener != null) listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Billing service disconnected.");
                // Later queries and consumes then report
                // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE; mSetupDone stays true.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            // A bind that throws is treated the same as one that returns false.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.w(TAG, "bindService failed: " + e);
            bound = false;
        }
        // Clearing the connection lets startSetup be called again; the failure is posted, so here
        // too the listener runs after startSetup returns, as it does after a successful bind.
        if (!bound) {
            mServiceConn = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDisposed && listener != null) {
                        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                "Billing service unavailable on device."));
                    }
                }
            });
        }
    }

    private IabResult checkSupport() {
        String packageName = mContext.getPackageName();
        try {
            // Subscriptions are checked only after in-app support passes; their answer sets a flag
            // and never fails setup.
            int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        // Reached only when in-app support answered OK and neither call threw.
        mSetupDone = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    /** Unbinds the service; the helper can't be used afterwards and pending results are dropped. */
    public void dispose() {
        Log.d(TAG, "Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection the context
                // doesn't hold; it is logged so that dispose still finishes.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unbindService: " + e);
            }
        }
        // From here every public entry point throws, and posted runnables skip their listeners.
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Uses the in-app item type.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Starts the store's buy screen; the result comes through handleActivityResult with the same
     * request code. extraData is passed to the store as the developer payload.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The flag is taken before the checks below, so each failure path must reach flagEndAsync
        // before the listener is called.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        // Buying a subscription on a device without support gives
        // IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE with no service call.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            failure = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
                // A null bundle gives IABHELPER_BAD_RESPONSE here; the null test on the next line
                // only protects getParcelable.
                int response = getResponseCode(buyIntentBundle);
                PendingIntent pendingIntent = buyIntentBundle == null ? null
                        : (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    failure = new IabResult(response, "Unable to buy item");
                } else if (pendingIntent == null) {
                    failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku);
                } else {
                    // Saved before the screen opens so handleActivityResult can match the code and
                    // type the Purchase; the async flag stays held until that result.
                    mRequestCode = requestCode;
                    mPurchasingItemType = itemType;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
        }
        // Every failure ends here: the flag is released and the listener gets a null purchase on
        // the caller's thread.
        flagEndAsync();
        mPurchaseListener = null;
        if (listener != null) listener.onIabPurchaseFinished(failure, null);
    }

    /** Returns false when the request code isn't the running purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A second delivery of the same result finds mPurchaseListener null and returns false.
        if (mDisposed || requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Released before the listener runs, so the listener may start consumeAsync or another
        // operation.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // A missing RESPONSE_CODE counts as OK. RESULT_OK with response 7 yields result code
            // 7, and RESULT_CANCELED yields -1005 whatever the response.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || signature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        // Purchase parses the JSON; the signature is stored as given.
                        purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        Log.d(TAG, "Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Lists the owned, unconsumed purchases on a worker thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both item-type queries fill this; the listener gets it only on success and gets
                // null otherwise.
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    // The first response that is not OK becomes the result's code.
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                } catch (RuntimeException e) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                // Released on the worker thread before posting, so a listener that starts another
                // operation finds the flag free.
                flagEndAsync();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed && listener != null) listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // A single read of the volatile field serves the whole paging loop.
        IInAppBillingService service = mService;
        if (service == null) return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        String continueToken = null;
        // Pages until the continuation token is null or empty. A first reply with 3 purchases and
        // a token, followed by one with 2 and no token, leaves 5 in the inventory and returns OK.
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The lists must pair one to one; a mismatch fails the query even after earlier pages
            // were added, and the caller then drops the inventory.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // A malformed entry throws JSONException, which queryInventoryAsync reports as
                // IABHELPER_BAD_RESPONSE.
                inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Consumes an in-app purchase on a worker thread so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // consume reports the cases it checks as results rather than exceptions, so the
                // flag is then released below.
                final IabResult result = consume(purchase);
                flagEndAsync();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    private IabResult consume(Purchase purchase) {
        // Checked before the service is touched, and subscriptions are refused.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected.");
        }
        try {
            // Uses the purchase token, which was checked to be non-empty above.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    // The service puts RESPONSE_CODE as an Integer (some versions a Long); none means OK.
    private static int getResponseCode(Bundle bundle) {
        // A value of any type other than Integer or Long, such as a String, gives
        // IABHELPER_BAD_RESPONSE.
        Object o = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (o == null) return bundle == null ? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Synchronized because flags are set on caller threads and cleared on worker threads; check
     * and set happen as one step, so two callers can't both start.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Clears the flag whichever operation holds it, without checking.
     */
    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
