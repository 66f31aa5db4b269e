/*
 * Robolectric tests for the navi module's JS methods, each run against a real page activity so the
 * activities the module starts can be read back from that page's shadow. The permission tests
 * follow the real sequence: the JS call, the PermissionActivity start, and the screen built from
 * that intent. Either the permissions are granted beforehand, so the screen answers during setup,
 * or a denial is fed into its result callback. Each test then checks the JSON that the callback
 * received.
 */
package io.dcloud.uniplugin.navi;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.offlinemap.OfflineMapActivity;

import io.dcloud.feature.uniapp.common.UniSDKHost;
import io.dcloud.uniplugin.navi.activity.PermissionActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NaviModuleTest {
    /**
     * The page is the context the host hands the module, so starts made by the module land on this
     * page's shadow.
     */
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final UniSDKHost host = new UniSDKHost(page, false);
    private final NaviModule module = host.load(new NaviModule());

    /** Asks for the permission from JS; Android then shows the screen that was started. */
    private PermissionActivity request(String type) throws Exception {
        host.call(module, "requestPermission", type);
        // Only the next started intent is taken, so requestPermission is expected to start exactly
        // one activity.
        Intent intent = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    private JSONObject deny(PermissionActivity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Denies every permission the screen asked for in a single result call, reusing its
        // request code.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The screen is required to finish once it has reported.
        assertTrue(screen.isFinishing());
        // Only the first payload is read, since one denial should produce one callback.
        return (JSONObject) host.payloads.get(0);
    }

    @Test
    public void locationGrantedAsksForBackgroundNext() throws Exception {
        // With both foreground permissions granted before the screen starts, it reports without
        // any request being answered here.
        shadowOf(page.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        request("location");
        JSONObject payload = (JSONObject) host.payloads.get(0);
        assertEquals("locPermissionGranted", payload.getString("status"));
        // A foreground grant also tells JS that background location is still to be asked for, as 1
        // in needBackgroundLocation.
        assertEquals(1, (int) payload.getInteger("needBackgroundLocation"));
    }

    @Test
    public void locationDeniedListsEachPermission() throws Exception {
        JSONObject payload = deny(request("location"));
        assertEquals("locPermissionDenied", payload.getString("status"));
        // count and list describe the denied permissions: two entries for the foreground pair,
        // each keyed by permission name with its hint as the value.
        assertEquals(2, (int) payload.getInteger("count"));
        assertEquals("精确定位", payload.getJSONObject("list").getString(ACCESS_FINE_LOCATION));
        // desc has the form PermissionUtil.getDesc builds, with the hints in the order the
        // foreground factory adds them.
        assertEquals("需要精确定位、大致定位权限", payload.getString("desc"));
    }

    @Test
    public void backgroundLocationGranted() throws Exception {
        // Only the background permission is granted, which is all the background request checks.
        shadowOf(page.getApplication()).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        request("background");
        assertEquals("locBackgroudPermissionGranted", ((JSONObject) host.payloads.get(0)).getString("status"));
    }

    @Test
    public void backgroundLocationDenied() throws Exception {
        JSONObject payload = deny(request("background"));
        assertEquals("locBackgroudPermissionDenied", payload.getString("status"));
        assertEquals("需要后台定位权限", payload.getString("desc"));
    }

    @Test
    public void gotoOfflineMapPageStartsTheMapScreenForResult() throws Exception {
        host.call(module, "gotoOfflineMapPage", null);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The offline map screen must be started for a result, with request code 1001.
        assertEquals(OfflineMapActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1001, started.requestCode);
    }

    /** The map server is not reachable here: a started download reports back, failing, to the listener. */
    @Test
    public void downloadOfflineMapStartsTheCityDownload() throws Exception {
        // cityCode is the only option passed.
        host.call(module, "downloadOfflineMap", "{\"cityCode\":\"010\"}");
        String tag = GaoDeOfflineMapClient.class.getName();
        // Polls up to 200 times, 100 ms apart, about 20 seconds in all; sleeping gives the
        // download's own threads time, and idling runs callbacks posted to the main looper; it
        // stops as soon as the client's log tag shows an onDownload line.
        for (int i = 0; i < 200 && !ShadowLog.getLogsForTag(tag).toString().contains("onDownload"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if no such line appeared within the limit.
        assertTrue(ShadowLog.getLogsForTag(tag).toString().contains("onDownload"));
    }
}
