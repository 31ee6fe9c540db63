/*
 * Exercises EditLockoutActivity under Robolectric: each test stores or adds a lockout, opens the
 * editor on it, works its rows, switches and dialog fragments, then checks the lockout JSON the
 * editor writes back under "lockoutPeriods". The prefs, gson and context fields come from
 * ScreenTest, and the dialog helpers come from OptionsActivityTest. Dialogs are found by fragment
 * tag, so each step that opens one is followed by idle() to let its transaction run. Two tests
 * start from SettingsActivity's menu to check the lists there, and one then creates MonitorService
 * to see a new unlock rule start its lockout.
 */
package com.ralnora.lockmeout.ui;

import static com.ralnora.lockmeout.ui.OptionsActivityTest.click;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.dialog;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.enterPassword;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.idle;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.pickTime;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.setPassword;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.services.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditLockoutActivityTest extends ScreenTest {

    private List<Lockout> stored() {
        // The TypeToken keeps the List's element type, which would be lost to erasure with a plain
        // class.
        return gson.fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
    }

    /** A repeating lockout whose window starts hoursFromNow hours from now and lasts an hour. */
    private Lockout storeLockout(boolean enabled, int hoursFromNow) {
        // The % 24 wraps past midnight: at 22:40 with hoursFromNow 5, (22 + 5) % 24 = 3, giving a
        // 3:00 to 4:00 window; an hour of 23 makes the end hour 0.
        int hour = (new GregorianCalendar().get(Calendar.HOUR_OF_DAY) + hoursFromNow) % 24;
        Lockout lockout = new Lockout(Lockout.TYPE_SCHEDULED, Lockout.LOCKOUT_MODE_BLOCK_APPS, null, null, enabled, hour, 0, (hour + 1) % 24, 0, false, false);
        lockout.setNameLockout("Evening");
        // Replaces the whole stored list, so each test sees exactly this one lockout.
        prefs.createEditor("Test").putString("lockoutPeriods", gson.toJson(Arrays.asList(lockout))).commit();
        return lockout;
    }

    private EditLockoutActivity edit(Lockout lockout) {
        // The editor finds its lockout by the UUID string extra; setup runs the activity through
        // resume.
        EditLockoutActivity editor = Robolectric.buildActivity(EditLockoutActivity.class,
                new Intent().putExtra("lockoutUUIDString", lockout.getUUID().toString())).setup().get();
        idle();
        return editor;
    }

    private static void clickRow(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        idle();
    }

    private static String rowValue(Activity activity, int rowId) {
        // Each row shows its current value in a child view with the id value.
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.value)).getText().toString();
    }

    private static void pickDate(EditLockoutActivity editor, int id, Calendar date) {
        // The picker is a dialog fragment tagged with the id as a suffix: 1 for the start date, 2
        // for the end date. The positive button applies the date.
        DatePickerDialog picker = (DatePickerDialog) dialog(editor, "LockMeOut.DatePickerDialog" + id).getDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addedLockoutWithItsTimesAndDaysIsStoredAndListed() {
        SettingsActivityTest.acceptTerms();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Robolectric does not launch the started activity itself, so the intent is taken from the
        // shadow and built by hand.
        shadowOf(settings).clickMenuItem(R.id.action_add_lockout);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(EditLockoutActivity.class.getName(), intent.getComponent().getClassName());
        EditLockoutActivity editor = Robolectric.buildActivity(EditLockoutActivity.class, intent).setup().get();
        idle();

        ((EditText) editor.findViewById(R.id.editName)).setText("Study");
        clickRow(editor, R.id.rowStartTime);
        // Picker 2 sets the start time (8:00) and picker 3 the end time (12:30).
        pickTime(editor, 2, 8, 0);
        clickRow(editor, R.id.rowEndTime);
        pickTime(editor, 3, 12, 30);
        clickRow(editor, R.id.rowDays);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        // Toggles items 1, 3, 4, 5 and 6 and leaves items 0 and 2 as the dialog opened them; the
        // stored repeat days below come out as Monday and Wednesday.
        for (int i = 1; i < 7; i++) {
            if (i != 2)
                shadowOf(days).clickOnItem(i);
        }
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.buttonSave).performClick();
        // Saving raises warning 10; even its negative button ends with the editor finishing and
        // the lockout stored.
        click(editor, "LockMeOut.WarningDialog10", R.id.textNegative);
        assertTrue(editor.isFinishing());

        Lockout lockout = stored().get(0);
        assertEquals("Study", lockout.getNameLockout());
        assertEquals(8, lockout.getStartHour());
        assertEquals(30, lockout.getEndMinute());
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY), lockout.getDaysOfWeekToRepeat());
        RecyclerView list = settings.findViewById(R.id.recyclerLockouts);
        // Without a measure and layout pass no rows are bound, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertEquals("Study", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textName)).getText().toString());
    }

    @Test
    public void addedUsageRuleIsListedAndUnlocksPastItsAllowanceStartItsLockout() {
        SettingsActivityTest.acceptTerms();
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        shadowOf(settings).clickMenuItem(R.id.action_add_rule_unlocks);
        EditLockoutActivity editor = Robolectric.buildActivity(EditLockoutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        idle();
        // Sets the allowed number of unlocks to 2.
        clickRow(editor, R.id.rowAllowed);
        ((NumberPicker) view(editor, "LockMeOut.NumberPickerDialog1", R.id.numberPicker)).setValue(2);
        click(editor, "LockMeOut.NumberPickerDialog1", R.id.btnOK);
        // Turning the rule on saves it with its lockout.
        editor.findViewById(R.id.switchEnabled).performClick();
        idle();

        RecyclerView list = settings.findViewById(R.id.recyclerUsageRules);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertEquals(context.getString(R.string.new_usage_rule_name), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textName)).getText().toString());

        // Created without a start command; it then reacts to unlock broadcasts, and
        // stored().get(0) is the rule's lockout, the only one stored.
        Robolectric.buildService(MonitorService.class).create();
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertFalse(stored().get(0).isEnabled());
        // The second unlock reaches the allowance of 2, and the lockout turns on.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(stored().get(0).isEnabled());
    }

    @Test
    public void timesAndDatesAreEditedAndPastOnesRefused() {
        Lockout lockout = storeLockout(false, 5);
        EditLockoutActivity editor = edit(lockout);
        clickRow(editor, R.id.rowEndTime);
        // Moves the end to three hours after the start, at minute 15.
        pickTime(editor, 3, (lockout.getStartHour() + 3) % 24, 15);
        assertEquals(15, stored().get(0).getEndMinute());

        clickRow(editor, R.id.rowQuickDuration);
        // A quick duration of 0:00 is refused with a toast.
        pickTime(editor, 1, 0, 0);
        assertEquals(context.getString(R.string.duration_zero), ShadowToast.getTextOfLatestToast());

        // No days make it a one-time lockout with dates.
        clickRow(editor, R.id.rowDays);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        // Toggling all seven items leaves no repeat day, as the check on getRepeat shows.
        for (int i = 0; i < 7; i++)
            shadowOf(days).clickOnItem(i);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(stored().get(0).getRepeat());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rowStartDate).getVisibility());

        // A start date two days back is accepted, while an end date of yesterday is refused and
        // the stored end time stays as it was.
        Calendar twoDaysAgo = new GregorianCalendar();
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        clickRow(editor, R.id.rowStartDate);
        pickDate(editor, 1, twoDaysAgo);
        assertEquals(twoDaysAgo.get(Calendar.DAY_OF_YEAR), stored().get(0).getStartDay());

        long endTime = stored().get(0).getEndTime();
        Calendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        clickRow(editor, R.id.rowEndDate);
        pickDate(editor, 2, yesterday);
        assertEquals(context.getString(R.string.end_in_past), ShadowToast.getTextOfLatestToast());
        assertEquals(endTime, stored().get(0).getEndTime());
    }

    @Test
    public void longLockoutIsConfirmedBeforeItsTimesAreSet() {
        Lockout lockout = storeLockout(true, 12);
        EditLockoutActivity editor = edit(lockout);
        clickRow(editor, R.id.rowEndTime);
        // A 14-hour window: at 10:00 the start is 22 and the end is (22 + 14) % 24 = 12. The end
        // hour stays unchanged until warning 1 is confirmed.
        pickTime(editor, 3, (lockout.getStartHour() + 14) % 24, 0);
        assertEquals(lockout.getEndHour(), stored().get(0).getEndHour());
        click(editor, "LockMeOut.WarningDialog1", R.id.textPositive);
        assertEquals((lockout.getStartHour() + 14) % 24, stored().get(0).getEndHour());
    }

    @Test
    public void passwordsAreSetAndClearedAndThePaidExitPriceSet() {
        EditLockoutActivity editor = edit(storeLockout(false, 5));
        SwitchCompat entry = editor.findViewById(R.id.switchPassword);
        entry.performClick();
        // Password dialog 1 sets the entry password ("parola"); turning the switch off clears it
        // at once.
        setPassword(editor, 1, "open", "open");
        assertEquals("open", prefs.getString("parola", ""));
        assertTrue(entry.isChecked());
        entry.performClick();
        assertEquals("", prefs.getString("parola", "x"));
        assertFalse(prefs.getBoolean("passwordProtect", true));

        SwitchCompat unlock = editor.findViewById(R.id.switchUnlockPassword);
        unlock.performClick();
        // Password dialog 2 sets the unlock password ("parolaU"). The next switch-off is held
        // until the password is entered in dialog 6, and the click after that clears it.
        setPassword(editor, 2, "change", "change");
        assertEquals("change", prefs.getString("parolaU", ""));
        unlock.performClick();
        assertTrue(unlock.isChecked());
        enterPassword(editor, 6, "change");
        unlock.performClick();
        assertEquals("", prefs.getString("parolaU", "x"));
        assertFalse(unlock.isChecked());

        clickRow(editor, R.id.rowPaidExitPrice);
        // Card 6 selects price level 7, stored as SKU buy_paid_exit_7.
        click(editor, "LockMeOut.ChooseEarlyExitPriceDialog", R.id.card_pe6);
        assertEquals("buy_paid_exit_7", stored().get(0).getPaidExitSku());
        assertEquals(context.getString(R.string.price_level, 7), rowValue(editor, R.id.rowPaidExitPrice));
    }

    @Test
    public void lockoutIsDeletedAfterItsWarning() {
        EditLockoutActivity editor = edit(storeLockout(false, 5));
        editor.findViewById(R.id.buttonDelete).performClick();
        click(editor, "LockMeOut.WarningDialog6", R.id.textPositive);
        assertTrue(stored().isEmpty());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void weakeningALockoutInEffectIsRefusedWithItsMessage() {
        Lockout lockout = storeLockout(true, 5);
        // Starting ten minutes ago and ending in an hour puts the lockout in effect.
        lockout.setStartTime(System.currentTimeMillis() - 600000, false);
        lockout.setEndTime(System.currentTimeMillis() + 3600000, false);
        prefs.createEditor("Test").putString("lockoutPeriods", gson.toJson(Arrays.asList(lockout))).commit();
        EditLockoutActivity editor = edit(lockout);

        SwitchCompat enabled = editor.findViewById(R.id.switchEnabled);
        // Turning it off is refused: the switch stays on and warning 23 explains why.
        enabled.performClick();
        assertTrue(enabled.isChecked());
        assertEquals(context.getString(R.string.change_denied_lockout_active),
                ((TextView) view(editor, "LockMeOut.WarningDialog23", R.id.textMessage)).getText().toString());
        click(editor, "LockMeOut.WarningDialog23", R.id.textDismiss);

        // Deleting is refused with the same warning, and the stored lockout is unchanged.
        editor.findViewById(R.id.buttonDelete).performClick();
        assertNotNull(dialog(editor, "LockMeOut.WarningDialog23"));
        assertTrue(stored().get(0).isEnabled());
        assertEquals(1, stored().size());
    }

    @Test
    public void switchingOnAsksForAccessibilityThenWarnsThatNoAppsAreBlocked() {
        EditLockoutActivity editor = edit(storeLockout(false, 5));
        SwitchCompat enabled = editor.findViewById(R.id.switchEnabled);
        // With no accessibility service enabled the switch stays off, and warning 2's positive
        // button opens accessibility settings for a result.
        enabled.performClick();
        assertFalse(enabled.isChecked());
        click(editor, "LockMeOut.WarningDialog2", R.id.textPositive);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.ralnora.lockmeout/com.ralnora.lockmeout.services.DetectionAccessibilityService");
        // After the service is listed as enabled, the result is delivered with request code 3.
        // Warning 20 must be confirmed before the lockout is stored as enabled.
        editor.onActivityResult(3, Activity.RESULT_OK, null);
        idle();
        assertFalse(stored().get(0).isEnabled());
        click(editor, "LockMeOut.WarningDialog20", R.id.textPositive);
        assertTrue(stored().get(0).isEnabled());
        assertTrue(enabled.isChecked());
    }

    @Test
    public void turningOffOnlyThisTimeKeepsTheLockoutOnForItsNextTime() {
        Lockout lockout = storeLockout(true, 12);
        EditLockoutActivity editor = edit(lockout);
        editor.findViewById(R.id.switchEnabled).performClick();
        // Warning 22's negative choice keeps the lockout on but moves its start later; the
        // positive choice turns it off.
        click(editor, "LockMeOut.WarningDialog22", R.id.textNegative);
        assertTrue(stored().get(0).isEnabled());
        assertTrue(stored().get(0).getStartTime() > lockout.getStartTime());

        editor.findViewById(R.id.switchEnabled).performClick();
        click(editor, "LockMeOut.WarningDialog22", R.id.textPositive);
        assertFalse(stored().get(0).isEnabled());
    }
}
