/*
 * Handles a tap on the map: hides the keyboard and, if a circle is selected, deselects it and
 * disables the radius seek bar.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.GoogleMap;
import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.ralnora.lockmeout.utils.Utils;

class MapClickListener implements GoogleMap.OnMapClickListener {
    final MapReadyCallback callback;

    MapClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMapClick(@NonNull LatLng latLng) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "lat: " + latLng.latitude + ", lng: " + latLng.longitude);
        callback.dialog.hideKeyboard(callback.context, callback.view);
        if (callback.dialog.selectedCircle != null) {
            callback.dialog.deselectCircle();
            // resetSeekBar sets the progress with its listener detached, because that listener
            // would resize selectedCircle, which is now null.
            callback.dialog.resetSeekBar();
        }
    }
}
