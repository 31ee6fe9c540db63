/*
 * Once the map finishes loading on a fresh start, frames the circles or the current location,
 * unless the camera was already moved by hand and a current location is known.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.GoogleMap;
import com.ralnora.lockmeout.utils.Utils;

class MapLoadedListener implements GoogleMap.OnMapLoadedCallback {
    final MapReadyCallback callback;

    MapLoadedListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMapLoaded() {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMapLoaded()");
        if (!callback.dialog.cameraMovedManually || callback.dialog.currentLocation == null) {
            callback.dialog.animateCameraToLocations();
        }
    }
}
