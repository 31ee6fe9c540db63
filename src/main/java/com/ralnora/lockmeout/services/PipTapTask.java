/*
 * Holds the PIP window, its package name and whether to notify the monitor; PipDismissTask reads
 * these again. A successful tap chains to PipDismissTask after 750 ms. A failed tap reports
 * failure to onPipDismissed at once, so the dismiss search never runs.
 */
package com.ralnora.lockmeout.services;

import android.graphics.Rect;
import android.os.Handler;
import android.view.accessibility.AccessibilityWindowInfo;

import com.ralnora.lockmeout.utils.Utils;

// Taps the middle of the PIP window so its controls show, then looks for the dismiss button
class PipTapTask implements Runnable {

    final DetectionAccessibilityService service;
    final AccessibilityWindowInfo window;
    final Handler handler;
    final CharSequence packageName;
    final boolean notifyMonitor;

    PipTapTask(DetectionAccessibilityService service, AccessibilityWindowInfo window, Handler handler, CharSequence packageName, boolean notifyMonitor) {
        this.service = service;
        this.window = window;
        this.handler = handler;
        this.packageName = packageName;
        this.notifyMonitor = notifyMonitor;
    }

    @Override
    public void run() {
        Rect bounds = new Rect();
        window.getBoundsInScreen(bounds);
        // Centre of the window's screen bounds; for bounds (100, 200)-(500, 400) the tap lands at
        // (300, 300).
        if (service.tapPointOnScreen(bounds.centerX(), bounds.centerY(), false)) {
            handler.postDelayed(new PipDismissTask(this), 750L);
        } else {
            Utils.logError("LockMeOut.DetectionAccessibilityService", "Could not tap middle of PIP");
            service.onPipDismissed(false, notifyMonitor);
        }

        // Runs after either branch, so while lockScreenPaused is set the overlay is made touchable
        // again whether or not the tap succeeded.
        if (service.lockScreenPaused) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Returning overlay params to touchable");
            service.updateOverlayFlags(true, true);
        }
    }

}
