/*
 * Entry point of a delayed chain of Runnables that leaves a protected settings screen by pressing
 * back and home through DetectionAccessibilityService, posting each next step on handler. Each
 * step holds a reference to the one before it and reads this task's fields. The steps first ask
 * the service whether the navigation was interrupted, and hand the whole sequence to
 * retryNavigateAwayFromProtectedSettings when it was. The overlay flags are made (true, false)
 * before the first back press and set back to (true, true) after the last one.
 */
package com.ralnora.lockmeout.services;

import android.os.Handler;

import com.ralnora.lockmeout.utils.Utils;

// Starts the NAFPS sequence: go back, back again or home as requested, then run the fallback
class NafpsTask implements Runnable {

    final DetectionAccessibilityService service;
    final boolean goBack;
    final boolean goBackAgain;
    final boolean goHome;
    final boolean restoreOverlay;
    final boolean secondRetry;
    final boolean skipSettingsCheck;
    final boolean checkAppearOnTop;
    final boolean pipFlag;
    final boolean lockScreenFlag;
    final boolean startedFlag;
    final boolean settingsFlag;
    final boolean finalFlag;
    /**
     * Every NAFPS step posts on this handler, not on service.handler.
     */
    final Handler handler;
    /**
     * Ends every path that is not interrupted: run at once when neither goBack nor goHome is set,
     * otherwise posted by the last step.
     */
    final Runnable fallback;

    /**
     * Each step of the chain passes the same twelve flags to
     * retryNavigateAwayFromProtectedSettings in this order, so a retry restarts with identical
     * settings.
     */
    NafpsTask(DetectionAccessibilityService service, boolean goBack, boolean goBackAgain, boolean goHome, boolean restoreOverlay, boolean secondRetry, boolean skipSettingsCheck, boolean checkAppearOnTop, boolean pipFlag, boolean lockScreenFlag, boolean startedFlag, boolean settingsFlag, boolean finalFlag, Handler handler, Runnable fallback) {
        this.service = service;
        this.goBack = goBack;
        this.goBackAgain = goBackAgain;
        this.goHome = goHome;
        this.restoreOverlay = restoreOverlay;
        this.secondRetry = secondRetry;
        this.skipSettingsCheck = skipSettingsCheck;
        this.checkAppearOnTop = checkAppearOnTop;
        this.pipFlag = pipFlag;
        this.lockScreenFlag = lockScreenFlag;
        this.startedFlag = startedFlag;
        this.settingsFlag = settingsFlag;
        this.finalFlag = finalFlag;
        this.handler = handler;
        this.fallback = fallback;
    }

    @Override
    public void run() {
        // serviceActive is checked before the interruption check; when set, message 16 goes to the
        // monitor and the sequence is retried instead of started.
        if (service.serviceActive) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - LOS showing while NAFPS starting, sending message to MS for it to hide and retrying");
            service.sendMessageToMonitor(16, null);
            service.retryNavigateAwayFromProtectedSettings(goBack, goBackAgain, goHome, restoreOverlay, secondRetry, skipSettingsCheck, checkAppearOnTop, pipFlag, lockScreenFlag, startedFlag, settingsFlag, finalFlag);
            return;
        }
        if (service.wasNavigateAwayFromProtectedSettingInterrupted(true, settingsFlag, startedFlag, false, finalFlag, false, false)) {
            service.retryNavigateAwayFromProtectedSettings(goBack, goBackAgain, goHome, restoreOverlay, secondRetry, skipSettingsCheck, checkAppearOnTop, pipFlag, lockScreenFlag, startedFlag, settingsFlag, finalFlag);
            return;
        }

        // goBack takes priority over goHome; with both true, the home press happens later in
        // NafpsHomeTask or NafpsBackAgainRetryTask.
        if (goBack) {
            service.updateOverlayFlags(true, false);
            handler.postDelayed(new NafpsBackTask(this), 100);
        } else if (goHome) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "NAFPS - Going home");
            service.goHome();
            handler.postDelayed(fallback, 1500L);
        } else {
            // With no navigation requested, the fallback runs synchronously on the current thread
            // instead of being posted.
            fallback.run();
        }
    }

}
