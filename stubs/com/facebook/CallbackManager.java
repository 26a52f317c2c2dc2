// Stand-in for the Facebook SDK's CallbackManager: hands a screen's result to the LoginManager, whose login screen
// may have given it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // data is ignored here.
                    return LoginManager.getInstance().onActivityResult(requestCode, resultCode);
                }
            };
        }
    }
}
