/*
 * Final step of the NAFPS chain when both goBackAgain and goHome are set, posted 500 ms after
 * NafpsBackAgainTask. It reaches the original NafpsTask through backAgainTask.backTask.task. If
 * the service reports that the navigation was interrupted, it restarts the whole sequence with the
 * same twelve flags and stops. Otherwise it presses home and posts the fallback 1500 ms later.
 */
package com.ralnora.lockmeout.services;

import com.ralnora.lockmeout.utils.Utils;

class NafpsBackAgainRetryTask implements Runnable {

    private final NafpsBackAgainTask backAgainTask;

    NafpsBackAgainRetryTask(NafpsBackAgainTask backAgainTask) {
        this.backAgainTask = backAgainTask;
    }

    @Override
    public void run() {
        // Same interruption check as every earlier step, passing settingsFlag, startedFlag and
        // finalFlag from the original task.
        if (backAgainTask.backTask.task.service.wasNavigateAwayFromProtectedSettingInterrupted(true, backAgainTask.backTask.task.settingsFlag, backAgainTask.backTask.task.startedFlag, false, backAgainTask.backTask.task.finalFlag, false, false)) {
            backAgainTask.backTask.task.service.retryNavigateAwayFromProtectedSettings(backAgainTask.backTask.task.goBack, backAgainTask.backTask.task.goBackAgain, backAgainTask.backTask.task.goHome, backAgainTask.backTask.task.restoreOverlay, backAgainTask.backTask.task.secondRetry, backAgainTask.backTask.task.skipSettingsCheck, backAgainTask.backTask.task.checkAppearOnTop, backAgainTask.backTask.task.pipFlag, backAgainTask.backTask.task.lockScreenFlag, backAgainTask.backTask.task.startedFlag, backAgainTask.backTask.task.settingsFlag, backAgainTask.backTask.task.finalFlag);
            return;
        }
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "NAFPS - Going home");

        // The fallback is not run at once but 1500 ms after home is pressed.
        backAgainTask.backTask.task.service.goHome();
        backAgainTask.backTask.task.handler.postDelayed(backAgainTask.backTask.task.fallback, 1500L);
    }

}
