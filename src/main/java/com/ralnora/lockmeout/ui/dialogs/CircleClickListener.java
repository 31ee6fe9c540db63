/*
 * Makes a tapped circle the dialog's selected circle after hiding the keyboard, then restyles the
 * circles, the radius seek bar and the action button to match.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import androidx.annotation.NonNull;

class CircleClickListener implements GoogleMap.OnCircleClickListener {
    final MapReadyCallback callback;

    CircleClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCircleClick(@NonNull Circle circle) {
        callback.dialog.hideKeyboard(callback.context, callback.view);
        callback.dialog.selectedCircle = circle;
        callback.dialog.refreshSelectedCircle();
    }
}
