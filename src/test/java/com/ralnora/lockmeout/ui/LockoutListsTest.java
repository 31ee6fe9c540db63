/*
 * Robolectric tests that drive the list editors of a stored lockout and then read back what was
 * saved. Each test writes its lockouts as JSON under "lockoutPeriods" and builds the main screen.
 * It taps the first card and builds EditLockoutActivity from the intent that tap started. It then
 * works a dialog found by its fragment tag and decodes the saved JSON again through stored(), so
 * assertions see only what reached preferences. The app-list test also runs MonitorService, and
 * the places tests feed the map and location manager through Robolectric shadows. LockoutModesTest
 * reuses tapRows.
 */
package com.ralnora.lockmeout.ui;

import static com.ralnora.lockmeout.ui.OptionsActivityTest.click;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.dialog;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.idle;
import static com.ralnora.lockmeout.ui.OptionsActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.LockoutLocation;
import com.ralnora.lockmeout.models.LockoutLocationList;
import com.ralnora.lockmeout.models.SimpleLocation;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.LocationFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The list editors a lockout opened from the main screen offers: apps, websites and places to
 * block or allow.
 */
@RunWith(RobolectricTestRunner.class)
public class LockoutListsTest extends ScreenTest {

    @Before
    public void setUp() {
        // Background work of AsyncTasks runs inline on the calling thread, so work the dialogs
        // start has finished by the next idle() and its results can be asserted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The finder is a singleton bound to the first application's location service.
        ReflectionHelpers.setStaticField(LocationFinder.class, "instance", null);
    }

    /**
     * Decodes the whole stored list on every call, so each assertion sees what the editor last
     * committed. It expects at least one lockout to have been stored.
     */
    private Lockout stored() {
        List<Lockout> lockouts = gson.fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
        return lockouts.get(0);
    }

    /** Stores the lockouts and opens the first from its card on the main screen. */
    private EditLockoutActivity open(Lockout... lockouts) {
        return editor(lockouts).get();
    }

    /**
     * Returns the controller rather than the activity so a caller can drive the lifecycle itself,
     * as the rotation test does with pause, stop, saveInstanceState and destroy.
     */
    private ActivityController<EditLockoutActivity> editor(Lockout... lockouts) {
        // The lockouts must be in preferences before the main screen is built, because the card
        // tapped below is adapter position 0 of the list it shows.
        prefs.createEditor("Test").putString("lockoutPeriods", gson.toJson(Arrays.asList(lockouts))).commit();
        SettingsActivityTest.acceptTerms();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        RecyclerView list = settings.findViewById(R.id.recyclerLockouts);
        // Without a measure and layout pass the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition(0) would return null.
        layOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        // The card click only records the intent in the shadow; the editor has to be built from
        // that intent by hand.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<EditLockoutActivity> editor = Robolectric.buildActivity(EditLockoutActivity.class, intent).setup();
        idle();
        return editor;
    }

    /**
     * A scheduled block-apps lockout with a window from 9:00 to 17:00. When inEffect is true, its
     * start is moved to ten minutes ago (600000 ms) and its end to an hour from now (3600000 ms),
     * so the lockout is running while the test edits it.
     */
    private static Lockout lockout(boolean inEffect) {
        Lockout lockout = new Lockout(Lockout.TYPE_SCHEDULED, Lockout.LOCKOUT_MODE_BLOCK_APPS, null, null, inEffect, 9, 0, 17, 0, false, false);
        if (inEffect) {
            lockout.setStartTime(System.currentTimeMillis() - 600000, false);
            lockout.setEndTime(System.currentTimeMillis() + 3600000, false);
        }
        return lockout;
    }

