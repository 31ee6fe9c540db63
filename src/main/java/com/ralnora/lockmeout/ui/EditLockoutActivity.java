/*
 * Edits one stored lockout, and the usage rule of a usage-based lockout, through a screen of rows
 * and switches backed by the JSON lists under "lockoutPeriods" and "listUsageRules". loadLockout
 * deserializes both lists and picks the edited entries. Every setter changes that entry, or a JSON
 * copy of it for times, and saveLockouts or saveUsageRules then writes the whole list with commit
 * and redraws through updateRows. Changes that loosen an enabled lockout first pass
 * refuseIfPrevented or isLooseningPrevented, which reread the prevent-changes preferences on each
 * call. Dialogs and permission screens call back into the public methods, and pendingLockout,
 * pendingBreakMode, pendingPlacesType and enablingAwaitsPermission carry a change across such a
 * round trip.
 */
package com.ralnora.lockmeout.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.LockoutLocation;
import com.ralnora.lockmeout.models.SimpleLocation;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.ui.dialogs.ChooseAppsDialog;
import com.ralnora.lockmeout.ui.dialogs.ChooseEarlyExitPriceDialog;
import com.ralnora.lockmeout.ui.dialogs.ChooseLocationsDialog;
import com.ralnora.lockmeout.ui.dialogs.ChooseURLsDialog;
import com.ralnora.lockmeout.ui.dialogs.DatePickerDialogFragment;
import com.ralnora.lockmeout.ui.dialogs.WarningDialogFragment;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import billing.BillingManager;

/**
 * The editor of one lockout, opened with the extra "lockoutUUIDString", and of the usage rule of a
 * usage-based lockout. Each row shows a setting and opens the dialog that changes it; a change is
 * stored in "lockoutPeriods" / "listUsageRules" at once. A change that loosens an enabled lockout
 * or rule is refused while Options' prevent-changes settings forbid it (warning 23), lockouts of
 * twelve hours or more are confirmed first (warning 1), and switching a lockout on first asks for
 * the permissions it needs.
 */
public class EditLockoutActivity extends DialogHostActivity {
    /**
     * Also names the preferences editor created in onCreate, besides tagging debug log lines.
     */
    private static final String TAG = "LockMeOut.EditLockoutActivity";
    /**
     * Twelve hours in milliseconds, 12 * 3,600,000 = 43,200,000; a duration at or above it raises
     * warning 1.
     */
    private static final long LONG_LOCKOUT_MS = 12 * 3600000L;
    /**
     * Calendar day constants in Monday-first order; the days dialog and the days row both list
     * days in this order, and dialog item i stands for DAYS[i].
     */
    private static final int[] DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
    /**
     * The permission warning whose settings screen each request code (2 to 6) opens.
     */
    private static final int[] PERMISSION_DIALOG_OF_REQUEST = {0, 0, 3, 2, 21, 5, 18};
    /**
     * How much each app mode (by its value) locks: the block list least, the whole phone most.
     */
    private static final int[] APP_MODE_STRICTNESS = {0, 1, 2, 2, 0};

    /**
     * True from starting a paid exit until this screen shows again and rereads the lockout.
     */
    public boolean hasPaidExit;

