package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.UserManager;
import android.util.SparseArray;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import json.JsonHelper;

import java.util.ArrayList;
import java.util.List;

public class DetectionAccessibilityService extends AccessibilityService {
    PackageManager packageManager;
    boolean cameraTileAvailable;
    boolean isSamsung;
    boolean accessibilityMenuDetected;
    private boolean isHonor;

    private PowerManager powerManager;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private UserManager userManager;
    private AccessibilityManager accessibilityManager;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private KeyguardManager keyguardManager;
    private WindowManager windowManager;
    private PreferencesProvider.PreferencesReader preferences;
    private PreferencesProvider.PreferencesReader.MultiProcessSharedPreferencesEditor preferenceGroup;

    private Messenger monitorMessenger;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver packageChangeReceiver;
    private BroadcastReceiver alarmReceiver;
    private BroadcastReceiver controlReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    private ShortcutManager shortcutManager;

    Handler handler;
    private Handler delayHandler;
    private Handler detectionHandler;
    private Handler backgroundHandler;

    private Runnable detectionRunnable;

    private boolean areActive;
    private boolean detectionEnabled;
    private boolean allowUsageCheck;
    private boolean allowingPermissionGrant;
    private boolean forceDetectWindows;
    private boolean huaweiMenuWorkaroundEnabled;
    private boolean skipNextScreenOffCheck;
    private boolean accessibilityEnabled;
    boolean lockScreenPaused;
    private boolean rafrPending;
    private boolean addOverlayPending;
    private boolean quickSettingsTileTapped;

    private boolean appBlockingEnabled;
    private boolean activeLockTimeAppRequiresManageOverlay;
    private boolean allCurrentLockoutsActive;
    private boolean lockScreenWhenBlocking;
    private boolean hideFromRecents;
    private boolean ignoreBlockedStatus;
    private boolean ignoreAppsScreen;
    private boolean multipleAppsDetected;

    private boolean appDetectionActive;
    private boolean ignoreAppCountChange;
    private boolean appDetectionDelayActive;

    private ActivityManager activityManager;

    private boolean isOnePlus;
    private boolean isOppo;
    private boolean isVivo;

    private String locale;

    private int detectionIntervalMs;

    private Runnable appDetectionDelayRunnable;
    private Runnable pendingContinuation;

    private List monitoredPackages;
    private List activeBinders;
    private List allLaunchers;
    private List recentPackages;
    private List blockedPackages;
    private List detectedSettingsPackages;
    private List startingTaskIds;
    private List detectedTaskIds;
    private List pendingLaunchers;
    private List detectedLauncherPackages;
    private List nullNodePackages;
    private List browserPackageNames;
    private List allowedUrlList;
    private List foregroundPackages;
    private List uninstalledPackageNames;

    ArrayList activeWindows;

    private SparseArray sparseStateMap;

    private ContentObserver prefsObserver;

    List newPackageNamesWhileNavigating;

