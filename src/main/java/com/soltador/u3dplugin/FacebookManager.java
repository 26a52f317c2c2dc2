/*
 * Wraps the Facebook SDK for a Unity game: login, logout, friend-list pages, lookups of several
 * ids and app invites. Each result goes back to Unity through UnitySendMessage to the "Main
 * Camera" object, under the method names FBLoginSuccess, FBError, FBGetFriendList or
 * FBGetBetchList. getInstance builds the singleton and registers the login callback on a static
 * CallbackManager. The host activity must forward its onActivityResult through activityResult, or
 * login results never reach that callback. The friend and lookup methods run asynchronously and
 * answer only through Unity messages.
 */
package com.soltador.u3dplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookManager{

    private static FacebookManager instance = null;
    
    private FacebookManager() {}
    
    public Boolean IsLogined = false;
    
    /**
     * Synchronized lazy creation, so activityCreate, and with it the login callback registration,
     * runs only on the first call.
     */
    public static synchronized FacebookManager getInstance() {
        if (instance == null) {
            instance = new FacebookManager();
            Log.e("FB", "FacebookManagerInit");
            activityCreate();
        }
        return instance;
    }
    
    /**
     * A login counts only when a current token exists and carries at least one granted permission;
     * a token with an empty permission set is treated as logged out.
     */
    private boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.getPermissions().isEmpty();
    }
    
    /**
     * Stays null until activityCreate runs, so activityResult must not be reached before
     * getInstance has been called once.
     */
    private static CallbackManager facebookCallbackManager;
    /**
     * Each call creates a new CallbackManager and registers a new login callback on the shared
     * LoginManager, replacing the manager that activityResult feeds.
     */
    public static void activityCreate()
    {
        Log.e("FB", "facebookCallbackManager Create");
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
        	
            public void onSuccess(LoginResult loginResult) {
                //fb登陆成功
                Profile profile = Profile.getCurrentProfile();
                final String userIdAndName;
                // When the profile is not loaded yet, the reply waits for a fetch; the tracker
                // stops on its first change, so Unity gets exactly one FBLoginSuccess, e.g. "1234
                // Ann" for user id 1234 named Ann.
                if (profile == null)
                {
                    Profile.fetchProfileForCurrentAccessToken();
                    ProfileTracker profileTracker = new ProfileTracker() {

                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            stopTracking();
                            String userIdAndName = AccessToken.getCurrentAccessToken().getUserId() + " "
                                    + currentProfile.getName();
                            Log.e("FB", "LoginSuccess " + userIdAndName);
                            UnityPlayer.UnitySendMessage("Main Camera", "FBLoginSuccess", userIdAndName);
                        }
                    };
                    profileTracker.startTracking();
                }
                else {
                    userIdAndName = loginResult.getAccessToken().getUserId() + " " +
                            profile.getName();
                    Log.e("FB", "LoginSuccess " + userIdAndName);
                    UnityPlayer.UnitySendMessage("Main Camera", "FBLoginSuccess", userIdAndName);
                }
                // Set at once, even while the profile fetch above is still pending, so the flag
                // can be true before Unity hears of the login.
                instance.IsLogined = true;
            }

            // Unity gets FBError with "Canceled" here and the "Login FB Failed: " prefix below, so
            // it can tell a cancel from an error.
            public void onCancel() {
                UnityPlayer.UnitySendMessage("Main Camera", "FBError", "Canceled");
            }

            public void onError(FacebookException exception) {
                UnityPlayer.UnitySendMessage("Main Camera", "FBError", "Login FB Failed: " + exception.getMessage());
            }
        });
    }
    
    
    public void activityResume(final Activity act)
    {
    	AppEventsLogger.activateApp(act);
    }
    
    public void activityPause(final Activity act)
    {
    	AppEventsLogger.deactivateApp(act);
    }
    
    /**
     * Passes the host activity's result on so the SDK can finish a login; while the SDK is
     * uninitialized the result is dropped.
     */
    public void activityResult(final Activity act, int requestCode, int resultCode, Intent data)
    {
    	if (FacebookSdk.isInitialized()) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Starts the SDK login on Unity's current activity; its outcome arrives later through the
     * callback registered in activityCreate.
     */
    public void login()
    {
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logInWithReadPermissions(UnityPlayer.currentActivity,
                    Arrays.asList("public_profile,email,user_friends"));
        } else {
            Log.e("FB", "FacebookSdk not Initialized");
            UnityPlayer.UnitySendMessage("Main Camera", "FBError", "SDK has not prepared");
        }
    }

    public void Logout() {
        Log.e("FB", "logout");

            LoginManager.getInstance().logOut();

    }
    
    /**
     * When not logged in, this only starts a login, and Unity must call again after
     * FBLoginSuccess. When the dialog cannot be shown, nothing is sent back to Unity.
     */
    public void FBFriendInvit(){
        if(!this.isLoggedIn()){
            Log.e("FB", "not login");
            login();
        }
        else{
            String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
            if (AppInviteDialog.canShow()) {
                Log.e("FBFriendInvit", "canshow");
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(appLinkUrl)
                        .build();
                AppInviteDialog.show(UnityPlayer.currentActivity, content);

            }
        }
    }
    
    /**
     * Requests the first page of friends, at most 20, each with id, name and picture, and sends
     * the whole response JSON to Unity. Any exception while reading it sends an empty string
     * instead.
     */
    public void FBGetFriendList() {
        if(!this.isLoggedIn()){
            Log.e("FB", "not login");
            login();
        }
        else{
            GraphRequest.Callback callback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Log.e("GetFriendList", response.toString());
                    try {
                        JSONObject friendList = response.getJSONObject();
                        JSONObject paging = friendList.optJSONObject("paging");
                        Log.e("FB", "FBGetFriendListData:" + paging);
                        if (friendList != null) {
                            UnityPlayer.UnitySendMessage("Main Camera", "FBGetFriendList", friendList.toString());
                        }
                    } catch (Exception e) {
                        UnityPlayer.UnitySendMessage("Main Camera", "FBGetFriendList", "");
                    }
                }
            };
            // The Graph API reads fields and limit as query parameters, so the page size is set by
            // the string "20".
            Bundle params = new Bundle();
            params.putString("fields", "id,name,picture");
            params.putString("limit","20");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/friends",
                    params,
                    HttpMethod.GET,
                    callback
            );
            request.executeAsync();
        }
    }

    /**
     * Same request and reply as FBGetFriendList but starting after the given paging cursor; it
     * does not check the login state first.
     */
    public void FBGetNextPage(String after) {
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Log.e("GetFriendList", response.toString());
                try {
                    JSONObject friendList = response.getJSONObject();
                    JSONObject paging = friendList.optJSONObject("paging");
                    Log.e("FB", "FBGetFriendListData:" + paging);
                    if (friendList != null) {
                        UnityPlayer.UnitySendMessage("Main Camera", "FBGetFriendList", friendList.toString());
                    }
                } catch (Exception e) {
                    UnityPlayer.UnitySendMessage("Main Camera", "FBGetFriendList", "");
                }
            }
        };
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");
        params.putString("limit", "20");
        params.putString("after", after);

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/friends",
                params,
                HttpMethod.GET,
                callback
        );
        request.executeAsync();
    }

        /**
         * An empty graph path with an ids parameter asks the Graph API for every listed node in
         * one request, so message holds the ids, comma-separated; Unity receives the combined
         * JSON, or an empty string on any exception.
         */
        public void FaceBookGetBatch(String message) {
            final GraphRequest.Callback callback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Log.e("GetFriendList", response.toString());
                    try {
                        JSONObject obj = response.getJSONObject();
                        Log.e("FB", "Result:" + obj.toString());
                        if (obj != null) {
                            UnityPlayer.UnitySendMessage("Main Camera", "FBGetBetchList", obj.toString());
                        }
                    } catch (Exception e) {
                        UnityPlayer.UnitySendMessage("Main Camera", "FBGetBetchList", "");
                    }
                }
            };
                Bundle params = new Bundle();
                params.putString("fields", "id,name,picture");
                params.putString("ids", message);
                GraphRequest batchRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "", params, HttpMethod.GET, callback);
                batchRequest.executeAsync();
        }
}
