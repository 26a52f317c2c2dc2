// Stand-in for Firebase's FirebaseInstanceId: there is no push token (the Task fails) unless a test sets one.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static volatile String testToken;

    private FirebaseInstanceId() {}

    /** Test hook: the push token Firebase gives (null: none). */
    public static void setTestToken(String token) {
        testToken = token;
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = testToken;
        if (token == null) {
            return Tasks.forException(new IOException("no push token here"));
        }
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
