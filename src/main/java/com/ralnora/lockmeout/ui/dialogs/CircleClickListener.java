package com.ralnora.lockmeout.ui.dialogs;

import androidx.annotation.NonNull;

class CircleClickListener implements y0.c_2.c_3 {
    final MapReadyCallback callback;

    CircleClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(@NonNull A0.d_2 circle) {
        callback.dialog.hideKeyboard(callback.context, callback.view);
        // Selects the tapped circle, the same as tapping its marker.
        callback.dialog.selectedCircle = circle;
        callback.dialog.refreshSelectedCircle();
    }
}
