/*
 * Tests NotificationHidingService against a shadow NotificationListenerService that keeps snoozed
 * notifications out of the active list until their snooze runs out on elapsedRealtime. Each test
 * stores an app-blocking lockout or a setting in the multi-process preferences, creates the
 * service, and gives it a posted notification or a playing media session. Results are read back as
 * which notifications are active or snoozed, the transport action sent to a media controller, and
 * the messages the service sends to a Messenger registered the way MonitorService registers.
 */
package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.google.gson.Gson;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every service created here gets SnoozingSystem as its NotificationListenerService shadow, so its
 * snoozes can be observed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationHidingServiceTest.SnoozingSystem.class)
public class NotificationHidingServiceTest {

    /** Test-side notification manager: a snoozed notification leaves the shade until its snooze ends. */
    @Implements(NotificationListenerService.class)
    public static class SnoozingSystem extends ShadowNotificationListenerService {
        /**
         * Snooze deadline per notification key, in elapsedRealtime milliseconds; snoozing the same
         * key again replaces the deadline, and entries are never removed, only outlived.
         */
        final Map<String, Long> snoozedUntil = new HashMap<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            // A 500 ms snooze made at elapsedRealtime 10000 holds until 10500.
            snoozedUntil.put(key, SystemClock.elapsedRealtime() + durationMs);
        }

        /**
         * Splits what the base shadow holds: with snoozed true, notifications whose deadline is
         * still ahead; with false, the rest, including those whose snooze ran out, which reappear
         * without any call.
         */
        private List<StatusBarNotification> posted(boolean snoozed) {
            List<StatusBarNotification> list = new ArrayList<>();
            for (StatusBarNotification sbn : super.getActiveNotifications(null, 0)) {
                Long until = snoozedUntil.get(sbn.getKey());
                // A deadline equal to the current time already counts as over.
                if (snoozed == (until != null && until > SystemClock.elapsedRealtime()))
                    list.add(sbn);
            }
            return list;
        }

        @Override
        @Implementation
        protected StatusBarNotification[] getActiveNotifications(String[] keys, int trim) {
            return posted(false).toArray(new StatusBarNotification[0]);
        }

