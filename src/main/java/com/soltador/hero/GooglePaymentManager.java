/*
 * Runs in-app purchases through a Google Play billing helper, with a game server that supplies the
 * public key, creates orders and verifies and delivers each purchase. Setup posts the package name
 * to fetch the key, then starts the helper. On success it either resumes queued work or queries
 * unconsumed purchases. A payment posts to the order URL, launches the purchase flow with the
 * server's reply as payload, then sends the purchase and signature to the deliver URL and consumes
 * it. A single state value serializes these steps: work arriving while not idle is queued or
 * refused, and each callback resets the state before acting.
 */
package com.soltador.hero;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.soltador.hero.billing.IabHelper;
import com.soltador.hero.billing.IabResult;
import com.soltador.hero.billing.Inventory;
import com.soltador.hero.billing.Purchase;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.URLConnectionHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentManager extends PaymentManager
{
	static final String TAG = "GoogleBillingManager";

	protected IabHelper mHelper = null;

	/**
	 * Returns the server's item id unchanged, so the server must already send the Play product id.
	 */
	public static String convertSkuIdToAndroid( String skuId )
	{
		return skuId;
	}
	/**
	 * Every item is reported as the managed-product type "inapp", whatever the id.
	 */
	public static String getSkuIdAndroidItemType( String skuId )
	{
		return  "inapp";
	}
	
	@Override
	protected void cleanBillingHelper()
	{
		// Callbacks stop early when mHelper is null, so nulling it here also halts any billing
		// work still in flight.
		if ( mHelper != null )
		{
			mHelper.dispose();
			mHelper = null;
		} 
		super.cleanBillingHelper();
	}
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean isHandle = false;
		// Returns true only when a helper exists and recognised the result, for example the
		// RC_REQUEST result of a purchase flow; the activity must forward its results here for
		// purchase callbacks to fire.
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			isHandle = true;
		}
		return isHandle;
	}
	@Override
	protected  String getIabErrorString( int responseCode)
	{
		String errStr = null;
		// Maps helper and Play response codes to localized messages; an unlisted code, say 42,
		// falls back to a text carrying that raw number.
		switch( responseCode )
		{
			case IabHelper.IABHELPER_REMOTE_EXCEPTION:
				errStr = getString(R.string.iab_REMOTE_EXCEPTION);
			break;
			case IabHelper.IABHELPER_BAD_RESPONSE:
				errStr = getString(R.string.iab_BAD_RESPONSE);
			break;
			case IabHelper.IABHELPER_VERIFICATION_FAILED:
				errStr = getString(R.string.iab_VERIFICATION_FAILED);
			break;
			case IabHelper.IABHELPER_SEND_INTENT_FAILED:
				errStr = getString(R.string.iab_SEND_INTENT_FAILED);
			break;
			case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
				errStr = getString(R.string.iab_UNKNOWN_PURCHASE_RESPONSE);
			break;
			case IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
				errStr = getString(R.string.iab_SUBSCRIPTIONS_NOT_AVAILABLE);
			break;
			case IabHelper.IABHELPER_UNKNOWN_ERROR:
				errStr = getString(R.string.iab_UNKNOWN_ERROR);
			break;
			case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				errStr = getString(R.string.iab_BILLING_UNAVAILABLE);
			break; 
			case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				errStr = getString(R.string.iab_ITEM_UNAVAILABLE);
			break; 
			case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				errStr = getString(R.string.iab_ITEM_ALREADY_OWNED);
			break; 
			case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				errStr = getString(R.string.iab_ITEM_NOT_OWNED);
			break; 
			case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				errStr = getString(R.string.iab_DEVELOPER_ERROR);
			break; 
			case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
				errStr = getString(R.string.iab_ERROR); 
			break; 
			case IabHelper.IABHELPER_MISSING_TOKEN:
				errStr = getString(R.string.iab_MISSING_TOKEN);
			break;
			case IabHelper.IABHELPER_INVALID_CONSUMPTION:
				errStr = getString(R.string.iab_INVALID_CONSUMPTION);
			break;	
		    default:
		        errStr = "unkonw error(" + responseCode + ")";    
			break;
	    }
		return errStr;
	}
	
	@Override
	protected void complainIAbResult( IabResult result )
	{
		// the user cancelled, nothing to report
		if ( result.isFailure() && result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED)
		{
			// A successful result produces no message at all.
			complain( getIabErrorString( result.getResponse()));
		}
	}
	
	@Override
	protected  void consumePurchase( final  Purchase  purchase  , final boolean isShowProgress )
	{
		// The state stays busy until the consume callback returns, so a purchase arriving
		// meanwhile is queued rather than run.
		this.setState(STATE_CONSUMING_ITEM);
		mHelper.consumeAsync( purchase , new IabHelper.OnConsumeFinishedListener()
		{
			@Override
			public void onConsumeFinished( Purchase purchase,  IabResult result)
			{	
				setState(STATE_IDLE);
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
				if ( mHelper == null ) return ;
			
				if ( result.isSuccess())
				{
					Log.d(TAG, " consumption OK "+ result.toString());
				}
				else
				{
					Log.d(TAG, "Error while consuming: " + result);
				}
				Log.i( "Payment","try to process next task");
				// Runs whether consumption succeeded or not, so one failed consume does not stall
				// the queue.
				processPendingPurchaseOrPayment( false );
				Log.d(TAG, "End consumption flow.");
			}
		});
	}

    @Override
	protected  void processPurchase( final  Purchase  purchase , final boolean isShowProgress )
	{
		// Refuses when the helper is gone, or when setup has finished and billing turned out
		// unsupported; before setup finishes the support flag is not checked.
		if ( mHelper == null || ! ( _isSupport ||  ! _isInited) )
		{
			complain(  this.getString(R.string.payment_not_support));
			return;
		}
		
		if ( this.getState() != STATE_IDLE  )
		{
			// Delivery is one at a time, so a purchase arriving while busy waits in the pending
			// list.
			this._pendingPurchaseList.add( purchase );
		}
		else
		{	
			// Each order id has a counter bumped per attempt: attempts one to six set it to 1..6,
			// and the seventh sees 6 > 5 and gives up.
			if ( this._purchaseRetryInfo.containsKey(purchase.getOrderId())
					&& this._purchaseRetryInfo.get(purchase.getOrderId()) > 5)
			{
				Log.i( TAG, " purchase is retry too much times " + purchase );
				// The retry message is shown only when nothing else is queued and the caller is
				// interactive.
				if ( this._pendingPurchaseList.isEmpty() && this._pendingPaymentDataList.isEmpty() &&  isShowProgress )
				{
					complain(  this.getString(R.string.payment_retry_too_much) );
				}
				Cocos2dxHelper.runOnUIThread( new Runnable()
				{
					@Override
					public void run()
					{
						// Skipping a purchase still advances the queue, deferred to the UI thread.
						processPendingPurchaseOrPayment( isShowProgress );
					}
				});
				return;
			}
			
			if ( this._purchaseRetryInfo.containsKey(purchase.getOrderId()) )
			{
				this._purchaseRetryInfo.put( purchase.getOrderId() ,this._purchaseRetryInfo.get(purchase.getOrderId()) + 1  );
			}
			else
			{
				this._purchaseRetryInfo.put( purchase.getOrderId() , 1  );
			}
			setState( STATE_DELIVERING_GAME_ITEM );
			JSONObject jo = new JSONObject();
			try
			{
				// The deliver request carries the raw purchase JSON and its signature.
				jo.put( "purchaseData" , purchase.getOriginalJson() );
				jo.put( "signature" ,purchase.getSignature() );
			}
			catch (JSONException e){e.printStackTrace();}
			
			Log.d(TAG, "Process Purchase :" + jo.toString());
			if ( isShowProgress )
			{
				this.showProgressDlg( );
			}
			URLConnectionHelper.asyncPostHttpRequest(this._deliverUrl,  jo.toString(), new  URLConnectionHelper.URLConnectionAsynCallBack() 
			{
				@Override
				public void onRequestResult( String resultStr )
				{
					// The state returns to idle before the reply is read, so any branch below may
					// start new work.
					setState( STATE_IDLE );  
					if (mHelper == null)  return;
					
					JSONObject jo = null;
					try
					{
						jo = new JSONObject( resultStr );
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					if ( jo == null  )
					{
						Log.d(TAG, "purcahse json is null");
						if ( isShowProgress) showPurchaseErrorDlg( purchase );
					}
					else  if ( URLConnectionHelper.getLocalError( jo ) != 0 )
					{
						// A nonzero local error means the request itself failed, so the purchase
						// stays unconsumed.
						if ( isShowProgress) showPurchaseErrorDlg( purchase );
					}
					else
					{
						// the purchase is consumed once the server answered, whatever its verdict
						consumePurchase( purchase , isShowProgress  );
						// A nonzero result means the server rejected the delivery; the purchase
						// was consumed just above anyway.
						if ( ( checkServerResponse(jo ,"Deliver" ,  new String[]{}, true)  )!= 0)
						{
							if ( isShowProgress) showPurchaseErrorDlg( purchase );
						}
						else
						{
							Log.d(TAG, "Verify and deliver success : "+ purchase+  ", result: " +  jo );
							// Only a verified delivery notifies the game.
							Cocos2dxHelper.notifyPayResult( );
							if ( isShowProgress )
							{
								Toast.makeText( _parentActivity.getApplicationContext(), getString(R.string.paymet_done_ok), Toast.LENGTH_LONG ).show();
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	public void reInit( Activity act)
	{
		_parentActivity = act;
		// A silent setup is retried only when none has finished, no helper exists, nothing is
		// running and all three URLs are set.
		if ( ! _isInited && mHelper == null && this.getState() == STATE_NONE && _requestUrl != null  && _requestUrl.length() > 0
		&& _getkeyUrl != null  && _getkeyUrl.length() > 0 && _deliverUrl != null  && _deliverUrl.length() > 0 )
		{
			doInit( false );
		}
	}

    @Override
	protected  void doInit(final Boolean isShowProgress ) 
	{
		// A finished setup that found billing unsupported is final.
		if ( _isInited && ! _isSupport ) return;
		JSONObject  sendData = new JSONObject(); 
		try
		{
			sendData.put( "packageName" , _parentActivity.getApplicationContext().getPackageName() );
		}
		catch (JSONException e)
		{
			// putting a plain string should not fail, so nothing is done here
		}
		
		// While the key request runs the state is neither NONE nor IDLE, so doPayment calls report
		// busy.
		this.setState( STATE_INITING );
		URLConnectionHelper.asyncPostHttpRequest(this._getkeyUrl,  sendData.toString(), new  URLConnectionHelper.URLConnectionAsynCallBack() 
		{
			@Override
			public void onRequestResult( String resultStr )
			{
				// Resetting to NONE on any key-fetch outcome lets reInit or doPayment start setup
				// again if this attempt fails.
				setState( STATE_NONE ); 				
				JSONObject jo = null;
				try
				{
					jo = new JSONObject( resultStr );
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				if ( jo == null )
				{
					 Log.d(TAG, "setup faile with bad response:"+ resultStr );
				}
				else if ( URLConnectionHelper.getLocalError( jo ) != 0 )
				{
					if ( isShowProgress) complainLocalError( jo );
					Log.d(TAG, URLConnectionHelper.getLocalErrorMessage( jo ) );
				}
				else if ( (checkServerResponse(jo ,getString(R.string.payment_step_setup) ,  new String[]{"publicKey"}, false))!= 0)
				{
					// the server rejected the setup request, nothing more is done
				}
				else
				{
					// Reached only when the server's reply passed its check, which requires a
					// publicKey field; the helper is built with that key.
					_publicKey = jo.optString("publicKey");
					setState( STATE_INITING );
					if ( isShowProgress ) showProgressDlg();
					try
					{
						mHelper = new IabHelper(_parentActivity, _publicKey );
						Log.d(TAG, "Starting setup.");
						mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
						{
							@Override
							public void onIabSetupFinished(IabResult result)
							{
								Log.d(TAG, "Setup finished.");
								setState( STATE_IDLE );

								// Marked as inited on both outcomes, so a failed setup is not
								// retried by reInit.
								_isInited = true;
								if ( result.isSuccess() )
								{
									if ( mHelper == null ) return;
									
									_isSupport = true;
									Log.d(TAG, "Setup successful. ");
									// Queued purchases or payments are served first; a false
									// return leads to an inventory query instead.
									if ( ! processPendingPurchaseOrPayment( isShowProgress ) )
									{
										queryInventory( isShowProgress );
									}
								}
								else
								{
									_isSupport = false;  // setup faile, it is not support;
									// Dropping the helper on failure makes later purchase paths
									// refuse instead of using a half-initialized helper.
									cleanBillingHelper();
									if ( isShowProgress )
									{
										complainIAbResult( result );
									}
								}
							}
						});
					}
					catch( Throwable exc )
					{
						// Any exception while creating or starting the helper is treated as
						// billing being unsupported.
						_isInited = true;
						_isSupport = false;
						exc.printStackTrace();
						removeProgressDlg();
					}
				}
			}
		});
	}
	
    @Override
	protected void queryInventory( final  boolean isShowProgress  )
	{
		Log.d(TAG, "Querying inventory.");
		if ( isShowProgress ) 
		{
			showProgressDlg();
		}
		// The state stays busy while the query runs, keeping other payments out.
		this.setState( STATE_GETTING_INVENTORY );
		try
		{
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
			{
				@Override
				public void onQueryInventoryFinished( IabResult result, Inventory inventory )
				{
					Log.d(TAG, "Query inventory finished.");
					setState( STATE_IDLE );
					if (mHelper == null)  return;

					if ( result.isFailure() )
					{
						Log.d(TAG, "Failed to query inventory: " + result);
						if ( isShowProgress ) 
						{
							complainIAbResult(result);
						}
						return;
					}

					Log.d(TAG, "Query inventory was successful.");
					List<Purchase> allPurchases = inventory.getAllPurchases();
					Log.d(TAG, "Initial inventory query finished;  Not comsumed Pachase Size: " + allPurchases.size());

					// Every unconsumed purchase is re-fed below, so clearing first avoids
					// duplicates. With three purchases, the first starts delivery and the other
					// two land back in this list, since the state is no longer idle.
					_pendingPurchaseList.clear();
					if ( ! allPurchases.isEmpty() )
					{
						for ( Purchase p  : allPurchases )
						{
							processPurchase( p ,  isShowProgress  );
						}
					}
					else
					{
						Log.i( "Payment","try to process next task after init");
					}
				}
			});
		}
		catch( IllegalStateException  e )
		{
			// The helper throws this when another of its async operations is already running.
			complain(  this.getString(R.string.payment_busy) );
		}
	}
	
	@Override
	public void doPayment( String  data , final  Boolean isFromPending )
	{	
		// Setup finished and found billing unsupported, so payments are refused.
		if ( !_isSupport && _isInited )
		{
			complain(  this.getString(R.string.payment_not_support) );
		}
		else if ( !isFromPending &&  mHelper == null && this.getState() == STATE_NONE && _requestUrl != null  && _requestUrl.length() > 0
		&& _getkeyUrl != null  && _getkeyUrl.length() > 0 && _deliverUrl != null  && _deliverUrl.length() > 0 )
		{
			// With no helper and no setup running, the payment is queued and setup is started with
			// progress shown; the queued data is taken up after a successful setup.
			_pendingPaymentDataList.add( data );
			Log.i( TAG,"DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
			showProgressDlg();
			doInit( true );
		}
		else if ( this.getState() != STATE_IDLE )
		{
			complain(  this.getString(R.string.payment_busy) );
		}
		else
		{
			// Pending payments run without a new progress dialog.
			if ( !isFromPending ) this.showProgressDlg();
			this.setState( STATE_GETTING_PAYMENT_ORDER );
			URLConnectionHelper.asyncPostHttpRequest(this._requestUrl,  data, new  URLConnectionHelper.URLConnectionAsynCallBack() 
			{
				@Override
				public void onRequestResult( String resultStr )
				{
					setState( STATE_IDLE );
					JSONObject jo = null;
					try
					{
						jo = new JSONObject( resultStr );
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if ( jo == null )
					{
						complain( getString(R.string.payment_order_null_json) );
					}
					else if ( URLConnectionHelper.getLocalError( jo ) != 0 )
					{
						complainLocalError( jo );
					}
					else if ( (checkServerResponse(jo ,getString(R.string.payment_step_order , false),  new String[]{"orderId","item"}, false))!= 0)
					{
						// the server rejected the order, nothing more is done
					}
					else
					{
						setState( STATE_PURCHASING_IAP_ITEM );
										
						// The whole order reply is passed as the developer payload of the
						// purchase.
						String payload =  jo.toString();
						String skuId = convertSkuIdToAndroid( jo.optString("item"));
						String skuType  = getSkuIdAndroidItemType( jo.optString("item") );
						// RC_REQUEST ties the result of this flow to onActivityResult, which
						// passes it to the helper.
						mHelper.launchPurchaseFlow(_parentActivity, skuId, skuType,
						RC_REQUEST,new IabHelper.OnIabPurchaseFinishedListener()
						{
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase purchase)
							{
								setState( STATE_IDLE );
								Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

								if (mHelper == null)  return;
								  
								if ( result.isFailure())
								{
									// item already owned, look it up and deliver it
									if ( result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED )
									{
										// An owned but unconsumed item is found by the inventory
										// query and then delivered through processPurchase.
										queryInventory( ! isFromPending );
									}
									else
									{
										complainIAbResult( result );
									}
								}
								else
								{
									// Progress and error dialogs are shown only for payments the
									// user started directly.
									processPurchase( purchase, ! isFromPending );
								}
							}
						}, payload );
					}
				}
			});
		}
	}
}
