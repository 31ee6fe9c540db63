/*
 * Robolectric tests for the main screen's menu entries other than the editor and the options.
 * setUp accepts the terms and stores "monitorUsage" as false before the main screen is built. The
 * statistics test stores unlock and screen-on records and checks the text built from them day by
 * day. It also checks the confirm dialog that clears them.
 */
package com.ralnora.lockmeout.ui;

import static com.ralnora.lockmeout.ui.OptionsActivityTest.click;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.idle;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.ScreenOnDuration;
import com.ralnora.lockmeout.models.UnlockRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/** What the main screen's menu opens besides the lockout editor and the options. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends ScreenTest {
    private SettingsActivity settings;

    @Before
    public void setUp() {
        SettingsActivityTest.acceptTerms();
        prefs.createEditor("Test").putBoolean("monitorUsage", false).commit();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
    }

    @Test
    public void usageStatisticsShowEachDayAndAreClearedOnlyWhenConfirmed() {
        // Calendar months count from zero, so 2 is the third month. The second day is one day
        // later, at 9:00.
        long day1 = new GregorianCalendar(2024, 2, 4, 10, 0).getTimeInMillis();
        long day2 = new GregorianCalendar(2024, 2, 5, 9, 0).getTimeInMillis();
        // The 10:00 unlock counted for two rules.
        String unlocks = new Gson().toJson(Arrays.asList(new UnlockRecord(day1, UUID.randomUUID()), new UnlockRecord(day1, UUID.randomUUID()),
                new UnlockRecord(day1 + 3600000, null), new UnlockRecord(day2, null)));
        // Day 1 has 5400000 ms, which is 90 minutes and is shown as "1 h 30 min". Day 2 has
        // 1200000 + 1500000 = 2700000 ms, which is shown as "45 min".
        prefs.createEditor("MonitorService").putString("listUnlockRecords", unlocks).putString("screenOnDurations", new Gson().toJson(Arrays.asList(
                new ScreenOnDuration(day1, 5400000), new ScreenOnDuration(day2, 1200000), new ScreenOnDuration(day2 + 3600000, 1500000)))).commit();

        shadowOf(settings).clickMenuItem(R.id.action_usage_statistics);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        UsageStatisticsActivity statistics = Robolectric.buildActivity(UsageStatisticsActivity.class, intent).setup().get();
        TextView text = statistics.findViewById(R.id.textStatistics);
        // Day 1 shows 2 unlocks: the two records at 10:00 count as one, and the record at 11:00 is
        // the second. Day 2 shows 1 unlock.
        assertEquals(DateFormat.getMediumDateFormat(context).format(new Date(day1)) + " — unlocks: 2, screen on: 1 h 30 min\n"
                + DateFormat.getMediumDateFormat(context).format(new Date(day2)) + " — unlocks: 1, screen on: 45 min", text.getText().toString());

        statistics.findViewById(R.id.buttonClearStatistics).performClick();
        // The negative button must leave both the shown text and the stored records untouched.
        click(statistics, "LockMeOut.WarningDialog4", R.id.textNegative);
        assertNotEquals("", text.getText().toString());
        assertEquals(unlocks, prefs.getString("listUnlockRecords", ""));

        statistics.findViewById(R.id.buttonClearStatistics).performClick();
        click(statistics, "LockMeOut.WarningDialog4", R.id.textPositive);
        assertEquals("", text.getText().toString());
        // After confirming, both keys read back as empty, or as absent, which gives the same ""
        // default.
        assertEquals("", prefs.getString("listUnlockRecords", "") + prefs.getString("screenOnDurations", ""));
    }

    @Test
    public void aboutShowsTheAboutText() {
        shadowOf(settings).clickMenuItem(R.id.action_about);
        TextView about = view(settings, "LockMeOut.AboutDialog", R.id.about);
        assertEquals(context.getString(R.string.about, context.getString(R.string.copyright)), about.getText().toString());
    }

    @Test
    public void rateAsksToViewTheStorePage() {
        shadowOf(settings).clickMenuItem(R.id.action_rate);
        click(settings, "LockMeOut.RateDialog", R.id.btnOK);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The rate dialog's OK button starts an ACTION_VIEW intent for the app's store page URI.
        assertEquals("market://details?id=com.ralnora.lockmeout", intent.getDataString());
    }
}
