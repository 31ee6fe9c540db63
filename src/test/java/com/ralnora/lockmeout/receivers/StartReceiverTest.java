/*
 * Tests that send the broadcasts StartReceiver handles (locked boot and package replaced) through
 * Robolectric, then check which service was started and what the multi-process preferences hold
 * afterwards. Each test seeds its state with the helpers: a first-open time plus migration flags,
 * a stored lockout list, or a lockout running now. It then calls send, which idles the main looper
 * so the receiver has run before the assertions read preferences or the started-service queue.
 */
package com.ralnora.lockmeout.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.services.IabService;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.ui.SettingsActivity;
import com.ralnora.lockmeout.ui.SettingsActivityTest;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;

/**
 * StartReceiver, reached by the broadcasts its manifest entry declares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ralnora.lockmeout", "app.lockout"})
public class StartReceiverTest {
    // Order matters: openedAndUpdatedUpTo flags the entries before the given version by index. For
    // example, "7.0.7" is at index 13, so entries 0 to 12 are flagged and the last five are left
    // for the update to run.
    private static final String[] VERSIONS = {"6.0.4", "6.0.7", "6.1.0", "6.2.0_final", "6.3.0", "6.3.4", "6.4.2", "6.5.1",
            "6.6.0", "6.6.4", "7.0.0", "7.0.5", "7.0.6", "7.0.7", "7.2.0", "7.2.0-beta40", "7.2.1", "7.2.5"};
    private static final long MINUTE = 60 * 1000L;
    private Application app;
    private MultiProcessSharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The helpers read SystemClock.uptimeMillis as the current time, so Robolectric's clock is
        // moved to the real time first.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        prefs = new MultiProcessSharedPreferences(app);
    }

    /** The app was opened, and the migrations before the given version (all without one) ran before. */
    private void openedAndUpdatedUpTo(String version) {
        // A first open 100 days back (100·24·60 minutes) marks the app as already opened.
        prefs.createEditor("Test").putLong("timeFirstOpen", SystemClock.uptimeMillis() - 100 * 24 * 60 * MINUTE).commit();
        // With null the bound is all 18 entries. A version missing from the list gives indexOf -1,
        // so no flags are set.
        for (int i = 0; i < (version == null ? VERSIONS.length : Arrays.asList(VERSIONS).indexOf(version)); i++)
            prefs.createEditor("Test").putBoolean("updatedTo" + VERSIONS[i], true).commit();
    }

    private void store(Lockout... lockouts) {
        prefs.createEditor("Test").putString("lockoutPeriods", new Gson().toJson(Arrays.asList(lockouts))).commit();
    }

    private Lockout[] storedLockouts() {
        // If the key is absent, Gson parses the empty string to null rather than to an empty
        // array.
        return new Gson().fromJson(prefs.getString("lockoutPeriods", ""), Lockout[].class);
    }

    // Non-repeating and enabled, it started a minute ago and ends in an hour, so it is in effect
    // when a broadcast arrives.
    private static Lockout activeLockout() {
        Lockout lockout = new Lockout(Lockout.TYPE_ONE_TIME_SCHEDULED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        lockout.setRepeat(false);
        lockout.setEnabled(true);
        lockout.setStartTime(SystemClock.uptimeMillis() - MINUTE, false);
        lockout.setEndTime(SystemClock.uptimeMillis() + 60 * MINUTE, false);
        return lockout;
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStartedService() {
        // Removes and returns the oldest recorded service start, or null once none are left; the
        // assertNull check relies on that.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void afterALockedBootMonitorServiceStartsWhenMonitoringIsOnOrALockoutIsActive() {
        openedAndUpdatedUpTo(null);
        send("android.intent.action.LOCKED_BOOT_COMPLETED");
        Intent service = nextStartedService();
        assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("lockoutTimesAlreadyUpdated", false));
        assertTrue(prefs.contains("clockDifferenceMS"));

        // With monitoring off and no lockout stored, a boot must start nothing.
        prefs.createEditor("Test").putBoolean("monitorUsage", false).commit();
        send("android.intent.action.LOCKED_BOOT_COMPLETED");
        assertNull(nextStartedService());

        // An active lockout overrides monitorUsage=false and brings the service back.
        store(activeLockout());
        send("android.intent.action.LOCKED_BOOT_COMPLETED");
        assertEquals(MonitorService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void aBootAfterTheFirstOpenRestartsMonitorServiceForALockoutInEffect() {
        prefs.createEditor("Test").putBoolean("monitorUsage", false).commit();
        // Here the first open comes from running SettingsActivity after the terms are accepted,
        // not from openedAndUpdatedUpTo.
        SettingsActivityTest.acceptTerms();
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy();
        store(activeLockout());
        send("android.intent.action.LOCKED_BOOT_COMPLETED");
        assertEquals(MonitorService.class.getName(), nextStartedService().getComponent().getClassName());
        // The boot must not drop the lockout that caused the restart.
        assertEquals(1, storedLockouts().length);
    }

    @Test
    public void afterAPackageUpdateTheMigrationsRunOnceAndMarkThemselves() {
        openedAndUpdatedUpTo("7.0.7");
        Lockout kept = activeLockout();
        // A usage-based lockout with no usage rule is the one the migrations are expected to
        // remove; the service-properties list ends up empty too.
        Lockout withoutRule = new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        store(kept, withoutRule);

        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        for (String version : VERSIONS)
            assertTrue(version, prefs.getBoolean("updatedTo" + version, false));
        assertEquals(Arrays.asList(kept), Arrays.asList(storedLockouts()));
        assertEquals("[]", prefs.getString("listUsageRuleServiceSetProperties", null));
        // 7.0.7 re-encrypts only values sealed with the ANDROID_ID; the store itself stays
        assertTrue(prefs.contains("timeFirstOpen"));

        // Every flag is set now, so a second update must run no migration and keep both lockouts.
        store(kept, withoutRule);
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(2, storedLockouts().length);
    }

    @Test
    public void licenceDependentMigrationsAllowPaidExitAndDropUninstallProtectionWithoutAVerifiedUnlock() {
        // Index 5, so only the five earliest migrations count as done; those from 6.3.4 on run.
        openedAndUpdatedUpTo("6.3.4");
        Lockout lockout = activeLockout();
        lockout.setAllowPaidExit(false);
        store(lockout);
        // This installation's own unlock code: the integrity checks still fail here (not installed
        // from the store, not the release signature), so the tamper check does not pass.
        prefs.createEditor("Test").putString("u", IabService.getUnlockCode(app)).putBoolean("passwordProtectUninstall", true).commit();

        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertTrue(storedLockouts()[0].getAllowPaidExit());
        assertFalse(prefs.getBoolean("passwordProtectUninstall", true));
    }
}
