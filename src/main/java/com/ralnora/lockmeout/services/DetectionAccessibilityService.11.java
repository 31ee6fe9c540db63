package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessibility service that watches clicks, touch interactions and window changes. It moves the
 * user away from protected settings screens and runs app detection.
 */
public class DetectionAccessibilityService extends AccessibilityService
{
    private static final String TAG = "LockMeOut.DetectionAccessibilityService";

    private boolean areActive;
    private boolean android14Unlocked;

    private PowerManager powerManager;
    private KeyguardManager keyguardManager;

    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferenceGroup;

    private WindowManager windowManager;
    ArrayList activeWindows;

    Point screenSize;

    private List browserPackageNames;

    private List allLaunchers;
    private List pendingLaunchers;
    private List lockoutIconPackages;

    private boolean appDetectionActive;
    private boolean detectionEnabled;
    private boolean clickRecheckEnabled;

    private boolean browserCheckEnabled;

    private boolean appBlockingEnabled;

    Handler handler;
    private Runnable pendingContinuation;
    boolean lockScreenPaused;
    private boolean ignoreBlockedStatus;
    private boolean anyCurrentLockoutsRestricted;
    private boolean rafrPending;
    boolean configChanged;

    private String locale;

    private boolean gestureDetected;

    boolean isSamsung;

    boolean accessibilityMenuDetected;

    boolean launcherInterrupted;
    boolean homeScreenInterrupted;
    boolean gestureStarted;
    boolean gestureCompleted;

    private boolean allowingPermissionGrant;


    /**
     * Returns true only on Samsung devices when the clicked text matches the localized "Appear on
     * top" label. Locale matching is a substring test, checked for "en" first and then "de". Any
     * other locale returns false without inspecting the text.
     */
    private boolean clickSamsungAppearOnTop(List listEventText) {
        if (!isSamsung) {
            return false;
        }

        List includedTexts = new ArrayList();
        if (locale.contains("en"))
            includedTexts.add("Appear on top");
        else if (locale.contains("de"))
            includedTexts.add("Am Anfang anzeigen");
        else
            return false;

        if (matchNodeTexts(listEventText, includedTexts, null, true, false, false, false, false, false)) {
            Utils.logDebug(TAG, "Tapped on Samsung's \"Appear on top\"!");
            return true;
        }

        return false;
    }

    /**
     * Applies the result of an online check carried in the bundle. Missing keys read as false.
     */
    public void applyOnlineState(Bundle bundle) {
        Utils.logDebug(TAG, "UPPS()");

        // Unbinding happens first, before the activation state is recomputed.
        unbindIabService2();

        boolean wasActive = areActive;
        areActive = Utils.checkActivation(this, true, bundle.getBoolean("onlineCSuccessful"), bundle.getBoolean("a_des_cuiat"), preferences, preferenceGroup);

        // The uninstall flag update and the broadcast happen only when the activation state
        // actually changes, so repeated identical results send nothing.
        if (areActive != wasActive) {
            updatePasswordProtectUninstallFlag();
            Bundle bundle2 = new Bundle();
            bundle2.putBoolean("areP", areActive);
            Utils.sendBroadcastWithExtras(this, "com.ralnora.lockmeout.are", bundle2);
        }

        // The alarm is rescheduled on every active result, even when the state did not change.
        if (areActive) {
            scheduleCheckPAlarm();
        }
    }

