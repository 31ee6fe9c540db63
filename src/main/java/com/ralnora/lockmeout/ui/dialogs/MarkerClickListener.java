package com.ralnora.lockmeout.ui.dialogs;

import androidx.annotation.NonNull;

class MarkerClickListener implements y0.c_2.g_2 {
    final MapReadyCallback callback;

    MarkerClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean a(@NonNull A0.f_2 marker) {
        callback.dialog.hideKeyboard(callback.context, callback.view);
        // Markers and circles share an index, so the marker's position in markers picks its
        // circle.
        callback.dialog.selectedCircle = (A0.d_2) callback.dialog.circles.get(callback.dialog.markers.indexOf(marker));
        callback.dialog.refreshSelectedCircle();

        return true;
    }
}
