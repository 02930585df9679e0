/*
 * Checks push notifications with a local GameServer running. The title screen, reached through
 * SplashActivity, creates the notification channel and asks for a token. MyFcmListenerService
 * turns data messages into notifications and sends new tokens for registration. The service is
 * driven directly through onMessageReceived and onNewToken, and results are read from the shadow
 * notification manager, the log and the preferences cleared in setUp.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import gameserver.GameServer;

/** Push: the title screen makes the channel and asks for a token; the messaging service registers tokens and shows messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        GameServer.start();
    }

    @Test
    public void titleScreenMakesTheChannelAndAMessageShowsANotificationOpeningTheStart() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // TopActivity is built from the intent the splash screen started, so it receives whatever
        // the splash passes.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Idling runs posted work, so the channel exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id "channelId" must match the one the notification later carries.
        NotificationChannel channel = manager.getNotificationChannel("channelId");
        assertEquals("お知らせ", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        // the stand-in's getToken fails (no push service here): nothing is registered
        assertFalse(TestSupport.prefs(top).contains("oldregId"));

        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "稲が実りました")));
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "商人が来ました")));
        ShadowNotificationManager shadow = shadowOf(manager);
        // Two messages leave a single notification showing the second text, so each message
        // replaces the previous one.
        assertEquals(1, shadow.size());
        Notification notification = shadow.getNotification(0);
        assertEquals("channelId", notification.getChannelId());
        assertEquals(top.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("商人が来ました", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A tap opens SplashActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears any screens above
        // an existing splash screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aNewTokenIsSentAndAFailedRegistrationKeepsTheStoredOne() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored token and unRegCheck are set beforehand, so the test can see they survive a
        // failed send.
        TestSupport.prefs(context).edit().putString("oldregId", "old-token").putString("unRegCheck", "1").commit();
        // the registration host is an outside one, unreachable here: the code catches the failure
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("new-token");
        // The log shows the POST was attempted; because it failed, oldregId stays "old-token" and
        // unRegCheck stays "1" instead of taking the new token.
        assertEquals("regId POST!", ShadowLog.getLogsForTag("regId").get(0).msg);
        assertEquals("old-token", TestSupport.prefs(context).getString("oldregId", ""));
        assertEquals("1", TestSupport.prefs(context).getString("unRegCheck", ""));
    }
}
