/*
 * Checks for an interruption using step.updateFlag, then either restarts the sequence or taps the
 * screen at (0, 0), sets the overlay flags to (true, true) and posts ResumeTapFlagTask 100 ms
 * later.
 */
package com.ralnora.lockmeout.services;

class ResumeTapTask implements Runnable {

    final StateMachineStep step;

    ResumeTapTask(StateMachineStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        // Only this check passes step.updateFlag in the sixth position; the others pass false.
        if (step.service.wasNavigateAwayFromProtectedSettingInterrupted(true, step.navigateAway, step.recentsFlag, false, step.scrollFlag, step.updateFlag, false)) {
            step.service.retryNavigateAwayFromProtectedSettings(step.dismissPip, step.clearRecents, step.goHomeFirst, step.checkMenu, step.checkNotifications, step.checkQuickSettings, step.checkSplitScreen, step.checkDeviceAdmin, step.checkRecentsPreference, step.recentsFlag, step.navigateAway, step.scrollFlag);
        } else {
            // The tap result is not checked; the flags are updated and the follow-up is posted
            // either way.
            step.service.tapPointOnScreen(0.0F, 0.0F, false);
            step.service.updateOverlayFlags(true, true);
            step.handler.postDelayed(new ResumeTapFlagTask(this), 100);
        }
    }

}
