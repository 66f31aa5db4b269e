/*
 * Exposes Android notification-channel management to uni-app JavaScript as a module.
 * setCustomPushChannel reads a JSON options object, turns an optional raw sound resource into a
 * URI and registers a channel through the system NotificationManager. testNotification posts a
 * sample notification on a given channel, deleteChannel removes a channel, and getAllChannels
 * returns the registered channels to a callback. Each channel operation runs only on Android 8.0
 * (API 26) and above, and the methods share no state beyond the SDK instance's context.
 */
package io.dcloud.uniplugin.custom_push_channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomNotificationChannel extends UniModule {
    @UniJSMethod(uiThread = true)
    public void setCustomPushChannel(JSONObject options, final UniJSCallback jsCallback) {
        // fastjson returns null for a missing key; only channelId and channelDesc are required,
        // and every other option may be left out.
        String soundResName = options.getString("soundName");
        String channelId = options.getString("channelId");
        //渠道描述
        String channelDesc = options.getString("channelDesc");
        // 如果渠道号和描述有一个为空，则回调错误
        if (PdrUtil.isEmpty(channelId) || PdrUtil.isEmpty(channelDesc)) {
            // This error map is the only result this method sends to the callback.
            Map<String, Object> params = new HashMap<>();
            params.put("error", "缺少必填项");
            jsCallback.invoke(params);
            return;
        }
        // Zero means no custom sound, both when soundName is absent and when the lookup finds no
        // resource id.
        int customAudioId = 0;
        if (soundResName != null) {
            customAudioId = AndroidResources.getIdentifier(soundResName, "raw");
        }
        String uriStr = "";
        // 获取raw资源里的铃声
        if (customAudioId != 0) {
            //通知系统声音获取方式之一，内容来自app内部的raw文件夹
            uriStr = android.content.ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mUniSDKInstance.getContext().getPackageName() + "/raw/" + customAudioId;
        }
        // Boxed types keep null for an absent key, so each setting below is applied only when the
        // caller supplied it.
        Boolean enableLights = options.getBoolean("enableLights");
        Boolean enableVibration = options.getBoolean("enableVibration");

        Integer importance = options.getInteger("importance");
        Integer lockscreenVisibility = options.getInteger("lockscreenVisibility");



        // 只对Android8.0以上生效
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //获取通知管理者
            NotificationManager nm = (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                //创建通知渠道
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDesc, NotificationManager.IMPORTANCE_DEFAULT);

                // 设置铃声
                if (!TextUtils.isEmpty(uriStr)) {
                    notificationChannel.setSound(Uri.parse(uriStr), null);
                } else {
                    // 使用系统默认铃声
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    notificationChannel.setSound(uri, null);
                }

                // 闪光灯
                if (enableLights != null) {
                    notificationChannel.enableLights(enableLights);
                }
                // 设置震动
                if (enableVibration != null) {
                    notificationChannel.enableVibration(enableVibration);
                }
                // 设置重要等级
                if (importance != null) {
                    // Overrides the IMPORTANCE_DEFAULT passed to the constructor; the integer is
                    // passed straight through, so it should be one of the
                    // NotificationManager.IMPORTANCE_* constants.
                    notificationChannel.setImportance(importance);
                }
                if (lockscreenVisibility != null) {
                    notificationChannel.setLockscreenVisibility(lockscreenVisibility);
                }
                // If a channel with this id already exists, Android keeps its earlier sound,
                // vibration and importance, so new values for those take effect only after the
                // channel is deleted and created again.
                nm.createNotificationChannel(notificationChannel);
            }
        }

    }

    @UniJSMethod()
    public void testNotification(JSONObject options) {
        String channel_id = options.getString("channelId");
        // Both a non-empty id and API 26 are needed, because the Builder constructor that takes a
        // channel id exists only from that level.
        if (channel_id != null && !"".equals(channel_id) && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(mUniSDKInstance.getContext(), channel_id);
            builder.setSmallIcon(R.mipmap.dctestpush);
            builder.setContentTitle("test notification");
            builder.setContentText("halo every one");
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            NotificationManager nm = (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each test notification replace the previous one instead of
            // stacking.
            nm.notify(0, notification);
        }
    }


    @UniJSMethod(uiThread = true)
    public void deleteChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An empty id returns without reporting any error to JavaScript.
            if (PdrUtil.isEmpty(channelId)) {
                return;
            }
            NotificationManager nm = (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = nm.getNotificationChannel(channelId);
            if (notificationChannel != null) {
                // Looking the channel up first skips the delete for an id that was never
                // registered.
                nm.deleteNotificationChannel(notificationChannel.getId());
            }
        }
    }


    @UniJSMethod(uiThread = true)
    public void getAllChannels(final UniJSCallback jsCallback) {
        Map<String, Object> params = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            List<String> channels = new ArrayList<String>();
            for (NotificationChannel notificationChannel: nm.getNotificationChannels()) {
                // Each entry is the platform's toString text for the channel, not a structured
                // object.
                channels.add(notificationChannel.toString());
            }
            params.put("channels", channels);
            jsCallback.invoke(params);
        } else {
            // Below API 26 the callback receives an error key instead of a channels list.
            params.put("error", "Android8.0以上才可以使用");
            jsCallback.invoke(params);
        }
    }
}
