package com.ralnora.lockmeout.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.utils.Utils;

/**
 * Runs once the map is ready. It draws the circles, restores the saved camera and selection, and
 * attaches all map listeners to the dialog.
 */
class MapReadyCallback implements y0.f_2 {
    final ChooseLocationsDialog dialog;
    final Bundle bundle;
    final Context context;
    final View view;

    MapReadyCallback(ChooseLocationsDialog dialog, Bundle bundle, Context context, View view) {
        this.dialog = dialog;
        this.bundle = bundle;
        this.context = context;
        this.view = view;
    }

    @Override
    public void a(@NonNull y0.c_2 googleMap) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMapReady()");

        dialog.map = googleMap;
        dialog.map.h().a(true);
        boolean haveLocationPermission = ((EditLockoutActivity) dialog.l()).hasLocationPermission();
        if (haveLocationPermission) {
            dialog.map.o(true);
        } else {
            dialog.J1();
        }

        // circles is still empty here, so appending draws each selected location once.
        dialog.reloadCircles(false);

        if (bundle != null) {
            if (bundle.getParcelable("cameraPosition") != null) {
                dialog.map.i(y0.b_2.a((CameraPosition) bundle.getParcelable("cameraPosition")));
            }

            // The index matches because circles were just drawn in the restored selectedLocations
            // order, which was saved from circles.
            int index = bundle.getInt("indexSelectedLocation");
            if (index != -1) {
                dialog.selectedCircle = (A0.d_2) dialog.circles.get(index);
                dialog.selectedCircle.e(dialog.dialogType == 1 ? Color.RED : Color.GREEN);
                dialog.selectedCircle.f(Utils.dpToPx(4));
            }
        } else {
            // Without saved state, the camera goes to a known location at once and is fitted to
            // the circles after loading.
            if (dialog.currentLocation != null) {
                Utils.logDebug("LockMeOut.ChooseLocationsDialog", "Already have a current location, moving map there even before map is done loading");
                dialog.moveCameraToCurrentLocation(false);
            }

            dialog.map.s(new MapLoadedListener(this));
        }

        dialog.map.p(new CameraMoveStartedListener(this));

        dialog.map.l(new LocationSourceListener(this));

        dialog.map.j(true);
        dialog.map.k(true);

        // Applies the map type read from preferences.
        dialog.map.m(dialog.mapType);

        dialog.map.r(new MapClickListener(this));

        dialog.map.t(new MapLongClickListener(this));

        dialog.map.u(new MarkerClickListener(this));

        dialog.map.v(new MarkerDragListener(this));

        dialog.map.q(new CircleClickListener(this));

        dialog.map.w(new MyLocationButtonListener(this));
    }
}
