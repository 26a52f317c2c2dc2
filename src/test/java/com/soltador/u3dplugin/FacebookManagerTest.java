package com.soltador.u3dplugin;

import static org.junit.Assert.assertEquals;

import com.facebook.login.LoginManager;
import com.sdk.platform.MainUnityActivity;
import com.sdk.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(MainUnityActivity.class).setup();
        LoginManager.getInstance().logOut();
    }

    @After
    public void tearDown() {
        LoginManager.setTestUser(null, null, null);
    }

    private static String engineGets(String method) throws InterruptedException {
        String message = Wait.unityMessage("Main Camera." + method + "(");
        ShadowLog.clear();
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    @Test
    public void loginFriendsNextPageBatchInviteLogout() throws Exception {
        LoginManager.setTestUser("token-1", "u1", "Ann");
        Platform.FaceBookLogin();
        assertEquals("u1 Ann", engineGets("FBLoginSuccess"));
        Platform.FaceBookGetFriends();
        assertEquals("{\"data\":[]}", engineGets("FBGetFriendList"));   // nobody's friends here, no paging
        Platform.FaceBookGetNextPage("cursor-1");
        assertEquals("{\"data\":[]}", engineGets("FBGetFriendList"));
        Platform.FaceBookGetBatch("1,2");
        assertEquals("{}", engineGets("FBGetBetchList"));
        Platform.FaceBookInvite();
        assertEquals(1, ShadowLog.getLogsForTag("AppInviteDialog").size());
        Platform.FaceBookLogout();
        Platform.FaceBookGetNextPage("cursor-1");   // no token: an error, and no data
        assertEquals("", engineGets("FBGetFriendList"));
        Platform.FaceBookGetBatch("1,2");
        assertEquals("", engineGets("FBGetBetchList"));
    }

    @Test
    public void signedOutFriendsOrInviteStartTheLoginWhichIsCancelled() throws Exception {
        Platform.FaceBookLogin();
        assertEquals("Canceled", engineGets("FBError"));
        Platform.FaceBookGetFriends();
        assertEquals("Canceled", engineGets("FBError"));
        Platform.FaceBookInvite();
        assertEquals("Canceled", engineGets("FBError"));
        assertEquals(0, ShadowLog.getLogsForTag("AppInviteDialog").size());
    }
}
