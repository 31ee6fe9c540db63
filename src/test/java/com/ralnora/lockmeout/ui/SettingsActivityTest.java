/*
 * Tests the main screen, SettingsActivity. setUp stores two scheduled lockouts, one usage-based
 * lockout and two usage rules that point to it, with usage monitoring switched off. Each test
 * opens the screen through start, which first records accepted terms so the terms dialog stays
 * closed. The lists are laid out with an unbounded height so that every card is bound. The tests
 * cover listing, drag reordering through the item touch callback, changes written by another
 * editor, the first-open terms, the entry password, the wake-up alarm for MonitorService, and a
 * purchase check whose billing answers come from IabServiceTest.PaidPlay.
 */
package com.ralnora.lockmeout.ui;

import static com.ralnora.lockmeout.ui.OptionsActivityTest.click;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.dialog;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.enterPassword;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.services.IabServiceTest;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;
import com.ralnora.lockmeout.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.lockout.adapter.ItemTouchHelperCallback;
import app.lockout.adapter.MiniLockoutAdapter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ScreenTest {
    /**
     * Kept so the tests can compare the stored order after a drag against the original objects.
     */
    private final List<Lockout> lockouts = new ArrayList<>();
    private final List<UsageRule> rules = new ArrayList<>();

    @Before
    public void setUp() {
        lockouts.add(lockout("Work", 9, 17, true));
        lockouts.add(lockout("Evening", 18, 21, false));
        // This lockout is not shown as a card in the lockout list; it appears only through the
        // usage rules that name it.
        Lockout usageLockout = new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        usageLockout.setNameLockout("Too many unlocks");
        lockouts.add(usageLockout);
        // Both rules refer to the usage lockout by its UUID, which is how the rule list finds the
        // name it shows.
        rules.add(new UsageRule(1, 30, 60, usageLockout.getUUID(), UUID.randomUUID()));
        rules.add(new UsageRule(2, 30, 60, usageLockout.getUUID(), UUID.randomUUID()));
        // All three values go in one commit, before any screen is opened.
        prefs.createEditor("Test").putBoolean("monitorUsage", false)
                .putString("lockoutPeriods", gson.toJson(lockouts))
                .putString("listUsageRules", gson.toJson(rules)).commit();
    }

    private static Lockout lockout(String name, int startHour, int endHour, boolean enabled) {
        Lockout lockout = new Lockout(Lockout.TYPE_SCHEDULED, Lockout.LOCKOUT_MODE_BLOCK_APPS, null, null, enabled,
                startHour, 0, endHour, 0, false, false);
        lockout.setNameLockout(name);
        // Gives both scheduled lockouts the repeat days 2, 3 and 4.
        lockout.setDaysOfWeekToRepeat(Arrays.asList(2, 3, 4));
        return lockout;
    }

    /** The terms as accepted on the first open: every test that opens the main screen for another job stores it first. */
    public static void acceptTerms() {
        // Static, and it builds its own preferences object, so other test classes can call it
        // before opening the main screen.
        new MultiProcessSharedPreferences(RuntimeEnvironment.getApplication()).createEditor("Test").putBoolean("acceptedTerms", true).commit();
    }

    private SettingsActivity start() {
        acceptTerms();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the work the screen posted while opening, such as loading both lists.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView layOut(SettingsActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // An UNSPECIFIED height lets the list measure as tall as all its cards, and the layout
        // uses that measured height so every position gets a bound holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStoredLockoutsAndUsageRules() {
        SettingsActivity activity = start();
        RecyclerView lockoutList = layOut(activity, R.id.recyclerLockouts);
        // Three lockouts are stored but only two cards appear, because the usage-based lockout is
        // left out of this list.
        assertEquals(2, lockoutList.getAdapter().getItemCount());
        assertEquals("Work", text(lockoutList, 0, R.id.textName));
        // The card for an enabled, repeating lockout shows a non-empty date line.
        assertNotEquals("", text(lockoutList, 0, R.id.textDateSingle));
        assertEquals(View.VISIBLE, lockoutList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutToggles).getVisibility());
        // The disabled lockout's card is greyed.
        CardView disabled = lockoutList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card);
        // Evening was stored disabled, so its card uses the disabled background color.
        assertEquals(ContextCompat.getColor(activity, R.color.cardBackgroundColor_disabled), disabled.getCardBackgroundColor().getDefaultColor());

        RecyclerView ruleList = layOut(activity, R.id.recyclerUsageRules);
        assertEquals(2, ruleList.getAdapter().getItemCount());
        assertEquals("Too many unlocks", text(ruleList, 0, R.id.textName));
    }

    @Test
    public void draggingACardStoresTheNewOrder() {
        SettingsActivity activity = start();
        RecyclerView list = layOut(activity, R.id.recyclerLockouts);
        // Moving Work from position 0 to 1 swaps it with Evening, and the hidden usage lockout
        // keeps its place at index 2 in the stored list.
        drag(list, 0, 1);
        List<Lockout> stored = gson.fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
        assertEquals(Arrays.asList(lockouts.get(1), lockouts.get(0), lockouts.get(2)), stored);

        RecyclerView ruleList = layOut(activity, R.id.recyclerUsageRules);
        // Moving the second rule to the top must store the rules in swapped order.
        drag(ruleList, 1, 0);
        List<UsageRule> storedRules = gson.fromJson(prefs.getString("listUsageRules", ""), new TypeToken<List<UsageRule>>() { }.getType());
        assertEquals(Arrays.asList(rules.get(1), rules.get(0)), storedRules);
    }

    private static void drag(RecyclerView list, int from, int to) {
        // A fresh callback is built on the list's adapter; both lists are cast to
        // MiniLockoutAdapter, so this fails if either list uses another adapter type.
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback((MiniLockoutAdapter) list.getAdapter());
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(to));
        // Returning the selection to idle ends the drag; the test reads the preferences right
        // after, so the new order must be stored by the time this returns.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
    }

    @Test
    public void laterChangeToStoredLockoutsShows() {
        SettingsActivity activity = start();
        lockouts.add(0, lockout("Study", 14, 16, true));
        // A different editor name makes the write look like it came from another screen, which the
        // activity must pick up through the change notification.
        prefs.createEditor("OtherScreen").putString("lockoutPeriods", gson.toJson(lockouts)).commit();
        // Waits 100 ms of looper time so that the notification is delivered and any delayed reload
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = layOut(activity, R.id.recyclerLockouts);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Study", text(list, 0, R.id.textName));
    }

    @Test
    public void termsAreAskedOnTheFirstOpenUntilAccepted() {
        // acceptTerms is not called here, so the terms dialog must appear.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String tag = "LockMeOut.WarningDialog15";
        // The accept button stays disabled until the checkbox is ticked.
        assertFalse(view(activity, tag, R.id.textPositive).isEnabled());
        click(activity, tag, R.id.textCheckBox);
        click(activity, tag, R.id.textPositive);
        assertTrue(prefs.getBoolean("acceptedTerms", false));
        // A second launch after accepting must not show the dialog again.
        assertNull(dialog(Robolectric.buildActivity(SettingsActivity.class).setup().get(), tag));
    }

    @Test
    public void entryPasswordIsAskedWhenTheAppOpens() {
        // The entry password is stored under "parola" together with the switch that turns
        // protection on.
        prefs.createEditor("Test").putBoolean("passwordProtect", true).putString("parola", "secret").commit();
        SettingsActivity activity = start();
        // A wrong password shows the invalid-password toast and leaves the dialog open.
        enterPassword(activity, 1, "guess");
        assertEquals(activity.getString(R.string.PasswordInvalid), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(activity, "LockMeOut.EnterPasswordDialog1"));
        enterPassword(activity, 1, "secret");
        assertNull(dialog(activity, "LockMeOut.EnterPasswordDialog1"));
        // After the correct password the dialog is gone and the two lockout cards are listed.
        assertEquals(2, layOut(activity, R.id.recyclerLockouts).getAdapter().getItemCount());
    }

    @Test
    public void aLockoutStartingLaterWakesMonitorServiceWhileItDoesNotRun() {
        Lockout later = lockout("Later", 9, 17, true);
        // Start is one hour ahead and end two hours ahead of now, so the lockout is upcoming when
        // the screen opens.
        later.setStartTime(System.currentTimeMillis() + 3600000L, true);
        later.setEndTime(System.currentTimeMillis() + 7200000L, true);
        prefs.createEditor("Test").putString("lockoutPeriods", gson.toJson(Arrays.asList(later))).commit();
        start();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(later.getStartTime(), alarm.getTriggerAtMs());
        // The alarm's PendingIntent must target MonitorService, which is how the service gets
        // started at the lockout's start.
        assertEquals(MonitorService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    @Config(shadows = IabServiceTest.PaidPlay.class, instrumentedPackages = "com.android.billingclient.api")
    public void aCCheckPurchaseRevokesTheOwnedUnlock() throws Exception {
        // PaidPlay reports the unlock and the check product as owned, both with the flag set to
        // true.
        IabServiceTest.PaidPlay.owned = new ArrayList<>(Arrays.asList(
                IabServiceTest.purchase("buy_unlock", true), IabServiceTest.purchase("c_check", true)));
        // The product details come after the purchases.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        IabServiceTest.PaidPlay.details = Arrays.asList(details.newInstance("{\"productId\":\"buy_unlock\",\"type\":\"inapp\"}"));
        // Stores an unlock code and time as if the app had been unlocked earlier.
        prefs.createEditor("Test").putString("u", "unlock code").putLong("l", System.currentTimeMillis()).commit();
        SettingsActivity activity = start();
        // The billing answers arrive through posted work on the main thread, so the looper is run
        // for a second of time to deliver them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a frame lets the answers through
        assertFalse(prefs.contains("l"));
        assertFalse(prefs.contains("u"));
        // With both keys removed, the offline check reports the app as locked.
        assertFalse(Utils.isBillingUnlocked(activity, false, false, false, prefs, prefs.createEditor("Test")));
    }
}