    @Override
    public void onCreate() {
        super.onCreate();

        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onCreate()");

        preferences = new PreferencesProvider.PreferencesReader(getApplicationContext());
        preferenceGroup = preferences.createEditor("LockMeOut.DetectionAccessibilityService");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            shortcutManager = (ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE);
        }

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getApplicationContext(), AdminReceiver.class);
        packageManager = getPackageManager();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        isSamsung = android.os.Build.MANUFACTURER.toLowerCase().contains("samsung");

        isOnePlus = android.os.Build.MANUFACTURER.toLowerCase().contains("oneplus");

        isOppo = android.os.Build.MANUFACTURER.toLowerCase().contains("oppo");

        huaweiMenuWorkaroundEnabled = android.os.Build.MANUFACTURER.toLowerCase().contains("huawei");

        isVivo = android.os.Build.MANUFACTURER.toLowerCase().contains("vivo");

        isHonor = android.os.Build.MANUFACTURER.toLowerCase().contains("honor");

        cameraTileAvailable = android.os.Build.MANUFACTURER.toLowerCase().contains("google");

        locale = Resources.getSystem().getConfiguration().getLocales().get(0).toString();

        detectionIntervalMs = 250;

        ignoreAppCountChange = true;

        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent("com.ralnora.lockmeout.ALARM_CHECK_P"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // main thread handler
        handler = new Handler(Looper.getMainLooper());

        detectionHandler = new Handler(Looper.getMainLooper());
        detectionRunnable = new Runnable() {
            @Override
            public void run() {
                runDetection(false, false, 1);
            }
        };

        backgroundHandler = new Handler();

        delayHandler = new Handler(Looper.getMainLooper());
        appDetectionDelayRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "App detection delay is over");
                appDetectionDelayActive = false;
                runDetection(false, true, 2);
            }
        };

        activeBinders = new ArrayList();
        monitoredPackages = new ArrayList();
        activeWindows = new ArrayList();
        detectedLauncherPackages = new ArrayList();
        blockedPackages = new ArrayList();
        detectedSettingsPackages = new ArrayList();
        startingTaskIds = new ArrayList();
        newPackageNamesWhileNavigating = new ArrayList();
        detectedTaskIds = new ArrayList();

        prefsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                if (uri == null || uri.getPathSegments().get(0).equals("LockMeOut.DetectionAccessibilityService")) return;
                String type = uri.getPathSegments().get(1);
                List<String> prefKeys = new JsonHelper().fromJson(type, new TypeToken<List<String>>(){}.getType());
                prefKeys = prefKeys == null ? new ArrayList<>() : prefKeys;
                for (String prefKey : prefKeys) {
                    if (accessibilityEnabled) {
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Restoring from backup, ignoring pref change");
                        return;
                    }
                    switch (prefKey) {
                        case "dailyLocking": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            allowUsageCheck = preferences.getBoolean(prefKey, true);
                            refreshListCurrentLockouts2();
                            updateWebsitesToBlock();
                            break;
                        }
                        case "usageBasedLockoutsEnabled": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            ignoreBlockedStatus = preferences.getBoolean(prefKey, true);
                            updateWebsitesToBlock();
                            break;
                        }
                        case "lockoutPeriods": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            refreshListLockouts2();
                            updateWebsitesToBlock();
                            break;
                        }
                        case "lockScreenWhenBlocking": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            lockScreenWhenBlocking = preferences.getBoolean(prefKey, false);
                            break;
                        }
                        case "hideFromRecents": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            hideFromRecents = preferences.getBoolean(prefKey, false);
                            break;
                        }
                        case "removeBlockedAppsFromRecents": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            ignoreAppsScreen = preferences.getBoolean(prefKey, false);
                            break;
                        }
                        case "monitorUsage": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            appDetectionActive = preferences.getBoolean(prefKey, true);

                            if ((!appBlockingEnabled) && (appDetectionActive)) {
                                forceDetectWindows = true;
                                runDetection(false, false, 3);
                            }

                            break;
                        }
                        case "listUsageRules": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            refreshListUsageRules();
                            updateWebsitesToBlock();
                            break;
                        }
                        case "passwordProtectUninstall": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updatePasswordProtectUninstallFlag();
                                }
                            }, 1000);
                            break;
                        }
                    }
                }
            }
        };

        // detect screen off, screen on, user unlock, user present and language change
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    case Intent.ACTION_SCREEN_OFF:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that screen turned off");
                        if (activeWindows.size() > 1) {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService","Multiple apps detected when screen turned off");
                            multipleAppsDetected = true;
                        }
                        if (allCurrentLockoutsActive || lockScreenPaused) {
                            quickSettingsTileTapped = true;
                            if (skipNextScreenOffCheck) {
                                skipNextScreenOffCheck = false;
                            } else {
                                Utils.logWarning("LockMeOut.DetectionAccessibilityService","Did not get a chance to detect windows while screen was on. A task may have been launched without us detecting it");
                                newPackageNamesWhileNavigating.add("undetectedPackage_" + newPackageNamesWhileNavigating.size());
                            }
                        }
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that screen turned on");
                        forceDetectWindows = true;
                        runDetection(false, false, 4);
                        if (pendingContinuation != null && Utils.isLockTaskModeActive(activityManager)) {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService","Accessibility event didn't fire to continue NAFPS!");
                            pendingContinuation.run();
                        }
                        break;
                    case Intent.ACTION_USER_UNLOCKED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that user unlocked encrypted storage");
                        removeAppInfoProtectionShortcut();
                        updateInstalledLaunchers();
                        updateBrowserPackageNames();
                        checkNullNodeApps();
                        bindIabService2();
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that screen was unlocked");
                        if (pendingContinuation != null) {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService","Accessibility event didn't fire to continue NAFPS!");
                            pendingContinuation.run();
                        }
                        if (rafrPending) {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService","Accessibility event didn't fire to continue RAFR!");
                            retryRemoveAppFromRecentApps2();
                        }
                        break;
                    case Intent.ACTION_LOCALE_CHANGED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Locale changed");
                        locale = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","localeString: " + locale);
                        break;
                }
            }
        };

        // detect package changes
        packageChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that a package was added!");
                        resetDetectionState();
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that a package was removed!");
                        resetDetectionState();
                        break;
                    case Intent.ACTION_PACKAGE_CHANGED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that a package was changed!");
                        resetDetectionState();
                        break;
                }
            }
        };

        // receive p check alarm
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                if (action.equals("com.ralnora.lockmeout.ALARM_CHECK_P")) {
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving alarm intent to check p");
                    if (areActive && isLicenseStale() && (userManager == null || userManager.isUserUnlocked())) {
                        bindIabService2();
                    } else if (!areActive) {
                        scheduleCheckPAlarm();
                    }
                }
            }
        };

        // receive control intents
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BaseBundle extras = intent.getExtras();
                if (action == null) return;
                switch (action) {
                    case "com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving intent to bind or unbind MonitorService");
                        if (extras != null) {
                            if (extras.getBoolean("running")) {
                                bindMonitorService2();
                                if ((appDetectionActive || appBlockingEnabled) && (powerManager.isScreenOn()) && (!activeWindows.isEmpty())) {
                                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Sending apps already detected before MS asked to bind");
                                    sendAppsToMonitor(activeWindows, false);
                                }
                            } else {
                                unbindMonitorService2();
                            }
                        }
                        break;
                    case "com.ralnora.lockmeout.are":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving intent that p changed");
                        if (extras != null) {
                            boolean areChanged = areActive != (areActive = extras.getBoolean("areP"));
                            if (areChanged) {
                                updatePasswordProtectUninstallFlag();
                                if (areActive) {
                                    scheduleCheckPAlarm();
                                }
                            }
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_SHARED_PREFS_BEING_ALTERED":
                        if (extras != null) {
                            accessibilityEnabled = extras.getBoolean("sharedPrefsBeingAltered");
                            if (accessibilityEnabled) {
                                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving intent that shared prefs are being altered");
                            } else {
                                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving intent that shared prefs are done being altered");
                                areActive = Utils.computeAreActive(DetectionAccessibilityService.this, false, false, false, preferences, preferenceGroup);
                                onSharedPrefsRestored();
                            }
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_ALLOW_GETTING_PERMISSION":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent to allow getting permission");
                        allowingPermissionGrant = true;
                        break;
                    case "com.ralnora.lockmeout.TRYING_TO_DISABLE_DEVICE_ADMIN":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that device admin is trying to be disabled!");
                        if (detectionEnabled && !allowingPermissionGrant) {
                            navigateAwayFromSettings(-1, false, 500, true, false, false, false, false, false, false, false, false, true, false, false, false);
                        }
                        break;
                    case "com.ralnora.lockmeout.GO_HOME":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent to go home!");
                        goHomeIfIdle();
                        break;
                }
            }
        };

        allLaunchers = Utils.getSystemPackageNames();

        // settings, permission and installer packages
        pendingLaunchers = new ArrayList();
        pendingLaunchers.add("com.android.settings");
        pendingLaunchers.add("com.miui.securitycenter");
        pendingLaunchers.add("com.google.android.permissioncontroller");
        pendingLaunchers.add("com.android.permissioncontroller");
        pendingLaunchers.add("com.huawei.systemmanager");
        pendingLaunchers.add("com.google.android.apps.tips");
        pendingLaunchers.add("com.google.android.packageinstaller");

        nullNodePackages = new ArrayList();
        nullNodePackages.add("net.mullvad.mullvadvpn");
        nullNodePackages.add("com.symphony.android");
        nullNodePackages.add("com.prepladder.learningapp");

        recentPackages = new ArrayList();
        browserPackageNames = new ArrayList();
        foregroundPackages = new ArrayList();
        uninstalledPackageNames = new ArrayList();
        sparseStateMap = new SparseArray();

        if ((userManager == null) || (userManager.isUserUnlocked())) {
            updateInstalledLaunchers();
            updateBrowserPackageNames();
            checkNullNodeApps();
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                //network connected to the internet is available
                super.onAvailable(network);
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onAvailable() - Network connected to the internet is available");
                if (areActive && isLicenseStale() && (userManager == null || userManager.isUserUnlocked())) {
                    bindIabService2();
                }
            }
        };

        if (connectivityManager != null) {
            final NetworkRequest request = builder.build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }

        IntentFilter userPresentFilter = new IntentFilter();
        userPresentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        userPresentFilter.addAction(Intent.ACTION_SCREEN_ON);
        userPresentFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
        userPresentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(screenReceiver, userPresentFilter);

        IntentFilter packageModifiedFilter = new IntentFilter();
        packageModifiedFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageModifiedFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageModifiedFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageModifiedFilter.addDataScheme("package");
        registerReceiver(packageChangeReceiver, packageModifiedFilter);

        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.ralnora.lockmeout.ALARM_CHECK_P");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(alarmReceiver, alarmFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(alarmReceiver, alarmFilter);
        }

        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND");
        controlFilter.addAction("com.ralnora.lockmeout.are");
        controlFilter.addAction("com.ralnora.lockmeout.INTENT_SHARED_PREFS_BEING_ALTERED");
        controlFilter.addAction("com.ralnora.lockmeout.INTENT_ALLOW_GETTING_PERMISSION");
        controlFilter.addAction("com.ralnora.lockmeout.TRYING_TO_DISABLE_DEVICE_ADMIN");
        controlFilter.addAction("com.ralnora.lockmeout.GO_HOME");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(controlReceiver, controlFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, controlFilter);
        }

        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onCreate() finished");
    }

}
