/*
 * Tapping a marker selects the circle at the same index in the dialog's parallel lists and
 * restyles the selection.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import androidx.annotation.NonNull;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    final MapReadyCallback callback;

    MarkerClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        callback.dialog.hideKeyboard(callback.context, callback.view);
        callback.dialog.selectedCircle = (Circle) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker));
        callback.dialog.refreshSelectedCircle();

        // Returning true consumes the tap, so the map skips its default marker handling.
        return true;
    }
}
