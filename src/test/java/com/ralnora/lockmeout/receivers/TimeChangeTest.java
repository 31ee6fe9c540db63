/*
 * Checks that stored lockout and usage-rule times follow clock and time-zone changes, and that the
 * app-lists update reaches its usage rules. store() seeds a one-time lockout tomorrow and a usage
 * rule with its service properties, all under Berlin time, and keeps the originals in fields for
 * comparison. setClock writes a stored clock difference off by the given offset and broadcasts
 * ACTION_TIME_CHANGED; the time-zone test swaps the default zone and broadcasts
 * ACTION_TIMEZONE_CHANGED. setUp pins the default zone to Berlin and tearDown restores the saved
 * one.
 */
package com.ralnora.lockmeout.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.UsageRuleServiceOnlyProperties;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;
import com.ralnora.lockmeout.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Clock and time-zone changes while MonitorService does not run, and the app-lists update, each
 * reaching its receiver as a broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ralnora.lockmeout", "app.lockout"})
public class TimeChangeTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    // Both zones have daylight saving, so their difference changes over the year and the tests
    // derive it from getOffset at each time instead of using a constant.
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    private Application app;
    private MultiProcessSharedPreferences prefs;
    // TimeZone's default is JVM-wide; without restoring it, later tests would run in whichever
    // zone the last test left.
    private TimeZone defaultZone;
    private Lockout lockout;
    private UsageRule rule;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        prefs = new MultiProcessSharedPreferences(app);
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(BERLIN);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    // Robolectric's clock, which setUp moves to the real time.
    private static long now() {
        return SystemClock.uptimeMillis();
    }

    /** A one-time lockout tomorrow and a one-off usage rule from an hour ago, whose lockout ran. */
    private void store() {
        lockout = new Lockout(Lockout.TYPE_ONE_TIME_SCHEDULED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        lockout.setRepeat(false);
        lockout.setEnabled(true);
        lockout.setStartTime(now() + 24 * HOUR, true);
        lockout.setEndTime(now() + 25 * HOUR, true);
        Lockout usageLockout = new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        rule = new UsageRule(UsageRule.TYPE_SCREEN_ON_TOTAL, 15, 60, usageLockout.getUUID(), usageLockout.getUsageRuleUUID());
        rule.setEnabled(true);
        rule.setRepeat(false);
        rule.setStartTime(now() - HOUR, true);
        rule.setEndTime(now() + 2 * HOUR, true);
        UsageRuleServiceOnlyProperties properties = new UsageRuleServiceOnlyProperties(rule.getUUID());
        // The rule's last lock, ten minutes back, is stored only in the service properties, which
        // must shift as well.
        properties.setTimeLastLocked(now() - 10 * MINUTE);
        // The stored zone ID is what a zone change is measured against: it starts as Berlin and is
        // expected to become New York.
        prefs.createEditor("Test").putString("lockoutPeriods", new Gson().toJson(java.util.Arrays.asList(lockout, usageLockout)))
                .putString("listUsageRules", new Gson().toJson(Collections.singletonList(rule)))
                .putString("listUsageRuleServiceSetProperties", new Gson().toJson(Collections.singletonList(properties)))
                .putString("timeZoneID", BERLIN.getID()).commit();
    }

    private Lockout storedLockout() {
        return new Gson().fromJson(prefs.getString("lockoutPeriods", ""), Lockout[].class)[0];
    }

    private UsageRule storedRule() {
        return new Gson().fromJson(prefs.getString("listUsageRules", ""), UsageRule[].class)[0];
    }

    private long storedLastLocked() {
        return new Gson().fromJson(prefs.getString("listUsageRuleServiceSetProperties", ""), UsageRuleServiceOnlyProperties[].class)[0].getTimeLastLocked();
    }

    /** The clock now reads offset more than the stored clock reading at boot implies. */
    private void setClock(long offset) {
        // The stored difference is offset smaller than the current one, so the clock appears moved
        // by offset. For example, offset = HOUR leaves it one hour short, which reads as the clock
        // going one hour forward. The boot count is stored with it to tie the reading to this
        // boot.
        prefs.createEditor("Test").putLong("clockDifferenceMS", now() - SystemClock.elapsedRealtime() - offset)
                .putInt("bootCount", Utils.getBootCount(app)).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingTheClockForwardOrBackShiftsLockoutAndRuleTimesByTheDifference() {
        store();
        long lastLocked = now() - 10 * MINUTE;

        setClock(HOUR);
        assertEquals(lockout.getStartTime() + HOUR, storedLockout().getStartTime());
        assertEquals(lockout.getEndTime() + HOUR, storedLockout().getEndTime());
        assertEquals(rule.getStartTime() + HOUR, storedRule().getStartTime());
        assertEquals(rule.getEndTime() + HOUR, storedRule().getEndTime());
        assertEquals(lastLocked + HOUR, storedLastLocked());
        // The stored difference is brought up to date, so the next setClock is measured from the
        // shifted state.
        assertEquals(now() - SystemClock.elapsedRealtime(), prefs.getLong("clockDifferenceMS", 0));

        // Measured from the updated difference, minus one hour undoes the first shift and restores
        // the original times.
        setClock(-HOUR);
        assertEquals(lockout.getStartTime(), storedLockout().getStartTime());
        assertEquals(rule.getEndTime(), storedRule().getEndTime());
        assertEquals(lastLocked, storedLastLocked());

        // Drift under half a second is no change
        setClock(300);
        // 300 ms stays under that threshold, so no time moves.
        assertEquals(lockout.getStartTime(), storedLockout().getStartTime());
    }

    @Test
    public void whileMonitorServiceRunsItShiftsThemItselfAndOnlyOnce() {
        store();
        // A started MonitorService applies the shift itself.
        Robolectric.buildService(MonitorService.class, new Intent(app, MonitorService.class)).create().startCommand(0, 1);
        // TimeChangedReceiver sees it running and leaves the change to it
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MonitorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // Expecting exactly +1 hour, not +2, shows the change was applied by one component only.
        setClock(HOUR);
        assertEquals(lockout.getStartTime() + HOUR, storedLockout().getStartTime());
        assertEquals(rule.getStartTime() + HOUR, storedRule().getStartTime());
    }

    @Test
    public void aTimeZoneChangeMovesClockTimesByTheZoneOffset() {
        store();
        // The default zone is switched before the broadcast so the receiver sees New York against
        // the stored Berlin ID.
        TimeZone.setDefault(NEW_YORK);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        // For example, with Berlin at UTC+1 and New York at UTC−5, the difference is 3,600,000 −
        // (−18,000,000) = 21,600,000 ms, which is six hours added to the stored clock time.
        long lockoutOffset = BERLIN.getOffset(lockout.getStartTime()) - NEW_YORK.getOffset(lockout.getStartTime());
        assertEquals(lockout.getStartTime() + lockoutOffset, storedLockout().getStartTime());
        assertEquals(lockout.getEndTime() + lockoutOffset, storedLockout().getEndTime());
        long ruleOffset = BERLIN.getOffset(rule.getStartTime()) - NEW_YORK.getOffset(rule.getStartTime());
        assertEquals(rule.getStartTime() + ruleOffset, storedRule().getStartTime());
        assertEquals(NEW_YORK.getID(), prefs.getString("timeZoneID", ""));
    }

    @Test
    public void appListsReceiverAppliesPendingListChangesAndSendsItsBroadcast() {
        Lockout usageLockout = new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        UsageRule rule = new UsageRule(UsageRule.TYPE_SCREEN_ON_APPS, 15, 60, usageLockout.getUUID(), usageLockout.getUsageRuleUUID());
        // The rule holds an empty "Games" list and is flagged for update, while the stored "Games"
        // list below has one app.
        rule.setAppListToMonitorScreenOn(new AppList("Games", Collections.emptyList()));
        rule.setUpdateAppListToMonitorScreenOn(true);
        AppList games = new AppList("Games", Collections.singletonList(new AppListItem("com.example.game", "Game", true)));
        prefs.createEditor("Test").putString("lockoutPeriods", new Gson().toJson(Collections.singletonList(usageLockout)))
                .putString("listUsageRules", new Gson().toJson(Collections.singletonList(rule)))
                .putString("jsonListAppLists", new Gson().toJson(Collections.singletonList(games))).commit();

        // An explicit intent aimed at the receiver class, not a system action.
        app.sendBroadcast(new Intent(app, UpdateUsageRuleAppListsReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        UsageRule updated = storedRule();
        assertEquals(games.getListApps(), updated.getAppListToMonitorScreenOn().getListApps());
        // Once the list is copied from jsonListAppLists, the pending-update flag is cleared.
        assertFalse(updated.getUpdateAppListToMonitorScreenOn());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                "com.ralnora.lockmeout.INTENT_APP_LISTS_UPDATED_AFTER_USAGE_ENFORCEMENT".equals(intent.getAction())));
    }
}
