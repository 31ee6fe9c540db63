/*
 * Robolectric tests that build lockouts and usage rules through the editor opened from the main
 * screen's menu, then run MonitorService and check what it does. setUp aligns the clock with real
 * time, accepts the terms and marks the app's accessibility service as enabled. startService must
 * run before runToNextAlarm, because it sets the shared controller that runToNextAlarm starts
 * again with the alarm's intent. Messages sent through report stand for apps coming to the
 * foreground. Overlay windows, started activities, stored enabled flags and the interruption
 * filter are then checked.
 */
package com.ralnora.lockmeout.ui;

import static com.ralnora.lockmeout.ui.OptionsActivityTest.click;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.idle;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.services.MonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * What a lockout made in the editor locks and does, seen while MonitorService runs it. The app's
 * classes see Robolectric's clock, which starts at the real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ralnora.lockmeout", "app.lockout"})
public class LockoutModesTest extends ScreenTest {
    private Application app;
    private ServiceController<MonitorService> controller;

    @Before
    public void setUp() {
        // Background work of AsyncTasks runs inline, so results are ready after the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        SettingsActivityTest.acceptTerms();
        // The setting names the app's accessibility service in package/class form as enabled.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.ralnora.lockmeout/com.ralnora.lockmeout.services.DetectionAccessibilityService");
    }

    /** A lockout or usage rule added from the main screen's menu, in its editor. */
    private EditLockoutActivity addLockout(int menuItemId) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Clicking the menu item only records the editor's intent, and the next line builds the
        // editor from it.
        shadowOf(settings).clickMenuItem(menuItemId);
        EditLockoutActivity editor = Robolectric.buildActivity(EditLockoutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        idle();
        return editor;
    }

