/*
 * Runs 100 ms after ResumeTapTask's tap and reaches the StateMachineStep through it. It clears
 * accessibilityMenuDetected first. Then, like the other resume tasks, it retries the
 * protected-settings navigation when the check reports an interruption, or resumes it with
 * navigateAwayFromSettings otherwise.
 */
package com.ralnora.lockmeout.services;

class ResumeTapFlagTask implements Runnable {

    private final ResumeTapTask tapTask;

    ResumeTapFlagTask(ResumeTapTask tapTask) {
        this.tapTask = tapTask;
    }

    @Override
    public void run() {
        // Cleared before the check, on both branches.
        tapTask.step.service.accessibilityMenuDetected = false;
        if (tapTask.step.service.wasNavigateAwayFromProtectedSettingInterrupted(true, tapTask.step.navigateAway, tapTask.step.recentsFlag, false, tapTask.step.scrollFlag, false, false)) {
            tapTask.step.service.retryNavigateAwayFromProtectedSettings(tapTask.step.dismissPip, tapTask.step.clearRecents, tapTask.step.goHomeFirst, tapTask.step.checkMenu, tapTask.step.checkNotifications, tapTask.step.checkQuickSettings, tapTask.step.checkSplitScreen, tapTask.step.checkDeviceAdmin, tapTask.step.checkRecentsPreference, tapTask.step.recentsFlag, tapTask.step.navigateAway, tapTask.step.scrollFlag);
        } else {
            tapTask.step.service.navigateAwayFromSettings(-1, true, 0, tapTask.step.dismissPip, tapTask.step.clearRecents, tapTask.step.goHomeFirst, tapTask.step.checkMenu, tapTask.step.checkNotifications, tapTask.step.checkQuickSettings, tapTask.step.checkSplitScreen, tapTask.step.checkDeviceAdmin, false, tapTask.step.checkRecentsPreference, tapTask.step.recentsFlag, tapTask.step.navigateAway, false);
        }
    }

}
