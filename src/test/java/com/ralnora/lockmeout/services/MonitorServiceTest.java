/*
 * Drives MonitorService through whole lockouts under Robolectric. Each test stores lockouts as
 * JSON in the multi-process preferences and starts the service. It then moves the main looper's
 * clock to each alarm the service sets, and hands the service start that the alarm sends back to
 * the same instance through startCommand. The helpers share the service controller and a start id
 * that rises with every start, so startService must run before alarms, runToNextAlarm or overlay
 * are used. Results are read from the overlay windows the service adds, its broadcasts and
 * notifications, the activities it starts and the lockouts it writes back.
 */
package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.ui.LockedOutActivity;
import com.ralnora.lockmeout.ui.PaidExitActivity;
import com.ralnora.lockmeout.ui.SettingsActivity;
import com.ralnora.lockmeout.ui.SettingsActivityTest;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;
import com.ralnora.lockmeout.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The lockouts run under Robolectric's clock. The app's classes are instrumented so that their
 * System.currentTimeMillis() is that clock, which starts at the real time; alarms are fired when
 * the clock reaches them, and what they start is delivered to the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ralnora.lockmeout", "app.lockout"})
public class MonitorServiceTest {
    // One minute in milliseconds, the unit in which every lockout time below is placed relative to
    // now().
    private static final long MINUTE = 60 * 1000L;
    private Application app;
    // Set by startService and reused by runToNextAlarm, so every later start reaches the same
    // service instance.
    private ServiceController<MonitorService> controller;
    // Start id for startCommand, increased before each start, so the first start of a test gets 1
    // and every start a new id.
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Puts the clock at the real time before each test; every lockout time below is then taken
        // from now().
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Reports the draw-over-apps permission as granted, so the service may add the overlay
        // windows the tests look for.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The app's now. */
    private static long now() {
        return SystemClock.uptimeMillis();
    }

    // Builds an enabled, non-repeating one-time scheduled lockout in the given mode, from start to
    // end in milliseconds; tests may change it further before storing it.
    private static Lockout lockout(String name, int mode, long start, long end) {
        Lockout lockout = new Lockout(Lockout.TYPE_ONE_TIME_SCHEDULED, mode);
        lockout.setNameLockout(name);
        lockout.setRepeat(false);
        lockout.setEnabled(true);
        lockout.setStartTime(start, false);
        lockout.setEndTime(end, false);
        return lockout;
    }

    // Replaces every stored lockout with the given ones, as one JSON array under lockoutPeriods,
    // committed before the service is started and reads it.
    private void store(Lockout... lockouts) {
        new MultiProcessSharedPreferences(app).createEditor("Test")
                .putString("lockoutPeriods", new Gson().toJson(Arrays.asList(lockouts))).commit();
    }

