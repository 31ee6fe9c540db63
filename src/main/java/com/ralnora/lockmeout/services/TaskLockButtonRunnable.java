/*
 * Fifth step of the removal chain, run 1500 ms after recents opens. Unless interrupted, on devices
 * where isSamsung is set it clicks every task_lock_button node found inside the target view nodes.
 * It then updates overlay flags with false, false and after 100 ms hands over to
 * LauncherSwipeRunnable.
 */
package com.ralnora.lockmeout.services;

import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.utils.Utils;

import java.util.Collections;
import java.util.List;

class TaskLockButtonRunnable implements Runnable {
    final OpenRecentsRunnable openRecents;

    TaskLockButtonRunnable(OpenRecentsRunnable openRecents) {
        this.openRecents = openRecents;
    }

    @Override
    public void run() {
        if (openRecents.removePip
                .goHome.relaunch.service.wasRemoveAppFromRecentAppsInterrupted(true,
                true, true, false, false, false, false,
                false)) {
            openRecents.removePip
                    .goHome.relaunch.service.retryRemoveAppFromRecentApps();
        } else {
            if (openRecents.removePip
                    .goHome.relaunch.service.isSamsung) {
                // An empty pane list, or a pane with no matching node, means no click is made, and
                // the step still proceeds to the swipe.
                List<AccessibilityNodeInfo> recentPanes = openRecents.removePip
                        .goHome.relaunch.service.findTargetViewNodes();
                for (AccessibilityNodeInfo recentPane : recentPanes) {
                    List<AccessibilityNodeInfo> nodeInfos =
                            openRecents.removePip
                                    .goHome.relaunch.service.findNodesByText(
                                    recentPane,
                                    Collections.singletonList("task_lock_button"),
                                    false,
                                    true,
                                    false,
                                    true,
                                    false,
                                    false,
                                    8);
                    // Every match in every pane is clicked; there is no early exit after the
                    // first.
                    for (AccessibilityNodeInfo nodeInfo : nodeInfos) {
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Found lock button on task!");
                        openRecents.removePip
                                .goHome.relaunch.service.clickNodeInfo(nodeInfo,
                                0);
                    }
                }
            }

            // Runs whether or not isSamsung is set.
            openRecents.removePip
                    .goHome.relaunch.service.updateOverlayFlags(false, false);

            openRecents.removePip
                    .goHome.relaunch.handler.postDelayed(new LauncherSwipeRunnable(this),
                    100);
        }
    }
}
