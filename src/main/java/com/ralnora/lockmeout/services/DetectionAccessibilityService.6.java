package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import com.ralnora.lockmeout.models.NodeIdentifier;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accessibility service that reads on-screen windows to work out the foreground apps, browser URLs
 * and protected settings screens. It reports results and acts on them.
 */
public class DetectionAccessibilityService extends AccessibilityService {
    private static final String TAG = "LockMeOut.DetectionAccessibilityService";

    String blockedPackageName;
    boolean notificationShadeDetected;
    private int detectionIntervalMs;
    boolean powerMenuDetected;
    private boolean newTaskDetected;
    private long lastDetectionTime;
    boolean systemPopupDetected;
    private long nextScheduledTime;
    private boolean tamperProtectionPaused;
    private boolean blockRecentAppsDuringAppLockout;
    private long navigationStartTime;
    private boolean appDetectionPaused;
    private List<String> recentUsagePackageNames;
    private boolean appDetectionDelayActive;
    private List<String> previousPackageNamesDetected;
    private boolean multipleAppsBeforeNone;
    private List<String> packageNamesDetectedWithoutUpdate;
    private List<String> lastDetectedUrls;
    private boolean detectAppsByWindowTitle;
    private List<String> browserPackageNames;
    private List<String> tamperPauseIgnoredPackageNames;
    private boolean appBlockingEnabled;
    private boolean browserCheckEnabled;
    private List<String> tamperProtectionPackageNames;
    private boolean detectAllUrls;
    private List<String> excludedTaskPackageNames;
    private boolean forceAppDetection;
    private List<String> browsersNavigatingAway;
    private boolean allowListActive;
    private List<String> urlsToFindOnPage;
    private List<String> blockedWebsites;
    private boolean forceReportDetectedApps;
    private List<String> allowedWebsites;
    private boolean pendingWindowCheck;
    private List<String> installedPackageNames;
    private List<String> uninstalledPackageNames;
    List<String> newPackageNamesWhileNavigating;
    private BroadcastReceiver alarmReceiver;
    private List<Integer> startingTaskIds;
    private BroadcastReceiver packageChangeReceiver;
    private List<Integer> detectedTaskIds;
    private BroadcastReceiver screenReceiver;
    private SparseArray<String> taskIdPackageNames;
    boolean notificationsBlockedByBroadcast;
    private BroadcastReceiver controlReceiver;
    private boolean blockEntireBrowser;
    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    boolean navigatingAway;
    boolean accessibilityMenuDetected;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferenceGroup;
    private boolean tamperProtectionEnabled;
    boolean selectToSpeakDetected;
    private boolean blockRecentAppsScreen;
    private PowerManager powerManager;
    private boolean taskWindowDetected;
    PackageManager packageManager;
    Handler handler;
    private KeyguardManager keyguardManager;
    private boolean nafpsActive;
    private Handler detectionHandler;
    private Handler backgroundHandler;
    private Runnable detectionRunnable;
    private boolean hideFromRecents;
    private boolean detectionEnabled;
    Runnable pendingRunnable;
    private boolean recheckPending;
    private List<String> appLockoutPackageNames;
    Point screenSize;
    boolean rafrActive;
    ArrayList<String> packageNamesDetected;
    private PendingIntent alarmIntent;
    private String lastBrowserPackage;
    private String blockedUrl;

