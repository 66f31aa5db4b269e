/*
 * Tests the newer safe-save module, which keeps values in a public file on external storage as
 * well as in private storage. Every test starts with external storage present and all-files access
 * errored, then uses either a page activity or the bare application as context. The permission
 * tests check that the module answers only after the settings screen returns or the dialog is
 * answered, or, without a page, from the write grant alone. The storage test shows that a value
 * missing from private storage is read back from the public file and put back into private
 * storage.
 */
package io.dcloud.uniplugin.safesave;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmSafeSaveFileModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, because each test gets a fresh environment and both settings must be
     * made again.
     */
    @Before
    public void giveTheDeviceExternalStorageWithoutAllFilesAccess() {
        ShadowEnvironment.addExternalDir("sdcard");
        allFilesAccess(AppOpsManager.MODE_ERRORED);
    }

    /**
     * Sets the app-op behind all-files access for this app's uid and package; MODE_ALLOWED grants
     * it and MODE_ERRORED refuses it.
     */
    private void allFilesAccess(int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode("android:manage_external_storage", app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private static JSONObject last(UniSDKHost host) {
        return (JSONObject) host.payloads.get(host.payloads.size() - 1);
    }

    @Test
    public void checkStoragePermissionFromAPageAnswersOnceAllFilesAccessIsRead() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers a settings activity for the all-files intent so the package manager can
        // resolve it; the next test, which registers none, sees a permission dialog instead.
        Intent settings = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + page.getPackageName()));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, screen);
        UniSDKHost host = new UniSDKHost(page, false);
        TmSafeSaveFileModule module = host.load(new TmSafeSaveFileModule());
        host.call(module, "checkStoragePermission", null);
        // Nothing is answered while the settings screen is open.
        assertEquals(0, host.payloads.size());
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        // The screen returns cancelled while access is still errored, and the denial arrives only
        // now.
        module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("permission denied", last(host).getString("msg"));

        // Once the app-op is allowed, a new call answers success at once, without opening a
        // screen.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        host.call(module, "checkStoragePermission", null);
        assertEquals("success", last(host).getString("msg"));
    }

    @Test
    public void checkStoragePermissionWaitsForTheDialogAnswer() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKHost host = new UniSDKHost(page, false);
        TmSafeSaveFileModule module = host.load(new TmSafeSaveFileModule());
        host.call(module, "checkStoragePermission", null);
        // Five simulated seconds pass with no answer, so the module waits on the dialog and not on
        // a timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, host.payloads.size());
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // The asked permissions are granted on the shadow before the callback reports them, so the
        // grant state and the reported results agree; the two results assume the dialog asked for
        // exactly two.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        module.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("success", last(host).getString("msg"));
    }

    @Test
    public void checkStoragePermissionWithoutAPageReadsTheWriteGrant() throws Exception {
        // With only the application as context, the answer follows the WRITE_EXTERNAL_STORAGE
        // grant: denied first, then success once it is granted.
        UniSDKHost host = new UniSDKHost(app, false);
        TmSafeSaveFileModule module = host.load(new TmSafeSaveFileModule());
        host.call(module, "checkStoragePermission", null);
        assertEquals("permission denied", last(host).getString("msg"));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.call(module, "checkStoragePermission", null);
        assertEquals("success", last(host).getString("msg"));
    }

    @Test
    public void savedValueIsReadBackFromThePublicFileAlone() throws Exception {
        UniSDKHost host = new UniSDKHost(app, false);
        TmSafeSaveFileModule module = host.load(new TmSafeSaveFileModule());
        host.call(module, "saveSafeFile", "{\"key\":\"k\",\"value\":\"v\"}");
        // Code 1 marks a successful save.
        assertEquals(1, (int) last(host).getInteger("code"));
        host.call(module, "getSafeFile", "{\"key\":\"k\"}");
        assertEquals("v", last(host).getString("data"));

        // Removing the private copy leaves only the public file holding the value.
        SecureStorageManager.getInstance(app).deleteData("k");
        // A new module instance reads with no state carried over from the save.
        host.call(host.load(new TmSafeSaveFileModule()), "getSafeFile", "{\"key\":\"k\"}");
        assertEquals("v", last(host).getString("data"));
        // That read has put the value back into private storage.
        assertEquals("v", SecureStorageManager.getInstance(app).getEncryptedData("k"));

        host.call(module, "getSafeFile", "{\"key\":\"unknown\"}");
        // An unknown key in either store is answered with a not-found message.
        assertEquals("data not found", last(host).getString("msg"));
    }

    @Test
    public void backupAgentIsRegistered() {
        // The manifest must name BackupAgent as the app's backup agent.
        assertEquals(BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
    }
}
