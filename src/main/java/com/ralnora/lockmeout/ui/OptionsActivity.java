/*
 * Shows and edits the app's monitoring, lockout-protection and password options, and saves each
 * change straight to a multi-process preference store through preferenceEditor. onCreate loads the
 * stored values into fields and attaches a click handler to each option. Before a setting is
 * loosened, the handler asks checkPreventChangesAll, checkLockoutsPrevent or
 * checkUsageRulesPrevent whether an active lockout, usage rule or time window forbids it, and
 * flips the checkbox back if so. onStart copies every option into a matching *LastValue field, so
 * an option that was already loose when the screen started, or was loosened while nothing forbade
 * it, can later change without being checked again. Billing uses a BillingManager that is created
 * in onStart and destroyed in onStop. Requests for device admin, accessibility and
 * notification-listener access are chained through onActivityResult.
 */
package com.ralnora.lockmeout.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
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
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;
import androidx.transition.TransitionManager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.ui.dialogs.ChooseResetPasswordPriceDialog;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionsActivity extends DialogHostActivity {

  /**
   * Also names the preference editor and the source that the content observer ignores, so one
   * value links this activity's writes to the observer's filter.
   */
  private final static String LOG_TAG = "LockMeOut.OptionsActivity";
  private CoordinatorLayout coordinatorLayout;
  private billing.BillingManager billingManager;
  private List<ProductDetails> productDetailsList;
  private Purchase purchase;
  /**
   * launchingExternalActivity is raised before a system settings screen opens. While it is set,
   * the recents receiver sends no GO_HOME and onStop keeps its session flags; onActivityResult
   * lowers it again.
   */
  public boolean billingUnlocked, launchingExternalActivity;
  /**
   * The two resetting flags mark which password a consumed reset purchase clears in
   * onConsumeFinished. backPressedFinish marks an exit through onBackPressed, so the receiver and
   * onStop do not remove the task a second time.
   */
  private boolean billingResponseReceived, resettingEntryPassword, resettingProhibitedChangesPassword, backPressedFinish;
  private SwitchCompat monitorUsageSwitch;
  private CheckBox showUsageNotificationCheckBox, excludeAppsCheckBox, preventChangesUsageCheckBox, preventChangesScheduledCheckBox, showEmergencyAllowanceCheckBox, allowPaidPasswordResetCheckBox, showPauseButtonCheckBox, notifyUsageLockoutCloseCheckBox, passwordProtectCheckBox, passwordProtectUninstallCheckBox, allowProhibitedChangesCheckBox, showDetectedAppCheckBox, hideFromRecentsCheckBox, removeBlockedAppsCheckBox, lockScreenWhenBlockingCheckBox, preventChangesTimeCheckBox;
  private View usageContainerView;
  /**
   * Raw lists deserialised from JSON preferences. usageRules and lockoutPeriods are reloaded
   * whenever the observer reports their keys. excludedApps is read once per onStart and used only
   * by canExcludeApps.
   */
  private List usageRules, lockoutPeriods, excludedApps;
  /**
   * Each *LastValue, and preventChangesScheduledAtStart, starts as the option's state at onStart.
   * Most are then relaxed to the looser value once a change was allowed without any restriction in
   * force, so repeat toggles in the same visit skip the guard.
   */
  private boolean monitorUsage, monitorUsageLastValue, excludeAppsLastValue, preventChangesDuringUsageEnforcement, preventChangesDuringUsageLastValue, preventChangesScheduled, preventChangesScheduledAtStart, allowPaidResetLastValue, removeBlockedAppsLastValue, showPauseButtonLastValue, passwordProtect, passwordProtectUninstallLastValue, allowProhibitedChangesWithPassword, allowProhibitedChangesLastValue, showProhibitedPasswordOnResume, hideFromRecents, hideFromRecentsLastValue, lockScreenWhenBlocking, lockScreenLastValue, showEmergencyLastValue, preventChangesDuringTime, preventChangesDuringTimeLastValue;
  public boolean usageBasedLockoutsEnabled, dailyLocking;
  /**
   * The check* hour and minute fields hold the prevent-changes window that is being enforced. They
   * are copied in onStart and moved only when the current time lies outside that window, so an
   * edit cannot shrink the window while it is in force.
   */
  private int preventChangesScheduledMinutesPrior, preventChangesPriorLastValue, emergencyAllowanceTimeSec, emergencyAllowanceLastValue, emergencyIntervalTimeMin, lastEmergencyIntervalMin, preventChangesStartHour, preventChangesStartMinute, preventChangesEndHour, preventChangesEndMinute, checkStartHour, checkStartMinute, checkEndHour, checkEndMinute;
  /**
   * The pending* values hold the clock time shown when a picker opened, so the time-set callbacks
   * can ignore a pick that did not change it.
   */
  private int resetPasswordLevel, resetLevelLastValue, pendingStartHour, pendingStartMinute, pendingEndHour, pendingEndMinute;
  private String entryPasswordSku, prohibitedChangesPasswordSku;
  private ComponentName adminComponent;
  private DevicePolicyManager devicePolicyManager;
  private PowerManager powerManager;
  /**
   * Kept as fields because the label updaters re-attach them every time their text is rebuilt.
   */
  private ClickableSpan changeTimeSpan, preventChangesStartSpan, preventChangesEndSpan, emergencyAllowanceSpan, emergencyIntervalSpan, resetPriceSpan, appsExcludedSpan;
  /**
   * The awaiting* flags record which permission stage is outstanding, so onActivityResult only
   * moves on to the next stage when it started the chain. programmaticUsageToggle lets
   * togglePreventChangesUsage skip the every-day-rule refusal. freshLaunch is true only for a
   * creation without saved state.
   */
  private boolean awaitingDeviceAdminResult, awaitingOverlayResult, awaitingUsageAccessResult, spannableJustClicked, programmaticUsageToggle, purchaseInProgress, freshLaunch;
  /**
   * A single store and editor serve the whole screen. The editor is created with LOG_TAG as its
   * name, which is also the first path segment the observer skips.
   */
  private PreferencesProvider.MultiProcessSharedPreferences preferenceStore;
  private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferenceEditor;
  private BroadcastReceiver stateReceiver;
  private ContentObserver usageSettingsObserver;

  // Entering "Options" Activity
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.logDebug(LOG_TAG, "onCreate");

    // A null bundle means a new creation rather than a recreation. onStart uses this so the
    // uninstall-password request from the starting intent is handled once.
    freshLaunch = (savedInstanceState == null);

    // Mirrored enter animations for right-to-left layouts. onPause applies the opposite pair when
    // the activity finishes.
    if (Utils.isRtlLayout())
      overridePendingTransition(2130772012, 2130772015);
    else
      overridePendingTransition(2130772013, 2130772014);

    setContentView(2131492893);
    setTitle(getString(2131886731));
    // The layout is drawn edge to edge, so applyWindowInsets has to pad the toolbar, root and
    // scroll view by hand.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    MaterialToolbar toolbar = findViewById(R.id.toolbar);
    devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    // The admin component used both for isDeviceAdminActive and for the add-admin request in
    // requestDeviceAdmin.
    adminComponent = new ComponentName(getApplicationContext(), AdminReceiver.class);
    powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
    coordinatorLayout = findViewById(R.id.baseLayout);
    monitorUsageSwitch = findViewById(R.id.switchView_monitorChildActivity_enableDisable);
    usageContainerView = findViewById(R.id.updateSettingsForm);
    showUsageNotificationCheckBox = findViewById(R.id.options_showUsageNotificationCheckBox);
    excludeAppsCheckBox = findViewById(R.id.options_excludeAppsCheckBox);
    preventChangesUsageCheckBox = findViewById(R.id.allowChangesExceptForFirstHalf);
    preventChangesScheduledCheckBox = findViewById(R.id.options_preventChanchesPriorToLockoutCheckBox);
    showEmergencyAllowanceCheckBox = findViewById(R.id.options_allowEmergencyAccess);
    allowPaidPasswordResetCheckBox = findViewById(R.id.allowPaidPasswordReset);
    showPauseButtonCheckBox = findViewById(R.id.options_showPauseIndefinitelyButtonCheckBox);
    notifyUsageLockoutCloseCheckBox = findViewById(R.id.options_notifyUsageLockoutCloseCheckBox);
    // The field names and view ids pair up differently on these three lines.
    // passwordProtectCheckBox is the view with the uninstall id, and
    // passwordProtectUninstallCheckBox is the one with the prohibited-changes id. Check the layout
    // before renaming anything here.
    passwordProtectCheckBox = findViewById(R.id.options_passwordProtectUninstallCheckBox);
    passwordProtectUninstallCheckBox = findViewById(R.id.options_disableProhibitedChangesCheckBox);
    allowProhibitedChangesCheckBox = findViewById(R.id.options_changeTimeOrTimeZoneCheckBox);
    showDetectedAppCheckBox = findViewById(R.id.options_showDetectedAppCheckBox);
    hideFromRecentsCheckBox = findViewById(R.id.options_hideFromRecentsCheckBox);
    removeBlockedAppsCheckBox = findViewById(R.id.options_removeBlockedAppsCheckBox);
    lockScreenWhenBlockingCheckBox = findViewById(R.id.options_lockScreenWhenBlockingCheckbox);
    preventChangesTimeCheckBox = findViewById(R.id.options_preventChangesTimeCheckBox);

    // Icons next to the settings.
    ImageView linkify1 = findViewById(R.id.options_notifyUsageLockoutCloseIconVersioned);
    ImageView linkify2 = findViewById(R.id.options_showPauseIndefinitelyButtonCheckBoxIcon);
    ImageView linkify3 = findViewById(R.id.options_preventChangesDuringTimeCheckBoxIcon);
    ImageView linkify4 = findViewById(R.id.options_lockScreenWhenBlockingCheckBoxIcon);
    ImageView linkify5 = findViewById(R.id.options_preventChangesTimeCheckBoxIcon);

    // Set up toolbar and insets
    setSupportActionBar(toolbar);
    // The listener re-applies padding on every inset change, for example after rotation or when
    // the navigation bar moves.
    ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, insets) -> applyWindowInsets(toolbar, nestedScrollView, view, insets));

    // Runs on the main looper, so the reloads below touch the fields on the UI thread, like every
    // other handler in this class.
    usageSettingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
      @Override
      public void onChange(boolean selfChange, @Nullable Uri uri) {
        // Reload lists whose preferences were changed by someone other than this activity.
        super.onChange(selfChange, uri);
        // The URI's first path segment names the writer and its second segment carries a JSON
        // array of changed keys. Changes written under LOG_TAG are skipped because this activity
        // already holds those values.
        if (uri != null && !uri.getPathSegments().get(0).equals(LOG_TAG)) {
          String newValue = uri.getPathSegments().get(1);
          Type listString = new TypeToken<List<String>>(){}.getType();
          // Gson yields null for an empty or absent payload. The fallback then produces an empty
          // list, so the loop does nothing.
          List<String> changesList = (List<String>) new Gson().fromJson(newValue, listString);
          if (changesList == null) changesList = new ArrayList<>();
          for (String key : changesList) {
            switch (key) {
              // Only these two keys are reloaded; any other changed key is ignored here.
              case "listUsageRules" -> loadUsageRules();
              case "lockoutPeriods" -> loadLockoutPeriods();
            }
          }
        }
      }
    };

    stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Returns early on a missing intent or action, so the switch below never sees null.
        if (intent == null) return; // Safe check.

        String action = intent.getAction();
        if (action == null) return; // Safe check.

        Bundle bundle = intent.getExtras();
        switch (action) {
          case "com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND" -> {
            Utils.logDebug(LOG_TAG, "Receiving intent that we should bind or unbind MonitorService");
            if (bundle != null) {
              // Binds or unbinds only while the activity is at least STARTED and not finishing.
              // This matches the binding in onStart and the unbinding in onStop, so a late
              // broadcast cannot bind a stopped screen.
              if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !isFinishing()) {
                if (bundle.getBoolean("running"))
                  bindMonitorService3(LOG_TAG);
                else
                  unbindMonitorService3();
              }
            }
          }
          case "com.ralnora.lockmeout.RECENT_APPS_SCREEN_DETECTED" -> {
            Utils.logDebug(LOG_TAG, "Receiving intent that DAS detected recent apps screen");
            // Utils.isDebugLogging is set true in onStart and false in onStop, so this branch runs
            // only while the screen is started and hiding from recents is on.
            if (hideFromRecents && Utils.isDebugLogging) {
              // Sends the app home only when the screen is on and the activity is not leaving on
              // purpose through a settings screen or the back button.
              if (powerManager.isScreenOn() && !launchingExternalActivity && !backPressedFinish)
                sendBroadcast(new Intent("com.ralnora.lockmeout.GO_HOME").setPackage(getPackageName()));
            }
          }
        }
      }
    };

    Handler handler = new Handler();
    final Runnable resetSpannableTask = new Runnable() {
      @Override
      public void run() {
        Utils.logDebug(LOG_TAG, "Resetting spannableJustClicked");
        spannableJustClicked = false;
      }
    };

    // Tapping the duration in the scheduled-prevention label opens a picker that shows the stored
    // minutes as hours and minutes.
    changeTimeSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        int timeCombinedMinutes = preventChangesScheduledMinutesPrior;
        // Remembered so onPreventChangesPriorSet can ignore a pick that matches the value that was
        // shown.
        lastSpannableMinutes = timeCombinedMinutes;
        int initialHour = 0;
        int initialMinute;
        // Splits the total into a picker value. For example, 90 minutes gives hour 1 and minute
        // 30, while 45 minutes stays hour 0, minute 45.
        if (timeCombinedMinutes >= 60) {
          initialHour = timeCombinedMinutes / 60;
          initialMinute = timeCombinedMinutes % 60;
        } else {
          initialMinute = timeCombinedMinutes;
        }
        // Picker id 14 routes the result to onPreventChangesPriorSet. It is always 24-hour because
        // the value is a duration, not a clock time.
        Utils.showTimePicker(OptionsActivity.this, 14, initialHour, initialMinute, true);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    preventChangesStartSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        // Copies the current start into the pending values so onPreventChangesStartTimeSet can
        // recognise an unchanged pick.
        pendingStartHour = preventChangesStartHour;
        pendingStartMinute = preventChangesStartMinute;
        // This is a clock time, so the picker follows the device's 12- or 24-hour setting.
        Utils.showTimePicker(OptionsActivity.this, 15, pendingStartHour, pendingStartMinute, DateFormat.is24HourFormat(OptionsActivity.this));
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    preventChangesEndSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        // Copies the current end into the pending values so onPreventChangesEndTimeSet can
        // recognise an unchanged pick.
        pendingEndHour = preventChangesEndHour;
        pendingEndMinute = preventChangesEndMinute;
        Utils.showTimePicker(OptionsActivity.this, 16, pendingEndHour, pendingEndMinute, DateFormat.is24HourFormat(OptionsActivity.this));
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    emergencyAllowanceSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        // Number picker id 3 is the only id that onEmergencyAllowanceChanged accepts. It starts at
        // the stored allowance in seconds.
        Utils.showNumberPicker(OptionsActivity.this, 3, emergencyAllowanceTimeSec);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    emergencyIntervalSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        // Uses the same hour and minute split as changeTimeSpan. For example, a stored 1440 gives
        // hour 24, minute 0.
        int timeCombinedMinutes = emergencyIntervalTimeMin;
        lastSpannableMinutes = timeCombinedMinutes;
        int initialHour = 0;
        int initialMinute;
        if (timeCombinedMinutes >= 60) {
          initialHour = timeCombinedMinutes / 60;
          initialMinute = timeCombinedMinutes % 60;
        } else {
          initialMinute = timeCombinedMinutes;
        }
        // Picker id 17 routes the chosen duration to onEmergencyIntervalSet.
        Utils.showTimePicker(OptionsActivity.this, 17, initialHour, initialMinute, true);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    resetPriceSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        // Opens the price-level chooser, which is filled from productDetailsList.
        showResetPasswordPriceDialog();
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    appsExcludedSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        // Notice 3 is also shown when exclusion is switched on with an empty exclusion list.
        Utils.showNotice(OptionsActivity.this, 3);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    ClickableSpan passwordSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        // Set-password kind 1 is the same kind used wherever the "parola" value is found empty.
        Utils.showSetPasswordDialog(OptionsActivity.this, 1);
      }
      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    ClickableSpan prohibitedSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        view.cancelPendingInputEvents();
        // If a "parolaU" password exists, the option was on at start and lockouts are not
        // disabled, the current password must be entered first with prompt 5. Otherwise a new
        // password can be set directly.
        if (!preferenceStore.getString("parolaU", "").isEmpty() && allowProhibitedChangesLastValue && !Utils.isLockoutsDisabled)
          Utils.showPasswordPrompt(OptionsActivity.this, 5);
        else
          Utils.showSetPasswordDialog(OptionsActivity.this, 2);
      }
      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };

    // Uses the application context, so the store does not keep this activity alive.
    preferenceStore = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
    preferenceEditor = preferenceStore.createEditor(LOG_TAG);
    // Registered with descendants enabled, so any path under the provider authority from the
    // string resource reaches onChange.
    getContentResolver().registerContentObserver(Uri.parse("content://" + getString(2131886553)), true, usageSettingsObserver);

    // Both lists are loaded before any handler can run, so the guards always have a list to read,
    // even if it is empty.
    loadLockoutPeriods();
    loadUsageRules();
    // Missing keys fall back to these defaults. For example, on first use prevention is scheduled
    // 30 minutes ahead, the emergency allowance is 30 seconds every 5 minutes, and the daily
    // window runs from 7:00 to 23:00.
    usageBasedLockoutsEnabled = preferenceStore.getBoolean("usageBasedLockoutsEnabled", true);
    dailyLocking = preferenceStore.getBoolean("dailyLocking", true);
    monitorUsage = preferenceStore.getBoolean("monitorUsage", true);
    preventChangesDuringUsageEnforcement = preferenceStore.getBoolean("preventChangesDuringUsageEnforcement", true);
    preventChangesScheduled = preferenceStore.getBoolean("preventChangesScheduled", true);
    preventChangesScheduledMinutesPrior = preferenceStore.getInt("preventChangesScheduledMinutesPrior", 30);
    emergencyAllowanceTimeSec = preferenceStore.getInt("emergencyAllowanceTimeSec", 30);
    emergencyIntervalTimeMin = preferenceStore.getInt("emergencyIntervalTimeMin", 5);
    preventChangesDuringTime = preferenceStore.getBoolean("preventChangesDuringTime", false);
    preventChangesStartHour = preferenceStore.getInt("preventChangesDuringTimeStartHour", 7);
    preventChangesStartMinute = preferenceStore.getInt("preventChangesDuringTimeStartMinute", 0);
    preventChangesEndHour = preferenceStore.getInt("preventChangesDuringTimeEndHour", 23);
    preventChangesEndMinute = preferenceStore.getInt("preventChangesDuringTimeEndMinute", 0);
    // passwordProtect is true only when the flag is stored and the "parola" value is non-empty.
    updatePasswordProtect();
    // allowProhibitedChangesWithPassword is true only when the flag is stored and the "parolaU"
    // value is non-empty.
    updateProhibitedChangesPassword();
    entryPasswordSku = preferenceStore.getString("skuResetEntryPassword", "remove_entry_password_1");
    prohibitedChangesPasswordSku = preferenceStore.getString("skuResetProhibitedChangesPassword", "remove_any_change_password_1");
    // Derived from the stored entry SKU. The default "remove_entry_password_1" gives level 1.
    resetPasswordLevel = skuToResetLevel(entryPasswordSku);
    lockScreenWhenBlocking = preferenceStore.getBoolean("lockScreenWhenBlocking", false);
    hideFromRecents = preferenceStore.getBoolean("hideFromRecents", false);
    // Initial unlock state, taken before billing answers. updatePurchaseState recomputes it once
    // product or purchase data arrives.
    billingUnlocked = Utils.isBillingUnlocked(this, false, false, false, preferenceStore, preferenceEditor);

    // setOnClickListeners
    showUsageNotificationCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean showUsageNotificationEnabled = showUsageNotificationCheckBox.isChecked();
        // Saved at once. This option has no guard because it only changes what is shown.
        preferenceEditor.putBoolean("showUsageNotification", showUsageNotificationEnabled).commit();
      }
    });

    notifyUsageLockoutCloseCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean allowWarning = notifyUsageLockoutCloseCheckBox.isChecked();
        preferenceEditor.putBoolean("notifyUsageLockoutClose", allowWarning).commit();
      }
    });

    notifyUsageLockoutCloseCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 58);
        return true;
      }
    });

    excludeAppsCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean shouldExcludeApps = excludeAppsCheckBox.isChecked();
        // If the flag is set, the toggle is undone so a tap on the label's span does not also
        // change the checkbox.
        if (spannableJustClicked) {
          Utils.logDebug(LOG_TAG, "Ignoring checkBox click because spannable text just clicked");
          excludeAppsCheckBox.setChecked(!shouldExcludeApps);
        } else {
          // Only screen-on-total rules can be affected by excluding apps, so only those rules are
          // checked.
          List<UsageRule> usageRulesFiltered = getScreenOnTotalUsageRules();

          // Turning exclusion on is refused, with a message, when it was off at start and a usage
          // rule forbids the change.
          if (shouldExcludeApps && !excludeAppsLastValue && checkUsageRulesPrevent(true, coordinatorLayout, usageRulesFiltered, preventChangesDuringUsageEnforcement, preventChangesScheduled)) {
            excludeAppsCheckBox.setChecked(false);
            return;
          } else if (shouldExcludeApps) if (!checkUsageRulesPrevent(false, coordinatorLayout, usageRulesFiltered, preventChangesDuringUsageEnforcement, preventChangesScheduled)) excludeAppsLastValue = true;

          if (shouldExcludeApps) {
            Type listAppListItem = new TypeToken<List<AppListItem>>(){}.getType();
            // Reads the current exclusion list. If it is empty, the picker notice opens so
            // enabling the option has some effect.
            List<AppListItem> currentExclusions = (List<AppListItem>) new Gson().fromJson(preferenceStore.getString("appsExcludedFromMonitoring", ""), listAppListItem);
            if (currentExclusions == null) currentExclusions = new ArrayList<>();
            if (currentExclusions.isEmpty()) Utils.showNotice(OptionsActivity.this, 3);
          }

          preferenceEditor.putBoolean("excludeAppsFromMonitoring", shouldExcludeApps).commit();
        }
      }
    });

    excludeAppsCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 55);
        return true;
      }
    });

    preventChangesScheduledCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean preventChangesScheduledNew = preventChangesScheduledCheckBox.isChecked();
        if (spannableJustClicked) {
          Utils.logDebug(LOG_TAG, "Ignoring checkBox click because spannable text just clicked");
          preventChangesScheduledCheckBox.setChecked(!preventChangesScheduledNew);
        } else {
          // Turning scheduled prevention off is guarded only when it was on at start. The check
          // shows a message and ignores both active lockouts and usage prevention.
          if (!preventChangesScheduledNew && preventChangesScheduledAtStart && checkPreventChangesAll(true, false, false)) {
            preventChangesScheduledCheckBox.setChecked(true);
            return;
          } else if (!preventChangesScheduledNew) if (!checkPreventChangesAll(false, false, false)) preventChangesScheduledAtStart = false;

          preventChangesScheduled = preventChangesScheduledNew;
          preferenceEditor.putBoolean("preventChangesScheduled", preventChangesScheduled).commit();
        }
      }
    });

    preventChangesScheduledCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 42);
        return true;
      }
    });

    preventChangesTimeCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean preventChangesDuringTimeNew = preventChangesTimeCheckBox.isChecked();
        // Turning time-window prevention off is refused while the current time is inside the
        // enforced check* window. The message offers the password action when one is available.
        if (!preventChangesDuringTimeNew && preventChangesDuringTimeLastValue)
          if (Utils.isInDailyWindowWithMessage(OptionsActivity.this, preventChangesDuringTime, true, coordinatorLayout,
              getString(2131886362), getPasswordClickListener(), checkStartHour, checkStartMinute, checkEndHour, checkEndMinute)) {
            preventChangesTimeCheckBox.setChecked(true);
            return;
          }

        // A silent check. Outside the window, the snapshot is cleared so later toggles are not
        // checked.
        if (!preventChangesDuringTimeNew)
          if (!Utils.isInDailyWindowWithMessage(OptionsActivity.this, preventChangesDuringTime, false, null,
              null, null, checkStartHour, checkStartMinute, checkEndHour, checkEndMinute))
            preventChangesDuringTimeLastValue = false;

        preventChangesDuringTime = preventChangesDuringTimeNew;
        preferenceEditor.putBoolean("preventChangesDuringTime", preventChangesDuringTime).commit();
      }
    });

    preventChangesTimeCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 44);
        return true;
      }
    });

    preventChangesUsageCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean preventChangesDuringUsageNew = preventChangesUsageCheckBox.isChecked();
        // Turning usage prevention on by hand is refused if any enabled rule repeats every day.
        // togglePreventChangesUsage skips this refusal by raising programmaticUsageToggle.
        if (preventChangesDuringUsageNew && !programmaticUsageToggle) {
          for (UsageRule rule : (List<UsageRule>) usageRules) {
            if (rule.isEnabled() && Utils.isRuleRepeatingEveryDay(rule)) {
              Utils.showMessageDialog(OptionsActivity.this, 9);
              preventChangesUsageCheckBox.setChecked(false);
              return;
            }
          }
        }

        // Turning usage prevention off is guarded only if it was on at start, and only against
        // usage rules, not lockouts.
        if (!preventChangesDuringUsageNew && preventChangesDuringUsageLastValue)
          if (checkUsageRulesPrevent(true, coordinatorLayout, usageRules, preventChangesDuringUsageEnforcement, preventChangesScheduled)) {
            preventChangesUsageCheckBox.setChecked(true);
            return;
          }

        if (!preventChangesDuringUsageNew)
          if (!checkUsageRulesPrevent(false, coordinatorLayout, usageRules, preventChangesDuringUsageEnforcement, preventChangesScheduled))
            preventChangesDuringUsageLastValue = false;

        // The field is updated before saving, and the checkUsageRulesPrevent gate reads it on the
        // next call.
        preventChangesDuringUsageEnforcement = preventChangesDuringUsageNew;
        preferenceEditor.putBoolean("preventChangesDuringUsageEnforcement", preventChangesDuringUsageEnforcement).commit();
      }
    });

    preventChangesUsageCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 43);
        return true;
      }
    });

    showEmergencyAllowanceCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean showEmergencyNew = showEmergencyAllowanceCheckBox.isChecked();
        if (spannableJustClicked) {
          Utils.logDebug(LOG_TAG, "Ignoring checkBox click because spannable text just clicked");
          showEmergencyAllowanceCheckBox.setChecked(!showEmergencyNew);
        } else {
          // Showing the emergency allowance loosens restrictions, so it is checked against
          // lockouts and usage rules when it was off at start.
          if (showEmergencyNew && !showEmergencyLastValue && checkPreventChangesAll(true, true, preventChangesDuringUsageEnforcement)) {
            showEmergencyAllowanceCheckBox.setChecked(false);
            return;
          } else if (showEmergencyNew) if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement)) showEmergencyLastValue = true;

          preferenceEditor.putBoolean("showEmergencyAllowance", showEmergencyNew).commit();
        }
      }
    });

    showEmergencyAllowanceCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 52);
        return true;
      }
    });

    allowPaidPasswordResetCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean allowPaidResetNew = allowPaidPasswordResetCheckBox.isChecked();
        if (spannableJustClicked) {
          Utils.logDebug(LOG_TAG, "Ignoring checkBox click because spannable text just clicked");
          allowPaidPasswordResetCheckBox.setChecked(!allowPaidResetNew);
        } else {
          // Anti-bypass counts as active only when uninstall protection was on at start, is still
          // checked, and lockouts are not disabled.
          boolean antiBypassActive = passwordProtectUninstallLastValue && passwordProtectUninstallCheckBox.isChecked() && !Utils.isLockoutsDisabled;
          // The guard applies only while the prohibited-changes password option is on, both at
          // start and now, and paid reset was off at start.
          if (allowPaidResetNew && allowProhibitedChangesLastValue && allowProhibitedChangesCheckBox.isChecked() && !allowPaidResetLastValue)
            if (checkPreventChangesAll(true, true, preventChangesDuringUsageEnforcement) || antiBypassActive) {
              allowPaidPasswordResetCheckBox.setChecked(false);
              // If the change is refused only because of anti-bypass, prompt 6 asks for the
              // password. If a lockout or rule also forbids it, only the earlier message is shown.
              if (antiBypassActive)
                if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement))
                  Utils.showPasswordPrompt(OptionsActivity.this, 6);
              return;
            }

          if (allowPaidResetNew)
            if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement))
              allowPaidResetLastValue = true;

          preferenceEditor.putBoolean("allowPaidPasswordReset", allowPaidResetNew).commit();
        }
      }
    });

    allowPaidPasswordResetCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 53);
        return true;
      }
    });

    showPauseButtonCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean showPauseButtonNew = showPauseButtonCheckBox.isChecked();

        // Showing the pause button is guarded only against usage rules, and only when it was
        // hidden at start.
        if (showPauseButtonNew && !showPauseButtonLastValue)
          if (checkUsageRulesPrevent(true, coordinatorLayout, usageRules, preventChangesDuringUsageEnforcement, preventChangesScheduled)) {
            showPauseButtonCheckBox.setChecked(false);
            return;
          }

        if (showPauseButtonNew)
          if (!checkUsageRulesPrevent(false, coordinatorLayout, usageRules, preventChangesDuringUsageEnforcement, preventChangesScheduled))
            showPauseButtonLastValue = true;

        preferenceEditor.putBoolean("showPauseUsageNotificationButton", showPauseButtonNew).commit();
      }
    });

    showPauseButtonCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 51);
        return true;
      }
    });

    passwordProtectCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean passwordProtectNew = passwordProtectCheckBox.isChecked();
        if (spannableJustClicked) {
          Utils.logDebug(LOG_TAG, "Ignoring checkBox click because spannable text just clicked");
          passwordProtectCheckBox.setChecked(!passwordProtectNew);
        } else {
          if (passwordProtectNew) {
            // Raised so that onResume does not show the entry-password prompt for a password the
            // user is setting now.
            Utils.isPurchasePending = true;
            if (preferenceStore.getString("parola", "").isEmpty())
              Utils.showSetPasswordDialog(OptionsActivity.this, 1);
          } else
            preferenceEditor.putString("parola", "");

          passwordProtect = passwordProtectNew;
          preferenceEditor.putBoolean("passwordProtect", passwordProtect);
          // One commit saves the flag and, when protection is switched off, the blanked password
          // together.
          preferenceEditor.commit();
        }
      }
    });

    passwordProtectCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 47);
        return true;
      }
    });

    passwordProtectUninstallCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean passwordProtectUninstallNew = passwordProtectUninstallCheckBox.isChecked();
        if (passwordProtectUninstallNew) {
          // The feature needs the unlock purchase. The box is unticked and the product dialog
          // opens, using whatever product details have arrived so far.
          if (!billingUnlocked) {
            // Feature requires a purchase.
            passwordProtectUninstallCheckBox.setChecked(false);
            Utils.showProductDialog(OptionsActivity.this, OptionsActivity.this, productDetailsList);
            return;
          } else {
            // Requires accessibility, device admin, and a notification listener on versions that
            // support notification channels. If any is missing, message 11 is shown and nothing is
            // saved.
            if (!Utils.isAccessibilityServiceEnabled(OptionsActivity.this) ||
                !isDeviceAdminActive() ||
                (Utils.supportsNotificationChannels(OptionsActivity.this) && !Utils.isNotificationListenerEnabled(OptionsActivity.this))) {
              // Required permissions are missing.
              Utils.showMessageDialog(OptionsActivity.this, 11);
              return;
            } else {
              // Uninstall protection depends on the prohibited-changes password, so that option is
              // switched on and saved here as well. A password is requested if none exists.
              if (!allowProhibitedChangesCheckBox.isChecked()) {
                // Automatically enable prohibited changes password, if it isn't enabled.
                allowProhibitedChangesWithPassword = true;
                allowProhibitedChangesCheckBox.setChecked(true);
                preferenceEditor.putBoolean("allowProhibitedChangesWithPassword", true).commit();
                if (preferenceStore.getString("parolaU", "").isEmpty())
                  Utils.showSetPasswordDialog(OptionsActivity.this, 2);
              }
            }
          }
        } else {
          // While it was on at start and lockouts are not disabled, switching it off needs
          // password prompt 2. The box stays ticked until that prompt's flow changes it.
          if (passwordProtectUninstallLastValue && !Utils.isLockoutsDisabled) {
            Utils.showPasswordPrompt(OptionsActivity.this, 2);
            passwordProtectUninstallCheckBox.setChecked(true);
            return;
          }
        }

        preferenceEditor.putBoolean("passwordProtectUninstall", passwordProtectUninstallNew).commit();
      }
    });

    passwordProtectUninstallCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 45);
        return true;
      }
    });

    allowProhibitedChangesCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean allowProhibitedChangesNew = allowProhibitedChangesCheckBox.isChecked();
        if (spannableJustClicked) {
          Utils.logDebug(LOG_TAG, "Ignoring checkBox click because spannable text just clicked");
          allowProhibitedChangesCheckBox.setChecked(!allowProhibitedChangesNew);
        } else {
          if (allowProhibitedChangesNew) {
            // Enabling is checked against lockouts and rules only when the option was off at
            // start.
            if (!allowProhibitedChangesLastValue) {
              if (checkPreventChangesAll(true, true, preventChangesDuringUsageEnforcement)) {
                allowProhibitedChangesCheckBox.setChecked(false);
                return;
              }
            }
            // Marked before the password is set, so unticking and reticking during this visit
            // skips the check.
            allowProhibitedChangesLastValue = true;
            if (preferenceStore.getString("parolaU", "").isEmpty())
              Utils.showSetPasswordDialog(OptionsActivity.this, 2);
            allowProhibitedChangesWithPassword = true;
            preferenceEditor.putBoolean("allowProhibitedChangesWithPassword", true).commit();
          } else if (!Utils.isLockoutsDisabled) {
            // Disabling needs password prompt 3 unless lockouts are already disabled. In that case
            // the password and flag are cleared straight away.
            Utils.showPasswordPrompt(OptionsActivity.this, 3);
            allowProhibitedChangesCheckBox.setChecked(true);
          } else
            clearProhibitedChangesPassword();
        }
      }
    });

    allowProhibitedChangesCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 46);
        return true;
      }
    });

    showDetectedAppCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean showDetectedAppNew = showDetectedAppCheckBox.isChecked();
        // Showing the detected app depends on the accessibility service. Without it, message 2 is
        // shown and the box is unticked.
        if (showDetectedAppNew && !Utils.isAccessibilityServiceEnabled(OptionsActivity.this)) {
          Utils.showMessageDialog(OptionsActivity.this, 2);
          showDetectedAppCheckBox.setChecked(false);
        } else {
          preferenceEditor.putBoolean("showDetectedApp", showDetectedAppNew).commit();
        }
      }
    });

    showDetectedAppCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 56);
        return true;
      }
    });

    removeBlockedAppsCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean removeBlockedAppsNew = removeBlockedAppsCheckBox.isChecked();
        // Only lockouts are checked here, including active ones; usage rules do not block this
        // option.
        if (!removeBlockedAppsNew && removeBlockedAppsLastValue && checkLockoutsPrevent(true, true)) {
          removeBlockedAppsCheckBox.setChecked(true);
          return;
        }
        if (!removeBlockedAppsNew) if (!checkLockoutsPrevent(false, true)) removeBlockedAppsLastValue = false;
        preferenceEditor.putBoolean("removeBlockedAppsFromRecents", removeBlockedAppsNew).commit();
      }
    });

    removeBlockedAppsCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 50);
        return true;
      }
    });

    hideFromRecentsCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Uses the same anti-bypass condition as the paid-reset handler: protection on at start,
        // still ticked, and lockouts not disabled.
        boolean antiBypassActive = passwordProtectUninstallLastValue && passwordProtectUninstallCheckBox.isChecked() && !Utils.isLockoutsDisabled;
        boolean hideFromRecentsNew = hideFromRecentsCheckBox.isChecked();
        if (!hideFromRecentsNew && hideFromRecentsLastValue) {
          if (checkPreventChangesAll(true, true, preventChangesDuringUsageEnforcement) || antiBypassActive) {
            // Prompt 4 asks for the password only when anti-bypass is the sole reason for the
            // refusal.
            if (antiBypassActive) if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement)) Utils.showPasswordPrompt(OptionsActivity.this, 4);
            hideFromRecentsCheckBox.setChecked(true);
            return;
          }
        }

        // The snapshot is cleared only after a silent check finds nothing in force.
        if (!hideFromRecentsNew) if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement)) hideFromRecentsLastValue = false;

        hideFromRecents = hideFromRecentsNew;
        preferenceEditor.putBoolean("hideFromRecents", hideFromRecents).commit();
      }
    });

    hideFromRecentsCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 48);
        return true;
      }
    });

    lockScreenWhenBlockingCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        boolean lockScreenNew = lockScreenWhenBlockingCheckBox.isChecked();
        // Unlike the other handlers, this anti-bypass test looks only at the current uninstall
        // checkbox, not at its state at start.
        boolean antiBypassActive = passwordProtectUninstallCheckBox.isChecked() && !Utils.isLockoutsDisabled;

        if (!lockScreenNew && lockScreenLastValue)
          if (checkPreventChangesAll(true, true, preventChangesDuringUsageEnforcement) || antiBypassActive) {
            if (passwordProtectUninstallCheckBox.isChecked())
              if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement))
                Utils.showPasswordPrompt(OptionsActivity.this, 7);
            lockScreenWhenBlockingCheckBox.setChecked(true);
            return;
          }

        // The snapshot is kept while uninstall protection is ticked, so every later untick goes
        // through the guard again.
        if (!lockScreenNew && !passwordProtectUninstallCheckBox.isChecked())
          if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement))
            lockScreenLastValue = false;

        // Below Android P, locking the screen needs device admin. Message 17 is shown, but the
        // choice is still saved.
        if (lockScreenNew && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
          if (!isDeviceAdminActive())
            Utils.showMessageDialog(OptionsActivity.this, 17);

        lockScreenWhenBlocking = lockScreenNew;
        preferenceEditor.putBoolean("lockScreenWhenBlocking", lockScreenWhenBlocking).commit();
      }
    });

    lockScreenWhenBlockingCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 49);
        return true;
      }
    });

    // Tapping the icon opens the app's notification settings
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      linkify1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opening the system notification settings counts as a protected change while uninstall
          // protection is on and lockouts are not disabled.
          if (passwordProtectUninstallCheckBox.isChecked() && !Utils.isLockoutsDisabled)
            Utils.showPasswordPrompt(OptionsActivity.this, 2);
          else
            Utils.startActivitySafely(OptionsActivity.this, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        }
      });
    } else
      linkify1.setVisibility(View.GONE);

    // Tapping the linkify icon opens a help dialog
    linkify2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 51);
      }
    });

    // Tapping the linkify icon opens a help dialog
    linkify3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 54);
      }
    });

    // Tapping the linkify icon opens a help dialog
    linkify4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 41);
      }
    });

    // Tapping the linkify icon opens a help dialog
    linkify5.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.showHelpDialog(OptionsActivity.this, 57);
      }
    });

    // Set before the listener is attached, so restoring the saved state does not run the handler.
    monitorUsageSwitch.setChecked(monitorUsage);

    monitorUsageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean enableService) {

        // Monitoring needs the accessibility service. Without it, message 2 is shown and the
        // switch goes back off.
        if (enableService && !Utils.isAccessibilityServiceEnabled(OptionsActivity.this)) { // Check for accessibility service
          Utils.showMessageDialog(OptionsActivity.this, 2);
          monitorUsageSwitch.setChecked(false);
          return;
        }

        // Switching monitoring off is guarded only when it was on at start. Usage-based lockouts
        // are checked first, then usage rules.
        if (!enableService && monitorUsageLastValue) { // Block disable if there are usage rules or active lockouts.
          // From all lockouts active now, only the usage-based ones are kept, because turning
          // monitoring off affects only those.
          List<Lockout> lockouts = Utils.getActiveLockoutsAll(lockoutPeriods, dailyLocking);
          List<Lockout> usageLockouts = new ArrayList<>();
          for (Lockout lockout : lockouts) {
            if (lockout.getType() == Lockout.TYPE_USAGE_BASED) usageLockouts.add(lockout);
          }
          // Passes true for checking active lockouts, plus every prevention setting, so scheduled
          // and time-window rules also apply to this switch.
          if (Utils.isChangePreventedByLockouts(OptionsActivity.this, true, coordinatorLayout, getString(2131886362),
              getPasswordClickListener(), usageLockouts, dailyLocking, true, preventChangesScheduled,
              preventChangesScheduledMinutesPrior, preventChangesDuringTime, preventChangesStartHour,
              preventChangesStartMinute, preventChangesEndHour, preventChangesEndMinute, allowProhibitedChangesWithPassword)) {
            monitorUsageSwitch.setChecked(true);
            return;
          }

          if (checkUsageRulesPrevent(true, coordinatorLayout, usageRules, preventChangesDuringUsageEnforcement, preventChangesScheduled)) {
            monitorUsageSwitch.setChecked(true);
            return;
          }

        } else if (!enableService) {
          // A silent check. If nothing forbids the change, the snapshot is cleared so the switch
          // can go on and off freely.
          if (!checkUsageRulesPrevent(false, coordinatorLayout, usageRules, preventChangesDuringUsageEnforcement, preventChangesScheduled))
            monitorUsageLastValue = false;
        }

        monitorUsage = enableService;

        preferenceEditor.putBoolean("monitorUsage", monitorUsage).commit();

        // The service is asked to recompute lockout times because the extra is false.
        if (monitorUsage) // Start the service.
          startService(new Intent(getApplicationContext(), MonitorService.class)
              .putExtra("lockoutTimesAlreadyUpdated", false));

        // Animates the form appearing or disappearing with the switch.
        TransitionManager.beginDelayedTransition(coordinatorLayout);
        usageContainerView.setVisibility(monitorUsage ? View.VISIBLE : View.GONE);
        // The usage-based lockouts preference follows the switch only when it was true when
        // loaded. Once it is stored false it stays false here.
        if (usageBasedLockoutsEnabled)
          preferenceEditor.putBoolean("usageBasedLockoutsEnabled", monitorUsage).commit();
      }
    });

    // Show or hide usage notification setting based on API level.
    String release = Build.VERSION.RELEASE;
    // The usage notification option is hidden from Android O on, and also on releases 4.4.1 and
    // 4.4.2.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || release.equals("4.4.1") || release.equals("4.4.2"))
      showUsageNotificationCheckBox.setVisibility(View.GONE);
    else
      showUsageNotificationCheckBox.setChecked(preferenceStore.getBoolean("showUsageNotification", true));

    // setChecked does not trigger the OnClickListeners attached above, so restoring these states
    // runs no guards and saves nothing.
    notifyUsageLockoutCloseCheckBox.setChecked(preferenceStore.getBoolean("notifyUsageLockoutClose", true));
    excludeAppsCheckBox.setChecked(preferenceStore.getBoolean("excludeAppsFromMonitoring", false));
    preventChangesScheduledCheckBox.setChecked(preventChangesScheduled);
    preventChangesUsageCheckBox.setChecked(preventChangesDuringUsageEnforcement);
    showEmergencyAllowanceCheckBox.setChecked(preferenceStore.getBoolean("showEmergencyAllowance", false));
    allowPaidPasswordResetCheckBox.setChecked(preferenceStore.getBoolean("allowPaidPasswordReset", true));
    showPauseButtonCheckBox.setChecked(preferenceStore.getBoolean("showPauseUsageNotificationButton", false));
    passwordProtectCheckBox.setChecked(passwordProtect);
    allowProhibitedChangesCheckBox.setChecked(allowProhibitedChangesWithPassword);
    showDetectedAppCheckBox.setChecked(preferenceStore.getBoolean("showDetectedApp", false));
    hideFromRecentsCheckBox.setChecked(hideFromRecents);
    // Remove blocked apps from Recents setting is only available for Android Pie and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      removeBlockedAppsCheckBox.setChecked(preferenceStore.getBoolean("removeBlockedAppsFromRecents", false));
    else
      removeBlockedAppsCheckBox.setVisibility(View.GONE);
    lockScreenWhenBlockingCheckBox.setChecked(lockScreenWhenBlocking);
    preventChangesTimeCheckBox.setChecked(preventChangesDuringTime);

    // Labels are built after the checkboxes are restored, because the clickable text is set on
    // those same views.
    updateExcludedAppsLabel();
    Utils.setClickableText(passwordProtectCheckBox, getString(2131886172), getString(2131886629), passwordSpan, true);
    Utils.setClickableText(allowProhibitedChangesCheckBox, getString(2131886149), getString(2131886629), prohibitedSpan, true);

    updatePreventChangesPriorLabel();
    updatePreventChangesTimeLabel();
    updateEmergencyLabels();
    // The box shows as ticked only when billing is unlocked and the preference is set.
    updateUninstallCheckBox();

    usageContainerView.setVisibility(monitorUsage ? View.VISIBLE : View.GONE);

    // Register state broadcast receiver.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND");
    // The recent-apps broadcast is listened to only from Android S.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      filter.addAction("com.ralnora.lockmeout.RECENT_APPS_SCREEN_DETECTED");
    // From Android 13 a runtime receiver must declare whether it is exported. It is registered as
    // not exported, and the app's own broadcasts name the package.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(stateReceiver, filter);

    // If prohibited changes password is enabled but missing, prompt user to set it.
    if (preferenceStore.getBoolean("allowProhibitedChangesWithPassword", false) && preferenceStore.getString("parolaU", "").isEmpty()) {
      if (!listShownDialogTags.contains("LockMeOut.EnterPasswordDialog5")) {
        Utils.logDebug(LOG_TAG, "Prohibited changes password enabled but empty, asking to set prohibited changes password!");
        Utils.showSetPasswordDialog(OptionsActivity.this, 2);
      }
    }
  }

  @Override
  public void onBackPressed() {
    Utils.logDebug(LOG_TAG, "onBackPressed");
    // When the screen is hidden from recents and is the root of its task, the whole task is
    // removed instead of just this activity.
    if (!hideFromRecents || !isTaskRoot()) {
      super.onBackPressed();
    } else {
      // Hidden from recents and this is the task root, so finish and remove the task.
      backPressedFinish = true;
      finishAndRemoveTask();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No menu is created while the activity is finishing.
    if (isFinishing()) return false;

    getMenuInflater().inflate(2131623938, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Utils.logDebug(LOG_TAG, "onDestroy");
    // Matches the registration in onCreate. Both are tied to the create/destroy lifetime, not
    // start/stop.
    unregisterReceiver(stateReceiver);
    getContentResolver().unregisterContentObserver(usageSettingsObserver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      Intent upIntent = NavUtils.getParentActivityIntent(this);
      // With no parent declared, the up action is left unhandled.
      if (upIntent == null) return false;

      // Builds a new back stack when this is the task root or the system says the task must be
      // recreated.
      if (isTaskRoot() || NavUtils.shouldUpRecreateTask(this, upIntent)) {
        // This activity is NOT part of this app's task; create a new task.
        try {
          TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        } catch (ActivityNotFoundException ignored) {
          // Go to settings.
          Utils.logError(LOG_TAG, "Activity not found when trying to recreate stack!");
          // If the parent stack cannot be started, SettingsActivity opens instead and this screen
          // closes.
          Intent settingsIntent = new Intent(OptionsActivity.this, SettingsActivity.class);
          Utils.startActivitySafely(OptionsActivity.this, settingsIntent);
          finish();
        }
      } else
        // This activity is part of this app's task; use normal navigation
        NavUtils.navigateUpTo(this, upIntent);

      return true;

    } else if (id == R.id.action_buy) {
      // The buy action opens the same product dialog used by the uninstall-protection checkbox.
      Utils.showProductDialog(this, this, productDetailsList);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (isFinishing()) return false;

    MenuItem item = menu.findItem(R.id.action_buy);
    // The buy action is shown only while billing is locked. updatePurchaseState refreshes the menu
    // when that changes.
    item.setVisible(!billingUnlocked);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Utils.logDebug(LOG_TAG, "onStart");

    // Raised only while the screen is started and lowered in onStop. The recents receiver reads
    // this flag.
    Utils.isDebugLogging = true;

    // A new billing connection is made on each start, and onStop destroys it.
    setupBilling();
    // Takes the start-of-visit snapshot that every loosening guard compares against. These
    // checkbox values come from the restored states set in onCreate.
    monitorUsageLastValue = monitorUsage;
    preventChangesPriorLastValue = preventChangesScheduledMinutesPrior;
    emergencyAllowanceLastValue = emergencyAllowanceTimeSec;
    lastEmergencyIntervalMin = emergencyIntervalTimeMin;
    resetLevelLastValue = resetPasswordLevel;

    Type listAppListItem = new TypeToken<List<AppListItem>>(){}.getType();
    // The exclusion list as it stands at the start of this visit, used by canExcludeApps to tell
    // whether new apps are being added.
    excludedApps = (List) new Gson().fromJson(preferenceStore.getString("appsExcludedFromMonitoring", ""), listAppListItem);
    if (excludedApps == null) excludedApps = new ArrayList<>();
    hideFromRecentsLastValue = hideFromRecentsCheckBox.isChecked();
    removeBlockedAppsLastValue = removeBlockedAppsCheckBox.isChecked();
    preventChangesScheduledAtStart = preventChangesScheduledCheckBox.isChecked();
    preventChangesDuringUsageLastValue = preventChangesUsageCheckBox.isChecked();
    showEmergencyLastValue = showEmergencyAllowanceCheckBox.isChecked();
    allowPaidResetLastValue = allowPaidPasswordResetCheckBox.isChecked();
    showPauseButtonLastValue = showPauseButtonCheckBox.isChecked();
    excludeAppsLastValue = excludeAppsCheckBox.isChecked();
    allowProhibitedChangesLastValue = allowProhibitedChangesCheckBox.isChecked();
    passwordProtectUninstallLastValue = passwordProtectUninstallCheckBox.isChecked();
    lockScreenLastValue = lockScreenWhenBlockingCheckBox.isChecked();
    preventChangesDuringTimeLastValue = preventChangesDuringTime;
    // The enforced window starts as the stored window and then moves only as the time-set
    // callbacks allow.
    checkStartHour = preventChangesStartHour;
    checkStartMinute = preventChangesStartMinute;
    checkEndHour = preventChangesEndHour;
    checkEndMinute = preventChangesEndMinute;

    // The service is bound when monitoring is on or any lockout is active now.
    if (monitorUsage || !Utils.getActiveLockoutsAll(lockoutPeriods, dailyLocking).isEmpty())
      bindMonitorService3(LOG_TAG);

    // Started with a request to enter the uninstall password.
    final Intent startingIntent = getIntent();
    // The uninstall-password request is handled only on a new creation that was not reopened from
    // recents. Blanking the action afterwards stops it from being handled again.
    if (startingIntent != null && freshLaunch && (startingIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
      String action = startingIntent.getAction();
      if (action != null && action.equals("com.ralnora.lockmeout.requestUninstallPassword")) {
        Utils.showPasswordPrompt(OptionsActivity.this, 2);
        startingIntent.setAction("");
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Utils.logDebug(LOG_TAG, "onResume");

    // Set by enablePasswordProtectUninstall after returning from a permission screen. The dialog
    // is deferred until the activity is resumed.
    if (showProhibitedPasswordOnResume) {
      Utils.showSetPasswordDialog(OptionsActivity.this, 2);
      showProhibitedPasswordOnResume = false;
    }

    // Rechecked on every resume because a password may have been set or reset while the screen was
    // in the background.
    updatePasswordProtect();
    if (passwordProtect) {
      boolean promptShowingNow = listShownDialogTags.contains("LockMeOut.EnterPasswordDialog1");
      // Shows the entry prompt unless a purchase or password change is pending or it is already
      // showing. While one is pending, a prompt that is already open is closed.
      if (!Utils.isPurchasePending && !promptShowingNow) {
        Utils.showPasswordPrompt(OptionsActivity.this, 1);
      } else if (Utils.isPurchasePending && promptShowingNow)
        dismissDialog("LockMeOut.EnterPasswordDialog1");
    }

    // Cleared on each resume so that only a purchase launched after this point keeps onStop from
    // resetting the flags.
    purchaseInProgress = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    Utils.logDebug(LOG_TAG, "onPause");
    if (isFinishing()) {
      // Plays the reverse of the enter animation, chosen for the layout direction.
      if (Utils.isRtlLayout())
        overridePendingTransition(2130772013, 2130772014);
      else
        overridePendingTransition(2130772012, 2130772015);
    }
  }

  @Override
  protected void onStop() {
    Utils.logDebug(LOG_TAG, "onStop");
    unbindMonitorService3();

    // Ends the billing connection opened in onStart. setupBilling replaces the manager on the next
    // start.
    if (billingManager != null) billingManager.destroy();

    Utils.isDebugLogging = false;

    // If any of these flags is set, or the activity is only being recreated, the session flags and
    // the task are left unchanged.
    boolean isGoingToReEnter = Utils.isFreeVersion || Utils.isMapsSupported || Utils.isPremiumUnlocked || Utils.isTrialActive || isChangingConfigurations();

    // When the screen is left by other means than a settings screen or a purchase, the temporary
    // flags are reset. These include isLockoutsDisabled, which a paid reset may have raised.
    if (!isGoingToReEnter && !launchingExternalActivity && !purchaseInProgress) {
      Utils.isPurchasePending = false;
      Utils.isLockoutsDisabled = false;
      Utils.isClockLockoutsIgnored = false;
      Utils.isUsageRulesDisabled = false;

      // If hidden from recents and the screen is on, the task is removed directly when this is its
      // root. Otherwise a broadcast asks for the task to be removed.
      if (hideFromRecents && powerManager.isScreenOn() && !backPressedFinish) {
        if (isTaskRoot())
          finishAndRemoveTask();
        else
          sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK").setPackage(getPackageName()));
      }
    }

    super.onStop();
  }

  // Request the next missing permission.
  public void onPermissionCheck() {
    // Asks for the first missing permission in the order device admin, accessibility, notification
    // listener. onActivityResult then chains on to the next missing one.
    if (!isDeviceAdminActive()) {
      // Stage 1: Request device admin permission
      awaitingDeviceAdminResult = true;
      requestDeviceAdmin();
    } else if (!Utils.isAccessibilityServiceEnabled(this)) {
      // Stage 2: Request accessibility permission
      awaitingOverlayResult = true;
      requestOverlayPermission();
    } else if (Utils.supportsNotificationChannels(this) && !Utils.isNotificationListenerEnabled(this)) {
      // Stage 3: Request notification listener permission
      awaitingUsageAccessResult = true;
      requestUsageAccessPermission();
    }
  }

  private boolean isDeviceAdminActive() {
    return devicePolicyManager.isAdminActive(adminComponent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Utils.logDebug(LOG_TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
    // Every result returns here, so the external-launch marker is always cleared first.
    launchingExternalActivity = false;

    switch (requestCode) {
      case 1:
        // Stage 1: Request device admin returned
        if (isDeviceAdminActive()) {
          if (awaitingDeviceAdminResult) {
            if (!Utils.isAccessibilityServiceEnabled(this)) {
              // Skip to stage 2: Request accessibility permission
              awaitingOverlayResult = true;
              requestOverlayPermission();
            } else if (Utils.supportsNotificationChannels(this) && !Utils.isNotificationListenerEnabled(this)) {
              // Skip to stage 3: Request notification listener permission
              awaitingUsageAccessResult = true;
              requestUsageAccessPermission();
            } else {
              enablePasswordProtectUninstall();
            }
          }
        } else { // If the user denied device admin, disable lock screen if enabled and reset password protect uninstall.
          // If it's on, turn off password protect on uninstall, since it won't work.
          if (passwordProtectUninstallCheckBox.isChecked())
            clearUninstallPassword();
          // If it's on, turn off lock screen when blocking, since it won't work.
          if (lockScreenWhenBlocking)
            disableLockScreenWhenBlocking();
        }
        // Cleared in every outcome so a later result with code 1 cannot restart the chain.
        awaitingDeviceAdminResult = false;
        break;

      case 2:
        // Stage 2: Request accessibility permission returned
        if (Utils.isAccessibilityServiceEnabled(this)) {
          if (awaitingOverlayResult) {
            if (!isDeviceAdminActive()) {
              // Skip to stage 1: Request device admin permission
              awaitingDeviceAdminResult = true;
              requestDeviceAdmin();
            } else if (Utils.supportsNotificationChannels(this) && !Utils.isNotificationListenerEnabled(this)) {
              awaitingUsageAccessResult = true;
              requestUsageAccessPermission();
            } else {
              enablePasswordProtectUninstall();
            }
          }
        } else { // If the user denied accessibility, reset password protect uninstall and usage monitor.
          // If it's on, turn off password protect on uninstall, since it won't work.
          if (passwordProtectUninstallCheckBox.isChecked())
            clearUninstallPassword();
          // Unticking the switch runs its change handler, which may refuse the change and tick it
          // back if restrictions are in force.
          if (monitorUsageSwitch.isChecked())
            monitorUsageSwitch.setChecked(false);
        }
        awaitingOverlayResult = false;
        break;

      case 3:
        // Stage 3: Request notification listener permission returned
        if (Utils.isNotificationListenerEnabled(this)) {
          if (awaitingUsageAccessResult) {
            if (!isDeviceAdminActive()) {
              awaitingDeviceAdminResult = true;
              requestDeviceAdmin();
            } else if (!Utils.isAccessibilityServiceEnabled(this)) {
              awaitingOverlayResult = true;
              requestOverlayPermission();
            } else {
              enablePasswordProtectUninstall();
            }
          }
        } else {
          // If it's on, turn off password protect on uninstall, since it won't work.
          if (passwordProtectUninstallCheckBox.isChecked())
            clearUninstallPassword();
        }

        awaitingUsageAccessResult = false;
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Called only after all permissions are confirmed. It saves the flag directly, because the
   * checkbox handler could not save it earlier.
   */
  private void enablePasswordProtectUninstall() {
    // All requirements have been met.
    preferenceEditor.putBoolean("passwordProtectUninstall", true).commit();
    // If prohibited changes isn't enabled, enable it.
    if (!allowProhibitedChangesCheckBox.isChecked()) {
      allowProhibitedChangesWithPassword = true;
      allowProhibitedChangesCheckBox.setChecked(true);
      preferenceEditor.putBoolean("allowProhibitedChangesWithPassword", true).commit();
    }

    // If prohibited changes password is not yet set, prompt the user to set it on resume.
    if (preferenceStore.getString("parolaU", "").isEmpty())
      showProhibitedPasswordOnResume = true;
  }

  private void updateUninstallCheckBox() {
    passwordProtectUninstallCheckBox.setChecked(billingUnlocked && preferenceStore.getBoolean("passwordProtectUninstall", false));
  }

  // Ask user to grant device admin permission.
  public void requestDeviceAdmin() {
    // Launch the official activity to request device admin
    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    // Raised before the settings screen opens, so onStop does not treat leaving this screen as an
    // exit.
    launchingExternalActivity = true;
    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(2131886370));
    // This in-app broadcast is sent before the admin screen opens.
    sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_ALLOW_GETTING_PERMISSION").setPackage(getPackageName()));
    Utils.startActivityForResultSafely(OptionsActivity.this, intent, 1);
  }

  public void requestOverlayPermission() {
    launchingExternalActivity = true;
    // Result code 2 matches stage 2 in onActivityResult.
    Utils.openAccessibilitySettings(this, 2);
  }

  private void requestUsageAccessPermission() {
    launchingExternalActivity = true;
    sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_ALLOW_GETTING_PERMISSION").setPackage(getPackageName()));
    // Result code 3 matches stage 3 in onActivityResult.
    Utils.openNotificationListenerSettings(this, 3);
  }

  public void clearProhibitedChangesPassword() {
    allowProhibitedChangesCheckBox.setChecked(false);
    allowProhibitedChangesWithPassword = false;
    preferenceEditor.putBoolean("allowProhibitedChangesWithPassword", false);
    preferenceEditor.putString("parolaU", "");
    preferenceEditor.commit();
    // Uninstall protection depends on this password, so it is switched off as well.
    if (passwordProtectUninstallCheckBox.isChecked())
      clearUninstallPassword();
    // Without the password option, start and end must differ. An equal end is moved back one
    // minute. For example, 7:00 to 7:00 becomes 7:00 to 6:59, and an end of 0:00 wraps to 23:59.
    if (preventChangesStartHour == preventChangesEndHour && preventChangesStartMinute == preventChangesEndMinute) {
      // Bump times apart since they are now the same.
      if (preventChangesEndMinute == 0) {
        preventChangesEndMinute = 59;
        preventChangesEndHour = preventChangesEndHour == 0 ? 23 : preventChangesEndHour - 1;
      } else
        preventChangesEndMinute--;
      updatePreventChangesTimeLabel();
      preferenceEditor.putInt("preventChangesDuringTimeStartHour", preventChangesStartHour)
          .putInt("preventChangesDuringTimeStartMinute", preventChangesStartMinute)
          .putInt("preventChangesDuringTimeEndHour", preventChangesEndHour)
          .putInt("preventChangesDuringTimeEndMinute", preventChangesEndMinute)
          .commit();
    }
  }

  public void clearEntryPassword() {
    passwordProtect = false;
    passwordProtectCheckBox.setChecked(false);
    preferenceEditor.putBoolean("passwordProtect", false);
    preferenceEditor.putString("parola", "");
    preferenceEditor.commit();
  }

  public void clearUninstallPassword() {
    passwordProtectUninstallCheckBox.setChecked(false);
    preferenceEditor.putBoolean("passwordProtectUninstall", false).commit();
    // Tells the user that uninstall protection has been switched off.
    Utils.showSnackbar(OptionsActivity.this, coordinatorLayout, getString(2131886601));
  }

  public void disableHideFromRecents() {
    // Clearing the snapshot lets the user turn the option back on and off without a check.
    hideFromRecentsLastValue = false;
    hideFromRecents = false;
    preferenceEditor.putBoolean("hideFromRecents", false).commit();
    hideFromRecentsCheckBox.setChecked(false);
  }

  public void disableLockScreenWhenBlocking() {
    // Cleared here as well, so a later toggle during this visit is not checked.
    lockScreenLastValue = false;
    lockScreenWhenBlocking = false;
    preferenceEditor.putBoolean("lockScreenWhenBlocking", false).commit();
    lockScreenWhenBlockingCheckBox.setChecked(false);
  }

  public void setProhibitedChangesPassword(String newPassword) {
    preferenceEditor.putString("parolaU", newPassword).commit();
    // The combined flag is recomputed now that the password is non-empty, and the checkbox is
    // synced to it.
    updateProhibitedChangesPassword();
    allowProhibitedChangesCheckBox.setChecked(allowProhibitedChangesWithPassword);
  }

  public boolean canExcludeApps(View view, List appsToExclude) {
    List<UsageRule> usageRulesFiltered = getScreenOnTotalUsageRules();
    // Returns true, after showing a message, only when exclusion was on at start, the new
    // selection adds apps not already excluded, and a screen-on-total rule forbids the change.
    return (excludeAppsLastValue &&
        !excludedApps.containsAll(appsToExclude) &&
        checkUsageRulesPrevent(true, view, usageRulesFiltered, preventChangesDuringUsageEnforcement, preventChangesScheduled));
  }

  public void purchaseSku(String sku) {
    // Response code 0 is the Play Billing OK code. A purchase starts only when the client is ready
    // and product details have arrived.
    if (billingManager != null && billingManager.getBillingClientResponseCode() == 0 && !productDetailsList.isEmpty()) {
      ProductDetails productInfo = null;
      for (ProductDetails productInfoIterator : productDetailsList) {
        if (productInfoIterator.getProductId().equals(sku)) {
          productInfo = productInfoIterator;
          break;
        }
      }

      if (productInfo != null) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        paramsBuilder.setProductDetails(productInfo);

        // Subscriptions need an offer token, and the first offer is used. One-time products need
        // none.
        if ("subs".equals(productInfo.getProductType())) {
          paramsBuilder.setOfferToken(((ProductDetails.SubscriptionOfferDetails) productInfo.getSubscriptionOfferDetails().get(0)).getOfferToken());
        }
        productDetailsParamsList.add(paramsBuilder.build());

        billingManager.initiatePurchaseFlow(productDetailsParamsList);
        // Keeps onStop from resetting the session flags while the purchase screen is in front.
        purchaseInProgress = true;
      }
    }
  }

  public void togglePreventChangesUsage() {
    programmaticUsageToggle = true;
    // performClick runs the checkbox's own listener, so the toggle goes through the same guards
    // and saving. The flag only skips the every-day-rule refusal.
    preventChangesUsageCheckBox.performClick();
    programmaticUsageToggle = false;
  }

  public void setExcludedAppsJson(String appsExcludedJson) {
    preferenceEditor.putString("appsExcludedFromMonitoring", appsExcludedJson).commit();
  }

  public void setAppListsJson(String appListsJson) {
    preferenceEditor.putString("jsonListAppLists", appListsJson).commit();
  }

  /**
   * The value shown when a duration picker opened. It is shared by the emergency-interval and
   * scheduled-prevention pickers.
   */
  private int lastSpannableMinutes;

  // Called when the emergency interval time is picked.
  public void onEmergencyIntervalSet(int hourOfDay, int minute) {
    // For example, 1 hour 30 gives 90 minutes.
    int newTimeTotalMinutes = hourOfDay * 60 + minute;
    // An unchanged pick is ignored. This check runs before the zero mapping, so a shown value of 0
    // followed by a 0 pick is also ignored.
    if (newTimeTotalMinutes == lastSpannableMinutes) return;
    // An interval of 0 minutes is stored as 24 hours.
    if (newTimeTotalMinutes == 0) newTimeTotalMinutes = 1440;

    // Picking a value below the snapshot goes through the guard, but only while the allowance is
    // shown now or was shown at start.
    boolean increasing = newTimeTotalMinutes >= lastEmergencyIntervalMin;
    if (!increasing && (showEmergencyAllowanceCheckBox.isChecked() || showEmergencyLastValue) && checkPreventChangesAll(true, true, preventChangesDuringUsageEnforcement))
      return;
    // If nothing forbids the change, the snapshot moves down to the new value, so later picks are
    // compared against it.
    if (!increasing) if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement)) lastEmergencyIntervalMin = newTimeTotalMinutes;

    emergencyIntervalTimeMin = newTimeTotalMinutes;
    preferenceEditor.putInt("emergencyIntervalTimeMin", emergencyIntervalTimeMin).commit();
    updateEmergencyLabels();
  }

  public void onPreventChangesPriorSet(int hourOfDay, int minute) {
    int newTimeTotalMinutes = hourOfDay * 60 + minute;
    if (newTimeTotalMinutes == lastSpannableMinutes) return;

    // For example, with a snapshot of 30 minutes, picking 15 is not increasing and is checked,
    // while picking 45 passes.
    boolean increasing = newTimeTotalMinutes >= preventChangesPriorLastValue;

    // Shortening is refused only if scheduled prevention is on now and was on at start, and a
    // lockout forbids it.
    if (preventChangesScheduled &&  preventChangesScheduledAtStart && !increasing && checkPreventChangesAll(true, false, false)) return;
    if (!increasing) if (!checkPreventChangesAll(false, false, false)) preventChangesPriorLastValue = newTimeTotalMinutes;

    preventChangesScheduledMinutesPrior = newTimeTotalMinutes;
    preferenceEditor.putInt("preventChangesScheduledMinutesPrior", preventChangesScheduledMinutesPrior).commit();
    updatePreventChangesPriorLabel();
  }

  public void onPreventChangesStartTimeSet(int hourOfDay, int minute) {
    // An unchanged pick does nothing.
    if (hourOfDay == pendingStartHour && minute == pendingStartMinute) return;

    boolean fixup = false;
    // Without the password option, start and end must differ. An end equal to the new start is
    // moved back one minute. For example, a new start of 23:00 with end 23:00 moves the end to
    // 22:59.
    if (!allowProhibitedChangesCheckBox.isChecked() && hourOfDay == preventChangesEndHour && minute == preventChangesEndMinute) {
      if (preventChangesEndMinute == 0) {
        preventChangesEndMinute = 59;
        preventChangesEndHour = preventChangesEndHour == 0 ? 23 : preventChangesEndHour - 1;
      } else
        preventChangesEndMinute--;
      fixup = true;
      updatePreventChangesTimeLabel();
    }
    // Start and end values are computed for the enforced window and for the window that would
    // result from this pick.
    long newCheckStart = Utils.computeWindowStart(checkStartHour, checkStartMinute, checkEndHour, checkEndMinute);
    long newMonitorStart = Utils.computeWindowStart(hourOfDay, minute, preventChangesEndHour, preventChangesEndMinute);
    long checkEnd = Utils.computeWindowEnd(newCheckStart, checkStartHour, checkStartMinute, checkEndHour, checkEndMinute);
    long monitorEnd = Utils.computeWindowEnd(newMonitorStart, hourOfDay, minute, preventChangesEndHour, preventChangesEndMinute);
    // A change counts as tightening when the new window starts no later and ends no later or no
    // earlier than the enforced one, that is, when it covers it. Such changes are never refused.
    boolean tightening = newMonitorStart <= newCheckStart && monitorEnd >= checkEnd;

    if (preventChangesDuringTimeLastValue && !tightening && Utils.isInDailyWindowWithMessage(OptionsActivity.this,
        preventChangesDuringTime, true, coordinatorLayout, getString(2131886362),
        getPasswordClickListener(), checkStartHour, checkStartMinute, checkEndHour, checkEndMinute)) {
      // The change was refused, so the end moved by the fixup is put back. For example, 22:59
      // returns to 23:00.
      if (fixup) {
        if (preventChangesEndMinute == 59) {
          preventChangesEndMinute = 0;
          preventChangesEndHour = preventChangesEndHour == 23 ? 0 : preventChangesEndHour + 1;
        } else
          preventChangesEndMinute++;
        updatePreventChangesTimeLabel();
      }
      return;
    }

    // Outside the enforced window, the enforced start follows the new start. A tightening change
    // leaves check* unchanged.
    if (!tightening)
      if (!Utils.isInDailyWindowWithMessage(OptionsActivity.this, preventChangesDuringTime,
          false, null, null, null, checkStartHour, checkStartMinute, checkEndHour, checkEndMinute)) {
        checkStartHour = hourOfDay;
        checkStartMinute = minute;
      }

    preventChangesStartHour = hourOfDay;
    preventChangesStartMinute = minute;
    preferenceEditor
        .putInt("preventChangesDuringTimeStartHour", preventChangesStartHour)
        .putInt("preventChangesDuringTimeStartMinute", preventChangesStartMinute);

    // The moved end is stored only when the fixup changed it, in the same commit as the new start.
    if (fixup) {
      preferenceEditor
          .putInt("preventChangesDuringTimeEndHour", preventChangesEndHour)
          .putInt("preventChangesDuringTimeEndMinute", preventChangesEndMinute);
    }
    preferenceEditor.commit();
    updatePreventChangesTimeLabel();
  }

  public void onPreventChangesEndTimeSet(int hourOfDay, int minute) {
    if (hourOfDay == pendingEndHour && minute == pendingEndMinute) return;

    // Here the picked end itself moves back one minute instead of the start. For example, a pick
    // of 7:00 against a start of 7:00 becomes 6:59.
    if (!allowProhibitedChangesCheckBox.isChecked() && hourOfDay == preventChangesStartHour && minute == preventChangesStartMinute) {
      if (minute == 0) {
        minute = 59;
        hourOfDay = hourOfDay == 0 ? 23 : hourOfDay - 1;
      } else
        minute--;
      updatePreventChangesTimeLabel();
    }
    // The tightening test is the same as in onPreventChangesStartTimeSet, but the picked end is
    // used in the new window.
    long newCheckStart = Utils.computeWindowStart(checkStartHour, checkStartMinute, checkEndHour, checkEndMinute);
    long newMonitorStart = Utils.computeWindowStart(preventChangesStartHour, preventChangesStartMinute, hourOfDay, minute);
    long checkEnd = Utils.computeWindowEnd(newCheckStart, checkStartHour, checkStartMinute, checkEndHour, checkEndMinute);
    long monitorEnd = Utils.computeWindowEnd(newMonitorStart, preventChangesStartHour, preventChangesStartMinute, hourOfDay, minute);
    boolean tightening = newMonitorStart <= newCheckStart && monitorEnd >= checkEnd;

    if (preventChangesDuringTimeLastValue && !tightening && Utils.isInDailyWindowWithMessage(OptionsActivity.this,
        preventChangesDuringTime, true, coordinatorLayout, getString(2131886362),
        getPasswordClickListener(), checkStartHour, checkStartMinute, checkEndHour, checkEndMinute))
      return;

    if (!tightening)
      if (!Utils.isInDailyWindowWithMessage(OptionsActivity.this, preventChangesDuringTime,
          false, null, null, null, checkStartHour, checkStartMinute, checkEndHour, checkEndMinute)) {
        // Outside the enforced window, the enforced end follows the new end.
        checkEndHour = hourOfDay;
        checkEndMinute = minute;
      }

    preventChangesEndHour = hourOfDay;
    preventChangesEndMinute = minute;
    preferenceEditor.putInt("preventChangesDuringTimeEndHour", preventChangesEndHour);
    preferenceEditor.putInt("preventChangesDuringTimeEndMinute", preventChangesEndMinute);
    preferenceEditor.commit();
    updatePreventChangesTimeLabel();
  }

  private void updatePreventChangesPriorLabel() {
    // Minutes are converted to milliseconds for formatting. For example, 30 minutes gives
    // 1,800,000 ms.
    String formattedTime = Utils.formatDuration(this, false, false, true, true, false, preventChangesScheduledMinutesPrior * 60L * 1000L);
    Utils.setClickableText(preventChangesScheduledCheckBox, getString(2131886175), formattedTime, changeTimeSpan, true);
  }

  private void updatePreventChangesTimeLabel() {
    // Formats both clock times and makes each one a separate clickable span in the same label.
    String formattedStartTime = Utils.formatClockTime(this, preventChangesStartHour, preventChangesStartMinute);
    String formattedEndTime = Utils.formatClockTime(this, preventChangesEndHour, preventChangesEndMinute);
    Utils.setClickableTextPair(preventChangesTimeCheckBox, getString(2131886173), formattedStartTime, preventChangesStartSpan, formattedEndTime, preventChangesEndSpan, true);
  }

  private void updateEmergencyLabels() {
    // Seconds are converted to milliseconds. For example, 30 seconds gives 30,000 ms, while the
    // interval uses minutes times 60,000.
    String formattedSeconds = Utils.formatDuration(this, false, false, true, true, true, emergencyAllowanceTimeSec * 1000L);
    String formattedTime = Utils.formatDuration(this, false, false, true, true, false, emergencyIntervalTimeMin * 60L * 1000L);
    Utils.setClickableTextPair(showEmergencyAllowanceCheckBox, getString(2131886181), formattedSeconds, emergencyAllowanceSpan, formattedTime, emergencyIntervalSpan, true);
  }

  // Update the excluded apps label of the exclusion checkbox.
  public void updateExcludedAppsLabel() {
    Type listAppListItem = new TypeToken<List<AppListItem>>(){}.getType();
    // Rebuilt from the stored JSON each time, so it reflects changes saved through
    // setExcludedAppsJson.
    List<AppListItem> excludedAppsListLocal = (List<AppListItem>) new Gson().fromJson(preferenceStore.getString("appsExcludedFromMonitoring", ""), listAppListItem);
    if (excludedAppsListLocal == null) excludedAppsListLocal = new ArrayList<>();
    Type listAppList = new TypeToken<List<AppList>>(){}.getType();
    List<AppList> appListsImplicit = (List<AppList>) new Gson().fromJson(preferenceStore.getString("jsonListAppLists", ""), listAppList);
    if (appListsImplicit == null) appListsImplicit = new ArrayList<>();
    AppList existingList = Utils.findMatchingAppList(excludedAppsListLocal, appListsImplicit);
    String label;
    // A single app is shown by name. A selection matching a saved app list shows the count and the
    // list name. Anything else shows only the count; an empty selection counts as zero.
    if (excludedAppsListLocal.size() == 1) {
      label = excludedAppsListLocal.get(0).getAppName();
    } else if (existingList != null) {
      label = getString(2131886610, excludedAppsListLocal.size(), existingList.getName().toLowerCase());
    } else {
      label = getString(2131886702, excludedAppsListLocal.size());
    }

    Utils.setClickableText(excludeAppsCheckBox, getString(2131886161), label, appsExcludedSpan, true);
  }

  public void setEntryPassword(String newPassword) {
    preferenceEditor.putString("parola", newPassword).commit();
    updatePasswordProtect();
  }

  private void showResetPasswordPriceDialog() {
    // Four slots hold price levels 1 to 4. A level with no matching product stays an empty string.
    ArrayList<String> priceList = new ArrayList<>(Arrays.asList("", "", "", ""));
    String currencyCode = "";
    String priceFormatted;

    for (ProductDetails productDetails : productDetailsList) {
      String productId = productDetails.getProductId();
      ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
      if (oneTimeOffer != null) {
        // The currency is taken from the first one-time offer and then reused to format every
        // price.
        if (currencyCode.isEmpty()) currencyCode = oneTimeOffer.getPriceCurrencyCode();

        switch (productId) {
          case "remove_entry_password_1":
            priceFormatted = Utils.formatPrice(oneTimeOffer.getPriceAmountMicros(), currencyCode);
            priceList.set(0, priceFormatted);
            break;
          case "remove_entry_password_2":
            priceFormatted = Utils.formatPrice(oneTimeOffer.getPriceAmountMicros(), currencyCode);
            priceList.set(1, priceFormatted);
            break;
          case "remove_entry_password_3":
            priceFormatted = Utils.formatPrice(oneTimeOffer.getPriceAmountMicros(), currencyCode);
            priceList.set(2, priceFormatted);
            break;
          case "remove_entry_password_4":
            priceFormatted = Utils.formatPrice(oneTimeOffer.getPriceAmountMicros(), currencyCode);
            priceList.set(3, priceFormatted);
            break;
          default:
            break;
        }
      }
    }

    showDialog(ChooseResetPasswordPriceDialog.newInstance(priceList), "LockMeOut.ChooseResetPasswordPriceDialog");
  }

  // Set up the billing manager and its callbacks.
  private void setupBilling() {
    // The previous connection's results are discarded before the new manager starts reporting.
    purchase = null;
    billingResponseReceived = false;

    // The same list object is reused, so code holding a reference to it sees the new details.
    if (productDetailsList == null) productDetailsList = new ArrayList<>();
    else productDetailsList.clear();

    billingManager = new billing.BillingManager(this, new billing.BillingManager.BillingUpdatesListener() {
      @Override
      public void onProductDetailsResponse(List productDetailsList) {
        // Billing callbacks can arrive off the main thread, so each one moves its work to the UI
        // thread.
        runOnUiThread(new Runnable() {
          public void run() {
            Utils.logDebug(LOG_TAG, "onProductDetailsResponse()");
            OptionsActivity.this.productDetailsList.addAll(productDetailsList);
            updatePasswordResetPriceLabel();

            // Product details and purchases can arrive in either order. Whichever arrives second
            // calls updatePurchaseState.
            if (billingResponseReceived) updatePurchaseState(); // In case purchase response was received first.
          }
        });
      }

      @Override
      public void onPurchasesUpdated(List purchases) {
        runOnUiThread(new Runnable() {
          public void run() {
            Utils.logDebug(LOG_TAG, "onPurchasesUpdated()");
            boolean isTrialGone = false;
            for (Purchase p : (List<Purchase>) purchases) {
              // Only the first product id of each purchase is examined.
              String sku = (String) p.getProducts().get(0);
              Utils.logDebug(LOG_TAG, "Found p: " + sku);
              if (Arrays.asList(billing.ProductIds.UNLOCK_PRODUCT_IDS).contains(sku)) {
                Utils.logDebug(LOG_TAG, "Found produs " + sku);

                purchase = p;
                // The unlock purchase is kept for updatePurchaseState and acknowledged if it has
                // not been already.
                if (!purchase.isAcknowledged()) billingManager.acknowledgePurchase(purchase.getPurchaseToken());

              } else if (Arrays.asList(billing.ProductIds.PASSWORD_RESET_PRODUCT_IDS).contains(sku)) {

                Utils.logDebug(LOG_TAG, "Found consumable " + sku + ", consuming");
                // A consumed reset purchase matches either the entry SKU or the prohibited-changes
                // SKU. The matching flag tells onConsumeFinished which password to clear.
                if (sku.equals(entryPasswordSku)) {
                  Utils.logDebug(LOG_TAG, "Found reset entry password sku");
                  resettingEntryPassword = true;
                } else if (sku.equals(prohibitedChangesPasswordSku)) {
                  Utils.logDebug(LOG_TAG, "Found reset allow any change password sku");
                  resettingProhibitedChangesPassword = true;
                }

                billingManager.consumeAsync(p.getPurchaseToken());
              } else if (sku.equals("c_check")) {
                // A "c_check" purchase drops the unlock purchase and removes the "l" key before
                // the state is recomputed.
                isTrialGone = true;
              }
            }

            if (isTrialGone) {
              purchase = null;
              preferenceEditor.remove("l").commit();
            }

            // Recomputed here only if product details arrived first; otherwise the product
            // callback does it.
            if (!productDetailsList.isEmpty()) updatePurchaseState();
            billingResponseReceived = true;
          }
        });
      }

      @Override
      public void onBillingError(int responseCode) {
        runOnUiThread(new Runnable() {
          public void run() {
            Utils.logError(LOG_TAG, "onBillingError() responseCode: " + responseCode);
            // After an error, pending resets are dropped so a later consume does not clear a
            // password.
            resettingEntryPassword = false;
            resettingProhibitedChangesPassword = false;
            updatePasswordResetPriceLabel();
            updatePurchaseState();
          }
        });
      }

      @Override
      public void onConsumeFinished(String token, int result) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Utils.logDebug(LOG_TAG, "onConsumeFinished()");
            if (resettingEntryPassword) {
              Utils.logDebug(LOG_TAG, "Resetting entry password!");
              // Marked pending so onResume does not ask for the cleared password. The entry prompt
              // is closed and a new password is requested.
              Utils.isPurchasePending = true;
              preferenceEditor.putString("parola", "").commit();
              dismissDialog("LockMeOut.EnterPasswordDialog1");
              Utils.showSetPasswordDialog(OptionsActivity.this, 1);
              resettingEntryPassword = false;
            }
            if (resettingProhibitedChangesPassword) {
              Utils.logDebug(LOG_TAG, "Resetting allow any change password!");
              // Lockouts are disabled for the session, unless the feature is disabled, so the new
              // password can be set. onStop clears this again.
              if (!Utils.isFeatureDisabled(OptionsActivity.this))
                Utils.isLockoutsDisabled = true;
              preferenceEditor.putString("parolaU", "").commit();
              dismissDialog("LockMeOut.EnterPasswordDialog5");
              Utils.showSetPasswordDialog(OptionsActivity.this, 2);
              resettingProhibitedChangesPassword = false;
            }
          }
        });
      }

      @Override
      public void onBillingClientSetupFinished() {
        runOnUiThread(new Runnable() {
          public void run() {
            Utils.logDebug(LOG_TAG, "onBillingClientSetupFinished()");

            // Query product details for in-app and subscription products.
            List<QueryProductDetailsParams.Product> inappProductList = new ArrayList<>();
            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            for (String productId : (List<String>) billing.ProductIds.getProductIds("inapp")) {
              productBuilder.setProductId(productId);
              productBuilder.setProductType("inapp");
              inappProductList.add(productBuilder.build());
            }

            List<QueryProductDetailsParams.Product> subsProductList = new ArrayList<>();
            for (String productId : (List<String>) billing.ProductIds.getProductIds("subs")) {
              productBuilder.setProductId(productId);
              productBuilder.setProductType("subs");
              subsProductList.add(productBuilder.build());
            }

            billingManager.queryProductDetails(inappProductList, subsProductList);
            // Purchases are queried after products, but onPurchasesUpdated copes with either
            // arrival order.
            billingManager.queryPurchases();
          }
        });
      }
    });
  }

  // Update the state of billing, if the unlock state has changed.
  private void updatePurchaseState() {
    Utils.logDebug(LOG_TAG, "UPPS()");
    boolean oldBillingUnlocked = billingUnlocked;
    // The purchase is checked against current data. The flags passed say whether product details
    // and an unlock purchase are present.
    billingUnlocked = Utils.isBillingUnlocked(OptionsActivity.this, true, !productDetailsList.isEmpty(), purchase != null, preferenceStore, preferenceEditor);
    if (billingUnlocked != oldBillingUnlocked) {
      // Acts only on a change: it refreshes the buy item and uninstall checkbox and broadcasts the
      // new state within the app package.
      invalidateOptionsMenu(); // Refresh the buy menu item.
      updateUninstallCheckBox();

      sendBroadcast(new Intent("com.ralnora.lockmeout.are").putExtra("areP", billingUnlocked).setPackage(getPackageName()));

      // The thank-you message appears once, after the first unlock, and is then remembered.
      if (billingUnlocked && !preferenceStore.getBoolean("thankYouDialogShown", false)) {
        Utils.showMessageDialog(this, 25);
        preferenceEditor.putBoolean("thankYouDialogShown", true).commit();
      }
    }
  }

  private void updatePasswordResetPriceLabel() {
    // Shows "N/A" until a product whose id is the current entry SKU, with a one-time offer,
    // arrives.
    String buyPasswordResetLabel = getString(2131886151), formattedPrice = "N/A";

    if (!productDetailsList.isEmpty()) {
      for (ProductDetails productDetails : productDetailsList) {
        if (productDetails.getProductId().equals(entryPasswordSku)) {
          ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
          if (oneTimeOffer != null) {
            String currencyCode = oneTimeOffer.getPriceCurrencyCode();
            formattedPrice = Utils.formatPrice(oneTimeOffer.getPriceAmountMicros(), currencyCode);
          }
          break;
        }
      }
    }

    Utils.setClickableText(allowPaidPasswordResetCheckBox, buyPasswordResetLabel, formattedPrice, resetPriceSpan, true);
  }

  private void updatePasswordProtect() {
    passwordProtect = preferenceStore.getBoolean("passwordProtect", false) && !preferenceStore.getString("parola", "").isEmpty();
  }

  private void loadUsageRules() {
    Type listUsageRule = new TypeToken<List<UsageRule>>(){}.getType();
    // Gson returns null for the empty default, so a missing preference becomes an empty list.
    usageRules = (List) new Gson().fromJson(preferenceStore.getString("listUsageRules", ""), listUsageRule);
    if (usageRules == null) usageRules = new ArrayList<>();
  }

  private void loadLockoutPeriods() {
    Type listLockout = new TypeToken<List<Lockout>>(){}.getType();
    lockoutPeriods = (List) new Gson().fromJson(preferenceStore.getString("lockoutPeriods", ""), listLockout);
    if (lockoutPeriods == null) lockoutPeriods = new ArrayList<>();
  }

  private void updateProhibitedChangesPassword() {
    allowProhibitedChangesWithPassword = preferenceStore.getBoolean("allowProhibitedChangesWithPassword", false) && !preferenceStore.getString("parolaU", "").isEmpty();
  }

  public void onEmergencyAllowanceChanged(int which, int newTime) {
    // Only number picker 3 is accepted, and re-picking the current value does nothing.
    if (which != 3 || newTime == emergencyAllowanceTimeSec) return;

    // Only a value above emergencyAllowanceLastValue counts as not increasing and goes through the
    // guard. For example, with a snapshot of 30, picking 60 is checked and picking 10 is not.
    boolean increasing = newTime <= emergencyAllowanceLastValue;
    if (!increasing && (showEmergencyAllowanceCheckBox.isChecked() || showEmergencyLastValue) && checkPreventChangesAll(true, true, preventChangesDuringUsageEnforcement))
      return;
    if (!increasing) if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement)) emergencyAllowanceLastValue = newTime;

    emergencyAllowanceTimeSec = newTime;
    preferenceEditor.putInt("emergencyAllowanceTimeSec", emergencyAllowanceTimeSec).commit();
    updateEmergencyLabels();
  }

  public void onResetPasswordLevelChanged(int newLevel) {
    // Lowering the level below its start-of-visit value goes through the guard, but only while
    // paid reset and the prohibited-changes password option are both on.
    if (newLevel == resetPasswordLevel) return;
    boolean increasing = newLevel >= resetLevelLastValue;

    boolean antiBypassActive = passwordProtectUninstallLastValue && passwordProtectUninstallCheckBox.isChecked() && !Utils.isLockoutsDisabled;
    if (!increasing && (allowPaidPasswordResetCheckBox.isChecked() || allowPaidResetLastValue) && allowProhibitedChangesLastValue && allowProhibitedChangesCheckBox.isChecked())
      if (checkPreventChangesAll(true, true, preventChangesDuringUsageEnforcement) || antiBypassActive) {
        // As in the paid-reset handler, prompt 6 appears only when anti-bypass is the sole reason
        // for the refusal.
        if (antiBypassActive) if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement)) Utils.showPasswordPrompt(OptionsActivity.this, 6);
        return;
      }

    if (!increasing) if (!checkPreventChangesAll(false, true, preventChangesDuringUsageEnforcement)) resetLevelLastValue = newLevel;

    resetPasswordLevel = newLevel;
    // Each level picks the matching entry and prohibited-changes SKU. A level outside 1 to 4 keeps
    // the previous SKUs, though the level field is still updated.
    switch (newLevel) {
      case 1 -> {
        entryPasswordSku = "remove_entry_password_1";
        prohibitedChangesPasswordSku = "remove_any_change_password_1";
      }
      case 2 -> {
        entryPasswordSku = "remove_entry_password_2";
        prohibitedChangesPasswordSku = "remove_any_change_password_2";
      }
      case 3 -> {
        entryPasswordSku = "remove_entry_password_3";
        prohibitedChangesPasswordSku = "remove_any_change_password_3";
      }
      case 4 -> {
        entryPasswordSku = "remove_entry_password_4";
        prohibitedChangesPasswordSku = "remove_any_change_password_4";
      }
    }
    preferenceEditor.putString("skuResetEntryPassword", entryPasswordSku);
    preferenceEditor.putString("skuResetProhibitedChangesPassword", prohibitedChangesPasswordSku);
    preferenceEditor.commit();
    updatePasswordResetPriceLabel();
  }

  // Maps a reset password SKU to its price level (1 to 4).
  private int skuToResetLevel(String sku) {
    // Either SKU family maps to the same level. Any unrecognised SKU falls through to level 4.
    if (sku.equals("remove_entry_password_1") || sku.equals("remove_any_change_password_1")) return 1;
    if (sku.equals("remove_entry_password_2") || sku.equals("remove_any_change_password_2")) return 2;
    if (sku.equals("remove_entry_password_3") || sku.equals("remove_any_change_password_3")) return 3;
    return 4;
  }

  // Screen-on total usage rules only.
  private List<UsageRule> getScreenOnTotalUsageRules() {
    List<UsageRule> filtered = new ArrayList<>();
    for (UsageRule rule : (List<UsageRule>) usageRules) {
      // Only rules of the screen-on-total type are kept; a new list is returned each time.
      if (rule.getType() == UsageRule.TYPE_SCREEN_ON_TOTAL) filtered.add(rule);
    }
    return filtered;
  }

  // Lets the user enter the prohibited changes password from the "did not change" message.
  private View.OnClickListener getPasswordClickListener() {
    // The message's password action exists only when the prohibited-changes password is usable;
    // otherwise null is passed.
    if (allowProhibitedChangesWithPassword) {
      return new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Utils.showPasswordPrompt(OptionsActivity.this, 6);
        }
      };
    }
    return null;
  }

  // True if lockouts currently prevent the change; shows a message when showMessage is set.
  private boolean checkLockoutsPrevent(boolean showMessage, boolean checkActiveLockouts) {
    // The last argument reads the checkbox's current state rather than
    // allowProhibitedChangesWithPassword, which checkUsageRulesPrevent uses.
    return Utils.isChangePreventedByLockouts(this, showMessage, coordinatorLayout, getString(2131886362), getPasswordClickListener(),
        lockoutPeriods, dailyLocking, checkActiveLockouts, preventChangesScheduled, preventChangesScheduledMinutesPrior,
        preventChangesDuringTime, preventChangesStartHour, preventChangesStartMinute, preventChangesEndHour,
        preventChangesEndMinute, allowProhibitedChangesCheckBox.isChecked());
  }

  // True if either lockouts or usage rules currently prevent the change.
  private boolean checkPreventChangesAll(boolean showMessage, boolean checkActiveLockouts, boolean preventDuringUsage) {
    // Usage rules are checked only when lockouts allow the change. When showMessage is true, at
    // most one of the two can show its message.
    return checkLockoutsPrevent(showMessage, checkActiveLockouts) || checkUsageRulesPrevent(showMessage, coordinatorLayout, usageRules, preventDuringUsage, preventChangesScheduled);
  }

  // True if the given usage rules currently prevent the change; only applies while usage enforcement prevents changes.
  private boolean checkUsageRulesPrevent(boolean showMessage, View view, List rules, boolean preventDuringUsage, boolean preventScheduled) {
    // The usage prevention field gates the whole check, so when it is off, no rule prevents
    // anything, whatever preventDuringUsage says.
    return preventChangesDuringUsageEnforcement && Utils.isChangePreventedByUsageRules(this, showMessage, view, getString(2131886362),
        getPasswordClickListener(), rules, usageBasedLockoutsEnabled, preventDuringUsage, preventScheduled,
        preventChangesScheduledMinutesPrior, preventChangesDuringTime, preventChangesStartHour, preventChangesStartMinute,
        preventChangesEndHour, preventChangesEndMinute, allowProhibitedChangesWithPassword);
  }

  @NonNull
  private WindowInsetsCompat applyWindowInsets(MaterialToolbar toolbar, NestedScrollView nestedScrollView, View view, @NonNull WindowInsetsCompat insets) {
    // Pads the toolbar top, the root's sides and the scroll view's bottom by the combined
    // system-bar and cutout insets, so content stays clear of them when drawn edge to edge.
    androidx.core.graphics.Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    toolbar.setPadding(toolbar.getPaddingLeft(), systemInsets.top, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
    coordinatorLayout.setPadding(systemInsets.left, 0, systemInsets.right, 0);
    nestedScrollView.setPadding(nestedScrollView.getPaddingLeft(), nestedScrollView.getPaddingTop(), nestedScrollView.getPaddingRight(), systemInsets.bottom);
    // From Android Q, contrast for the navigation bar is enforced only when the bar lies along the
    // bottom edge, not on either side.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      androidx.core.graphics.Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
      boolean barOnSide = (barInsets.left > 0 || barInsets.right > 0);
      boolean enforceContrast = !barOnSide && (barInsets.bottom > 0);
      getWindow().setNavigationBarContrastEnforced(enforceContrast);
    }
    return insets;
  }
}
