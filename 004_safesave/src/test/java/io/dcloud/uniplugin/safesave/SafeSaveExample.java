/*
 * Runs the newer safe-save module against an activity on a device that has an external storage
 * folder and the all-files app-op set to errored, so the module must ask for access. After each
 * call it answers any runtime permission request: with -Dgrant=true it first grants the requested
 * permissions. It then reports each permission's real state to the module's result callback and
 * idles the main looper so posted answers arrive.
 */
package io.dcloud.uniplugin.safesave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Looper;

import io.dcloud.feature.uniapp.common.UniSDKHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: plays the host's part on a device whose app lacks all-files access, calls each
 * method of -Dmethod (comma-separated) with -Doptions and prints every callback payload. The user
 * answers a permission dialog with -Dgrant=true, or denies it.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeSaveExample {
    @Test
    public void run() throws Exception {
        // Gives the emulated device an external storage directory for the public file.
        ShadowEnvironment.addExternalDir("sdcard");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // MODE_ERRORED on this op means the app has no all-files access.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        UniSDKHost host = new UniSDKHost(activity, true);
        TmSafeSaveFileModule module = host.load(new TmSafeSaveFileModule());
        for (String method : System.getProperty("method").split(",")) {
            host.call(module, method, System.getProperty("options"));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // A null request means the call asked for no permission, so there is nothing to
            // answer.
            if (request != null && Boolean.getBoolean("grant")) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            if (request != null) {
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    // Results are read back from the actual grant state, so they follow the
                    // -Dgrant choice.
                    results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
                }
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
