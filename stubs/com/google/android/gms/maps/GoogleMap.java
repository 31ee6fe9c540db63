// Stand-in for Google Maps (com.google.android.gms.maps), which is not served here: the map draws
// nothing but keeps its camera, markers, circles and listeners as plain objects, so the code that
// uses it runs as it would over a real map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera moves take effect at once (an animation finishes at once) and tell the camera listener,
 * the map counts as loaded as soon as a loaded callback is set, and the my-location layer, once
 * enabled, activates the location source. Nothing is touched on a map that is not
 * drawn, so the host acts as the user through performLongClick and performMarkerClick.
 */
public final class GoogleMap {
    private static final float MAX_ZOOM = 21;

    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = 1;
    private float maxZoomPreference = MAX_ZOOM;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        circles.clear();
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null)
            cameraMoveStartedListener.onCameraMoveStarted(3); // REASON_DEVELOPER_ANIMATION
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        cameraPosition = new CameraPosition(update.target, Math.min(zoom, maxZoomPreference), 0, 0);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = maxZoomPreference;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled != myLocationEnabled && locationSource != null) {
            if (enabled)
                locationSource.activate(location -> { });
            else
                locationSource.deactivate();
        }
        myLocationEnabled = enabled;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null)
            locationSource.deactivate();
        locationSource = source;
        if (myLocationEnabled && source != null)
            source.activate(location -> { });
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    //--the user's touches, which the host makes since nothing is drawn--

    public void performLongClick(LatLng point) {
        if (mapLongClickListener != null)
            mapLongClickListener.onMapLongClick(point);
    }

    /**
     * Taps the marker standing at the position; false when there is none or the tap is not
     * consumed.
     */
    public boolean performMarkerClick(LatLng position) {
        for (Marker marker : markers) {
            if (marker.getPosition().equals(position))
                return markerClickListener != null && markerClickListener.onMarkerClick(marker);
        }
        return false;
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