    // Starts a fresh service, keeps its controller for the other helpers and returns the instance.
    private MonitorService startService() {
        // Creates the service and delivers its first start, with lockoutTimesAlreadyUpdated false
        // as in every start here.
        controller = Robolectric.buildService(MonitorService.class,
                new Intent(app, MonitorService.class).putExtra("lockoutTimesAlreadyUpdated", false)).create().startCommand(0, ++startId);
        // Clients binding the service get its Messenger.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class),
                controller.get().onBind(new Intent(app, MonitorService.class)));
        return controller.get();
    }

    private ShadowAlarmManager alarms() {
        // Reads the alarms the service has set through its own AlarmManager.
        return shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
    }

    /** Lets the clock run to the next alarm, which starts the service with its action. */
    private long runToNextAlarm() {
        // An alarm must be scheduled, or triggerAtTime throws a NullPointerException; this alarm's
        // time is the return value even if the alarm is set again below.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Idles the main looper by exactly the time left, so the clock lands on the trigger time;
        // for an alarm one minute ahead it moves 60000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - now()));
        // A screen showing the lockouts sets the same alarm again as they change
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The fired alarm started the service with an intent; that intent is handed to the same
        // instance as a new start, as the system would.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        // A short idle lets work that the start posted to the main looper run before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return alarm.triggerAtTime;
    }

    /** The overlay windows, laid out as on a phone screen; none while it is not shown. */
    private List<View> overlay() {
        List<View> views = new ArrayList<>();
        // Only windows of type TYPE_APPLICATION_OVERLAY count, so other windows the app adds are
        // left out.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                continue;
            views.add(view);
            // Measuring and laying out at a fixed 1080 by 1920 gives every view a size, so the
            // text checks and clicks below act on a laid-out tree.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        // Idles so that work posted during layout runs before the views are returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return views;
    }

    // Collects, depth first, the text of every visible TextView; a group that is not visible hides
    // all text beneath it, so the list holds only what a user could see.
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    // The action of every broadcast sent so far in the test, in order; callers only check whether
    // an action is present.
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    private Lockout storedLockout() {
        // Reads back the first stored lockout, which the service rewrites under the same key, so
        // it shows what the service changed; the stored array must not be empty.
        return new Gson().fromJson(new MultiProcessSharedPreferences(app).getString("lockoutPeriods", ""), Lockout[].class)[0];
    }

    @Test
    public void runsInForegroundAndTellsClientsWhenItRunsAndStops() {
        // Builds the service directly, without registering its binder for binding, since only its
        // start and stop are checked.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MonitorService> controller = Robolectric.buildService(MonitorService.class,
                new Intent(app, MonitorService.class).putExtra("lockoutTimesAlreadyUpdated", false)).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // Binding with an action still returns a binder a Messenger can wrap.
        assertNotNull(new Messenger(controller.get().onBind(new Intent(app, MonitorService.class).setAction("LockMeOut.Test"))));

        // With no lockouts stored, destroy leaves exactly two broadcasts: one sent when the
        // service came up, with running true, and one as it stops, with running false.
        controller.destroy();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        assertEquals("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getBooleanExtra("running", false));
        assertFalse(broadcasts.get(1).getBooleanExtra("running", true));
    }

    @Test
    public void lockoutStartsAtItsTimeShowsItsOverlayAndEndsAtItsEnd() {
        // The lockout begins a minute ahead, so no overlay shows until its alarm fires.
        long start = now() + MINUTE;
        // The end lies 90 minutes and half a second after the start.
        store(lockout("Deep work", Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, start, start + 90 * MINUTE + 500));
        startService();
        assertTrue(overlay().isEmpty());

        assertEquals(start, runToNextAlarm());
        List<View> overlay = overlay();
        assertEquals(1, overlay.size());
        List<String> texts = texts(overlay.get(0));
        assertTrue(texts.toString(), texts.contains("Deep work"));
        // At the start 90 min 500 ms remain; the part minute counts as a whole, giving 91 minutes,
        // shown as 1 h 31 min.
        assertTrue(texts.toString(), texts.contains("1 h 31 min left"));
        assertTrue(broadcasts().contains("com.ralnora.lockmeout.INTENT_LOCKOUT_STARTED"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the lockout runs, its locked-out notification is posted; after the end it is gone.
        assertNotNull(shadowOf(notifications).getNotification(MonitorService.NOTIFICATION_ID_LOCKED_OUT));

        // The second alarm falls exactly at the end, the extra 500 ms included.
        assertEquals(start + 90 * MINUTE + 500, runToNextAlarm());
        assertTrue(overlay().isEmpty());
        assertTrue(broadcasts().contains("com.ralnora.lockmeout.INTENT_ALL_VISIBLE_LOCKOUTS_ENDED"));
        assertNull(shadowOf(notifications).getNotification(MonitorService.NOTIFICATION_ID_LOCKED_OUT));
    }

    @Test
    public void repeatingLockoutGetsItsNextOccurrenceWhenItEnds() {
        // Begun a minute ago, the lockout is already active at start, so the first alarm is its
        // end one minute ahead.
        Lockout lockout = lockout("Daily", Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, now() - MINUTE, now() + MINUTE);
        lockout.setRepeat(true);
        // With all seven days set, a next occurrence exists whatever weekday the test runs on.
        lockout.setDaysOfWeekToRepeat(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        store(lockout);
        startService();
        long end = runToNextAlarm();

        // The stored lockout has been rewritten with its next occurrence, which starts after the
        // end just reached, and the next alarm is set for that start.
        Lockout next = storedLockout();
        assertTrue(next.getStartTime() > end);
        assertTrue(broadcasts().contains("com.ralnora.lockmeout.INTENT_LOCKOUTS_UPDATED"));
        assertEquals(next.getStartTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void doNotDisturbAndSilentRingerLastAsLongAsTheLockout() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Policy access is granted, so changing the interruption filter is permitted.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        Lockout lockout = lockout("Quiet", Lockout.LOCKOUT_MODE_BLOCK_APPS, now() - MINUTE, now() + MINUTE);
        lockout.setTurnOnDND(true);
        lockout.setSilentRinger(true);
        store(lockout);

        // The lockout is already running, so Do Not Disturb and the silent ringer are applied
        // during the start itself.
        startService();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // The only alarm is the end a minute ahead; once it passes, both settings are back at
        // their normal values.
        runToNextAlarm();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void breakLiftsTheLockoutAndItComesBackAfterIt() {
        // The lockout is 40 minutes old, more than the 30-minute manual break interval, and the
        // overlay is expected to offer a break.
        Lockout lockout = lockout("Study", Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, now() - 40 * MINUTE, now() + 60 * MINUTE);
        lockout.setHasBreaks(true);
        lockout.setBreakMode(Lockout.BREAK_MODE_MANUAL);
        lockout.setManualBreakIntervalMin(30);
        lockout.setManualBreakDurationMin(5);
        store(lockout);
        startService();

        View breakCard = overlay().get(0).findViewById(R.id.breakCard);
        assertEquals(View.VISIBLE, breakCard.getVisibility());
        // Taking the break removes the overlay at once, and the service reports that no visible
        // lockout remains.
        breakCard.performClick();
        assertTrue(overlay().isEmpty());
        assertTrue(broadcasts().contains("com.ralnora.lockmeout.INTENT_ALL_VISIBLE_LOCKOUTS_ENDED"));

        // The next alarm is the break's end, which the service stored in the lockout; when it
        // fires, the overlay returns.
        long breakEnd = runToNextAlarm();
        assertEquals(storedLockout().getTimeManualBreakEnd(), breakEnd);
        assertEquals(1, overlay().size());
    }

    @Test
    public void emergencyAllowanceLiftsForItsSecondsAndWaitsForTheInterval() throws Exception {
        // Allows an emergency allowance of 30 seconds, usable again only after a 5-minute
        // interval.
        new MultiProcessSharedPreferences(app).createEditor("Test").putBoolean("showEmergencyAllowance", true)
                .putInt("emergencyAllowanceTimeSec", 30).putInt("emergencyIntervalTimeMin", 5).commit();
        store(lockout("Night", Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, now() - MINUTE, now() + 60 * MINUTE));
        MonitorService service = startService();

        // The full locked-out screen is where the emergency allowance is asked for.
        ActivityController<LockedOutActivity> screen = Robolectric.buildActivity(LockedOutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(overlay().isEmpty()); // it gives way to the locked-out screen
        // Taking the allowance finishes the screen; pausing and stopping it follows, and the
        // overlay must stay down because the lockout is lifted.
        screen.get().findViewById(R.id.cardView_emergency_allowance).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(overlay().isEmpty());
        assertTrue(broadcasts().contains("com.ralnora.lockmeout.INTENT_ALL_VISIBLE_LOCKOUTS_ENDED"));

        // The next alarm ends the allowance 30 s after timeLastEmergencyAllowance, when it was
        // granted, and the overlay returns.
        long allowanceEnd = runToNextAlarm();
        assertEquals(1, overlay().size());
        assertEquals(30 * 1000L, allowanceEnd - new MultiProcessSharedPreferences(app).getLong("timeLastEmergencyAllowance", 0));

        // Asked again within the interval: it stays, and the screen says when it comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MINUTE));
        // The request goes to the running service through its Messenger, a minute after the
        // allowance ended.
        new Messenger(service.onBind(new Intent())).send(Message.obtain(null, 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(1, overlay().size());
        // On a new locked-out screen the allowance card is disabled; between three and four
        // minutes of the five-minute interval remain, and the text rounds them up to 4 min.
        LockedOutActivity again = Robolectric.buildActivity(LockedOutActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.cardView_emergency_allowance).isEnabled());
        assertEquals("Available again in 4 min", ((TextView) again.findViewById(R.id.textView_emergency_allowance_unavailable)).getText().toString());
    }

    @Test
    public void paidExitOpensForTheLockoutAnswersUnpaidAndTheLockoutStays() {
        Lockout lockout = lockout("Exam", Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, now() - MINUTE, now() + 60 * MINUTE);
        lockout.setPaidExitSku("buy_paid_exit_2");
        store(lockout);
        startService();

        // Tapping the paid exit card removes the overlay and starts PaidExitActivity, marked as
        // started from the overlay, with the lockout's UUID and SKU.
        overlay().get(0).findViewById(R.id.paidExitCard).performClick();
        assertTrue(overlay().isEmpty());
        Intent paidExit = shadowOf(app).getNextStartedActivity();
        assertEquals(PaidExitActivity.class.getName(), paidExit.getComponent().getClassName());
        assertEquals(lockout.getUUID().toString(), paidExit.getStringExtra("lockoutUUIDToEnd"));
        assertEquals("buy_paid_exit_2", paidExit.getStringExtra("lockoutPaidExitSku"));
        assertTrue(paidExit.getBooleanExtra("startedFromOverlay", false));

        // Here the paid exit finishes by itself within 100 ms without a payment; the overlay
        // returns, and the stored end time is unchanged.
        PaidExitActivity activity = Robolectric.buildActivity(PaidExitActivity.class, paidExit).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertEquals(1, overlay().size());
        assertEquals(lockout.getEndTime(), storedLockout().getEndTime());
    }

    @Test
    public void afterARefusedPaidExitOverTheMainScreenItsChangesAreStillStored() {
        // Frame callbacks then run only as the looper clock advances, which is why the idles below
        // move the clock in steps.
        ShadowChoreographer.setPaused(true);
        // Two lockouts: the daily one, stored first, ends in a minute; the exam lasts an hour.
        Lockout daily = lockout("Daily", Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, now() - MINUTE, now() + MINUTE);
        daily.setRepeat(true);
        daily.setDaysOfWeekToRepeat(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        Lockout exam = lockout("Exam", Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, now() - MINUTE, now() + 60 * MINUTE);
        store(daily, exam);
        startService();
        SettingsActivityTest.acceptTerms();
        ActivityController<SettingsActivity> main = Robolectric.buildActivity(SettingsActivity.class).setup();

        // The overlay's paid exit is tapped while the main screen is open.
        overlay().get(0).findViewById(R.id.paidExitCard).performClick();
        // The paid exit ends unpaid at once, so the main screen is only paused and resumed
        main.pause();
        ActivityController<PaidExitActivity> paidExit = Robolectric.buildActivity(PaidExitActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // With frames paused, a pending layout holds later messages until the clock moves again
        for (int i = 0; i < 4; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(paidExit.get().isFinishing());
        // The lifecycle follows the order Android uses when a finishing activity uncovers the one
        // below: it pauses, the one below resumes, then it stops and is destroyed.
        paidExit.pause();
        main.resume();
        paidExit.stop().destroy();

        // The first alarm is the daily lockout's end a minute on; its next occurrence must still
        // reach the stored list after the main screen came back.
        long end = runToNextAlarm();
        assertTrue(storedLockout().getStartTime() > end);

        // The clock is set an hour on while the service runs, which TimeChangedReceiver leaves to it
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MonitorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The stored clock difference is an hour smaller than now() minus elapsedRealtime, so the
        // wall clock reads as an hour ahead of when it was recorded; the current boot count is
        // stored with it.
        new MultiProcessSharedPreferences(app).createEditor("Test").putLong("clockDifferenceMS", now() - SystemClock.elapsedRealtime() - 60 * MINUTE)
                .putInt("bootCount", Utils.getBootCount(app)).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Index 1 is the exam lockout; its end has moved by that same hour.
        Lockout stored = new Gson().fromJson(new MultiProcessSharedPreferences(app).getString("lockoutPeriods", ""), Lockout[].class)[1];
        assertEquals(exam.getEndTime() + 60 * MINUTE, stored.getEndTime());
    }

    @Test
    public void lockedOutScreenForABlockedAppNamesItAndTheTimeLeft() throws Exception {
        // Installs a package labelled Space Game for the lockout to block.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Space Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // The lockout ends 45 minutes less 30 seconds from now.
        Lockout lockout = lockout("Focus", Lockout.LOCKOUT_MODE_BLOCK_APPS, now() - MINUTE, now() + 45 * MINUTE - 30 * 1000);
        lockout.setAppListToBlock(new AppList("Games", Arrays.asList(new AppListItem(game.packageName, "Space Game", true))));
        store(lockout);
        MonitorService service = startService();

        // NotificationHidingService paused the game's playback.
        Bundle data = new Bundle();
        // The package goes under packageName in a message with what 18, the form
        // NotificationHidingServiceTest shows NotificationHidingService sending.
        data.putString("packageName", game.packageName);
        Message message = Message.obtain(null, 18);
        message.setData(data);
        new Messenger(service.onBind(new Intent())).send(message);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // In answer, the service starts the locked-out screen with the showMessagingForBlockedApp
        // action.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("showMessagingForBlockedApp", intent.getAction());

        LockedOutActivity screen = Robolectric.buildActivity(LockedOutActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("You are locked out of Space Game.", ((TextView) screen.findViewById(R.id.textView_message)).getText().toString());
        // Just under 45 minutes remain, shown rounded up as 45 min.
        assertEquals("Locked out for 45 min", ((TextView) screen.findViewById(R.id.textView_time_remaining)).getText().toString());
    }
}
