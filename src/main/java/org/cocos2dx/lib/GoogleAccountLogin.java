/*
 * Runs Google OAuth sign-in inside a WebView and stores the resulting player ID. onCreate builds
 * the authorize URL with the stored login URL as redirect target, and keeps the web view hidden
 * behind a progress dialog until a non-redirect page finishes. When the redirect page finishes,
 * injected JavaScript passes its body to the getHTML bridge, which strips a marker prefix and
 * hands the JSON to parseResponse. An error_code of "0" with a non-empty google_plus_id leads to
 * loginSuccess, which updates LoginDataStorage, sets a cookie and notifies Login; the activity
 * then finishes.
 */
package org.cocos2dx.lib;

import com.soltador.u3dplugin.LoginDataStorage;
import com.soltador.u3dplugin.Login;
import com.sdk.platform.PaymentProgressDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountLogin extends Activity {
	static final String TAG = "GoogleAccountLogin";
	
	private static final String AUTHORIZE_TOKEN_URL = "https://accounts.google.com/o/oauth2/auth";
	private static final String GOOGLE_LOGIN_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

	private PaymentProgressDialog _progressDlg = null;
	
	public void GoogleAccountLogin() {
		
	}
	
	public WebView webview;
	
	/**
	 * Set true only once the redirect page finishes and reset on every page start, so getHTML
	 * ignores bodies from any other page.
	 */
	public boolean isPageFinished = false;
	
	 class MyJavaScriptInterface {  
	       
        private Context ctx;  
              
        MyJavaScriptInterface(Context ctx) {  
                this.ctx = ctx;  
        }  
          
        @JavascriptInterface
        public void getHTML(String html){ 

        	if(!isPageFinished || html == null) {
        		return;
        	}

        	// Removing the marker leaves the JSON text; replace drops every occurrence, not just
        	// the first.
        	if(html.contains("SOLTADOR_SERVER_RESPONSE:")) {
        		try {
					parseResponse(html.replace("SOLTADOR_SERVER_RESPONSE:", ""));
				} catch (JSONException e) {
					e.printStackTrace();
					
					Log.d(TAG, "response json parse error: " + html);
					
					// Bridge calls do not arrive on the UI thread, so the view, dialog and finish
					// calls are posted to it.
					runOnUiThread(new Runnable() {
						public void run() {
							webview.setVisibility(View.GONE);
							removeProgressDlg();
							finish();
						}
					});
				}
        	}
        }
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isPageFinished = false;
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        
        // Drops the APP_HD=0 or APP_HD=1 flag, e.g. "...?a=1&APP_HD=1" becomes "...?a=1"; the page
        // callbacks strip it the same way so their comparisons match this URL.
        String redirectUrlSource = LoginDataStorage.googleAccountLoginURL.replaceAll("&APP_HD=0", "").replaceAll("&APP_HD=1", "");
        String redirectUrl;
        
        try {
        	// Encoded as a query value; UTF-8 is always supported, so the raw fallback is not
        	// expected to run.
        	redirectUrl = URLEncoder.encode(redirectUrlSource, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			redirectUrl = redirectUrlSource;
		}
		
		// Each %% becomes a literal %, so the scope is sent already percent-encoded.
		String url = String.format(AUTHORIZE_TOKEN_URL +

				"?redirect_uri=%s" +
				"&response_type=code" +
				"&scope=https%%3A%%2F%%2Fwww.googleapis.com%%2Fauth%%2Fplus.login" +
				"&client_id=%s"
				,redirectUrl
				,GOOGLE_LOGIN_CLIENT_ID
				);
		
		Log.d(TAG, "beginGoogleAccountLogin URL:" + url);
        
        setContentView(R.layout.google_login);
        
		webview = findViewById(R.id.google_webview);
		final WebSettings settings = webview.getSettings();
	    settings.setJavaScriptEnabled(true);
	    // Registers the bridge under the name HtmlViewer that the injected script at the redirect
	    // page calls.
	    webview.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer"); 

	    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
	    	Log.i(TAG,"setOnTouchListener for sdk version: "+android.os.Build.VERSION.SDK_INT);
	 	   webview.requestFocus(View.FOCUS_DOWN);
	 	   // Gives the web view focus on each press or release when it lacks it; returning false
	 	   // lets the WebView still process the touch.
	 	   webview.setOnTouchListener(new View.OnTouchListener() 
	 	   {
			   @Override
	 	       public boolean onTouch(View v, MotionEvent event) 
	 	       {
			      switch (event.getAction()) 
			      {
			          case MotionEvent.ACTION_DOWN:
			          case MotionEvent.ACTION_UP:
				          if (!v.hasFocus()) 
				          {
				        	  v.requestFocus();
				          }
			              break;
			      }
			      return false;
			   }
	 	   });
	    }

        final WebViewClient client = new WebViewClient()
        {
        	@Override
			public void onPageFinished(WebView view, String url) {

        		Log.d(TAG,"onPageFinished URL:"+url);

        		String redirectUrlSource = LoginDataStorage.googleAccountLoginURL.replaceAll("&APP_HD=0", "").replaceAll("&APP_HD=1", "");

        		//on the redirect page, hand the page body to getHTML
        		if(url != null && url.startsWith(redirectUrlSource)) {
        			isPageFinished = true;
        			// Runs script in the loaded page that passes the body's inner HTML to getHTML.
        			view.loadUrl("javascript:window.HtmlViewer.getHTML(document.getElementsByTagName('body')[0].innerHTML);");
        		} else {
        			// Any other finished page is shown and the progress dialog is removed.
        			showWebView();
        		}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				Log.d(TAG,"onPageStarted URL:"+url);
				
				isPageFinished = false;
				
				String redirectUrlSource = LoginDataStorage.googleAccountLoginURL.replaceAll("&APP_HD=0", "").replaceAll("&APP_HD=1", "");
								
				//keep the redirect page hidden behind the progress dialog
				if(url.contains(redirectUrlSource)){
					hideWebView();
				}
				
			}

        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false; 
            }
        	
        	public void onProgressChanged(WebView view, int newProgress) {

			}

        };
                
        webview.setWebViewClient(client);
        
        webview.loadUrl(url);
        
        // The view starts hidden behind the dialog until the first non-redirect page finishes
        // loading.
        hideWebView();
	}
	
	private void showWebView(){
		webview.setVisibility(View.VISIBLE);
		removeProgressDlg();
	}

	private void hideWebView(){
		webview.setVisibility(View.GONE);
		showProgressDlg();
	}

	public void debug(){
	}
	

	/**
	 * Checks the WebView cookies for the login URL's host and path, which is the part before "?".
	 * For each ";"-separated entry containing "UGPID=", the value after the first "=" is taken;
	 * e.g. " UGPID=1234567" gives "1234567", longer than 5 characters, so login succeeds and true
	 * is returned. Shorter values are passed over.
	 */
	public boolean isLogin(){
		
		String searchUrl = LoginDataStorage.googleAccountLoginURL.substring(0, LoginDataStorage.googleAccountLoginURL.indexOf("?"));
		
		String cookie = CookieManager.getInstance().getCookie(searchUrl);
		Log.d(TAG,"Login Cookie is: " + cookie);
		if(null != cookie && cookie.contains("UGPID=")){
			String[] arrCookie = Pattern.compile(";").split(cookie);
	        int length = arrCookie.length;
	        for(int i=0;i<length;i++){
	            if(arrCookie[i].contains("UGPID=")){
	            	String playerID = arrCookie[i].substring(arrCookie[i].indexOf("=") + 1, arrCookie[i].length());
	            	if(playerID.length() > 5) {
		            	googlePlusID = playerID;
		                loginSuccess();
		    			return true;
	            	}
	            }
	        }
	        return false;
		}
				
		return false;
	}
	
	public void doLogout(){
		LoginDataStorage.googlePlayID = "";
		LoginDataStorage.linkedAccountLevel = "";
		LoginDataStorage.linkedAccountName = "";
		
		// Clears every WebView cookie, not only those for the login site.
		CookieManager.getInstance().removeAllCookie();
		Log.d(TAG,"Logout, clear all cookie");
	}
	
	private String googlePlusID = "";

	/**
	 * Stores the ID in LoginDataStorage, records it as a LOCAL_UGPID cookie with a far-future
	 * expiry under the same search URL as isLogin, then reports success through a new Login
	 * instance.
	 */
	private void loginSuccess(){
		Log.d(TAG,"loginSuccess, google_plus_id: " + googlePlusID);
		
        LoginDataStorage.googlePlayID = googlePlusID;
        
		String searchUrl = LoginDataStorage.googleAccountLoginURL.substring(0, LoginDataStorage.googleAccountLoginURL.indexOf("?"));
		CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(searchUrl, "LOCAL_UGPID=" + googlePlusID + "; expires=Thu, 01-Jan-2170 00:00:01 GMT");
        
        new Login().googlePlayLoginSuccess();
	}
	
	/**
	 * optString returns an empty string for a missing key, so a missing error_code or ID simply
	 * skips loginSuccess. The activity finishes whatever the outcome; only a JSON syntax error
	 * escapes to the caller.
	 */
	public void parseResponse(String response) throws JSONException{
		Log.d(TAG,"Response is:" + response);
		
		JSONObject o = new JSONObject(response);
		
		String errorCode = o.optString("error_code");
		if(errorCode != null && errorCode.equals("0")) {
			googlePlusID = o.optString("google_plus_id");
			if(googlePlusID != null && !googlePlusID.isEmpty())
				loginSuccess();			
		}
				
		Log.d(TAG,"parseResponse error_code: " + errorCode + ", google_plus_id: " + googlePlusID);
		
		this.finish();
	}


	/**
	 * At most one dialog exists at a time; the dismiss listener clears the field so a later call
	 * can create a new one. Failures from show are ignored.
	 */
	protected void showProgressDlg(){        
        if (_progressDlg == null) {
            _progressDlg  = new PaymentProgressDialog(this);
            
            _progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					_progressDlg = null;
				}
			});
            
            try{
            	_progressDlg.show();
            } catch(Throwable t){
            }
        }
    }
    
    protected void removeProgressDlg(){
        if(_progressDlg != null){
            try{
            	_progressDlg.dismiss();
            } catch(Throwable t){
            }
            // Cleared even if dismiss threw, so the next showProgressDlg creates a fresh dialog.
            _progressDlg = null;
        }
    }
    
    
    protected void setProgressMessage(final String text){
        // Does nothing while no dialog is showing.
        if(_progressDlg != null){
        	_progressDlg.setMessage(text); 
        }
    }

}
