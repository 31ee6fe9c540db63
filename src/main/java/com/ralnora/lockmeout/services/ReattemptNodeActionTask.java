/*
 * Holds the node and identifiers of a safe-URL attempt. It presses back, restores the overlay
 * flags to (true, true) and posts ReattemptNodeActionCallback on the service's handler after 500
 * ms.
 */
package com.ralnora.lockmeout.services;

import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.models.NodeIdentifier;

class ReattemptNodeActionTask implements Runnable {

    final DetectionAccessibilityService service;
    final AccessibilityNodeInfo node;
    final NodeIdentifier identifier;
    final NodeIdentifier secondIdentifier;
    /**
     * Passed through unchanged to the callback, so this path does not count as a new attempt.
     */
    final int attempts;

    ReattemptNodeActionTask(DetectionAccessibilityService service, AccessibilityNodeInfo node, NodeIdentifier identifier, NodeIdentifier secondIdentifier, int attempts) {
        this.service = service;
        this.node = node;
        this.identifier = identifier;
        this.secondIdentifier = secondIdentifier;
        this.attempts = attempts;
    }

    @Override
    public void run() {
        // Goes back first, then reattempts.
        service.goBack();
        service.updateOverlayFlags(true, true);
        service.handler.postDelayed(new ReattemptNodeActionCallback(this), 500);
    }

}
