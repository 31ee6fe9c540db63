/*
 * Drives MonitorService with one stored usage rule and its lockout, then reads back what the
 * service writes to shared preferences, the notifications it posts and the broadcasts it sends.
 * Each test calls storeRule before startService so the rule is in preferences when the service
 * starts. Time passes only through runFor, which runs the main looper's due tasks. Screen and
 * unlock changes go in as broadcasts, and pause and resume go in as the monitor notification's
 * action intent, replayed through the same ServiceController. Progress is a percentage of the
 * rule's allowance.
 */
package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.UsageRuleServiceOnlyProperties;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;

/**
 * Usage rules counted by MonitorService while monitoring runs, under Robolectric's clock (the
 * app's classes are instrumented, so their System.currentTimeMillis() is that clock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ralnora.lockmeout", "app.lockout"})
public class UsageMonitoringTest {
    // The long literal keeps products such as 60 * MINUTE in long arithmetic.
    private static final long MINUTE = 60 * 1000L;
    private Application app;
    // Kept so later start commands reach the same service instance.
    private ServiceController<MonitorService> controller;
    private Lockout lockout;
    private UsageRule rule;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sets Robolectric's clock to the present wall-clock time; now() and the service's stored
        // times are then compared on that clock.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Grants the draw-over-other-apps permission before any service starts.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** A usage rule of the type with its usage-based lockout, enforced from an hour ago to an hour ahead. */
    private void storeRule(int type) {
        lockout = new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        lockout.setNameLockout("Usage");
        // The 15 matches the 15 minutes between the lockout's start and end asserted in the
        // screen-on test (2 to 17 minutes).
        rule = new UsageRule(type, 15, 60, lockout.getUUID(), lockout.getUsageRuleUUID());
        rule.setEnabled(true);
        rule.setRepeat(false);
        rule.setStartTime(now() - 60 * MINUTE, false);
        rule.setEndTime(now() + 60 * MINUTE, false);
        // Allowances of 2 minutes of screen-on time and 2 unlocks, so each minute or each unlock
        // is 50% progress.
        rule.setTimeScreenOnTotalAllowedMin(2);
        rule.setNumberDeviceUnlocksAllowed(2);
        // Both lists are stored as one-element JSON arrays, which is why progress() and
        // storedLockout() read element 0.
        new MultiProcessSharedPreferences(app).createEditor("Test")
                .putString("lockoutPeriods", new Gson().toJson(Collections.singletonList(lockout)))
                .putString("listUsageRules", new Gson().toJson(Collections.singletonList(rule))).commit();
    }

    private static long now() {
        return SystemClock.uptimeMillis();
    }

    private void startService() {
        // Creates the service and sends start command 1; the pause test later sends commands 2 and
        // 3 to the same service.
        controller = Robolectric.buildService(MonitorService.class,
                new Intent(app, MonitorService.class).putExtra("lockoutTimesAlreadyUpdated", false)).create().startCommand(0, 1);
    }

    private void runFor(long ms) {
        // Advances the main looper by ms, running each task that falls due; the service's counting
        // advances only through these tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int progress() {
        // Gson returns null for the empty default, so this throws until the service has written
        // the properties list.
        return new Gson().fromJson(new MultiProcessSharedPreferences(app).getString("listUsageRuleServiceSetProperties", ""),
                UsageRuleServiceOnlyProperties[].class)[0].getProgress();
    }

    private Lockout storedLockout() {
        return new Gson().fromJson(new MultiProcessSharedPreferences(app).getString("lockoutPeriods", ""), Lockout[].class)[0];
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void screenOnTimeRaisesTheProgressAndStartsTheLockoutWhenUsedUp() {
        storeRule(UsageRule.TYPE_SCREEN_ON_TOTAL);
        long screenOn = now();
        startService();
        // Already written during startCommand, at 0% before any time passes.
        assertEquals(0, progress());

        // One of the two allowed minutes gives 50%, and the lockout is still off.
        runFor(MINUTE);
        assertEquals(50, progress());
        assertFalse(storedLockout().isEnabled());
        assertEquals("50% of the usage allowance used",
                notification(MonitorService.NOTIFICATION_ID_MONITOR).extras.getString(Notification.EXTRA_TEXT));

        // The second minute uses up the allowance: the lockout starts 2 minutes after screenOn and
        // ends 15 minutes later, at 17.
        runFor(MINUTE);
        Lockout started = storedLockout();
        assertTrue(started.isEnabled());
        assertEquals(screenOn + 2 * MINUTE, started.getStartTime());
        assertEquals(screenOn + 17 * MINUTE, started.getEndTime());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.ralnora.lockmeout.INTENT_LOCKOUT_STARTED".equals(intent.getAction())));
    }

    @Test
    public void screenOffTimeDoesNotCount() {
        storeRule(UsageRule.TYPE_SCREEN_ON_TOTAL);
        startService();
        // Ten minutes with the screen off and one with it on give 50%, so only the on-minute was
        // counted.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runFor(10 * MINUTE);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        runFor(MINUTE);
        assertEquals(50, progress());
    }

    @Test
    public void unlocksWarnBeforeTheLastOneAndStartTheLockout() {
        storeRule(UsageRule.TYPE_DEVICE_UNLOCKS);
        startService();
        // The reminder notification's id is read from the service's stored rule properties.
        int reminderId = new Gson().fromJson(new MultiProcessSharedPreferences(app).getString("listUsageRuleServiceSetProperties", ""),
                UsageRuleServiceOnlyProperties[].class)[0].getNotificationIdReminder();
        assertNull(notification(reminderId));

        // The first of two unlocks gives 50% and posts the reminder; runFor(10) only lets posted
        // work run.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        runFor(10);
        assertEquals(50, progress());
        Notification reminder = notification(reminderId);
        assertNotNull(reminder);
        assertEquals("Usage limit reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The next unlock starts the lockout", reminder.extras.getString(Notification.EXTRA_TEXT));

        // The second unlock starts the lockout and cancels the reminder.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        runFor(10);
        assertTrue(storedLockout().isEnabled());
        assertNull(notification(reminderId));
    }

    @Test
    public void pauseButtonStopsTheCountingUntilResumed() {
        // Set before the service starts, so the monitor notification carries the pause action as
        // its first action.
        new MultiProcessSharedPreferences(app).createEditor("Test").putBoolean("showPauseUsageNotificationButton", true).commit();
        storeRule(UsageRule.TYPE_SCREEN_ON_TOTAL);
        startService();
        Notification.Action pause = notification(MonitorService.NOTIFICATION_ID_MONITOR).actions[0];
        assertEquals("Pause", pause.title.toString());

        // Replays the pause PendingIntent's saved intent as start command 2.
        controller.withIntent(shadowOf(pause.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("Usage monitoring paused",
                notification(MonitorService.NOTIFICATION_ID_MONITOR).extras.getString(Notification.EXTRA_TEXT));
        runFor(5 * MINUTE);
        // Five paused minutes leave progress at 0.
        assertEquals(0, progress());

        // Takes the action from the current notification, whose first action now resumes; one
        // minute then gives 50%.
        controller.withIntent(shadowOf(notification(MonitorService.NOTIFICATION_ID_MONITOR).actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        runFor(MINUTE);
        assertEquals(50, progress());
    }
}
