/*
 * Drives the Facebook calls of Platform through MainUnityActivity and reads what they send to the
 * engine as Main Camera messages. LoginManager.setTestUser and GraphRequest.setTestFriends choose
 * who logs in and which friends the graph returns. setUp logs out so each test starts signed out,
 * and tearDown clears both settings. The login screen is answered by hand, so a login completes
 * only when loginScreenAnswers is called.
 */
package com.soltador.u3dplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.GraphRequest;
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
    /**
     * The JSON each friend appears as in the friend and batch lists.
     */
    private static final String BOB = "{\"id\":\"f1\",\"name\":\"Bob\"}";
    private static final String CY = "{\"id\":\"f2\",\"name\":\"Cy\"}";

    private MainUnityActivity screen;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(MainUnityActivity.class).setup().get();
        LoginManager.getInstance().logOut();
    }

    @After
    public void tearDown() {
        LoginManager.setTestUser(null, null);
        GraphRequest.setTestFriends();
    }

    private static String engineGets(String method) throws InterruptedException {
        // Waits for a message starting with Main Camera, the method and an open parenthesis, then
        // clears the log the next wait reads, so an old message can't match again. It returns the
        // text between the first parenthesis and the last character: FBLoginSuccess(u1 Ann) gives
        // u1 Ann.
        String message = Wait.unityMessage("Main Camera." + method + "(");
        ShadowLog.clear();
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    /** The login screen that was started answers "OK", through the screen's onActivityResult. */
    private void loginScreenAnswers() {
        // Takes the pending login start off the queue and answers it with RESULT_OK and no data,
        // so each call answers exactly one started login.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    @Test
    public void loginFriendsNextPageBatchInviteLogout() throws Exception {
        LoginManager.setTestUser("u1", "Ann");
        GraphRequest.setTestFriends("f1", "Bob", "f2", "Cy");
        Platform.FaceBookLogin();
        loginScreenAnswers();
        assertEquals("u1 Ann", engineGets("FBLoginSuccess"));
        Platform.FaceBookGetFriends();
        assertEquals("{\"data\":[" + BOB + "," + CY + "]}", engineGets("FBGetFriendList"));
        Platform.FaceBookGetNextPage("f1");   // the page after Bob
        // The page after f1 holds only Cy.
        assertEquals("{\"data\":[" + CY + "]}", engineGets("FBGetFriendList"));
        Platform.FaceBookGetBatch("f1,f2");
        // The batch reply is keyed by friend id; FBGetBetchList is the message name as the code
        // spells it.
        assertEquals("{\"f1\":" + BOB + ",\"f2\":" + CY + "}", engineGets("FBGetBetchList"));
        Platform.FaceBookInvite();
        // Signed in, the invite logs one dialog entry.
        assertEquals(1, ShadowLog.getLogsForTag("AppInviteDialog").size());
        Platform.FaceBookLogout();
        Platform.FaceBookGetNextPage("f1");   // no token: an error, and no data
        // After logout both calls report empty text.
        assertEquals("", engineGets("FBGetFriendList"));
        Platform.FaceBookGetBatch("f1,f2");
        assertEquals("", engineGets("FBGetBetchList"));
    }

    @Test
    public void signedOutFriendsOrInviteStartTheLoginWhichIsCancelled() throws Exception {
        Platform.FaceBookLogin();
        loginScreenAnswers();
        // With no test user set, the OK answer still ends as Canceled.
        assertEquals("Canceled", engineGets("FBError"));
        // Signed out, friends and invite each start the login first; after it is cancelled no
        // invite dialog is shown.
        Platform.FaceBookGetFriends();
        loginScreenAnswers();
        assertEquals("Canceled", engineGets("FBError"));
        Platform.FaceBookInvite();
        loginScreenAnswers();
        assertEquals("Canceled", engineGets("FBError"));
        assertEquals(0, ShadowLog.getLogsForTag("AppInviteDialog").size());
    }
}
