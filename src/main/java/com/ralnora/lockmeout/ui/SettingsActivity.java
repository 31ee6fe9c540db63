/*
 * Shows the stored lockouts and usage rules as draggable cards in two lists, reading them as JSON
 * from multi-process preferences and reloading them when another writer changes one of the listed
 * keys. A content observer filters change URIs by writer tag and key list, and a broadcast
 * receiver binds or unbinds MonitorService or ends the task. onCreate loads the lists and
 * registers the observer and receiver, onStart starts billing and binds, onStop releases both, and
 * onDestroy unregisters. Menu items store a new lockout or rule, reload, then open the editor; the
 * public methods let the adapters and dialogs store order and passwords or open system screens.
 */
package com.ralnora.lockmeout.ui;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.UsageRuleServiceOnlyProperties;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.receivers.StartReceiver;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.ui.dialogs.AboutDialog;
import com.ralnora.lockmeout.ui.dialogs.RateDialog;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.lockout.adapter.ItemTouchHelperCallback;
import app.lockout.adapter.MiniLockoutAdapter;
import billing.BillingManager;

/**
 * The main screen: a card for each lockout, then a card for each usage rule with its progress.
 * Cards are dragged to reorder them, and the stored lists are shown again whenever they change.
 */
public class SettingsActivity extends DialogHostActivity {
    private static final String TAG = "LockMeOut.SettingsActivity";
    /**
     * The keys loadLockouts reads; a change that touches none of them causes no reload.
     */
    private static final List<String> LISTED_PREFS = Arrays.asList("lockoutPeriods", "listUsageRules",
            "listUsageRuleServiceSetProperties", "listLockoutUUIDsAtAllowedLocation");

    /**
     * True while a card is dragged; stored changes are not shown then.
     */
    public boolean updatesPaused;
    /**
     * When a card's pulse last began (SystemClock.uptimeMillis()).
     */
    public long lastRefreshTime;
    /**
     * True while the terms are shown and not yet accepted.
     */
    public boolean termsPending;

    private PreferencesProvider.MultiProcessSharedPreferences prefs;
    /**
     * Created with TAG, which becomes the writer tag that the observer skips, so this screen's own
     * writes never trigger a reload of themselves.
     */
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor prefsEditor;
    private final Gson gson = new Gson();
    /**
     * Every lockout in stored order, usage-based ones included; the usage rule adapter reads this
     * list.
     */
    private final List<Lockout> lockouts = new ArrayList<>();
    /**
     * The lockouts that have their own card: all but the usage-based ones, which show on their
     * rule's card.
     */
    private final List<Lockout> listedLockouts = new ArrayList<>();
    private final List<UsageRule> usageRules = new ArrayList<>();
    private final List<UsageRuleServiceOnlyProperties> properties = new ArrayList<>();
    /**
     * These lists are shared by reference with the adapters, so loadLockouts clears and refills
     * them rather than replacing them.
     */
    private final List<String> lockoutUUIDsAtAllowedLocation = new ArrayList<>();
    private MiniLockoutAdapter lockoutAdapter;
    private MiniLockoutAdapter usageRuleAdapter;
    private View usageRulesView;
    private BillingManager billingManager;
    /**
     * Passed to Utils.startBilling in onStart and read by purchaseProduct to find the product to
     * buy.
     */
    private final List<ProductDetails> productDetailsList = new ArrayList<>();

