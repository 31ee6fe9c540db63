/*
 * Home step of the NAFPS chain when goBackAgain is false and goHome is true. If the interruption
 * check fails, it restarts the sequence with the original flags. Otherwise it presses home and
 * runs the fallback 1500 ms later, matching the home branch in NafpsTask.
 */
package com.ralnora.lockmeout.services;

import com.ralnora.lockmeout.utils.Utils;

class NafpsHomeTask implements Runnable {

    private final NafpsBackTask backTask;

    NafpsHomeTask(NafpsBackTask backTask) {
        this.backTask = backTask;
    }

    @Override
    public void run() {
        if (backTask.task.service.wasNavigateAwayFromProtectedSettingInterrupted(true, backTask.task.settingsFlag, backTask.task.startedFlag, false, backTask.task.finalFlag, false, false)) {
            backTask.task.service.retryNavigateAwayFromProtectedSettings(backTask.task.goBack, backTask.task.goBackAgain, backTask.task.goHome, backTask.task.restoreOverlay, backTask.task.secondRetry, backTask.task.skipSettingsCheck, backTask.task.checkAppearOnTop, backTask.task.pipFlag, backTask.task.lockScreenFlag, backTask.task.startedFlag, backTask.task.settingsFlag, backTask.task.finalFlag);
            return;
        }
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "NAFPS - Going home");

        backTask.task.service.goHome();
        backTask.task.handler.postDelayed(backTask.task.fallback, 1500L);
    }

}
