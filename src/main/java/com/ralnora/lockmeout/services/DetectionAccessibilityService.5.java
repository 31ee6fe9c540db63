package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetectionAccessibilityService extends AccessibilityService {
    private static final String TAG = "LockMeOut.DetectionAccessibilityService";

    String blockedPackageName;
    private Messenger iabMessenger;
    private String locale;
    private boolean monitorBindRequested;
    private int lockedAppCount;
    private boolean iabBinding;
    private boolean monitorServiceStarted;
    private boolean iabServiceReady;
    private boolean appDetectionDelayActive;
    private List<String> blockedPackages;
    private boolean initialAppCountChange;
    private List<String> detectedSettingsPackages;
    private boolean multipleAppsBeforeNone;
    private List<String> detectedLauncherPackages;
    private boolean android14Unlocked;
    boolean overlayDismissPending;
    List<String> newPackageNamesWhileNavigating;
    private BroadcastReceiver screenBroadcastReceiver;
    boolean screenTimeoutPaused;
    boolean isSamsung;
    private boolean skipLockOnNewEvent;
    private boolean lockScreenWhenBlocking;
    private boolean askedForPassword;
    private WindowManager windowManager;
    private boolean gestureDetected;
    private WindowManager.LayoutParams overlayLayoutParams;
    boolean cameraTileAvailable;
    PackageManager packageManager;
    Handler handler;
    private KeyguardManager keyguardManager;
    private boolean ignoreBlockedStatus;
    private Handler delayHandler;
    private Runnable appDetectionDelayRunnable;
    private boolean multipleAppsDetected;
    Point realScreenSize;
    boolean lockScreenPaused;
    private View overlayView;
    ArrayList<String> activeWindows;
    private boolean rafrPending;
    private boolean overlayAttached;
    private Messenger monitorMessenger;
    private final ServiceConnection monitorConnection;
    private final ServiceConnection iabConnection;

    private void bindIabService() {
        Utils.logDebug(TAG, "bindIabService()");
        // A bind already in flight (iabBinding) or already connected (iabMessenger set) is left
        // alone, so repeated calls never issue a second bindService for the same connection.
        if (iabBinding || iabMessenger != null) {
            Utils.logDebug(TAG, "IabService already bound or binding");
            return;
        }

        Utils.logDebug(TAG, "Binding IabService");
        iabBinding = true;
        // Readiness is cleared until the new connection reports in, so nothing treats the service
        // as usable while the bind is pending.
        iabServiceReady = false;
        bindService(new Intent(this, IabService.class), iabConnection, Context.BIND_AUTO_CREATE);
    }

    final void navigateAwayFromSettings(int runType, boolean isRetry, int minDelayMs, boolean retryOptionOne,
            boolean retryOptionTwo, boolean retryOptionThree, boolean openSystemSettings,
            boolean openPermissionControllerPage, boolean closeNotificationShade, boolean lookForLmoCard,
            boolean checkSettingsNodes, boolean checkAllNodes, boolean removeFromRecents, boolean extraCheckOne,
            boolean extraCheckTwo, boolean extraCheckThree) {
        Utils.logDebug(TAG, "navigateAwayFromProtectedSettingAndAskForPassword()");
        // A fresh run is dropped while a previous one is still active and the screen is unlocked.
        // Retries always pass, and a locked screen lets a new run start.
        if (!isRetry && ignoreBlockedStatus && !isScreenLocked()) {
            Utils.logWarning(TAG, "Already navigating away from settings and screen unlocked, returning!");
            return;
        }

        // Set before the delayed task is posted, so events arriving during the delay see the
        // navigation as already underway.
        ignoreBlockedStatus = true;
        setNavigatingAway(true);
        trackNavigationRun(isRetry, runType);
        // The wait is never shorter than minDelayMs. For example, a navigation delay of 300 and
        // minDelayMs of 500 waits 500 ms.
        int delayMs = Math.max(getNavigationDelayMs(false), minDelayMs);
        Handler navigationHandler = new Handler();

        Runnable navigationRunnable = new Runnable() {
            @Override
            public void run() {
                // Hand over to a retry if the navigation was interrupted
                if (wasNavigationInterrupted(true, extraCheckTwo, extraCheckOne, false, extraCheckThree, false, false)) {
                    retryNavigateAwayFromSettings(retryOptionOne, retryOptionTwo, retryOptionThree, openSystemSettings,
                            openPermissionControllerPage, closeNotificationShade, lookForLmoCard, checkSettingsNodes,
                            removeFromRecents, extraCheckOne, extraCheckTwo, extraCheckThree);
                    return;
                }

                if (closeNotificationShade) {
                    Utils.logDebug(TAG, "NAFPS - Dismissing notification shade");
                    dismissNotificationShade(false);
                }

                if (openSystemSettings) {
                    Utils.logDebug(TAG, "NAFPS - Opening fresh system settings");
                    Utils.openSystemSettings(DetectionAccessibilityService.this);
                }

                if (openPermissionControllerPage) {
                    Utils.logDebug(TAG, "NAFPS - Opening different permission controller page");
                    Utils.openActivity(DetectionAccessibilityService.this, packageManager,
                            "com.google.android.permissioncontroller",
                            "com.android.permissioncontroller.role.ui.DefaultAppListActivity");
                }

                if (lookForLmoCard) {
                    Utils.logDebug(TAG, "NAFPS - Scanning for LMO card");
                    // The Google permission controller package is tried first. The platform
                    // package is only scanned when that yields no root nodes.
                    List<AccessibilityNodeInfo> nodes = getRootNodesOfPackage("com.google.android.permissioncontroller", false);
                    if (nodes.isEmpty()) {
                        nodes = getRootNodesOfPackage("com.android.permissioncontroller", false);
                    }
                    // This branch and the checkAllNodes branch both end the run. The order of the
                    // if blocks sets their priority.
                    for (AccessibilityNodeInfo node : nodes) {
                        scanForLmoCard(node);
                    }
                    resumeAppDetection(false, false);
                    return;
                }

                if (checkAllNodes) {
                    boolean protectedSettingFound = false;
                    List<AccessibilityNodeInfo> allNodes = getAllRootNodes();
                    for (AccessibilityNodeInfo node : allNodes) {
                        if (isProtectedSettingNode(node)) {
                            protectedSettingFound = true;
                            break;
                        }
                    }
                    resumeAppDetection(protectedSettingFound, false);
                    return;
                }

                if (!removeFromRecents && !checkSettingsNodes) {
                    // Without a scan, the blocked page is assumed to still be visible. A page that
                    // was just opened gets the delayed blocking path so it has time to appear.
                    resumeAppDetection(true, openSystemSettings || openPermissionControllerPage);
                    return;
                }

                boolean protectedSettingFound = false;
                if (!removeFromRecents) {
                    List<AccessibilityNodeInfo> settingsNodes = getRootNodesOfPackage("com.android.settings", false);
                    for (AccessibilityNodeInfo node : settingsNodes) {
                        if (isProtectedSettingNode(node)) {
                            protectedSettingFound = true;
                            break;
                        }
                    }
                }

                // removeFromRecents forces the recents removal without a scan. Otherwise removal
                // happens only when a protected setting was found in the settings package.
                if (!removeFromRecents && !protectedSettingFound) {
                    resumeAppDetection(false, false);
                } else {
                    Utils.logDebug(TAG, "NAFPS - Removing app from recents");
                    removeAppFromRecentApps(false, false);
                }
            }
        };

        // The runnable is not posted directly. It goes to NafpsTask together with the handler and
        // all the retry options.
        navigationHandler.postDelayed(new NafpsTask(this, retryOptionOne, retryOptionTwo, retryOptionThree,
                openSystemSettings, openPermissionControllerPage, closeNotificationShade, lookForLmoCard,
                checkSettingsNodes, removeFromRecents, extraCheckOne, extraCheckTwo, extraCheckThree,
                navigationHandler, navigationRunnable), delayMs);
    }

    private boolean clickDeviceAdmin(List<AccessibilityNodeInfo> deviceAdminFreeze_nodeInfoList) {
        // This applies only on Android 14 and later while android14Unlocked is false, and only the
        // English label is matched. Every other case returns false.
        if (!android14Unlocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            List<String> deviceAdminStrings = new ArrayList<>();

            if (locale.contains("en")) {
                // English
                deviceAdminStrings.add("Device admin");
                // Tap on Device admin in English
                if (matchNodeTexts(deviceAdminFreeze_nodeInfoList, deviceAdminStrings, null, true, false, false, false, false, false)) {
                    Utils.logDebug(TAG, "Tapped on device admin!");
                    return true;
                }
            }
        }

        return false;
    }

    private void updateOverlayDimensions(int width, int height) {
        Utils.logDebug(TAG, "updateOverlayParamsDimensions(width: " + width + ", height: " + height + ")");
        // WindowManager throws when updating a view that is not attached, so this does nothing
        // until the overlay is attached. The size always comes from realScreenSize, which must
        // already be set.
        if (overlayLayoutParams != null && overlayAttached) {
            overlayLayoutParams.width = realScreenSize.x;
            overlayLayoutParams.height = realScreenSize.y;

            windowManager.updateViewLayout(overlayView, overlayLayoutParams);
        }
    }

    private void bindMonitorService() {
        Utils.logDebug(TAG, "bindMonitorService()");
        if (monitorBindRequested || monitorMessenger != null) {
            Utils.logDebug(TAG, "MonitorService already bound or binding");
            return;
        }

        Utils.logDebug(TAG, "Binding MonitorService");
        monitorBindRequested = true;
        monitorServiceStarted = false;
        // The action is part of the Intent's identity for binding, which keeps this bind distinct
        // from an Intent to MonitorService that has no action.
        bindService(new Intent(getApplicationContext(), MonitorService.class).setAction("LockMeOut.DetectionAccessibilityService"), monitorConnection, Context.BIND_AUTO_CREATE);
    }

    final void onPipDismissed(boolean pipDismissedBroadcastReceived, boolean needMoreRetriesForRafr_overlayStatus) {
        if (pipDismissedBroadcastReceived) {
            Utils.logDebug(TAG, "Delaying app detection after dismissing PIP");
            // Detection resumes 500 ms later. The message below goes out at 750 ms, after that
            // delay has expired.
            delayAppDetection(500L);
            initialAppCountChange = true;

            if (needMoreRetriesForRafr_overlayStatus) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.logDebug(TAG, "Sending message that we're done dismissing PIP");
                        sendMessageToMonitor(13, null);
                    }
                }, 750);
            }
        } else if (needMoreRetriesForRafr_overlayStatus) {
            // Without the broadcast there is nothing to wait for, so the message is sent at once.
            Utils.logDebug(TAG, "Sending message that we're done dismissing PIP");
            sendMessageToMonitor(13, null);
        }

        // Cleared on every path, including when nothing is sent.
        overlayDismissPending = false;
    }

    private boolean clickSamsungDisableButton(List<AccessibilityNodeInfo> disableNode_nodeInfoList) {
        // Only Samsung devices in an English locale can get a match. All others return false.
        if (!isSamsung) {
            return false;
        }

        List<String> disableStrings = new ArrayList<>();

        if (locale.contains("en")) {
            // English
            disableStrings.add("Disable");
            // Tap on Disable in English
            if (matchNodeTexts(disableNode_nodeInfoList, disableStrings, null, true, true, false, true, false, false)) {
                Utils.logDebug(TAG, "Tapped on Samsung's disable button!");
                return true;
            }
        }

        return false;
    }

    final boolean updateOverlayFlags(boolean allowTouches, boolean allowOutsideTouches) {
        Utils.logDebug(TAG, "updateOverlayParamsFlags(touchable [" + allowTouches + "], focusable[" + allowOutsideTouches + "])");

        // Returns false both here and when nothing changes, so callers cannot tell a detached
        // overlay from an unchanged one.
        if (overlayLayoutParams == null || !overlayAttached) {
            Utils.logError(TAG, "Could not set params. paramsOverlayView is null or not attached to window");
            return false;
        }

        int newFlags;
        int oldFlags = overlayLayoutParams.flags;

        // Block touches to other windows
        if (allowTouches) {
            // Clearing FLAG_NOT_TOUCHABLE lets the overlay receive touches, so they do not reach
            // the windows beneath it.
            newFlags = oldFlags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            newFlags = oldFlags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        // Block touches to keyboard, hardware buttons, etc.
        if (allowOutsideTouches) {
            // Clearing FLAG_NOT_FOCUSABLE lets the overlay take focus, which keeps key input from
            // going to the windows beneath it.
            newFlags = newFlags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            newFlags = newFlags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        // Skips a redundant updateViewLayout when the flags already match.
        if (newFlags == oldFlags) {
            Utils.logDebug(TAG, "params already in desired state");
            return false;
        }

        overlayLayoutParams.flags = newFlags;
        windowManager.updateViewLayout(overlayView, overlayLayoutParams);
        Utils.logDebug(TAG, "params updated (oldFlags [" + oldFlags + "], newFlags[" + newFlags + "])");

        return true;
    }

    private void clearListsOfDetectedPackageNames() {
        Utils.logDebug(TAG, "clearListsOfDetectedPackageNames()");
        // The lists and both multiple-app flags are reset together, so detection restarts from an
        // empty state.
        activeWindows.clear();
        detectedLauncherPackages.clear();
        blockedPackages.clear();
        detectedSettingsPackages.clear();
        multipleAppsBeforeNone = false;
        multipleAppsDetected = false;
    }

    private void resumeAppDetection(boolean isBlockedPageVisibleAfterBlocking, boolean useHandlerForBlocking) {
        // When nothing is blocked, or the keyguard is already locked, only the overlay is
        // restored.
        if (!isBlockedPageVisibleAfterBlocking || keyguardManager.isKeyguardLocked()) {
            showOverlay(true);
            resetProtectedSettingsRetry();
            return;
        }

        Runnable blockingLoopHandlerRunnable = new Runnable() {
            @Override
            public void run() {
                // When locking, the overlay goes to false right away. Otherwise it is restored to
                // true one second after the password activity opens.
                if (DetectionAccessibilityService.this.lockScreenWhenBlocking) {
                    doLockDevice();
                    openPasswordActivity();
                    showOverlay(false);
                    resetProtectedSettingsRetry();
                } else {
                    openPasswordActivity();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOverlay(true);
                            resetProtectedSettingsRetry();
                        }
                    }, 1000);

                }
            }
        };

        if (useHandlerForBlocking) {
            // Used when a page was just opened, giving it one second to appear before blocking.
            new Handler().postDelayed(blockingLoopHandlerRunnable, 1000);
        } else {
            blockingLoopHandlerRunnable.run();
        }
    }

    private boolean clickEditShortcutsDone(List<AccessibilityNodeInfo> nodeInfoList, AccessibilityNodeInfo rootInActiveWindow) {
        if (!cameraTileAvailable) {
            return false;
        }
        List<String> strings = new ArrayList<>();

        if (locale.contains("en")) {
            // English
            strings.add("Done");
            // Tap on "Done" in English
            // Find Lock Me Out widget to make sure it's the right "Done" button
            if (matchNodeTexts(nodeInfoList, strings, null, true, true, false, false, false, false) && hasMatchingNodeInfo(rootInActiveWindow, Collections.singletonList("Lock Me Out"), true, true, false, true, false, false, true, true, false, 40)) {
                Utils.logDebug(TAG, "Tapped on Edit shortcuts!");
                return true;
            }
        }

        return false;
    }

    private void resetDetectionState() {
        updateInstalledLaunchers();
        updateBrowserPackageNames();
        checkNullNodeApps();
    }

    final boolean clickNodeInfo(AccessibilityNodeInfo nodeInfo, int countHowManyParentsToTry) {
        Utils.logDebug(TAG, "clickNodeInfo()");

        // This also ends the parent recursion when getParent() returns null at the root.
        if (nodeInfo == null) {
            return false;
        }

        Utils.logDebug(TAG, "Trying to click node with viewId [" + nodeInfo.getViewIdResourceName() + "]");

        boolean result;

        // Check if the node is available and clickable
        if (nodeInfo.isClickable()) {
            // Click the node
            result = nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } else {
            Utils.logWarning(TAG, "Node is not clickable, requesting it shows on screen!");

            // The outcome is only logged. The refresh below decides what happens next.
            if (!nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId())) {
                Utils.logDebug(TAG, "Could not bring on screen");
            } else {
                Utils.logDebug(TAG, "Successfully brought on screen");
            }

            // Re-reads the node so isClickable reflects its state after the show-on-screen
            // request.
            nodeInfo.refresh();

            if (nodeInfo.isClickable()) {
                Utils.logDebug(TAG, "Node is now clickable");

                result = nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);

                if (result) {
                    Utils.logDebug(TAG, "Clicked node with viewId [" + nodeInfo.getViewIdResourceName() + "]");
                } else {
                    Utils.logDebug(TAG, "Could not click node with viewId [" + nodeInfo.getViewIdResourceName() + "]");
                }
            } else {
                // Recursion depth is bounded by the count. With 2, the node, its parent and its
                // grandparent are tried before falling back to a tap.
                if (countHowManyParentsToTry > 0) {
                    // Try to click the parent
                    Utils.logDebug(TAG, "Node is still not clickable, trying parent!");
                    result = clickNodeInfo(nodeInfo.getParent(), countHowManyParentsToTry - 1);
                } else {
                    Utils.logDebug(TAG, "Node is still not clickable after trying parents. Using tap gesture to click!");

                    final Rect bounds = new Rect();
                    nodeInfo.getBoundsInScreen(bounds);

                    // The overlay stops taking touches and focus so the tap gesture reaches the
                    // app below. Both are restored after the tap is dispatched.
                    updateOverlayFlags(false, false);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapPointOnScreen(bounds.centerX(), bounds.centerY(), true);
                            updateOverlayFlags(true, true);
                        }
                    }, 100);

                    // Reported as true before the tap runs. Success of the tap itself is never
                    // checked.
                    result = true;
                }
            }
        }

        return result;
    }

    final void onRecentAppRemovalFinished(boolean appRemoved) {
        Utils.logDebug(TAG, "Finished removing app from recents. Successful: " + appRemoved + ", after " + lockedAppCount + " retries");
        goHome();

        // Runs 1500 ms after going home, giving the launcher time to settle before the next step.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (appRemoved && ignoreBlockedStatus && !newPackageNamesWhileNavigating.isEmpty()) {
                    Utils.logDebug(TAG, "Removing one more app from recent apps, listAllNewPackageNamesDetectedWhileNAFPS.size(): " + newPackageNamesWhileNavigating.size());
                    // Drops the last entry each pass, so the list shrinks by one for every extra
                    // removal started from here.
                    newPackageNamesWhileNavigating.remove(newPackageNamesWhileNavigating.size() - 1);

                    // An interrupted state goes to the retry path instead of starting a plain
                    // removal.
                    if (wasRemoveAppFromRecentAppsInterrupted(true, false, true, false, false, false, false, false)) {
                        retryRemoveAppFromRecentApps();
                    } else {
                        removeAppFromRecentApps(true, false);
                    }
                } else {
                    if (ignoreBlockedStatus) {
                        if (gestureDetected) {
                            // The gesture case sends this message and passes false below, so
                            // blocking is not resumed as if the page were still visible.
                            sendMessageToMonitor(17, null);
                        }

                        resumeAppDetection(!gestureDetected, false);
                    } else {
                        showOverlay(true);
                    }

                    // Reset only once no further removal is started. A chained removal keeps the
                    // pending state and the count.
                    lockScreenPaused = false;
                    rafrPending = false;
                    blockedPackageName = null;
                    lockedAppCount = 0;
                }
            }
        }, 1500);
    }

    private boolean clickExternalDisplays(List<AccessibilityNodeInfo> nodeInfoList) {
        List<String> strings = new ArrayList<>();

        if (locale.contains("en")) {
            // English
            strings.add("External displays");
            // Tap on "External displays" in English
            if (matchNodeTexts(nodeInfoList, strings, null, true, true, false, false, false, false)) {
                Utils.logDebug(TAG, "Tapped on \"External displays\"!");
                return true;
            }
        }

        return false;
    }

    private void delayAppDetection(long timeToWaitMS) {
        Utils.logDebug(TAG, "delayAppDetection(delayMS[" + timeToWaitMS + "])");
        appDetectionDelayActive = true;
        // Removing first makes repeated calls extend the delay instead of stacking runnables. A
        // call at 0 ms and another at 300 ms, both 500 ms, end the delay at 800 ms.
        delayHandler.removeCallbacks(appDetectionDelayRunnable);
        delayHandler.postDelayed(appDetectionDelayRunnable, timeToWaitMS);
    }

    private void goHomeIfIdle() {
        // Returns while either flag is set, so going home cannot cut into navigation away from
        // settings or removal from recents.
        if (ignoreBlockedStatus || lockScreenPaused) {
            Utils.logWarning(TAG, "Currently navigatingAwayFromSettings or removingAppFromRecents, not going home!");
            return;
        }

        goHome();
    }

    private boolean clickFactoryReset(List<AccessibilityNodeInfo> nodeInfoList) {
        List<String> strings = new ArrayList<>();

        // The first locale check that matches wins, because contains is tested in order. Some
        // locales supply several fragments.
        if (locale.contains("en")) {
            // English
            strings.add("factory");
            strings.add("reset");
        } else if (locale.contains("ar")) {
            // Arabic
            strings.add("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0636\u0628\u0637 \u0639\u0644\u0649 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0623\u0635\u0644\u064a\u0629");
        } else if (locale.contains("es")) {
            // Spanish (Español)
            strings.add("borrar todo");
        } else if (locale.contains("fr")) {
            // French (Français)
            strings.add("rétablir la configuration d'usine");
        } else if (locale.contains("de")) {
            // German (Deutsch)
            strings.add("auf Werkseinstellungen zurücksetzen");
        } else if (locale.contains("it")) {
            // Italian (Italiano)
            strings.add("ripristino dei dati di fabbrica");
        } else if (locale.contains("pt_PT")) {
            // Portuguese European (Português europeu)
            strings.add("Apagar todos os dados");
        } else if (locale.contains("pt_BR")) {
            // Portuguese Brazilian (Português brasileiro)
            strings.add("redefinir para a configuração original");
        } else if (locale.contains("nl")) {
            // Dutch (Nederlands)
            strings.add("fabrieksinstellingen terugzetten");
        } else if (locale.contains("cs")) {
            // Czech (Čeština)
            strings.add("tovární reset");
        } else if (locale.contains("ja")) {
            // Japanese (日本語)
            strings.add("\u521d\u671f\u8a2d\u5b9a\u306b\u30ea\u30bb\u30c3\u30c8");
        } else if (locale.contains("zh_CN")) {
            // Chinese Simplified (简体中文)
            strings.add("\u6062\u590d\u51fa\u5382\u8bbe\u7f6e");
        } else if (locale.contains("zh_TW")) {
            // Chinese Traditional (繁體中文)
            strings.add("\u6062\u5fa9\u539f\u5ee0\u8a2d\u5b9a");
        } else if (locale.contains("ru")) {
            // Russian (русский)
            strings.add("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u0434\u0430\u043d\u043d\u044b\u0435");
        } else if (locale.contains("tr")) {
            // Turkish (Türkçe)
            strings.add("fabrika ayarlar\u0131na s\u0131f\u0131rla");
        } else if (locale.contains("bg")) {
            // Bulgarian (български)
            strings.add("\u0432\u044a\u0437\u0441\u0442\u0430\u043d\u043e\u0432\u044f\u0432\u0430\u043d\u0435 \u043d\u0430 \u0444\u0430\u0431\u0440\u0438\u0447\u043d\u0438\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        } else if (locale.contains("sv")) {
            // Swedish (Svenska)
            strings.add("återställ standardinst");
        } else if (locale.contains("ro")) {
            // Romanian (Română)
            strings.add("revi");
            strings.add("set\u0103rile");
            strings.add("fabric\u0103");
        } else if (locale.contains("hu")) {
            // Hungarian (Magyar)
            strings.add("gyári beállítások visszaállítása");
        } else if (locale.contains("pl")) {
            // Polish (Polski)
            strings.add("przywr\u00f3\u0107 dane fabryczne");
        } else {
            // An unsupported locale returns without scanning any nodes.
            return false;
        }

        if (matchNodeTexts(nodeInfoList, strings, null, true, false, false, true, false, false)) {
            Utils.logDebug(TAG, "Tapped on factory reset!");
            return true;
        }

        return false;
    }

    private void updateRealScreenSize(Display display) {
        // A new Point is made each time. getRealSize reports the full display, including areas
        // covered by system bars.
        realScreenSize = new Point();
        display.getRealSize(realScreenSize);

        Utils.logDebug(TAG, "realScreenSize x: " + realScreenSize.x + ", realScreenSize y: " + realScreenSize.y);
    }
}
