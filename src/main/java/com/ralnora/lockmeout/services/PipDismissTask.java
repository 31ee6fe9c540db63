/*
 * Second half of dismissing a picture-in-picture window, posted 750 ms after PipTapTask tapped its
 * centre. It searches the system UI windows for a node matching the text "dismiss" and clicks the
 * first match. It then reports the result to onPipDismissed with the notifyMonitor value from the
 * tap task.
 */
package com.ralnora.lockmeout.services;

import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PipDismissTask implements Runnable {

    private final PipTapTask task;

    PipDismissTask(PipTapTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        boolean success = false;

        List<AccessibilityNodeInfo> systemUi = task.service.findWindowNodesForPackage("com.android.systemui", false);

        List<AccessibilityNodeInfo> dismissList = new ArrayList<>();
        for (AccessibilityNodeInfo pipRoot : systemUi) {
            dismissList.addAll(task.service.findNodesByText(pipRoot, Collections.singletonList("dismiss"), false, true, false, false, false, false, 40));
            // Stops at the first root with any match, so later roots are not searched; only
            // dismissList.get(0) is clicked.
            if (!dismissList.isEmpty()) break;
        }

        if (dismissList.isEmpty()) {
            Utils.logError("LockMeOut.DetectionAccessibilityService", "Could not find dismiss button on PIP!");
        } else {
            AccessibilityNodeInfo pipButton = dismissList.get(0);
            success = pipButton.performAction(AccessibilityNodeInfo.ACTION_CLICK);

            if (success) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Dismissing PIP for " + task.packageName + " was successful by clicking dismiss node");
            } else {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Dismissing PIP for " + task.packageName + " was not successful by clicking dismiss node");
            }
        }

        // Called on every path, with success false when no node was found or the click failed.
        task.service.onPipDismissed(success, task.notifyMonitor);
    }

}
