/*
 * Flags the dialog's camera as moved by hand when a camera move starts from a user gesture, so
 * ChooseLocationsDialog stops recentring on new location fixes until the my-location button clears
 * the flag.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.GoogleMap;
import com.ralnora.lockmeout.utils.Utils;

class CameraMoveStartedListener implements GoogleMap.OnCameraMoveStartedListener {
    final MapReadyCallback callback;

    CameraMoveStartedListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onCameraMoveStarted(" + reason + ")");
        // Reason 1: moved by a user gesture
        if (reason == 1) {
            callback.dialog.cameraMovedManually = true;
        }
    }
}