    /**
     * Gives the list an exact 1000 by 3000 pixel size so its rows get bound view holders; any row
     * that fell below 3000 pixels would have no holder, and the lookup in tapRows would return
     * null for it.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
    }

    /** Taps the rows of the list whose text view (textId) shows one of the texts; tapOn picks the view tapped. */
    static void tapRows(EditLockoutActivity editor, String tag, int listId, int textId, int tapOn, String... texts) {
        // Dialog lists are reached by the dialog's fragment tag, because the list sits in the
        // dialog's own view tree and not in the activity's layout.
        RecyclerView list = view(editor, tag, listId);
        for (String text : texts) {
            // The list is laid out again before each text because an earlier tap can change the
            // rows. For example, a removal shrinks the list, and positions must be rebound before
            // they are searched.
            layOut(list);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                TextView name = row.findViewById(textId);
                // Rows without that text view are skipped. Only the first row matching a text is
                // tapped, and a text that matches no row taps nothing and fails nothing.
                if (name != null && name.getText().toString().equals(text)) {
                    (tapOn == 0 ? row : row.findViewById(tapOn)).performClick();
                    break;
                }
            }
        }
        // One idle after all the taps runs whatever the clicks posted to the main looper.
        idle();
    }


    /**
     * Returns the package names in natural String order (sort(null)), so the assertions don't
     * depend on the order in which the dialog saved the apps.
     */
    private static List<String> packages(List<AppListItem> apps) {
        List<String> names = new ArrayList<>();
        for (AppListItem app : apps)
            names.add(app.getPackageName());
        names.sort(null);
        return names;
    }

    //--apps--

    @Test
    public void appsToBlockAndToAllowAreChosenFromTheInstalledOnes() {
        OptionsActivityTest.installLaunchableApp(context, "com.example.game", "Game");
        OptionsActivityTest.installLaunchableApp(context, "com.example.chat", "Chat");
        OptionsActivityTest.installLaunchableApp(context, "com.example.mail", "Mail");
        EditLockoutActivity editor = open(lockout(false));

        editor.findViewById(R.id.rowBlockedApps).performClick();
        String block = "LockMeOut.ChooseAppsDialog2";
        // Tapping a row toggles its selection. Here Game and Chat are picked, and the second pass
        // below taps Game again so that only Chat is left.
        tapRows(editor, block, R.id.choose_apps_dialog_list, R.id.appNameTextView, 0, "Game", "Chat");
        click(editor, block, R.id.choose_apps_dialog_save);
        assertEquals(Arrays.asList("com.example.chat", "com.example.game"), packages(stored().getAppListToBlock().getListApps()));

        editor.findViewById(R.id.rowBlockedApps).performClick();
        tapRows(editor, block, R.id.choose_apps_dialog_list, R.id.appNameTextView, 0, "Game");
        click(editor, block, R.id.choose_apps_dialog_save);
        assertEquals(Arrays.asList("com.example.chat"), packages(stored().getAppListToBlock().getListApps()));
        // The row's summary shows the count of blocked apps after the save; one app remains.
        assertEquals(context.getString(R.string.apps_count, 1), ((TextView) editor.findViewById(R.id.rowBlockedApps).findViewById(R.id.value)).getText().toString());

        editor.findViewById(R.id.rowAllowedApps).performClick();
        String allow = "LockMeOut.ChooseAppsDialog1";
        // The allowed list is kept apart from the blocked one: Game can be allowed here while it
        // was blocked earlier, and the saved allowed list is Game and Mail.
        tapRows(editor, allow, R.id.choose_apps_dialog_list, R.id.appNameTextView, 0, "Mail", "Game");
        click(editor, allow, R.id.choose_apps_dialog_save);
        assertEquals(Arrays.asList("com.example.game", "com.example.mail"), packages(stored().getAppListToAllow().getListApps()));
    }

    @Test
    @Config(instrumentedPackages = {"com.ralnora.lockmeout", "app.lockout"})
    public void appListChangedWhileAUsageRuleIsEnforcedIsAppliedWhenTheEnforcementEnds() {
        // Sets Robolectric's clock to the real time from which the rule's start and end below are
        // computed, so the app's classes and the test agree on what "now" is.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        SettingsActivityTest.acceptTerms();
        OptionsActivityTest.installLaunchableApp(context, "com.example.game", "Game");
        OptionsActivityTest.installLaunchableApp(context, "com.example.chat", "Chat");
        AppList social = new AppList("Social", Arrays.asList(new AppListItem("com.example.game", "Game", true), new AppListItem("com.example.chat", "Chat", true)));
        Lockout usageLockout = new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_BLOCK_APPS);
        usageLockout.setAppListToBlock(new AppList(social));
        // Enforced until a minute from now; its next window starts in two hours at the earliest.
        UsageRule rule = new UsageRule(UsageRule.TYPE_DEVICE_UNLOCKS, 30, 60, usageLockout.getUUID(), usageLockout.getUsageRuleUUID());
        int hour = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
        // The % 24 wraps past midnight: at hour 23 the window runs from 1:00 to 2:00, and it still
        // starts two hours ahead.
        rule.setStartClockTime((hour + 2) % 24, 0, false);
        rule.setEndClockTime((hour + 3) % 24, 0, false);
        rule.setStartTime(System.currentTimeMillis() - 3600000, false);
        rule.setEndTime(System.currentTimeMillis() + 60000, false);
        rule.setEnabled(true);
        Lockout lockout = lockout(false);
        lockout.setAppListToBlock(new AppList(social));
        prefs.createEditor("Test").putString("jsonListAppLists", gson.toJson(Arrays.asList(social)))
                .putString("listUsageRules", gson.toJson(Arrays.asList(rule))).commit();
        EditLockoutActivity editor = open(lockout, usageLockout);

        editor.findViewById(R.id.rowBlockedApps).performClick();
        tapRows(editor, "LockMeOut.ChooseAppsDialog2", R.id.choose_apps_dialog_list, R.id.appNameTextView, 0, "Game");
        click(editor, "LockMeOut.ChooseAppsDialog2", R.id.choose_apps_dialog_save);
        // Index 1 is the usage lockout, because open stored the lockouts in the order (lockout,
        // usageLockout).
        Lockout heldBack = gson.fromJson(prefs.getString("lockoutPeriods", ""), Lockout[].class)[1];
        assertEquals(Arrays.asList("com.example.chat", "com.example.game"), packages(heldBack.getAppListToBlock().getListApps()));

        Robolectric.buildService(MonitorService.class).create();
        // Two minutes of idling pass the enforcement end set one minute ahead, so the running
        // service must have applied the held-back edit by the time the list is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Lockout applied = gson.fromJson(prefs.getString("lockoutPeriods", ""), Lockout[].class)[1];
        assertEquals(Arrays.asList("com.example.chat"), packages(applied.getAppListToBlock().getListApps()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.ralnora.lockmeout.INTENT_APP_LISTS_UPDATED_AFTER_USAGE_ENFORCEMENT".equals(intent.getAction())));
    }

    //--websites--

    private static void type(EditLockoutActivity editor, String tag, String text) {
        ((EditText) view(editor, tag, R.id.choose_urls_input)).setText(text);
        // A tap on the add button takes whatever is in the input field as the entry to add.
        click(editor, tag, R.id.add_url);
    }

    @Test
    public void websitesAreAddedAndRemovedAndOneCharacterOrEmptyEntriesRefused() {
        EditLockoutActivity editor = open(lockout(false));
        editor.findViewById(R.id.rowBlockedWebsites).performClick();
        String block = "LockMeOut.ChooseURLsDialog1";
        type(editor, block, "https://www.News.org/\ncats dogs\nshop.com");
        tapRows(editor, block, R.id.url_list, R.id.url_text, R.id.remove_url, "shop.com");
        // Both inputs are refused. The assertion below shows that "x" stays in the field rather
        // than being cleared, and that only the two entries from before remain.
        type(editor, block, " , ");
        type(editor, block, "x");
        assertEquals("x", ((EditText) view(editor, block, R.id.choose_urls_input)).getText().toString());
        assertEquals(2, ((RecyclerView) view(editor, block, R.id.url_list)).getAdapter().getItemCount());
        click(editor, block, R.id.ok_button);
        // The saved list holds the two entries in the form the editor gave them.
        assertEquals(Arrays.asList("cats, dogs", "news.org"), stored().getWebsiteListToBlock().getListURLsAndKeywords());

        // Cancel leaves the stored list as it was.
        editor.findViewById(R.id.rowBlockedWebsites).performClick();
        type(editor, block, "more.com");
        // Cancelling discards "more.com", so two entries stay stored.
        click(editor, block, R.id.cancel_selection);
        assertEquals(2, stored().getWebsiteListToBlock().getListURLsAndKeywords().size());

        editor.findViewById(R.id.rowAllowedWebsites).performClick();
        type(editor, "LockMeOut.ChooseURLsDialog2", "wikipedia.org");
        click(editor, "LockMeOut.ChooseURLsDialog2", R.id.ok_button);
        assertEquals(Arrays.asList("wikipedia.org"), stored().getWebsiteListToAllow().getListURLsAndKeywords());
    }

    @Test
    public void removingABlockedWebsiteOfALockoutInEffectIsRefused() {
        Lockout lockout = lockout(true);
        lockout.getWebsiteListToBlock().setListURLsAndKeywords(new ArrayList<>(Arrays.asList("news.org")));
        EditLockoutActivity editor = open(lockout);
        editor.findViewById(R.id.rowBlockedWebsites).performClick();
        String block = "LockMeOut.ChooseURLsDialog1";
        tapRows(editor, block, R.id.url_list, R.id.url_text, R.id.remove_url, "news.org");
        assertEquals(1, ((RecyclerView) view(editor, block, R.id.url_list)).getAdapter().getItemCount());
        // The snackbar's text is looked up from the root of a view inside the dialog, which is
        // where the test expects the snackbar to be shown.
        TextView message = view(editor, block, R.id.lockout_edit).getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(context.getString(R.string.change_denied_lockout_active), message.getText().toString());
    }

    //--places--

    /** Opens the blocked places from the editor and hands back their map once it is ready. */
    private static GoogleMap openBlockedPlaces(EditLockoutActivity editor, String tag) {
        editor.findViewById(R.id.rowBlockedPlaces).performClick();
        // The map is a child fragment of the dialog found by its tag, not a fragment of the
        // activity.
        SupportMapFragment mapFragment = (SupportMapFragment) dialog(editor, tag).getChildFragmentManager().findFragmentById(R.id.map);
        // A one-element array holds the map so the callback lambda can assign to it. If the map
        // never becomes ready, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    @Test
    public void placesAreAddedByALongPressAndRemovedAndTheLocationFoundIsKept() {
        Application application = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are needed for the simulated fix below
        // to reach the app.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        EditLockoutActivity editor = open(lockout(false));
        String tag = "LockMeOut.ChooseLocationsDialog1";
        GoogleMap map = openBlockedPlaces(editor, tag);

        LatLng home = new LatLng(47.4979, 19.0402);
        LatLng park = new LatLng(47.5150, 19.0780);
        map.performLongClick(home);
        map.performLongClick(park);
        SeekBar radius = view(editor, tag, R.id.seekBarRadius);
        radius.setProgress(100);
        // setProgress alone does not call the listener's onStopTrackingTouch, so it is called by
        // hand to send the change. The end of the test expects a radius of 503 for the remaining
        // place.
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        // Selecting home and pressing the action button removes it, so only park is left to be
        // saved.
        map.performMarkerClick(home);
        click(editor, tag, R.id.textViewButtonAction);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(park.latitude);
        fix.setLongitude(park.longitude);
        // An accuracy of 1 and current wall-clock and elapsed-realtime stamps give a precise,
        // current fix.
        fix.setAccuracy(1);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        SimpleLocation latest = gson.fromJson(prefs.getString("latestLocation", ""), SimpleLocation.class);
        assertEquals(new SimpleLocation(fix), latest);

        click(editor, tag, R.id.textViewButtonSave);
        List<LockoutLocation> places = stored().getLocationListToBlock().getListLockoutLocations();
        assertEquals(1, places.size());
        assertEquals(park, places.get(0).getLatLng());
        assertEquals(503, places.get(0).getRadius(), 0.01);
        // The fix was placed at park's center, and the summary uses the "here" string with a count
        // of 1.
        assertEquals(context.getString(R.string.places_count_here, 1),
                ((TextView) editor.findViewById(R.id.rowBlockedPlaces).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void lockingOnlyAtThePlacesWhereItLocksIsChosen() {
        Lockout lockout = lockout(false);
        lockout.setLocationListToBlock(new LockoutLocationList("", Arrays.asList(new LockoutLocation(new LatLng(47.5150, 19.0780), 200))));
        EditLockoutActivity editor = open(lockout);
        editor.findViewById(R.id.rowPlacesMode).performClick();
        // Picking the second item of the mode list must make the lockout location-specific with
        // LOCATION_MODE_BLOCK, as the two assertions check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(stored().isLocationSpecific());
        assertEquals(Lockout.LOCATION_MODE_BLOCK, stored().getLocationMode());
    }

    /**
     * A running lockout that locks only at the given places. The mutable ArrayList lets the editor
     * change the list in place.
     */
    private static Lockout blockingPlaces(LockoutLocation... places) {
        Lockout lockout = lockout(true);
        lockout.setLocationSpecific(true);
        lockout.setLocationMode(Lockout.LOCATION_MODE_BLOCK);
        lockout.setLocationListToBlock(new LockoutLocationList("", new ArrayList<>(Arrays.asList(places))));
        return lockout;
    }

    @Test
    public void aRefusedRadiusChangeAfterASavedListIsLoadedRestoresThatPlacesRadius() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LockoutLocation home = new LockoutLocation(new LatLng(47.4979, 19.0402), 503);
        LockoutLocation town = new LockoutLocation(new LatLng(47.5150, 19.0780), 8003);
        prefs.createEditor("Test").putString("jsonListLocationLists",
                gson.toJson(Arrays.asList(new LockoutLocationList("Swapped", Arrays.asList(town, home))))).commit();
        EditLockoutActivity editor = open(blockingPlaces(home, town));
        String tag = "LockMeOut.ChooseLocationsDialog1";
        GoogleMap map = openBlockedPlaces(editor, tag);

        AutoCompleteTextView lists = view(editor, tag, R.id.spinnerList);
        // The item click is called directly with position and id 1, which loads the second entry
        // offered in the list picker.
        lists.getOnItemClickListener().onItemClick(null, lists, 1, 1);
        map.performMarkerClick(home.getLatLng());
        SeekBar radius = view(editor, tag, R.id.seekBarRadius);
        radius.setProgress(0);
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        idle();
        // The delta of 1 lets the restored progress differ from 100 by one step.
        assertEquals(100, radius.getProgress(), 1);
    }

    @Test
    public void placesChosenSurviveARotationBeforeTheMapIsReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LockoutLocation home = new LockoutLocation(new LatLng(47.4979, 19.0402), 503);
        Lockout lockout = lockout(false);
        lockout.setLocationListToBlock(new LockoutLocationList("", new ArrayList<>(Arrays.asList(home))));
        ActivityController<EditLockoutActivity> editor = editor(lockout);
        editor.get().findViewById(R.id.rowBlockedPlaces).performClick();
        // Pending transactions are run so that the dialog fragment exists when the state is saved;
        // otherwise the rebuilt activity would have no dialog to restore.
        editor.get().getSupportFragmentManager().executePendingTransactions();
        Bundle state = new Bundle();
        editor.pause().stop().saveInstanceState(state).destroy();
        // The rebuilt activity uses the same intent and the saved Bundle, and its map is never
        // made ready. The save must still store the places the dialog held before the rotation.
        EditLockoutActivity rotated = Robolectric.buildActivity(EditLockoutActivity.class, editor.getIntent()).setup(state).get();
        click(rotated, "LockMeOut.ChooseLocationsDialog1", R.id.textViewButtonSave);
        assertEquals(Arrays.asList(home), stored().getLocationListToBlock().getListLockoutLocations());
    }
}
