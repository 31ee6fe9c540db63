/*
 * Runs 500 ms after ResumeBackTask pressed back and reads the StateMachineStep through it. It
 * clears the service's powerMenuDetected and quickSettingsInterrupted flags. Then it either
 * restarts through retryNavigateAwayFromProtectedSettings when the interruption check fails, or
 * resumes with navigateAwayFromSettings.
 */
package com.ralnora.lockmeout.services;

class ResumeBackFlagTask implements Runnable {

    private final ResumeBackTask backTask;

    ResumeBackFlagTask(ResumeBackTask backTask) {
        this.backTask = backTask;
    }

    @Override
    public void run() {
        // Both flags are cleared before the interruption check runs, and on both branches.
        backTask.step.service.powerMenuDetected = false;
        backTask.step.service.quickSettingsInterrupted = false;
        // Argument order matches ResumeCheckFlagTask: navigateAway before recentsFlag here,
        // recentsFlag before navigateAway in the retry.
        if (backTask.step.service.wasNavigateAwayFromProtectedSettingInterrupted(true, backTask.step.navigateAway, backTask.step.recentsFlag, false, backTask.step.scrollFlag, false, false)) {
            backTask.step.service.retryNavigateAwayFromProtectedSettings(backTask.step.dismissPip, backTask.step.clearRecents, backTask.step.goHomeFirst, backTask.step.checkMenu, backTask.step.checkNotifications, backTask.step.checkQuickSettings, backTask.step.checkSplitScreen, backTask.step.checkDeviceAdmin, backTask.step.checkRecentsPreference, backTask.step.recentsFlag, backTask.step.navigateAway, backTask.step.scrollFlag);
        } else {
            // Resumes with -1, true and 0 ahead of the step's flags, false between
            // checkDeviceAdmin and checkRecentsPreference, and false where the retry passes
            // scrollFlag.
            backTask.step.service.navigateAwayFromSettings(-1, true, 0, backTask.step.dismissPip, backTask.step.clearRecents, backTask.step.goHomeFirst, backTask.step.checkMenu, backTask.step.checkNotifications, backTask.step.checkQuickSettings, backTask.step.checkSplitScreen, backTask.step.checkDeviceAdmin, false, backTask.step.checkRecentsPreference, backTask.step.recentsFlag, backTask.step.navigateAway, false);
        }
    }

}
