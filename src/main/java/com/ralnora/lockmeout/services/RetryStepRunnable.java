/*
 * Runs 1500 ms after GoHomeWaitRunnable's home press and picks the recovery for that chain: it
 * stops Select to Speak when tapSelectFlag is set, otherwise taps the screen through
 * ScrollGestureRunnable when scrollFlag is set, and otherwise starts a fresh
 * removeAppFromRecentApps(true, false).
 */
package com.ralnora.lockmeout.services;

class RetryStepRunnable implements Runnable {
    final GoHomeWaitRunnable goHomeWait;

    RetryStepRunnable(GoHomeWaitRunnable goHomeWait) {
        this.goHomeWait = goHomeWait;
    }

    @Override
    public void run() {
        // Check if we have been interrupted
        if (goHomeWait.service.wasRemoveAppFromRecentAppsInterrupted(
                true, false, true, goHomeWait.notificationFlag,
                goHomeWait.quickSettingsFlag, goHomeWait.recentsFlag, goHomeWait.scrollFlag,
                goHomeWait.tapSelectFlag)) {
            goHomeWait.service.retryRemoveAppFromRecentApps();
        } else {
            // The same interruption check is made a second time before any branch acts.
            if (goHomeWait.service.wasRemoveAppFromRecentAppsInterrupted(
                    true, false, true, goHomeWait.notificationFlag,
                    goHomeWait.quickSettingsFlag, goHomeWait.recentsFlag,
                    goHomeWait.scrollFlag, goHomeWait.tapSelectFlag)) {
                goHomeWait.service.retryRemoveAppFromRecentApps();
            } else {
                if (goHomeWait.tapSelectFlag) {
                    //Dismiss Select to Speak
                    goHomeWait.service.tapSelectToSpeakStop();

                    // ClearBlockNotificationsRunnable runs 500 ms later, clears blockNotifications
                    // and restarts removal.
                    goHomeWait.handler.postDelayed(new ClearBlockNotificationsRunnable(this), 500);
                } else if (goHomeWait.scrollFlag) {
                    // Overlay flags are set with false, false before the tap, and with true, true
                    // by ScrollGestureRunnable after it.
                    goHomeWait.service.updateOverlayFlags(false, false);

                    goHomeWait.handler.postDelayed(new ScrollGestureRunnable(this), 100L);
                } else {
                    //Remove again
                    goHomeWait.service.removeAppFromRecentApps(true, false);
                }
            }
        }
    }
}
