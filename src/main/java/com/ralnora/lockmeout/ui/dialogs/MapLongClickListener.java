/*
 * A long press on the map adds a new 30 m location at that point when the dialog allows an
 * addition, and draws it as the selected circle.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.GoogleMap;
import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.ralnora.lockmeout.models.LockoutLocation;

class MapLongClickListener implements GoogleMap.OnMapLongClickListener {
    final MapReadyCallback callback;

    MapLongClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMapLongClick(@NonNull LatLng latLng) {
        callback.dialog.hideKeyboard(callback.context, callback.view);
        if (callback.dialog.selectedCircle != null) {
            callback.dialog.deselectCircle();
        }

        // Any previous selection is dropped first, so the new circle becomes the only selected
        // one.
        if (callback.dialog.canAddLocation()) {
            LockoutLocation location = new LockoutLocation(latLng, 30);
            callback.dialog.selectedLocations.add(location);
            callback.dialog.addCircle(location, true);

            callback.dialog.refreshSelectedCircle();
            // The selection no longer matches a saved list, so the dropdown returns to its unnamed
            // entry.
            callback.dialog.resetSpinnerSelection();
        }
    }
}
