package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetectionAccessibilityService extends AccessibilityService {

    private static final String TAG = "LockMeOut.DetectionAccessibilityService";
    private KeyguardManager keyguardManager;
    private PowerManager powerManager;
    private ActivityManager am;
    Handler handler;
    private String locale;

    private List<String> monitoredPackages;
    String blockedPackageName;
    private String blockedUrl;
    private int lockedAppCount;

    private List<Integer> startingTaskIds;
    private List<Integer> detectedTaskIds;

    private Runnable pendingContinuation;
    private int navigateAwayRetryCount;
    private boolean rafrPending;

    boolean gestureStarted;
    boolean launcherInterrupted;
    boolean homeScreenInterrupted;
    boolean gestureCompleted;
    boolean notificationShadeDetected;
    boolean powerMenuDetected;
    boolean quickSettingsInterrupted;
    boolean accessibilityMenuDetected;
    private boolean newTaskDetected;
    boolean configChanged;
    private boolean quickSettingsTileTapped;
    private boolean navigateAwayInterrupted;
    boolean blockNotifications;
    List<String> newPackageNamesWhileNavigating;
    private boolean ignoreBlockedStatus;
    private boolean gestureDetected;
    private boolean allowedUrlsChecked;
    boolean cameraTileAvailable;
    private long interruptCheckTime;
    private boolean android14Unlocked;
    int visitedNodeCount;

    boolean lockScreenPaused;
    private List activeLockouts;
    private boolean allCurrentLockoutsActive;

    private Messenger monitorMessenger;

    Runnable pendingRunnable;

    /**
     * This is the minimum delay in milliseconds before a retry step runs.
     */
    private static final int GO_HOME_WAIT_TIME = 100;

    /**
     * This is the limit passed to node searches.
     */
    private static final int MAX_NODES_VISITED = 40;

    /**
     * This caps both the navigate-away and the remove-from-recents retry counters.
     */
    private static final int RAFR_MAX_RETRIES = 45;

    /**
     * Finish navigating away from a blocked url for the browser with package name packageNameBrowser
     * <p>
     * packageNameBrowser should only be empty if there's an error due to unhandled scenario
     */
    final void finishNavigatingAwayFromUrl(final String packageNameBrowser, boolean delayedCollapseNotificationPanel, boolean tryTwice) {
        Utils.logDebug(TAG, "finishNavigatingAwayFromURL()");
        // The flag is copied into a final local so the nested Runnable can capture it.
        final boolean tryTwice2 = tryTwice;

        final Runnable finishNAFRRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.logDebug(TAG, "Done navigating away for [" + packageNameBrowser + "]");
                Bundle bundle = new Bundle();

                // Message 12 carries either the blocked URL or, when there is none, a preview-page
                // flag.
                if (blockedUrl != null && !blockedUrl.isEmpty()) {
                    bundle.putString("blockedWebsite", blockedUrl);
                } else {
                    bundle.putBoolean("blockedPreviewPage", true);
                }
                sendMessageToMonitor(12, bundle);

                // An empty name stops monitoring every browser.
                if (packageNameBrowser.isEmpty()) {
                    Utils.logWarning(TAG, "Empty packageNameBrowser, this shouldn't happen!");
                    monitoredPackages.clear();
                } else {
                    monitoredPackages.remove(packageNameBrowser);
                }

                // The blocked URL and pending runnable are dropped only once no monitored browser
                // remains.
                if (monitoredPackages.isEmpty()) {
                    blockedUrl = null;
                    pendingRunnable = null;
                }

                scheduleDetection(true);
            }
        };

        // Timing: the first refresh comes after 100 ms. With tryTwice a second refresh follows 500
        // ms later, so finishing starts after 1350 ms instead of 850 ms. Without the collapse it
        // starts after 750 ms.
        if (delayedCollapseNotificationPanel) {
            updateOverlayFlags(true, false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshDetection();

                    if (tryTwice2) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshDetection();
                                handler.postDelayed(finishNAFRRunnable, 750);
                            }
                        }, 500);
                    } else {
                        handler.postDelayed(finishNAFRRunnable, 750);
                    }
                }
            }, 100);
        } else {
            handler.postDelayed(finishNAFRRunnable, 750);
        }
    }

    private void resetNavigateAwayInterruptionFlags(boolean retry, int pinnedTaskId) {
        Utils.logDebug(TAG, "resetNAFPSInterruptionFlags(retrying[" + retry + "])");
        // A retry keeps the check time, task ids and new package names of the first attempt. A
        // pinnedTaskId of -1 means no starting task to record.
        if (!retry) {
            interruptCheckTime = SystemClock.elapsedRealtime();
            startingTaskIds.clear();
            detectedTaskIds.clear();
            newPackageNamesWhileNavigating.clear();
            if (pinnedTaskId != -1) {
                Utils.logDebug(TAG, "Adding starting taskId from starting window: " + pinnedTaskId);
                startingTaskIds.add(pinnedTaskId);
            }
        }

        gestureStarted = false;
        launcherInterrupted = false;
        homeScreenInterrupted = false;
        gestureCompleted = false;
        notificationShadeDetected = false;
        powerMenuDetected = false;
        quickSettingsInterrupted = false;
        accessibilityMenuDetected = false;
        blockNotifications = false;
        newTaskDetected = false;
        configChanged = false;
        quickSettingsTileTapped = false;
        // This is cleared after callers have read it, so the retry counter sees the interruption
        // first.
        navigateAwayInterrupted = false;
    }

    private void resetProtectedSettingsRetry() {
        // The state is kept only while a continuation waits and the screen is off or locked.
        // Otherwise, clearing it lets the next navigate-away start from zero.
        if (pendingContinuation == null || powerManager.isScreenOn() && !isScreenLockedNow()) {
            ignoreBlockedStatus = false;
            navigateAwayRetryCount = 0;
            pendingContinuation = null;
            gestureDetected = false;
        }
    }

    private void resetRemoveAppInterruptionFlags(boolean retry) {
        Utils.logDebug(TAG, "resetRAFRInterruptionFlags(retrying[" + retry + "])");

        // With ignoreBlockedStatus set, even a first call keeps the earlier check time and task
        // ids. Unlike the navigate-away reset, new package names are kept here, and
        // allowedUrlsChecked is cleared.
        if (!retry && !ignoreBlockedStatus) {
            interruptCheckTime = SystemClock.elapsedRealtime();
            startingTaskIds.clear();
            detectedTaskIds.clear();
        }

        gestureStarted = false;
        launcherInterrupted = false;
        homeScreenInterrupted = false;
        gestureCompleted = false;
        notificationShadeDetected = false;
        powerMenuDetected = false;
        quickSettingsInterrupted = false;
        accessibilityMenuDetected = false;
        blockNotifications = false;
        newTaskDetected = false;
        configChanged = false;
        quickSettingsTileTapped = false;
        allowedUrlsChecked = false;
    }

    /**
     * Returns true if the tapped node looks like this app's icon in recent apps
     */
    private boolean detectLockMeOutIconTap(List nodeInfos, AccessibilityNodeInfo event) {
        if (event == null) {
            return false;
        }

        // A tap counts only when nodeInfos is empty and the tapped node's view id contains "icon".
        if (!nodeInfos.isEmpty()) {
            return false;
        }

        String viewId = event.getViewIdResourceName();
        if (viewId != null && viewId.contains("icon")
                && hasMatchingNodeInfo(event, Collections.singletonList("Lock Me Out"), false, false, true, false, false, false, true, true, true, MAX_NODES_VISITED)) {
            Utils.logDebug(TAG, "Likely tapped Lock Me Out's icon in recent apps!");
            return true;
        }

        return false;
    }

    /**
     * Recursively collects nodes whose text, content description or view id matches the given texts,
     * searching children and/or parents as requested. Nodes already in visitedNodes are not matched again.
     */
    private List<AccessibilityNodeInfo> collectMatchingNodes(AccessibilityNodeInfo info, boolean isTopLevel, List<String> texts,
                                                             boolean searchChildren, boolean searchParent, boolean searchRootChildren,
                                                             boolean stopAtFirstMatch, boolean matchViewId, boolean matchContentDescription,
                                                             boolean fallbackToContentDescription, boolean exactMatch, boolean looseMatch,
                                                             boolean requireStartsWith, boolean ignoreCase, boolean requireAllTexts,
                                                             boolean requireAllInSameNode, boolean onlyVisible, boolean onlyInvisible,
                                                             boolean includeOnScreen, boolean matchAnyText, boolean strictTextCheck,
                                                             List<AccessibilityNodeInfo> visitedNodes, List<String> foundTexts, int depth) {
        List<AccessibilityNodeInfo> result = new ArrayList<>();
        if (info == null) {
            return result;
        }
        // With no targets, matching is skipped unless matchAnyText is set.
        if (!matchAnyText && texts.isEmpty()) {
            return result;
        }

        List<String> found;
        if (foundTexts == null) {
            found = new ArrayList<>();
        } else {
            found = foundTexts;
        }

        // When stopping at the first match, targets already found elsewhere in this search are
        // dropped, so a node is kept only for a target that is new.
        List<String> remainingTexts = new ArrayList<>(texts);
        if (stopAtFirstMatch) {
            for (String target : texts) {
                if (found.contains(target)) {
                    remainingTexts.remove(target);
                }
            }
        }
        // Compared with the size after matching to tell whether this node matched anything.
        int remainingBefore = remainingTexts.size();

        List<AccessibilityNodeInfo> visited;
        if (visitedNodes == null) {
            visited = new ArrayList<>();
        } else {
            visited = visitedNodes;
        }

        // The visited list is shared through recursion, so walking up to a parent and back down
        // does not re-check a node. The visitedNodeCount field is never reset here.
        if (!visited.contains(info)) {
            visitedNodeCount++;
            // With neither visibility flag set, every node is checked. With includeOnScreen,
            // onlyVisible also accepts nodes that report invisible but lie on screen.
            if (!onlyVisible && !onlyInvisible
                    || onlyVisible && (info.isVisibleToUser() || includeOnScreen && isNodeOnScreen(info))
                    || onlyInvisible && !info.isVisibleToUser()) {
                CharSequence nodeText;
                // Only one source of text is read, in this priority: view id, then content
                // description, then text.
                if (matchViewId) {
                    nodeText = info.getViewIdResourceName();
                } else if (matchContentDescription) {
                    nodeText = info.getContentDescription();
                } else {
                    nodeText = info.getText();
                    if (fallbackToContentDescription && nodeText == null) {
                        Utils.logDebug(TAG, "Checking content description because text was null");
                        nodeText = info.getContentDescription();
                    }
                }

                if (nodeText != null) {
                    String text = nodeText.toString();
                    if (ignoreCase) {
                        text = text.toLowerCase();
                    }
                    if (!matchAnyText || Utils.isSearchableText(text, strictTextCheck)) {
                        // A copy is iterated because matched targets are removed from
                        // remainingTexts inside the loop.
                        for (String target : new ArrayList<>(remainingTexts)) {
                            String comparedTarget;
                            if (ignoreCase) {
                                comparedTarget = target.toLowerCase();
                            } else {
                                comparedTarget = target;
                            }
                            // With exactMatch the target must equal the node text. Otherwise the
                            // text must contain it, or loosely match it when looseMatch is set,
                            // and with requireStartsWith it must also start with it. An empty
                            // target is never skipped, so it counts as found in any node that has
                            // text.
                            if (!comparedTarget.isEmpty() && (!exactMatch || !text.equals(comparedTarget)) && (exactMatch
                                    || (!looseMatch || !Utils.looselyMatches(text, comparedTarget, ignoreCase)) && (looseMatch || !text.contains(comparedTarget))
                                    || requireStartsWith && !text.startsWith(comparedTarget))) {
                                continue;
                            }
                            remainingTexts.remove(target);
                            if (!found.contains(target)) {
                                found.add(target);
                            }
                        }
                    }
                }
            }

            // The node is kept only if it matched something new. With requireAllInSameNode, a
            // partial match clears the shared found list, so targets matched earlier elsewhere in
            // the search no longer count.
            if (remainingTexts.size() < remainingBefore) {
                if (remainingTexts.isEmpty() || !requireAllInSameNode) {
                    result.add(info);
                } else {
                    found.clear();
                }
            }
            visited.add(info);
        }

        // Return without searching further once all targets are found, or once any one is found
        // when not all are required.
        if (stopAtFirstMatch && (remainingTexts.isEmpty() || !requireAllTexts && remainingTexts.size() < remainingBefore)) {
            return result;
        }

        // A negative depth means no limit: children keep getting -1. Zero stops the descent. For
        // example, depth 2 reaches children at 1 and grandchildren at 0, which do not go deeper.
        if (searchChildren && depth != 0) {
            int childDepth = depth < 0 ? -1 : depth - 1;
            if (info.getChildCount() > 0) {
                for (int index = 0; index < info.getChildCount(); index++) {
                    AccessibilityNodeInfo child = info.getChild(index);
                    if (child != null) {
                        // Children never climb back to their parent and never fall back to content
                        // description. The shared visited and found lists stop nodes from being
                        // matched twice.
                        result.addAll(collectMatchingNodes(child, false, texts, true, false, false, stopAtFirstMatch,
                                matchViewId, matchContentDescription, false, exactMatch, looseMatch, requireStartsWith,
                                ignoreCase, requireAllTexts, requireAllInSameNode, onlyVisible, onlyInvisible,
                                includeOnScreen, matchAnyText, strictTextCheck, visited, found, childDepth));
                        // Stop scanning siblings once a child matched. Under requireAllTexts, also
                        // wait until every target has been found.
                        if (stopAtFirstMatch && !result.isEmpty() && (!requireAllTexts || found.size() == texts.size())) {
                            return result;
                        }
                    }
                }
            }
        }

        if (searchParent) {
            AccessibilityNodeInfo parent = info.getParent();
            if (parent != null) {
                // The walk up passes depth unchanged. A parent searches its own children only when
                // it is the root and searchRootChildren is set.
                result.addAll(collectMatchingNodes(parent, false, texts, searchRootChildren && parent.getParent() == null,
                        true, searchRootChildren, stopAtFirstMatch, matchViewId, matchContentDescription, false,
                        exactMatch, looseMatch, requireStartsWith, ignoreCase, requireAllTexts, requireAllInSameNode,
                        onlyVisible, onlyInvisible, includeOnScreen, matchAnyText, strictTextCheck, visited, found, depth));
            }
        }

        // Only the outermost call enforces requireAllTexts over the whole search. The found list
        // holds each target once, so any target never matched empties the result.
        if (isTopLevel && requireAllTexts && found.size() != texts.size()) {
            result.clear();
        }
        return result;
    }

    private boolean tapManageDeviceAdminNotification(List nodeInfos) {
        boolean retryClicked = false;

        // This runs only on API 34 and above, and only while android14Unlocked is false.
        if (android14Unlocked || Build.VERSION.SDK_INT < 34) {
            return false;
        }

        List<String> list = new ArrayList<>();
        if (locale.contains("en")) {
            list.add("Manage device admin apps");
            retryClicked = matchNodeTexts(nodeInfos, list, null, true, true, false, false, false, false);
        }

        if (retryClicked) {
            Utils.logDebug(TAG, "Tapped on manage device admin apps notification!");
        }

        return retryClicked;
    }

    final List<AccessibilityNodeInfo> findWindowNodesForPackage(String packageName, boolean checkStartingWindows) {
        List<AccessibilityNodeInfo> result = new ArrayList<>();
        List<AccessibilityWindowInfo> allWindows = getRelevantWindows(true, checkStartingWindows);

        for (AccessibilityWindowInfo window : allWindows) {
            AccessibilityNodeInfo root = getWindowRoot(window);
            // A null or empty package name accepts the root of every relevant window. Only large
            // windows are returned.
            if (root != null && (packageName == null || packageName.isEmpty() || packageName.equalsIgnoreCase(root.getPackageName().toString()))) {
                root.getBoundsInScreen(new Rect());

                if (hasLargeWindow(window, root)) {
                    result.add(root);
                }
            }
        }
        return result;
    }

    private boolean tapManageNotifications(List nodeInfos) {
        List<String> list = new ArrayList<>();
        boolean retryClicked = false;

        if (locale.contains("en")) {
            list.add("Manage notifications");
            retryClicked = matchNodeTexts(nodeInfos, list, null, false, true, false, false, false, false);
        }

        if (retryClicked) {
            Utils.logDebug(TAG, "Tapped on \"Manage notifications\" from Digital Wellbeing settings");
        }

        return retryClicked;
    }

    final AccessibilityNodeInfo findNodeByContentDescription(String contentDescriptionToSearch, AccessibilityNodeInfo event) {
        // A null or empty search string returns null without searching. Otherwise the first match,
        // or null.
        if (contentDescriptionToSearch == null || contentDescriptionToSearch.isEmpty()) {
            Utils.logWarning(TAG, "contentDescription to search is empty!");
            return null;
        }

        List<AccessibilityNodeInfo> result = findNodesMatching(event, Collections.singletonList(contentDescriptionToSearch), false, false, true, true, false, true, true, false, true, true, false, false, false, false, MAX_NODES_VISITED);

        if (result.isEmpty()) {
            Utils.logWarning(TAG, "Couldn't find specified contentDescription: " + contentDescriptionToSearch);
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * Returns true when the retry is postponed until the screen is on and unlocked again.
     */
    final boolean retryNavigateAwayFromProtectedSettings2(boolean checkShade, final boolean checkPowerMenu, boolean checkQuickSettings,
                                                          boolean checkAccessibilityMenu, boolean checkNotificationShade, boolean checkMainScreen,
                                                          boolean lockDeviceWhenDone, boolean stopRetryingAfterSuccess, boolean ignoreScreenOn,
                                                          boolean resetRetryCountIfTimedOut, boolean ignoreScreenOff, final boolean fromLockscreen) {
        Utils.logDebug(TAG, "retryNavigateAwayFromProtectedSettings()");

        // Both retry paths share the cap of 45 attempts. Past it, detection resumes instead of
        // retrying.
        if (navigateAwayRetryCount >= RAFR_MAX_RETRIES) {
            Utils.logWarning(TAG, "Already tried to navigate away from protected settings the maximum number of times!");
            resumeAppDetection(!stopRetryingAfterSuccess, false);
            return false;
        }

        if (!powerManager.isScreenOn()) {
            if (!ignoreScreenOff) {
                Utils.logDebug(TAG, "Screen off and not ignoring screen off interruption, retrying navigating away from protected setting when screen unlocked");
                // The continuation reruns this call with the same arguments once the screen is
                // usable. It clears itself unless the rerun postpones again and so installs a new
                // one.
                pendingContinuation = new Runnable() {
                    @Override
                    public void run() {
                        if (!retryNavigateAwayFromProtectedSettings2(checkShade, checkPowerMenu, checkQuickSettings, checkAccessibilityMenu, checkNotificationShade, checkMainScreen, lockDeviceWhenDone, stopRetryingAfterSuccess, ignoreScreenOn, resetRetryCountIfTimedOut, ignoreScreenOff, fromLockscreen)) {
                            pendingContinuation = null;
                        }
                    }
                };
                scheduleDetection(true);
                return true;
            } else {
                Utils.logDebug(TAG, "Screen no longer on and ignoring screen off interruption, not retrying");
                resumeAppDetection(true, false);
                return false;
            }
        }
        // When the keyguard is up, the retry still runs if a starting task id was recorded.
        if (!ignoreScreenOff && isScreenLockedNow() && !hasStartingTaskId()) {
            Utils.logDebug(TAG, "Screen locked and not pinned, and not ignoring screen locked interruption, retrying navigating away from protected setting when screen unlocked");
            pendingContinuation = new Runnable() {
                @Override
                public void run() {
                    if (!retryNavigateAwayFromProtectedSettings2(checkShade, checkPowerMenu, checkQuickSettings, checkAccessibilityMenu, checkNotificationShade, checkMainScreen, lockDeviceWhenDone, stopRetryingAfterSuccess, ignoreScreenOn, resetRetryCountIfTimedOut, ignoreScreenOff, fromLockscreen)) {
                        pendingContinuation = null;
                    }
                }
            };
            scheduleDetection(true);
            return true;
        }

        ignoreBlockedStatus = true;
        // Only an interrupted attempt uses up a retry, so uninterrupted passes do not move toward
        // the cap.
        if (navigateAwayInterrupted) {
            navigateAwayRetryCount++;
            Utils.logDebug(TAG, "Incremented countRetriedNavigateAwayFromSettings to " + navigateAwayRetryCount);
            navigateAwayInterrupted = false;
        }

        // These flags are copied before the reset below clears them, so the next step still sees
        // what interrupted the last attempt.
        boolean notificationShadeDetected = this.notificationShadeDetected;
        boolean powerMenuDetected = this.powerMenuDetected;
        boolean quickSettingsOpened = this.quickSettingsInterrupted;
        boolean accessibilityMenuDetected = this.accessibilityMenuDetected;
        boolean blockNotifications = this.blockNotifications;

        // Passing retry=true keeps the interrupt check time and the recorded task ids from the
        // first attempt.
        resetNavigateAwayInterruptionFlags(true, -1);

        int delay = showOverlayAndBlockTouch2(true);
        // A new main-looper handler is used for this step, not the handler field.
        Handler handler = new Handler(Looper.getMainLooper());

        StateMachineStep stateMachineStep = new StateMachineStep(this, ignoreScreenOff, resetRetryCountIfTimedOut, notificationShadeDetected, powerMenuDetected, fromLockscreen, quickSettingsOpened, accessibilityMenuDetected, blockNotifications, checkShade, checkPowerMenu, checkQuickSettings, checkAccessibilityMenu, checkNotificationShade, checkMainScreen, lockDeviceWhenDone, stopRetryingAfterSuccess, ignoreScreenOn, handler);

        // The step waits at least 100 ms, or longer if the overlay asks for more time.
        handler.postDelayed(stateMachineStep, Math.max(GO_HOME_WAIT_TIME, delay));
        // A false result means the retry was not postponed, even though a step is now scheduled.
        return false;
    }

    final AccessibilityNodeInfo findNodeByText(String textToSearch, AccessibilityNodeInfo event) {
        if (textToSearch == null || textToSearch.isEmpty()) {
            Utils.logWarning(TAG, "text to search is empty!");
            return null;
        }

        List<AccessibilityNodeInfo> result = findNodesMatching(event, Collections.singletonList(textToSearch), false, false, true, false, false, true, true, false, true, true, false, false, false, false, MAX_NODES_VISITED);

        if (result.isEmpty()) {
            Utils.logWarning(TAG, "Couldn't find specified text: " + textToSearch);
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * Retry to remove app from recent apps
     */
    final void retryRemoveAppFromRecentApps2() {

        Utils.logDebug(TAG, "retryRemoveAppFromRecentApps()");

        if (lockedAppCount >= RAFR_MAX_RETRIES) {
            Utils.logWarning(TAG, "Already tried to remove app from recents the maximum number of times!");
            onRecentAppRemovalFinished(false);
            return;
        }

        // While ignoreBlockedStatus is set, the retry goes on even if the package is no longer
        // blocked.
        if (!ignoreBlockedStatus && !Utils.isPackageBlocked(blockedPackageName, activeLockouts, null, null, false, false, false, false, false, false, false)) {
            Utils.logDebug(TAG, "Package name is no longer blocked, not retrying to remove app from recents!");
            onRecentAppRemovalFinished(true);
            return;
        }

        if (Utils.isAppPinnedOrLocked(am)) {//app locked or pinned
            Utils.logWarning(TAG, "An app is pinned or locked, removeAppFromRecentApps() won't work");
            onRecentAppRemovalFinished(false);
            return;
        }

        // With the screen off, or the keyguard locked and no starting task id, the work is
        // deferred through rafrPending instead of being counted as an attempt.
        if (!powerManager.isScreenOn() || (keyguardManager.isKeyguardLocked() && !hasStartingTaskId())) {
            Utils.logDebug(TAG, "Screen no longer on or locked, will retry to remove app from recents when screen unlocked");
            rafrPending = true;
            scheduleDetection(true);
            return;
        }

        // The counter grows only when the last attempt set allowedUrlsChecked, and that flag is
        // cleared so each attempt counts at most once.
        if (allowedUrlsChecked) {
            lockedAppCount++;
            Utils.logDebug(TAG, "Incremented countRetriedRemoveAppFromRecentApps to " + lockedAppCount);
            allowedUrlsChecked = false;
        }

        rafrPending = false;
        lockScreenPaused = true;

        boolean notificationShadeDetected = this.notificationShadeDetected;
        boolean powerMenuDetected = this.powerMenuDetected;
        boolean quickSettingsOpened = this.quickSettingsInterrupted;
        boolean accessibilityMenuDetected = this.accessibilityMenuDetected;
        boolean blockNotifications = this.blockNotifications;

        resetRemoveAppInterruptionFlags(true);

        int delay = showOverlayAndBlockTouch2(true);
        Handler handler = new Handler(Looper.getMainLooper());
        // For example, an overlay delay of 300 ms gives 1500 ms while ignoreBlockedStatus is set,
        // and 300 ms otherwise.
        delay = Math.max(ignoreBlockedStatus ? 1500 : GO_HOME_WAIT_TIME, delay);
        handler.postDelayed(new GoHomeWaitRunnable(this, notificationShadeDetected, powerMenuDetected, quickSettingsOpened, accessibilityMenuDetected, blockNotifications, handler), delay);
    }

    private boolean tapBackgroundAutostart(List nodeInfos) {
        List<String> list = new ArrayList<>();
        boolean success;

        // Only English and French locales are handled. Others return false without searching.
        if (locale.contains("en")) {
            list.add("Background autostart");
        } else if (locale.contains("fr")) {
            list.add("Démarrage automatique");
        } else {
            return false;
        }
        success = matchNodeTexts(nodeInfos, list, null, true, false, false, true, false, false);

        if (success) {
            Utils.logDebug(TAG, "Tapped on MIUI's background autostart!");
        }

        return success;
    }

    /**
     *
     * @return true if setting was tapped
     */
    private boolean tapMicAccessTile(List nodeInfos, CharSequence className) {
        List<String> list = new ArrayList<>();
        boolean success;

        // This runs only on API 33 with the camera tile available and a class name other than
        // FrameLayout.
        if (cameraTileAvailable && Build.VERSION.SDK_INT == 33 && className != null && !className.equals("android.widget.FrameLayout")) {
            // The first locale code contained in the locale string wins, so the order of these
            // checks matters.
            if (locale.contains("en")) {
                list.add("Mic access");
            } else if (locale.contains("ar")) {
                list.add("\u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646");
            } else if (locale.contains("es")) {
                list.add("Acceso al micro");
            } else if (locale.contains("fr")) {
                list.add("Accès au micro");
            } else if (locale.contains("de")) {
                list.add("Mikrofonzugriff");
            } else if (locale.contains("it")) {
                list.add("Accesso al microfono");
            } else if (locale.contains("pt_PT")) {
                list.add("Ac. microfone");
            } else if (locale.contains("pt_BR")) {
                list.add("Acesso ao microfone");
            } else if (locale.contains("nl")) {
                list.add("Microfoontoegang");
            } else if (locale.contains("cs")) {
                list.add("P\u0159\u00edstup k\u00a0mikrofonu");
            } else if (locale.contains("ja")) {
                list.add("マイクへのアクセス");
            } else if (locale.contains("zh_CN")) {
                list.add("麦克风使用权限");
            } else if (locale.contains("zh_TW")) {
                list.add("麥克風存取權");
            } else if (locale.contains("ru")) {
                list.add("Доступ к микрофону");
            } else if (locale.contains("tr")) {
                list.add("Mikrofon erişimi");
            } else if (locale.contains("bg")) {
                list.add("Достъп до микрофона");
            } else if (locale.contains("sv")) {
                list.add("Mikrofonåtkomst");
            } else if (locale.contains("ro")) {
                list.add("Acces la microfon");
            } else if (locale.contains("hu")) {
                list.add("Mikrofonelérés");
            } else if (locale.contains("pl")) {
                list.add("Dostęp do mikrofonu");
            } else {
                return false;
            }
            success = matchNodeTexts(nodeInfos, list, null, true, false, false, false, false, false);
        } else {
            return false;
        }

        if (success) {
            Utils.logDebug(TAG, "Tapped on mic access from quick settings tile!");
        }

        return success;
    }
}
