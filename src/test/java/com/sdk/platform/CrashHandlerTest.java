package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Wait;

/** The crash report: an uncaught exception is posted to the crash-log URL once per message. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Restored in tearDown.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    private GameServer server;
    /** The handler before the game's: each crash handed on to it, with the number of reports sent by then. */
    private final List<String> handedOn = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        PlatformTest.reset();
        // The crash-log URL is fixed (domain_pixel); another test run may hold its port a while.
        for (int i = 0; server == null; i++) {
            try {
                server = GameServer.start(18080);
            } catch (BindException e) {
                if (i == 50) throw e;
                Thread.sleep(200);
            }
        }
        // Records how many reports the server already had when the crash was handed on, e.g.
        // "1:boom-one".
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(reports().size() + ":" + e.getMessage()));
        PlatformTest.start(true);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        server.stop();
    }

    private static void crash(String message) throws InterruptedException {
        // An exception escaping a thread goes to the default handler; join returns after that
        // handler has run.
        Thread t = new Thread(() -> { throw new IllegalStateException(message); });
        t.start();
        t.join();
    }

    private List<String> reports() {
        List<String> out = new ArrayList<String>();
        for (String r : server.requests()) {
            // The body is URL-encoded, so ": " appears as "%3A+".
            if (r.startsWith("POST /index.php?r=CrashLog/Exception msg=")) {
                out.add(r);
            }
        }
        return out;
    }

    /** The older plugin's handler, installed over one that keeps the crashes handed on to it. */
    @Test
    public void pluginHandlerReportsOncePerMessageAndHandsEachCrashOn() throws Exception {
        // This local list hides the field; only the plugin handler's chain is checked here.
        List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        com.soltador.u3dplugin.CrashHandler.getInstance().init(Platform.activity());
        crash("boom-plugin");
        crash("boom-plugin");
        // Two null-message crashes from the same line share a stack trace, so the four crashes
        // give two reports.
        crash(null);
        crash(null);
        assertEquals(2, reports().size());
        assertTrue(reports().get(0), reports().get(0).contains("boom-plugin") && reports().get(0).contains("PlayerID%3A+"));
        assertTrue(reports().get(1), reports().get(1).contains("PlayerID%3A+"));
        assertEquals(4, handedOn.size());
    }

    @Test
    public void uncaughtExceptionIsReportedOncePerMessage() throws Exception {
        crash("boom-one");
        // Reports share one connection: the next crash comes once this report's task has read its answer.
        Wait.until(() -> reports().size() == 1 && Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(CrashHandlerTask.class.getName()))));
        String report = reports().get(0);
        assertTrue(report, report.contains("PlayerID%3A+"));
        assertTrue(report, report.contains("java.lang.IllegalStateException%3A+boom-one"));

        crash("boom-one");
        crash("boom-two");
        Wait.until(() -> reports().size() >= 2);
        // Gives a second report for the repeated "boom-one" time to arrive, so that its absence
        // means something.
        Thread.sleep(300);
        assertEquals(2, reports().size());
        assertTrue(reports().get(1).contains("boom-two"));

        // No message: the stack trace is the key, and the report still has the device part.
        crash(null);
        // No wait is needed: each report is sent before the crash is handed on, as the counts in
        // handedOn show.
        crash(null);
        assertEquals(3, reports().size());
        assertTrue(reports().get(2).contains("PlayerID%3A+"));
        // Each crash reaches the previous handler (which ends the process), after its report went out.
        assertEquals(Arrays.asList("1:boom-one", "1:boom-one", "2:boom-two", "3:null", "3:null"), handedOn);
    }
}
