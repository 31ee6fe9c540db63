/*
 * Resumes the settings navigation described by a StateMachineStep after clearing the service's
 * notificationShadeDetected flag. As in the other resume tasks, a failed interruption check
 * restarts through retryNavigateAwayFromProtectedSettings with the step's twelve flags. Otherwise
 * navigateAwayFromSettings continues with -1, true, 0 and the same flags, with false in place of
 * scrollFlag.
 */
package com.ralnora.lockmeout.services;

class ResumeCheckFlagTask implements Runnable {

    private final StateMachineStep step;

    ResumeCheckFlagTask(StateMachineStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.service.notificationShadeDetected = false;
        // The check takes navigateAway before recentsFlag, but the retry below takes recentsFlag
        // before navigateAway. Keep both orders as they are.
        if (step.service.wasNavigateAwayFromProtectedSettingInterrupted(true, step.navigateAway, step.recentsFlag, false, step.scrollFlag, false, false)) {
            step.service.retryNavigateAwayFromProtectedSettings(step.dismissPip, step.clearRecents, step.goHomeFirst, step.checkMenu, step.checkNotifications, step.checkQuickSettings, step.checkSplitScreen, step.checkDeviceAdmin, step.checkRecentsPreference, step.recentsFlag, step.navigateAway, step.scrollFlag);
        } else {
            step.service.navigateAwayFromSettings(-1, true, 0, step.dismissPip, step.clearRecents, step.goHomeFirst, step.checkMenu, step.checkNotifications, step.checkQuickSettings, step.checkSplitScreen, step.checkDeviceAdmin, false, step.checkRecentsPreference, step.recentsFlag, step.navigateAway, false);
        }
    }

}
