/*
 * Second back press of the NAFPS chain, posted 500 ms after NafpsBackTask when goBackAgain is set.
 * It first re-runs the shared interruption check and restarts the sequence when it fails.
 * Otherwise it goes back, restores the overlay flags to (true, true), and posts either
 * NafpsBackAgainRetryTask for the home step or the task's fallback, both 500 ms later.
 */
package com.ralnora.lockmeout.services;

import com.ralnora.lockmeout.utils.Utils;

class NafpsBackAgainTask implements Runnable {

    /**
     * Link to the previous step, read by NafpsBackAgainRetryTask to reach the original NafpsTask.
     */
    final NafpsBackTask backTask;

    NafpsBackAgainTask(NafpsBackTask backTask) {
        this.backTask = backTask;
    }

    @Override
    public void run() {
        if (backTask.task.service.wasNavigateAwayFromProtectedSettingInterrupted(true, backTask.task.settingsFlag, backTask.task.startedFlag, false, backTask.task.finalFlag, false, false)) {
            backTask.task.service.retryNavigateAwayFromProtectedSettings(backTask.task.goBack, backTask.task.goBackAgain, backTask.task.goHome, backTask.task.restoreOverlay, backTask.task.secondRetry, backTask.task.skipSettingsCheck, backTask.task.checkAppearOnTop, backTask.task.pipFlag, backTask.task.lockScreenFlag, backTask.task.startedFlag, backTask.task.settingsFlag, backTask.task.finalFlag);
            return;
        }
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "NAFPS - Going back again");

        // Goes back before the flags are restored, as in NafpsBackTask.
        backTask.task.service.goBack();
        // NafpsBackTask skipped this restore when goBackAgain was set, so on that path the flags
        // return to (true, true) here.
        backTask.task.service.updateOverlayFlags(true, true);

        if (backTask.task.goHome) {
            backTask.task.handler.postDelayed(new NafpsBackAgainRetryTask(this), 500);
        } else {
            backTask.task.handler.postDelayed(backTask.task.fallback, 500);
        }
    }

}
