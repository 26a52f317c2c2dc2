/*
 * Runs the GoogleAccountLogin activity under Robolectric against a local GameServer. setUp hands
 * the server's login URLs to LoginJNI and clears the stored Google Play id and cookies. signIn
 * stands in for the WebView: it checks the Google auth URL the screen opened, fetches the redirect
 * page itself, stores its cookie, fires the client's page callbacks and passes the page body to
 * the HtmlViewer interface. One test covers a good sign-in, a cookie re-login and logout; the
 * other covers refused, early and malformed answers.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.soltador.u3dplugin.LoginDataStorage;
import com.soltador.u3dplugin.LoginJNI;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountLoginTest {
    private GameServer server;
    private String loginUrl;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so requests() holds only that test's calls; the size
        // check of 1 in the second test depends on it.
        server = GameServer.start();
        // The URL already carries a query, which is why signIn appends the code with & rather than
        // ?.
        loginUrl = server.url("/login/google?v=1");
        // the game keeps its URLs when it asks for a cached sign-in
        LoginJNI.onDoInitGooglePlay(server.url("/login"), server.url("/login/check"), server.url("/login/bind"), loginUrl);
        // The id is static and CookieManager is process-wide, so both are reset to keep one test's
        // sign-in out of the next.
        LoginDataStorage.googlePlayID = "";
        CookieManager.getInstance().removeAllCookie();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen's WebView comes to the login URL with the code Google gave (or none); returns the screen. */
    private GoogleAccountLogin signIn(String code) throws Exception {
        GoogleAccountLogin screen = Robolectric.buildActivity(GoogleAccountLogin.class).setup().get();
        ShadowWebView web = shadowOf(screen.webview);
        assertTrue(web.getLastLoadedUrl().startsWith("https://accounts.google.com/o/oauth2/auth?redirect_uri="
                + URLEncoder.encode(loginUrl, "UTF-8") + "&response_type=code"));
        String page = loginUrl + "&code=" + code;
        // The shadow WebView only records URLs, so the test fetches the page itself. It copies any
        // Set-Cookie into CookieManager, where the later isLogin call finds it.
        HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
        String cookie = conn.getHeaderField("Set-Cookie");
        if (cookie != null) {
            CookieManager.getInstance().setCookie(page, cookie);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(body);
        }
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(screen.webview, page, null);
        assertEquals(View.GONE, screen.webview.getVisibility());
        // onPageFinished has to come before getHTML, because an answer given earlier is ignored.
        // The html/body wrapper is stripped so only the reply text reaches the interface.
        client.onPageFinished(screen.webview, page);
        ((GoogleAccountLogin.MyJavaScriptInterface) web.getJavascriptInterface("HtmlViewer"))
                .getHTML(body.toString("UTF-8").replace("<html><body>", "").replace("</body></html>", ""));
        return screen;
    }

    @Test
    public void webLoginKeepsTheGoogleIdAndLogsOut() throws Exception {
        GoogleAccountLogin screen = signIn("c1");
        assertTrue(screen.isFinishing());
        assertEquals("Main Camera.notifyGooglePlayLoginResult(0)", Wait.unityMessage("Main Camera.notifyGooglePlayLoginResult"));
        String gpid = LoginDataStorage.googlePlayID;
        assertFalse(gpid.isEmpty());
        // Index 0 is signIn's own GET of the login page, so index 1 is the screen's check call.
        assertTrue(server.requests().get(1).startsWith("POST /login/check googlePlayID=" + gpid + "&"));
        LoginDataStorage.googlePlayID = "";
        // Clearing the log makes the next unityMessage wait match only the message from this
        // cookie re-login.
        ShadowLog.clear();
        assertTrue(screen.isLogin());   // the UGPID cookie signs in again
        assertEquals(gpid, LoginDataStorage.googlePlayID);
        Wait.unityMessage("Main Camera.notifyGooglePlayLoginResult");
        screen.doLogout();
        assertEquals("", LoginDataStorage.googlePlayID);
        assertFalse(screen.isLogin());
    }

    @Test
    public void refusedOrMalformedAnswerSignsNobodyIn() throws Exception {
        assertTrue(signIn("").isFinishing());   // no code: error_code 1
        GoogleAccountLogin screen = Robolectric.buildActivity(GoogleAccountLogin.class).setup().get();
        GoogleAccountLogin.MyJavaScriptInterface page = (GoogleAccountLogin.MyJavaScriptInterface) shadowOf(screen.webview).getJavascriptInterface("HtmlViewer");
        // A well-formed success answer that arrives before onPageFinished is ignored, so the
        // screen stays open.
        page.getHTML("SOLTADOR_SERVER_RESPONSE:{\"error_code\":\"0\",\"google_plus_id\":\"123456\"}");   // before the login page finished
        assertFalse(screen.isFinishing());
        shadowOf(screen.webview).getWebViewClient().onPageFinished(screen.webview, loginUrl + "&code=x");
        page.getHTML("SOLTADOR_SERVER_RESPONSE:<b>busy</b>");
        assertTrue(screen.isFinishing());
        assertEquals("", LoginDataStorage.googlePlayID);
        assertFalse(screen.isLogin());
        // Only the GET from signIn("") reached the server; none of the three answers led to a
        // check call.
        assertEquals(1, server.requests().size());
    }
}
