/*
 * Checks a fixed, ordered set of permissions for one activity, requests only the ones not yet
 * held, and reports the outcome through two listener callbacks. A caller builds it with a factory
 * method, sets both listeners, calls requestPermission and then forwards the activity's permission
 * result to onRequestPermissionsResult. Both listeners must be set first, because either one is
 * called without a null check. The granted listener may fire at once, inside requestPermission,
 * when nothing is missing. LinkedHashMap keeps insertion order, so the denied map and the getDesc
 * text list permissions in the order the factory added them.
 */
package io.dcloud.uniplugin.navi.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks Android for a fixed set of permissions through an activity and reports granted, or the
 * denied ones with their hint texts.
 */
public class PermissionUtil {
    private final Activity mActivity;
    /**
     * Maps each permission to the hint reported when it is denied; its keys are also the whole set
     * that requestPermission checks.
     */
    private final Map<String, String> mPermissionHints;
    private OnPermissionGranted mOnPermissionGranted;
    private OnPermissionDenied mOnPermissionDenied;

    private PermissionUtil(Activity activity, Map<String, String> permissionHints) {
        mActivity = activity;
        mPermissionHints = permissionHints;
    }

    /**
     * Foreground location: fine, then coarse.
     */
    public static PermissionUtil createForLocation(Activity activity) {
        Map<String, String> hints = new LinkedHashMap<>();
        hints.put(Manifest.permission.ACCESS_FINE_LOCATION, "精确定位");
        hints.put(Manifest.permission.ACCESS_COARSE_LOCATION, "大致定位");
        return new PermissionUtil(activity, hints);
    }

    /**
     * Background location on its own, asked for separately from the foreground pair.
     */
    public static PermissionUtil createForBackgroundLocation(Activity activity) {
        Map<String, String> hints = new LinkedHashMap<>();
        hints.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, "后台定位");
        return new PermissionUtil(activity, hints);
    }

    /**
     * True from API 29, Android 10, upward.
     */
    public static boolean isAndroid10Above() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public void setOnPermissionGranted(OnPermissionGranted onPermissionGranted) {
        mOnPermissionGranted = onPermissionGranted;
    }

    public void setOnPermissionDenied(OnPermissionDenied onPermissionDenied) {
        mOnPermissionDenied = onPermissionDenied;
    }

    /**
     * The request code is passed through to the activity's result callback unchanged, so the
     * caller can match it there.
     */
    public void requestPermission(int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissionHints.keySet()) {
            // Permissions already held are left out, so the system dialog shows only the rest.
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With everything held, success is reported synchronously and the system is never asked;
        // otherwise the answer comes later through onRequestPermissionsResult.
        if (missing.isEmpty()) {
            mOnPermissionGranted.onPermissionGranted();
        } else {
            mActivity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * The settings-button flag is set when a denied permission may no longer be asked for, so
     * only the system settings can grant it.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        Map<String, String> denied = new LinkedHashMap<>();
        boolean enableSettingsButton = false;
        // grantResults is indexed in step with permissions; for example, fine denied and coarse
        // granted gives a denied map holding only the fine entry.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A permission that is not in the hint map gets a null hint.
                denied.put(permissions[i], mPermissionHints.get(permissions[i]));
                // After a denial, false here means the system will not show the dialog again; one
                // such permission among the denied ones is enough to set the flag.
                enableSettingsButton |= !mActivity.shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            mOnPermissionGranted.onPermissionGranted();
        } else {
            mOnPermissionDenied.onPermissionDenied(denied, enableSettingsButton);
        }
    }

    public String getDesc(Map<String, String> deniedPermissionHintMap) {
        // Joins the hints in map order, separated by the list mark, between a fixed prefix and
        // suffix; the foreground pair yields both hints in insertion order.
        return "需要" + String.join("、", deniedPermissionHintMap.values()) + "权限";
    }

    public interface OnPermissionGranted {
        void onPermissionGranted();
    }

    public interface OnPermissionDenied {
        void onPermissionDenied(Map<String, String> deniedPermissionHintMap, boolean enableSettingsButton);
    }
}