    /**
     * One detection run. Unless runNow is set, runs are throttled to one per detectionIntervalMs
     * and a later run is posted instead. scheduleNextDetection also arranges the next periodic
     * run.
     */
    private void runDetection(boolean scheduleNextDetection, boolean runNow, int flags) {
        // With the screen off nothing is posted or scheduled, so the detection chain stops until
        // it is started again.
        if (!powerManager.isScreenOn()) {
            Utils.logDebug(TAG, "Screen no longer on, not running or scheduling next detection");
            return;
        }
        // With every feature off, the run returns before touching any state.
        if (!detectionEnabled && !appBlockingEnabled && !browserCheckEnabled && !tamperProtectionEnabled) {
            return;
        }
        // A pending recheck is consumed only when detection isn't paused. A delay is started only
        // if more than one app is currently listed.
        if (recheckPending && !isDetectionPaused()) {
            if (packageNamesDetected.size() > 1) {
                startAppDetectionDelay(500L);
            }
            recheckPending = false;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        if (!runNow) {
            // Throttle detection runs to at most one per detection interval
            if (nextScheduledTime > uptimeMillis) {
                if (nextScheduledTime - uptimeMillis <= detectionIntervalMs) {
                    return;
                }
                detectionHandler.removeCallbacks(detectionRunnable);
            }
            // Example: interval 1000 ms, last run 300 ms ago. This gives delay 700, the runnable
            // is posted 700 ms out, and the periodic schedule is set to 1200 ms. At 1000 ms or
            // more the delay is 0 and detection runs now.
            long timeSinceLastDetection = uptimeMillis - lastDetectionTime;
            long delay;
            if (timeSinceLastDetection < detectionIntervalMs) {
                delay = detectionIntervalMs - timeSinceLastDetection;
            } else {
                delay = 0L;
            }
            if (scheduleNextDetection) {
                scheduleDetection(delay + 500L);
            }
            if (delay > 0L) {
                detectionHandler.postDelayed(detectionRunnable, delay);
                // nextScheduledTime lets the next call see that a delayed run is already posted,
                // so it doesn't post a second one.
                nextScheduledTime = uptimeMillis + delay;
                return;
            }
        }
        // Recorded only when detection actually runs, not when it is merely posted, so the
        // throttle measures from real runs.
        lastDetectionTime = uptimeMillis;
        List<AccessibilityNodeInfo> rootNodes = new ArrayList<>();
        ArrayList<String> packageNamesDetectedNow = new ArrayList<>();
        Rect bounds = new Rect();
        int windowCount = 0;
        String overlayPackageName = null;
        boolean tamperPackageDetected = false;
        boolean unidentifiedWindow = false;
        boolean detectedByWindowTitle = false;
        boolean detectedBySavedTaskId = false;
        for (AccessibilityWindowInfo window : (List<AccessibilityWindowInfo>) getWindowList(true, nafpsActive || rafrActive)) {
            windowCount++;
            AccessibilityNodeInfo rootNode = getRootNode(window);
            int windowType = window.getType();
            // A task id of -1 means the window has no task. Such windows are never stored by task
            // or treated as task windows.
            int taskId = parseTaskId(window);
            if (rootNode != null) {
                CharSequence packageNameText = rootNode.getPackageName();
                if (packageNameText != null) {
                    String packageName = packageNameText.toString();
                    window.getBoundsInScreen(bounds);
                    int windowWidth = bounds.width();
                    int windowHeight = bounds.height();
                    rootNode.getBoundsInScreen(bounds);
                    int rootWidth = bounds.width();
                    int rootHeight = bounds.height();
                    if (isWindowVisible(window, rootNode)) {
                        // Normal detection applies when neither nafps nor rafr is active, or while
                        // navigating when shouldDetectAppsWhileNavigating() allows it. Otherwise
                        // visible windows are only classified below as shade, power menu, popup,
                        // overlay or task.
                        if (!nafpsActive && !rafrActive || shouldDetectAppsWhileNavigating()) {
                            if (!tamperPackageDetected && tamperProtectionEnabled && !tamperProtectionPaused
                                    && tamperProtectionPackageNames.contains(packageName)) {
                                tamperPackageDetected = true;
                            }
                            rootNodes.add(rootNode);
                            if (taskId != -1) {
                                taskIdPackageNames.put(taskId, packageName);
                            }
                            // Tamper detection, rootNodes and the taskId map are already updated
                            // above. Only adding to the app list is skipped when no feature needs
                            // it. The same skip applies after the first unidentified window.
                            if (!appBlockingEnabled && !forceAppDetection && !tamperProtectionPaused
                                    && (!detectionEnabled || unidentifiedWindow || appDetectionPaused)) {
                                continue;
                            }
                            // Full screen means the root node bounds equal the screen size
                            // exactly. A window one pixel short does not count.
                            boolean fullScreen = rootWidth == screenSize.x && rootHeight == screenSize.y;
                            if (overlayPackageName == null && isOverlayWindow(rootNode, fullScreen)) {
                                overlayPackageName = packageName;
                            }
                            // System UI and this biometrics package never enter the app list, but
                            // they can still be the overlay package.
                            if (!packageName.equals("com.android.systemui")
                                    && !packageName.equals("com.samsung.android.biometrics.app.setting")
                                    && shouldAddDetectedPackage(packageNamesDetectedNow, packageName)) {
                                packageNamesDetectedNow.add(packageName);
                            }
                            continue;
                        }
                        if (packageName.equals("com.android.systemui")) {
                            float windowWidthFloat = windowWidth;
                            // Example on a 1080x2400 screen: wider than 864 px and taller than
                            // 1920 px counts as near full screen. A window wider than 324 px and
                            // taller than 360 px counts as a popup.
                            if (windowWidthFloat > screenSize.x * 0.8F && windowHeight > screenSize.y * 0.8F) {
                                int childCount = rootNode.getChildCount();
                                int descendantCount = countDescendantNodes(rootNode);
                                // A near full screen system UI window counts as the notification
                                // shade only with a low window id and more than 50 descendant
                                // nodes. Otherwise it counts as the power menu only when it has at
                                // most two children.
                                if (window.getId() < 20 && descendantCount > 50) {
                                    Utils.logInfo(TAG, "Detected notification shade while NAFPS or RAFR!");
                                    notificationShadeDetected = true;
                                } else if (childCount <= 2) {
                                    Utils.logInfo(TAG, "Detected power menu while NAFPS or RAFR!");
                                    powerMenuDetected = true;
                                }
                            } else if (windowWidthFloat > screenSize.x * 0.3F) {
                                float windowHeightFloat = windowHeight;
                                if (windowHeightFloat > screenSize.y * 0.15F) {
                                    Utils.logDebug(TAG, "system popup widthWindow: " + windowWidth + "px ("
                                            + Utils.pxToDp(windowWidthFloat) + "dp), heightWindow: " + windowHeight
                                            + "px (" + Utils.pxToDp(windowHeightFloat) + "dp)");
                                    Utils.logInfo(TAG, "Detected system popup while NAFPS or RAFR!");
                                    systemPopupDetected = true;
                                }
                            }
                        } else if (!packageName.equals("android") && !packageName.equals("com.google.android.gms")) {
                            if (windowType == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) {
                                if (packageName.equals("com.android.systemui.accessibility.accessibilitymenu")) {
                                    accessibilityMenuDetected = true;
                                    Utils.logInfo(TAG, "Detected accessibility menu while NAFPS or RAFR!");
                                } else if (packageName.equals("com.google.android.marvin.talkback") && !findNodesByViewIds(rootNode,
                                        Collections.singletonList("com.google.android.marvin.talkback:id/s2s_trigger_button"),
                                        false, true, false, false, false, false, 40).isEmpty()) {
                                    selectToSpeakDetected = true;
                                    Utils.logInfo(TAG, "Detected select to speak window while NAFPS or RAFR!");
                                }
                            } else if (taskId != -1) {
                                // Tasks opened within 1500 ms of navigationStartTime are recorded
                                // as starting tasks and never reported as new. Excluded packages
                                // are the exception.
                                taskWindowDetected = true;
                                // Tasks appearing right after navigation started are treated as part of that navigation
                                if (SystemClock.elapsedRealtime() - navigationStartTime < 1500L
                                        && !startingTaskIds.contains(taskId)
                                        && !excludedTaskPackageNames.contains(packageName)
                                        && (!isLockoutActive(false, false, true, true, true, true, true)
                                        && !isScheduledLockoutActive(false, false, true, true, true, true, true, true))) {
                                    Utils.logDebug(TAG, "Adding starting taskId [" + taskId + "] for [" + packageName
                                            + "] while NAFPS or RAFR");
                                    startingTaskIds.add(taskId);
                                    continue;
                                }
                                // Each task id is reported at most once. Ids already in
                                // startingTaskIds or detectedTaskIds, and tasks of excluded
                                // packages, are ignored.
                                if (!startingTaskIds.contains(taskId) && !detectedTaskIds.contains(taskId)
                                        && !excludedTaskPackageNames.contains(packageName)) {
                                    // A task of the currently blocked package is not treated as
                                    // new. newPackageNamesWhileNavigating is only filled under
                                    // nafps, without duplicates.
                                    if (blockedPackageName == null || !blockedPackageName.equals(packageName)) {
                                        newTaskDetected = true;
                                        detectedTaskIds.add(taskId);
                                        if (nafpsActive && !newPackageNamesWhileNavigating.contains(packageName)) {
                                            newPackageNamesWhileNavigating.add(packageName);
                                        }
                                        Utils.logInfo(TAG, "Detected new taskId [" + taskId + "] for [" + packageName
                                                + "] while NAFPS or RAFR");
                                    }
                                }
                            }
                        } else {
                            Utils.logInfo(TAG, "Detected android popup while NAFPS or RAFR!");
                            systemPopupDetected = true;
                        }
                    }
                    // A visible or invisible window with a known package never marks the run as
                    // unidentified. Only windows without a root node or without a package name
                    // reach the line below.
                    continue;
                }
            } else {
                // A system window with no root node is ignored only when it is the first in the
                // list.
                if (windowType == AccessibilityWindowInfo.TYPE_SYSTEM && windowCount == 1) {
                    continue;
                }
                // A window without a root node is matched to the package last seen for its task
                // id. Id -1 is never stored, so it never matches.
                if (taskIdPackageNames.indexOfKey(taskId) >= 0) {
                    String savedPackageName = taskIdPackageNames.get(taskId);
                    // Both outcomes continue, so a window identified by a saved task id never
                    // counts as unidentified, even when its package is already listed.
                    if (shouldAddDetectedPackage(packageNamesDetectedNow, savedPackageName)) {
                        packageNamesDetectedNow.add(savedPackageName);
                        detectedBySavedTaskId = true;
                        continue;
                    }
                    Utils.logDebug(TAG, "Detected app [" + savedPackageName
                            + "] from saved taskId but it was already in listPackageNamesDetected and not Google Play");
                    continue;
                }
                if (detectAppsByWindowTitle) {
                    // Some apps hide their window contents, so identify them by window title instead
                    CharSequence title = window.getTitle();
                    if (title != null) {
                        String windowTitle = title.toString().toLowerCase();
                        String titlePackageName;
                        if (windowTitle.contains("mullvad vpn")) {
                            titlePackageName = "net.mullvad.mullvadvpn";
                        } else if (windowTitle.contains("symphony")) {
                            titlePackageName = "com.symphony.android";
                        } else if (windowTitle.contains("prepladder")) {
                            titlePackageName = "com.prepladder.learningapp";
                        } else {
                            titlePackageName = null;
                        }
                        // A title match adds the package once. A title with no known substring
                        // leaves the window unidentified.
                        if (!packageNamesDetectedNow.contains(titlePackageName) && titlePackageName != null) {
                            packageNamesDetectedNow.add(titlePackageName);
                            detectedByWindowTitle = true;
                            continue;
                        }
                    }
                }
            }
            // Any window that reaches here makes the whole run unreliable. The full report is then
            // skipped and another run is scheduled.
            unidentifiedWindow = true;
        }
        // Tamper state is refreshed every run, active while nafps is set or a tamper target is
        // visible.
        if (tamperProtectionEnabled && !tamperProtectionPaused) {
            updateTamperProtectionState(nafpsActive || tamperPackageDetected);
        }
        if (!nafpsActive && !rafrActive) {
            if (appBlockingEnabled || forceAppDetection || tamperProtectionPaused
                    || detectionEnabled && !unidentifiedWindow && !appDetectionPaused) {
                List<String> recentPackageNames = new ArrayList<>();
                // Usage history is consulted only when accessibility found no apps and app
                // blocking is on. recentUsagePackageNames accumulates what was already used, so
                // the same recent set is added only once. It is cleared as soon as accessibility
                // finds apps again.
                if (packageNamesDetectedNow.isEmpty()) {
                    if (appBlockingEnabled) {
                        recentPackageNames.addAll(Utils.getRecentPackageNames(this));
                        if (!recentPackageNames.isEmpty()) {
                            if (recentUsagePackageNames.containsAll(recentPackageNames)) {
                                recentPackageNames.clear();
                            } else {
                                recentUsagePackageNames.addAll(recentPackageNames);
                            }
                        }
                    }
                } else {
                    recentUsagePackageNames.clear();
                }
                if (!appDetectionPaused) {
                    // No root nodes and no app found by title or task id also means the screen
                    // could not be read.
                    if (rootNodes.isEmpty() && !detectedByWindowTitle && !detectedBySavedTaskId) {
                        unidentifiedWindow = true;
                    }
                    if (unidentifiedWindow) {
                        // An unreadable screen is retried after one interval instead of trusting a
                        // partial result.
                        scheduleDetection(detectionIntervalMs);
                    } else if (!navigatingAway) {
                        // An overlay window stands in for the apps that were detected before it appeared
                        if (overlayPackageName != null && (!packageNamesDetected.isEmpty() || !previousPackageNamesDetected.isEmpty())) {
                            packageNamesDetectedNow.remove(overlayPackageName);
                            for (String previousPackageName : packageNamesDetected.isEmpty() ? previousPackageNamesDetected : packageNamesDetected) {
                                if (!packageNamesDetectedNow.contains(previousPackageName)) {
                                    packageNamesDetectedNow.add(previousPackageName);
                                }
                            }
                        }
                        if (packageNamesDetectedNow.isEmpty()) {
                            if (tamperProtectionPaused) {
                                Utils.logDebug(TAG, "Un-pausing tamper protection after detecting no apps through accessibility!");
                                tamperProtectionPaused = false;
                            }
                            // Remembering that several apps were shown before none lets the next
                            // non-empty result start a delay even though the current list is
                            // empty.
                            if (packageNamesDetectedNow.isEmpty() && packageNamesDetected.size() > 1) {
                                Utils.logDebug(TAG, "Multiple apps detected before none");
                                multipleAppsBeforeNone = true;
                            }
                            if (appDetectionDelayActive) {
                                endAppDetectionDelay(false);
                            }
                        } else if (!appDetectionDelayActive && packageNamesDetectedNow.size() != packageNamesDetected.size()
                                && (multipleAppsBeforeNone || !packageNamesDetected.isEmpty())) {
                            appDetectionDelayActive = true;
                            if (packageNamesDetected.isEmpty()) {
                                startAppDetectionDelay(800L);
                            } else {
                                startAppDetectionDelay(500L);
                            }
                        } else if (appDetectionDelayActive) {
                            endAppDetectionDelay(false);
                            multipleAppsBeforeNone = false;
                        }
                    }
                }
                // Recent usage packages are appended only after the delay logic, so they never
                // start or end a delay.
                boolean noRecentPackageNames = recentPackageNames.isEmpty();
                if (!noRecentPackageNames) {
                    packageNamesDetectedNow.addAll(recentPackageNames);
                }
                // Iterates over a copy because entries are removed from the list inside the loop.
                // Each package is looked up in PackageManager at most once. The result is cached
                // in installedPackageNames or uninstalledPackageNames and never rechecked here.
                for (String detectedPackageName : new ArrayList<>(packageNamesDetectedNow)) {
                    if (uninstalledPackageNames.contains(detectedPackageName)) {
                        Utils.logInfo(TAG, "Detected app [" + detectedPackageName
                                + "] already not found by PackageManager! Removing from listPackageNamesDetected");
                        packageNamesDetectedNow.remove(detectedPackageName);
                        continue;
                    }
                    if (!installedPackageNames.contains(detectedPackageName)) {
                        try {
                            packageManager.getApplicationInfo(detectedPackageName, 0);
                            installedPackageNames.add(detectedPackageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            uninstalledPackageNames.add(detectedPackageName);
                            packageNamesDetectedNow.remove(detectedPackageName);
                            Utils.logInfo(TAG, "Detected app [" + detectedPackageName
                                    + "] not found by PackageManager! Removed from listPackageNamesDetected");
                        }
                    }
                }
                // An empty list is still processed while the keyguard is locked, so an app list
                // that has gone empty is also reported there.
                if (!packageNamesDetectedNow.isEmpty() || keyguardManager.isKeyguardLocked()) {
                    boolean settingsDetected = packageNamesDetectedNow.contains("com.android.settings");
                    // The full report and state update need a fully identified screen, no
                    // detection pause and no usage-history additions. Otherwise only the partial
                    // path below runs.
                    if (!unidentifiedWindow && !appDetectionPaused && noRecentPackageNames) {
                        // containsAll in both directions compares the lists as sets, ignoring
                        // order and duplicates. Example: [a, b] and [b, a] count as unchanged and
                        // are not reported again.
                        if (forceReportDetectedApps || navigatingAway && settingsDetected
                                || !packageNamesDetected.containsAll(packageNamesDetectedNow)
                                || !packageNamesDetectedNow.containsAll(packageNamesDetected)) {
                            if (tamperProtectionPaused) {
                                // Seeing the first launcher package ends the tamper pause.
                                // Otherwise the pause ends only on an app that is not this app,
                                // not ignored and not a tamper target.
                                if (!packageNamesDetectedNow.contains(Utils.getLauncherPackageNames(this).get(0))) {
                                    for (String detectedPackageName : packageNamesDetectedNow) {
                                        if (!detectedPackageName.equals(getPackageName())
                                                && !tamperPauseIgnoredPackageNames.contains(detectedPackageName)
                                                && !tamperProtectionPackageNames.contains(detectedPackageName)) {
                                            Utils.logDebug(TAG, "Un-pausing tamper protection after detecting non-tampering app: ["
                                                    + detectedPackageName + "]");
                                            tamperProtectionPaused = false;
                                            break;
                                        }
                                    }
                                } else {
                                    Utils.logDebug(TAG, "Un-pausing tamper protection after detecting launcher app");
                                    tamperProtectionPaused = false;
                                }
                            }
                            if (detectionEnabled || appBlockingEnabled) {
                                reportDetectedApps(packageNamesDetectedNow, false);
                            }
                            // previousPackageNamesDetected keeps the last non-empty list across an
                            // empty result, for the overlay substitution above.
                            if (packageNamesDetectedNow.isEmpty()) {
                                if (!packageNamesDetected.isEmpty()) {
                                    previousPackageNamesDetected.clear();
                                    previousPackageNamesDetected.addAll(packageNamesDetected);
                                }
                            } else {
                                previousPackageNamesDetected.clear();
                            }
                            packageNamesDetected.clear();
                            packageNamesDetected.addAll(packageNamesDetectedNow);
                            // A full update makes the last partial set stale.
                            packageNamesDetectedWithoutUpdate.clear();
                            // Only the first browser in browsersNavigatingAway is checked. The
                            // held runnable is posted once, after the navigation delay, then
                            // dropped.
                            if (pendingRunnable != null && !browsersNavigatingAway.isEmpty()
                                    && packageNamesDetectedNow.contains(browsersNavigatingAway.get(0))) {
                                Utils.logDebug(TAG, "Detected browser again, resuming website blocking!");
                                int delay = getNavigationDelay(false);
                                handler.postDelayed(pendingRunnable, delay);
                                pendingRunnable = null;
                            }
                        }
                    } else {
                        // A partial report is sent only for apps not already in the full list. The
                        // same partial set is not sent twice unless forced, or unless Settings is
                        // seen while navigating away.
                        if (appBlockingEnabled && !packageNamesDetectedNow.isEmpty()
                                && (forceReportDetectedApps || !packageNamesDetected.containsAll(packageNamesDetectedNow))
                                && (forceReportDetectedApps || navigatingAway && settingsDetected
                                || !packageNamesDetectedWithoutUpdate.containsAll(packageNamesDetectedNow))) {
                            reportDetectedApps(packageNamesDetectedNow, true);
                        }
                        // The partial set is remembered even when nothing was reported, so
                        // unchanged partial results aren't sent later.
                        packageNamesDetectedWithoutUpdate.clear();
                        packageNamesDetectedWithoutUpdate.addAll(packageNamesDetectedNow);
                    }
                }
            }
            // Screen actions run in a second pass, only when not navigating and detection is not
            // paused. A paused run still updates tamper state above.
            if (!nafpsActive && !rafrActive && !isDetectionPaused()) {
                for (AccessibilityNodeInfo rootNode : rootNodes) {
                    String packageName = rootNode.getPackageName().toString();
                    // Roots of tamper target packages never reach the browser or recents checks,
                    // even when no prohibited screen matches.
                    if (tamperProtectionEnabled && !tamperProtectionPaused && tamperProtectionPackageNames.contains(packageName)) {
                        // Accessibility, device admin, app info and uninstall screens use one flag
                        // set. Date and time, developer, permissions, reset, accounts and usage
                        // access screens use another.
                        if (packageName.equals("com.android.settings") || packageName.equals("com.miui.securitycenter")) {
                            if (isAccessibilitySettingsScreen(rootNode) || isDeviceAdminSettingsScreen(rootNode)
                                    || isAppInfoScreen(rootNode) || isUninstallDialog(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                                        false, false, false, false, false, true, false, false, false);
                            } else if (isDateTimeSettingsScreen(rootNode) || isDeveloperOptionsScreen(rootNode)
                                    || isAppPermissionsScreen(rootNode) || isResetOptionsScreen(rootNode)
                                    || isAccountsScreen(rootNode) || isUsageAccessScreen(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, true,
                                        false, false, false, false, false, false, false, false, false);
                            }
                        } else if (packageName.equals("com.android.permissioncontroller")
                                || packageName.equals("com.google.android.permissioncontroller")) {
                            handlePermissionControllerScreen(rootNode);
                        } else if (packageName.equals("com.google.android.packageinstaller")) {
                            if (isPackageInstallerProhibitedScreen(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                                        false, false, false, false, false, false, false, false, false);
                            }
                        } else if (packageName.equals("com.google.android.apps.tips")) {
                            if (isTipsProhibitedScreen(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                                        false, false, false, false, false, false, false, false, false);
                            }
                        } else if (excludedTaskPackageNames.contains(packageName)) {
                            if (isExcludedAppProhibitedScreen(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                                        false, false, false, false, false, false, false, false, false);
                            }
                        } else if (packageName.equals("com.huawei.systemmanager") && isHuaweiSystemManagerProhibitedScreen(rootNode)) {
                            navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, true, false, false,
                                    false, false, false, false, false, false, false, false, false);
                        }
                        continue;
                    }
                    // This package is handled even when it isn't in the tamper target list.
                    if (tamperProtectionEnabled && !tamperProtectionPaused && packageName.equals("com.google.android.repairmode")) {
                        navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false, false,
                                false, false, false, false, false, false, false, false);
                        continue;
                    }
                    // Java precedence makes this (paused-off && no recents option applies) || not
                    // the recents screen. The recents check only runs when tamper protection is
                    // paused or some recents option applies. When it's the recents screen, the
                    // browser check is skipped and control goes to the recents handling below.
                    if (!tamperProtectionPaused && !blockRecentAppsScreen && (!appBlockingEnabled || !blockRecentAppsDuringAppLockout)
                            && (!hideFromRecents || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || !isRecentAppsScreen(rootNode)) {
                        // Browser pages are checked only when not navigating away and browser
                        // checking is on. The browser must also either be blocked entirely or not
                        // be in the lockout list.
                        if (!navigatingAway && browserPackageNames.contains(packageName) && browserCheckEnabled
                                && (blockEntireBrowser || !Utils.isPackageInList(packageName, appLockoutPackageNames, null, null,
                                false, false, false, false, false, false, false))) {
                            // Once a browser is being navigated away from, it is skipped until it
                            // is removed from browsersNavigatingAway.
                            if (browsersNavigatingAway.contains(packageName)) {
                                Utils.logDebug(TAG, "Still navigating away from a blocked URL for [" + packageName
                                        + "], not checking for blocked URLs!");
                                continue;
                            }
                            long startTime = SystemClock.elapsedRealtime();
                            // lastDetectedUrls belongs to one browser. Switching browsers clears
                            // it, so one browser's URLs are never judged as another's.
                            if (!packageName.equals(lastBrowserPackage)) {
                                Utils.logDebug(TAG, "Browser has changed, clearing listLastDetectedURLs");
                                lastDetectedUrls.clear();
                            }
                            lastBrowserPackage = packageName;
                            // Nothing to look for: no texts to find and not detecting all URLs.
                            if (urlsToFindOnPage.isEmpty() && !detectAllUrls) {
                                continue;
                            }
                            List<String> prohibitedViewIds = new ArrayList<>();
                            List<String> viewIdsToIgnore = new ArrayList<>();
                            NodeIdentifier urlNodeIdentifier = null;
                            NodeIdentifier homeNodeIdentifier = null;
                            NodeIdentifier secondaryNodeIdentifier = null;
                            NodeIdentifier editUrlNodeIdentifier = null;
                            boolean urlViewIdRequired = false;
                            boolean focusedUrlNodeAllowed = false;
                            boolean urlsWithoutScheme = false;
                            String viewIdUrl = "";
                            // Per-browser settings: the view id holding the URL, the views that
                            // mean the page should not be scanned, prohibited views, and the nodes
                            // used to leave a blocked page. Packages not listed keep the defaults:
                            // no identifiers, nothing ignored or prohibited, and the URL view not
                            // required.
                            switch (packageName) {
                                case "com.kiwibrowser.browser":
                                    homeNodeIdentifier = new NodeIdentifier("com.kiwibrowser.browser:id/home_button", 1);
                                    viewIdsToIgnore.add("import-button");
                                    viewIdsToIgnore.add("com.kiwibrowser.browser:id/new_tab_button");
                                    viewIdsToIgnore.add("com.kiwibrowser.browser:id/clear_browsing_data_button");
                                    viewIdUrl = "com.kiwibrowser.browser:id/url_bar";
                                    break;
                                case "com.ecosia.android":
                                    homeNodeIdentifier = new NodeIdentifier("com.ecosia.android:id/home_button", 1);
                                    viewIdsToIgnore.add("com.ecosia.android:id/new_tab_button");
                                    viewIdsToIgnore.add("com.ecosia.android:id/clear_browsing_data_button");
                                    viewIdUrl = "com.ecosia.android:id/url_bar";
                                    break;
                                case "org.torproject.torbrowser_alpha":
                                    homeNodeIdentifier = new NodeIdentifier("org.torproject.torbrowser_alpha:id/tabs", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("org.torproject.torbrowser_alpha:id/add_tab", 1);
                                    viewIdsToIgnore.add("org.torproject.torbrowser_alpha:id/url_edit_text");
                                    viewIdsToIgnore.add(secondaryNodeIdentifier.getIdentifier());
                                    viewIdUrl = "org.torproject.torbrowser_alpha:id/url_bar_title";
                                    break;
                                case "org.adblockplus.browser":
                                    homeNodeIdentifier = new NodeIdentifier("org.adblockplus.browser:id/home_button", 1);
                                    viewIdsToIgnore.add("org.adblockplus.browser:id/clear_browsing_data_button");
                                    viewIdsToIgnore.add("org.adblockplus.browser:id/tile_view_icon");
                                    viewIdUrl = "org.adblockplus.browser:id/url_bar";
                                    break;
                                case "com.chrome.beta":
                                    prohibitedViewIds.add("com.chrome.beta:id/open_in_new_tab");
                                    viewIdUrl = "com.chrome.beta:id/url_bar";
                                    urlNodeIdentifier = new NodeIdentifier("com.chrome.beta:id/url_bar", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("com.chrome.beta:id/url_bar", 1);
                                    homeNodeIdentifier = new NodeIdentifier("com.chrome.beta:id/home_button", 1);
                                    viewIdsToIgnore.add("com.chrome.beta:id/tab_title");
                                    viewIdsToIgnore.add("com.chrome.beta:id/end_button");
                                    viewIdsToIgnore.add("com.chrome.beta:id/menu_header_url");
                                    break;
                                case "mark.via.gp":
                                    homeNodeIdentifier = new NodeIdentifier("Home", 2);
                                    viewIdsToIgnore.add("mark.via.gp:id/fe");
                                    viewIdUrl = "";
                                    break;
                                case "com.brave.browser":
                                    prohibitedViewIds.add("com.brave.browser:id/open_in_new_tab");
                                    homeNodeIdentifier = new NodeIdentifier("com.brave.browser:id/bottom_home_button", 1);
                                    viewIdUrl = "com.brave.browser:id/url_bar";
                                    urlViewIdRequired = true;
                                    break;
                                case "com.opera.mini.native":
                                    homeNodeIdentifier = new NodeIdentifier("com.opera.mini.native:id/bottom_navigation_bar_home_button", 1);
                                    viewIdsToIgnore.add("com.opera.mini.native:id/tab_menu_add_tab");
                                    viewIdsToIgnore.add("com.opera.mini.native:id/history_time");
                                    viewIdUrl = "com.opera.mini.native:id/url_field";
                                    urlsWithoutScheme = true;
                                    break;
                                case "org.mozilla.fennec_fdroid":
                                case "org.mozilla.fenix":
                                case "org.mozilla.firefox":
                                case "org.mozilla.firefox_beta":
                                    urlNodeIdentifier = new NodeIdentifier("ADDRESSBAR_URL_BOX", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("ADDRESSBAR_SEARCH_BOX", 1);
                                    viewIdUrl = "ADDRESSBAR_URL_BOX";
                                    urlViewIdRequired = true;
                                    break;
                                case "sdm.apps.nobrowser":
                                    urlNodeIdentifier = new NodeIdentifier("sdm.apps.nobrowser:id/textViewUrl", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("sdm.apps.nobrowser:id/textViewUrl", 1);
                                    viewIdsToIgnore.add("sdm.apps.nobrowser:id/textViewHint");
                                    viewIdUrl = "sdm.apps.nobrowser:id/textViewUrl";
                                    focusedUrlNodeAllowed = true;
                                    break;
                                case "com.sec.android.app.sbrowser.beta":
                                    homeNodeIdentifier = new NodeIdentifier("com.sec.android.app.sbrowser.beta:id/action_home", 1);
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser.beta:id/title");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser.beta:id/description");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser.beta:id/tab_manager_bottom_newtab_button");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser.beta:id/history_url");
                                    viewIdUrl = "com.sec.android.app.sbrowser.beta:id/location_bar_edit_text";
                                    break;
                                case "com.microsoft.emmx":
                                    homeNodeIdentifier = new NodeIdentifier("com.microsoft.emmx:id/overflow_button_bottom", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("home", 3);
                                    viewIdsToIgnore.add("com.microsoft.emmx:id/new_tab_page_root_layout");
                                    viewIdUrl = "com.microsoft.emmx:id/url_bar";
                                    urlViewIdRequired = true;
                                    break;
                                case "com.microsoft.office.outlook":
                                    homeNodeIdentifier = new NodeIdentifier("com.microsoft.office.outlook:id/as_as_back", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("com.microsoft.office.outlook:id/browser_top_exit", 1);
                                    viewIdUrl = "com.microsoft.office.outlook:id/as_as_text";
                                    urlViewIdRequired = true;
                                    break;
                                case "org.mozilla.focus":
                                    homeNodeIdentifier = new NodeIdentifier("org.mozilla.focus:id/erase", 1);
                                    viewIdsToIgnore.add("org.mozilla.focus:id/urlView");
                                    viewIdUrl = "org.mozilla.focus:id/display_url";
                                    break;
                                case "com.opera.mini.native.beta":
                                    homeNodeIdentifier = new NodeIdentifier("com.opera.mini.native.beta:id/bottom_navigation_bar_home_button", 1);
                                    viewIdsToIgnore.add("com.opera.mini.native.beta:id/tab_menu_add_tab");
                                    viewIdsToIgnore.add("com.opera.mini.native.beta:id/history_time");
                                    viewIdUrl = "com.opera.mini.native.beta:id/url_field";
                                    urlsWithoutScheme = true;
                                    break;
                                case "com.opera.browser":
                                    homeNodeIdentifier = new NodeIdentifier("com.opera.browser:id/bottom_navigation_bar_home_button", 1);
                                    viewIdsToIgnore.add("com.opera.browser:id/tab_menu_add_tab");
                                    viewIdsToIgnore.add("com.opera.browser:id/history_item_url");
                                    viewIdUrl = "com.opera.browser:id/url_field";
                                    urlsWithoutScheme = true;
                                    break;
                                case "com.android.chrome":
                                    prohibitedViewIds.add("com.android.chrome:id/open_in_new_tab");
                                    viewIdUrl = "com.android.chrome:id/url_bar";
                                    urlNodeIdentifier = new NodeIdentifier("com.android.chrome:id/url_bar", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("com.android.chrome:id/url_bar", 1);
                                    homeNodeIdentifier = new NodeIdentifier("com.android.chrome:id/home_button", 1);
                                    viewIdsToIgnore.add("com.android.chrome:id/tab_title");
                                    viewIdsToIgnore.add("com.android.chrome:id/end_button");
                                    viewIdsToIgnore.add("com.android.chrome:id/menu_header_url");
                                    break;
                                case "com.microsoft.emmx.canary":
                                    homeNodeIdentifier = new NodeIdentifier("com.microsoft.emmx.canary:id/overflow_button_bottom", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("home", 3);
                                    viewIdsToIgnore.add("com.microsoft.emmx.canary:id/new_tab_page_root_layout");
                                    viewIdUrl = "com.microsoft.emmx.canary:id/url_bar";
                                    urlViewIdRequired = true;
                                    break;
                                case "acr.browser.lightning":
                                    homeNodeIdentifier = new NodeIdentifier("acr.browser.lightning:id/home_button", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("acr.browser.lightning:id/action_home", 1);
                                    viewIdsToIgnore.add("acr.browser.lightning:id/tabs_list");
                                    viewIdUrl = "acr.browser.lightning:id/search";
                                    break;
                                case "org.torproject.torbrowser":
                                    homeNodeIdentifier = new NodeIdentifier("org.torproject.torbrowser:id/tabs", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("org.torproject.torbrowser:id/add_tab", 1);
                                    viewIdsToIgnore.add("org.torproject.torbrowser:id/url_edit_text");
                                    viewIdsToIgnore.add(secondaryNodeIdentifier.getIdentifier());
                                    viewIdUrl = "org.torproject.torbrowser:id/url_bar_title";
                                    break;
                                case "org.lineageos.jelly":
                                    viewIdUrl = "org.lineageos.jelly:id/url_bar";
                                    break;
                                case "com.sec.android.app.sbrowser":
                                    homeNodeIdentifier = new NodeIdentifier("com.sec.android.app.sbrowser:id/action_home", 1);
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser:id/title");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser:id/description");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser:id/tab_manager_bottom_newtab_button");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser:id/history_url");
                                    viewIdUrl = "com.sec.android.app.sbrowser:id/location_bar_edit_text";
                                    break;
                                case "com.opera.touch":
                                    viewIdsToIgnore.add("com.opera.touch:id/suggestionSelect");
                                    viewIdUrl = "com.opera.touch:id/addressbarEdit";
                                    urlsWithoutScheme = true;
                                    urlViewIdRequired = true;
                                    break;
                                case "com.hsv.freeadblockerbrowser":
                                    homeNodeIdentifier = new NodeIdentifier("com.hsv.freeadblockerbrowser:id/home_button", 1);
                                    viewIdsToIgnore.add("com.hsv.freeadblockerbrowser:id/clear_browsing_data_button");
                                    viewIdUrl = "com.hsv.freeadblockerbrowser:id/url_bar";
                                    break;
                                case "acr.browser.barebones":
                                    homeNodeIdentifier = new NodeIdentifier("acr.browser.barebones:id/home_button", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("acr.browser.barebones:id/action_home", 1);
                                    viewIdsToIgnore.add("acr.browser.barebones:id/tabs_list");
                                    viewIdUrl = "acr.browser.barebones:id/search";
                                    break;
                                case "com.kakao.talk":
                                    homeNodeIdentifier = new NodeIdentifier("com.kakao.talk:id/webview_navi_close_button", 1);
                                    viewIdsToIgnore.add("com.kakao.talk:id/select_url_btn");
                                    viewIdsToIgnore.add("com.kakao.talk:id/tab_top_line");
                                    viewIdUrl = "com.kakao.talk:id/webview_navi_address_bar";
                                    break;
                                case "com.vivaldi.browser":
                                    prohibitedViewIds.add("com.vivaldi.browser:id/open_in_new_tab");
                                    homeNodeIdentifier = new NodeIdentifier("com.vivaldi.browser:id/vivaldi_home_button", 1);
                                    viewIdsToIgnore.add("com.vivaldi.browser:id/close_toggle_tab_button");
                                    viewIdsToIgnore.add("com.vivaldi.browser:id/history_tab_button");
                                    viewIdsToIgnore.add("com.vivaldi.browser:id/location_permission");
                                    viewIdUrl = "com.vivaldi.browser:id/url_bar";
                                    break;
                                case "mobi.mgeek.TunnyBrowser":
                                    viewIdsToIgnore.add("mobi.mgeek.TunnyBrowser:id/browser_logo");
                                    viewIdUrl = "mobi.mgeek.TunnyBrowser:id/search_input";
                                    break;
                                case "com.duckduckgo.mobile.android":
                                    viewIdUrl = "com.duckduckgo.mobile.android:id/omnibarTextInput";
                                    urlNodeIdentifier = new NodeIdentifier("com.duckduckgo.mobile.android:id/omnibarTextInput", 1);
                                    editUrlNodeIdentifier = urlNodeIdentifier;
                                    urlViewIdRequired = true;
                                    break;
                                case "com.nationaledtech.spinbrowser":
                                    viewIdUrl = "com.nationaledtech.spinbrowser:id/mozac_browser_toolbar_url_view";
                                    urlNodeIdentifier = new NodeIdentifier("com.nationaledtech.spinbrowser:id/mozac_browser_toolbar_url_view", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("com.nationaledtech.spinbrowser:id/mozac_browser_toolbar_edit_url_view", 1);
                                    urlViewIdRequired = true;
                                    break;
                                case "com.opera.browser.beta":
                                    homeNodeIdentifier = new NodeIdentifier("com.opera.browser.beta:id/bottom_navigation_bar_home_button", 1);
                                    viewIdsToIgnore.add("com.opera.browser.beta:id/tab_menu_add_tab");
                                    viewIdsToIgnore.add("com.opera.browser.beta:id/history_item_url");
                                    viewIdUrl = "com.opera.browser.beta:id/url_field";
                                    urlsWithoutScheme = true;
                                    break;
                                default:
                                    break;
                            }
                            // When any ignore view is on screen, the page is neither scanned nor
                            // checked, and lastDetectedUrls stays as it was.
                            if (!hasNodeWithViewIds(rootNode, viewIdsToIgnore, true, false, false, 40)) {
                                Utils.logDebug(TAG, "Looking for URL in " + packageName + "!");
                                List<AccessibilityNodeInfo> urlNodes = new ArrayList<>();
                                AccessibilityNodeInfo urlNode = findNodeByViewId(viewIdUrl, rootNode);
                                if (urlNode != null) {
                                    urlNodes.add(urlNode);
                                }
                                // Fallback order: the browser's URL view first, then nodes that
                                // look like URLs. If there are none and no URLs are remembered,
                                // the whole page is searched for all URLs or only for the blocked
                                // texts. Browsers that require the URL view skip the fallbacks and
                                // use the remembered URLs.
                                if (urlNodes.isEmpty()) {
                                    Utils.logInfo(TAG, "Couldn't find node with provided viewID to get URL, or none provided!");
                                    if (urlViewIdRequired) {
                                        Utils.logDebug(TAG, "viewIDURL was not found but is required! Not looking further and relying on listLastDetectedURLs");
                                    } else {
                                        Utils.logDebug(TAG, "Trying to find other nodes likely to contain real URL!");
                                        urlNodes.addAll(findNodesLikelyContainingUrl(rootNode, urlsWithoutScheme));
                                        if (urlNodes.isEmpty()) {
                                            Utils.logDebug(TAG, "Couldn't find any viewIDs likely to contain URL");
                                            if (lastDetectedUrls.isEmpty()) {
                                                Utils.logDebug(TAG, "listLastDetectedURLs is empty!");
                                                if (detectAllUrls) {
                                                    Utils.logInfo(TAG, "Searching entire page for all URLs");
                                                    urlNodes.addAll(findAllUrlNodes(rootNode, urlsWithoutScheme));
                                                } else {
                                                    Utils.logInfo(TAG, "Searching entire page for blocked URLs");
                                                    if (!urlsToFindOnPage.isEmpty()) {
                                                        urlNodes.addAll(findNodesContainingTexts(rootNode, urlsToFindOnPage, true, false, urlsWithoutScheme));
                                                    }
                                                }
                                            } else {
                                                Utils.logInfo(TAG, "Relying on listLastDetectedURLs");
                                            }
                                        } else {
                                            Utils.logDebug(TAG, "Found nodes possibly containing real URL");
                                        }
                                    }
                                } else {
                                    Utils.logDebug(TAG, "Found nodes with provided viewIDURLs so using those to check for URLs");
                                }
                                boolean foundNewUrls = false;
                                for (AccessibilityNodeInfo node : urlNodes) {
                                    // Focused URL nodes are ignored unless the browser sets
                                    // focusedUrlNodeAllowed.
                                    if (!focusedUrlNodeAllowed && node.isFocused()) {
                                        Utils.logInfo(TAG, "URL node is focused, not considering it for URL detection");
                                        continue;
                                    }
                                    CharSequence text = node.getText();
                                    String nodeText;
                                    if (text == null) {
                                        nodeText = null;
                                    } else {
                                        nodeText = text.toString();
                                    }
                                    if (nodeText == null) {
                                        CharSequence contentDescription = node.getContentDescription();
                                        if (contentDescription != null) {
                                            Utils.logDebug(TAG, "Found text at contentDescription after text was null");
                                            nodeText = contentDescription.toString();
                                        }
                                    }
                                    // The first non-empty text replaces the remembered list. If no
                                    // node yields text, the old list is kept and still checked
                                    // below.
                                    if (nodeText != null && !nodeText.isEmpty()) {
                                        if (!foundNewUrls) {
                                            lastDetectedUrls.clear();
                                            foundNewUrls = true;
                                        }
                                        // Texts are trimmed and stored once each.
                                        String url = nodeText.trim();
                                        if (!lastDetectedUrls.contains(url)) {
                                            lastDetectedUrls.add(url);
                                            Utils.logDebug(TAG, "Found text considering as URL [" + url + "] at ["
                                                    + node.getViewIdResourceName() + "]");
                                        }
                                    }
                                }
                                Utils.logDebug(TAG, "Finished scanning for URLs in "
                                        + (SystemClock.elapsedRealtime() - startTime) + "ms");
                                if (foundNewUrls) {
                                    Utils.logDebug(TAG, "Using new list of detected URLs: " + lastDetectedUrls);
                                } else if (!lastDetectedUrls.isEmpty()) {
                                    Utils.logDebug(TAG, "Using old list of detected URLs: " + lastDetectedUrls);
                                } else {
                                    Utils.logInfo(TAG, "Haven't detected any URLs!");
                                }
                                // Site checks only happen when the browser isn't blocked as a
                                // whole and there is a blocked list or an active allow list.
                                if (!blockEntireBrowser && (!blockedWebsites.isEmpty() || allowListActive)) {
                                    // A prohibited view on screen skips URL matching and leads
                                    // straight to navigating away below.
                                    if (!hasNodeWithViewIds(rootNode, prohibitedViewIds, true, false, false, 40)) {
                                        // blockedUrl is a field kept between runs, so it is reset
                                        // here. Otherwise a URL found on an earlier run would
                                        // count as blocked on this one.
                                        blockedUrl = null;
                                        detectedUrlsLoop:
                                        for (String detectedUrl : lastDetectedUrls) {
                                            for (String blockedWebsite : blockedWebsites) {
                                                // An entry is a URL matched with urlMatches, a comma
                                                // list whose keywords must all occur, or a single
                                                // keyword that must occur in the lower-cased URL.
                                                if (Utils.isUrl(blockedWebsite, urlsWithoutScheme)) {
                                                    if (urlMatches(detectedUrl, blockedWebsite)) {
                                                        blockedUrl = detectedUrl;
                                                        Utils.logDebug(TAG, "Found blocked URL [" + blockedWebsite
                                                                + "] in detected URL: [" + detectedUrl + "]");
                                                        break detectedUrlsLoop;
                                                    }
                                                } else if (blockedWebsite.contains(",")) {
                                                    if (Utils.containsAllKeywords(detectedUrl, blockedWebsite)) {
                                                        blockedUrl = detectedUrl;
                                                        Utils.logDebug(TAG, "Found all blocked keywords [" + blockedWebsite
                                                                + "] in detected URL: [" + detectedUrl + "]");
                                                        break detectedUrlsLoop;
                                                    }
                                                } else if (detectedUrl.toLowerCase().contains(blockedWebsite)) {
                                                    blockedUrl = detectedUrl;
                                                    Utils.logDebug(TAG, "Found blocked keyword [" + blockedWebsite
                                                            + "] in detected URL: [" + detectedUrl + "]");
                                                    break detectedUrlsLoop;
                                                }
                                            }
                                            // With an allow list, a URL is blocked unless it matches an allowed entry
                                            if (allowListActive && allowedWebsites.isEmpty()) {
                                                blockedUrl = detectedUrl;
                                            }
                                            for (String allowedWebsite : allowedWebsites) {
                                                if (Utils.isUrl(allowedWebsite, urlsWithoutScheme)) {
                                                    if (!urlMatches(detectedUrl, allowedWebsite)) {
                                                        Utils.logDebug(TAG, "Did not find allowed URL [" + allowedWebsite
                                                                + "] in detected URL: [" + detectedUrl + "]!");
                                                        blockedUrl = detectedUrl;
                                                        continue;
                                                    }
                                                    blockedUrl = null;
                                                    Utils.logDebug(TAG, "Found allowed URL [" + allowedWebsite
                                                            + "] in detected URL: [" + detectedUrl + "]");
                                                } else if (allowedWebsite.contains(",")) {
                                                    if (!Utils.containsAllKeywords(detectedUrl, allowedWebsite)) {
                                                        blockedUrl = detectedUrl;
                                                        continue;
                                                    }
                                                    blockedUrl = null;
                                                    Utils.logDebug(TAG, "Found all allowed keywords [" + allowedWebsite
                                                            + "] in detected URL: [" + detectedUrl + "]");
                                                } else {
                                                    if (!detectedUrl.toLowerCase().contains(allowedWebsite)) {
                                                        Utils.logDebug(TAG, "Did not find allowed keyword [" + allowedWebsite
                                                                + "] in detected URL: [" + detectedUrl + "]!");
                                                        blockedUrl = detectedUrl;
                                                        continue;
                                                    }
                                                    blockedUrl = null;
                                                    Utils.logDebug(TAG, "Found allowed keyword [" + allowedWebsite
                                                            + "] in detected URL: [" + detectedUrl + "]");
                                                }
                                                break;
                                            }
                                            // The first detected URL still marked after the
                                            // allowed check ends the scan. Later URLs in
                                            // lastDetectedUrls are not looked at.
                                            if (blockedUrl != null) {
                                                break;
                                            }
                                        }
                                        String detectedBlockedUrl = blockedUrl;
                                        if (detectedBlockedUrl != null) {
                                            // A URL containing this marker is never acted on. The
                                            // browser is not added to browsersNavigatingAway.
                                            if (detectedBlockedUrl.contains("blocked-page.example/lmo-blocked-website")) {
                                                Utils.logDebug(TAG, "Blocked URL is our safe URL, not blocking!");
                                                continue;
                                            }
                                            // The browser is added before the runnable is posted,
                                            // so runs within the delay skip it instead of posting
                                            // a second navigation.
                                            browsersNavigatingAway.add(packageName);
                                            int delay = getNavigationDelay(false);
                                            // Final copies let the runnable capture identifiers
                                            // that are reassigned in the switch above.
                                            final NodeIdentifier finalUrlNodeIdentifier = urlNodeIdentifier;
                                            final NodeIdentifier finalHomeNodeIdentifier = homeNodeIdentifier;
                                            final NodeIdentifier finalSecondaryNodeIdentifier = secondaryNodeIdentifier;
                                            final NodeIdentifier finalEditUrlNodeIdentifier = editUrlNodeIdentifier;
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On Android R and later, when a URL node identifier
                                                    // is known, the URL is replaced in the bar.
                                                    // Otherwise the browser is sent home with the home
                                                    // and secondary identifiers, which may be null.
                                                    if (finalUrlNodeIdentifier != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                        DetectionAccessibilityService.this.replaceUrlInUrlBar(rootNode,
                                                                finalUrlNodeIdentifier, finalEditUrlNodeIdentifier, false, 0);
                                                    } else {
                                                        DetectionAccessibilityService.this.navigateBrowserHome(packageName,
                                                                rootNode, finalHomeNodeIdentifier, finalSecondaryNodeIdentifier, false);
                                                    }
                                                }
                                            }, delay);
                                        }
                                        // Whether or not a URL was blocked, this root is done and
                                        // the next root node is checked.
                                        continue;
                                    }
                                    Utils.logDebug(TAG, "Found prohibited view IDs!");
                                    browsersNavigatingAway.add(packageName);
                                    int delay = getNavigationDelay(false);
                                    handler.postDelayed(new NavigateAwayFromBrowserRunnable(this, packageName), delay);
                                    continue;
                                }
                                Utils.logDebug(TAG, "No need to check if found URL is blocked due to no active website blocking");
                                continue;
                            }
                            Utils.logDebug(TAG, "Not looking for URL or checking if it's blocked b/c found viewIDURLs to ignore");
                        }
                        continue;
                    }
                    // Seeing the recents screen always ends the tamper pause, even if no action
                    // follows.
                    if (tamperProtectionPaused) {
                        Utils.logDebug(TAG, "Un-pausing tamper protection after detecting recent apps screen");
                        tamperProtectionPaused = false;
                    }
                    // Continues unless a recents option applies and the recents screen shows a
                    // node matching "Lock Me Out". An ordinary recents screen with no such node
                    // needs no action.
                    if (!blockRecentAppsScreen && (!appBlockingEnabled || !blockRecentAppsDuringAppLockout)
                            && (!hideFromRecents || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                            || !hasMatchingNodeInfo(rootNode, Collections.singletonList("Lock Me Out"), false, false, true,
                            false, false, false, true, true, true, 9)) {
                        continue;
                    }
                    // Only the blocking options notify the monitor. Hiding from recents on Android
                    // S and later also sends a local broadcast, independently.
                    if (blockRecentAppsScreen || appBlockingEnabled && blockRecentAppsDuringAppLockout) {
                        sendMessageToMonitor(14, null);
                    }
                    if (hideFromRecents && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Utils.sendLocalBroadcast(this, "com.ralnora.lockmeout.RECENT_APPS_SCREEN_DETECTED");
                    }
                }
            }
        }
    }
}
