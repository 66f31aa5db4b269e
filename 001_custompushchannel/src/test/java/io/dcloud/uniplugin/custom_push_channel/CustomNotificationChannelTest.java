/*
 * Robolectric tests that drive the channel module through the UniSDKHost harness with JSON option
 * strings, then check the outcome against the framework NotificationManager rather than against
 * the module itself. The create helper supplies one full set of settings, so every test that needs
 * a channel shares the same name, importance, visibility and sound choices. Payload assertions
 * read what the module's callbacks were given, in order of arrival.
 */
package io.dcloud.uniplugin.custom_push_channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.RingtoneManager;

import io.dcloud.feature.uniapp.common.UniSDKHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomNotificationChannelTest {
    /**
     * JUnit builds a new instance of this class for each test method, so host, module and manager
     * are fresh every time, and Robolectric gives each test its own application.
     */
    private final UniSDKHost host = new UniSDKHost(RuntimeEnvironment.getApplication(), false);
    private final CustomNotificationChannel module = host.load(new CustomNotificationChannel());
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    /**
     * The sound name matches no sound, and the first test expects the default notification sound
     * in its place; importance 4 and lockscreenVisibility 1 come back as IMPORTANCE_HIGH and
     * VISIBILITY_PUBLIC.
     */
    private void create(String id) throws Exception {
        host.call(module, "setCustomPushChannel", "{\"channelId\":\"" + id + "\",\"channelDesc\":\"News\",\"enableLights\":true,"
                + "\"enableVibration\":true,\"importance\":4,\"lockscreenVisibility\":1,\"soundName\":\"no_such_sound\"}");
    }

    @Test
    public void setCustomPushChannelCreatesTheChannelWithItsSettings() throws Exception {
        create("news");
        NotificationChannel channel = nm.getNotificationChannel("news");
        assertEquals("News", channel.getName());
        assertTrue(channel.shouldShowLights());
        assertTrue(channel.shouldVibrate());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        // An empty payload list shows that a successful create answers no callback at all.
        assertTrue(host.payloads.isEmpty());
    }

    @Test
    public void setCustomPushChannelWithoutDescriptionIsRefused() throws Exception {
        // A blank channelDesc counts as missing input, the same as an absent one.
        host.call(module, "setCustomPushChannel", "{\"channelId\":\"news\",\"channelDesc\":\"\"}");
        // The first payload carries the error text, and no channel is left behind.
        assertEquals("缺少必填项", ((Map<?, ?>) host.payloads.get(0)).get("error"));
        assertNull(nm.getNotificationChannel("news"));
    }

    @Test
    public void testNotificationPostsOnTheChannel() throws Exception {
        create("news");
        host.call(module, "testNotification", "{\"channelId\":\"news\"}");
        // Index 0 is the first notification the shadow recorded; its small icon must be the
        // plug-in's own mipmap resource.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("news", notification.getChannelId());
        assertEquals(R.mipmap.dctestpush, notification.getSmallIcon().getResId());
    }

    @Test
    public void deleteChannelRemovesOnlyAKnownChannel() throws Exception {
        create("news");
        create("ads");
        // deleteChannel takes a bare id, not JSON; an id that names no channel leaves both
        // channels in place.
        host.call(module, "deleteChannel", "unknown");
        assertEquals(2, nm.getNotificationChannels().size());
        host.call(module, "deleteChannel", "ads");
        assertNull(nm.getNotificationChannel("ads"));
        assertEquals(1, nm.getNotificationChannels().size());
    }

    @Test
    public void getAllChannelsListsTheCreatedChannels() throws Exception {
        create("news");
        host.call(module, "getAllChannels", null);
        List<?> channels = (List<?>) ((Map<?, ?>) host.payloads.get(0)).get("channels");
        assertEquals(1, channels.size());
        // The list holds channel objects whose toString shows the id field, so the check matches
        // on that text.
        assertTrue(channels.get(0).toString().contains("mId='news'"));
    }
}
