/*
 * Clears the service's blockNotifications flag, then makes the same interruption check and the
 * same choice between retry and resume as ResumeCheckFlagTask for the given StateMachineStep.
 */
package com.ralnora.lockmeout.services;

class ResumeFlagTask implements Runnable {

    private final StateMachineStep step;

    ResumeFlagTask(StateMachineStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        // Cleared before the check, so it is reset on the retry branch as well.
        step.service.blockNotifications = false;

        if (step.service.wasNavigateAwayFromProtectedSettingInterrupted(true, step.navigateAway, step.recentsFlag, false, step.scrollFlag, false, false)) {
            step.service.retryNavigateAwayFromProtectedSettings(step.dismissPip, step.clearRecents, step.goHomeFirst, step.checkMenu, step.checkNotifications, step.checkQuickSettings, step.checkSplitScreen, step.checkDeviceAdmin, step.checkRecentsPreference, step.recentsFlag, step.navigateAway, step.scrollFlag);
        } else {
            step.service.navigateAwayFromSettings(-1, true, 0, step.dismissPip, step.clearRecents, step.goHomeFirst, step.checkMenu, step.checkNotifications, step.checkQuickSettings, step.checkSplitScreen, step.checkDeviceAdmin, false, step.checkRecentsPreference, step.recentsFlag, step.navigateAway, false);
        }
    }

}
