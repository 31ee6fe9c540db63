/*
 * On the my-location button, recentres on the known location if there is one, turns automatic
 * following back on by clearing cameraMovedManually, and starts a new location search.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.GoogleMap;
import com.ralnora.lockmeout.utils.Utils;

class MyLocationButtonListener implements GoogleMap.OnMyLocationButtonClickListener {
    final MapReadyCallback callback;

    MyLocationButtonListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMyLocationButtonClick()");
        callback.dialog.hideKeyboard(callback.context, callback.view);

        if (callback.dialog.currentLocation != null) {
            callback.dialog.moveCameraToCurrentLocation(true);
        }

        callback.dialog.cameraMovedManually = false;
        callback.dialog.findLocation();

        // Returning true stops the map's own my-location camera move, which this handler replaces.
        return true;
    }
}
