/*
 * Performs the swipe gesture of the recent-app removal chain. It checks for interruption and reads
 * the orientation. When cameraTileAvailable is set, it locates the launcher's icon node and
 * compares the icon's centre with the screen centre to choose a swipe up, right or left; otherwise
 * it swipes up. The chosen direction becomes two parallel 100 ms strokes 50 px apart, dispatched
 * as one gesture whose result goes to SwipeGestureCallback. A second interruption check sits just
 * before dispatch, because node searching runs between the two checks.
 */
package com.ralnora.lockmeout.services;

import android.accessibilityservice.GestureDescription;
import android.content.res.Configuration;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.utils.Utils;

import java.util.Collections;
import java.util.List;

class LauncherSwipeRunnable implements Runnable {
    /**
     * Gesture directions chosen below; they are only compared with each other and are never handed
     * to the framework.
     */
    private static final int GESTURE_SWIPE_UP = 0;
    private static final int GESTURE_SWIPE_RIGHT = 1;
    private static final int GESTURE_SWIPE_LEFT = 2;

    final TaskLockButtonRunnable taskLockButton;

    LauncherSwipeRunnable(TaskLockButtonRunnable taskLockButton) {
        this.taskLockButton = taskLockButton;
    }

    @Override
    public void run() {
        // This interruption check passes true as the second argument, as TaskLockButtonRunnable
        // does, while the earlier steps pass false.
        if (taskLockButton.openRecents.removePip
                .goHome.relaunch.service.wasRemoveAppFromRecentAppsInterrupted(true,
                true, true, false, false, false, false,
                false)) {
            taskLockButton.openRecents.removePip
                    .goHome.relaunch.service.retryRemoveAppFromRecentApps();
        } else {
            // Cleared at the start of the swipe step; the orientation is then read from the
            // service's current configuration.
            taskLockButton.openRecents.removePip
                    .goHome.relaunch.service.configChanged = false;
            Configuration config = taskLockButton.openRecents.removePip
                    .goHome.relaunch.service.getResources().getConfiguration();
            int launcherOrientation = config.orientation;
            String launcherOrientationStr =
                    launcherOrientation == Configuration.ORIENTATION_PORTRAIT ?
                            "portrait" : "landscape";
            Utils.logDebug("LockMeOut.DetectionAccessibilityService",
                    "Launcher orientation: " + launcherOrientationStr);
            int gestureType;

            // Every swipe starts at the screen centre; for a 1080x2400 screenSize that is
            // 540,1200.
            int startPosX = (int) (taskLockButton.openRecents.removePip
                    .goHome.relaunch.service.screenSize.x * 0.5F);
            int startPosY = (int) (taskLockButton.openRecents.removePip
                    .goHome.relaunch.service.screenSize.y * 0.5F);
            if (taskLockButton.openRecents.removePip
                    .goHome.relaunch.service.cameraTileAvailable) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Looking for nodeInfo with icon");
                List<AccessibilityNodeInfo> nodeInfos = taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.findTargetViewNodes();
                // Only the first target node is searched; an empty result leaves nodeInfo null,
                // and it is passed on as is.
                AccessibilityNodeInfo nodeInfo = nodeInfos.isEmpty() ? null : nodeInfos.get(0);
                int sdkInt = Build.VERSION.SDK_INT;
                // On API 36 and later the icon is looked up by a different launcher resource id.
                String id_name = sdkInt >= 36 ?
                        "com.google.android.apps.nexuslauncher:id/icon_arrow" :
                        "com.google.android.apps.nexuslauncher:id/icon";
                nodeInfos = taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.findNodesByText(
                        nodeInfo, Collections.singletonList(id_name), false,
                        true, true, true,
                        false, true,
                        40);
                // Without a matching icon the code falls back to a swipe up rather than failing
                // the step.
                if (nodeInfos.isEmpty()) {
                    Utils.logError("LockMeOut.DetectionAccessibilityService", "RAFR - Failed to find nodeInfo with icon!");
                    gestureType = GESTURE_SWIPE_UP;
                } else {
                    AccessibilityNodeInfo icon = nodeInfos.get(0);
                    Rect outBox = new Rect();
                    icon.getBoundsInScreen(outBox);
                    // Horizontal centre of the icon: for example, bounds 500..600 give 550, and
                    // against a startPosX of 540 the gap of 10 is under 100 px, so the swipe is
                    // up. A centre of 800 would give a right swipe, and a centre of 200 a left
                    // swipe.
                    int iconXMid = (outBox.left + outBox.right) / 2;
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "icon bounds left: "
                            + outBox.left + ", right: " + outBox.right
                            + ", top: " + outBox.top + ", bottom: " + outBox.bottom
                            + ", isVisibleToUser(): " + icon.isVisibleToUser());
                    if (Math.abs(startPosX - iconXMid) < 100) {
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "foundIconMidX, iconXMid: " + iconXMid);
                        gestureType = GESTURE_SWIPE_UP;
                    } else if (iconXMid > startPosX) {
                        gestureType = GESTURE_SWIPE_RIGHT;
                    } else {
                        // In landscape on newer launchers, swipe up unless the icon is vertically centred
                        if (sdkInt >= 36 &&
                                launcherOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // Example: in landscape at 2400x1080, startPosY is 540; an icon
                            // spanning 500..600 vertically has a centre of 550, within 100 px, so
                            // the left swipe is kept.
                            int iconYMid = (outBox.top + outBox.bottom) / 2;
                            if (Math.abs(startPosY - iconYMid) < 100) {
                                gestureType = GESTURE_SWIPE_LEFT;
                            } else {
                                gestureType = GESTURE_SWIPE_UP;
                            }
                        } else {
                            gestureType = GESTURE_SWIPE_LEFT;
                        }
                    }
                }
            } else {
                // Without cameraTileAvailable no icon search is made.
                gestureType = GESTURE_SWIPE_UP;
            }

            // Create the gesture path
            Path swipePath01 = new Path();
            // The second path, offset by 50 px, runs at the same time as the first, so the gesture
            // uses two pointers moving in parallel.
            Path swipePath02 = new Path();
            if (gestureType == GESTURE_SWIPE_UP) {
                // Scroll up
                int endPosY = (int) (taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.screenSize.y * 0.05F);
                // The end point is 5% of the height, for example 120 on a 2400 px tall screen, so
                // the strokes run from y 1200 to 120 at x 540 and 590.
                swipePath01.moveTo(startPosX, startPosY);
                swipePath01.lineTo(startPosX, endPosY);
                swipePath02.moveTo(startPosX + 50, startPosY);
                swipePath02.lineTo(startPosX + 50, endPosY);
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Will swipe up from "
                        + startPosX + "," + startPosY
                        + " to " + startPosX + "," + endPosY);
            } else if (gestureType == GESTURE_SWIPE_RIGHT) {
                // Swipe right starting at the center
                startPosX = (int) (taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.screenSize.x * 0.5F);
                // The end point is 95% of the width, for example 1026 on a 1080 px wide screen;
                // the second stroke runs 50 px lower.
                int endPosX = (int) (taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.screenSize.x * 0.95F);
                swipePath01.moveTo(startPosX, startPosY);
                swipePath01.lineTo(endPosX, startPosY);
                swipePath02.moveTo(startPosX, startPosY + 50);
                swipePath02.lineTo(endPosX, startPosY + 50);
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Will swipe right from "
                        + startPosX + "," + startPosY
                        + " to " + endPosX + "," + startPosY);
            } else {
                // Swipe left
                int endPosX = (int) (taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.screenSize.x * 0.05F);
                startPosX = (int) (taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.screenSize.x * 0.5F);
                // The end point is 5% of the width, for example x 54 on a 1080 px wide screen,
                // mirroring the right swipe.
                swipePath01.moveTo(startPosX, startPosY);
                swipePath01.lineTo(endPosX, startPosY);
                swipePath02.moveTo(startPosX, startPosY + 50);
                swipePath02.lineTo(endPosX, startPosY + 50);
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Will swipe left from "
                        + startPosX + "," + startPosY
                        + " to " + endPosX + "," + startPosY);
            }

            // Stroke start time 0, duration is time to execute gesture
            GestureDescription.StrokeDescription swipeStroke01 =
                    new GestureDescription.StrokeDescription(swipePath01, 0L, 100L);
            GestureDescription.StrokeDescription swipeStroke02 =
                    new GestureDescription.StrokeDescription(swipePath02, 0L, 100L);

            // Build gesture
            GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
            gestureBuilder.addStroke(swipeStroke01);
            gestureBuilder.addStroke(swipeStroke02);

            // Check for interruption
            if (taskLockButton.openRecents.removePip
                    .goHome.relaunch.service.wasRemoveAppFromRecentAppsInterrupted(true,
                    true, false, false, false, false, false,
                    false)) {
                // Re-checked after the node search and path building, with the third argument
                // false, unlike the check at the top of run.
                taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.retryRemoveAppFromRecentApps();
            } else {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Performing swipe gesture!");
                // Set before dispatchGesture, so it is already true when the gesture result
                // callbacks run.
                taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.homeScreenInterrupted = true;
                // A null handler makes the framework call SwipeGestureCallback on the service's
                // main thread; the chain continues only from that callback.
                taskLockButton.openRecents.removePip
                        .goHome.relaunch.service.dispatchGesture(gestureBuilder.build(),
                        new SwipeGestureCallback(this),
                        null);
            }
        }
    }
}
