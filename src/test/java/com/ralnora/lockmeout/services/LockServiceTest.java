/*
 * Starts LockService under Robolectric with AdminReceiver as an active device admin and a stored
 * lockout, then checks through KeyguardManager whether a screen-on broadcast locked the device.
 * Setup puts the keyguard in restricted input mode, so starting the service locks nothing. A test
 * leaves that mode to stand for an unlocked device before sending screen-on. The last test
 * advances the clock past the lockout's end, fires the service's alarm, and checks that the
 * service stopped itself and stored the lockout as disabled.
 */
package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private Context context;
    private KeyguardManager keyguard;
    private MultiProcessSharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The multi-process preferences are used without a registered provider; the service reads
        // the same lockout data the test writes here.
        prefs = new MultiProcessSharedPreferences(context);
        keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // AdminReceiver is made an active admin, which locking through DevicePolicyManager
        // requires.
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        // The service starts while the screen shows the keyguard, so starting locks nothing.
        shadowOf(keyguard).setInRestrictedInputMode(true);
    }

    /** A one-time lockout that began an hour ago and ends endsInMs from now. */
    private void storeLockout(long endsInMs) {
        // The lockout started an hour ago and repeat is off, so it is running now and is over once
        // endsInMs has passed.
        Lockout lockout = new Lockout(Lockout.TYPE_SCHEDULED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        lockout.setRepeat(false);
        lockout.setEnabled(true);
        lockout.setStartTime(System.currentTimeMillis() - 3600000L, false);
        lockout.setEndTime(System.currentTimeMillis() + endsInMs, false);
        // The JSON list under "lockoutPeriods" replaces any stored lockouts.
        prefs.createEditor("Test").putString("lockoutPeriods", new Gson().toJson(Collections.singletonList(lockout))).commit();
    }

    private void screenOn() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling delivers the broadcast to the receiver the service registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOnWhileUnlockedLocksTheDeviceDuringTheLockout() {
        storeLockout(3600000L);
        // Started with flags 0 and start id 1; because restricted input mode is still on, the
        // assertion below expects no lock yet.
        Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        assertFalse(keyguard.isKeyguardLocked());

        // Leaving restricted input mode means that, at the next screen-on, the device counts as
        // unlocked.
        shadowOf(keyguard).setInRestrictedInputMode(false);
        screenOn();
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void premiumLockModeStaysOffWhileTheIntegrityChecksFail() {
        // A valid unlock code is stored, but this build is not the released app (not installed by
        // Play, not signed with the release certificate), so lock mode 3 (lock at the keyguard too)
        // is not used: the free mode 2 leaves a screen-on at the keyguard alone.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a")};
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1111aaaa");
        // Mode 3 is requested alongside the code, but the assertion below expects mode 2's
        // behaviour.
        prefs.createEditor("Test").putString("u", IabService.getUnlockCode(context)).putInt("lockoutMode", 3).commit();
        storeLockout(3600000L);
        Robolectric.buildService(LockService.class).create().startCommand(0, 1);

        // The keyguard is still in restricted input mode here, and under mode 2 that screen-on is
        // left alone.
        screenOn();
        assertFalse(keyguard.isKeyguardLocked());
    }

    @Test
    @Config(instrumentedPackages = "com.ralnora.lockmeout")
    public void stopsAtTheLockoutsEndTime() {
        // The service reads Robolectric's clock, set to the real time the lockout is stored at.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        storeLockout(3600000L);
        ServiceController<LockService> controller = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The service is still running while the lockout has an hour left.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // Sixty-one minutes take the clock past the sixty-minute end; the next scheduled alarm is
        // then fired explicitly, and idle() runs its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The stored list is read back from preferences; a one-time lockout that has ended is
        // stored with enabled false.
        List<Lockout> stored = new Gson().fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
        assertFalse(stored.get(0).isEnabled());
    }
}