    /**
     * Runs on the main looper, so onChange may touch views and the adapters directly.
     */
    private final ContentObserver prefsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A change URI needs a writer tag as its first path segment and the changed keys as
            // its second; changes tagged with TAG come from this screen.
            if (uri == null || uri.getPathSegments().size() < 2 || uri.getPathSegments().get(0).equals(TAG))
                return;
            // The second segment is a JSON array of key names, for example
            // ["lockoutPeriods","monitorUsage"], which overlaps LISTED_PREFS and reloads, while
            // ["monitorUsage"] alone does not.
            List<String> changedPrefs = gson.fromJson(uri.getPathSegments().get(1), new TypeToken<List<String>>() { }.getType());
            // A change arriving during a drag is dropped rather than deferred, so the list under
            // the finger is not replaced.
            if (changedPrefs != null && !updatesPaused && !Collections.disjoint(changedPrefs, LISTED_PREFS)) {
                Utils.logDebug(TAG, "Lockouts changed by [" + uri.getPathSegments().get(0) + "]");
                loadLockouts();
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent by the app's other screens that end the task while they are not its root
            if ("com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK".equals(intent.getAction()))
                finishAndRemoveTask();
            else if (intent.getExtras() != null && !isFinishing()) {
                // An intent whose "running" extra is true binds; false or missing unbinds. Intents
                // without extras, or arriving while finishing, are ignored.
                if (intent.getBooleanExtra("running", false))
                    bindMonitorService3(TAG);
                else
                    unbindMonitorService3();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefs = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        prefsEditor = prefs.createEditor(TAG);
        // Read once here; the terms dialog clears it, and onResume checks it before anything else.
        termsPending = !prefs.getBoolean("acceptedTerms", false);
        // The first open: migrations are marked done without running, and StartReceiver restarts
        // MonitorService after a boot from now on.
        if (!prefs.contains("timeFirstOpen")) {
            StartReceiver.runAppUpdatesIfNecessary(this, prefs, false);
            prefsEditor.putLong("timeFirstOpen", System.currentTimeMillis()).commit();
        }

        // The first adapter gets only the cards with their own lockout and no rules; the second
        // gets all lockouts plus the rules to pair them. Both share the location and progress
        // lists.
        lockoutAdapter = new MiniLockoutAdapter(this, listedLockouts, lockoutUUIDsAtAllowedLocation, null, properties);
        usageRuleAdapter = new MiniLockoutAdapter(this, lockouts, lockoutUUIDsAtAllowedLocation, usageRules, properties);
        setUpList(R.id.recyclerLockouts, lockoutAdapter);
        setUpList(R.id.recyclerUsageRules, usageRuleAdapter);
        usageRulesView = findViewById(R.id.layoutUsageRules);
        // Loaded before the observer is registered, so the lockouts list is filled when the
        // start-service check below reads it.
        loadLockouts();

        // The true flag delivers changes on any path under the authority, which is where the tag
        // and key segments live.
        getContentResolver().registerContentObserver(
                Uri.parse("content://" + getString(R.string.sharedprefsprovider_authorities)), true, prefsObserver);
        IntentFilter filter = new IntentFilter("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND");
        filter.addAction("com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK");
        // Not exported, so only broadcasts from this app reach the receiver.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // The service runs while usage is monitored or a lockout is in effect.
        if (prefs.getBoolean("monitorUsage", true)
                || !Utils.getActiveLockoutsAll(lockouts, prefs.getBoolean("dailyLocking", true)).isEmpty()) {
            startService(new Intent(getApplicationContext(), MonitorService.class)
                    .putExtra("lockoutTimesAlreadyUpdated", false));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.isFreeVersion = true;
        // A new billing manager is made on each start and destroyed in onStop.
        billingManager = Utils.startBilling(this, productDetailsList, prefs, prefsEditor);
        // Binds only if the service already runs; otherwise a later INTENT_BIND_OR_UNBIND with
        // running set to true binds it.
        if (Utils.isServiceRunning(this, MonitorService.class))
            bindMonitorService3(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PaidExitActivity leaves the flag to this screen, which answers no write request: while
        // it is in front MonitorService writes its changes itself.
        if (prefs.getBoolean("activityReadyToWriteToSamePrefs", false))
            prefsEditor.putBoolean("activityReadyToWriteToSamePrefs", false).commit();
        // The terms come first; the password prompt is not shown until they are accepted.
        if (termsPending) {
            Utils.showMessageDialog(this, 15);
        } else if (prefs.getBoolean("passwordProtect", false) && !prefs.getString("parola", "").isEmpty()) {
            // The entry password, once each time the app is opened, as OptionsActivity asks it
            boolean promptShowingNow = listShownDialogTags.contains("LockMeOut.EnterPasswordDialog1");
            // Four cases: no pending purchase and no prompt shows it; a pending purchase with a
            // prompt showing dismisses it; the other two leave things as they are.
            if (!Utils.isPurchasePending && !promptShowingNow)
                Utils.showPasswordPrompt(this, 1);
            else if (Utils.isPurchasePending && promptShowingNow)
                dismissDialog("LockMeOut.EnterPasswordDialog1");
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart's steps: the flag, billing and the service binding.
        Utils.isFreeVersion = false;
        Utils.endVisitIfLastScreen(this);
        billingManager.destroy();
        unbindMonitorService3();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Paired with the registrations in onCreate, so both stay live across stop and restart.
        getContentResolver().unregisterContentObserver(prefsObserver);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void setUpList(int recyclerViewId, MiniLockoutAdapter adapter) {
        RecyclerView recyclerView = findViewById(recyclerViewId);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The callback reports drags to the adapter, which moves cards within its list.
        new ItemTouchHelper(new ItemTouchHelperCallback(adapter)).attachToRecyclerView(recyclerView);
    }

    /**
     * Reads the lockouts, usage rules and rule progress from the preferences and shows them.
     */
    void loadLockouts() {
        // Every list is refilled before listedLockouts is derived and before the adapters are
        // notified, so neither adapter sees a half-loaded state.
        lockouts.clear();
        lockouts.addAll(readList("lockoutPeriods", new TypeToken<List<Lockout>>() { }));
        usageRules.clear();
        usageRules.addAll(readList("listUsageRules", new TypeToken<List<UsageRule>>() { }));
        properties.clear();
        properties.addAll(readList("listUsageRuleServiceSetProperties", new TypeToken<List<UsageRuleServiceOnlyProperties>>() { }));
        lockoutUUIDsAtAllowedLocation.clear();
        lockoutUUIDsAtAllowedLocation.addAll(readList("listLockoutUUIDsAtAllowedLocation", new TypeToken<List<String>>() { }));
        listedLockouts.clear();
        for (Lockout lockout : lockouts) {
            // Usage-based lockouts are left out here; they appear only on their rule's card
            // through the second adapter.
            if (lockout.getType() != Lockout.TYPE_USAGE_BASED)
                listedLockouts.add(lockout);
        }
        usageRulesView.setVisibility(usageRules.isEmpty() ? View.GONE : View.VISIBLE);
        // MonitorService is woken at the next lockout start or end even while it doesn't run.
        Utils.scheduleLockoutAlarm(this, lockouts, prefs.getBoolean("dailyLocking", true));
        // Both adapters are told to redraw fully, since any of the shared lists may have changed.
        lockoutAdapter.notifyDataSetChanged();
        usageRuleAdapter.notifyDataSetChanged();
    }

    private <T> List<T> readList(String key, TypeToken<List<T>> typeToken) {
        // A missing key reads as "", and any value Gson returns as null becomes an empty list, so
        // callers never get null.
        List<T> list = gson.fromJson(prefs.getString(key, ""), typeToken.getType());
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Stores the lockouts in the order their cards now have; usage-based lockouts keep their
     * places after them.
     */
    public void reorderLockouts() {
        // Starts from the card order and appends every lockout not yet in it, keeping their old
        // relative order. For example, lockouts [A, U1, B] with cards dragged to [B, A] become [B,
        // A, U1].
        List<Lockout> ordered = new ArrayList<>(listedLockouts);
        for (Lockout lockout : lockouts) {
            if (!ordered.contains(lockout))
                ordered.add(lockout);
        }
        lockouts.clear();
        lockouts.addAll(ordered);
        // Written with this screen's tag, so the observer does not reload over the new order.
        prefsEditor.putString("lockoutPeriods", gson.toJson(lockouts)).commit();
    }

    /**
     * Stores the usage rules in the order their cards now have.
     */
    public void saveUsageRules() {
        // Writes usageRules in whatever order it now holds, with no reload.
        prefsEditor.putString("listUsageRules", gson.toJson(usageRules)).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 0 adds a lockout; 1 to 4 a usage rule of that UsageRule type
        int addType = Arrays.asList(R.id.action_add_lockout, R.id.action_add_rule_unlocks, R.id.action_add_rule_screen_on,
                R.id.action_add_rule_app_time, R.id.action_add_rule_launches).indexOf(item.getItemId());
        if (item.getItemId() == R.id.action_options) {
            Utils.startActivitySafely(this, new Intent(this, OptionsActivity.class));
            return true;
        } else if (addType != -1) {
            addLockout(addType);
            return true;
        } else if (item.getItemId() == R.id.action_usage_statistics) {
            Utils.startActivitySafely(this, new Intent(this, UsageStatisticsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_about) {
            showDialog(new AboutDialog(), "LockMeOut.AboutDialog");
            return true;
        } else if (item.getItemId() == R.id.action_rate) {
            showDialog(new RateDialog(), "LockMeOut.RateDialog");
            return true;
        }
        // Items not matched above fall back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores a new lockout, switched off, and opens it in the editor. With a usage rule type it is
     * a usage-based lockout, stored with its new rule, switched off too.
     */
    private void addLockout(int ruleType) {
        // A plain menu choice makes a scheduled lockout; any rule type makes a usage-based one.
        Lockout lockout = ruleType == 0 ? new Lockout(Lockout.TYPE_SCHEDULED, Lockout.LOCKOUT_MODE_BLOCK_APPS, null, null, false, 9, 0, 17, 0, false, false)
                : new Lockout(Lockout.TYPE_USAGE_BASED, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN);
        lockout.setNameLockout(getString(ruleType == 0 ? R.string.new_lockout_name : R.string.new_usage_rule_name));
        if (ruleType != 0) {
            // The rule gets 180 instead of 60 for TYPE_SCREEN_ON_TOTAL and is tied to the lockout
            // through both of its UUIDs.
            usageRules.add(new UsageRule(ruleType, 30, ruleType == UsageRule.TYPE_SCREEN_ON_TOTAL ? 180 : 60, lockout.getUUID(), lockout.getUsageRuleUUID()));
            // Not committed here; the commit after lockoutPeriods below is the only commit in this
            // method.
            prefsEditor.putString("listUsageRules", gson.toJson(usageRules));
        }
        lockouts.add(lockout);
        prefsEditor.putString("lockoutPeriods", gson.toJson(lockouts)).commit();
        // Reloads explicitly, since the observer skips this screen's own write; this also
        // reschedules the lockout alarm with the new entry.
        loadLockouts();
        // The editor finds the new lockout by its UUID string.
        Utils.startActivitySafely(this, new Intent(this, EditLockoutActivity.class).putExtra("lockoutUUIDString", lockout.getUUID().toString()));
    }

    // Members the dialogs call on this screen.

    public void setEntryPassword(String password) {
        // The flag and password are set together; onResume prompts only when the flag is on and
        // the password is not empty.
        prefsEditor.putString("parola", password).putBoolean("passwordProtect", true).commit();
    }

    public void resetPasswordProtect() {
        // Clears both, so onResume stops prompting.
        prefsEditor.putBoolean("passwordProtect", false).putString("parola", "").commit();
    }

    public void setProhibitedChangesPassword(String password) {
        // Set and cleared as a pair, like the entry password.
        prefsEditor.putString("parolaU", password).putBoolean("allowProhibitedChangesWithPassword", true).commit();
    }

    public void resetProhibitedChangesPassword() {
        prefsEditor.putBoolean("allowProhibitedChangesWithPassword", false).putString("parolaU", "").commit();
    }

    public void startEntryPasswordFlow() {
        // Opens the set-password dialog with variant 1, the same number onResume passes for the
        // entry prompt.
        Utils.showSetPasswordDialog(this, 1);
    }

    public void purchaseProduct(String productId) {
        // Uses the product details that billing has placed in productDetailsList.
        Utils.startPurchaseFlow(billingManager, productDetailsList, productId);
    }

    public void requestOverlayPermission() {
        Utils.startActivitySafely(this, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
    }

    public void requestUsagePermission() {
        Utils.startActivitySafely(this, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    public void requestNotificationPermission() {
        // From Android 13 on the permission is asked at runtime; older versions need the user to
        // switch it on in the app's system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        else
            Utils.startActivitySafely(this, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    public void requestDoNotDisturbPermission() {
        Utils.startActivitySafely(this, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }

    /**
     * Gives up device admin, which lets the app be uninstalled, and opens the app's system settings.
     */
    public void removeAdminAndOpenAppSettings() {
        ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(new ComponentName(this, AdminReceiver.class));
        // Opens the app's details page, from which it can then be uninstalled.
        Utils.startActivitySafely(this, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }
}
