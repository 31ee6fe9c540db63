/*
 * Tests the repeating-lockouts list by seeding lockoutPeriods as Gson JSON, opening the activity
 * with an optional extra that names one lockout by UUID, and laying out its RecyclerView by hand
 * so rows can be read. It reuses OptionsActivityTest's static helpers for idling, inline links and
 * dialogs. The tests check which lockouts are listed and in what order, what gets added, the ads
 * and upgrade behaviour without a matching unlock, and up navigation.
 */
package com.ralnora.lockmeout.ui;

import static com.ralnora.lockmeout.ui.OptionsActivityTest.click;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.clickSpan;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.dialog;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.idle;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.ui.dialogs.UpgradeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepeatingLockoutsActivityTest extends ScreenTest {

    /**
     * Calls differ only in type, name and the hour passed, so the list order comes from that hour.
     */
    private static Lockout lockout(int type, String name, int startHour) {
        Lockout lockout = new Lockout(type, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, null, null, false, startHour, 0, startHour, 30, false, false);
        lockout.setNameLockout(name);
        return lockout;
    }

    private void store(List<Lockout> lockouts) {
        // Replaces the whole stored list with the given lockouts.
        prefs.createEditor("Test").putString("lockoutPeriods", gson.toJson(lockouts)).commit();
    }

    private List<Lockout> stored() {
        // The TypeToken keeps the List<Lockout> element type, so Gson builds Lockout objects and
        // not maps.
        return gson.fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
    }

    private RepeatingLockoutsActivity open(Lockout scrolledTo) {
        Intent intent = new Intent(context, RepeatingLockoutsActivity.class);
        if (scrolledTo != null)
            intent.putExtra("index", scrolledTo.getUUID().toString());
        RepeatingLockoutsActivity activity = Robolectric.buildActivity(RepeatingLockoutsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView layOut(RepeatingLockoutsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_cardList);
        // An 800 px tall list holds only some of the rows, so the first visible position shows
        // where the list scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 800);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        // Throws NullPointerException if the position has no bound view holder, that is, if it
        // lies outside the laid-out rows.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textLockoutName)).getText().toString();
    }

    @Test
    public void listsRepeatingLockoutsByStartTimeScrolledToTheGivenOne() {
        List<Lockout> lockouts = new ArrayList<>();
        // Hours are added from 23 down to 0, so lockouts.get(3) is "At 20"; the list must reorder
        // them.
        for (int hour = 23; hour >= 0; hour--)
            lockouts.add(lockout(Lockout.TYPE_SCHEDULED, "At " + hour, hour));
        lockouts.add(lockout(Lockout.TYPE_ONE_TIME_SCHEDULED, "Once", 5));
        store(lockouts);
        RepeatingLockoutsActivity activity = open(lockouts.get(3));

        RecyclerView list = layOut(activity);
        // The one-time lockout stays stored, giving 25, but is not listed, leaving 24 rows.
        assertEquals(24, list.getAdapter().getItemCount());
        assertEquals(25, stored().size());
        LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        // The rows are ordered by start hour, so "At 20" sits at position 20; a first visible
        // position past 0 together with 20 in range shows the list scrolled to the lockout named
        // in the extra.
        assertTrue(layoutManager.findFirstVisibleItemPosition() > 0);
        assertTrue(layoutManager.findFirstVisibleItemPosition() <= 20 && 20 <= layoutManager.findLastVisibleItemPosition());
        assertEquals("At 19", name(list, 19));
        assertEquals("At 20", name(list, 20));
    }

    @Test
    public void addsADefaultLockoutWhenOpenedWithoutOneAndFromTheMenu() {
        store(Arrays.asList(lockout(Lockout.TYPE_SCHEDULED, "Morning", 8)));
        RepeatingLockoutsActivity activity = open(null);
        // Opening with no lockout named adds one default lockout, and the menu item adds another,
        // so two new entries follow "Morning".
        shadowOf(activity).clickMenuItem(R.id.action_add_lockout);

        List<Lockout> stored = stored();
        assertEquals(3, stored.size());
        for (Lockout added : stored.subList(1, 3)) {
            assertEquals(Lockout.TYPE_SCHEDULED, added.getType());
            assertEquals(9, added.getStartHour());
            assertEquals(17, added.getEndHour());
            assertEquals(7, added.getDaysOfWeekToRepeat().size());
            assertTrue(added.getDaysOfWeekToRepeat().contains(Calendar.SUNDAY));
        }
        assertEquals(3, layOut(activity).getAdapter().getItemCount());
    }

    @Test
    public void withoutTheUnlockNoAdIsShownAndRemovingAdsOffersTheUpgradeUnpaid() {
        // The stored unlock code does not match this installation, and opening the screen removes
        // it.
        prefs.createEditor("Test").putString("u", "someone else's code").putLong("l", 1L).putBoolean("monitorUsage", false).commit();
        store(new ArrayList<>());
        RepeatingLockoutsActivity activity = open(null);
        assertFalse(activity.adsRemoved);
        assertFalse(prefs.contains("u"));
        // The ad stand-in never loads an ad, so the banner and its remove-ads text stay hidden
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // The menu is built by hand with RoboMenu, and the unlock item shows because ads are not
        // removed.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_unlock).isVisible());

        // The remove-ads link still works on the hidden text and opens the upgrade dialog without
        // prices.
        clickSpan(activity.findViewById(R.id.textView_remove_ads), 0);
        String tag = "LockMeOut.UpgradeDialog";
        assertEquals(View.GONE, view(activity, tag, R.id.btnUnlockPermanently).getVisibility());
        click(activity, tag, R.id.btnUnlockLockMeOut);
        assertNull(dialog(activity, tag));

        // Offered with prices, the permanent unlock starts no purchase: billing described no product
        activity.showDialog(UpgradeDialog.newInstance(new ArrayList<>(Arrays.asList("1", "2", "3")), new ArrayList<>(Arrays.asList("", ""))), tag);
        click(activity, tag, R.id.btnUnlockPermanently);
        assertNull(dialog(activity, tag));
        assertFalse(activity.adsRemoved);
        assertFalse(prefs.contains("u"));
    }

    @Test
    public void upIsShownAndLeadsToTheMainScreen() {
        RepeatingLockoutsActivity activity = open(null);
        // The action bar shows up, and the parent intent targets the main screen.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(SettingsActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
