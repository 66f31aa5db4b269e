package io.dcloud.uniplugin.navi;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.navi.activity.PermissionActivity;

/**
 * JS entry of the navi plug-in: offline maps and the location permission screen.
 */
public class NaviModule extends UniModule {
    private final GaoDeOfflineMapClient mOfflineMapClient = new GaoDeOfflineMapClient();

    @UniJSMethod(uiThread = true)
    public void downloadOfflineMap(JSONObject options, UniJSCallback callback) {
        mOfflineMapClient.downloadOfflineMap(mUniSDKInstance.getContext(), options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void gotoOfflineMapPage() {
        mOfflineMapClient.gotoOfflineMapPage(mUniSDKInstance.getContext());
    }

    /**
     * type "location" asks for foreground location, any other value for background location.
     */
    @UniJSMethod(uiThread = true)
    public void requestPermission(String type, UniJSCallback callback) {
        PermissionActivity.startPermissionActivity(mUniSDKInstance.getContext(), type, callback);
    }
}
