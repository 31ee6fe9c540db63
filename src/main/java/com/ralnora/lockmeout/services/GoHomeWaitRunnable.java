/*
 * Starts the home-and-retry chain. Unless the service reports an interruption, it presses home and
 * after 1500 ms runs RetryStepRunnable, which reads the five flags stored here to pick a recovery
 * action.
 */
package com.ralnora.lockmeout.services;

import android.os.Handler;

class GoHomeWaitRunnable implements Runnable {
    final DetectionAccessibilityService service;
    /**
     * Passed into this step's and RetryStepRunnable's interruption checks; tapSelectFlag and
     * scrollFlag also choose RetryStepRunnable's branch, with tapSelectFlag tested first.
     */
    final boolean notificationFlag, quickSettingsFlag, recentsFlag,
            scrollFlag, tapSelectFlag;
    /**
     * The same handler carries every later delay of this chain.
     */
    final Handler handler;

    GoHomeWaitRunnable(DetectionAccessibilityService service,
                       boolean notificationFlag,
                       boolean quickSettingsFlag,
                       boolean recentsFlag,
                       boolean scrollFlag,
                       boolean tapSelectFlag,
                       Handler handler) {
        this.service = service;
        this.notificationFlag = notificationFlag;
        this.quickSettingsFlag = quickSettingsFlag;
        this.recentsFlag = recentsFlag;
        this.scrollFlag = scrollFlag;
        this.tapSelectFlag = tapSelectFlag;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (service.wasRemoveAppFromRecentAppsInterrupted(
                true, false, true , notificationFlag,
                quickSettingsFlag, recentsFlag, scrollFlag,
                tapSelectFlag)) {
            service.retryRemoveAppFromRecentApps();
        } else {
            service.goHome();

            handler.postDelayed(new RetryStepRunnable(this), 1500);
        }
    }
}
