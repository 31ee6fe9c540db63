/*
 * Receives the result of LauncherSwipeRunnable's gesture. A cancelled gesture clears two service
 * flags and retries removal, while a completed one sets gestureCompleted, updates overlays and
 * after 100 ms starts WaitForStateRunnable.
 */
package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.os.Handler;

import com.ralnora.lockmeout.utils.Utils;

class SwipeGestureCallback extends AccessibilityService.GestureResultCallback {
    final LauncherSwipeRunnable launcherSwipe;

    SwipeGestureCallback(LauncherSwipeRunnable launcherSwipe) {
        this.launcherSwipe = launcherSwipe;
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Gesture onCancelled(), retrying");
        // Both flags are reset before the retry call, so that call sees them as false.
        launcherSwipe.taskLockButton.openRecents.removePip.goHome.relaunch.service.gestureStarted = false;
        launcherSwipe.taskLockButton.openRecents.removePip.goHome.relaunch.service.launcherInterrupted = false;
        launcherSwipe.taskLockButton.openRecents.removePip.goHome.relaunch
                .service.retryRemoveAppFromRecentApps();
        super.onCancelled(gestureDescription);
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR - Swipe gesture onCompleted()");
        // Set before the overlay update and the delayed state check, so both run after
        // gestureCompleted is already true.
        launcherSwipe.taskLockButton.openRecents.removePip.goHome.relaunch.service.gestureCompleted = true;

        launcherSwipe.taskLockButton.openRecents.removePip.goHome.relaunch
                .service.updateOverlayFlags(true, true);

        // Check the state again after a short delay
        Handler handler = new Handler();
        // The no-argument Handler binds to the current thread's looper.
        handler.postDelayed(new WaitForStateRunnable(this, handler),
                100);

        // The same handler goes into WaitForStateRunnable, which posts the final 500 ms wait on
        // it.
        super.onCompleted(gestureDescription);
    }
}
