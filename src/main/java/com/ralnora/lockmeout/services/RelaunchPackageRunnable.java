/*
 * First step of the recent-app removal chain: it launches the blocked package again through its
 * launch intent, then schedules GoHomeRunnable on the shared handler.
 */
package com.ralnora.lockmeout.services;

import android.os.Handler;

import com.ralnora.lockmeout.utils.Utils;

class RelaunchPackageRunnable implements Runnable {
    final DetectionAccessibilityService service;
    final Handler handler;
    final boolean useLongDelay;

    RelaunchPackageRunnable(DetectionAccessibilityService service,
                            Handler handler,
                            boolean useLongDelay) {
        this.service = service;
        this.handler = handler;
        this.useLongDelay = useLongDelay;
    }

    @Override
    public void run() {
        // With no blockedPackageName the relaunch is skipped, but the chain still continues.
        if (service.blockedPackageName != null) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Re-launching packageNameToRemoveFromRecents: "
                    + service.blockedPackageName);
            Utils.startAppLaunchIntent(service, service.packageManager,
                    service.blockedPackageName);
        }

        // useLongDelay picks a 2000 ms wait instead of 1000 ms before going home.
        handler.postDelayed(new GoHomeRunnable(this), useLongDelay ? 2000 : 1000);
    }
}
