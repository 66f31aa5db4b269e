/*
 * Starts an AMap offline map download for a city code and opens the SDK's own offline map screen.
 * downloadOfflineMap builds a new OfflineMapManager tied to the listener field, asks it to
 * download the city, and calls the JS callback only when an exception is thrown. The listener's
 * three callbacks just log, so download progress never reaches the callback. gotoOfflineMapPage
 * launches OfflineMapActivity for a result with request code 1001. Both methods overwrite mContext
 * with the context they receive.
 */
package io.dcloud.uniplugin.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class GaoDeOfflineMapClient {
    private final String TAG = GaoDeOfflineMapClient.class.getName();

    private Context mContext;
    private UniJSCallback mCallback;

    /**
     * 下载离线地图数据包，参数：cityCode:城市adcode 
     */
    public void downloadOfflineMap(Context context, JSONObject options, UniJSCallback callback) {
        this.mContext = context;
        this.mCallback = callback;

        String cityCode = options.getString("cityCode");

        // Failures while creating the manager or starting the download are printed and sent to
        // mCallback as code 0 with the reason, not rethrown.
        try {
            // A fresh manager is made on every call, so each download request gets its own manager
            // instance.
            OfflineMapManager amapManager = new OfflineMapManager(context, mOfflineMapDownloadListener);
            amapManager.downloadByCityCode(cityCode);
            amapManager.getDownloadOfflineMapCityList();
            amapManager.getDownloadOfflineMapProvinceList();
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                JSONObject res = new JSONObject();
                res.put("code", 0);
                res.put("msg", e.getMessage());
                mCallback.invoke(res);
            }
        }

        Log.e(TAG, "downloadOfflineMap: ");
    }

    public void gotoOfflineMapPage(Context context) {
        this.mContext = context;

        // A non-Activity or null context does nothing and reports nothing, since
        // startActivityForResult needs an Activity.
        if (context != null && context instanceof Activity) {
            Intent mapIntent = new Intent(mContext, OfflineMapActivity.class);
            ((Activity)mContext).startActivityForResult(mapIntent, 1001);
        }
    }

    /**
     * Built by a field initializer when the client is constructed, so it already exists when
     * downloadOfflineMap passes it to the manager.
     */
    OfflineMapManager.OfflineMapDownloadListener mOfflineMapDownloadListener = new OfflineMapManager.OfflineMapDownloadListener() {
        @Override
        public void onDownload(int i, int i1, String s) {
            Log.e(TAG, "onDownload: ");
        }

        @Override
        public void onCheckUpdate(boolean b, String s) {
            Log.e(TAG, "onCheckUpdate: ");
        }

        @Override
        public void onRemove(boolean b, String s, String s1) {
            Log.e(TAG, "onRemove: ");
        }
    };


}
