/*
 * First back press of the NAFPS chain, posted 100 ms after NafpsTask set the overlay flags to
 * (true, false). After the shared interruption check, it goes back and branches to
 * NafpsBackAgainTask, NafpsHomeTask or the fallback, each 500 ms later.
 */
package com.ralnora.lockmeout.services;

import com.ralnora.lockmeout.utils.Utils;

class NafpsBackTask implements Runnable {

    /**
     * Original task; its flags, handler and fallback are read by every later step.
     */
    final NafpsTask task;

    NafpsBackTask(NafpsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.service.wasNavigateAwayFromProtectedSettingInterrupted(true, task.settingsFlag, task.startedFlag, false, task.finalFlag, false, false)) {
            task.service.retryNavigateAwayFromProtectedSettings(task.goBack, task.goBackAgain, task.goHome, task.restoreOverlay, task.secondRetry, task.skipSettingsCheck, task.checkAppearOnTop, task.pipFlag, task.lockScreenFlag, task.startedFlag, task.settingsFlag, task.finalFlag);
            return;
        }
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "NAFPS - Going back");

        task.service.goBack();

        // Flags are restored here only when no second back press follows; with goBackAgain true,
        // NafpsBackAgainTask restores them after its own back press.
        if (!task.goBackAgain) task.service.updateOverlayFlags(true, true);

        if (task.goBackAgain)
            task.handler.postDelayed(new NafpsBackAgainTask(this), 500L);
        else if (task.goHome)
            task.handler.postDelayed(new NafpsHomeTask(this), 500L);
        else
        task.handler.postDelayed(task.fallback, 500L);
    }

}
