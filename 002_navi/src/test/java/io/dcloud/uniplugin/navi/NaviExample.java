/*
 * Runs the navi module end to end under Robolectric from system properties, then plays the Android
 * side of every permission screen the module started. Control goes from the host calls, through
 * the main looper, to the recorded started intents. For each PermissionActivity found, the screen
 * is built, its own permission request is answered, and its result callback is invoked.
 */
package io.dcloud.uniplugin.navi;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.feature.uniapp.common.UniSDKHost;
import io.dcloud.uniplugin.navi.activity.PermissionActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the host's part, calls each method of -Dmethod (comma-separated) with
 * -Doptions, prints every callback payload and each activity started from the page. A started
 * PermissionActivity is shown, and the user answers its request with -Dgrant=true, or denies it.
 */
@RunWith(RobolectricTestRunner.class)
public class NaviExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKHost host = new UniSDKHost(activity, true);
        NaviModule module = host.load(new NaviModule());
        for (String method : System.getProperty("method").split(",")) {
            host.call(module, method, System.getProperty("options"));
        }
        // Lets posted main-thread work run for up to one second of simulated time, so activity
        // starts made from it are recorded before the loop reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivity removes each intent it returns, so the loop ends once every
        // recorded start has been handled.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i);
            if (new ComponentName(activity, PermissionActivity.class).equals(i.getComponent())) {
                // The screen's request is read from its shadow right after setup, so the screen
                // must have made that request while being taken from create to resume.
                PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, i).setup().get();
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                // Every requested permission gets the same answer; Boolean.getBoolean is false
                // when -Dgrant is absent, so denial is the default.
                Arrays.fill(results, Boolean.getBoolean("grant") ? PERMISSION_GRANTED : PERMISSION_DENIED);
                // The result is delivered by calling the callback directly, as the system would
                // after its dialog.
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }
}
