/*
 * One step of the flow that navigates away from protected settings. It first asks the service
 * whether navigation was interrupted, merging recentsFlag with backFlag and scrollFlag with
 * gestureFlag into single arguments; if so, the check options go to
 * retryNavigateAwayFromProtectedSettings. Otherwise the first set flag among backFlag, tapFlag or
 * gestureFlag, updateFlag and homeFlag picks a follow-up task, which is posted on the handler with
 * this step. With none of them set, it restarts either recent-app removal or navigation, depending
 * on whether new package names were seen while navigating.
 */
package com.ralnora.lockmeout.services;

import android.os.Handler;

class StateMachineStep implements Runnable {
    final DetectionAccessibilityService service;
    /**
     * The first eight flags, up to homeFlag, feed the interruption check and the branch choice;
     * dismissPip through checkRecentsPreference are only passed on to the service's retry and
     * navigation calls.
     */
    final boolean navigateAway, recentsFlag, backFlag,
            tapFlag, scrollFlag, gestureFlag,
            updateFlag, homeFlag, dismissPip, clearRecents,
            goHomeFirst, checkMenu, checkNotifications,
            checkQuickSettings, checkSplitScreen, checkDeviceAdmin,
            checkRecentsPreference;
    final Handler handler;

    StateMachineStep(DetectionAccessibilityService service,
                    boolean navigateAway,
                    boolean recentsFlag,
                    boolean backFlag,
                    boolean tapFlag,
                    boolean scrollFlag,
                    boolean gestureFlag,
                    boolean updateFlag,
                    boolean homeFlag,
                    boolean dismissPip,
                    boolean clearRecents,
                    boolean goHomeFirst,
                    boolean checkMenu,
                    boolean checkNotifications,
                    boolean checkQuickSettings,
                    boolean checkSplitScreen,
                    boolean checkDeviceAdmin,
                    boolean checkRecentsPreference,
                    Handler handler) {
        this.service = service;
        this.navigateAway = navigateAway;
        this.recentsFlag = recentsFlag;
        this.backFlag = backFlag;
        this.tapFlag = tapFlag;
        this.scrollFlag = scrollFlag;
        this.gestureFlag = gestureFlag;
        this.updateFlag = updateFlag;
        this.homeFlag = homeFlag;
        this.dismissPip = dismissPip;
        this.clearRecents = clearRecents;
        this.goHomeFirst = goHomeFirst;
        this.checkMenu = checkMenu;
        this.checkNotifications = checkNotifications;
        this.checkQuickSettings = checkQuickSettings;
        this.checkSplitScreen = checkSplitScreen;
        this.checkDeviceAdmin = checkDeviceAdmin;
        this.checkRecentsPreference = checkRecentsPreference;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Check if we have been interrupted
        boolean interrupted = service.wasNavigateAwayFromProtectedSettingInterrupted(
                true,
                navigateAway,
                recentsFlag || backFlag,
                tapFlag,
                scrollFlag || gestureFlag,
                updateFlag,
                homeFlag);

        // The order of the else-if chain sets priority: with backFlag and tapFlag both true, only
        // the back branch runs.
        if (interrupted) {
            service.retryNavigateAwayFromProtectedSettings(dismissPip, clearRecents,
                    goHomeFirst, checkMenu, checkNotifications, checkQuickSettings,
                    checkSplitScreen, checkDeviceAdmin, checkRecentsPreference,
                    recentsFlag, navigateAway, scrollFlag);
        } else if (backFlag) {
            // The wait before resuming is the value returned by dismissNotificationShade, not a
            // fixed time.
            int keepHomeOpenMs = service.dismissNotificationShade(true);
            handler.postDelayed(new ResumeCheckFlagTask(this), keepHomeOpenMs);
        } else if (tapFlag || gestureFlag) {
            // tapFlag and gestureFlag share one branch: overlays are updated with true, false, and
            // a ResumeBackTask follows after 100 ms.
            service.updateOverlayFlags(true, false);
            handler.postDelayed(new ResumeBackTask(this), 100);
        } else if (updateFlag) {
            //Update overlays again and then retry
            service.updateOverlayFlags(false, false);
            handler.postDelayed(new ResumeTapTask(this), 100);
        } else if (homeFlag) {
            service.tapSelectToSpeakStop();
            // Select to Speak is stopped and the next task waits 500 ms, the same delay
            // RetryStepRunnable uses after stopping it.
            handler.postDelayed(new ResumeFlagTask(this), 500);
        } else {
            // A non-empty newPackageNamesWhileNavigating sends the flow to recent-app removal with
            // false, false instead of resuming navigation.
            if (!service.newPackageNamesWhileNavigating.isEmpty()) {
                service.removeAppFromRecentApps(false, false);
            } else {
                // No new packages were seen while navigating
                service.navigateAwayFromSettings(-1, true, 0, dismissPip, clearRecents,
                        goHomeFirst, checkMenu, checkNotifications,
                        checkQuickSettings, checkSplitScreen, checkDeviceAdmin,
                        false, checkRecentsPreference, recentsFlag,
                        navigateAway, false);
            }
        }
    }
}
