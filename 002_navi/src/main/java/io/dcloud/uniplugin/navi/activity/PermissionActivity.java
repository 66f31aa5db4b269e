/*
 * Asks the user for foreground or background location permission and reports the outcome to a JS
 * callback as an onLocationAuthStatusUpdate event. startPermissionActivity stores the callback and
 * permission type in static fields and then launches this activity. onCreate reads the type and
 * sets up a PermissionUtil with a matching granted and denied listener. When the system returns
 * the result, it is forwarded to that PermissionUtil, which calls one of the four listeners; each
 * listener sends an event and finishes the activity. startPermissionActivity must run before the
 * activity starts so the static fields are set.
 */
package io.dcloud.uniplugin.navi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.navi.util.PermissionUtil;

import java.util.Map;

public class PermissionActivity extends Activity {
    private static final int REQUEST_LOC_CODE = 1001;
    private static final int REQUEST_LOC_BACKGROUND = 1002;

    private PermissionUtil mPermissionUtil;
    /**
     * Static so the callback set before startActivity is visible to the new activity instance; a
     * second start replaces the first callback.
     */
    private static UniJSCallback mCallback;

    /**
     * Defaults to location; only the exact string location picks the foreground request, and any
     * other value picks background.
     */
    private static String mPermissionType = "location";

    public static void startPermissionActivity(Context context, String permissionType, UniJSCallback callback) {
        // The callback is stored even when no activity is launched, though nothing is then
        // reported to it.
        mCallback = callback;
        if (context != null && context instanceof Activity) {
            Intent intent = new Intent(context, PermissionActivity.class);
            mPermissionType = permissionType;
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses equals on the stored type, so a null permissionType passed to
        // startPermissionActivity throws a NullPointerException here.
        if (mPermissionType.equals("location")) {
            requestLocPermission();
        } else {
            requestLocBackgroundPermission();
        }
    }

    /**
     * 请求定位权限
     */
    private void requestLocPermission() {
        mPermissionUtil = PermissionUtil.createForLocation(this);
        mPermissionUtil.setOnPermissionDenied(locPermissionDeniedListener);
        mPermissionUtil.setOnPermissionGranted(locPermissionGrantedListener);
        mPermissionUtil.requestPermission(REQUEST_LOC_CODE);
    }

    /**
     * 请求后台定位权限
     */
    private void requestLocBackgroundPermission() {
        mPermissionUtil = PermissionUtil.createForBackgroundLocation(this);
        mPermissionUtil.setOnPermissionDenied(locBackgroudPermissionDeniedListener);
        mPermissionUtil.setOnPermissionGranted(locBackgroudPermissionGrantedListener);
        mPermissionUtil.requestPermission(REQUEST_LOC_BACKGROUND);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both codes are forwarded the same way; results with any other request code are not
        // forwarded.
        if (requestCode == REQUEST_LOC_CODE) {
            mPermissionUtil.onRequestPermissionsResult(permissions, grantResults);
        } else if (requestCode == REQUEST_LOC_BACKGROUND) {
            mPermissionUtil.onRequestPermissionsResult(permissions, grantResults);
        }
        // Runs for every result, so the activity also closes when mCallback is null and no
        // listener reports.
        finish();
    }

    private final PermissionUtil.OnPermissionGranted locPermissionGrantedListener = new PermissionUtil.OnPermissionGranted() {
        @Override
        public void onPermissionGranted() {
            if (null != mCallback) {
                int needBackgroundLocation = 0;
                // needBackgroundLocation becomes 1 when isAndroid10Above is true and stays 0
                // otherwise.
                if (PermissionUtil.isAndroid10Above()) {
                    needBackgroundLocation = 1;
                }
                // The true argument makes fastjson keep keys in insertion order, so event is
                // always the first key in the payload.
                JSONObject locListenerData = new JSONObject(true);
                locListenerData.put("event", "onLocationAuthStatusUpdate");
                locListenerData.put("status", "locPermissionGranted");
                // locationStatus is the string 1 on grant and 2 on denial; count is the string 0
                // here but an integer in the denied payloads.
                locListenerData.put("locationStatus", "1");
                locListenerData.put("count", "0");
                locListenerData.put("needBackgroundLocation", needBackgroundLocation);
                locListenerData.put("desc", "");
                mCallback.invokeAndKeepAlive(locListenerData);
                finish();
            }
        }
    };

    private final PermissionUtil.OnPermissionGranted locBackgroudPermissionGrantedListener = new PermissionUtil.OnPermissionGranted() {
        @Override
        public void onPermissionGranted() {
            if (null != mCallback) {
                JSONObject locListenerData = new JSONObject(true);
                locListenerData.put("event", "onLocationAuthStatusUpdate");
                // Unlike the foreground grant, this payload carries no needBackgroundLocation key.
                locListenerData.put("status", "locBackgroudPermissionGranted");
                locListenerData.put("locationStatus", "1");
                locListenerData.put("count", "0");
                locListenerData.put("desc", "");
                mCallback.invokeAndKeepAlive(locListenerData);
                finish();
            }
        }
    };

    private final PermissionUtil.OnPermissionDenied locPermissionDeniedListener = new PermissionUtil.OnPermissionDenied() {
        @Override
        public void onPermissionDenied(Map<String, String> deniedPermissionHintMap,
                boolean enableSettingsButton) {
            if (null != mCallback) {
                // The description is built by PermissionUtil.getDesc from the denied permission to
                // hint map.
                String desc = mPermissionUtil.getDesc(deniedPermissionHintMap);
                JSONObject locListenerData = new JSONObject(true);
                locListenerData.put("event", "onLocationAuthStatusUpdate");
                locListenerData.put("status", "locPermissionDenied");
                locListenerData.put("locationStatus", "2");
                // For example, two denied permissions give count 2, and list holds both entries as
                // a JSON object.
                locListenerData.put("count", deniedPermissionHintMap.size());
                locListenerData.put("list", JSON.toJSON(deniedPermissionHintMap));
                locListenerData.put("desc", desc);
                mCallback.invokeAndKeepAlive(locListenerData);
                finish();
            }
        }
    };

    private final PermissionUtil.OnPermissionDenied locBackgroudPermissionDeniedListener = new PermissionUtil.OnPermissionDenied() {
        @Override
        public void onPermissionDenied(Map<String, String> deniedPermissionHintMap,
                boolean enableSettingsButton) {
            if (null != mCallback) {
                String desc = mPermissionUtil.getDesc(deniedPermissionHintMap);
                JSONObject locListenerData = new JSONObject(true);
                locListenerData.put("event", "onLocationAuthStatusUpdate");
                locListenerData.put("status", "locBackgroudPermissionDenied");
                locListenerData.put("locationStatus", "2");
                locListenerData.put("count", deniedPermissionHintMap.size());
                locListenerData.put("list", JSON.toJSON(deniedPermissionHintMap));
                locListenerData.put("desc", desc);
                mCallback.invokeAndKeepAlive(locListenerData);
                finish();
            }
        }
    };

    /**
     * Finishes only while isActivityEnable is true; the listeners call finish directly instead.
     */
    private void finishSelf() {
        if (isActivityEnable()) {
            finish();
        }
    }

    /**
     * True only while the activity is neither destroyed nor finishing.
     */
    public boolean isActivityEnable() {
        return !isDestroyed() && !isFinishing();
    }
}
