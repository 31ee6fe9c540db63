/*
 * Drives the weekday schedule screen under Robolectric. Each test stores lockouts as JSON in the
 * shared preferences, opens the screen for day 3 through open, and lays out the card list at a
 * fixed size so that view holders exist. It then reads the cards, the stored JSON, the next
 * scheduled alarm or the dialogs. setUp swaps the default time zone before any screen opens, and
 * tearDown puts the saved one back, so every start time the screen computes depends on the zone
 * chosen here.
 */
package com.ralnora.lockmeout.ui;

import static com.ralnora.lockmeout.ui.OptionsActivityTest.click;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.idle;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The weekday screen, opened for Wednesday (day 3, lockout type 5) in a time zone where it is now
 * just past 6:00, so a 9:00 start is still ahead today.
 */
@RunWith(RobolectricTestRunner.class)
public class SetDailyScheduleActivityTest extends ScreenTest {
    /**
     * One hour in milliseconds, used both for the time-zone offset and for the 14-hour duration
     * expected in the long-lockout warning.
     */
    private static final long HOUR = 3600000L;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // The raw offset is 6 hours minus the time already gone in the current UTC day, which puts
        // local time at 6:00 plus the few milliseconds until the screen reads the clock. For
        // example, at 15:00 UTC the offset is 6 h - 15 h = -9 h, so local time is 6:00. The offset
        // is never below -18 h, which fits the int of milliseconds that SimpleTimeZone takes.
        TimeZone.setDefault(new SimpleTimeZone((int) (6 * HOUR - System.currentTimeMillis() % (24 * HOUR)), "Local6"));
    }

    @After
    public void tearDown() {
        // Restores the zone so later tests in the same JVM do not run in the shifted zone.
        TimeZone.setDefault(savedZone);
    }

    private static Lockout lockout(int type, String name, int startHour, int endHour) {
        // The fifth argument is the enabled flag, so every lockout built here starts disabled and
        // tests have to switch it on.
        Lockout lockout = new Lockout(type, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, null, null, false, startHour, 0, endHour, 0, false, false);
        lockout.setNameLockout(name);
        return lockout;
    }

    private List<Lockout> stored() {
        // Reads back what the screen wrote; Gson returns null for an empty string, so this is only
        // meaningful after a list has been stored.
        return gson.fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
    }

    private SetDailyScheduleActivity open(Lockout... lockouts) {
        // Committed before the activity is built so the screen finds this list when it loads; the
        // editor name marks which writer made the change in the provider's change notification.
        prefs.createEditor("Test").putString("lockoutPeriods", gson.toJson(Arrays.asList(lockouts))).commit();
        // The extra day 3 selects Wednesday, whose weekly lockouts carry type 5; setup() takes the
        // activity through create, start and resume.
        SetDailyScheduleActivity activity = Robolectric.buildActivity(SetDailyScheduleActivity.class,
                new Intent(context, SetDailyScheduleActivity.class).putExtra("day", 3)).setup().get();
        // Runs the main-thread work the screen posted while opening, such as loading its list.
        idle();
        return activity;
    }

    private static RecyclerView layOut(SetDailyScheduleActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_cardList);
        // findViewHolderForAdapterPosition only returns holders bound by a layout pass, so the
        // list is measured and laid out at a fixed 1080 x 1920, which is tall enough for the two
        // cards these tests show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View card(RecyclerView list, int position) {
        // Throws a NullPointerException if layOut did not bind the given position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) card(list, position).findViewById(R.id.textLockoutName)).getText().toString();
    }

    @Test
    public void listsThatDaysLockoutsByStartTime() {
        // The four lockouts are stored out of order and only two are Wednesday's type 5; Thursday
        // has type 6, and the one-time lockout is excluded as well. Afternoon is stored first, yet
        // Morning (10:00) is expected before Afternoon (14:00), which shows the list is sorted by
        // start time.
        SetDailyScheduleActivity activity = open(lockout(5, "Afternoon", 14, 15), lockout(6, "Thursday", 8, 9),
                lockout(5, "Morning", 10, 11), lockout(Lockout.TYPE_ONE_TIME_SCHEDULED, "Once", 7, 8));
        assertEquals("Lockouts on Wednesday", activity.getTitle().toString());
        RecyclerView list = layOut(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Morning", name(list, 0));
        assertEquals("Afternoon", name(list, 1));
        // The expected text is built with the same formatter the screen uses, joined by an en
        // dash, so it holds whether the clock format is 12 or 24 hours.
        assertEquals(Utils.formatClockTime(activity, 10, 0) + " – " + Utils.formatClockTime(activity, 11, 0),
                ((TextView) card(list, 0).findViewById(R.id.textLockoutTimes)).getText().toString());
    }

    @Test
    public void addedLockoutIsEnabledScheduledAndAnnounced() {
        Lockout other = lockout(6, "Thursday", 8, 9);
        SetDailyScheduleActivity activity = open(other);
        // Adding appends a lockout after the stored Thursday one, which is why it is read at index
        // 1 and expected with type 5, 9:00 to 17:00, and disabled.
        shadowOf(activity).clickMenuItem(R.id.action_add_lockout);
        List<Lockout> stored = stored();
        assertEquals(2, stored.size());
        Lockout added = stored.get(1);
        assertEquals(5, added.getType());
        assertEquals(9, added.getStartHour());
        assertEquals(17, added.getEndHour());
        assertFalse(added.isEnabled());

        // Card 0 is the added lockout, because it is the only Wednesday lockout in the list.
        RecyclerView list = layOut(activity);
        ((SwitchCompat) card(list, 0).findViewById(R.id.switchLockoutEnabled)).performClick();
        idle();
        Lockout enabled = stored().get(1);
        assertEquals(added, enabled);
        assertTrue(enabled.isEnabled());
        assertTrue(stored().contains(other));
        // Local time is just past 6:00, so a 9:00 start is still ahead today and the alarm fires
        // at that start time rather than on a later day.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(enabled.getStartTime(), alarm.triggerAtTime);
        ViewGroup snackbarLayout = activity.findViewById(R.id.snackbar_layout);
        TextView snackbarText = snackbarLayout.findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(snackbarText.getText().toString().startsWith("Lockout set from"));
        // A fresh layout pass re-binds the card, and the test expects the switch of an enabled
        // lockout to no longer accept input.
        assertFalse(card(layOut(activity), 0).findViewById(R.id.switchLockoutEnabled).isEnabled());
    }

    @Test
    public void longLockoutIsEnabledOnlyAfterTheWarning() {
        // 7:00 to 21:00 is 14 hours, long enough to raise the warning dialog instead of enabling
        // the lockout at once.
        SetDailyScheduleActivity activity = open(lockout(5, "Long", 7, 21));
        RecyclerView list = layOut(activity);
        SwitchCompat enabledSwitch = card(list, 0).findViewById(R.id.switchLockoutEnabled);
        enabledSwitch.performClick();
        assertFalse(enabledSwitch.isChecked());
        assertFalse(stored().get(0).isEnabled());
        String tag = "WarningDialogFragment";
        // The warning text embeds the 14-hour length, formatted with the same flags that are
        // passed here.
        assertEquals(context.getString(R.string.dialog_long_lockout_message, Utils.formatDuration(context, false, false, true, true, false, 14 * HOUR)),
                ((TextView) view(activity, tag, R.id.textMessage)).getText().toString());
        click(activity, tag, R.id.textPositive);
        assertTrue(stored().get(0).isEnabled());
    }

    @Test
    public void upIsShownAndLeadsToTheMainScreen() {
        // With no arguments, open stores an empty JSON list, so the screen opens with no cards.
        SetDailyScheduleActivity activity = open();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(SettingsActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
