package io.dcloud.uniplugin.safesave;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TmSafeSaveFileModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject last(UniSDKHost host) {
        return (JSONObject) host.payloads.get(host.payloads.size() - 1);
    }

    @Test
    public void checkStoragePermissionFromAPageOpensAllFilesAccess() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKHost host = new UniSDKHost(page, false);
        host.call(host.load(new TmSafeSaveFileModule()), "checkStoragePermission", null);
        assertEquals(1, (int) last(host).getInteger("code"));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        assertEquals(100, started.requestCode);
    }

    @Test
    public void checkStoragePermissionWithoutAPageReadsTheWriteGrant() throws Exception {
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
        assertEquals(1, (int) last(host).getInteger("code"));
        host.call(module, "getSafeFile", "{\"key\":\"k\"}");
        assertEquals("v", last(host).getString("data"));

        SecureStorageManager.getInstance(app).deleteData("k");
        host.call(host.load(new TmSafeSaveFileModule()), "getSafeFile", "{\"key\":\"k\"}");
        assertEquals("v", last(host).getString("data"));
        assertEquals("v", SecureStorageManager.getInstance(app).getEncryptedData("k"));

        host.call(module, "getSafeFile", "{\"key\":\"unknown\"}");
        assertEquals("data not found", last(host).getString("msg"));
    }

    @Test
    public void backupAgentIsRegistered() {
        assertEquals(BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
    }
}
