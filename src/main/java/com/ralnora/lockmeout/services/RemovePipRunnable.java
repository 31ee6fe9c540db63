/*
 * Third step of the removal chain: unless interrupted, it asks the service to dismiss any
 * picture-in-picture window and then moves on to OpenRecentsRunnable.
 */
package com.ralnora.lockmeout.services;

import com.ralnora.lockmeout.utils.Utils;

class RemovePipRunnable implements Runnable {
    final GoHomeRunnable goHome;

    RemovePipRunnable(GoHomeRunnable goHome) {
        this.goHome = goHome;
    }

    @Override
    public void run() {
        if (goHome.relaunch.service.wasRemoveAppFromRecentAppsInterrupted(true,
                false, true, false, false, false, false,
                false)) {
            goHome.relaunch.service.retryRemoveAppFromRecentApps();
        } else {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Removing any PIPs");
            // A true result, meaning a window was dismissed or is still being dismissed, delays
            // the next step by 1250 ms while overlayDismissPending is set, and by 500 ms
            // otherwise; a false result runs the next step at once.
            boolean pipDismissed = goHome.relaunch.service.dismissPiP(null, false);

            Runnable nextAction = new OpenRecentsRunnable(this);
            if (pipDismissed) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - dismiessed or dismissing PIP");
                goHome.relaunch.handler.postDelayed(nextAction,
                        goHome.relaunch.service.overlayDismissPending ? 1250L : 500L);
            } else {
                // Launch the rest of the chain immediately
                nextAction.run();
            }
        }
    }
}
