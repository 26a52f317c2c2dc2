package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** Shared by the tests: waits for background work, and reads what the bridge sent to the engine. */
public final class Wait {

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the system clock: 10,000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Callbacks that background threads post to the main looper run only when it is idled,
            // so this comes before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Gives background threads time to finish between checks.
            Thread.sleep(20);
        }
    }

    /** The messages sent with UnityPlayer.UnitySendMessage, as "object.method(text)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Messages to the engine count only when logged under the tag "Unity".
            if ("Unity".equals(item.tag)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** Waits until a message to the engine starts with the prefix, and returns it. */
    public static String unityMessage(final String prefix) throws InterruptedException {
        until(() -> find(prefix) != null);
        // The earliest message with the prefix is returned, so callers clear ShadowLog to see a
        // newer one.
        return find(prefix);
    }

    private static String find(String prefix) {
        for (String message : unityMessages()) {
            if (message.startsWith(prefix)) {
                return message;
            }
        }
        return null;
    }
}
