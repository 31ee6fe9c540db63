/*
 * Fourth step of the removal chain: unless interrupted, it opens the recents screen and after 1500
 * ms runs TaskLockButtonRunnable.
 */
package com.ralnora.lockmeout.services;

import com.ralnora.lockmeout.utils.Utils;

class OpenRecentsRunnable implements Runnable {
    final RemovePipRunnable removePip;

    OpenRecentsRunnable(RemovePipRunnable removePip) {
        this.removePip = removePip;
    }

    @Override
    public void run() {
        if (removePip.goHome.relaunch.service.wasRemoveAppFromRecentAppsInterrupted(true,
                false, true, false, false, false, false,
                false)) {
            removePip.goHome.relaunch.service.retryRemoveAppFromRecentApps();
        } else {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Opening recents");
            // The 1500 ms wait means the recents screen's nodes are searched only well after the
            // open request is made.
            removePip.goHome.relaunch.service.goToRecentApps();
            removePip.goHome.relaunch.handler.postDelayed(new TaskLockButtonRunnable(this),
                    1500);
        }
    }
}
