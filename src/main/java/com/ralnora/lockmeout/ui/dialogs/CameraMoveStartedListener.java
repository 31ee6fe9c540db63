package com.ralnora.lockmeout.ui.dialogs;

import com.ralnora.lockmeout.utils.Utils;

class CameraMoveStartedListener implements y0.c_2.b_2 {
    final MapReadyCallback callback;

    CameraMoveStartedListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(int reason) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onCameraMoveStarted(" + reason + ")");
        // Reason 1: moved by a user gesture
        if (reason == 1) {
            // Stops later location fixes from moving the camera. Only the my-location button
            // clears it again.
            callback.dialog.cameraMovedManually = true;
        }
    }
}