        @Implementation
        protected StatusBarNotification[] getSnoozedNotifications() {
            return posted(true).toArray(new StatusBarNotification[0]);
        }
    }

    private Context context;
    /**
     * Copies of every message the service sends to the registered Messenger, in arrival order.
     */
    private final List<Message> toMonitor = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Lists NotificationHidingService in the enabled_notification_listeners secure setting,
        // where Android keeps the enabled listeners.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationHidingService.class).flattenToString());
    }

    private void storeLockout(String blockedApp, boolean hideNotifications, boolean stopPlayback) {
        // By default the lockout ends one hour from now.
        storeLockout(blockedApp, hideNotifications, stopPlayback, 1);
    }

    /** A lockout of the one app that began two hours ago and ends hoursToEnd hours from now. */
    private void storeLockout(String blockedApp, boolean hideNotifications, boolean stopPlayback, int hoursToEnd) {
        Lockout lockout = new Lockout(Lockout.TYPE_SCHEDULED, Lockout.LOCKOUT_MODE_BLOCK_APPS);
        lockout.setEnabled(true);
        // 7200000 ms is two hours; with hoursToEnd -1 the end falls an hour in the past, so the
        // lockout is over.
        lockout.setStartTime(System.currentTimeMillis() - 7200000L, false);
        lockout.setEndTime(System.currentTimeMillis() + hoursToEnd * 3600000L, false);
        lockout.setAppListToBlock(new AppList("", Collections.singletonList(new AppListItem(blockedApp, "", true))));
        lockout.setHideNotifications(hideNotifications);
        lockout.setStopBackgroundPlayback(stopPlayback);
        // Overwrites every stored lockout with this single one.
        new MultiProcessSharedPreferences(context).createEditor("Test")
                .putString("lockoutPeriods", new Gson().toJson(Collections.singletonList(lockout))).commit();
    }

    /** Binds as MonitorService does and registers a Messenger standing in for MonitorService's own. */
    private void bindAsMonitorService(NotificationHidingService service) throws Exception {
        Messenger nhs = new Messenger(service.onBind(new Intent(context, NotificationHidingService.class).setAction("LockMeOut.MonitorService")));
        // What 1 carries the reply Messenger in replyTo, to which the service sends its later
        // messages.
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the Looper recycles the original once
                // handleMessage returns.
                toMonitor.add(Message.obtain(msg));
            }
        });
        nhs.send(register);
        // Idling delivers the registration, and any messages the service sends back, before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean contains(StatusBarNotification[] notifications, String key) {
        for (StatusBarNotification sbn : notifications)
            if (sbn.getKey().equals(key))
                return true;
        return false;
    }

    @Test
    public void notificationOfAppBlockedWithHideNotificationsIsSnoozedAndComesBackWhenTheLockoutEnds() {
        storeLockout("com.example.chat", true, false);
        // Only create is run; onListenerConnected is called by hand, as the system would after
        // connecting the listener.
        NotificationHidingService service = Robolectric.buildService(NotificationHidingService.class).create().get();
        service.onListenerConnected();
        SnoozingSystem system = Shadow.extract(service);

        String key = system.addActiveNotification("com.example.chat", 7, new Notification.Builder(context, "chat").setContentTitle("New message").build());
        // The one active notification is handed to the service as if just posted; it is snoozed,
        // moving it from the active to the snoozed list.
        service.onNotificationPosted(service.getActiveNotifications()[0]);
        assertFalse(contains(service.getActiveNotifications(), key));
        assertTrue(contains(service.getSnoozedNotifications(), key));

        // The lockout ends: the stored lockout now lies in the past, and the notification is
        // snoozed again for half a second only.
        storeLockout("com.example.chat", true, false, -1);
        // After 500 ms on the clock the short snooze has lapsed, and the notification is active
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(contains(service.getActiveNotifications(), key));
    }

    @Test
    public void mediaSessionOfBlockedAppIsPausedAndMonitorServiceToldThePackage() throws Exception {
        storeLockout("com.example.music", false, true);
        // A playing session owned by com.example.music is registered with the media session
        // manager, where the service can find it.
        MediaController controller = new MediaController(context, new MediaSession(context, "music").getSessionToken());
        shadowOf(controller).setPackageName("com.example.music");
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);

        NotificationHidingService service = Robolectric.buildService(NotificationHidingService.class).create().get();
        // Creating and registering is enough: the session gets a pause, and exactly one message,
        // what 18, reports the package under packageName.
        bindAsMonitorService(service);

        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(controller.getTransportControls()).getLastPerformedAction());
        assertEquals(1, toMonitor.size());
        assertEquals(18, toMonitor.get(0).what);
        assertEquals("com.example.music", toMonitor.get(0).getData().getString("packageName"));
    }

    @Test
    public void notificationAboutThisAppFromSettingsIsHiddenWhileUninstallProtectionIsOn() {
        // Uninstall protection is on for this test.
        new MultiProcessSharedPreferences(context).createEditor("Test").putBoolean("passwordProtectUninstall", true).commit();
        NotificationHidingService service = Robolectric.buildService(NotificationHidingService.class).create().get();
        service.onListenerConnected();
        SnoozingSystem system = Shadow.extract(service);
        // A notification from the Settings package whose text names this app.
        String key = system.addActiveNotification("com.android.settings", 3,
                new Notification.Builder(context, "settings").setContentText("Lock Me Out can no longer lock the screen").build());

        // Premium is off under Robolectric: the notification stays until the premium state comes on.
        service.onNotificationPosted(service.getActiveNotifications()[0]);
        assertTrue(contains(service.getActiveNotifications(), key));
        // The broadcast is limited to this app's package; once the looper idles with areP true,
        // the notification has left the active list.
        context.sendBroadcast(new Intent("com.ralnora.lockmeout.are").putExtra("areP", true).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(contains(service.getActiveNotifications(), key));
    }
}
