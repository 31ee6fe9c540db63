package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.UserManager;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;
import java.util.List;

public class DetectionAccessibilityService extends AccessibilityService {

    boolean serviceActive = false;

    private List<String> monitoredPackages;
    private int lockedAppCount = 0;

    private Handler delayHandler;
    private Handler detectionHandler;
    private Handler backgroundHandler;
    Handler handler;
    private int navigateAwayRetryCount;

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private boolean alarmPending;
    private BroadcastReceiver alarmReceiver;

    private UserManager userManager;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean android14Unlocked;
    private boolean observerRegistered;
    private ContentObserver prefsObserver;

    private boolean addOverlayPending;
    private boolean overlayReady;
    private boolean ignoreBlockedStatus;
    private boolean overlayBeingAdded;
    private boolean allowedUrlsChecked;
    private boolean overlayAttached;

    private List<String> activeLockPackages;
    private List<String> runningServiceApps;
    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferenceGroup;
    private boolean areActive;
    private boolean appDetectionActive;
    private boolean accessibilityEnabled;
    boolean lockScreenPaused;
    private Runnable detectionRunnable;
    private long lastDetectionTime;

    private Runnable appDetectionDelayRunnable;
    private Runnable pendingContinuation;
    private boolean appDetectionDelayActive;
    private boolean ignoreAppCountChange;
    private boolean multipleAppsDetected;
    private boolean rafrPending;
    private boolean navigateAwayInterrupted;
    boolean overlayDismissPending;

    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver packageChangeReceiver;
    private BroadcastReceiver controlReceiver;

    private boolean allowingPermissionGrant;

    @Override
    public void onDestroy() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onDestroy()");

        // detectionRunnable is removed from both detection and background handlers because either
        // may hold it. Pending work is cleared before the state below is reset, so nothing runs
        // against the reset state.
        detectionHandler.removeCallbacks(detectionRunnable);
        backgroundHandler.removeCallbacks(detectionRunnable);
        handler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacks(appDetectionDelayRunnable);
        pendingContinuation = null;

        alarmManager.cancel(alarmIntent);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(packageChangeReceiver);
        unregisterReceiver(alarmReceiver);
        unregisterReceiver(controlReceiver);
        // Unregister only what onServiceConnected registered. Clearing the flag lets a later
        // connection register the observer again.
        if (observerRegistered) {
            getContentResolver().unregisterContentObserver(prefsObserver);
            observerRegistered = false;
        }
        // The network callback is unregistered only when a ConnectivityManager was obtained.
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        serviceActive = false;
        monitoredPackages.clear();
        activeLockPackages.clear();
        ignoreBlockedStatus = false;
        accessibilityEnabled = false;
        lockScreenPaused = false;
        lockedAppCount = 0;
        navigateAwayRetryCount = 0;
        rafrPending = false;
        allowingPermissionGrant = false;
        multipleAppsDetected = false;
        appDetectionDelayActive = false;
        ignoreAppCountChange = false;
        allowedUrlsChecked = false;
        navigateAwayInterrupted = false;
        overlayDismissPending = false;
        lastDetectionTime = 0;
        // An overlay still being added is not removed here. The flag is set instead, and only an
        // overlay not in the middle of an add is removed directly.
        if (overlayBeingAdded) alarmPending = true;
        else removeOverlayViewFromWindowManager();
        overlayBeingAdded = false;
        overlayReady = false;
        addOverlayPending = false;
        overlayAttached = false;
        toggleTouchExploration(false);
        sendMessageToMonitor(15, null);
        unbindIabService();
        unbindMonitorService();

        // The superclass teardown runs last, after every receiver, handler and binding of this
        // service is released.
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onInterrupt()");
    }

    @Override
    protected void onServiceConnected() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onServiceConnected()");

        // The flag keeps a repeated connection from registering the same observer twice. It
        // watches the whole preferences authority, including descendant URIs.
        if (!observerRegistered) {
            getContentResolver().registerContentObserver(Uri.parse("content://" + getString(R.string.preferences_authority)), true, prefsObserver);
            observerRegistered = true;
        }

        areActive = Utils.isAnyLockoutActive(this, false, false, false, preferences, preferenceGroup);

        // Overlay flags from an earlier connection are cleared first so they cannot block or skew
        // the fresh add below.
        overlayBeingAdded = false;
        overlayReady = false;
        addOverlayPending = false;
        alarmPending = false;
        overlayAttached = false;
        initializeOverlayViews();
        addOverlayView();

        setUpService();

        // isAccessibilityTool() exists only from API 31. On older versions the flag keeps its
        // default of false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android14Unlocked = getServiceInfo().isAccessibilityTool();

        // With no UserManager the user is treated as unlocked. Otherwise binding waits until the
        // user's storage is unlocked.
        if (userManager == null || userManager.isUserUnlocked()) bindIabService();

        // Bind only to an already running MonitorService, and only when app detection or a
        // running-service app list gives it something to track.
        if (Utils.isServiceRunning(this, MonitorService.class) && (appDetectionActive || !runningServiceApps.isEmpty())) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Binding to MonitorService because it's already running!");
            bindMonitorService();
        }

        removeAppInfoProtectionShortcut();

        runDetection(false, false, 5);

        Utils.getInstalledApps2(this, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onUnbind()");
        return super.onUnbind(intent);
    }

}
