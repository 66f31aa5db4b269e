/*
 * Drives the safe-save module from system properties with a real activity as the page, then gives
 * the main looper one second of simulated time so callbacks posted there are delivered before the
 * run ends.
 */
package io.dcloud.uniplugin.safesave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.dcloud.feature.uniapp.common.UniSDKHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part, calls each method of -Dmethod (comma-separated) with
 * -Doptions and prints every callback payload.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeSaveExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKHost host = new UniSDKHost(activity, true);
        TmSafeSaveFileModule module = host.load(new TmSafeSaveFileModule());
        for (String method : System.getProperty("method").split(",")) {
            host.call(module, method, System.getProperty("options"));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
