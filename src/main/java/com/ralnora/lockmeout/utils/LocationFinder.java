/*
 * Finds the device location for registered listeners. It first seeds a best-so-far fix from a
 * location the caller passes in and from the system's last known fixes. It then listens to the
 * network, GPS and fused providers until, outside continuous mode, a fix is ideal, an accurate fix
 * repeats often enough, or a time limit runs out. findLocation starts a request, and each provider
 * fix arrives in locationListener, which ranks it against lastLocation with isBetter and decides
 * when to report and when to stop. Two Handler runnables share this state: one retries provider
 * registration after 5 s, and the other ends the request when it fires and reports lastLocation or
 * null. An optional rotation-vector listener combines device orientation with the magnetic
 * declination at lastLocation into an azimuth sent to the same listeners.
 */
package com.ralnora.lockmeout.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class LocationFinder {

    private static final String TAG = "LockMeOut.LocationFinder";

    /**
     * An accuracy change counts only past a 2 m buffer. With accuracies A and B, A-B > 2 is
     * significantly less accurate and A-B <= -2 is significantly more accurate, so 10 m against 13
     * m gives -3 and counts as more accurate.
     */
    private static final float ACCURACY_SIGNIFICANCE_BUFFER_M = 2.0f;
    /**
     * Fixes more than 5 m apart count as significantly farther in the same-location counter.
     * isBetter uses the same 5 m as a literal.
     */
    private static final int DISTANCE_SIGNIFICANCE_BUFFER_M = 5;
    /**
     * Delay before retryRunnable tries again to register with the providers that are not yet
     * listening.
     */
    private static final int MILLISECONDS_BETWEEN_RETRY = 5000;
    /**
     * Age limit for isCurrentLocationIdeal: a fix older than 30 s by the wall clock is never
     * ideal, however accurate it is.
     */
    private static final int MILLISECONDS_IN_30_SECONDS = 30000;
    /**
     * isBetter treats a fix at least 5 minutes newer as significantly newer. That lets the fix win
     * despite worse accuracy when it is also more than 5 m away.
     */
    private static final int MILLISECONDS_IN_5_MINUTES = 300000;
    /**
     * Each successful provider registration and each findLocation call restarts this 30 s window.
     * When it elapses, maxTimeRunnable reports a result and stops listening.
     */
    private static final int MILLISECONDS_MAX_TIME_PER_REQUEST = 30000;

    /**
     * Single shared instance created by getInstance. Only the Context from the first creation is
     * captured by the runnables and the provider listener, which use it for their own register and
     * unregister calls.
     */
    private static LocationFinder instance = null;
    private boolean rotationListening;
    /**
     * These three flags are true only between a successful requestLocationUpdates for that
     * provider and the next unregisterLocationListeners. findLocation treats all three being false
     * as "no request running".
     */
    private boolean networkListening;
    private boolean fusedListening;
    /**
     * Set on each findLocation call. When it is true, a provider registration does not start the
     * time limit, and neither the same-location count nor the ideal check ever stops listening.
     */
    private boolean continuousListening;
    /**
     * gpsRequested only gates whether registerLocationListeners tries GPS. gpsListening records
     * whether that registration succeeded.
     */
    private boolean gpsRequested;
    private boolean gpsListening;
    /**
     * Thresholds in metres compared with Location.getAccuracy(), where smaller is better.
     * accuracyIdealM lets a recent fix end the request early. accuracyMinimumM gates interim
     * reports and same-location counting.
     */
    private float accuracyIdealM;
    private float accuracyMinimumM;
    /**
     * Last computed heading in degrees, kept within [0, 360) by the rotation listener and pushed
     * to listeners on every sensor event.
     */
    private float azimuthDegrees;
    /**
     * Magnetic declination in degrees at lastLocation, recomputed by setLastLocation and added to
     * the sensor heading. It stays 0 until a location has been set.
     */
    private float declination;
    private boolean onlyReportBestLocation;
    /**
     * Cleared by findLocation and set by the first provider fix. maxTimeRunnable reports
     * lastLocation only when this is true, so a location that came only from the caller or the
     * system cache yields null on timeout.
     */
    private boolean foundLocation;
    /**
     * Counts accurate fixes that were neither significantly farther nor significantly more
     * accurate than the previous lastLocation. sameLocationTarget is how many such fixes end the
     * request. It is built up per registered provider (network 2, GPS 4, fused 4), so network plus
     * fused gives 6.
     */
    private int sameLocationCount;
    /**
     * Mirrors listeners.size(). removeListener unregisters from the providers when it reaches 0.
     */
    private int listenerCount;
    private int sameLocationTarget;
    /**
     * Best fix so far, held as a copy made by setLastLocation. It survives across requests and
     * every new fix is compared against it.
     */
    private Location lastLocation;
    private final LocationManager locationManager;
    private final List<LocationFinderListener> listeners;
    /**
     * Both Handlers are created with new Handler(), which binds them to the Looper of the thread
     * that first calls getInstance, so their runnables run on that thread.
     */
    private final Handler maxTimeHandler;
    private final Handler retryHandler;
    private final LocationListener locationListener;
    private final Runnable maxTimeRunnable;
    private final Runnable retryRunnable;
    private final Sensor rotationSensor;
    private final SensorEventListener rotationListener;
    private final SensorManager sensorManager;
    private final WindowManager windowManager;

    private LocationFinder(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getDefaultSensor returns null when the device has no rotation vector sensor.
        // registerRotationListener checks for that before registering.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        listeners = new ArrayList<>();
        retryHandler = new Handler();
        retryRunnable =
                new Runnable() {
                    // Runs every time registerLocationListenerWithLocationProviders() fails to
                    // register with every location provider
                    @Override
                    public void run() {
                        // This check ensures that we don't keep trying to register with location
                        // providers if someone removed the listeners while we were waiting to re-try
                        if (!listeners.isEmpty()) {
                            // registerLocationListeners posts this runnable again if any provider
                            // is still not listening, so retries continue until every flag is set
                            // or the runnable is removed.
                            registerLocationListeners(context);
                        }
                    }
                };
        maxTimeHandler = new Handler();
        maxTimeRunnable =
                new Runnable() {
                    // Runs when time allotted for finding a location is up
                    @Override
                    public void run() {
                        Utils.logDebug(
                                TAG,
                                "Time spent looking for location has exceeded "
                                        + (MILLISECONDS_MAX_TIME_PER_REQUEST / 1000)
                                        + "s, unregistering location listener from location providers");
                        // Outcomes are checked in this order: no location at all, then no provider
                        // registered, then a provider fix arrived this request, else none did.
                        // closedWithResult is true in every branch because the request ends here.
                        if (lastLocation == null) { // Never found a location
                            Utils.logDebug(
                                    TAG,
                                    "Was not able to get a location, sending back null location!");
                            notifyListenersWithLocation(null, true);
                        } else if (!networkListening
                                && !gpsListening
                                && !fusedListening) { // Never registered with a location provider
                            Utils.logDebug(
                                    TAG,
                                    "Could not register with either location provider,"
                                            + " sending back null location!");
                            notifyListenersWithLocation(null, true);
                        } else if (foundLocation) {
                            Utils.logDebug(
                                    TAG, "Sending back last location found to be better");
                            notifyListenersWithLocation(lastLocation, true);
                        } else {
                            Utils.logDebug(
                                    TAG,
                                    "Was able to register but did not find any locations,"
                                            + " sending back null location!");
                            notifyListenersWithLocation(null, true);
                        }
                        // Unregistering after notifying also removes retryRunnable, so no provider
                        // registration restarts once the final result has gone out.
                        unregisterLocationListeners(context);
                    }
                };
        locationListener =
                new LocationListener() {
                    @Override
                    public void onLocationChanged(Location locationFresh) {
                        Utils.logDebug(
                                TAG,
                                "Fresh location from "
                                        + locationFresh.getProvider()
                                        + ", age: "
                                        + ((System.currentTimeMillis() - locationFresh.getTime()) / 1000)
                                        + "s, lat: "
                                        + locationFresh.getLatitude()
                                        + ", long: "
                                        + locationFresh.getLongitude()
                                        + ", acc: "
                                        + locationFresh.getAccuracy()
                                        + "m, speed: "
                                        + locationFresh.getSpeed()
                                        + "m/s, bear: "
                                        + locationFresh.getBearing()
                                        + ", alt: "
                                        + locationFresh.getAltitude()
                                        + "m");
                        // A timestamp ahead of the clock would give a negative age and would look
                        // newer than every later fix in isBetter, so it is clamped to now.
                        if (Utils.isAndroidLocationInFuture(locationFresh)) {
                            Utils.logWarning(TAG, "Fresh location is from the future, setting it to current");
                            locationFresh.setTime(System.currentTimeMillis());
                        }

                        // Ensures that at least one location is reported
                        if (!foundLocation) {
                            // Marks that a real provider fix arrived during this request, which
                            // lets maxTimeRunnable report lastLocation instead of null.
                            foundLocation = true;
                        }
                        boolean bestLocationFound = false;

                        // Both comparisons use the previous lastLocation, taken before
                        // setLastLocation may replace it. With no previous location both are true,
                        // so the first fix resets rather than raises sameLocationCount.
                        boolean significantlyFarther =
                                isSignificantlyFarther(locationFresh, lastLocation, DISTANCE_SIGNIFICANCE_BUFFER_M);
                        boolean significantlyMoreAccurate = isSignificantlyMoreAccurate(locationFresh, lastLocation);

                        if (isBetter(locationFresh, lastLocation)) {
                            Utils.logDebug(TAG, "Fresh location is better");
                            setLastLocation(locationFresh);
                            // User wants the listeners to receive location updates as they come in
                            if (!onlyReportBestLocation
                                    && (lastLocation.getAccuracy() <= accuracyMinimumM)) {
                                bestLocationFound = true;
                            }
                        }
                        // Count how often an accurate enough location repeats without being
                        // significantly farther or more accurate
                        boolean waitForSame = false;
                        // Counting uses the fresh fix's accuracy and runs whether or not the fix
                        // was better. Example with a target of 6: six accurate fixes in a row,
                        // each within 5 m of lastLocation and less than 2 m sharper, end the
                        // request on the sixth.
                        if (!continuousListening && (locationFresh.getAccuracy() <= accuracyMinimumM)) {
                            if (!significantlyFarther && !significantlyMoreAccurate) {
                                Utils.logDebug(
                                        TAG,
                                        "Upping same location counter b/c fresh"
                                                + " location is not significantly farther and not significantly more"
                                                + " accurate");
                                sameLocationCount++;
                                if (sameLocationCount >= sameLocationTarget) {
                                    Utils.logDebug(
                                            TAG,
                                            "Same location has been found "
                                                    + sameLocationTarget
                                                    + " time(s) without being better.");
                                    // Stops the providers, both runnables and the rotation
                                    // listener before the final notify below, so listeners receive
                                    // the closing result after listening has stopped.
                                    unregisterLocationListeners(context);
                                    waitForSame = true;
                                }
                            } else if (sameLocationCount != 0) {
                                Utils.logDebug(
                                        TAG,
                                        "Fresh location is significantly farther or significantly"
                                                + " more accurate, resetting sameLocationCounter");
                                sameLocationCount = 0;
                            }
                        }
                        // waitForSame doubles as the request-ended flag. Skipping when it is
                        // already set avoids unregistering twice. The ideal test looks at
                        // lastLocation, which may be an earlier better fix rather than this one.
                        if (!waitForSame && !continuousListening && isCurrentLocationIdeal(lastLocation)) {
                            Utils.logDebug(TAG, "Current location is ideal!");
                            unregisterLocationListeners(context);
                            waitForSame = true;
                        }
                        if (bestLocationFound || waitForSame) {
                            // closedWithResult is true only when the request just ended here. An
                            // interim report passes false, and listening goes on.
                            notifyListenersWithLocation(lastLocation, waitForSame);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };

        rotationListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {

                // 16-element arrays make getRotationMatrixFromVector and remapCoordinateSystem
                // work with 4x4 matrices. getOrientation writes three angles in radians into
                // values.
                float[] rotationMatrix = new float[16];
                float[] remappedR = new float[16];
                float[] values = new float[3];

                try {
                    // Any exception is logged and the event is dropped, which leaves
                    // azimuthDegrees and the listeners unchanged.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                } catch (Exception e) {
                    Utils.logError(TAG, "Couldn't getRotationMatrixFromVector: " + e.getMessage());
                    return;
                }

                // Remap the rotation matrix to match the current display rotation
                int rotation = getDisplayRotation();
                // Each rotated branch swaps axes so the orientation angles are measured in the
                // display's rotated frame. ROTATION_0 uses the matrix as it is.
                if (rotation == Surface.ROTATION_90) {
                    Utils.logDebug(TAG, "Rotated 90!");
                    SensorManager.remapCoordinateSystem(
                            rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedR);
                    SensorManager.getOrientation(remappedR, values);
                } else if (rotation == Surface.ROTATION_270) {
                    Utils.logDebug(TAG, "Rotated 270!");
                    SensorManager.remapCoordinateSystem(
                            rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedR);
                    SensorManager.getOrientation(remappedR, values);
                } else if (rotation == Surface.ROTATION_180) {
                    Utils.logDebug(TAG, "Rotated 180!");
                    SensorManager.remapCoordinateSystem(
                            rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedR);
                    SensorManager.getOrientation(remappedR, values);
                } else {
                    SensorManager.getOrientation(rotationMatrix, values);
                }

                // The angles convert to degrees in about -180 to 180. The negative shifts below
                // move both into [0, 360).
                float relativeAzimuth = (float) Math.toDegrees(values[0]);
                float relativePitch = (float) Math.toDegrees(values[2]);

                if (relativeAzimuth < 0) {
                    relativeAzimuth += 360;
                }
                if (relativePitch < 0) {
                    relativePitch += 360;
                }

                // The sum can fall outside [0, 360) in both directions. Example: 350 + 0 + 20 =
                // 370 takes the >= 360 branch and becomes 10.
                azimuthDegrees = relativeAzimuth - relativePitch + declination;

                //Normalize
                if (azimuthDegrees < 0) {
                    azimuthDegrees += 360;
                    // A second add is needed when the sum is below -360. Example: azimuth 10,
                    // relativePitch 350 and declination -30 give -370, then -10 after the first
                    // add and 350 after the second.
                    if (azimuthDegrees < 0) {
                        azimuthDegrees += 360;
                    }
                } else if (azimuthDegrees >= 360) {
                    azimuthDegrees -= 360;
                }

                // Sent on every sensor event at SENSOR_DELAY_NORMAL, even when the heading has not
                // changed.
                notifyAzimuthChanged();
            }
        };
    }

    /**
     * Lazily creates the single instance. The context of the first call is captured for good, and
     * later calls' contexts are not used here.
     */
    public static LocationFinder getInstance(Context context) {
        if (instance == null) {
            instance = new LocationFinder(context);
        }
        return instance;
    }

    // Only called when a listener hasn't been registered yet and the network or GPS provider is enabled
    @SuppressWarnings("ResourceType")
    private Location getBestLastKnownLocation(Context context) {
        // Each provider's cached fix is read only if that provider is enabled and its permission
        // granted: network and fused need coarse, GPS needs fine. Otherwise the fix stays null.
        Location locationLastKnownFromNetwork = null, locationLastKnownFromGps = null, locationLastKnownFromFused = null;
        boolean coarsePermissionEnabled = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;


        if (isNetworkProviderEnabled() && coarsePermissionEnabled) {
            locationLastKnownFromNetwork =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (locationLastKnownFromNetwork == null) {
                Utils.logDebug(TAG, "No last known network location");
            } else {
                Utils.logDebug(
                        TAG,
                        "Last known network location from system: age: "
                                + ((System.currentTimeMillis() - locationLastKnownFromNetwork.getTime()) / 1000)
                                + "s, lat: "
                                + locationLastKnownFromNetwork.getLatitude()
                                + ", long: "
                                + locationLastKnownFromNetwork.getLongitude()
                                + ", acc: "
                                + locationLastKnownFromNetwork.getAccuracy()
                                + "m, speed: "
                                + locationLastKnownFromNetwork.getSpeed()
                                + "m/s, bear: "
                                + locationLastKnownFromNetwork.getBearing()
                                + ", alt: "
                                + locationLastKnownFromNetwork.getAltitude()
                                + "m");
            }
        }

        if (isGpsProviderEnabled() && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationLastKnownFromGps =
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (locationLastKnownFromGps == null) {
                Utils.logDebug(TAG, "No last known GPS location");
            } else {
                Utils.logDebug(
                        TAG,
                        "Last known GPS location from system: age: "
                                + ((System.currentTimeMillis() - locationLastKnownFromGps.getTime()) / 1000)
                                + "s, lat: "
                                + locationLastKnownFromGps.getLatitude()
                                + ", long: "
                                + locationLastKnownFromGps.getLongitude()
                                + ", acc: "
                                + locationLastKnownFromGps.getAccuracy()
                                + "m, speed: "
                                + locationLastKnownFromGps.getSpeed()
                                + "m/s, bear: "
                                + locationLastKnownFromGps.getBearing()
                                + ", alt: "
                                + locationLastKnownFromGps.getAltitude()
                                + "m");
            }
        }

        if (isFusedProviderEnabled() && coarsePermissionEnabled) {
            locationLastKnownFromFused =
                    locationManager.getLastKnownLocation("fused");
            if (locationLastKnownFromFused == null) {
                Utils.logDebug(TAG, "No last known fused location");
            } else {
                Utils.logDebug(
                        TAG,
                        "Last known fused location from system: age: "
                                + ((System.currentTimeMillis() - locationLastKnownFromFused.getTime()) / 1000)
                                + "s, lat: "
                                + locationLastKnownFromFused.getLatitude()
                                + ", long: "
                                + locationLastKnownFromFused.getLongitude()
                                + ", acc: "
                                + locationLastKnownFromFused.getAccuracy()
                                + "m, speed: "
                                + locationLastKnownFromFused.getSpeed()
                                + "m/s, bear: "
                                + locationLastKnownFromFused.getBearing()
                                + ", alt: "
                                + locationLastKnownFromFused.getAltitude()
                                + "m");
            }
        }

        // Compare locations to get the best one (or least bad)
        Utils.logDebug(TAG, "Checking GPS location against network location");
        // Location objects may be null, let isBetter() deal with it
        if (isBetter(locationLastKnownFromGps, locationLastKnownFromNetwork)) {
            Utils.logDebug(TAG, "Checking GPS location against fused location");
            // isBetter is false on a tie of time and accuracy, so the second argument wins in
            // each comparison.
            return isBetter(locationLastKnownFromGps, locationLastKnownFromFused) ? locationLastKnownFromGps : locationLastKnownFromFused;
        } else {
            Utils.logDebug(TAG, "Checking network location against fused location");
            return isBetter(locationLastKnownFromNetwork, locationLastKnownFromFused) ? locationLastKnownFromNetwork : locationLastKnownFromFused;
        }
    }

    /**
     * Returns one of the Surface.ROTATION_* constants for the default display. It is read on each
     * sensor event, so orientation changes take effect immediately.
     */
    private int getDisplayRotation() {
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Ranks A over B. A wins if it is newer and not more than 2 m less accurate, or at least 5
     * minutes newer and more than 5 m away whatever its accuracy, or at least 2 m more accurate
     * and within 5 m. A non-null A always beats a null B, and a null A never wins.
     */
    private boolean isBetter(Location locationA, Location locationB) {

        boolean bool = false;

        if (locationA != null && locationB != null) {
            long timeDelta = locationA.getTime() - locationB.getTime();
            boolean isNewer = timeDelta > 0L;
            boolean isSignificantlyNewer = timeDelta >= MILLISECONDS_IN_5_MINUTES;
            boolean isSignificantlyLessAccurate = isSignificantlyLessAccurate(locationA, locationB);
            boolean isSignificantlyMoreAccurate = isSignificantlyMoreAccurate(locationA, locationB);
            boolean isSignificantlyFarther = isSignificantlyFarther(locationA, locationB, 5);

            Utils.logDebug(TAG, "isBetter() - newer: " + isNewer + ", significantlyNewer: " + isSignificantlyNewer
                    + ", significantlyMoreAccurate: " + isSignificantlyMoreAccurate + ", significantlyLessAccurate: "
                    + isSignificantlyLessAccurate + ", significantlyFarther: " + isSignificantlyFarther);

            // Example: A is 6 minutes newer with accuracy 30 m, B is at 10 m, and they are 50 m
            // apart. A is significantly less accurate, but the newer-and-farther clause makes it
            // better. The same A only 1 minute newer is not better.
            if ((isNewer && (!isSignificantlyLessAccurate || (isSignificantlyNewer && isSignificantlyFarther))) || (isSignificantlyMoreAccurate && !isSignificantlyFarther)) {
                bool = true;
            } else {
                bool = false;
            }

            Utils.logDebug(TAG, "isBetter() - better? : " + (bool));
        } else {
            bool = locationA != null;
        }

        return bool;
    }

    /**
     * Ideal means at most 30 s old by the wall clock and no worse than accuracyIdealM. A null
     * location is never ideal.
     */
    private boolean isCurrentLocationIdeal(Location locationLastKnown) {
        return locationLastKnown != null &&
                (System.currentTimeMillis() - locationLastKnown.getTime())
                        <= MILLISECONDS_IN_30_SECONDS
                && locationLastKnown.getAccuracy() <= accuracyIdealM;
    }

    /**
     * Null handling matches the accuracy helpers: true only when A exists and B does not, false
     * whenever A is null.
     */
    private boolean isSignificantlyFarther(
            Location locationA, Location locationB, int distanceBufferM) {
        boolean bool = false;
        if ((locationA != null) && (locationB != null)) {
            float distanceBetween = locationA.distanceTo(locationB);
            Utils.logDebug(TAG, "Distance between locations: [" + locationA.distanceTo(locationB) + "]");
            bool = distanceBetween > distanceBufferM;
        } else {
            bool = locationA != null;
        }
        return bool;
    }

    /**
     * Example: A at 15 m against B at 12 m is +3, above the 2 m buffer, so A is significantly less
     * accurate. A delta of exactly +2 does not count.
     */
    private boolean isSignificantlyLessAccurate(Location locationA, Location locationB) {
        boolean bool = false;
        if ((locationA != null) && (locationB != null)) {
            float accuracyDelta = locationA.getAccuracy() - locationB.getAccuracy();
            bool = accuracyDelta > ACCURACY_SIGNIFICANCE_BUFFER_M;
        } else {
            bool = locationA != null;
        }
        return bool;
    }

    /**
     * The buffer is inclusive on this side: a delta of exactly -2 m counts as significantly more
     * accurate.
     */
    private boolean isSignificantlyMoreAccurate(Location locationA, Location locationB) {
        boolean bool = false;
        if (locationA != null && locationB != null) {
            float accuracyDelta = locationA.getAccuracy() - locationB.getAccuracy();
            bool = accuracyDelta <= -ACCURACY_SIGNIFICANCE_BUFFER_M;
        } else {
            bool = locationA != null;
        }
        return bool;
    }

    @SuppressWarnings("ResourceType")
    private void registerFusedListener(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for fixes at most every 1000 ms with no minimum distance. With no Looper
            // argument, callbacks arrive on the calling thread's Looper.
            locationManager.requestLocationUpdates("fused", 1000, 0, locationListener);
            fusedListening = true;
            // GPS and fused each raise the same-location target by 4 and network by 2, so more
            // registered providers need a longer run of similar fixes before stopping.
            sameLocationTarget = sameLocationTarget + 4;
            if (!continuousListening) {
                // Outside continuous mode a successful registration restarts the 30 s window,
                // including one made later by retryRunnable.
                resetMaxTimeHandler();
            }
            Utils.logDebug(TAG, "Registered location listener with fused provider");
        }
    }

    @SuppressWarnings("ResourceType")
    private void registerGpsListener(Context context) {
        // Without fine location permission nothing is requested and gpsListening stays false,
        // which keeps the retry condition below true.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            gpsListening = true;
            sameLocationTarget = sameLocationTarget + 4;
            if (!continuousListening) {
                resetMaxTimeHandler();
            }
            Utils.logDebug(TAG, "Registered location listener with GPS provider");
        }
    }

    /**
     * Tries each provider that is not yet listening and is enabled, and tries GPS only when
     * gpsRequested is set. Each register method adds to sameLocationTarget and may restart the
     * time limit.
     */
    private void registerLocationListeners(Context context) {
        Utils.logDebug(TAG, "registerLocationListenerWithLocationProviders()");
        // Register with network

        if (!networkListening && isNetworkProviderEnabled()) {
            registerNetworkListener(context);
        }

        if (gpsRequested && !gpsListening && isGpsProviderEnabled()) {
            registerGpsListener(context);
        }

        if (!fusedListening && isFusedProviderEnabled()) {
            registerFusedListener(context);
        }

        // A retry is posted whenever any of the three flags is still false.
        // unregisterLocationListeners removes it, and retryRunnable skips the attempt when no
        // listeners remain.
        if (!networkListening || !gpsListening || !fusedListening) {
            if (!networkListening) {
                Utils.logDebug(
                        TAG,
                        "Was not able to register location listener with network provider,"
                                + " trying again in a bit");
            }
            if (!gpsListening) {
                Utils.logDebug(
                        TAG,
                        "Was not able to register location listener with GPS provider,"
                                + " trying again in a bit");
            }
            if (!fusedListening) {
                Utils.logDebug(
                        TAG,
                        "Was not able to register location listener with fused provider,"
                                + " trying again in a bit");
            }
            retryHandler.postDelayed(retryRunnable, MILLISECONDS_BETWEEN_RETRY);
        }
    }

    @SuppressWarnings("ResourceType")
    private void registerNetworkListener(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            networkListening = true;
            sameLocationTarget = sameLocationTarget + 2;
            if (!continuousListening) {
                resetMaxTimeHandler();
            }
            Utils.logDebug(TAG, "Registered location listener with network provider");
        }
    }

    /**
     * Guarded by rotationListening so repeated requests register only once. Without the sensor
     * only an error is logged and the flag stays false.
     */
    private void registerRotationListener() {
        if(!rotationListening) {

            if(rotationSensor != null) {
                sensorManager.registerListener(rotationListener, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                rotationListening = true;
            } else {
                Utils.logError(TAG, "Couldn't register rotation listener, rotationSensor is null!");
            }

            Utils.logDebug(TAG, "Registered rotation listener");
        }
    }

    private void resetMaxTimeHandler() {
        // Restarts the time limit for the current location request
        Utils.logDebug(TAG, "resetMaxTimeRegisteredHandler()");
        // Removing before posting keeps at most one pending timeout, so each call moves the
        // deadline to 30 s from now.
        maxTimeHandler.removeCallbacks(maxTimeRunnable);
        maxTimeHandler.postDelayed(maxTimeRunnable, MILLISECONDS_MAX_TIME_PER_REQUEST);
    }

    /**
     * Stores a copy so later changes to the provider's or caller's Location do not alter
     * lastLocation, and recomputes declination for that position and time. A null argument leaves
     * both unchanged.
     */
    private void setLastLocation(Location location) {
        if (location != null) {
            lastLocation = new Location(location);

            declination = new GeomagneticField(
                    (float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    location.getTime()).getDeclination();
        }
    }

    /**
     * Ends the current request. It removes the timeout and retry first so neither fires
     * afterwards, then stops provider updates, clears all three listening flags and stops rotation
     * updates. sameLocationCount and lastLocation are left as they are.
     */
    private void unregisterLocationListeners(Context context) {
        Utils.logDebug(TAG, "unregisterLocationListenerFromLocationProvidersAndStopHandlers()");
        maxTimeHandler.removeCallbacks(maxTimeRunnable);
        retryHandler.removeCallbacks(retryRunnable);
        // removeUpdates runs only when coarse permission is granted. The flags below are cleared
        // either way.
        if ((networkListening || gpsListening || fusedListening
                || isNetworkProviderEnabled() || isGpsProviderEnabled())
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
        networkListening = gpsListening = fusedListening = false;
        Utils.logDebug(TAG, "Unregistered location listener from location providers");

        if(rotationListening) {
            sensorManager.unregisterListener(rotationListener);
            rotationListening = false;
            Utils.logDebug(TAG, "Unregistered rotation listener");
        }
    }

    /**
     * Called from the sensor callback on every event. Each listener gets the same heading in
     * degrees.
     */
    private void notifyAzimuthChanged() {
        for (LocationFinderListener externalListener : listeners) {
            externalListener.onAzimuthChanged(azimuthDegrees);
        }
    }

    /**
     * Sends the same Location object to every listener in list order. closedWithResult tells them
     * whether the request has ended, including the timeout case where locationToSend is null.
     */
    private void notifyListenersWithLocation(Location locationToSend, boolean closedWithResult) {
        Utils.logDebug(TAG, "updateListenersWithLocation()");
        // locationToSend is null when no location could be found
        if (locationToSend != null) {
            Utils.logDebug(
                    TAG,
                    "provider: "
                            + locationToSend.getProvider()
                            + ", age: "
                            + ((System.currentTimeMillis() - locationToSend.getTime()) / 1000)
                            + "s, lat: "
                            + locationToSend.getLatitude()
                            + ", long: "
                            + locationToSend.getLongitude()
                            + ", acc: "
                            + locationToSend.getAccuracy()
                            + "m, speed: "
                            + locationToSend.getSpeed()
                            + "m/s, bear: "
                            + locationToSend.getBearing()
                            + ", alt: "
                            + locationToSend.getAltitude()
                            + "m");
        }

        for (LocationFinderListener externalListener : listeners) {
            externalListener.onLocationFound(locationToSend, closedWithResult);
        }
    }

    /**
     * Begin asynchronously getting the user's location. Registered listeners are notified of the
     * result. If the location listener is already registered with a provider, only the time limit
     * is reset.
     *
     * @param continuousListening keep listening instead of stopping once a good location is found
     * @param onlyReportBestLocation if false, locations within accuracyMinimumM are reported as
     *     soon as they are found to be better
     * @param gpsRequested whether to register with the GPS provider
     * @param rotationRequested whether to also listen for the device's rotation
     * @param accuracyIdealM accuracy at which a recent location is considered ideal
     * @param accuracyMinimumM accuracy a location needs to be reported early
     */
    public void findLocation(Context context, Location locationLastKnown, boolean continuousListening, boolean onlyReportBestLocation, boolean gpsRequested, boolean rotationRequested, float accuracyIdealM, float accuracyMinimumM) {
        Utils.logDebug(
                TAG,
                "findLocation(), continuousListening: " + continuousListening
                        + ", onlyReportBestLocation: " + onlyReportBestLocation
                        + ", accuracyIdealM: " + accuracyIdealM + "m"
                        + ", accuracyMinimumM: " + accuracyMinimumM + "m");

        // These settings take effect immediately even when a request is already running, so a
        // second call changes the thresholds used by the ongoing one.
        this.continuousListening = continuousListening;
        this.onlyReportBestLocation = onlyReportBestLocation;
        this.gpsRequested = gpsRequested;
        this.accuracyIdealM = accuracyIdealM;
        this.accuracyMinimumM = accuracyMinimumM;

        // Cleared on every call, so after this only a new provider fix lets the timeout report
        // lastLocation.
        foundLocation = false;

        // All three flags false means no request is running. Otherwise locationLastKnown and
        // rotationRequested are not used, and only the timeout is reset.
        if (!networkListening && !gpsListening && !fusedListening) {
            // Use the location passed with the request
            if (locationLastKnown != null) {
                if (locationLastKnown.equals(lastLocation)) {
                    Utils.logDebug(TAG, "Current location is already the same as locationLastKnown");
                } else if(Utils.isAndroidLocationInFuture(locationLastKnown)) {
                    Utils.logWarning(TAG, "Location sent with find request is from the future, ignoring!");
                } else {
                    Utils.logDebug(
                            TAG,
                            "Setting current location to last known location sent with find request:\n"
                                    + "provider: "
                                    + locationLastKnown.getProvider()
                                    + ", age: "
                                    + ((System.currentTimeMillis() - locationLastKnown.getTime()) / 1000)
                                    + "s, lat: "
                                    + locationLastKnown.getLatitude()
                                    + ", long: "
                                    + locationLastKnown.getLongitude()
                                    + ", acc: "
                                    + locationLastKnown.getAccuracy()
                                    + "m, speed: "
                                    + locationLastKnown.getSpeed()
                                    + "m/s, bear: "
                                    + locationLastKnown.getBearing()
                                    + ", alt: "
                                    + locationLastKnown.getAltitude()
                                    + "m");
                    // The caller's fix replaces lastLocation without an isBetter check, as long as
                    // it is not equal to it and not in the future.
                    setLastLocation(locationLastKnown);
                }
            }
            // If the network or GPS provider is enabled, get the last known location from the system
            boolean reportBestNow = false;
            // The system lookup runs only when network or GPS is enabled. Fused being enabled
            // alone does not trigger it, though getBestLastKnownLocation also reads fused once
            // called.
            if (isNetworkProviderEnabled() || isGpsProviderEnabled()) {
                Location locationLastKnownFromSystem = getBestLastKnownLocation(context);
                if(Utils.isAndroidLocationInFuture(locationLastKnownFromSystem)) {
                    Utils.logWarning(TAG, "Last known location from the system is from the future, setting to current");
                    locationLastKnownFromSystem.setTime(System.currentTimeMillis());
                }
                // locationLastKnownFromSystem can be null if no provider had a last known location
                Utils.logDebug(TAG, "Checking locationLastKnownFromSystem against current location");
                // The system fix replaces lastLocation only if isBetter prefers it, so a better
                // fix supplied by the caller is kept.
                if (isBetter(locationLastKnownFromSystem, lastLocation)) {
                    Utils.logDebug(
                            TAG,
                            "Setting current location to last known location from system:\n"
                                    + "provider: "
                                    + locationLastKnownFromSystem.getProvider()
                                    + ", age: "
                                    + ((System.currentTimeMillis() - locationLastKnownFromSystem.getTime())
                                    / 1000)
                                    + "s, lat: "
                                    + locationLastKnownFromSystem.getLatitude()
                                    + ", long: "
                                    + locationLastKnownFromSystem.getLongitude()
                                    + ", acc: "
                                    + locationLastKnownFromSystem.getAccuracy()
                                    + "m, speed: "
                                    + locationLastKnownFromSystem.getSpeed()
                                    + "m/s, bear: "
                                    + locationLastKnownFromSystem.getBearing()
                                    + ", alt: "
                                    + locationLastKnownFromSystem.getAltitude()
                                    + "m");
                    setLastLocation(locationLastKnownFromSystem);
                    // Report right away only when listeners want every acceptable location
                    if (!onlyReportBestLocation && lastLocation.getAccuracy() <= accuracyMinimumM) {
                        reportBestNow = true;
                    }
                }
            }

            // Reset the same location counter and target for the new request
            sameLocationCount = 0;
            sameLocationTarget = 0;
            registerLocationListeners(context);
            if (rotationRequested) {
                // Rotation starts only for a new request. It stops whenever
                // unregisterLocationListeners ends the request.
                registerRotationListener();
            }
            // No provider registered, still start the time limit so listeners get a result
            if (!networkListening && !gpsListening && !fusedListening) {
                resetMaxTimeHandler();
            }
            if (reportBestNow) {
                // Sent after registration, so listeners get the seeded system fix as an interim
                // result (false) while the providers keep running.
                notifyListenersWithLocation(lastLocation, false);
            }
        } else {
            Utils.logDebug(
                    TAG,
                    "Location listener already registered with a location provider and"
                            + " listening for locations, resetting max time");
            // Restarts the 30 s window even in continuous mode, where registration itself does not
            // start it.
            resetMaxTimeHandler();
        }
    }

    public boolean isFusedProviderEnabled() {
        // The SDK check comes first, so below that level FUSED_PROVIDER is never queried and the
        // result is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER);
    }

    public boolean isGpsProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Adding the same listener twice has no effect. Adding does not start a request; findLocation
     * does.
     */
    public void addListener(LocationFinderListener locationFinderListener) {
        Utils.logDebug(TAG, "Registering external listener with LocationFinder");
        if (!listeners.contains(locationFinderListener)) {
            listeners.add(locationFinderListener);
            listenerCount++;
        }
    }

    /**
     * Unregisters from the providers whenever the count is 0, even if this listener was not in the
     * list.
     */
    public void removeListener(Context context, LocationFinderListener locationFinderListener) {
        if (listeners.contains(locationFinderListener)) {
            listeners.remove(locationFinderListener);
            listenerCount--;
        }
        // Stop listening once no external listeners remain
        if (listenerCount == 0) {
            unregisterLocationListeners(context);
        }

        Utils.logDebug(TAG, "Unregistered external listener with LocationFinder");
    }

    /**
     * onLocationFound's flag is true when the request has ended, by timeout, a repeated same
     * location or an ideal fix, and the location may then be null. False marks an interim report.
     * onAzimuthChanged receives degrees in [0, 360).
     */
    public interface LocationFinderListener {

        void onLocationFound(Location locationNewest, boolean closedWithAFix);
        void onAzimuthChanged(float azimuth);
    }
}
