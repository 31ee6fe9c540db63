/*
 * Builds a per-day table from the stored unlock records and screen-on durations and shows it as
 * text, one line a day in date order. onCreate loads the preferences and renders the table once,
 * and clearStatistics removes both stored lists and renders it again. onStart connects billing,
 * which fills productDetailsList for purchaseItem, and onStop tears it down. The other public
 * methods write the prohibited-changes password settings or open system settings screens, whose
 * results are only logged.
 */
package com.ralnora.lockmeout.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.ScreenOnDuration;
import com.ralnora.lockmeout.models.UnlockRecord;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import billing.BillingManager;

/**
 * The usage statistics (screen-on durations and unlock records) per day, and what the dialogs
 * reach here: clearing them, the prohibited-changes password, permissions and purchases.
 */
public class UsageStatisticsActivity extends DialogHostActivity {
    private static final String TAG = "LockMeOut.UsageStatisticsActivity";

    private PreferencesProvider.MultiProcessSharedPreferences prefs;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor prefsEditor;
    private BillingManager billingManager;
    /**
     * Cleared and refilled by startBilling on every start and searched by purchaseItem, so it is
     * empty until billing has described its products.
     */
    private final List<ProductDetails> productDetailsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        // The editor is named by this screen's log tag.
        prefsEditor = prefs.createEditor(TAG);
        setContentView(R.layout.activity_usage_statistics);
        // The button only opens warning dialog 4; the stored lists go only when clearStatistics
        // runs.
        findViewById(R.id.buttonClearStatistics).setOnClickListener(v -> Utils.showMessageDialog(this, 4));
        showStatistics();
    }

    /**
     * Shows the unlocks and the screen-on time of each recorded day, a line a day.
     */
    private void showStatistics() {
        Gson gson = new Gson();
        // Gson yields null for the empty default string, which the null checks below handle, so a
        // first run shows an empty text.
        List<UnlockRecord> unlockRecords = gson.fromJson(prefs.getString("listUnlockRecords", ""), new TypeToken<List<UnlockRecord>>() { }.getType());
        List<ScreenOnDuration> screenOnDurations = gson.fromJson(prefs.getString("screenOnDurations", ""), new TypeToken<List<ScreenOnDuration>>() { }.getType());
        // Each day (year * 1000 + day of year) has its unlocks and its screen-on milliseconds.
        TreeMap<Integer, long[]> days = new TreeMap<>();
        // An unlock is recorded once for each rule it counted for, so one time is one unlock.
        Set<Long> unlockTimes = new HashSet<>();
        if (unlockRecords != null)
            for (UnlockRecord record : unlockRecords)
                if (unlockTimes.add(record.getTimestamp()))
                    dayTotals(days, record.getTimestamp())[0]++;
        if (screenOnDurations != null)
            for (ScreenOnDuration duration : screenOnDurations)
                dayTotals(days, duration.getTimestamp())[1] += duration.getTimeDuration();
        StringBuilder text = new StringBuilder();
        // Keys sort by year, then day, because the day of year stays below 1000: 2024045 splits
        // into year 2024 and day 45. Durations show hours and minutes, rounded down, so 5,430,000
        // ms is 90 minutes, shown as 1 hour and 30 minutes.
        for (Map.Entry<Integer, long[]> day : days.entrySet())
            text.append(getString(R.string.statistics_day, Utils.formatDate(this, day.getKey() / 1000, day.getKey() % 1000),
                    day.getValue()[0], Utils.formatDuration(this, false, false, true, true, false, day.getValue()[1]))).append('\n');
        ((TextView) findViewById(R.id.textStatistics)).setText(text.toString().trim());
    }

    /**
     * computeIfAbsent creates a zeroed pair on a day's first record; days follow the device's
     * current time zone.
     */
    private static long[] dayTotals(TreeMap<Integer, long[]> days, long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return days.computeIfAbsent(calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR), day -> new long[2]);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This flag serves as this screen's started flag, read by Utils.endVisitIfLastScreen.
        Utils.isPremiumUnlocked = true;
        billingManager = Utils.startBilling(this, productDetailsList, prefs, prefsEditor);
    }

    @Override
    protected void onStop() {
        // The flag must be cleared before endVisitIfLastScreen, which ends this visit's grants
        // only when no screen flag is left set.
        Utils.isPremiumUnlocked = false;
        Utils.endVisitIfLastScreen(this);
        billingManager.destroy();
        super.onStop();
    }

    public void clearStatistics() {
        // commit writes before showStatistics reads the lists back, so the text comes out empty.
        prefsEditor.remove("screenOnDurations").remove("listUnlockRecords").commit();
        showStatistics();
    }

    public void setProhibitedChangesPassword(String password) {
        // Utils.updateAppLists lets the password allow changes only while this flag is true and
        // "parolaU" is not empty.
        prefsEditor.putString("parolaU", password).putBoolean("allowProhibitedChangesWithPassword", true).commit();
    }

    public void clearProhibitedChangesPassword() {
        prefsEditor.putBoolean("allowProhibitedChangesWithPassword", false).putString("parolaU", "").commit();
    }

    public void purchaseItem(String productId) {
        // startPurchaseFlow returns false when billing is not connected or has not described
        // productId; that result is not used here.
        Utils.startPurchaseFlow(billingManager, productDetailsList, productId);
    }

    /**
     * Opens the accessibility settings, where the app's service is switched on.
     */
    public void startPermissionRequest() {
        Utils.openAccessibilitySettings(this, 3);
    }

    public void requestOverlayPermission() {
        Utils.startActivityForResultSafely(this, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 2 (overlay) and 3 (accessibility) both arrive here and are only logged
        // before the host's handling.
        Utils.logDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
