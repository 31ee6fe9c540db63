/*
 * Moves a location by dragging its marker. During the drag the circle at the marker's index
 * follows the marker; at the end the move is kept, or rolled back to the start point when the
 * dialog prohibits the change. Save is disabled for the duration so a half-moved selection can't
 * be saved, and selectedLocations is resynced from the circles once the drag ends.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import androidx.annotation.NonNull;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.Utils;

class MarkerDragListener implements GoogleMap.OnMarkerDragListener {
    final MapReadyCallback callback;

    MarkerDragListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMarkerDragStart(@NonNull Marker marker) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMarkerDragStart: " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);

        callback.dialog.hideKeyboard(callback.context, callback.view);
        if (callback.dialog.selectedCircle != null) {
            callback.dialog.deselectCircle();
        }
        callback.dialog.selectedCircle = (Circle) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker));
        callback.dialog.refreshSelectedCircle();

        // Read before the circle is moved below, so the rollback point is the center from before
        // the drag.
        callback.dialog.dragStartLatLng = callback.dialog.selectedCircle.getCenter();

        // The circle jumps to the marker's position as reported when the drag starts.
        callback.dialog.selectedCircle.setCenter(marker.getPosition());

        callback.dialog.saveButton.setEnabled(false);
        callback.dialog.saveButton.setTextColor(callback.dialog.getResources().getColor(android.R.color.tertiary_text_dark));

        // Checked against circles that already include that jump; the dropdown is reset only when
        // the move would be allowed.
        if (!callback.dialog.isChangeBlocked(callback.context, callback.dialog.dialogType, callback.dialog.toLockoutLocations(callback.dialog.circles), true)) {
            callback.dialog.resetSpinnerSelection();
        }
    }

    @Override
    public void onMarkerDragEnd(@NonNull Marker marker) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMarkerDragEnd: " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);

        // dragging is set only by onMarkerDrag. When no drag movement was reported, the marker and
        // circle go back to the start point without a check.
        if (callback.dialog.dragging) {
            if (!callback.dialog.isChangeBlocked(callback.context, callback.dialog.dialogType, callback.dialog.toLockoutLocations(callback.dialog.circles), true)) {
                ((Circle) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker))).setCenter(marker.getPosition());
            } else {
                marker.setPosition(callback.dialog.dragStartLatLng);
                ((Circle) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker))).setCenter(callback.dialog.dragStartLatLng);
            }
        } else {
            marker.setPosition(callback.dialog.dragStartLatLng);
            ((Circle) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker))).setCenter(callback.dialog.dragStartLatLng);
        }

        callback.dialog.dragging = false;

        callback.dialog.saveButton.setEnabled(true);
        callback.dialog.saveButton.setTextColor(callback.dialog.getResources().getColor(R.color.accent));

        // Syncs so that selectedLocations holds the kept or restored centers.
        callback.dialog.syncLocationsFromCircles();
    }

    @Override
    public void onMarkerDrag(@NonNull Marker marker) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMarkerDrag: " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
        // Tells onMarkerDragEnd that the marker actually moved.
        callback.dialog.dragging = true;
        ((Circle) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker))).setCenter(marker.getPosition());
    }
}
