/*
 * Runs when the map is ready. It stores the map in the dialog, draws the locations, then either
 * restores the saved camera and selected circle after recreation or, on a fresh start, moves to a
 * known location. Finally it installs the package's map listeners. Each listener it creates
 * receives this callback and reaches the dialog, context and view through its fields, so all of
 * them act on the same dialog state.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.utils.Utils;

class MapReadyCallback implements OnMapReadyCallback {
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
    public void onMapReady(@NonNull GoogleMap googleMap) {
        Utils.logDebug("LockMeOut.ChooseLocationsDialog", "onMapReady()");

        dialog.map = googleMap;
        dialog.map.getUiSettings().setZoomControlsEnabled(true);
        boolean haveLocationPermission = ((EditLockoutActivity) dialog.getActivity()).hasLocationPermission();
        if (haveLocationPermission) {
            dialog.map.setMyLocationEnabled(true);
        } else {
            // Dismissing does not end this method; the rest of the setup still runs on the map.
            dialog.dismiss();
        }

        // Passes false because circles and markers are still empty, so the method only appends one
        // circle and one marker per location.
        dialog.reloadCircles(false);

        if (bundle != null) {
            if (bundle.getParcelable("cameraPosition") != null) {
                dialog.map.moveCamera(CameraUpdateFactory.newCameraPosition((CameraPosition) bundle.getParcelable("cameraPosition")));
            }

            int index = bundle.getInt("indexSelectedLocation");
            if (index != -1) {
                // The index comes from onSaveInstanceState and stays valid because reloadCircles
                // draws in the saved order. onCreateDialog left the seek bar enabled for this
                // case.
                dialog.selectedCircle = (Circle) dialog.circles.get(index);
                dialog.selectedCircle.setStrokeColor(dialog.dialogType == 1 ? Color.RED : Color.GREEN);
                dialog.selectedCircle.setStrokeWidth(Utils.dpToPx(4));
            }
        } else {
            if (dialog.currentLocation != null) {
                Utils.logDebug("LockMeOut.ChooseLocationsDialog", "Already have a current location, moving map there even before map is done loading");
                dialog.moveCameraToCurrentLocation(false);
            }

            // The loaded callback is registered only on a fresh start, so a restored camera
            // position isn't overridden by framing.
            dialog.map.setOnMapLoadedCallback(new MapLoadedListener(this));
        }

        dialog.map.setOnCameraMoveStartedListener(new CameraMoveStartedListener(this));

        dialog.map.setLocationSource(new LocationSourceListener(this));

        dialog.map.setBuildingsEnabled(true);
        dialog.map.setIndoorEnabled(true);

        dialog.map.setMapType(dialog.mapType);

        dialog.map.setOnMapClickListener(new MapClickListener(this));

        dialog.map.setOnMapLongClickListener(new MapLongClickListener(this));

        dialog.map.setOnMarkerClickListener(new MarkerClickListener(this));

        dialog.map.setOnMarkerDragListener(new MarkerDragListener(this));

        dialog.map.setOnCircleClickListener(new CircleClickListener(this));

        dialog.map.setOnMyLocationButtonClickListener(new MyLocationButtonListener(this));
    }
}
