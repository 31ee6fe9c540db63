/*
 * Runs MonitorService under Robolectric and plays the other services' parts through Messengers
 * that record what it sends: toDas for DetectionAccessibilityService, which registers with message
 * 1, and toNhs for NotificationHidingService, which is bound in place of the real service. Tests
 * store lockouts, start the service as StartReceiver would, send numbered messages, and move the
 * clock to alarms. They check the replies, the global actions and the LockedOutActivity intents.
 * One test uses the real DetectionAccessibilityService from end to end. runToNextAlarm delivers
 * the alarm's started-service intent as a new start command, because fired alarms do not start
 * services by themselves here.
 */
package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.gson.Gson;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.ui.LockedOutActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * MonitorService with DetectionAccessibilityService (the real one, or a Messenger registered as it
 * with message 1) and NotificationHidingService (a Messenger bound in its place).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ralnora.lockmeout", "app.lockout"}, shadows = DetectionAccessibilityServiceTest.ConnectedService.class)
public class MonitorServiceMessagesTest {
    // One minute in milliseconds, used to place lockout starts and ends around now().
    private static final long MINUTE = 60 * 1000L;
    private static final String GAME = "com.example.game";
    private Application app;
    private ServiceController<MonitorService> controller;
    // Incremented on every start command, so each one gets a new start id.
    private int startId;
    private final List<Message> toDas = new ArrayList<>();
    private final List<Message> toNhs = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's wall clock is set to the real time before each test; app code in the
        // instrumented packages reads that clock.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupContentProvider(PreferencesProvider.class, app.getString(R.string.sharedprefsprovider_authorities));
    }

    private static long now() {
        // runToNextAlarm subtracts this from an alarm's trigger time, so the alarm times and these
        // lockout times are used on one time base here.
        return SystemClock.uptimeMillis();
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Lockout lockout(int mode, long start, long end) {
        Lockout lockout = new Lockout(Lockout.TYPE_ONE_TIME_SCHEDULED, mode);
        lockout.setNameLockout("Focus");
        lockout.setRepeat(false);
        lockout.setEnabled(true);
        lockout.setStartTime(start, false);
        lockout.setEndTime(end, false);
        return lockout;
    }

    private static Lockout blockingGame() {
        // A minute in, with an hour to go, so the game is blocked as soon as the service reads the
        // lockout.
        Lockout lockout = lockout(Lockout.LOCKOUT_MODE_BLOCK_APPS, now() - MINUTE, now() + 60 * MINUTE);
        lockout.setAppListToBlock(new AppList("Games", Collections.singletonList(new AppListItem(GAME, "Game", true))));
        return lockout;
    }

    private MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor prefs() {
        return new MultiProcessSharedPreferences(app).createEditor("Test");
    }

    private void store(Lockout lockout) {
        prefs().putString("lockoutPeriods", new Gson().toJson(Collections.singletonList(lockout))).commit();
    }

    /** Started as StartReceiver starts it; clients that bind it get its Messenger. */
    private MonitorService startService() {
        // The binder comes from onBind on the instance before create() runs; any client that binds
        // MonitorService afterwards, including the real accessibility service, receives it.
        controller = Robolectric.buildService(MonitorService.class, new Intent(app, MonitorService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class),
                controller.get().onBind(new Intent(app, MonitorService.class)));
        // create() and a start command, then ten milliseconds for the service's first posted work.
        controller.create().startCommand(0, ++startId);
        run(10);
        return controller.get();
    }

    private static Messenger recorder(final List<Message> into) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the original message is recycled once handleMessage returns.
                into.add(Message.obtain(msg));
            }
        });
    }

    private void send(int what, Bundle data, Messenger replyTo) throws Exception {
        Message msg = Message.obtain(null, what);
        if (data != null)
            msg.setData(data);
        msg.replyTo = replyTo;
        // Each send wraps the service's bound binder in a new Messenger; replyTo, when given, is
        // where the service answers.
        new Messenger(controller.get().onBind(new Intent())).send(msg);
        // Ten milliseconds of clock time deliver the message and the service's immediate replies
        // to the recorders.
        run(10);
    }

    /** A Messenger registers as the accessibility service does, with message 1. */
    private void registerDas() throws Exception {
        send(1, null, recorder(toDas));
    }

    private void report(String... packageNames) throws Exception {
        Bundle data = new Bundle();
        data.putStringArrayList("packageNames", new ArrayList<>(Arrays.asList(packageNames)));
        data.putBoolean("onlyForBlocking", false);
        // Message 11 is the accessibility service's foreground report; onlyForBlocking is false,
        // as in the real service's report.
        send(11, data, null);
    }

    private static List<Integer> whats(List<Message> messages) {
        List<Integer> whats = new ArrayList<>();
        for (Message msg : messages)
            whats.add(msg.what);
        return whats;
    }

    private static Message last(List<Message> messages, int what) {
        Message found = null;
        for (Message msg : messages)
            if (msg.what == what)
                found = msg;
        return found;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
    }

    private void runToNextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Advances exactly to the trigger time, so the service's work due before the alarm runs
        // first.
        run(alarm.triggerAtTime - now());
        alarms().fireAlarm(alarm);
        // The alarm is expected to have started MonitorService; its intent goes to the same
        // controller as the next start command.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        run(10);
    }

    private void assertLockedOutScreen(String action, String extra, String value) {
        // Consumes the next started activity, so back-to-back calls check successive screens.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(LockedOutActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(action, screen.getAction());
        assertEquals(value, screen.getStringExtra(extra));
    }

    @Test
    public void blockedAppReportedByTheAccessibilityServiceIsSentHomeAndItsLockedOutScreenShows() {
        store(blockingGame());
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(game);
        // The real accessibility service is connected before MonitorService starts, so it can bind
        // when the start broadcast arrives.
        DetectionAccessibilityService das = Robolectric.buildService(DetectionAccessibilityService.class).create().get();
        das.onServiceConnected();
        startService(); // its broadcast has the accessibility service bind it
        // A full second for the bind, the registration and the lockout load to finish.
        run(1000);

        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(GAME);
        root.setVisibleToUser(true);
        root.setBoundsInScreen(new Rect(0, 0, 320, 470));
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setBoundsInScreen(new Rect(0, 0, 320, 470));
        shadowOf(window).setRoot(root);
        shadowOf(das).setWindows(Collections.singletonList(window));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(GAME);
        das.onAccessibilityEvent(event);
        // Three seconds cover the service's delayed inspection, the report, and MonitorService's
        // answer.
        run(3000);

        assertTrue(shadowOf(das).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
        assertLockedOutScreen("showMessagingForBlockedApp", "blockedApp", GAME);
    }

    @Test
    public void blockedAppSharingTheScreenHasItsPictureInPictureDismissedFirst() throws Exception {
        store(blockingGame());
        startService();
        registerDas();

        // The game shares the screen with another app, so MonitorService first orders a
        // picture-in-picture dismissal (3) for the game, without going home (2).
        report("com.example.notes", GAME);
        Message pip = last(toDas, 3);
        assertEquals(GAME, pip.getData().getString("packageName"));
        assertFalse(whats(toDas).contains(2));

        // Done, but the game is still in front (split screen): it is left as a lone app would be.
        send(13, null, null);
        // After the answer 13, the last order to the accessibility service is home (2).
        assertEquals(2, (int) whats(toDas).get(whats(toDas).size() - 1));
        assertLockedOutScreen("showMessagingForBlockedApp", "blockedApp", GAME);
    }

    @Test
    public void blockedWebsiteOrPreviewPageShowsTheLockedOutScreen() throws Exception {
        startService();
        Bundle website = new Bundle();
        website.putString("blockedWebsite", "blocked.example/news");
        // Message 12 with "blockedWebsite" opens LockedOutActivity with the website action and the
        // URL as given.
        send(12, website, null);
        assertLockedOutScreen("showMessagingForBlockedWebsite", "blockedWebsite", "blocked.example/news");

        Bundle preview = new Bundle();
        preview.putBoolean("blockedPreviewPage", true);
        send(12, preview, null);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(LockedOutActivity.class.getName(), screen.getComponent().getClassName());
        // A blocked preview page opens the same activity with no action.
        assertNull(screen.getAction());
    }

    private void bindNhsInPlace() {
        // Lists NotificationHidingService as an enabled notification listener in secure settings.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationHidingService.class).flattenToString());
        // The service's bind intent, with its action, resolves to the toNhs recorder's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, NotificationHidingService.class).setAction("LockMeOut.MonitorService"),
                new ComponentName(app, NotificationHidingService.class), recorder(toNhs).getBinder());
    }

    @Test
    public void emergencyAllowanceStartAndEndAreToldToBothServices() throws Exception {
        // An emergency allowance of thirty seconds; the next alarm ends it.
        prefs().putBoolean("showEmergencyAllowance", true).putInt("emergencyAllowanceTimeSec", 30).commit();
        store(lockout(Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, now() - MINUTE, now() + 60 * MINUTE));
        bindNhsInPlace();
        startService();
        registerDas();

        send(4, null, null); // asked for on the locked-out screen
        // The start goes to both services: message 7 to the accessibility side and message 3 to
        // the notification side, each with inEmergencyAllowance true.
        assertTrue(last(toDas, 7).getData().getBoolean("inEmergencyAllowance"));
        assertTrue(last(toNhs, 3).getData().getBoolean("inEmergencyAllowance"));

        runToNextAlarm();
        assertFalse(last(toDas, 7).getData().getBoolean("inEmergencyAllowance"));
        assertFalse(last(toNhs, 3).getData().getBoolean("inEmergencyAllowance"));
    }

    @Test
    public void notificationHidingServiceIsBoundAndToldWhenALockoutStartsByTime() throws Exception {
        prefs().putBoolean("lockScreenWhenBlocking", true).commit();
        // Lock-screen mode starting a minute from now, so it starts only at the next alarm.
        store(lockout(Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, now() + MINUTE, now() + 60 * MINUTE));
        bindNhsInPlace();
        MonitorService service = startService();
        registerDas();
        // Before the lockout starts, the notification service gets only registration message 1.
        assertEquals(Collections.singletonList(1), whats(toNhs));
        // Messenger equality compares binders, so this checks that replyTo is the service's own
        // bound Messenger.
        assertEquals(new Messenger(service.onBind(new Intent())), toNhs.get(0).replyTo);

        runToNextAlarm();
        // The lockout start adds message 2.
        assertEquals(Arrays.asList(1, 2), whats(toNhs));
        // Lockouts changed, the screen locked, the shade dismissed as the overlay comes
        assertEquals(Arrays.asList(5, 8, 9, 4), whats(toDas));
        // Message 8 carries losShowing true.
        assertTrue(last(toDas, 8).getData().getBoolean("losShowing"));

        controller.destroy();
        // Destroying the service unbinds its service connections, so the unbound list is not
        // empty.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }
}
