/*
 * Checks whether a browser package is still among the service's active windows after a blocked
 * page was handled. While it is, it posts a BrowserRetryTask 100 ms later. Once the browser is
 * gone, it hides the overlay and parks a BrowserResumeTask in the service's pendingRunnable. Both
 * follow-up tasks read the fields here and call navigateAwayFromBlockedUrlByEnteringSafeUrl with
 * attempts + 1.
 */
package com.ralnora.lockmeout.services;

import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.models.NodeIdentifier;
import com.ralnora.lockmeout.utils.Utils;

class BrowserWatchTask implements Runnable {

    final DetectionAccessibilityService service;
    final String browserPackage;
    final AccessibilityNodeInfo node;
    final NodeIdentifier identifier;
    final NodeIdentifier secondIdentifier;
    /**
     * Attempt count carried forward; both follow-up tasks pass attempts + 1, so a task built with
     * 0 leads to a call with 1.
     */
    final int attempts;

    BrowserWatchTask(DetectionAccessibilityService service, String browserPackage, AccessibilityNodeInfo node, NodeIdentifier identifier, NodeIdentifier secondIdentifier, int attempts) {
        this.service = service;
        this.browserPackage = browserPackage;
        this.node = node;
        this.identifier = identifier;
        this.secondIdentifier = secondIdentifier;
        this.attempts = attempts;
    }

    @Override
    public void run() {
        // The retry does not check activeWindows again itself; it calls back into the service with
        // the attempt count raised.
        if (service.activeWindows.contains(browserPackage)) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Still in the browser, trying again");
            service.handler.postDelayed(new BrowserRetryTask(this), 100);
        } else {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Browser no longer opened! Will resume blocking website when this browser is detected again");
            // The overlay is hidden before the resume task is stored, which uses the attempt count
            // held by this task.
            service.hideOverlayBlockTouch(true);
            // Retried once the browser shows up again
            service.pendingRunnable = new BrowserResumeTask(this);
        }
    }

}
