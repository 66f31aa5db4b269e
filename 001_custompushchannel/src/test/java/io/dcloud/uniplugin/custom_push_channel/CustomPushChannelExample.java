package io.dcloud.uniplugin.custom_push_channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Looper;

import io.dcloud.feature.uniapp.common.UniSDKHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part, calls each method of -Dmethod (comma-separated) with
 * -Doptions, prints every callback payload and then the app's channels and posted notifications,
 * as setCustomPushChannel answers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPushChannelExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKHost host = new UniSDKHost(activity, true);
        CustomNotificationChannel module = host.load(new CustomNotificationChannel());
        for (String method : System.getProperty("method").split(",")) {
            host.call(module, method, System.getProperty("options"));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        System.out.println("channels: " + nm.getNotificationChannels());
        System.out.println("notifications: " + shadowOf(nm).getAllNotifications());
    }
}