    /**
     * Handles every accessibility event in a fixed order. First a deferred continuation, then
     * touch tracking, then click interception by package, and finally detection. The order matters
     * because the null-package return sits between those stages.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        // A pending continuation takes priority over rafrPending, and at most one of them runs per
        // event. Either runs only while the screen is on and the keyguard is gone, unless
        // hasStartingTaskId() reports a task. This is how work deferred at the lock screen resumes
        // on the first event after unlocking.
        if ((pendingContinuation != null || rafrPending) && powerManager.isScreenOn() && (!isScreenLockedNow() || hasStartingTaskId())) {
            if (pendingContinuation != null) {
                Utils.logDebug(TAG, "Accessibility event fired to continue NAFPS");
                pendingContinuation.run();
            } else if (rafrPending) {
                Utils.logDebug(TAG, "Accessibility event fired to continue RAFR");
                retryRemoveAppFromRecentApps2();
            }
        }

        int eventType = event.getEventType();

        // Touch tracking only runs while ignoreBlockedStatus or lockScreenPaused is set.
        // 0x00100000 and 0x00200000 are AccessibilityEvent.TYPE_TOUCH_INTERACTION_START and _END.
        // A start after homeScreenInterrupted, or an end after gestureCompleted, clears that flag
        // instead of recording a user touch. Any other end marks the launcher as interrupted.
        if (powerManager.isScreenOn() && (ignoreBlockedStatus || lockScreenPaused)) {
            if (eventType == 0x00100000) {
                Utils.logDebug(TAG, "Touch event - start");

                if (homeScreenInterrupted) {
                    Utils.logDebug(TAG, "Ignoring touch start, likely our gesture");
                    homeScreenInterrupted = false;
                } else {
                    gestureStarted = true;
                }
            } else if (eventType == 0x00200000) {
                Utils.logDebug(TAG, "Touch event - end");

                if (gestureCompleted && !homeScreenInterrupted) {
                    Utils.logDebug(TAG, "Ignoring touch end, likely our gesture");
                    gestureCompleted = false;
                } else {
                    launcherInterrupted = true;
                }
            }
        }

        CharSequence eventPackageName = event.getPackageName();

        // Events without a package stop here. They still reach the continuation and touch tracking
        // above, but never the click handling or detection below.
        if (eventPackageName == null) {
            return;
        }

        String evPkgStr = eventPackageName.toString();

        // This applies to every event type, not only clicks, for packages in pendingLaunchers.
        if (powerManager.isScreenOn() && detectionEnabled && !allowingPermissionGrant && pendingLaunchers.contains(evPkgStr)) {
            setOverlayDelay(true);
        }


        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
                || eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {

            Utils.logDebug(TAG, "Click or long-click event in pkg: [" + evPkgStr + "], listEventText: "
                    + event.getText() + ", contentDescription: " + event.getContentDescription());

            // Precedence: (detectionEnabled && !allowingPermissionGrant) ||
            // anyCurrentLockoutsRestricted. A restricted lockout enables click handling even while
            // detection is off or a permission grant is being allowed. In every case the package
            // must be in allLaunchers.
            if ((detectionEnabled && !allowingPermissionGrant || anyCurrentLockoutsRestricted) && allLaunchers.contains(evPkgStr)) {
                List listEventText = event.getText();

                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {

                    Utils.logDebug(TAG, "View clicked within tampering package: [" + evPkgStr + "], listEventText: [" + listEventText + "]");

                    // Settings, settings search and the Pixel launcher share one set of checks.
                    if (evPkgStr.equals("com.android.settings")
                            || evPkgStr.equals("com.google.android.settings.intelligence")
                            || evPkgStr.equals("com.android.settings.intelligence")
                            || evPkgStr.equals("com.google.android.apps.nexuslauncher")
                            || evPkgStr.equals("com.amazon.settings")) {

                        if (clickSecurityAndPrivacy(listEventText, event.getClassName())) {
                            // SDK 34 is Android 14. Until android14Unlocked is set, the Android 14
                            // path uses a different set of navigateAwayFromSettings flags from
                            // older releases.
                            if (Build.VERSION.SDK_INT >= 34 && !android14Unlocked) {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, evPkgStr.equals("com.google.android.settings.intelligence") || evPkgStr.equals("com.android.settings.intelligence"), false, false, false, false, false, false, false, false);
                            } else {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (!evPkgStr.equals("com.google.android.apps.nexuslauncher") && tapLockMeOut(listEventText)
                                || tapMultipleUsers(listEventText) || tapDateTime(listEventText) || tapAccessibilityUsage(listEventText)
                                || clickDeviceAdmin(listEventText)
                                || tapDeactivateDeviceAdmin(listEventText, event.getSource())
                                || tapAppLocationPermissions(listEventText) || tapLocationPermissionManager(listEventText)
                                || tapAppNotifications(listEventText)
                                || clickFactoryReset(listEventText)
                                || tapDeveloperOptions(listEventText) || clickUsbDebugging(listEventText)
                                || tapWirelessDebugging(listEventText, event.getContentDescription())
                                || tapMockLocationApp(listEventText) || tapRemoveAccount(listEventText)
                                || clickExternalDisplays(listEventText)
                                || clickResetAccessibility(listEventText)
                                || clickResetAllSettings(listEventText)
                                || tapSamsungShortcutPicker(listEventText) || clickSamsungNotificationAccess(listEventText) || clickSamsungAppearOnTop(listEventText)
                                || tapSettingsSearchEntry(listEventText, event.getContentDescription())
                                || tapUsageAccessEntry(listEventText) || tapPerformanceOptimization(listEventText)
                                || tapAutoLaunch(listEventText)) {

                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);

                        } else if (anyCurrentLockoutsRestricted && (tapPrivateDns(listEventText))) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);
                            gestureDetected = true;
                        }

                    } else if (evPkgStr.equals("com.google.android.apps.tips")) {
                        if (clickPixelTipsSetUp(listEventText)) {
                            if (Build.VERSION.SDK_INT >= 34 && !android14Unlocked) {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);
                            } else {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }
                        }

                    } else if (evPkgStr.equals("com.google.android.permissioncontroller")
                            || evPkgStr.equals("com.android.permissioncontroller")
                            || evPkgStr.equals("com.samsung.accessibility")
                            || evPkgStr.equals("com.android.settingsaccessibility")
                            || evPkgStr.equals("com.miui.securitycenter")) {

                        if (tapLockMeOut(listEventText) || tapSamsungShortcutPicker(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);

                        } else if (evPkgStr.equals("com.miui.securitycenter") && tapBackgroundAutostart(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.android.systemui")) {
                        // These are read once and reused across the checks below.
                        CharSequence contentDescription = event.getContentDescription();
                        CharSequence className = event.getClassName();

                        if (clickSecurityAndPrivacy(listEventText, className)) {
                            if (Build.VERSION.SDK_INT >= 34 && !android14Unlocked) {
                                // Locked keyguard on Android 14 and up: nothing happens now. The
                                // runnable is run by a later event, once the screen is on and
                                // unlocked, with no extra delay (0).
                                if (keyguardManager.isKeyguardLocked()) {
                                    // Wait for the next event after unlocking before leaving the screen
                                    pendingContinuation = new Runnable() {
                                        @Override
                                        public void run() {
                                            int taskId = getTaskIdFromEvent(event);
                                            navigateAwayFromSettings(taskId, false, 0, true, false, false, false, false, false, false, false, false, false, false, false, false);
                                        }
                                    };
                                } else {
                                    navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);
                                }
                            } else if (!keyguardManager.isKeyguardLocked()) {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (tapPermissionReminder(listEventText)) {
                            if (Build.VERSION.SDK_INT >= 34 && !android14Unlocked) {
                                if (keyguardManager.isKeyguardLocked()) {
                                    pendingContinuation = new Runnable() {
                                        @Override
                                        public void run() {
                                            int taskId = getTaskIdFromEvent(event);
                                            navigateAwayFromSettings(taskId, false, 0, true, false, false, false, false, false, false, false, false, true, false, false, false);
                                        }
                                    };
                                } else {
                                    navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);
                                }
                            } else {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (tapDisplayOverOtherApps(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, true, true, false, false, false, false, false, false, false, false, false);

                        } else if (tapCameraMicBubble(contentDescription)) {
                            if (!keyguardManager.isKeyguardLocked()) {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (keyguardManager.isKeyguardLocked() && clickFactoryReset(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, false, false, false, false, false, false, false, true, false, false);

                        } else if (tapLocationAccessPopup(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, true, true, false);

                        } else if (tapActiveApps(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, true, false, false, false, false, true, false, false);

                        } else if (tapHuaweiUltraBatterySaver(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);

                        } else if (clickPowerModeTile(contentDescription)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.google.android.apps.nbu.files")) {
                        if (tapLockMeOut(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);

                        } else if (tapMoreOptionsInFilesApp(listEventText, event.getSource())) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, false, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.google.android.packageinstaller") && tapManageDeviceAdminNotification(listEventText)) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);

                    } else if (evPkgStr.equals("android")) {
                        // The edit shortcuts Done button is the only case that sets the last
                        // navigateAwayFromSettings flag.
                        if (clickEditShortcutsDone(listEventText, event.getSource())) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, false, false, false, false, false, false, false, false, false, true);

                        } else if (tapSamsungShortcutPicker(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, false, false, false, true, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.google.android.apps.wellbeing") && tapManageNotifications(listEventText)) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, false, false, false, false, false, false, false, false, false);
                    }

                    // This is a separate if, not part of the else-if chain above. It is checked
                    // for every click in a launcher package, so a package that also matched an
                    // earlier branch can trigger a second navigateAwayFromSettings call for the
                    // same event.
                    if (lockoutIconPackages.contains(evPkgStr)) {
                        if (tapAppInfo(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, false, true, false, false, false, false, false);
                        } else if (detectLockMeOutIconTap(listEventText, event.getSource())) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, true, false, false, false, false, false, false, false, false, false, false);
                        } else if (clickSamsungDisableButton(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, false, false, false, false, false, false, false, false, true, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.samsung.android.lool")) {
                        if (tapLockMeOut(listEventText) || tapSamsungLoolEntry(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.huawei.systemmanager")) {
                        if (tapLockMeOut(listEventText) || tapHuaweiPrivateSpace(listEventText) || tapHuaweiAppLaunch(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.vivo.abe")) {
                        if (tapLockMeOut(listEventText) || tapVivoBackgroundPower(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.vivo.systemuiplugin")) {
                        if (tapVivoMiniScreen(listEventText)) {
                            // Uses a 4000 ms delay, four times the usual 1000 ms.
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 4000, true, false, false, false, false, true, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.oplus.battery") && tapLockMeOut(listEventText)) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, true, false, false, false, false, false, false, false, false, false);
                    }

                } else if (lockoutIconPackages.contains(evPkgStr)) {
                    // This only fires when the event carries at most two text entries, and it
                    // navigates with no delay.
                    if (listEventText.size() <= 2 && tapLockMeOut(listEventText)) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 0, false, false, false, false, false, false, false, false, false, false, false, false, false);

                    } else if (detectLockMeOutIconTap(listEventText, event.getSource())) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, true, false, false, false, false, false, false, false, false, false, false);
                    }

                } else if (evPkgStr.equals("com.android.systemui") || evPkgStr.equals("android")) {
                    if (tapRestart(listEventText) || tapPowerOff(listEventText)) {
                        // The fifth argument depends on the device, true only on Samsung.
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, isSamsung, false, false, false, false, false, false, false, false, true, true, false);

                    } else if (evPkgStr.equals("com.android.systemui")) {
                        if (clickSecurityAndPrivacy(listEventText, event.getClassName())
                                || tapCameraAccess(listEventText, event.getClassName()) || tapMicAccessTile(listEventText, event.getClassName())) {

                            if (Build.VERSION.SDK_INT >= 34 && !android14Unlocked) {
                                if (keyguardManager.isKeyguardLocked()) {
                                    pendingContinuation = new Runnable() {
                                        @Override
                                        public void run() {
                                            int taskId = getTaskIdFromEvent(event);
                                            navigateAwayFromSettings(taskId, false, 0, false, false, false, false, false, false, false, false, false, true, false, false, false);
                                        }
                                    };
                                } else {
                                    navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, false, false, false, true, false, false, false);
                                }
                            } else {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (tapLongLmoNotification(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, false, false, false, false, false, false, false, true, true, false);
                        }
                    }

                } else if (evPkgStr.equals("com.google.android.apps.nbu.files") && tapLockMeOut(listEventText)) {
                    navigateAwayFromSettings(getTaskIdFromEvent(event), false, 0, true, false, false, false, false, false, false, false, false, false, false, false, false);
                }
            }
        }

        if (powerManager.isScreenOn()) {
            // Precedence splits this into three cases. A window state change runs detection if any
            // detection mode is on. A content change runs it in three situations: app detection or
            // blocking is on, more than one window is active and the package is not systemui; or
            // the package is a pending launcher; or it is a watched browser. A click or long click
            // runs it only when clickRecheckEnabled and app detection or blocking is on.
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && (appDetectionActive || detectionEnabled || appBlockingEnabled || browserCheckEnabled)
                    || eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && ((appDetectionActive || appBlockingEnabled) && activeWindows.size() > 1 && !evPkgStr.equals("com.android.systemui") || detectionEnabled && !allowingPermissionGrant && pendingLaunchers.contains(evPkgStr) || browserCheckEnabled && browserPackageNames.contains(evPkgStr))
                    || (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) && clickRecheckEnabled && (appDetectionActive || appBlockingEnabled)) {

                // Content changes never request the early exit check; window state changes always
                // do, and clicks do when clickRecheckEnabled.
                boolean doEarlyExitCheck = (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) || clickRecheckEnabled && (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
                runDetection(doEarlyExitCheck, false, 6);
            }
        }
    }

    /**
     * Runs on rotation and other configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.logDebug(TAG, "onConfigurationChanged()");
        Utils.logDebug(TAG, "Orientation: " + ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape"));

        // configChanged is recorded only while RAFR or NAFPS state is active. Changes at other
        // times leave it untouched.
        if (lockScreenPaused || ignoreBlockedStatus) {
            Utils.logDebug(TAG, "Detected config change while RAFR or NAFPS!");
            configChanged = true;
        }

        // The screen size must be refreshed before the overlay is resized, because
        // updateOverlayDimensions reads screenSize. For example, after a rotation the x and y
        // values swap.
        updateRealScreenSize(windowManager.getDefaultDisplay());
        updateOverlayDimensions(screenSize.x, screenSize.y);
    }

}
