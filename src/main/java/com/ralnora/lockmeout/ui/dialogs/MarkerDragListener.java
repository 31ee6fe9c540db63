package com.ralnora.lockmeout.ui.dialogs;

import androidx.annotation.NonNull;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.Utils;

/**
 * Handles a marker's drag start, end and each step. The circle follows the marker, and a refused
 * move snaps both back to where the drag began.
 */
class MarkerDragListener implements y0.c_2.h_2 {
    final MapReadyCallback callback;

    MarkerDragListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(@NonNull A0.f_2 marker) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMarkerDragStart: " + marker.a().latitude + ", " + marker.a().longitude);

        callback.dialog.hideKeyboard(callback.context, callback.view);
        if (callback.dialog.selectedCircle != null) {
            callback.dialog.deselectCircle();
        }
        callback.dialog.selectedCircle = (A0.d_2) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker));
        callback.dialog.refreshSelectedCircle();

        // Saved before the move so the end handler can revert it.
        callback.dialog.dragStartLatLng = callback.dialog.selectedCircle.a();

        callback.dialog.selectedCircle.c(marker.a());

        // Save stays disabled while dragging and is re-enabled at drag end, after syncing.
        callback.dialog.saveButton.setEnabled(false);
        callback.dialog.saveButton.setTextColor(callback.dialog.N().getColor(android.R.color.tertiary_text_dark));

        // Leaves the dropdown alone when the move would be refused.
        if (!callback.dialog.isChangeBlocked(callback.context, callback.dialog.dialogType, callback.dialog.toLockoutLocations(callback.dialog.circles), true)) {
            callback.dialog.resetSpinnerSelection();
        }
    }

    @Override
    public void b(@NonNull A0.f_2 marker) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMarkerDragEnd: " + marker.a().latitude + ", " + marker.a().longitude);

        // A drag is kept only if at least one move step happened and the change is allowed.
        if (callback.dialog.dragging) {
            if (!callback.dialog.isChangeBlocked(callback.context, callback.dialog.dialogType, callback.dialog.toLockoutLocations(callback.dialog.circles), true)) {
                ((A0.d_2) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker))).c(marker.a());
            } else {
                marker.b(callback.dialog.dragStartLatLng);
                ((A0.d_2) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker))).c(callback.dialog.dragStartLatLng);
            }
        } else {
            marker.b(callback.dialog.dragStartLatLng);
            ((A0.d_2) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker))).c(callback.dialog.dragStartLatLng);
        }

        callback.dialog.dragging = false;

        callback.dialog.saveButton.setEnabled(true);
        callback.dialog.saveButton.setTextColor(callback.dialog.N().getColor(R.color.accent));

        // Copies the final centres into selectedLocations.
        callback.dialog.syncLocationsFromCircles();
    }

    @Override
    public void c(@NonNull A0.f_2 marker) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMarkerDrag: " + marker.a().latitude + ", " + marker.a().longitude);
        // Marks that the marker actually moved.
        callback.dialog.dragging = true;
        ((A0.d_2) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker))).c(marker.a());
    }
}
