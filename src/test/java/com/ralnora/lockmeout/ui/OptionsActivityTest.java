/*
 * Drives the options screen under Robolectric, reaching it the way a user does from the main
 * screen's menu, then clicking switches, inline links and dialog buttons and checking what lands
 * in the shared preferences. The static helpers find dialog fragments by their "LockMeOut." tag
 * plus an id, work their views, and idle the main looper after each action so that dialogs being
 * shown and their results are settled before assertions; the repeating-lockouts test reuses them.
 * store seeds preferences before open(), because the activity reads them when it is created. The
 * prefs, gson and context fields come from ScreenTest.
 */
package com.ralnora.lockmeout.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.services.IabService;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;
import com.ralnora.lockmeout.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest extends ScreenTest {
    /**
     * The main screen that opened options, kept so a test can check that it finishes along with
     * options.
     */
    private SettingsActivity settings;

    /** Runs what is due; with frames paused, a pending layout holds later messages until the clock moves again. */
    static void idle() {
        // The clock moves in four 50 ms steps, 200 ms in all, so work queued while one step runs
        // can become due and run in a later step.
        for (int i = 0; i < 4; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Options as the main screen's menu opens it. */
    private OptionsActivity open() {
        // Terms are marked accepted before the main screen is built, so the test starts from a
        // screen past that step.
        SettingsActivityTest.acceptTerms();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Clicking the menu item only records the started intent; that intent then builds
        // OptionsActivity, so options receives whatever extras the main screen put in it.
        shadowOf(settings).clickMenuItem(R.id.action_options);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        idle();
        return options;
    }

    /**
     * Returns null when no fragment has the tag, which tests use to check that a dialog has
     * closed; the idle first lets a dialog shown by the last action reach the fragment manager.
     */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Throws NullPointerException if no dialog with this tag is open, because getDialog is then
     * called on null.
     */
    static <T extends View> T view(FragmentActivity activity, String tag, int id) {
        return dialog(activity, tag).getDialog().findViewById(id);
    }

    /**
     * The idle after the click lets any dialog the click opens or closes settle before the caller
     * asserts.
     */
    static void click(FragmentActivity activity, String tag, int id) {
        view(activity, tag, id).performClick();
        idle();
    }

    /**
     * The tag is the picker prefix plus the caller's id, so id 14 gives
     * LockMeOut.TimePickerDialog14; pressing the positive button is what passes the hour and
     * minute to the screen.
     */
    static void pickTime(FragmentActivity activity, int pickerId, int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialog(activity, "LockMeOut.TimePickerDialog" + pickerId).getDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Mode 1 is the entry password dialog and mode 2 the prohibited-changes one in these tests;
     * after a mismatch the dialog stays open, so a second call can reuse the same tag.
     */
    static void setPassword(FragmentActivity activity, int mode, String password, String confirm) {
        String tag = "LockMeOut.ChangePasswordDialog" + mode;
        ((EditText) view(activity, tag, R.id.change_password_dialog_password_field)).setText(password);
        ((EditText) view(activity, tag, R.id.change_password_dialog_confirm_field)).setText(confirm);
        click(activity, tag, R.id.change_password_dialog_button_set);
    }

    /**
     * Id 1 is the prompt shown on resume and id 3 the prompt for clearing the prohibited-changes
     * password in these tests.
     */
    static void enterPassword(FragmentActivity activity, int id, String password) {
        String tag = "LockMeOut.EnterPasswordDialog" + id;
        ((EditText) view(activity, tag, R.id.editPass)).setText(password);
        click(activity, tag, R.id.btnOK);
    }

    /**
     * Calls the index-th ClickableSpan in the view's text, in the order getSpans returns them; the
     * options' inline links open their pickers this way, with index 0 for the first link and 1 for
     * the second.
     */
    static void clickSpan(TextView view, int index) {
        ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class)[index].onClick(view);
        idle();
    }

    /**
     * Takes alternating keys and values; for example, store("monitorUsage", false, "parola",
     * "secret") writes a boolean and then a string. Integers and booleans keep their type, strings
     * are stored as given, and any other value is stored as Gson JSON, which is how lists of
     * lockouts and rules are saved. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private void store(Object... keysAndValues) {
        MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor = prefs.createEditor("Test");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            else if (value instanceof Integer) editor.putInt((String) keysAndValues[i], (Integer) value);
            else editor.putString((String) keysAndValues[i], value instanceof String ? (String) value : gson.toJson(value));
        }
        // Commits synchronously, so the values are in place before open() builds the activity that
        // reads them.
        editor.commit();
    }

    /**
     * Lists the app's detection service in the secure setting, which unlocks the monitoring and
     * detected-app switches in the tests below.
     */
    private void enableAccessibilityService() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.ralnora.lockmeout/com.ralnora.lockmeout.services.DetectionAccessibilityService");
    }

    /** A usage-based lockout in effect now, with its rule. */
    private void storeUsageLockoutInEffect() {
        // The lockout starts 600000 ms, or 10 minutes, before now and ends 10 minutes after now,
        // so the current time falls inside it.
        Lockout lockout = new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        lockout.setEnabled(true);
        lockout.setStartTime(System.currentTimeMillis() - 600000, false);
        lockout.setEndTime(System.currentTimeMillis() + 600000, false);
        // The rule is linked to its lockout through both the lockout UUID and the lockout's
        // usage-rule UUID.
        UsageRule rule = new UsageRule(UsageRule.TYPE_DEVICE_UNLOCKS, 30, 60, lockout.getUUID(), lockout.getUsageRuleUUID());
        store("lockoutPeriods", Arrays.asList(lockout), "listUsageRules", Arrays.asList(rule));
    }

    //--usage monitoring--

    @Test
    public void turningMonitoringOnNeedsAccessibilityAndStartsMonitorService() {
        // Monitoring is stored as off, so the switch starts unchecked.
        store("monitorUsage", false);
        OptionsActivity options = open();
        SwitchCompat monitor = options.findViewById(R.id.switchView_monitorChildActivity_enableDisable);
        // While the accessibility service is not enabled, the click leaves the switch off and
        // shows warning dialog 2 instead.
        monitor.performClick();
        idle();
        assertFalse(monitor.isChecked());
        assertNotNull(dialog(options, "LockMeOut.WarningDialog2"));

        // Once the service is listed, the same click turns monitoring on, starts MonitorService
        // and shows the update-settings form.
        enableAccessibilityService();
        monitor.performClick();
        idle();
        assertTrue(prefs.getBoolean("monitorUsage", false));
        assertEquals(MonitorService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, options.findViewById(R.id.updateSettingsForm).getVisibility());
    }

    @Test
    public void turningMonitoringOffIsRefusedWhileAUsageLockoutIsInEffect() {
        // Accessibility is enabled, so the only thing that can block switching off is the lockout
        // in effect.
        enableAccessibilityService();
        storeUsageLockoutInEffect();
        store("monitorUsage", true);
        OptionsActivity options = open();
        SwitchCompat monitor = options.findViewById(R.id.switchView_monitorChildActivity_enableDisable);
        // The click is undone: both the switch and the stored value stay on.
        monitor.performClick();
        idle();
        assertTrue(monitor.isChecked());
        assertTrue(prefs.getBoolean("monitorUsage", false));
    }

    //--prevent changes--

    @Test
    public void preventChangesSettingsAreStoredThroughTheirPickers() {
        OptionsActivity options = open();
        // Link 0 on the before-lockout box opens time picker 14; 1 h 15 min is stored as 1 × 60 +
        // 15 = 75 minutes.
        clickSpan(options.findViewById(R.id.options_preventChanchesPriorToLockoutCheckBox), 0);
        pickTime(options, 14, 1, 15);
        assertEquals(75, prefs.getInt("preventChangesScheduledMinutesPrior", 0));

        // A single click stores false; the read uses a default of true, so an unwritten key would
        // fail the assert.
        options.findViewById(R.id.allowChangesExceptForFirstHalf).performClick();
        assertFalse(prefs.getBoolean("preventChangesDuringUsageEnforcement", true));

        CheckBox window = options.findViewById(R.id.options_preventChangesTimeCheckBox);
        // Link 0 sets the window start through picker 15 and link 1 sets the end through picker
        // 16; clicking the box itself then turns the window on.
        clickSpan(window, 0);
        pickTime(options, 15, 8, 30);
        clickSpan(window, 1);
        pickTime(options, 16, 20, 0);
        window.performClick();
        assertEquals(8, prefs.getInt("preventChangesDuringTimeStartHour", 0));
        assertEquals(30, prefs.getInt("preventChangesDuringTimeStartMinute", 0));
        assertEquals(20, prefs.getInt("preventChangesDuringTimeEndHour", 0));
        assertTrue(prefs.getBoolean("preventChangesDuringTime", false));
    }

    @Test
    public void preventingChangesDuringUsageIsConfirmedWhenARuleRunsEveryDay() {
        // One usage-based lockout with an enabled unlock-count rule is stored, and the setting
        // starts off.
        Lockout lockout = new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        UsageRule rule = new UsageRule(UsageRule.TYPE_DEVICE_UNLOCKS, 30, 60, lockout.getUUID(), lockout.getUsageRuleUUID());
        rule.setEnabled(true);
        store("preventChangesDuringUsageEnforcement", false, "lockoutPeriods", Arrays.asList(lockout), "listUsageRules", Arrays.asList(rule));
        OptionsActivity options = open();
        CheckBox duringUsage = options.findViewById(R.id.allowChangesExceptForFirstHalf);
        // While an enabled usage rule exists, turning this on first asks for confirmation in
        // warning dialog 9, and the box stays unchecked until its positive button is pressed.
        duringUsage.performClick();
        assertFalse(duringUsage.isChecked());
        click(options, "LockMeOut.WarningDialog9", R.id.textPositive);
        assertTrue(duringUsage.isChecked());
        assertTrue(prefs.getBoolean("preventChangesDuringUsageEnforcement", false));
    }

    @Test
    public void weakeningIsRefusedWhileALockoutIsInEffect() {
        // Hide-from-recents starts on; unchecking it is refused while the usage lockout is in
        // effect, so the box and the stored value both stay on.
        storeUsageLockoutInEffect();
        store("hideFromRecents", true);
        OptionsActivity options = open();
        CheckBox hide = options.findViewById(R.id.options_hideFromRecentsCheckBox);
        hide.performClick();
        assertTrue(hide.isChecked());
        assertTrue(prefs.getBoolean("hideFromRecents", false));
    }

    //--emergency allowance--

    @Test
    public void emergencyAllowanceLengthAndIntervalAreStored() {
        OptionsActivity options = open();
        CheckBox emergency = options.findViewById(R.id.options_allowEmergencyAccess);
        // Link 0 opens number picker dialog 3 for the allowance length in seconds, and link 1
        // opens time picker 17, where 0 h 10 min is stored as a 10-minute interval.
        clickSpan(emergency, 0);
        ((NumberPicker) view(options, "LockMeOut.NumberPickerDialog3", R.id.numberPicker)).setValue(45);
        click(options, "LockMeOut.NumberPickerDialog3", R.id.btnOK);
        clickSpan(emergency, 1);
        pickTime(options, 17, 0, 10);
        emergency.performClick();

        assertEquals(45, prefs.getInt("emergencyAllowanceTimeSec", 0));
        assertEquals(10, prefs.getInt("emergencyIntervalTimeMin", 0));
        assertTrue(prefs.getBoolean("showEmergencyAllowance", false));
        // The box label is rebuilt with the chosen length, shown as "45 s".
        assertTrue(emergency.getText().toString().contains("45 s"));
    }

    //--passwords--

    @Test
    public void entryPasswordIsSetChangedAndCleared() {
        OptionsActivity options = open();
        CheckBox entry = options.findViewById(R.id.options_passwordProtectUninstallCheckBox);
        // Checking the box opens change-password dialog 1 before anything is stored.
        entry.performClick();
        // A mismatch shows a toast and keeps dialog 1 open, so the next call fills the same
        // dialog.
        setPassword(options, 1, "first", "typo");
        assertEquals(context.getString(R.string.passwords_mismatch), ShadowToast.getTextOfLatestToast());
        setPassword(options, 1, "first", "first");
        assertEquals("first", prefs.getString("parola", ""));
        assertTrue(prefs.getBoolean("passwordProtect", false));

        // Link 0 on the already checked box reopens dialog 1 to change the password.
        clickSpan(entry, 0);
        setPassword(options, 1, "second", "second");
        assertEquals("second", prefs.getString("parola", ""));

        // Unchecking clears the password and turns protection off without asking for the password;
        // reading with the default "x" shows that an empty string was written.
        entry.performClick();
        assertEquals("", prefs.getString("parola", "x"));
        assertFalse(prefs.getBoolean("passwordProtect", true));
    }

    @Test
    public void entryPasswordIsAskedOnResumeAndAWrongOneRefused() {
        store("passwordProtect", true, "parola", "secret");
        OptionsActivity options = open();
        // The prompt cannot be cancelled, so back cannot skip it.
        assertFalse(dialog(options, "LockMeOut.EnterPasswordDialog1").isCancelable());
        enterPassword(options, 1, "guess");
        assertEquals(context.getString(R.string.PasswordInvalid), ShadowToast.getTextOfLatestToast());
        // A wrong password shows the invalid toast and leaves Utils.isPurchasePending false; the
        // right one sets it and closes the prompt.
        assertFalse(Utils.isPurchasePending);
        enterPassword(options, 1, "secret");
        assertTrue(Utils.isPurchasePending);
        assertNull(dialog(options, "LockMeOut.EnterPasswordDialog1"));
    }

    @Test
    public void exitOnThePasswordPromptOverOptionsEndsTheTaskOfTheMainScreen() {
        store("passwordProtect", true, "parola", "secret");
        OptionsActivity options = open();
        // With options reported as not the task root, Exit on the prompt also finishes the main
        // screen that open() kept.
        shadowOf(options).setIsTaskRoot(false);
        click(options, "LockMeOut.EnterPasswordDialog1", R.id.btnCancel);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void prohibitedChangesPasswordIsSetAndClearedOnlyWithIt() {
        OptionsActivity options = open();
        CheckBox prohibited = options.findViewById(R.id.options_changeTimeOrTimeZoneCheckBox);
        // Checking the box opens change-password dialog 2, which stores parolaU and turns
        // allowProhibitedChangesWithPassword on.
        prohibited.performClick();
        setPassword(options, 2, "unlock", "unlock");
        assertEquals("unlock", prefs.getString("parolaU", ""));
        assertTrue(prefs.getBoolean("allowProhibitedChangesWithPassword", false));

        // Unchecking asks for the password in enter-password dialog 3 and keeps the box checked in
        // the meantime; a wrong password changes nothing, and the right one unchecks the box and
        // clears both settings.
        prohibited.performClick();
        assertTrue(prohibited.isChecked());
        enterPassword(options, 3, "wrong");
        assertEquals("unlock", prefs.getString("parolaU", ""));
        enterPassword(options, 3, "unlock");
        assertFalse(prohibited.isChecked());
        assertEquals("", prefs.getString("parolaU", "x"));
        assertFalse(prefs.getBoolean("allowProhibitedChangesWithPassword", true));
    }

    @Test
    public void cancellingANewPasswordSwitchesItsProtectionOff() {
        OptionsActivity options = open();
        CheckBox entry = options.findViewById(R.id.options_passwordProtectUninstallCheckBox);
        entry.performClick();
        // Cancelling the first password dialog undoes the check, so protection stays off.
        click(options, "LockMeOut.ChangePasswordDialog1", R.id.change_password_dialog_button_cancel);
        assertFalse(entry.isChecked());
        assertFalse(prefs.getBoolean("passwordProtect", true));
    }

    //--paid password reset--

    @Test
    public void paidPasswordResetAndItsPriceLevelAreStored() {
        OptionsActivity options = open();
        CheckBox reset = options.findViewById(R.id.allowPaidPasswordReset);
        // Link 0 opens the price chooser; picking a card stores product ids for both the
        // entry-password reset and the prohibited-changes-password reset.
        clickSpan(reset, 0);
        click(options, "LockMeOut.ChooseResetPasswordPriceDialog", R.id.card_pe2);
        assertEquals("remove_entry_password_3", prefs.getString("skuResetEntryPassword", ""));
        assertEquals("remove_any_change_password_3", prefs.getString("skuResetProhibitedChangesPassword", ""));

        // The box starts checked here, so one click turns the setting off; the read uses a default
        // of true.
        reset.performClick();
        assertFalse(prefs.getBoolean("allowPaidPasswordReset", true));
    }

    //--excluded apps--

    @Test
    public void appsAreExcludedFromMonitoringWithTheAppChooser() {
        // AsyncTask work runs inline on the calling thread, so the app list the chooser loads is
        // ready without waiting for another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Installs a labelled app with a launcher activity so that it appears in the chooser.
        installLaunchableApp(context, "com.example.game", "Game");
        OptionsActivity options = open();
        CheckBox exclude = options.findViewById(R.id.options_excludeAppsCheckBox);
        // Checking the box stores the setting and opens choose-apps dialog 3.
        exclude.performClick();
        assertTrue(prefs.getBoolean("excludeAppsFromMonitoring", false));

        String tag = "LockMeOut.ChooseAppsDialog3";
        RecyclerView list = view(options, tag, R.id.choose_apps_dialog_list);
        // A RecyclerView binds no rows until it is measured and laid out; 1000 × 3000 px is tall
        // enough for this short list to give its rows view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = row.findViewById(R.id.appNameTextView);
            // Rows without an app-name view are skipped, and the row named Game is clicked to
            // select it.
            if (name != null && name.getText().toString().equals("Game"))
                row.performClick();
        }
        // Saving stores the chosen apps as a Gson JSON list, read back below with a TypeToken so
        // the element type is kept.
        click(options, tag, R.id.choose_apps_dialog_save);

        List<AppListItem> excluded = gson.fromJson(prefs.getString("appsExcludedFromMonitoring", ""), new TypeToken<List<AppListItem>>() { }.getType());
        assertEquals(1, excluded.size());
        assertEquals("com.example.game", excluded.get(0).getPackageName());
        // The box label is rebuilt to name the excluded app.
        assertTrue(exclude.getText().toString().contains("Game"));
    }

    /**
     * Registers a package with its label and a launcher activity named after the package, for
     * example com.example.game.Main; the ResolveInfo is tied to the MAIN/LAUNCHER intent, so
     * queries for launchable apps return it.
     */
    static void installLaunchableApp(Context context, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    //--protection and the other switches--

    @Test
    public void protectingTheUninstallNeedsTheUpgrade() {
        OptionsActivity options = open();
        CheckBox protect = options.findViewById(R.id.options_disableProhibitedChangesCheckBox);
        // Without the unlock, the click is refused and opens the upgrade dialog instead; in this
        // environment its title reports that billing is not available.
        protect.performClick();
        assertFalse(protect.isChecked());
        assertFalse(prefs.getBoolean("passwordProtectUninstall", false));
        assertEquals(context.getString(R.string.billing_not_available),
                ((TextView) view(options, "LockMeOut.UpgradeDialog", R.id.tvUpgradeTitle)).getText().toString());
    }

    @Test
    public void protectingTheUninstallAsksForAdminThenAccessibilityThenNotificationAccess() {
        // The unlock a purchase stores for this installation.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a")};
        // Stored before open(), so the screen finds the unlock when it starts.
        store("u", IabService.getUnlockCode(context));
        OptionsActivity options = open();
        options.findViewById(R.id.options_disableProhibitedChangesCheckBox).performClick();
        String warning = "LockMeOut.WarningDialog11";
        // Warning dialog 11 keeps its positive button disabled until its check box is ticked;
        // pressing it then starts the device-admin request.
        assertFalse(view(options, warning, R.id.textPositive).isEnabled());
        click(options, warning, R.id.textCheckBox);
        click(options, warning, R.id.textPositive);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(options).getNextStartedActivityForResult().intent.getAction());

        // Each step advances only once its permission is granted: an active admin leads on to
        // accessibility settings, and an enabled service leads on to notification listener
        // settings. The results are delivered with request codes 1, 2 and 3 in turn.
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        options.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(options).getNextStartedActivityForResult().intent.getAction());

        enableAccessibilityService();
        options.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(options).getNextStartedActivityForResult().intent.getAction());

        // The notification listener setting is written under its raw key name.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                "com.ralnora.lockmeout/com.ralnora.lockmeout.services.NotificationHidingService");
        options.onActivityResult(3, Activity.RESULT_OK, null);
        // Only after the third result are both protection settings stored on.
        assertTrue(prefs.getBoolean("passwordProtectUninstall", false));
        assertTrue(prefs.getBoolean("allowProhibitedChangesWithPassword", false));
    }

    @Test
    public void switchesStoreTheirSettings() {
        OptionsActivity options = open();
        CheckBox detected = options.findViewById(R.id.options_showDetectedAppCheckBox);
        // Showing the detected app also needs accessibility; the first click is refused with
        // warning dialog 2, and the second click succeeds after the service is listed.
        detected.performClick();
        assertFalse(detected.isChecked());
        assertNotNull(dialog(options, "LockMeOut.WarningDialog2"));
        enableAccessibilityService();
        detected.performClick();

        // Each box is clicked once; five of the settings start off and end on.
        for (int id : new int[]{R.id.options_hideFromRecentsCheckBox, R.id.options_removeBlockedAppsCheckBox,
                R.id.options_lockScreenWhenBlockingCheckbox, R.id.options_showPauseIndefinitelyButtonCheckBox,
                R.id.options_notifyUsageLockoutCloseCheckBox})
            options.findViewById(id).performClick();

        assertTrue(prefs.getBoolean("showDetectedApp", false));
        assertTrue(prefs.getBoolean("hideFromRecents", false));
        assertTrue(prefs.getBoolean("removeBlockedAppsFromRecents", false));
        assertTrue(prefs.getBoolean("lockScreenWhenBlocking", false));
        assertTrue(prefs.getBoolean("showPauseUsageNotificationButton", false));
        // Read with a default of true: this setting is on before the click, so one click turns it
        // off.
        assertFalse(prefs.getBoolean("notifyUsageLockoutClose", true));
    }

    //--upgrade, help and navigation--

    @Test
    public void upgradeFromTheMenuAnswersUnpaid() {
        OptionsActivity options = open();
        shadowOf(options).clickMenuItem(R.id.action_buy);
        String tag = "LockMeOut.UpgradeDialog";
        // Without prices, the permanent-unlock button is hidden.
        assertEquals(View.GONE, view(options, tag, R.id.btnUnlockPermanently).getVisibility());
        // The unlock button closes the dialog without marking billing unlocked or storing an
        // unlock code.
        click(options, tag, R.id.btnUnlockLockMeOut);
        assertNull(dialog(options, tag));
        assertFalse(options.billingUnlocked);
        assertFalse(prefs.contains("u"));
    }

    @Test
    public void helpOpensFromTheIconAndFromALongPress() {
        OptionsActivity options = open();
        // Clicking the icon beside a setting and long-pressing the setting itself both open an
        // info dialog, tagged with its help id.
        options.findViewById(R.id.options_showPauseIndefinitelyButtonCheckBoxIcon).performClick();
        assertEquals(context.getString(R.string.EditedEventsMsg),
                ((TextView) view(options, "LockMeOut.InfoDialog51", R.id.txtViewMessage)).getText().toString());
        options.findViewById(R.id.options_hideFromRecentsCheckBox).performLongClick();
        assertEquals(context.getString(R.string.AllowRepeatedLockoutsMsg),
                ((TextView) view(options, "LockMeOut.InfoDialog48", R.id.txtViewMessage)).getText().toString());
    }

    @Test
    public void upReturnsToTheMainScreen() {
        OptionsActivity options = open();
        // Up starts the main screen rather than just finishing options.
        shadowOf(options).clickMenuItem(android.R.id.home);
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