    // Opens a row's choice dialog and picks an item by its index in the list.
    private static void choose(EditLockoutActivity editor, int rowId, int item) {
        editor.findViewById(rowId).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static void lockNowForAnHour(EditLockoutActivity editor) {
        editor.findViewById(R.id.rowQuickDuration).performClick();
        pickTime(editor, 1, 1, 0);
    }

    // Sends the bound service a Message whose data holds a one-element "packageNames" list. It
    // then idles so the service has handled the message before the caller checks the outcome.
    private static void report(Messenger service, String packageName) throws Exception {
        Bundle data = new Bundle();
        data.putStringArrayList("packageNames", new ArrayList<>(Arrays.asList(packageName)));
        Message message = Message.obtain(null, 11);
        message.setData(data);
        service.send(message);
        idle();
    }

    private boolean usageLockoutOn() {
        // Reads index 0, which in the rule tests is the only stored lockout: the one belonging to
        // the new rule.
        return gson.fromJson(prefs.getString("lockoutPeriods", ""), Lockout[].class)[0].isEnabled();
    }

    /** MonitorService started as the main screen started it; clients that bind it get its Messenger. */
    private MonitorService startService() {
        // The service is built from the intent the main screen started. Its binder is registered
        // so that a bindService call for MonitorService gets this same instance.
        controller = Robolectric.buildService(MonitorService.class, shadowOf(app).getNextStartedService());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class),
                controller.get().onBind(new Intent(app, MonitorService.class)));
        controller.create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    /** Runs the clock past the next alarm, which starts the service with its action. */
    private void runToNextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Clears the services started so far, so the intent read after idling is the one the alarm
        // started.
        shadowOf(app).clearStartedServices();
        // Idles for exactly the time left until the alarm. For example, an alarm 3600000 ms after
        // the current uptime means one simulated hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.uptimeMillis()));
        // startId 2 follows the 1 used by startService.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
    }

    // Counts only the windows added as TYPE_APPLICATION_OVERLAY, ignoring any other windows the
    // window manager holds.
    private int overlayWindows() {
        int count = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            count += ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ? 1 : 0;
        return count;
    }

    @Test
    public void wholePhoneLockoutCoversThePhoneWhenItsTimeComes() {
        ShadowSettings.setCanDrawOverlays(true);
        EditLockoutActivity editor = addLockout(R.id.action_add_lockout);
        int hour = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
        editor.findViewById(R.id.rowEndTime).performClick();
        // The end is set at the next hour plus one and the start at the next hour, with % 24
        // wrapping past midnight. The lockout therefore begins about an hour ahead, and no overlay
        // is shown before its alarm.
        pickTime(editor, 3, (hour + 2) % 24, 0);
        editor.findViewById(R.id.rowStartTime).performClick();
        pickTime(editor, 2, (hour + 1) % 24, 0);
        // Item 1 of the app mode list is the choice this test expects to cover the whole phone.
        choose(editor, R.id.rowAppMode, 1);
        editor.findViewById(R.id.buttonSave).performClick();
        click(editor, "LockMeOut.WarningDialog10", R.id.textPositive);
        startService();
        assertEquals(0, overlayWindows());

        runToNextAlarm();
        // Running to the start alarm must show exactly one overlay window.
        assertEquals(1, overlayWindows());
    }

    @Test
    public void allowAppsLockoutSendsAwayOnlyTheAppsNotOnItsList() throws Exception {
        OptionsActivityTest.installLaunchableApp(app, "com.example.game", "Game");
        OptionsActivityTest.installLaunchableApp(app, "com.example.maps", "Maps");
        EditLockoutActivity editor = addLockout(R.id.action_add_lockout);
        lockNowForAnHour(editor);
        // Item 0 of the app mode list is the allow-only mode that the test relies on.
        choose(editor, R.id.rowAppMode, 0);
        editor.findViewById(R.id.rowAllowedApps).performClick();
        LockoutListsTest.tapRows(editor, "LockMeOut.ChooseAppsDialog1", R.id.choose_apps_dialog_list, R.id.appNameTextView, 0, "Maps");
        click(editor, "LockMeOut.ChooseAppsDialog1", R.id.choose_apps_dialog_save);
        editor.findViewById(R.id.switchEnabled).performClick();
        idle();
        Messenger service = new Messenger(startService().onBind(new Intent()));
        // Clears activities started during setup, so the next started activity can only come from
        // the reports.
        shadowOf(app).clearNextStartedActivities();

        report(service, "com.example.game");
        report(service, "com.example.maps");
        Intent sentAway = shadowOf(app).getNextStartedActivity();
        assertEquals(LockedOutActivity.class.getName(), sentAway.getComponent().getClassName());
        assertEquals("com.example.game", sentAway.getStringExtra("blockedApp"));
        // Maps is on the allowed list, so its report starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchesOfTheAppsChosenForALaunchesRuleStartItsLockout() throws Exception {
        OptionsActivityTest.installLaunchableApp(app, "com.example.game", "Game");
        OptionsActivityTest.installLaunchableApp(app, "com.example.chat", "Chat");
        ShadowSettings.setCanDrawOverlays(true);
        EditLockoutActivity editor = addLockout(R.id.action_add_rule_launches);
        editor.findViewById(R.id.rowAllowed).performClick();
        idle();
        ((NumberPicker) OptionsActivityTest.view(editor, "LockMeOut.NumberPickerDialog2", R.id.numberPicker)).setValue(2);
        click(editor, "LockMeOut.NumberPickerDialog2", R.id.btnOK);
        editor.findViewById(R.id.rowMonitoredApps).performClick();
        LockoutListsTest.tapRows(editor, "LockMeOut.ChooseAppsDialog5", R.id.choose_apps_dialog_list, R.id.appNameTextView, 0, "Game");
        click(editor, "LockMeOut.ChooseAppsDialog5", R.id.choose_apps_dialog_save);
        assertEquals(context.getString(R.string.apps_count, 1), ((TextView) editor.findViewById(R.id.rowMonitoredApps).findViewById(R.id.value)).getText().toString());
        editor.findViewById(R.id.switchEnabled).performClick();
        idle();
        Messenger service = new Messenger(startService().onBind(new Intent()));

        report(service, "com.example.game");
        // A launch of Chat, which is not monitored, is not counted: the rule's lockout stays off
        // until Game's second launch.
        report(service, "com.example.chat");
        assertFalse(usageLockoutOn());
        report(service, "com.example.game");
        assertTrue(usageLockoutOn());
    }

    @Test
    public void screenOnForTheWholeAllowanceOfANewScreenOnRuleStartsItsLockout() {
        Calendar morning = new GregorianCalendar();
        morning.add(Calendar.DAY_OF_YEAR, 1);
        morning.set(Calendar.HOUR_OF_DAY, 8);
        // Moves the clock to the next day at hour 8, keeping the current minutes. The two
        // simulated hours then run from about 8 to 10 and never cross midnight.
        SystemClock.setCurrentTimeMillis(morning.getTimeInMillis());
        ShadowSettings.setCanDrawOverlays(true);
        EditLockoutActivity editor = addLockout(R.id.action_add_rule_screen_on);
        editor.findViewById(R.id.switchEnabled).performClick();
        idle();
        startService();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119));
        assertFalse(usageLockoutOn());
        // The lockout is still off after 119 minutes and on after 121, so the new rule's allowance
        // runs out in the two minutes between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(usageLockoutOn());
    }

    @Test
    public void doNotDisturbIsOnWhileTheLockoutRuns() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        EditLockoutActivity editor = addLockout(R.id.action_add_lockout);
        lockNowForAnHour(editor);
        editor.findViewById(R.id.switchDnd).performClick();
        editor.findViewById(R.id.switchEnabled).performClick();
        click(editor, "LockMeOut.WarningDialog20", R.id.textPositive);
        startService();
        // While the lockout runs, the interruption filter is priority-only. The next alarm, the
        // lockout's end, must set it back to ALL.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());

        runToNextAlarm();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }
}
