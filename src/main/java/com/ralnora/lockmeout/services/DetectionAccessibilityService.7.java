package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;
import json.JsonHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DetectionAccessibilityService extends AccessibilityService{
    // Whether or not overlayView has been added to windowManager. True if it has.
    private boolean overlayAttached;
    // Set once overlayView is being removed from windowManager
    private boolean overlayReady;
    // Whether or not overlayView is currently being added to windowManager
    private boolean overlayBeingAdded;
    // If true, remove overlayView once it is done being added
    private boolean alarmPending;
    private Handler detectionHandler;
    private WindowManager windowManager;
    private KeyguardManager keyguardManager;
    private ActivityManager activityManager;
    private PowerManager powerManager;
    // Whether or not we're currently removing an app from recent apps
    boolean lockScreenPaused;
    boolean overlayDismissPending;
    boolean launcherInterrupted;
    private boolean quickSettingsTileTapped;
    boolean powerMenuDetected;
    boolean notificationShadeDetected;
    private boolean appBlockingEnabled;
    private boolean allCurrentLockoutsActive;
    private boolean anyCurrentLockoutsRestricted;
    boolean cameraTileAvailable;
    String blockedPackageName;
    private long interruptCheckTime;
    private boolean ignoreAppCountChange;
    // If true, removeAppFromRecentApps() doesn't check whether the app is still blocked
    private boolean ignoreBlockedStatus;
    boolean gestureCompleted;
    private boolean newTaskDetected;
    boolean gestureStarted;
    private boolean allowedUrlsChecked;
    boolean configChanged;
    // The overlay shown on top of the system UI
    private View overlayView;
    private String locale;
    private boolean huaweiMenuWorkaroundEnabled;
    private List usageRules;
    private List lockoutPeriods;
    private List activeLockouts;
    private List runningServiceApps;
    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    boolean selectToSpeakInterrupted;
    private BroadcastReceiver screenReceiver;
    boolean accessibilityMenuDetected;
    Runnable pendingRunnable;
    boolean quickSettingsInterrupted;
    private boolean allowUsageCheck;
    private boolean navigateAwayInterrupted;
    private boolean android14Unlocked;
    private boolean forceDetectWindows;
    private boolean appDetectionActive;

    private void openPasswordActivity() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "openActivityForPassword()");
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        Utils.startActivitySafely(this,
                new Intent(getApplicationContext(), OptionsActivity.class)
                        .setAction("com.ralnora.lockmeout.requestUninstallPassword")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private boolean tapHuaweiAppLaunch(List<CharSequence> listCharSequence) {
        if (!huaweiMenuWorkaroundEnabled)
            return false;

        List<String> listNodeText = new ArrayList<>();

        // Any locale string containing "en" counts. Returns true when the menu text is found;
        // nothing is tapped here.
        if (locale.contains("en")) {
            listNodeText.add("App launch");
            if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Huawei's \"App launch\" menu!");
                return true;
            }
        }
        return false;
    }

    final boolean wasNavigateAwayFromProtectedSettingInterrupted2(boolean autoRunDetection, boolean disableIgnoreScreenLocked, boolean disableIgnoreNotificationShade, boolean disableIgnorePowerMenu, boolean disableIgnorePopup, boolean disableIgnoreAccessibilityMenu, boolean disableIgnoreSelectToSpeak) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "wasNavigateAwayFromProtectedSettingInterrupted()");
        // Checks are ordered: the first matching reason wins and is the one logged. Only the
        // shade, power menu, popup, accessibility menu, select-to-speak and new task reasons set
        // navigateAwayInterrupted.
        boolean checkInterrupted = true;
        // Refreshes the detection flags before they are read below.
        if (autoRunDetection)
            runDetection(false, true, 8);

        if (gestureStarted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - detected touch start");
        } else if (gestureCompleted) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - did not detect a touch end for our gesture");
        } else if (launcherInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - detected touch end without a touch start");
        } else if (configChanged) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - config change");
        } else if (!disableIgnoreNotificationShade && notificationShadeDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - notification shade");
            navigateAwayInterrupted = true;
        } else if (!disableIgnorePowerMenu && powerMenuDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - power menu");
            navigateAwayInterrupted = true;
        } else if (!disableIgnorePopup && quickSettingsInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - detected android or system popup");
            navigateAwayInterrupted = true;
        } else if (!disableIgnoreAccessibilityMenu && accessibilityMenuDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - accessibility menu");
            navigateAwayInterrupted = true;
        } else if (!disableIgnoreSelectToSpeak && selectToSpeakInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - select to speak active");
            navigateAwayInterrupted = true;
        } else if (newTaskDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - detected new taskId");
            navigateAwayInterrupted = true;
        } else if (quickSettingsTileTapped) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - screen was off");
        } else if (!disableIgnoreScreenLocked && isScreenLockedNow() && !hasStartingTaskId()) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - screen is locked");
        } else if (!powerManager.isScreenOn()) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - screen is off");
        } else {
            checkInterrupted = false;
        }

        // Any interruption resets interruptCheckTime to 0.
        if (checkInterrupted)
            interruptCheckTime = 0;

        return checkInterrupted;
    }

    final int dismissNotificationShade2(boolean isFirefox) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "dismissNotificationShade()");
        // GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE exists only from API 31.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
            performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
        } else {
            Utils.dismissNotificationShadeOld2(this);
        }

        if (isFirefox) {
            updateOverlayFlags(false, true);
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable unpauseRunnable = new Runnable() {
                @Override
                public void run() {
                    tapPointOnScreen2(0, 0, true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateOverlayFlags(true, true);
                        }
                    }, 100);
                }
            };
            // The tap at (0, 0) runs after 300 ms and the flags are restored 100 ms after that;
            // the caller gets 300 + 1000 = 1300 ms to wait, and 1000 ms without this branch.
            final int delay = 300;
            handler.postDelayed(unpauseRunnable, Math.max(100, delay));
            return delay + 1000;
        }
        return 1000;
    }

    /**
     * Refresh list of which lockouts are active
     */
    private void refreshListCurrentLockouts2() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "refreshListCurrentLockouts()");
        // Holds appBlockingEnabled from before this refresh, so detection below is started only
        // when app blocking goes from off to on, not on every refresh while it stays on.
        boolean lockScreenPausedEnabledTemp = appBlockingEnabled;
        // This list is computed without the location exclusions that are applied to activeLockouts
        // below.
        runningServiceApps = Utils.getActiveLockoutsAll(this.lockoutPeriods, allowUsageCheck);

        // Get list of lockout uuids that shouldn't be active at this location
        Type listType = new TypeToken<List<String>>(){}.getType();
        List listLockoutUUIDsAtAllowedLocation = new JsonHelper().fromJson(preferences.getString("listLockoutUUIDsAtAllowedLocation", ""), listType);
        // When parsing yields null, no lockout is excluded by location.
        if (listLockoutUUIDsAtAllowedLocation == null) { listLockoutUUIDsAtAllowedLocation = new ArrayList<>(); }

        this.activeLockouts = Utils.getActiveLockouts(this.lockoutPeriods, allowUsageCheck, listLockoutUUIDsAtAllowedLocation);
        appBlockingEnabled = Utils.isAnyLockoutBlockingApps2(this.activeLockouts);
        allCurrentLockoutsActive = Utils.hasLockScreenOnlyLockout(this.activeLockouts);
        anyCurrentLockoutsRestricted = Utils.isAnyLockoutBlockingDns(this.activeLockouts);

        // Start detecting apps when an active lockout now blocks apps
        if (!appDetectionActive && appBlockingEnabled && !lockScreenPausedEnabledTemp) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Calling detectWindows() b/c we weren't detecting apps previously but need to now");
            forceDetectWindows = true;
            runDetection(false, false, 7);
        }
    }

    private boolean tapHuaweiPrivateSpace(List<CharSequence> listCharSequence) {
        if (!huaweiMenuWorkaroundEnabled)
            return false;

        List<String> listNodeText = new ArrayList<>();

        // Any locale string containing "en" counts; other locales always return false.
        if (locale.contains("en")) {
            listNodeText.add("PrivateSpace");
            if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Huawei's PrivateSpace!");
                return true;
            }
        }
        return false;
    }

    // Check all the things that could interrupt removing an app from recent apps

    final boolean wasRemoveAppFromRecentAppsInterrupted2(boolean autoRunDetection, boolean checkIfCurrentlyOnRecentApps, boolean ignoreConfigChangeTemp, boolean disableIgnoreNotificationShade, boolean disableIgnorePowerMenu, boolean disableIgnorePopup, boolean disableIgnoreAccessibilityMenu, boolean disableIgnoreSelectToSpeak) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "wasRemoveAppFromRecentAppsInterrupted(ignoreConfigChange[" + ignoreConfigChangeTemp + "], checkIfOnRecentApps[" + checkIfCurrentlyOnRecentApps + "])");
        // Same order as the navigate-away check, except that a config change comes after the
        // popups and can be skipped with ignoreConfigChangeTemp. Here the dialog-type reasons set
        // allowedUrlsChecked.
        boolean checkInterrupted = true;
        if (autoRunDetection)
            runDetection(false, true, 9);

        if (gestureStarted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - detected touch start");
        } else if (gestureCompleted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - did not detect a touch end for our gesture");
        } else if (launcherInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - detected touch end without a touch start");
        } else if (!disableIgnoreNotificationShade && notificationShadeDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - notification shade");
            allowedUrlsChecked = true;
        } else if (!disableIgnorePowerMenu && powerMenuDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - power menu");
            allowedUrlsChecked = true;
        } else if (!disableIgnorePopup && quickSettingsInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - detected android or system popup");
            allowedUrlsChecked = true;
        } else if (!disableIgnoreAccessibilityMenu && accessibilityMenuDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - accessibility menu");
            allowedUrlsChecked = true;
        } else if (!disableIgnoreSelectToSpeak && selectToSpeakInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - select to speak active");
            allowedUrlsChecked = true;
        } else if (!ignoreConfigChangeTemp && configChanged) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - config change");
        } else if (newTaskDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - detected new taskId");
            allowedUrlsChecked = true;
        } else if (quickSettingsTileTapped) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - screen was off");
        } else if (!powerManager.isScreenOn() || keyguardManager.isKeyguardLocked() && !hasStartingTaskId()) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - screen is off or locked");
        } else if (checkIfCurrentlyOnRecentApps && cameraTileAvailable) {
            List<AccessibilityNodeInfo> targetViewNodeInfos = findTargetViewNodes();
            boolean windowFound = false;
            for (AccessibilityNodeInfo nodeInfo : targetViewNodeInfos) {
                if (isOnRecentApps(nodeInfo)) {
                    windowFound = true;
                    break;
                }
            }

            if (!windowFound) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - not on recent apps");
                allowedUrlsChecked = true;
            } else {
                checkInterrupted = false;
            }
        } else {
            checkInterrupted = false;
        }

        if (checkInterrupted)
            interruptCheckTime = 0;

        return checkInterrupted;
    }

    final boolean dismissPiP2(String packageName, boolean checkTimeout) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "dismissPiP()");
        boolean dismissed = true;
        // Iterate over all the relevant windows
        for (AccessibilityWindowInfo window : (List<AccessibilityWindowInfo>) getRelevantWindows(true, false)) {
            AccessibilityNodeInfo nodeInfo = getWindowRoot(window);
            if (nodeInfo == null) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Window's nodeInfo is null!");
                continue;
            }
            // isInPictureInPictureMode() exists only from API 26, so on older devices no window
            // matches and the method ends with onPipDismissed(false).
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O && window.isInPictureInPictureMode()) {
                CharSequence packageNameTemp = nodeInfo.getPackageName();
                if (packageNameTemp == null) {
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "packageNameTemp is null!");
                    continue;
                }

                // A null packageName matches any picture-in-picture window.
                boolean correctPackage = packageName == null || packageNameTemp.equals(packageName);
                if (!correctPackage)
                    continue;

                // Prefer ACTION_DISMISS when the window supports it
                if (nodeInfo.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS)) {
                    dismissed = nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId());
                    if (dismissed) {
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Dismissing PIP for " + packageNameTemp + " was successful by using ACTION_DISMISS");
                    } else {
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Dismissing PIP for " + packageNameTemp + " was not successful by using ACTION_DISMISS");
                    }

                    onPipDismissed(dismissed, checkTimeout);
                    return dismissed;
                }

                // Otherwise dismiss the PiP window from a runnable, pausing the overlay first if needed
                final Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new PipTapTask(this, window, handler, packageNameTemp, checkTimeout);

                overlayDismissPending = true;

                // When the lock screen is paused, the overlay flags are changed first and the
                // runnable gets 100 ms before it runs; otherwise it runs right away on this
                // thread.
                if (lockScreenPaused) {
                    updateOverlayFlags(false, false);
                    handler.postDelayed(r, 100);
                } else {
                    r.run();
                }

                // Returns true here without waiting for the runnable, since dismissed is still at
                // its initial value on this path.
                return dismissed;
            }
        }
        // Reached when there is no picture-in-picture window, or none for packageName; windows
        // with a null root or package name are skipped.
        onPipDismissed(false, checkTimeout);
        return false;
    }

    /**
     * Refresh list of lockouts, then refresh list of active lockouts
     */
    private void refreshListLockouts2() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "refreshListLockouts()");
        // Get list of lockout periods
        Type listType = new TypeToken<List<Lockout>>(){}.getType();
        this.lockoutPeriods = new JsonHelper().fromJson(preferences.getString("lockoutPeriods", ""), listType);

        // An unparsable or absent value leaves an empty list, so no lockout applies.
        if (this.lockoutPeriods == null) { this.lockoutPeriods = new ArrayList<>(); }

        // Must come after lockoutPeriods is loaded, since the active lockouts are computed from
        // it.
        refreshListCurrentLockouts2();
    }

    private boolean tapHuaweiUltraBatterySaver(List<CharSequence> listCharSequence) {
        if (!huaweiMenuWorkaroundEnabled)
            return false;

        List<String> listNodeText = new ArrayList<>();

        // Any locale string containing "en" counts; other locales always return false.
        if (locale.contains("en")) {
            listNodeText.add("Ultra battery saver");
            if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Huawei's \"Ultra battery saver\" menu!");
                return true;
            }
        }
        return false;
    }

    /**
     * Do some matching on text nodes
     * @param listCharSequence The list of charSequences to search, from the accessibility service
     * @param listNodeText The list of nodeTexts to find
     * @param listNodeTextExclude If any of these excluded nodeTexts are found, return false
     * @param removeNodeTextFromListWhenMatch Whether to remove an item from the remaining nodeTexts when it is found instead of returning right away
     * @param lookForMatchWholeWord Whether a charSequence has to equal the whole nodeText
     * @param lookForMatchStartsWith Whether to see if any of the charSequences start with the listNodeText
     * @param onlyUpdateListNodeTextOnFirstCharSequence Whether to restore the full listNodeText before checking each charSequence
     * @param matchAllTexts Whether to decide after the first charSequence; with excluded nodeTexts, whether to stop matching after the first charSequence
     * @param blockForeignWindows Whether to skip charSequences that contain a space
     * @return true if specified nodeText are found before any excluded nodeText
     */
    private boolean matchNodeTexts(List<CharSequence> listCharSequence, List<String> listNodeText, List<String> listNodeTextExclude, boolean removeNodeTextFromListWhenMatch, boolean lookForMatchWholeWord, boolean lookForMatchStartsWith, boolean onlyUpdateListNodeTextOnFirstCharSequence, boolean matchAllTexts, boolean blockForeignWindows) {
        // A null or empty list of texts never matches.
        if (listNodeText == null || listNodeText.isEmpty()) {
            return false;
        }

        List<String> listNodeTextRemaining = new ArrayList<>(listNodeText);
        boolean doMatch = true;

        for (CharSequence charSequence : listCharSequence) {
            if (charSequence == null) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "charSequence in listCharSequence is null!");
                continue;
            }
            String nodeText = charSequence.toString().toLowerCase();

            if (listNodeTextExclude != null && !listNodeTextExclude.isEmpty()) {
                for (String nodeTextExclude : listNodeTextExclude) {
                    // Excluded texts are checked before any matching, so an excluded text in a
                    // charSequence returns false even if that same charSequence would match.
                    if (nodeText.contains(nodeTextExclude.toLowerCase())) {
                        return false;
                    }
                }
            }

            // Check to see if the nodeText we want is in the current charSequence's nodeText
            if (doMatch && !listNodeTextRemaining.isEmpty()) {
                // Restoring the full list before each charSequence means that, with removal on,
                // one charSequence has to hold every text; matches spread over several
                // charSequences don't add up.
                if (onlyUpdateListNodeTextOnFirstCharSequence) {
                    listNodeTextRemaining.clear();
                    listNodeTextRemaining.addAll(listNodeText);
                }

                // Iterate over a copy because matches are removed from listNodeTextRemaining
                // inside the loop.
                List<String> listNodeTextRemainingCopy = new ArrayList<>(listNodeTextRemaining);

                for (String nodeTextRemaining : listNodeTextRemainingCopy) {
                    // A charSequence containing a space is skipped for every remaining text, so it
                    // can never match when blockForeignWindows is set.
                    if (blockForeignWindows && nodeText.contains(" "))
                        continue;

                    boolean match = false;
                    if (lookForMatchWholeWord && nodeText.equalsIgnoreCase(nodeTextRemaining))
                        match = true;
                    else if (!lookForMatchWholeWord && lookForMatchStartsWith && nodeText.startsWith(nodeTextRemaining.toLowerCase()))
                        match = true;
                    else if (!lookForMatchWholeWord && !lookForMatchStartsWith && nodeText.contains(nodeTextRemaining.toLowerCase()))
                        match = true;

                    if (match) {
                        if (removeNodeTextFromListWhenMatch) {
                            listNodeTextRemaining.remove(nodeTextRemaining);
                        } else {
                            // With excluded texts, a match only empties the remaining list and
                            // stops further matching; true is returned at the end, after every
                            // later charSequence has also been scanned for excluded text, so an
                            // excluded text after the match still yields false.
                            if (listNodeTextExclude != null && !listNodeTextExclude.isEmpty()) {
                                // Clear this listNodeTextRemaining so we don't return true, skip remaining nodeText
                                listNodeTextRemaining.clear();
                                break;
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }

            if (listNodeTextExclude != null && !listNodeTextExclude.isEmpty()) {
                // With excluded texts and matchAllTexts, only the first non-null charSequence is
                // matched, but all of them are still scanned for excluded texts.
                doMatch = !matchAllTexts;
                continue;
            }

            // Without excluded texts, matchAllTexts decides on the first non-null charSequence
            // alone. Example: texts ["a", "b"] with removal on succeed only if that first
            // charSequence contains both.
            if (matchAllTexts) {
                return listNodeTextRemaining.isEmpty();
            } else if (listNodeTextRemaining.isEmpty()) {
                return true;
            }
        }

        // Reached when listCharSequence is empty, all null, or never satisfied the texts. An empty
        // listCharSequence returns false because the remaining list still holds every text.
        return listNodeTextRemaining.isEmpty();
    }

    /**
     * Refresh list of usage rules
     */
    private void refreshListUsageRules() {
        Type listType = new TypeToken<List<UsageRule>>(){}.getType();
        this.usageRules = new JsonHelper().fromJson(preferences.getString("listUsageRules", ""), listType);

        // When parsing yields null, the rules become an empty list.
        if (this.usageRules == null) { this.usageRules = new ArrayList<>(); }
    }

    /**
     * Long-tap LMO notification
     */
    private boolean tapLongLmoNotification(List<CharSequence> listCharSequence) {
        List<String> listNodeText = new ArrayList<>();
        listNodeText.add(getString(2131886542));
        listNodeText.add(getString(2131886544));
        listNodeText.add(getString(2131886543));
        listNodeText.add(getString(2131886545));

        // Starts-with matching without removal: any one of these strings at the start of a text is
        // enough.
        if (matchNodeTexts(listCharSequence, listNodeText, null, false, false, true, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Long-tapped LMO notification!");
            return true;
        }
        return false;
    }

    /**
     * Finds whether any node matches
     *
     * @param nodeInfo The nodeInfo to check
     * @return true if it has a match
     */
    private boolean hasMatchingNodeInfo(AccessibilityNodeInfo nodeInfo, List<String> listNodeText, boolean shouldEqualNodeText, boolean includeInvisibleNodes, boolean includeNonClickableNodes, boolean includeNonActionableNodes, boolean searchNodeInfoChildren, boolean findAllChildren, boolean findAllChildrenName, boolean findAllChildrenViewId, boolean findAllChildrenClassName, int maxDepth) {
        // True when at least one matching node is found.
        List searchText = findNodesMatching(nodeInfo, listNodeText, shouldEqualNodeText, includeInvisibleNodes, true, includeNonClickableNodes, false, includeNonActionableNodes, searchNodeInfoChildren, findAllChildren, findAllChildrenName, findAllChildrenViewId, findAllChildrenClassName, true, false, false, maxDepth);
        return !searchText.isEmpty();
    }

    /**
     * Remove the blocked app from recent apps
     */
    final void removeAppFromRecentApps2(boolean ignoreIfAppNoLongerBlocked, boolean showSnackbarOnFailure) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "removeAppFromRecentApps()");

        // Below API 26 and in lock task mode the removal is reported as failed through
        // onRecentAppRemovalFinished(false).
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.O) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "SDK is too low for removeAppFromRecentApps()!");
            onRecentAppRemovalFinished(false);
            return;
        }

        if (Utils.isLockTaskModeActive(activityManager)) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "An app is pinned or locked, removeAppFromRecentApps() won't work");
            onRecentAppRemovalFinished(false);
            return;
        }

        // A second call while a removal is in progress returns without calling
        // onRecentAppRemovalFinished; passing ignoreIfAppNoLongerBlocked lets it go through
        // anyway.
        if (lockScreenPaused && !ignoreIfAppNoLongerBlocked) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Already removing app from recents!");
            return;
        }

        if (ignoreBlockedStatus || Utils.isPackageBlockedByAnyLockout(blockedPackageName, activeLockouts, null, null, false, false, false, false, false, false, false)) {
            // Set before the flags are reset and the overlay is shown, so calls made meanwhile see
            // a removal in progress.
            lockScreenPaused = true;
            resetRemoveAppInterruptionFlags(ignoreIfAppNoLongerBlocked);
            int millisecondsMax = showOverlayAndBlockTouch2(false);

            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable relaunchPackageRunnable = new RelaunchPackageRunnable(this, handler, showSnackbarOnFailure);

            // The relaunch waits for the number of milliseconds returned by
            // showOverlayAndBlockTouch2().
            handler.postDelayed(relaunchPackageRunnable, millisecondsMax);
        } else {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Package name is no longer blocked, not removing app from recents!");
            // An app that is no longer blocked counts as success, so the callback gets true.
            onRecentAppRemovalFinished(true);
        }
    }

    /**
     * Tap on the dialog requesting location access
     */
    private boolean tapLocationAccessPopup(List<CharSequence> listCharSequence) {
        List<String> listNodeText = new ArrayList<>();
        listNodeText.add("Lock Me Out");

        // Both the literal name and the localized label must each appear in some charSequence;
        // locales other than these three always return false.
        if (locale.contains("en")) {
            listNodeText.add("Manage access");
        } else if (locale.contains("ja")) {
            listNodeText.add("アクセスを管理");
        } else if (locale.contains("zh_TW")) {
            listNodeText.add("管理存取權");
        } else {
            return false;
        }

        if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on LMO's location access popup");
            return true;
        }
        return false;
    }

    /**
     * Finds the nodes matching by text
     *
     * @param nodeInfo The nodeInfo to check
     * @return true if any node matches
     */
    private boolean hasMatchingNodesFiltered(AccessibilityNodeInfo nodeInfo, List<String> listNodeText, boolean includeNonClickableNodes, boolean includeNonActionableNodes, boolean includeInvisibleWindow, int maxNodes) {
        // True when at least one node matches, limited to maxNodes results.
        return !findNodesByText(nodeInfo, listNodeText, false, true, includeNonClickableNodes, includeNonActionableNodes, includeInvisibleWindow, false, maxNodes).isEmpty();
    }

    /**
     * Remove the overlayView from windowManager, or set alarmPending if currently adding
     * the view so that it gets removed after addView
     */
    private void removeOverlayViewFromWindowManager2() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "removeOverlayViewFromWindowManager()");
        // While the view is being added it can't be removed yet; alarmPending marks it for removal
        // once adding is done.
        if (overlayBeingAdded) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Currently adding view, will remove after done adding");
            alarmPending = true;
        } else if (overlayAttached && !overlayReady) {
            // Set before removeView so a second call can't remove the same view twice.
            overlayReady = true;
            windowManager.removeView(overlayView);
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Removing overlayView from window manager!");
        }
    }

    private boolean tapLocationPermissionManager(List<CharSequence> listCharSequence) {
        // Applies only from API 34 and only while android14Unlocked is false.
        if (android14Unlocked || Build.VERSION.SDK_INT < 34) { return false; }
        List<String> listNodeText = new ArrayList<>();

        if (locale.contains("en")) {
            listNodeText.add("location");
            listNodeText.add("permission manager");
            // Whole-word matching: one charSequence must equal "location" and another "permission
            // manager", ignoring case, in any order.
            if (matchNodeTexts(listCharSequence, listNodeText, null, true, true, false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"Location Permission manager\"");
                return true;
            }
        }
        return false;
    }

    /**
     * Hide overlayView
     */
    private void hideOverlay() {
        // The flags are updated and touch exploration is turned off before the view becomes
        // invisible.
        updateOverlayFlags(true, true);
        toggleTouchExploration(false);
        overlayView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reset ignoreCheckForNumberOfAppsChangedOnNextAppDetection variable
     */
    private void resetIgnoreAppCountChange(boolean shouldLog) {
        if (shouldLog) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Resetting ignoreCheckForNumberOfAppsChangedOnNextAppDetection");
        }
        ignoreAppCountChange = false;
    }

    /**
     * Tap on Lock Me Out
     */
    private boolean tapLockMeOut(List<CharSequence> listCharSequence) {
        List<String> listNodeText = new ArrayList<>();
        listNodeText.add("Lock Me Out");

        if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped Lock Me Out!");
            return true;
        }

        return false;
    }

}
