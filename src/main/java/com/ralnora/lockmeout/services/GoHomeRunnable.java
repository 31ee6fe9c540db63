/*
 * Second step of the recent-app removal chain: unless interrupted, it leaves the relaunched app
 * for the home screen and schedules RemovePipRunnable.
 */
package com.ralnora.lockmeout.services;

import com.ralnora.lockmeout.utils.Utils;

class GoHomeRunnable implements Runnable {
    final RelaunchPackageRunnable relaunch;

    GoHomeRunnable(RelaunchPackageRunnable relaunch) {
        this.relaunch = relaunch;
    }

    @Override
    public void run() {
        if (relaunch.service.wasRemoveAppFromRecentAppsInterrupted(true,
                false, true, false, false, false, false,
                false)) {
            relaunch.service.retryRemoveAppFromRecentApps();
        } else {
            // When cameraTileAvailable is true, the home press and its 1500 ms wait are skipped
            // and the next step runs synchronously within this call; otherwise it runs 1500 ms
            // after goHome.
            Runnable nextAction = new RemovePipRunnable(this);
            if (relaunch.service.cameraTileAvailable) {
                nextAction.run();
            } else {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - going home");
                relaunch.service.goHome();
                relaunch.handler.postDelayed(nextAction, 1500);
            }
        }
    }
}