    /**
     * One Gson serves for reading and writing both lists and for the deep copies made by copyOf.
     */
    private final Gson gson = new Gson();
    /**
     * Every write of this screen goes through prefsEditor and ends with commit().
     */
    private PreferencesProvider.MultiProcessSharedPreferences prefs;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor prefsEditor;
    private List<Lockout> lockouts;
    private List<UsageRule> usageRules;
    /**
     * Entries of the lists above as loadLockout finds them; usageRule is null for a scheduled
     * lockout, which decides which rows show and which object the time pickers change.
     */
    private Lockout lockout;
    private UsageRule usageRule;
    /**
     * A change of times that waits for the long-lockout warning.
     */
    private Lockout pendingLockout;
    /**
     * A 1-based break mode, like getBreakMode, chosen in the break-mode dialog and kept until
     * toggleBreakModeRadio sets it.
     */
    private int pendingBreakMode;
    /**
     * The places list (1 blocked, 2 allowed) to open once the location permission is given.
     */
    private int pendingPlacesType;
    /**
     * The last location the places editor found, or null.
     */
    private SimpleLocation currentLocation;
    /**
     * enablingAwaitsPermission marks that switching on stopped at a permission warning so the
     * permission results resume it; updatingViews is true while updateRows sets switches so their
     * listeners ignore those changes.
     */
    private boolean enablingAwaitsPermission, updatingViews;
    private BillingManager billingManager;
    /**
     * Passed to Utils.startBilling; the price dialog and the purchase flow read product details
     * from it.
     */
    private final List<ProductDetails> productDetailsList = new ArrayList<>();
    private EditText editName;
    private SwitchCompat switchEnabled, switchBreaks, switchPassword, switchUnlockPassword, switchDnd, switchSilentRinger,
            switchHideNotifications, switchStopPlayback, switchBlockDns, switchAllowPaidExit;
    // Options' prevent-changes settings, read before each check.
    private boolean dailyLocking, usageBasedLockoutsEnabled, preventDuringUsage, preventScheduled, preventDuringTime, allowWithPassword;
    private int minutesPrior, windowStartHour, windowStartMinute, windowEndHour, windowEndMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lockout);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        prefsEditor = prefs.createEditor(TAG);
        // Must come before the view setup below: editName, the uuid of the row listeners and the
        // pickers all read lockout.
        loadLockout();

        editName = findViewById(R.id.editName);
        editName.setText(lockout.getNameLockout());
        switchEnabled = findViewById(R.id.switchEnabled);
        switchBreaks = findViewById(R.id.switchBreaks);
        switchPassword = findViewById(R.id.switchPassword);
        switchUnlockPassword = findViewById(R.id.switchUnlockPassword);
        // These six switches go through setLockoutValue; only turning paid exit on counts as
        // loosening, the other five loosen when turned off.
        switchDnd = setUpSwitch(R.id.switchDnd, false, checked -> lockout.setTurnOnDND(checked));
        switchSilentRinger = setUpSwitch(R.id.switchSilentRinger, false, checked -> lockout.setSilentRinger(checked));
        switchHideNotifications = setUpSwitch(R.id.switchHideNotifications, false, checked -> lockout.setHideNotifications(checked));
        switchStopPlayback = setUpSwitch(R.id.switchStopPlayback, false, checked -> lockout.setStopBackgroundPlayback(checked));
        switchBlockDns = setUpSwitch(R.id.switchBlockDns, false, checked -> lockout.setBlockDNSSettings(checked));
        switchAllowPaidExit = setUpSwitch(R.id.switchAllowPaidExit, true, checked -> lockout.setAllowPaidExit(checked));

        // Turning on never sets the switch directly: checkSwitchSilently puts it back off and
        // switches the lockout on only after its questions, after which the redraw checks it.
        switchEnabled.setOnCheckedChangeListener((button, checked) -> {
            if (updatingViews) return;
            if (checked) checkSwitchSilently(false, false);
            else turnOff();
        });
        switchBreaks.setOnCheckedChangeListener((button, checked) -> {
            if (updatingViews) return;
            // Turning breaks on loosens an enabled lockout; when refused, updateRows puts the
            // switch back off from the unchanged hasBreaks value.
            if (checked && isOn() && refuseIfPrevented()) {
                updateRows();
                return;
            }
            lockout.setHasBreaks(checked);
            saveLockouts();
        });
        switchPassword.setOnCheckedChangeListener((button, checked) -> {
            if (updatingViews) return;
            // updateRows shows this switch checked only when "passwordProtect" is set and "parola"
            // is not empty, so it follows what is stored rather than the tap.
            if (checked) {
                Utils.isPurchasePending = true;
                Utils.showSetPasswordDialog(this, 1);
            } else
                clearPasswordProtect();
        });
        switchUnlockPassword.setOnCheckedChangeListener((button, checked) -> {
            if (updatingViews) return;
            if (checked) {
                // Adding the prohibited-changes password opens a way around the prevent-changes
                // rules, so it is refused like any other loosening while the lockout is on.
                if (isOn() && refuseIfPrevented())
                    updateRows();
                else
                    Utils.showSetPasswordDialog(this, 2);
            } else if (!prefs.getString("parolaU", "").isEmpty() && !Utils.isLockoutsDisabled) {
                Utils.showPasswordPrompt(this, 6);
                updateRows();
            } else
                resetProhibitedChanges();
        });

        // The first number of each picker call identifies the picker: ids 1, 4 and 7 to 13 pick
        // durations, ids 2 and 3 clock times.
        setUpRow(R.id.rowQuickDuration, R.string.label_quick_duration, v -> showDurationPicker(1, lockout.getQuickSetDurationMin()));
        // Start and end times come from the rule for a usage-based lockout and from the lockout
        // otherwise.
        setUpRow(R.id.rowStartTime, R.string.label_start_time, v -> Utils.showTimePicker(this, 2,
                usageRule == null ? lockout.getStartHour() : usageRule.getStartHour(),
                usageRule == null ? lockout.getStartMinute() : usageRule.getStartMinute(), DateFormat.is24HourFormat(this)));
        setUpRow(R.id.rowEndTime, R.string.label_end_time, v -> Utils.showTimePicker(this, 3,
                usageRule == null ? lockout.getEndHour() : usageRule.getEndHour(),
                usageRule == null ? lockout.getEndMinute() : usageRule.getEndMinute(), DateFormat.is24HourFormat(this)));
        setUpRow(R.id.rowStartDate, R.string.label_start_date, v -> showDatePicker(1, lockout.getStartTime()));
        setUpRow(R.id.rowEndDate, R.string.label_end_date, v -> showDatePicker(2, lockout.getEndTime()));
        setUpRow(R.id.rowDays, R.string.label_days, v -> showDaysDialog());
        // usageRule is read only on click, and updateRows hides this row and the allowed and
        // usage-window rows for a scheduled lockout.
        setUpRow(R.id.rowDurationToLock, R.string.label_duration_to_lock, v -> showDurationPicker(4, usageRule.getDurationToLockMin()));
        setUpRow(R.id.rowAllowed, allowedLabel(), v -> showAllowedPicker());
        setUpRow(R.id.rowUsageWindow, R.string.label_usage_window, v -> showDurationPicker(7, usageRule.getUsageWindowMin()));
        // The dialog lists modes from 1, so item which is mode which + 1; a change loosens when
        // the new mode's strictness is lower, e.g. from mode 2 (strictness 2) to mode 1
        // (strictness 1).
        setUpRow(R.id.rowAppMode, R.string.label_app_mode, v -> showChoiceDialog(R.string.label_app_mode, R.array.app_modes,
                lockout.getAppLockoutMode() - 1, which -> setLockoutValue(APP_MODE_STRICTNESS[which + 1] < APP_MODE_STRICTNESS[lockout.getAppLockoutMode()],
                        () -> lockout.setAppLockoutMode(which + 1))));
        // For website modes a lower number counts as looser, e.g. going from 2 to 1 is checked
        // while 1 to 2 is not.
        setUpRow(R.id.rowWebsiteMode, R.string.label_website_mode, v -> showChoiceDialog(R.string.label_website_mode, R.array.website_modes,
                lockout.getWebsiteLockoutMode() - 1, which -> setLockoutValue(which + 1 < lockout.getWebsiteLockoutMode(),
                        () -> lockout.setWebsiteLockoutMode(which + 1))));
        // Item 0 locks everywhere and never counts as loosening; any other mode different from the
        // current one does.
        setUpRow(R.id.rowPlacesMode, R.string.label_places_mode, v -> showChoiceDialog(R.string.label_places_mode, R.array.places_modes,
                placesMode(), which -> setLockoutValue(which != 0 && which != placesMode(), () -> {
                    lockout.setLocationSpecific(which != 0);
                    lockout.setLocationMode(which);
                })));
        // The app and URL choosers get a list type and this UUID; apps use 2 for block and 1 for
        // allow, websites 1 for block and 2 for allow, the same numbering checkUsageRuleChange and
        // shouldPromptForWifiChange test.
        String uuid = lockout.getUUID().toString();
        setUpRow(R.id.rowBlockedApps, R.string.label_blocked_apps, v -> showDialog(ChooseAppsDialog.newInstance(2, uuid), "LockMeOut.ChooseAppsDialog2"));
        setUpRow(R.id.rowAllowedApps, R.string.label_allowed_apps, v -> showDialog(ChooseAppsDialog.newInstance(1, uuid), "LockMeOut.ChooseAppsDialog1"));
        setUpRow(R.id.rowMonitoredApps, R.string.list_of_apps_to_monitor, v -> {
            // List type 4 for screen-on apps and 5 for every other rule type; the tag carries the
            // type so the two choosers get distinct tags.
            int listType = usageRule.getType() == UsageRule.TYPE_SCREEN_ON_APPS ? 4 : 5;
            showDialog(ChooseAppsDialog.newInstance(listType, uuid), "LockMeOut.ChooseAppsDialog" + listType);
        });
        setUpRow(R.id.rowBlockedWebsites, R.string.label_blocked_websites, v -> showDialog(ChooseURLsDialog.newInstance(1, uuid), "LockMeOut.ChooseURLsDialog1"));
        setUpRow(R.id.rowAllowedWebsites, R.string.label_allowed_websites, v -> showDialog(ChooseURLsDialog.newInstance(2, uuid), "LockMeOut.ChooseURLsDialog2"));
        setUpRow(R.id.rowBlockedPlaces, R.string.label_blocked_places, v -> showPlacesDialog(1));
        setUpRow(R.id.rowAllowedPlaces, R.string.label_allowed_places, v -> showPlacesDialog(2));
        setUpRow(R.id.rowBreakMode, R.string.label_break_mode, v -> showBreakModeDialog());
        // Picker ids follow the break mode: 8 and 9 for auto, 10 and 11 for auto-clock, 12 and 13
        // for manual, duration first; the same mode test picks the value shown.
        setUpRow(R.id.rowBreakDuration, R.string.label_break_duration, v -> showDurationPicker(
                lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO ? 8 : lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO_CLOCK ? 10 : 12, breakDurationMin()));
        setUpRow(R.id.rowBreakInterval, R.string.label_break_interval, v -> showDurationPicker(
                lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO ? 9 : lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO_CLOCK ? 11 : 13, breakIntervalMin()));
        setUpRow(R.id.rowPaidExitPrice, R.string.label_paid_exit_price, v -> showPaidExitPriceDialog());
        findViewById(R.id.buttonSave).setOnClickListener(v -> save());
        findViewById(R.id.buttonDelete).setOnClickListener(v -> {
            // Deleting an enabled lockout is checked like any loosening; an off lockout skips the
            // check, and message 6 opens only when nothing refused.
            if (!isOn() || !refuseIfPrevented())
                Utils.showMessageDialog(this, 6);
        });
        updateRows();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.isMapsSupported = true;
        // Billing starts again on every start because onStop destroys the manager.
        billingManager = Utils.startBilling(this, productDetailsList, prefs, prefsEditor);
        // The places editor sends its location fixes to the service while it runs.
        if (Utils.isServiceRunning(this, MonitorService.class))
            bindMonitorService3(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As on the main screen: the editor answers no write request of MonitorService.
        if (prefs.getBoolean("activityReadyToWriteToSamePrefs", false))
            prefsEditor.putBoolean("activityReadyToWriteToSamePrefs", false).commit();
        // launchPaidExit set this before opening PaidExitActivity; on return both lists are read
        // again from preferences and the rows redrawn, so the screen shows the stored lockout
        // rather than the copy in memory.
        if (hasPaidExit) {
            hasPaidExit = false;
            loadLockout();
            updateRows();
        }
    }

    @Override
    protected void onStop() {
        // billingManager is destroyed here and rebuilt in onStart; the unbind pairs with the bind
        // made there.
        Utils.isMapsSupported = false;
        Utils.endVisitIfLastScreen(this);
        billingManager.destroy();
        unbindMonitorService3();
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void loadLockout() {
        lockouts = gson.fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
        usageRules = gson.fromJson(prefs.getString("listUsageRules", ""), new TypeToken<List<UsageRule>>() { }.getType());
        // Gson yields null for an empty string, so a missing rule list becomes an empty list.
        if (usageRules == null) usageRules = new ArrayList<>();
        // The edited entry is found with indexOf on a Lockout built from the UUID alone, so
        // matching goes through Lockout.equals; lockout is then the list's own element and changes
        // to it change the list.
        lockout = lockouts.get(lockouts.indexOf(new Lockout(UUID.fromString(getIntent().getStringExtra("lockoutUUIDString")))));
        // The rule is found the same way by the lockout's rule UUID; a scheduled lockout has none.
        usageRule = lockout.getType() == Lockout.TYPE_USAGE_BASED ? usageRules.get(usageRules.indexOf(new UsageRule(lockout.getUsageRuleUUID()))) : null;
    }

    private void saveLockouts() {
        // Putting lockout back at the index of its equal entry matters after
        // continueSettingNewTime, when lockout is a JSON copy rather than the list's element; the
        // whole list is then written and the rows redrawn.
        lockouts.set(lockouts.indexOf(lockout), lockout);
        prefsEditor.putString("lockoutPeriods", gson.toJson(lockouts)).commit();
        updateRows();
    }

    private void saveUsageRules() {
        // Same as saveLockouts for the rule, which trySetRuleTimes replaces with a copy.
        usageRules.set(usageRules.indexOf(usageRule), usageRule);
        prefsEditor.putString("listUsageRules", gson.toJson(usageRules)).commit();
        updateRows();
    }

    /**
     * A scheduled lockout is on when enabled; a usage-based one when its rule is.
     */
    private boolean isOn() {
        return usageRule != null ? usageRule.isEnabled() : lockout.isEnabled();
    }

    private <T> T copyOf(T item, Class<T> type) {
        // A deep copy through a JSON round trip: the time handlers change the copy and adopt it
        // only when every check passes, so a refusal leaves lockout and usageRule untouched.
        return gson.fromJson(gson.toJson(item), type);
    }

    //--the screen--

    private void setUpRow(int rowId, int labelId, View.OnClickListener listener) {
        // Each row layout holds a label and a value TextView; the label is fixed here once, the
        // value by setRow on each redraw.
        View row = findViewById(rowId);
        ((TextView) row.findViewById(R.id.label)).setText(labelId);
        row.setOnClickListener(listener);
    }

    private void setRow(int rowId, boolean visible, String value) {
        View row = findViewById(rowId);
        // GONE frees the row's space; the value is set even for hidden rows, so callers pass ""
        // wherever computing it would read a null usageRule.
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.value)).setText(value);
    }

    /**
     * A switch that sets a value of the lockout; turning it on (looserWhenOn) or off loosens it.
     */
    private SwitchCompat setUpSwitch(int switchId, boolean looserWhenOn, Consumer<Boolean> setter) {
        SwitchCompat view = findViewById(switchId);
        view.setOnCheckedChangeListener((button, checked) -> {
            // The guard keeps updateRows' setChecked from running the setter and a save; a refused
            // change is reverted because setLockoutValue then calls updateRows.
            if (!updatingViews)
                setLockoutValue(checked == looserWhenOn, () -> setter.accept(checked));
        });
        return view;
    }

    private void updateRows() {
        // Held for the whole redraw, since each setChecked below would otherwise fire its listener
        // and save or refuse again.
        updatingViews = true;
        boolean usageBased = usageRule != null;
        switchEnabled.setChecked(isOn());
        setRow(R.id.rowQuickDuration, !usageBased, formatMinutes(lockout.getQuickSetDurationMin()));
        setRow(R.id.rowStartTime, true, usageBased ? Utils.formatClockTime(this, usageRule.getStartHour(), usageRule.getStartMinute())
                : Utils.formatClockTime(this, lockout.getStartHour(), lockout.getStartMinute()));
        setRow(R.id.rowEndTime, true, usageBased ? Utils.formatClockTime(this, usageRule.getEndHour(), usageRule.getEndMinute())
                : Utils.formatClockTime(this, lockout.getEndHour(), lockout.getEndMinute()));
        // Dates apply only to a one-time scheduled lockout.
        setRow(R.id.rowStartDate, !usageBased && !lockout.getRepeat(), formatDate(lockout.getStartTime()));
        setRow(R.id.rowEndDate, !usageBased && !lockout.getRepeat(), formatDate(lockout.getEndTime()));
        // A rule always repeats, so its days go through formatDays with repeat true.
        setRow(R.id.rowDays, true, usageBased ? formatDays(true, usageRule.getDaysOfWeekToRepeat()) : formatDays(lockout.getRepeat(), lockout.getDaysOfWeekToRepeat()));
        setRow(R.id.rowDurationToLock, usageBased, usageBased ? formatMinutes(usageRule.getDurationToLockMin()) : "");
        setRow(R.id.rowAllowed, usageBased, usageBased ? allowedValue() : "");
        setRow(R.id.rowUsageWindow, usageBased, usageBased ? formatMinutes(usageRule.getUsageWindowMin()) : "");
        boolean appRule = usageBased && (usageRule.getType() == UsageRule.TYPE_SCREEN_ON_APPS || usageRule.getType() == UsageRule.TYPE_APP_LAUNCHES);
        // The count is taken from the list the rule type watches, screen-on apps or launches.
        setRow(R.id.rowMonitoredApps, appRule, appRule ? getString(R.string.apps_count, (usageRule.getType() == UsageRule.TYPE_SCREEN_ON_APPS
                ? usageRule.getAppListToMonitorScreenOn() : usageRule.getAppListToMonitorLaunches()).getListApps().size()) : "");
        // Modes are 1-based while the string arrays start at 0, hence the - 1; places use
        // placesMode directly because its 0 means everywhere.
        setRow(R.id.rowAppMode, true, getResources().getStringArray(R.array.app_modes)[lockout.getAppLockoutMode() - 1]);
        setRow(R.id.rowWebsiteMode, true, getResources().getStringArray(R.array.website_modes)[lockout.getWebsiteLockoutMode() - 1]);
        setRow(R.id.rowPlacesMode, true, getResources().getStringArray(R.array.places_modes)[placesMode()]);
        setRow(R.id.rowBlockedApps, true, getString(R.string.apps_count, lockout.getAppListToBlock().getListApps().size()));
        setRow(R.id.rowAllowedApps, true, getString(R.string.apps_count, lockout.getAppListToAllow().getListApps().size()));
        setRow(R.id.rowBlockedWebsites, true, getString(R.string.entries_count, lockout.getWebsiteListToBlock().getListURLsAndKeywords().size()));
        setRow(R.id.rowAllowedWebsites, true, getString(R.string.entries_count, lockout.getWebsiteListToAllow().getListURLsAndKeywords().size()));
        setRow(R.id.rowBlockedPlaces, true, formatPlaces(lockout.getLocationListToBlock().getListLockoutLocations()));
        setRow(R.id.rowAllowedPlaces, true, formatPlaces(lockout.getLocationListToAllow().getListLockoutLocations()));
        switchDnd.setChecked(lockout.getTurnOnDND());
        switchSilentRinger.setChecked(lockout.getSilentRinger());
        switchHideNotifications.setChecked(lockout.getHideNotifications());
        switchStopPlayback.setChecked(lockout.getStopBackgroundPlayback());
        switchBlockDns.setChecked(lockout.getBlockDNSSettings());
        switchAllowPaidExit.setChecked(lockout.getAllowPaidExit());
        switchBreaks.setChecked(lockout.hasBreaks());
        String[] breakModes = getResources().getStringArray(R.array.break_modes);
        // Break rows show only while breaks are on, and their values follow the current break
        // mode.
        setRow(R.id.rowBreakMode, lockout.hasBreaks(), breakModes[lockout.getBreakMode() - 1]);
        setRow(R.id.rowBreakDuration, lockout.hasBreaks(), formatMinutes(breakDurationMin()));
        setRow(R.id.rowBreakInterval, lockout.hasBreaks(), formatMinutes(breakIntervalMin()));
        // With no SKU stored the price row shows level 4, as paidExitLevel returns.
        setRow(R.id.rowPaidExitPrice, lockout.getAllowPaidExit(), getString(R.string.price_level, paidExitLevel(lockout.getPaidExitSku())));
        // Both password switches need their flag and a non-empty password before they show
        // checked.
        switchPassword.setChecked(prefs.getBoolean("passwordProtect", false) && !prefs.getString("parola", "").isEmpty());
        switchUnlockPassword.setChecked(prefs.getBoolean("allowProhibitedChangesWithPassword", false) && !prefs.getString("parolaU", "").isEmpty());
        updatingViews = false;
    }

    private String formatMinutes(int minutes) {
        // Minutes become milliseconds for Utils.formatDuration, e.g. 90 gives 5,400,000; the long
        // factor keeps large minute counts from overflowing int.
        return Utils.formatDuration(this, false, false, true, true, false, minutes * 60000L);
    }

    private String formatDate(long time) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        // Utils.formatDate takes the year and day of year, read here in the default time zone.
        return Utils.formatDate(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR));
    }

    private String formatDays(boolean repeat, List<Integer> days) {
        // A one-time lockout, or a repeat with no days, reads as once; all seven days read as
        // every day.
        if (!repeat || days.isEmpty())
            return getString(R.string.days_once);
        if (days.size() == 7)
            return getString(R.string.every_day);
        // getShortWeekdays is indexed by the Calendar constants with index 0 unused, and walking
        // DAYS rather than days orders the names Monday first, e.g. [SUNDAY, MONDAY] gives
        // Monday's and then Sunday's short name.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        List<String> chosen = new ArrayList<>();
        for (int day : DAYS) {
            if (days.contains(day))
                chosen.add(names[day]);
        }
        return android.text.TextUtils.join(", ", chosen);
    }

    /**
     * The number of places, and whether the last location found lies in one of them.
     */
    private String formatPlaces(List<LockoutLocation> places) {
        boolean here = false;
        // Only the last fix passed to onLocationFound counts; with none yet, no row says here.
        if (currentLocation != null) {
            Location location = currentLocation.toLocation();
            float[] distance = new float[1];
            for (LockoutLocation place : places) {
                // distanceBetween writes meters into distance[0], which is compared with each
                // place's radius as stored; |= keeps here set once any place is within reach.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), place.getLatLng().latitude, place.getLatLng().longitude, distance);
                here |= distance[0] <= place.getRadius();
            }
        }
        return getString(here ? R.string.places_count_here : R.string.places_count, places.size());
    }

    /**
     * 0 when the lockout locks everywhere, otherwise its location mode.
     */
    private int placesMode() {
        // A lockout that is not location-specific shows item 0 whatever location mode it stores.
        return lockout.isLocationSpecific() ? lockout.getLocationMode() : 0;
    }

    private int allowedLabel() {
        // A scheduled lockout keeps a general label; a rule's label follows its type, any type but
        // the first three counting as app launches.
        if (usageRule == null) return R.string.label_allowed;
        switch (usageRule.getType()) {
            case UsageRule.TYPE_DEVICE_UNLOCKS: return R.string.label_unlocks_allowed;
            case UsageRule.TYPE_SCREEN_ON_TOTAL: return R.string.label_screen_on_allowed;
            case UsageRule.TYPE_SCREEN_ON_APPS: return R.string.label_app_time_allowed;
            default: return R.string.label_launches_allowed;
        }
    }

    /**
     * Counts show as plain numbers and times as durations; the default branch is app launches, as
     * in allowedLabel and showAllowedPicker.
     */
    private String allowedValue() {
        switch (usageRule.getType()) {
            case UsageRule.TYPE_DEVICE_UNLOCKS: return String.valueOf(usageRule.getNumberDeviceUnlocksAllowed());
            case UsageRule.TYPE_SCREEN_ON_TOTAL: return formatMinutes(usageRule.getTimeScreenOnTotalAllowedMin());
            case UsageRule.TYPE_SCREEN_ON_APPS: return formatMinutes(usageRule.getTimeScreenOnAppsAllowedMin());
            default: return String.valueOf(usageRule.getNumberAppLaunchesAllowed());
        }
    }

    private void showAllowedPicker() {
        switch (usageRule.getType()) {
            // Counts use number pickers 1 and 2, the same ids setAllowedCount takes; times use
            // duration pickers 5 and 6.
            case UsageRule.TYPE_DEVICE_UNLOCKS -> Utils.showNumberPicker(this, 1, usageRule.getNumberDeviceUnlocksAllowed());
            case UsageRule.TYPE_SCREEN_ON_TOTAL -> showDurationPicker(5, usageRule.getTimeScreenOnTotalAllowedMin());
            case UsageRule.TYPE_SCREEN_ON_APPS -> showDurationPicker(6, usageRule.getTimeScreenOnAppsAllowedMin());
            default -> Utils.showNumberPicker(this, 2, usageRule.getNumberAppLaunchesAllowed());
        }
    }

    private int breakDurationMin() {
        // The three break modes keep separate values; any mode but auto and auto-clock reads the
        // manual ones.
        return lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO ? lockout.getAutoBreakDurationMin()
                : lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO_CLOCK ? lockout.getAutoClockBreakDurationMin() : lockout.getManualBreakDurationMin();
    }

    private int breakIntervalMin() {
        // Same mode selection as breakDurationMin, for the interval.
        return lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO ? lockout.getAutoBreakIntervalMin()
                : lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO_CLOCK ? lockout.getAutoClockBreakIntervalMin() : lockout.getManualBreakIntervalMin();
    }

    private void showDurationPicker(int id, int minutes) {
        // Durations reuse the clock picker as hours and minutes, e.g. 135 minutes opens at 2:15;
        // 24-hour mode lets hours above 12 show.
        Utils.showTimePicker(this, id, minutes / 60, minutes % 60, true);
    }

    private void showDatePicker(int id, long time) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        // Calendar.MONTH is zero-based, the form onStartDateSet and onEndDateSet take.
        showDialog(DatePickerDialogFragment.newInstance(id, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)),
                "LockMeOut.DatePickerDialog" + id);
    }

    private void showDaysDialog() {
        // A one-time scheduled lockout opens with no day checked, whatever days it stores.
        List<Integer> days = usageRule != null ? usageRule.getDaysOfWeekToRepeat() : lockout.getRepeat() ? lockout.getDaysOfWeekToRepeat() : new ArrayList<>();
        String[] names = new DateFormatSymbols().getWeekdays();
        String[] items = new String[DAYS.length];
        // checked is shared by the item listener and the OK button, which reads it at the moment
        // of pressing.
        final boolean[] checked = new boolean[DAYS.length];
        for (int i = 0; i < DAYS.length; i++) {
            items[i] = names[DAYS[i]];
            checked[i] = days.contains(DAYS[i]);
        }
        new AlertDialog.Builder(this).setTitle(R.string.label_days)
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    List<Integer> chosen = new ArrayList<>();
                    // Rebuilt in DAYS order; an empty choice is possible and reaches setDays.
                    for (int i = 0; i < DAYS.length; i++) {
                        if (checked[i]) chosen.add(DAYS[i]);
                    }
                    setDays(chosen);
                })
                .setNeutralButton(R.string.every_day, (dialog, which) -> {
                    // Every day on an enabled long scheduled lockout raises warning 1 first
                    // instead of changing the days; otherwise selectAllDays runs at once.
                    if (usageRule == null && lockout.isEnabled() && lockout.getDurationMs() >= LONG_LOCKOUT_MS)
                        showDialog(WarningDialogFragment.newInstance(1, lockout.getDurationMs(), false, true, false, true, 0), "LockMeOut.WarningDialog1");
                    else
                        selectAllDays();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showBreakModeDialog() {
        showChoiceDialog(R.string.label_break_mode, R.array.break_modes, lockout.getBreakMode() - 1, which -> {
            // Choosing the mode already set changes nothing.
            if (which + 1 == lockout.getBreakMode()) return;
            pendingBreakMode = which + 1;
            // Off: the mode is set at once. On and not refused: message 24 opens, and
            // toggleBreakModeRadio later sets pendingBreakMode. Refused: nothing changes.
            if (!isOn())
                toggleBreakModeRadio();
            else if (!refuseIfPrevented())
                Utils.showMessageDialog(this, 24);
        });
    }

    /**
     * A single choice among the items, the current one checked; the chosen index is passed on.
     */
    private void showChoiceDialog(int titleId, int itemsId, int checked, IntConsumer choose) {
        new AlertDialog.Builder(this).setTitle(titleId)
                .setSingleChoiceItems(itemsId, checked, (dialog, which) -> {
                    // The list closes on the first tap; there is no OK button, so a tap is the
                    // choice.
                    dialog.dismiss();
                    choose.accept(which);
                })
                .show();
    }

    private void showPaidExitPriceDialog() {
        ArrayList<String> prices = new ArrayList<>();
        // Eight price levels; each label keeps the generic level string unless a product
        // "buy_paid_exit_<level>" with a one-time offer is in productDetailsList, so with an empty
        // list all eight keep it.
        for (int level = 1; level <= 8; level++) {
            String price = getString(R.string.price_level, level);
            for (ProductDetails details : productDetailsList) {
                ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                if (details.getProductId().equals("buy_paid_exit_" + level) && offer != null)
                    price = Utils.formatPrice(offer.getPriceAmountMicros(), offer.getPriceCurrencyCode());
            }
            prices.add(price);
        }
        showDialog(ChooseEarlyExitPriceDialog.newInstance(prices), "LockMeOut.ChooseEarlyExitPriceDialog");
    }

    private static int paidExitLevel(String sku) {
        // The level is the number after the last underscore, e.g. "buy_paid_exit_6" gives 6; no
        // SKU counts as level 4, and a suffix that is not a number throws NumberFormatException.
        return sku == null ? 4 : Integer.parseInt(sku.substring(sku.lastIndexOf('_') + 1));
    }

    private void save() {
        // The name is trimmed and saved even when the lockout is off; only an enabled lockout
        // closes the screen, otherwise message 10 opens here.
        lockout.setNameLockout(editName.getText().toString().trim());
        saveLockouts();
        if (isOn())
            finish();
        else
            Utils.showMessageDialog(this, 10);
    }

    /**
     * Sets a value of the lockout unless the change loosens it while that is refused; once the
     * lockout is on, a permission the value needs is asked for.
     */
    private void setLockoutValue(boolean loosening, Runnable setter) {
        // On refusal the rows are redrawn so the switch or row shows the stored value again.
        if (loosening && isOn() && refuseIfPrevented()) {
            updateRows();
            return;
        }
        setter.run();
        saveLockouts();
        // After saving, an enabled lockout is checked for permissions the new value needs, e.g.
        // do-not-disturb turned on without policy access raises warning 21; an off lockout is
        // checked when switched on.
        int permissionDialogId = isOn() ? getMissingPermissionDialogId() : 0;
        if (permissionDialogId != 0)
            Utils.showMessageDialog(this, permissionDialogId);
    }

    private void refuse(int messageId) {
        // Plain validity refusals use a long toast; prevent-changes refusals use warning 23
        // instead.
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    //--prevent changes--

    private void readPreventSettings() {
        // The defaults hold when a key was never stored: changes prevented during usage
        // enforcement and before scheduled lockouts, 30 minutes ahead, and a 7:00 to 23:00 window
        // that is itself off.
        dailyLocking = prefs.getBoolean("dailyLocking", true);
        usageBasedLockoutsEnabled = prefs.getBoolean("usageBasedLockoutsEnabled", true);
        preventDuringUsage = prefs.getBoolean("preventChangesDuringUsageEnforcement", true);
        preventScheduled = prefs.getBoolean("preventChangesScheduled", true);
        minutesPrior = prefs.getInt("preventChangesScheduledMinutesPrior", 30);
        preventDuringTime = prefs.getBoolean("preventChangesDuringTime", false);
        windowStartHour = prefs.getInt("preventChangesDuringTimeStartHour", 7);
        windowStartMinute = prefs.getInt("preventChangesDuringTimeStartMinute", 0);
        windowEndHour = prefs.getInt("preventChangesDuringTimeEndHour", 23);
        windowEndMinute = prefs.getInt("preventChangesDuringTimeEndMinute", 0);
        // The password way around refusals counts only with a non-empty "parolaU".
        allowWithPassword = prefs.getBoolean("allowProhibitedChangesWithPassword", false) && !prefs.getString("parolaU", "").isEmpty();
    }

    /**
     * For a change that loosens the lockout or its rule: true, with warning 23 saying why, when the
     * prevent-changes settings refuse it now (rule checks only while changes are prevented during
     * usage enforcement, as in Options).
     */
    private boolean refuseIfPrevented() {
        readPreventSettings();
        // The lockout is checked first; any reason it gives wins over the rule's.
        int reason = Utils.getChangeDeniedReason(lockout, dailyLocking, true, preventScheduled, minutesPrior, preventDuringTime,
                windowStartHour, windowStartMinute, windowEndHour, windowEndMinute, allowWithPassword);
        boolean isLockout = true;
        // The rule is checked only when the lockout allows the change, and isLockout tells warning
        // 23 which of the two refused.
        if (reason == 0 && usageRule != null && preventDuringUsage) {
            reason = Utils.getChangeDeniedReason(usageRule, usageBasedLockoutsEnabled, true, preventScheduled, minutesPrior, preventDuringTime,
                    windowStartHour, windowStartMinute, windowEndHour, windowEndMinute, allowWithPassword);
            isLockout = false;
        }
        if (reason != 0)
            showDialog(WarningDialogFragment.newInstance(23, 0, false, false, false, isLockout, reason), "LockMeOut.WarningDialog23");
        return reason != 0;
    }

    /**
     * True when the new app list of this lockout (1 allow, 2 block) or its rule (4 screen-on apps,
     * 5 launched apps) loosens it while that is refused; with changeHappened a snackbar on the
     * anchor says why.
     */
    public boolean checkUsageRuleChange(View anchor, int listType, List<AppListItem> newApps, boolean changeHappened) {
        boolean loosening;
        // Allow list: adding an app loosens, e.g. old {A} and new {A, B}, as the old list lacks B.
        // Block list: removing loosens, e.g. old {A, B} and new {A}. Only the list the current app
        // mode uses can loosen.
        if (listType == 1)
            loosening = isOn() && lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_ALLOW_APPS
                    && !lockout.getAppListToAllow().getListApps().containsAll(newApps);
        else if (listType == 2)
            loosening = isOn() && lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_BLOCK_APPS
                    && !newApps.containsAll(lockout.getAppListToBlock().getListApps());
        else if (listType == 4)
            loosening = usageRule.isEnabled() && !newApps.containsAll(usageRule.getAppListToMonitorScreenOn().getListApps());
        else
            loosening = usageRule.isEnabled() && !newApps.containsAll(usageRule.getAppListToMonitorLaunches().getListApps());
        // Lists 1 and 2 check the lockout and then the rule; lists 4 and 5 check only the rule.
        return loosening && isLooseningPrevented(anchor, changeHappened, listType <= 2);
    }

    /**
     * Whether loosening the lockout (with lockoutList; otherwise only its rule) is refused now;
     * with showMessage a snackbar on the anchor says why.
     */
    private boolean isLooseningPrevented(View anchor, boolean showMessage, boolean lockoutList) {
        readPreventSettings();
        // With the password way allowed, the snackbar's action opens password prompt 6; otherwise
        // it has no action.
        View.OnClickListener passwordListener = allowWithPassword ? view -> Utils.showPasswordPrompt(this, 6) : null;
        // With lockoutList false the lockout check is skipped entirely.
        boolean prevented = lockoutList && Utils.isChangePreventedByLockout(this, showMessage, anchor, getString(R.string.enter_password),
                passwordListener, lockout, dailyLocking, preventScheduled, minutesPrior, preventDuringTime, windowStartHour, windowStartMinute,
                windowEndHour, windowEndMinute, allowWithPassword);
        // The rule is checked only when the lockout doesn't prevent the change, and only with
        // prevent-during-usage set.
        if (!prevented && usageRule != null && preventDuringUsage)
            prevented = Utils.isChangePreventedByUsageRule(this, showMessage, anchor, getString(R.string.enter_password), passwordListener,
                    usageRule, usageBasedLockoutsEnabled, true, preventScheduled, minutesPrior, preventDuringTime, windowStartHour,
                    windowStartMinute, windowEndHour, windowEndMinute, allowWithPassword);
        return prevented;
    }

    /**
     * The website check of the website chooser: true when the new block list (1) or allow list
     * (2) loosens the lockout in that website mode while that is refused.
     */
    public boolean shouldPromptForWifiChange(View anchor, int listType, List<String> newUrls, boolean showMessage) {
        boolean loosening;
        // Block list: removing an entry loosens; allow list: adding one does. The list of the
        // other website mode never loosens.
        if (listType == 1)
            loosening = lockout.getWebsiteLockoutMode() == Lockout.WEBSITE_LOCKOUT_MODE_BLOCK
                    && !newUrls.containsAll(lockout.getWebsiteListToBlock().getListURLsAndKeywords());
        else
            loosening = lockout.getWebsiteLockoutMode() == Lockout.WEBSITE_LOCKOUT_MODE_ALLOW
                    && !lockout.getWebsiteListToAllow().getListURLsAndKeywords().containsAll(newUrls);
        // isOn comes first, so an off lockout never reaches the prevent-changes check or its
        // snackbar.
        return isOn() && loosening && isLooseningPrevented(anchor, showMessage, true);
    }

    /**
     * True when dropping or changing a blocked place of a lockout that blocks places is refused.
     */
    public boolean isBlockedLocationsChangeProhibited(View anchor, List<LockoutLocation> newLocations, boolean showMessage) {
        // Any blocked place missing from the new list, removed or edited, counts as loosening, as
        // containsAll compares with equals.
        return isOn() && lockout.isBlockingLocations() && !newLocations.containsAll(lockout.getLocationListToBlock().getListLockoutLocations())
                && isLooseningPrevented(anchor, showMessage, true);
    }

    /**
     * True when adding or changing an allowed place of a lockout that allows places is refused.
     */
    public boolean isAllowedLocationsChangeProhibited(View anchor, List<LockoutLocation> newLocations, boolean showMessage) {
        // Any new allowed place absent from the old list counts as loosening.
        return isOn() && lockout.isAllowingLocations() && !lockout.getLocationListToAllow().getListLockoutLocations().containsAll(newLocations)
                && isLooseningPrevented(anchor, showMessage, true);
    }

    /**
     * True when adding an allowed place is refused; only while the lockout is on unless
     * evenWhenOff.
     */
    public boolean isAllowedLocationsAdditionProhibited(View anchor, boolean showMessage, boolean evenWhenOff) {
        // With evenWhenOff the check runs even for an off lockout.
        return (evenWhenOff || isOn()) && isLooseningPrevented(anchor, showMessage, true);
    }

    //--times and dates--

    public void onQuickSetDurationSet(int hourOfDay, int minute) {
        // Picker hours and minutes as minutes, e.g. 1:30 gives 90; zero is refused.
        int minutes = hourOfDay * 60 + minute;
        if (minutes == 0) {
            refuse(R.string.duration_zero);
            return;
        }
        // The trial becomes a one-time lockout from now to now plus the minutes, e.g. 90 minutes
        // ends 5,400,000 ms later; trySetTimes decides whether it replaces lockout.
        Lockout trial = copyOf(lockout, Lockout.class);
        long now = System.currentTimeMillis();
        trial.setQuickSetDurationMin(minutes);
        trial.setRepeat(false);
        trial.setStartTime(now, true);
        trial.setEndTime(now + minutes * 60000L, true);
        trySetTimes(trial);
    }

    public void onStartClockTimeSet(int hourOfDay, int minute) {
        // A rule's clock times change the rule and a scheduled lockout's change the lockout, each
        // through a copy.
        if (usageRule != null) {
            UsageRule trial = copyOf(usageRule, UsageRule.class);
            trial.setStartClockTime(hourOfDay, minute, true);
            trySetRuleTimes(trial);
        } else {
            Lockout trial = copyOf(lockout, Lockout.class);
            trial.setStartClockTime(hourOfDay, minute, true);
            trySetTimes(trial);
        }
    }

    public void onEndClockTimeSet(int hourOfDay, int minute) {
        if (usageRule != null) {
            UsageRule trial = copyOf(usageRule, UsageRule.class);
            trial.setEndClockTime(hourOfDay, minute, true);
            trySetRuleTimes(trial);
        } else {
            Lockout trial = copyOf(lockout, Lockout.class);
            // The lockout's end setter also receives the current end time of the copy.
            trial.setEndClockTime(hourOfDay, minute, trial.getEndTime(), true);
            trySetTimes(trial);
        }
    }

    /**
     * The date is picked with a zero-based month.
     */
    public void onStartDateSet(int year, int month, int dayOfMonth) {
        Lockout trial = copyOf(lockout, Lockout.class);
        // GregorianCalendar takes the same zero-based month the picker gives, and only the day of
        // year and the year reach the lockout.
        trial.setStartDate(new GregorianCalendar(year, month, dayOfMonth).get(Calendar.DAY_OF_YEAR), year, true);
        trySetTimes(trial);
    }

    public void onEndDateSet(int year, int month, int dayOfMonth) {
        Lockout trial = copyOf(lockout, Lockout.class);
        // Same as onStartDateSet, for the end date.
        trial.setEndDate(new GregorianCalendar(year, month, dayOfMonth).get(Calendar.DAY_OF_YEAR), year, true);
        trySetTimes(trial);
    }

    /**
     * New times are refused when they end before they start, or (for a one-time lockout) in the
     * past, or when they no longer cover the enabled lockout's times while that is prevented. Long
     * lockouts are confirmed before they are set.
     */
    private void trySetTimes(Lockout trial) {
        // Equal times count as ending before the start.
        if (trial.getEndTime() <= trial.getStartTime()) {
            refuse(R.string.end_before_start);
            return;
        }
        // A repeating trial skips the past check.
        if (!trial.getRepeat() && trial.getEndTime() <= System.currentTimeMillis()) {
            refuse(R.string.end_in_past);
            return;
        }
        // Starting later or ending earlier shrinks an enabled lockout and is checked; moving the
        // start earlier or the end later never is. This uses lockout.isEnabled, not isOn.
        if (lockout.isEnabled() && (trial.getStartTime() > lockout.getStartTime() || trial.getEndTime() < lockout.getEndTime())
                && refuseIfPrevented())
            return;
        // Stored before the warning so continueSettingNewTime can finish the change after it.
        pendingLockout = trial;
        // Only an enabled lockout is asked; e.g. a trial of exactly 12 hours, 43,200,000 ms,
        // already reaches the limit.
        if (lockout.isEnabled() && trial.getDurationMs() >= LONG_LOCKOUT_MS)
            showDialog(WarningDialogFragment.newInstance(1, trial.getDurationMs(), false, false, false, true, 0), "LockMeOut.WarningDialog1");
        else
            continueSettingNewTime();
    }

    /**
     * Sets the times that waited for the long-lockout warning.
     */
    public void continueSettingNewTime() {
        // Null when nothing waits, e.g. on a second call after the change was set.
        if (pendingLockout == null)
            return;
        // lockout becomes the copy; saveLockouts puts it at the index of its equal entry.
        lockout = pendingLockout;
        pendingLockout = null;
        saveLockouts();
    }

    private void trySetRuleTimes(UsageRule trial) {
        // Rule times get the same shrink check but no order or past checks.
        if (usageRule.isEnabled() && (trial.getStartTime() > usageRule.getStartTime() || trial.getEndTime() < usageRule.getEndTime())
                && refuseIfPrevented())
            return;
        usageRule = trial;
        saveUsageRules();
    }

    /**
     * No days make the lockout a one-time lockout on the dates of its next times.
     */
    private void setDays(List<Integer> days) {
        if (usageRule != null) {
            // A rule needs at least one day.
            if (days.isEmpty()) {
                refuse(R.string.no_days);
                return;
            }
            // Removing a day of an enabled rule loosens it; adding days never does.
            if (usageRule.isEnabled() && !days.containsAll(usageRule.getDaysOfWeekToRepeat()) && refuseIfPrevented())
                return;
            usageRule.setDaysOfWeekToRepeat(days);
            // Times are recomputed for the new days before saving.
            usageRule.generateFreshStartAndEndTimes(false);
            saveUsageRules();
            return;
        }
        // For an enabled repeating lockout, dropping any day is checked, dropping all included,
        // which makes it one-time.
        if (lockout.isEnabled() && lockout.getRepeat() && !days.containsAll(lockout.getDaysOfWeekToRepeat()) && refuseIfPrevented())
            return;
        if (days.isEmpty()) {
            // The one-time dates come from the current start and end times, read in the default
            // time zone, before repeat is turned off.
            Calendar start = new GregorianCalendar();
            start.setTimeInMillis(lockout.getStartTime());
            Calendar end = new GregorianCalendar();
            end.setTimeInMillis(lockout.getEndTime());
            lockout.setStartDate(start.get(Calendar.DAY_OF_YEAR), start.get(Calendar.YEAR), false);
            lockout.setEndDate(end.get(Calendar.DAY_OF_YEAR), end.get(Calendar.YEAR), false);
            lockout.setRepeat(false);
        } else {
            lockout.setRepeat(true);
            lockout.setDaysOfWeekToRepeat(days);
        }
        // Fresh times follow from the new days or dates in both cases.
        lockout.generateFreshStartAndEndTimes(false);
        saveLockouts();
    }

    public void selectAllDays() {
        // The same days as DAYS, passed through the usual checks of setDays.
        setDays(Arrays.asList(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                Calendar.SATURDAY, Calendar.SUNDAY));
    }

    //--usage rule--

    public void onDurationToLockSet(int hourOfDay, int minute) {
        // The duration to lock and the usage window refuse zero and loosen when shortened.
        setRuleValue(hourOfDay * 60 + minute, usageRule.getDurationToLockMin(), false, false, usageRule::setDurationToLockMin);
    }

    public void onTimeScreenOnTotalAllowedSet(int hourOfDay, int minute) {
        // Allowances accept zero and loosen when raised.
        setRuleValue(hourOfDay * 60 + minute, usageRule.getTimeScreenOnTotalAllowedMin(), true, true, usageRule::setTimeScreenOnTotalAllowedMin);
    }

    public void onTimeScreenOnAppsAllowedSet(int hourOfDay, int minute) {
        setRuleValue(hourOfDay * 60 + minute, usageRule.getTimeScreenOnAppsAllowedMin(), true, true, usageRule::setTimeScreenOnAppsAllowedMin);
    }

    public void onUsageWindowSet(int hourOfDay, int minute) {
        setRuleValue(hourOfDay * 60 + minute, usageRule.getUsageWindowMin(), false, false, usageRule::setUsageWindowMin);
    }

    /**
     * id 1: unlocks allowed; id 2: app launches allowed.
     */
    public void setAllowedCount(int id, int value) {
        // Any id other than 1 sets app launches.
        if (id == 1)
            setRuleValue(value, usageRule.getNumberDeviceUnlocksAllowed(), true, true, usageRule::setNumberDeviceUnlocksAllowed);
        else
            setRuleValue(value, usageRule.getNumberAppLaunchesAllowed(), true, true, usageRule::setNumberAppLaunchesAllowed);
    }

    private void setRuleValue(int value, int oldValue, boolean looserWhenLarger, boolean zeroAllowed, IntConsumer setter) {
        if (value == 0 && !zeroAllowed) {
            refuse(R.string.duration_zero);
            return;
        }
        // Direction test, e.g. allowed unlocks 5 to 8 loosens when looserWhenLarger, and a
        // duration to lock 60 to 30 loosens when not; only an enabled rule is checked.
        if (usageRule.isEnabled() && (looserWhenLarger ? value > oldValue : value < oldValue) && refuseIfPrevented())
            return;
        // The setter is a method reference bound to usageRule when the handler ran, and usageRule
        // is not replaced in between.
        setter.accept(value);
        saveUsageRules();
    }

    //--breaks--

    public void onAutoBreakDurationSet(int hourOfDay, int minute) {
        // Duration handlers pass isDuration true, interval handlers false.
        setBreakValue(hourOfDay * 60 + minute, lockout.getAutoBreakDurationMin(), true, lockout::setAutoBreakDurationMin);
    }

    public void onAutoBreakIntervalSet(int hourOfDay, int minute) {
        setBreakValue(hourOfDay * 60 + minute, lockout.getAutoBreakIntervalMin(), false, lockout::setAutoBreakIntervalMin);
    }

    public void onAutoClockBreakDurationSet(int hourOfDay, int minute) {
        setBreakValue(hourOfDay * 60 + minute, lockout.getAutoClockBreakDurationMin(), true, lockout::setAutoClockBreakDurationMin);
    }

    public void onAutoClockBreakIntervalSet(int hourOfDay, int minute) {
        setBreakValue(hourOfDay * 60 + minute, lockout.getAutoClockBreakIntervalMin(), false, lockout::setAutoClockBreakIntervalMin);
    }

    public void onManualBreakDurationSet(int hourOfDay, int minute) {
        setBreakValue(hourOfDay * 60 + minute, lockout.getManualBreakDurationMin(), true, lockout::setManualBreakDurationMin);
    }

    public void onManualBreakIntervalSet(int hourOfDay, int minute) {
        setBreakValue(hourOfDay * 60 + minute, lockout.getManualBreakIntervalMin(), false, lockout::setManualBreakIntervalMin);
    }

    /**
     * Longer breaks and shorter intervals loosen a lockout with breaks.
     */
    private void setBreakValue(int minutes, int oldMinutes, boolean isDuration, IntConsumer setter) {
        // Zero is refused for durations and intervals alike.
        if (minutes == 0) {
            refuse(R.string.duration_zero);
            return;
        }
        // Checked only while breaks are on; e.g. a break from 10 to 15 minutes, or an interval
        // from 60 to 45, loosens.
        if (isOn() && lockout.hasBreaks() && (isDuration ? minutes > oldMinutes : minutes < oldMinutes) && refuseIfPrevented())
            return;
        setter.accept(minutes);
        saveLockouts();
    }

    /**
     * Sets the break mode chosen before warning 24.
     */
    public void toggleBreakModeRadio() {
        // Sets pendingBreakMode as the dialog last left it, with no check here.
        lockout.setBreakMode(pendingBreakMode);
        saveLockouts();
    }

    //--switching on and off--

    /**
     * Switches the lockout (and its rule) on once the permissions it needs are there and the
     * warnings about no blocked apps and about its length were answered; until then the switch
     * stays off and the next question is asked.
     */
    public void checkSwitchSilently(boolean lengthConfirmed, boolean noAppsConfirmed) {
        // The switch is forced off without firing its listener; only the switch-on branches redraw
        // it checked, through saveLockouts or saveUsageRules.
        updatingViews = true;
        switchEnabled.setChecked(false);
        updatingViews = false;
        // Permissions are asked first; the two flags let a caller skip a question already
        // answered.
        int permissionDialogId = getMissingPermissionDialogId();
        if (permissionDialogId != 0) {
            // Lets onActivityResult or onRequestPermissionsResult resume switching on after the
            // permission screen.
            enablingAwaitsPermission = true;
            Utils.showMessageDialog(this, permissionDialogId);
        } else if (!noAppsConfirmed && lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_BLOCK_APPS
                && lockout.getAppListToBlock().getListApps().isEmpty() && prefs.getBoolean("warnNoBlockedApps", true)) {
            Utils.showMessageDialog(this, 20);
        } else if (!lengthConfirmed && usageRule == null && lockout.getDurationMs() >= LONG_LOCKOUT_MS) {
            showDialog(WarningDialogFragment.newInstance(1, lockout.getDurationMs(), true, false, false, true, 0), "LockMeOut.WarningDialog1");
        } else if (usageRule != null) {
            // A usage-based lockout is switched on through its rule, leaving lockout's own flag as
            // it is; fresh times are generated before saving.
            usageRule.setEnabled(true);
            usageRule.generateFreshStartAndEndTimes(false);
            saveUsageRules();
        } else {
            lockout.setEnabled(true);
            lockout.generateFreshStartAndEndTimes(false);
            saveLockouts();
        }
    }

    private void turnOff() {
        // Turning off loosens, so it is checked first; a refused change redraws the switch on.
        if (refuseIfPrevented()) {
            updateRows();
        } else if (usageRule == null && lockout.getRepeat()) {
            updateRows();
            readPreventSettings();
            showDialog(WarningDialogFragment.newInstance(22, 0, false, false, Utils.isLockoutActive(lockout, dailyLocking), true, 0),
                    "LockMeOut.WarningDialog22");
        } else {
            uncheckSwitchSilently(false);
        }
    }

    /**
     * Switches the lockout off, or with onlyThisTime skips its current (or next) time and keeps it
     * on.
     */
    public void uncheckSwitchSilently(boolean onlyThisTime) {
        // A rule is only disabled; onlyThisTime has no effect on it.
        if (usageRule != null) {
            usageRule.setEnabled(false);
            saveUsageRules();
            return;
        }
        // Skipping keeps the lockout enabled and moves it to fresh times.
        if (onlyThisTime)
            lockout.generateFreshStartAndEndTimes(true);
        else
            lockout.setEnabled(false);
        saveLockouts();
    }

    public void deleteLockout() {
        // Both lists go into one commit so the lockout and its rule are removed together; remove
        // matches with equals, as indexOf does.
        lockouts.remove(lockout);
        prefsEditor.putString("lockoutPeriods", gson.toJson(lockouts));
        if (usageRule != null) {
            usageRules.remove(usageRule);
            prefsEditor.putString("listUsageRules", gson.toJson(usageRules));
        }
        prefsEditor.commit();
        finish();
    }

    //--paid exit and purchases--

    public void setPaidExitSku(String sku) {
        // A lower level loosens, e.g. with no SKU stored the level is 4 and choosing level 2 is
        // checked; a higher level is always accepted.
        if (isOn() && paidExitLevel(sku) < paidExitLevel(lockout.getPaidExitSku()) && refuseIfPrevented())
            return;
        lockout.setPaidExitSku(sku);
        saveLockouts();
    }

    /**
     * Pays to end this lockout now, at its paid-exit price.
     */
    public void launchPaidExit() {
        // Refused with a toast unless paid exit is allowed for this lockout.
        if (!lockout.getAllowPaidExit()) {
            refuse(R.string.paid_exit_not_allowed);
            return;
        }
        // Set before leaving so onResume rereads the lockout on return.
        hasPaidExit = true;
        Utils.startActivitySafely(this, new Intent(this, PaidExitActivity.class)
                .putExtra("lockoutUUIDToEnd", lockout.getUUID().toString()).putExtra("lockoutPaidExitSku", lockout.getPaidExitSku()));
    }

    public void launchPurchaseFlow(String productId) {
        Utils.startPurchaseFlow(billingManager, productDetailsList, productId);
    }

    //--passwords--

    public void setPassword(String password) {
        // Password and flag are written in one commit; updateRows then shows the switch from them.
        prefsEditor.putString("parola", password).putBoolean("passwordProtect", true).commit();
        updateRows();
    }

    public void clearPasswordProtect() {
        // Clearing writes both the flag and an empty password, so the switch shows off.
        prefsEditor.putBoolean("passwordProtect", false).putString("parola", "").commit();
        updateRows();
    }

    public void setUnlockPassword(String password) {
        prefsEditor.putString("parolaU", password).putBoolean("allowProhibitedChangesWithPassword", true).commit();
        updateRows();
    }

    /**
     * Clears the prohibited-changes password, and with it the uninstall protection that needs it.
     */
    public void resetProhibitedChanges() {
        prefsEditor.putBoolean("allowProhibitedChangesWithPassword", false).putString("parolaU", "")
                .putBoolean("passwordProtectUninstall", false).commit();
        updateRows();
    }

    //--lists of the list editors--

    public void saveAppListsJson(String appListsJson) {
        // Written as given; this screen itself never reads the key.
        prefsEditor.putString("jsonListAppLists", appListsJson).commit();
    }

    public void restoreLockoutPeriods(String lockoutsJson) {
        // After a list editor writes the lockouts back, the lists are read again so lockout points
        // into the new list; otherwise a later saveLockouts would write the old list over it.
        prefsEditor.putString("lockoutPeriods", lockoutsJson).commit();
        loadLockout();
        updateRows();
    }

    public void restoreUsageRules(String usageRulesJson) {
        // Same as restoreLockoutPeriods, for the rule list.
        prefsEditor.putString("listUsageRules", usageRulesJson).commit();
        loadLockout();
        updateRows();
    }

    public void saveWebsiteListsJson(String websiteListsJson) {
        prefsEditor.putString("jsonListWebsiteLists", websiteListsJson).commit();
    }

    public void saveLocationLists(String locationListsJson) {
        prefsEditor.putString("jsonListLocationLists", locationListsJson).commit();
    }

    //--places--

    public boolean hasLocationPermission() {
        // Either precision is enough to open the places editor.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The map editor of the blocked (1) or allowed (2) places, once the location permission is
     * there.
     */
    private void showPlacesDialog(int type) {
        if (hasLocationPermission()) {
            showDialog(ChooseLocationsDialog.newInstance(type, lockout.getUUID().toString()), "LockMeOut.ChooseLocationsDialog" + type);
        } else {
            // Remembered for onRequestPermissionsResult, which opens this type once either
            // permission is granted.
            pendingPlacesType = type;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
        }
    }

    /**
     * A location the places editor found: the rows tell whether it lies in one of the places.
     */
    public void onLocationFound(SimpleLocation location) {
        // Redraws so the places rows can say whether this fix lies in a place.
        currentLocation = location;
        updateRows();
    }

    //--permissions--

    /**
     * The warning that asks for the first permission the lockout needs and lacks, or 0: the
     * accessibility service to block apps or websites (2) or to watch apps for a rule (3), usage
     * access for such a rule (18), drawing over other apps for a lock-screen lockout (5), device
     * admin to lock the screen before Android 9 (21), background location for a location-specific
     * lockout (13), do-not-disturb access to turn it on or silence the ringer (21).
     */
    private int getMissingPermissionDialogId() {
        // Checks run in a fixed order and the first missing permission is returned, so a lockout
        // lacking several asks for them one call at a time.
        int mode = lockout.getAppLockoutMode();
        boolean watchesApps = usageRule != null && (usageRule.getType() == UsageRule.TYPE_SCREEN_ON_APPS
                || usageRule.getType() == UsageRule.TYPE_APP_LAUNCHES);
        boolean accessibility = Utils.isAccessibilityServiceEnabled(this);
        // Blocking through app lists or websites needs the accessibility service (2).
        if ((mode == Lockout.LOCKOUT_MODE_ALLOW_APPS || mode == Lockout.LOCKOUT_MODE_BLOCK_APPS || lockout.isBlockingWebsites()) && !accessibility)
            return 2;
        if (watchesApps && !accessibility)
            return 3;
        // Usage access is read through AppOpsManager, whose checkOpNoThrow returns a mode instead
        // of throwing.
        if (watchesApps && ((AppOpsManager) getSystemService(APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED)
            return 18;
        if (mode == Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN && !Settings.canDrawOverlays(this))
            return 5;
        if (lacksAdmin())
            return 21;
        // From Android 10 background location is a permission of its own; before it, fine location
        // is checked instead.
        if (lockout.isLocationSpecific() && ActivityCompat.checkSelfPermission(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return 13;
        // Shares id 21 with device admin; requestAdminPermission tells the two apart through
        // lacksAdmin.
        if ((lockout.getTurnOnDND() || lockout.getSilentRinger())
                && !((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted())
            return 21;
        return 0;
    }

    private boolean lacksAdmin() {
        // Only the lock-screen mode below Android 9 needs device admin.
        return lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN && Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                && !((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).isAdminActive(new ComponentName(this, AdminReceiver.class));
    }

    public void startPermissionRequest() {
        // Request code 3 here and 2 in requestAccessibilityPermission; onActivityResult maps each
        // code to a warning.
        Utils.openAccessibilitySettings(this, 3);
    }

    public void requestAccessibilityPermission() {
        Utils.openAccessibilitySettings(this, 2);
    }

    /**
     * The settings screen of warning 21: device admin when the lockout lacks it, otherwise
     * do-not-disturb access.
     */
    public void requestAdminPermission() {
        if (!lacksAdmin()) {
            // Both screens use request code 4, which onActivityResult maps to warning 21.
            Utils.startActivityForResultSafely(this, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 4);
            return;
        }
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explanation));
        Utils.startActivityForResultSafely(this, intent, 4);
    }

    public void requestOverlayPermission() {
        // The package: URI opens this app's own overlay setting.
        Utils.startActivityForResultSafely(this, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 5);
    }

    public void startSpecialPermissionRequest() {
        // Request code 6, mapped to warning 18 in onActivityResult.
        Utils.startActivityForResultSafely(this, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 6);
    }

    public void requestBackgroundLocationPermission() {
        // Request code 1 is the one onRequestPermissionsResult treats as the background-location
        // answer.
        ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * Back from a permission screen (codes 2 to 6; a declined warning reports code 2, 3 or 6 with
     * no data): switching on goes on once that permission was given.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Codes outside 2 to 6 belong to the superclass.
        if (requestCode < 2 || requestCode > 6) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The flag is cleared first so checkSwitchSilently can set it again for a next permission.
        boolean awaitingPermission = enablingAwaitsPermission;
        enablingAwaitsPermission = false;
        // Switching on goes on only when the warning tied to this code is no longer returned, e.g.
        // code 5 coming back while getMissingPermissionDialogId still gives 5 stops here;
        // otherwise the next question or the switch-on follows.
        if (awaitingPermission && getMissingPermissionDialogId() != PERMISSION_DIALOG_OF_REQUEST[requestCode])
            checkSwitchSilently(false, false);
    }

    /**
     * Without the location permission the lockout no longer depends on places; switching on goes
     * on either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 7 is the places request; with neither permission nothing opens.
        if (requestCode == 7 && hasLocationPermission())
            showPlacesDialog(pendingPlacesType);
        if (requestCode != 1)
            return;
        // An empty result, as when the request is interrupted, counts as denied, and so does any
        // single denied permission.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // Denied: the lockout stops being location-specific and is saved at once.
            lockout.setLocationSpecific(false);
            saveLockouts();
        }
        // Switching on resumes whether or not the permission was granted.
        if (enablingAwaitsPermission) {
            enablingAwaitsPermission = false;
            checkSwitchSilently(false, false);
        }
    }
}
