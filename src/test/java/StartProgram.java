/*
 * Runs the whole start-up path once in a single test. A local server on port 18080 answers the
 * client. The launcher screen is built and focused, and its permission request is granted. Then
 * login, payment set-up, a pixel event and screen teardown are driven in turn. After each step the
 * test blocks in Wait until the expected engine message or server request appears. At the end it
 * prints both logs and passes only if a POST to /pay/key was made.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sdk.platform.MainUnityActivity;
import com.sdk.platform.Platform;

import gameserver.GameServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Wait;

/**
 * The start (README "Start"): mvn -B test -Dtest=StartProgram. The game-server stand-in listens on
 * the address of the domain_pixel setting; MainApplication (from the manifest) and the launcher
 * MainUnityActivity run under Robolectric and are driven as the engine drives them. The log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(18080);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() takes the activity through create, start and resume before focus is given.
            ActivityController<MainUnityActivity> screen = Robolectric.buildActivity(MainUnityActivity.class, launch).setup();
            screen.windowFocusChanged(true);
            // The user allows what the screen asks for (phone state and storage), and Android answers the screen.
            ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
            System.out.println("[StartProgram] permissions asked: " + Arrays.toString(asked.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested
            // permission is reported as granted.
            int[] granted = new int[asked.requestedPermissions.length];
            screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            // Login starts only once Platform.getGpsAdIdFinished and Platform.isPermissionGranted
            // are both true.
            Wait.until(() -> Platform.getGpsAdIdFinished && Platform.isPermissionGranted);

            Platform.doLogin(server.url("/login"), server.url("/login/check"), server.url("/login/bind"),
                    server.url("/login/google?v=1"), "1.0");
            // The prefix with status 1 matches only a successful login, since a failed one reports
            // status 0.
            System.out.println("[StartProgram] engine got: " + Wait.unityMessage("Main Camera.notifyLoginResult(1,"));

            Platform.initPayment(server.paymentUrls());
            System.out.println("[StartProgram] engine got: " + Wait.unityMessage("KernelEvent.notifyUnity3dLogs([doInit.mHelper.startSetup]"));

            Platform.LogPixel("Login", "Success", "", "Unity");
            Wait.until(() -> server.requests().stream().anyMatch(r -> r.contains("type=Login&") && r.contains("&eventAction=Success&")));

            // Tearing the screen down must make the client send an onDestroy event that carries
            // the pixel UUID.
            screen.pause().stop().destroy();
            Wait.until(() -> server.requests().stream().anyMatch(r -> r.contains("type=onDestroy&") && r.contains(Platform.getPixelUUID())));

            System.out.println("[StartProgram] engine messages:");
            Wait.unityMessages().forEach(m -> System.out.println("  " + m));
            System.out.println("[StartProgram] server requests:");
            server.requests().forEach(r -> System.out.println("  " + r));
            // The only assertion: payment set-up must have posted to /pay/key.
            assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /pay/key")));
        } finally {
            // Stopped in finally so the port is freed even when a wait or the assertion fails.
            server.stop();
        }
    }
}
