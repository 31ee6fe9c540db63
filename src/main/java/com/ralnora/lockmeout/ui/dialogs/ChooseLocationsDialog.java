/*
 * Lets the user edit a Lockout's blocked or allowed location list on a map, pick or save named
 * lists, and apply the result. onCreateDialog loads lockouts, usage rules and saved lists from
 * preferences, builds the dropdown and buttons, and requests the map. MapReadyCallback then draws
 * one circle and one marker per entry of selectedLocations and installs listeners that edit this
 * shared state. circles and markers are parallel lists kept in the same order as
 * selectedLocations, which is rebuilt from the circles after each radius or drag edit. Save
 * compares the result with the original list, updates the named lists and the other Lockouts that
 * share the list by name or contents, and returns both to EditLockoutActivity as JSON.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.LockoutLocation;
import com.ralnora.lockmeout.models.LockoutLocationList;
import com.ralnora.lockmeout.models.SimpleLocation;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.utils.LocationFinder;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Holds the state that the map listeners in this package read and write; they reach its
 * package-private fields directly through MapReadyCallback.
 */
public class ChooseLocationsDialog extends CustomAppCompatDialogFragment {
    private static final String TAG = "LockMeOut.ChooseLocationsDialog";

    private SupportMapFragment mapFragment;
    /**
     * Set by a gesture camera move or by framing circles; while true, new location fixes no longer
     * move the camera. Cleared by the my-location button and kept across recreation.
     */
    boolean cameraMovedManually;

    private TextView actionButton;
    private View contentView;
    private LocationFinder.LocationFinderListener betterLocationListener;
    private String preferencesName;
    private SeekBar radiusSeekBar;
    private LocationFinder locationFinder;
    /**
     * Circles drawn on the map, where index i matches markers index i and, after a sync,
     * selectedLocations index i. Marker events find their circle through this shared index.
     */
    List circles;
    List markers;
    private Lockout currentLockout;
    private List<Lockout> lockoutPeriods;
    private List<UsageRule> usageRules;
    /**
     * Working copy of the edited list as LockoutLocation entries; originalLocations is left as
     * loaded so Save, Clear and Cancel can compare against it.
     */
    List selectedLocations;
    private List originalLocations;
    private List savedLocationLists;
    private List spinnerItems;
    private MaterialAutoCompleteTextView listDropdown;
    /**
     * Dropdown position: 0 for the unnamed entry, otherwise the savedLocationLists index plus one.
     */
    private int selectedListIndex;
    int dialogType; // 1 = blocked locations list, 2 = allowed locations list
    @Nullable
    GoogleMap map;
    /**
     * Current map type, loaded from preferences and changed by the action button.
     */
    int mapType;
    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    /**
     * Latest fix, set by updateCurrentLocation and read by the camera moves and the location
     * source.
     */
    @Nullable
    Location currentLocation;
    /**
     * Set by LocationSourceListener while the map's my-location layer is active, and null
     * otherwise.
     */
    @Nullable
    LocationSource.OnLocationChangedListener locationListener;
    /**
     * Circle whose radius the seek bar edits and which the action button removes; null when
     * nothing is selected.
     */
    @Nullable
    Circle selectedCircle;
    /**
     * Circle center at the start of a marker drag, used to roll the drag back.
     */
    LatLng dragStartLatLng;
    /**
     * Set by onMarkerDrag, then read and cleared by onMarkerDragEnd.
     */
    boolean dragging;
    private boolean noLocationsSelected;
    /**
     * Disabled during radius and drag edits until they have been checked and synced.
     */
    TextView saveButton;

    private double toDegrees(double rads) {
        return rads * 180 / Math.PI;
    }

    private double toRadians(double deg) {
        return deg * Math.PI / 180;
    }

    /**
     * Passes the list type (1 blocked, 2 allowed) and the Lockout's UUID as arguments, which
     * onCreateDialog reads back.
     */
    public static ChooseLocationsDialog newInstance(int id, String lockoutUUIDString) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("lockoutUUIDString", lockoutUUIDString);

        ChooseLocationsDialog frag = new ChooseLocationsDialog();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Asks EditLockoutActivity whether replacing the list with locations is prohibited: id 1
     * checks the blocked list and any other value checks the allowed list. context must be that
     * activity, or the cast throws.
     */
    final boolean isChangeBlocked(Context context, int id, List locations, boolean listForLockouts) {
        if (id == 1) {
            return ((EditLockoutActivity) context).isBlockedLocationsChangeProhibited(contentView, locations, listForLockouts);
        } else {
            return ((EditLockoutActivity) context).isAllowedLocationsChangeProhibited(contentView, locations, listForLockouts);
        }
    }

    /**
     * Additions to a blocked list are never checked here; additions to an allowed list are checked
     * only while the Lockout currently allows locations.
     */
    final boolean canAddLocation() {
        if (dialogType == 1) {
            return true;
        } else {
            if (currentLockout.isAllowingLocations()) {
                return !((EditLockoutActivity) getActivity()).isAllowedLocationsAdditionProhibited(contentView, true, false);
            } else {
                return true;
            }
        }
    }

    /**
     * The reverse of canAddLocation: removal from an allowed list is unchecked, while removal from
     * a blocked list is checked against the circles that would remain.
     */
    private boolean canRemoveSelectedLocation() {
        if (dialogType == 2) {
            return true;
        } else {
            // Works on a copy so the check sees the circles as they would be after the removal,
            // without touching the real list.
            List tempList = new ArrayList(circles);
            tempList.remove(selectedCircle);
            return !isChangeBlocked(getActivity(), dialogType, toLockoutLocations(tempList), true);
        }
    }

    /**
     * Once the map has drawn them, saves the circles rather than selectedLocations, so a radius or
     * position not yet synced is kept. The selected circle is stored as its index, or -1 for
     * none. The index stays valid because circles are redrawn in the saved order.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logDebug(TAG, "onSaveInstanceState");

        List listLocations = new ArrayList();
        for (Object circle : circles) {
            listLocations.add(new LockoutLocation(((Circle) circle).getCenter(), (float) ((Circle) circle).getRadius()));
        }
        outState.putString("listLocations", new Gson().toJsonTree(map == null ? selectedLocations : listLocations).toString());
        if (map != null) {
            outState.putParcelable("cameraPosition", map.getCameraPosition());
        }
        outState.putInt("indexSelectedLocation", selectedCircle == null ? -1 : circles.indexOf(selectedCircle));
        outState.putInt("spinnerIndex", selectedListIndex);
        outState.putBoolean("cameraMovedManually", cameraMovedManually);

        super.onSaveInstanceState(outState);
    }

    /**
     * Acts only when the focused view is an EditText, such as the list name field, and clears its
     * focus before hiding the keyboard.
     */
    final void hideKeyboard(Context context, View view) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            View v = dialog.getCurrentFocus();
            if (v instanceof EditText) {
                v.clearFocus();
                Utils.hideKeyboard(context, view);
            }
        }
    }

    /**
     * Called after deselectCircle. The listener is detached while progress goes to 0 because
     * onProgressChanged would resize selectedCircle, which is now null, and would disable Save.
     */
    final void resetSeekBar() {
        radiusSeekBar.setEnabled(false);
        radiusSeekBar.setOnSeekBarChangeListener(null);
        radiusSeekBar.setProgress(0);
        radiusSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * With true, drops any selection and empties the map and both lists so the redraw starts
     * clean; with false it only appends, which is used while the lists are still empty. In both
     * cases it adds one circle and one marker per selectedLocations entry, in order.
     */
    final void reloadCircles(boolean loadSelectedLocationOnly) {
        if (loadSelectedLocationOnly) {
            if (selectedCircle != null) {
                deselectCircle();
                resetSeekBar();
            }

            // map.clear removes every circle and marker, so the parallel lists are emptied to
            // match.
            map.clear();
            circles.clear();
            markers.clear();
        }

        for (Object selectedLocation : selectedLocations) {
            LockoutLocation locationIndex = (LockoutLocation) selectedLocation;
            addCircle(locationIndex, false);
        }
    }

    /**
     * Appends a circle and a draggable marker at the same index. A new location gets the selected
     * style (red or green by type, 4 dp stroke) and becomes selectedCircle; any other location
     * gets a white 2 dp stroke.
     */
    final void addCircle(LockoutLocation location, boolean newAndSelected) {
        final LatLng circleLoc = location.getLatLng();

        Circle circle = map.addCircle(new CircleOptions()
                .center(circleLoc)
                .radius(location.getRadius())
                .strokeColor(newAndSelected ? (dialogType == 1 ? Color.RED : Color.GREEN) : Color.WHITE)
                .strokeWidth(Utils.dpToPx(newAndSelected ? 4 : 2))
                .fillColor(dialogType == 1 ? Color.argb(100, 255, 0, 0) : Color.argb(100, 0, 255, 0))
                .clickable(true));
        circles.add(circle);

        Marker marker = map.addMarker(new MarkerOptions().position(circleLoc).draggable(true).icon(BitmapDescriptorFactory.fromResource(dialogType == 1 ? R.drawable.marker_red : R.drawable.marker_green)));
        markers.add(marker);

        if (newAndSelected) {
            selectedCircle = circle;
        }
    }

    /**
     * Results arrive through betterLocationListener, which is added in onStart and removed in onStop.
     */
    final void findLocation() {
        Utils.logDebug(TAG, "findLocation()");
        Location latestLocation = currentLocation == null ? null : currentLocation;
        locationFinder.findLocation(getActivity(),
                latestLocation, false, false, true,
                false, 1, 300);
    }

    /**
     * Returns the point dist metres from startLocation along bearing brng degrees on a sphere,
     * using the great-circle destination formula, or null if the math yields NaN. Example: 6371 m
     * north of 0,0 is an angular distance of 0.001 rad, so lat2 = asin(sin 0.001) = 0.001 rad,
     * about 0.0573 degrees, and the longitude stays 0.
     */
    private LatLng getDestinationLatLng(LatLng startLocation, double brng, double dist) {
        // 6371000 is the mean Earth radius in metres.
        dist = dist / 6371000;  //convert dist to angular distance in radians
        brng = toRadians(brng);

        double lat1 = toRadians(startLocation.latitude);
        double lon1 = toRadians(startLocation.longitude);

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(dist) + Math.cos(lat1) * Math.sin(dist) * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(dist) * Math.cos(lat1), Math.cos(dist) - Math.sin(lat1) * Math.sin(lat2));

        if (Double.isNaN(lat2) || Double.isNaN(lon2)) {
            return null;
        }

        return new LatLng(toDegrees(lat2), toDegrees(lon2));
    }

    /**
     * Requires selectedCircle to be non-null. Restores the unselected style and puts the action
     * button back into map-type mode. The seek bar is left alone, so callers that need it disabled
     * also call resetSeekBar.
     */
    final void deselectCircle() {
        selectedCircle.setStrokeColor(Color.WHITE);
        selectedCircle.setStrokeWidth(Utils.dpToPx(2));
        selectedCircle = null;
        actionButton.setText(R.string.dialog_action_change_map_type);
    }

    /**
     * Requires selectedCircle to be one of circles. Raises the selected circle and its marker
     * above the others, restyles every circle, and switches the action button to removal.
     */
    final void refreshSelectedCircle() {
        for (Object circle : circles) {
            boolean selected = circle.equals(selectedCircle);

            ((Circle) circle).setZIndex(selected ? 1 : 0);
            ((Circle) circle).setStrokeColor(selected ? (dialogType == 1 ? Color.RED : Color.GREEN) : Color.WHITE);
            ((Circle) circle).setStrokeWidth(Utils.dpToPx(selected ? 4 : 2));
            ((Marker) markers.get(circles.indexOf(circle))).setZIndex(selected ? 1 : 0);
        }

        radiusSeekBar.setEnabled(true);
        // The listener is detached so that loading the radius neither resizes the circle nor
        // disables Save.
        radiusSeekBar.setOnSeekBarChangeListener(null);
        // Example: a 30 m circle gives progress 48.
        radiusSeekBar.setProgress(getProgressFromRadius((float) selectedCircle.getRadius()), true);
        radiusSeekBar.setOnSeekBarChangeListener(seekBarListener);

        actionButton.setText(R.string.dialog_action_remove_location);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug(TAG, "onCreateDialog()");

        super.onCreateDialog(savedInstanceState);

        final Context context = getActivity();

        // Passed to preferences.edit, so the map type and latestLocation writes below go under
        // this name.
        preferencesName = Utils.getActivityName(getActivity());

        LayoutInflater adbInflater = getLayoutInflater();
        final View view = adbInflater.inflate(R.layout.dialog_choose_locations_with_map, null);

        contentView = view.findViewById(R.id.content);

        radiusSeekBar = view.findViewById(R.id.seekBarRadius);

        listDropdown = view.findViewById(R.id.spinnerList);
        final EditText saveListName = view.findViewById(R.id.editTextSaveListName);

        // Only need to restore the seek bar state if the previously-selected location remains. Else just disable it.
        if (savedInstanceState == null || savedInstanceState.getInt("indexSelectedLocation") == -1) {
            radiusSeekBar.setEnabled(false);
        }

        // With a max of 200 the radius spans 3 m at progress 0 to 8003 m at 200 (see
        // getRadiusFromProgress).
        radiusSeekBar.setMax(200);

        Bundle args = getArguments();
        dialogType = args.getInt("id");
        final String lockoutUUIDString = args.getString("lockoutUUIDString");

        final PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor;
        preferences = new PreferencesProvider.MultiProcessSharedPreferences(context.getApplicationContext());
        editor = preferences.edit(preferencesName);

        // Restores the type last chosen with the action button; 4 is used when none was saved.
        mapType = preferences.getInt("locationDialogMapType", 4);

        // Gson returns null for the empty default string, so a missing key falls back to an empty
        // list. Usage rules and saved lists below use the same pattern.
        lockoutPeriods = (List) new Gson().fromJson(preferences.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() {
        }.getType());
        if (lockoutPeriods == null) {
            lockoutPeriods = new ArrayList<>();
        }

        usageRules = (List) new Gson().fromJson(preferences.getString("listUsageRules", ""), new TypeToken<List<UsageRule>>() {
        }.getType());
        if (usageRules == null) {
            usageRules = new ArrayList<>();
        }

        if (savedInstanceState == null) {
            cameraMovedManually = false;
        } else {
            cameraMovedManually = savedInstanceState.getBoolean("cameraMovedManually");
        }

        // Finds the edited Lockout by building one from the UUID alone and relying on equals to
        // match it. If it is absent, indexOf gives -1 and get throws.
        currentLockout = lockoutPeriods.get(lockoutPeriods.indexOf(new Lockout(UUID.fromString(lockoutUUIDString))));
        LockoutLocationList currentLockoutList = null;
        if (dialogType == 1) {
            currentLockoutList = currentLockout.getLocationListToBlock();
        } else {
            currentLockoutList = currentLockout.getLocationListToAllow();
        }
        // Kept unchanged so Save can compare against it.
        originalLocations = currentLockoutList.getListLockoutLocations();

        savedLocationLists = (List) new Gson().fromJson(preferences.getString("jsonListLocationLists", ""), new TypeToken<List<LockoutLocationList>>() {
        }.getType());
        if (savedLocationLists == null) {
            savedLocationLists = new ArrayList();
        }
        // Sorted by name, ignoring case, so the dropdown shows the lists in this order and
        // dropdown position p refers to index p - 1 here.
        Comparator<LockoutLocationList> comparator = new Comparator<LockoutLocationList>() {
            @Override
            public int compare(LockoutLocationList object1, LockoutLocationList object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        };
        Collections.sort(savedLocationLists, comparator);

        String locationsJson = null;
        if (savedInstanceState != null) {
            locationsJson = savedInstanceState.getString("listLocations");
        }
        // Used when there is no saved state or the state lacks locations: the edit starts from a
        // copy of the original list. Otherwise the list that onSaveInstanceState stored is
        // restored, together with its dropdown index.
        if (locationsJson == null || locationsJson.isEmpty()) {
            Utils.logDebug(TAG, "No saved list of locations");
            selectedLocations = new ArrayList<>(originalLocations);

            // If the current list of locations is saved, set the Spinner selection to that list
            if (savedLocationLists.contains(currentLockoutList)) {
                // Plus one because dropdown entry 0 is the unnamed choice. When the list is not
                // found, selectedListIndex keeps its default of 0.
                selectedListIndex = savedLocationLists.indexOf(currentLockoutList) + 1;
            }
        } else {
            selectedLocations = (List) new Gson().fromJson(locationsJson, new TypeToken<List<LockoutLocation>>() {
            }.getType());
            if (selectedLocations == null) {
                selectedLocations = new ArrayList<>();
            }
            selectedListIndex = savedInstanceState.getInt("spinnerIndex");
        }

        // Entry 0 is the unnamed choice, followed by the saved list names in sorted order.
        spinnerItems = new ArrayList<>();
        spinnerItems.add(getString(R.string.dialog_sort_by_custom));
        for (Object savedLocationList : savedLocationLists) {
            spinnerItems.add(((LockoutLocationList) savedLocationList).getName());
        }

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.dropdown_item, spinnerItems);

        listDropdown.setAdapter(adapter);

        // Set Spinner selection index depending on current state of locations
        if (selectedListIndex == 0) {
            resetSpinnerSelection();
        } else {
            // Passing false keeps the autocomplete from filtering its items to match the text that
            // was set.
            listDropdown.setText((CharSequence) spinnerItems.get(selectedListIndex), false);
            saveListName.setText((CharSequence) spinnerItems.get(selectedListIndex));
        }

        listDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(context, view);
            }
        });

        // Position 0 empties the selection, and any other position loads the locations of
        // savedLocationLists at position - 1. isChangeBlocked is checked first; on refusal the
        // dropdown text goes back to the previous entry and selectedListIndex stays as it was.
        listDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LockoutLocationList selectedList;
                Utils.logDebug(TAG, "onItemClick, position: " + position);

                if (position > 0) {
                    selectedList = (LockoutLocationList) savedLocationLists.get(position - 1);
                } else {
                    selectedList = null;
                }

                List selectedListLocations;
                if (selectedList == null) {
                    selectedListLocations = new ArrayList();
                } else {
                    selectedListLocations = selectedList.getListLockoutLocations();
                }

                // Revert the dropdown if changing to this list of locations is not allowed
                if (isChangeBlocked(context, dialogType, selectedListLocations, true)) {
                    Utils.logDebug(TAG, "Dropdown change not allowed");
                    listDropdown.setText((CharSequence) spinnerItems.get(selectedListIndex), false);
                } else {
                    selectedListIndex = position;

                    // First item selected (no list)
                    if (position == 0) {
                        selectedLocations.clear();
                        saveListName.setText("");
                    } else {
                        selectedLocations.clear();
                        selectedLocations.addAll(selectedListLocations);

                        saveListName.setText(selectedList.getName());
                    }

                    if (selectedCircle != null) {
                        deselectCircle();
                        resetSeekBar();
                    }

                    // Redraws from the new selection, then frames it, or the current location when
                    // the selection is empty.
                    reloadCircles(true);

                    animateCameraToLocations();
                }
            }
        });

        saveListName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Map
        circles = new ArrayList();
        markers = new ArrayList();

        // Live radius editing: each progress step resizes selectedCircle and disables Save. Only
        // onStopTrackingTouch checks the change, enables Save again and syncs selectedLocations,
        // so Save can't run with a radius that was never checked.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float newRadius = getRadiusFromProgress(progress);
                Utils.logDebug(TAG, "onProgressChanged, progress: " + progress + ", new radius: " + newRadius + "m");

                selectedCircle.setRadius(newRadius);

                saveButton.setEnabled(false);
                saveButton.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Utils.logDebug(TAG, "onStartTrackingTouch circle radius: " + getRadiusFromProgress(seekBar.getProgress()) + "m");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Utils.logDebug(TAG, "onStopTrackingTouch circle radius: " + getRadiusFromProgress(seekBar.getProgress()) + "m");

                // Revert to the radius last synced into selectedLocations if not allowed to make changes
                if (isChangeBlocked(context, dialogType, toLockoutLocations(circles), true)) {
                    // selectedLocations still holds the radius from before the drag, because it is
                    // synced only at the end of this method. Setting the progress back runs
                    // onProgressChanged, which resizes the circle before the sync below.
                    float originalRadius = ((LockoutLocation) selectedLocations.get(circles.indexOf(selectedCircle))).getRadius();
                    radiusSeekBar.setProgress(getProgressFromRadius(originalRadius), true);
                }

                saveButton.setEnabled(true);
                saveButton.setTextColor(getResources().getColor(R.color.accent));

                syncLocationsFromCircles();
            }
        };

        locationFinder = LocationFinder.getInstance(context.getApplicationContext());

        betterLocationListener = new LocationFinder.LocationFinderListener() {
            @Override
            public void onLocationFound(final Location location, boolean stopLooking) {
                Utils.logDebug(TAG, "onBetterLocation()");

                if (location != null) {
                    Utils.logDebug(TAG, "location - provider: " + location.getProvider() + ", age: " + ((System.currentTimeMillis() - location.getTime()) / 1000) + "s, lat: " + location.getLatitude() + ", long: " + location.getLongitude() + ", acc: " + location.getAccuracy() + ", speed: " + location.getSpeed() + ", bear: " + location.getBearing() + ", alt: " + location.getAltitude());
                    if (location.getSpeed() != 0) {
                        location.setSpeed(0);
                    }

                    // Passes the fix to the map's my-location layer and, unless the camera was
                    // moved by hand, recentres on it.
                    updateCurrentLocation(location);

                    SimpleLocation simpleLocation = new SimpleLocation(location);
                    String simpleLocationJson = new Gson().toJsonTree(simpleLocation).toString();
                    // While the service runs, each fix goes to it as message 5 along with whether
                    // searching has finished. Otherwise only the final fix is stored under
                    // latestLocation, which onStart reads on the next start.
                    if (Utils.isServiceRunning(context, MonitorService.class)) { // Is the service running?
                        Bundle bundle = new Bundle();
                        bundle.putString("newLocationFromActivity", simpleLocationJson);
                        bundle.putBoolean("finishedFindingLocation", stopLooking);

                        ((EditLockoutActivity) context).sendMessageToMonitorService(5, bundle);
                    } else {
                        if (stopLooking) {
                            Utils.logDebug(TAG, "Finished finding location");
                            editor.putString("latestLocation", simpleLocationJson).apply();
                        }
                    }

                    ((EditLockoutActivity) context).onLocationFound(simpleLocation);
                } else {
                    Utils.logDebug(TAG, "No location found!");
                }
            }

            @Override
            public void onAzimuthChanged(float azimuthInDegrees) {

            }
        };

        // On recreation the child fragment manager already holds the map fragment, so it is reused
        // instead of adding a second one.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
        }
        // The callback keeps savedInstanceState so it can restore the camera and the selected
        // circle once the circles exist.
        mapFragment.getMapAsync(new MapReadyCallback(this, savedInstanceState, context, view));

        saveButton = view.findViewById(R.id.textViewButtonSave);
        TextView clearButton = view.findViewById(R.id.textViewButtonClear);
        actionButton = view.findViewById(R.id.textViewButtonAction);
        // Works out whether the locations, the name or the saved named lists changed, and writes
        // back to the activity only when the locations or the name changed; the dialog is
        // dismissed either way.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean changeOfListSelection = true; // Set to false if the selection equals the original locations
                boolean changeOfListName = false;
                boolean changeOfNamedLists = false;
                String changedListName;
                String deleteListName = null;
                String nameChangeOldListName = null;

                // The comparison ignores order: original A,B and selected B,A count as unchanged.
                if (selectedLocations.size() == originalLocations.size() && selectedLocations.containsAll(originalLocations)) {
                    changeOfListSelection = false;
                } else {
                    Utils.logDebug(TAG, "Changes made to list selection");
                }

                // The name as entered is kept for the empty-selection deletion case below, even
                // after changedListName is blanked.
                String enteredListName = saveListName.getText().toString().trim();
                changedListName = enteredListName;

                // A list without selected locations gets no name
                if (selectedLocations.isEmpty() && !changedListName.isEmpty()) {
                    changedListName = "";
                }

                // && binds before ||, so this reads as: the name differs from the current list
                // name of the edited type.
                if (dialogType == 1 && !changedListName.equals(currentLockout.getLocationListToBlock().getName()) ||
                        dialogType == 2 && !changedListName.equals(currentLockout.getLocationListToAllow().getName())) {
                    changeOfListName = true;
                    Utils.logDebug(TAG, "Changes made to list name");
                }

                if (changeOfListName || changeOfListSelection) {
                    // Search for selection already saved in list of saved location lists
                    LockoutLocationList matchingSelectionList = null;
                    // Takes the first saved list that holds the same locations in any order,
                    // whatever its name.
                    for (Object loa : savedLocationLists) {
                        LockoutLocationList current = (LockoutLocationList) loa;
                        List inflatedList = current.getListLockoutLocations();

                        if (inflatedList.size() == selectedLocations.size() && inflatedList.containsAll(selectedLocations)) {
                            matchingSelectionList = current;
                            Utils.logDebug(TAG, "Found list \"" + matchingSelectionList.getName() + "\" already saved with current selection");
                            break;
                        }
                    }

                    // If new name is empty...
                    if (changedListName.isEmpty()) {
                        // And if saved list with current selection exists, remove it
                        if (matchingSelectionList != null) {
                            savedLocationLists.remove(matchingSelectionList);
                            changeOfNamedLists = true;
                            deleteListName = matchingSelectionList.getName();
                            Utils.logDebug(TAG, "Deleted list \"" + deleteListName + "\" because saving list with no name");
                        }
                        // Else if current selection is empty and a name was entered, delete the saved empty list with that name
                        else if (selectedLocations.isEmpty() && !enteredListName.isEmpty() && savedLocationLists.remove(new LockoutLocationList(enteredListName, new ArrayList()))) {
                            changeOfNamedLists = true;
                            deleteListName = enteredListName;
                            Utils.logDebug(TAG, "Deleted list \"" + deleteListName + "\" because saving named list with no selection");
                        }
                    }
                    // Else if CHANGED name is non-empty...
                    else {
                        // If NEW naming pair exists in saved list, use it and replace it after modifying
                        LockoutLocationList listLocationsToSave = null;
                        if (savedLocationLists.contains(new LockoutLocationList(changedListName, selectedLocations))) {
                            listLocationsToSave = (LockoutLocationList) savedLocationLists.get(savedLocationLists.indexOf(new LockoutLocationList(changedListName, selectedLocations)));
                            Utils.logDebug(TAG, "Found list \"" + listLocationsToSave.getName() + "\" already saved with current name");
                        }

                        // If list with current selection was NOT found
                        if (matchingSelectionList == null) {
                            // If new naming pair exists in saved list, modify it
                            if (listLocationsToSave != null) {
                                listLocationsToSave.setListLockoutLocations(selectedLocations);
                                Utils.logDebug(TAG, "Modified list \"" + changedListName + "\" already saved with new selection");
                            }
                            // Else add as new list
                            else {
                                savedLocationLists.add(new LockoutLocationList(changedListName, selectedLocations));
                                Utils.logDebug(TAG, "Added new list \"" + changedListName + "\" with new name and new selection");
                            }
                            changeOfNamedLists = true;
                        }
                        // Else if list with current selection was found, but name was modified
                        else if (!matchingSelectionList.getName().equals(changedListName)) {
                            // And if the new naming pair exists, remove it
                            if (listLocationsToSave != null) {
                                savedLocationLists.remove(listLocationsToSave);
                                Utils.logDebug(TAG, "Removed list \"" + listLocationsToSave.getName() + "\" already saved with current name but different selection");
                            }
                            // Then rename matchingSelectionList
                            nameChangeOldListName = matchingSelectionList.getName();
                            matchingSelectionList.setName(changedListName);
                            changeOfNamedLists = true;
                            Utils.logDebug(TAG, "Renamed existing list \"" + nameChangeOldListName + "\" with current selection to current name \"" + changedListName + "\"");
                        } else {
                            // Both name and selection unchanged, list not added
                            Utils.logDebug(TAG, "List with same name and selection already exists");
                        }
                    }

                    // Persists the whole collection of named lists through the activity.
                    if (changeOfNamedLists) {
                        Utils.logDebug(TAG, "Changes made to named list");
                        ((EditLockoutActivity) context).saveLocationLists(new Gson().toJsonTree(savedLocationLists).toString());
                    }

                    // Apply the changes to the current Lockout's list
                    if (dialogType == 1) {
                        // changedListName may be empty here, which leaves the edited list unnamed.
                        if (changeOfListName) {
                            currentLockout.getLocationListToBlock().setName(changedListName);
                        }
                        if (changeOfListSelection) {
                            currentLockout.getLocationListToBlock().setListLockoutLocations(selectedLocations);
                        }
                    } else {
                        if (changeOfListName) {
                            currentLockout.getLocationListToAllow().setName(changedListName);
                        }
                        if (changeOfListSelection) {
                            currentLockout.getLocationListToAllow().setListLockoutLocations(selectedLocations);
                        }
                    }

                    // Propagates the change to the other Lockouts. A list carrying the new name
                    // takes the new locations unless enforcement prevents it, in which case the
                    // Lockout is only flagged for a later update. A list with the same locations
                    // takes the new name, and a list with a deleted or renamed name is cleared or
                    // renamed.
                    if (changeOfNamedLists) {
                        // Enforcement settings that decide whether other Lockouts may be updated now
                        boolean usageLockoutEnabled = preferences.getBoolean("usageBasedLockoutsEnabled", true);
                        boolean allowProhibitedChangesWithPassword = preferences.getBoolean("allowProhibitedChangesWithPassword", false);
                        final boolean preventWhenSchedEnforcement = preferences.getBoolean("preventChangesDuringUsageEnforcement", true);
                        boolean preventWhenSchedScheduled = preferences.getBoolean("preventChangesScheduled", true);
                        int preventWhenSchedScheduledMinutesPrior = preferences.getInt("preventChangesScheduledMinutesPrior", 30);
                        boolean preventWhenSchedTimeOfDay = preferences.getBoolean("preventChangesDuringTime", false);
                        int preventWhenSchedTimeOfDayStartHour = preferences.getInt("preventChangesDuringTimeStartHour", 7);
                        int preventWhenSchedTimeOfDayStartMin = preferences.getInt("preventChangesDuringTimeStartMinute", 0);
                        int preventWhenSchedTimeOfDayEndHour = preferences.getInt("preventChangesDuringTimeEndHour", 23);
                        int preventWhenSchedTimeOfDayEndMin = preferences.getInt("preventChangesDuringTimeEndMinute", 0);
                        boolean dailyLockingEnabled = preferences.getBoolean("dailyLocking", true);

                        // Enforcement state is worked out once per Lockout and reused for both its
                        // blocked and allowed lists. Usage rules are looked up by UUID through
                        // equals and are checked only for usage-based Lockouts.
                        for (Lockout lockout : lockoutPeriods) {
                            boolean usageRuleWithinViolation = false;
                            if (lockout.getType() == Lockout.TYPE_USAGE_BASED) {
                                UsageRule tempRule = usageRules.get(usageRules.indexOf(new UsageRule(lockout.getUsageRuleUUID())));
                                usageRuleWithinViolation = Utils.isChangePreventedByUsageRule(context, false, null, null, null, tempRule, usageLockoutEnabled, preventWhenSchedEnforcement, preventWhenSchedScheduled, preventWhenSchedScheduledMinutesPrior, preventWhenSchedTimeOfDay, preventWhenSchedTimeOfDayStartHour, preventWhenSchedTimeOfDayStartMin, preventWhenSchedTimeOfDayEndHour, preventWhenSchedTimeOfDayEndMin, allowProhibitedChangesWithPassword);
                            }

                            // True for the edited Lockout, whose list of the edited type was set
                            // above and is skipped; its other list is still processed.
                            boolean ignoreViolation1 = lockout.equals(currentLockout);
                            boolean lockoutWithinViolation = Utils.isChangePreventedByLockout(context, false, null, null, null, lockout, dailyLockingEnabled, preventWhenSchedScheduled, preventWhenSchedScheduledMinutesPrior, preventWhenSchedTimeOfDay, preventWhenSchedTimeOfDayStartHour, preventWhenSchedTimeOfDayStartMin, preventWhenSchedTimeOfDayEndHour, preventWhenSchedTimeOfDayEndMin, allowProhibitedChangesWithPassword);

                            // The current Lockout's list of the edited type was already updated above
                            if (!ignoreViolation1 || dialogType != 1) {
                                if (!changedListName.isEmpty() && lockout.getLocationListToBlock().getName().equals(changedListName)) {
                                    boolean changeBlockedByEnforcement = false;
                                    // For the edited Lockout's other list the activity's own check
                                    // decides, with listForLockouts set to false.
                                    if (lockout.equals(currentLockout)) {
                                        if (isChangeBlocked(context, 1, selectedLocations, false))
                                            changeBlockedByEnforcement = true;
                                    } else {
                                        boolean currentLockoutAdditionWouldIncurPotentialViolation = false;
                                        // Only check if the Lockout is actually blocking
                                        if (lockout.isBlockingLocations()) {
                                            // Blocking more can't cause a violation: if the new
                                            // selection contains every location the Lockout blocks
                                            // now, nothing is flagged. Otherwise the change is
                                            // flagged when either the usage rule or the Lockout
                                            // itself prevents changes.
                                            if (selectedLocations.containsAll(lockout.getLocationListToBlock().getListLockoutLocations())
                                                    ? false
                                                    : (usageRuleWithinViolation || lockoutWithinViolation)) {
                                                currentLockoutAdditionWouldIncurPotentialViolation = true;
                                            }
                                        }
                                        if (currentLockoutAdditionWouldIncurPotentialViolation) {
                                            changeBlockedByEnforcement = true;
                                        }
                                    }

                                    // A prevented update is deferred by flagging the Lockout
                                    // instead of changing its locations.
                                    if (changeBlockedByEnforcement) {
                                        lockout.setUpdateLocationListToBlock(true);
                                    } else {
                                        lockout.getLocationListToBlock().setListLockoutLocations(selectedLocations);
                                    }
                                } else if (lockout.getLocationListToBlock().getListLockoutLocations().size() == selectedLocations.size() && lockout.getLocationListToBlock().getListLockoutLocations().containsAll(selectedLocations)) {
                                    lockout.getLocationListToBlock().setName(changedListName);
                                } else if (lockout.getLocationListToBlock().getName().equals(deleteListName)) {
                                    lockout.getLocationListToBlock().setName("");
                                } else if (lockout.getLocationListToBlock().getName().equals(nameChangeOldListName)) {
                                    lockout.getLocationListToBlock().setName(changedListName);
                                }
                            }

                            if (!ignoreViolation1 || dialogType != 2) {
                                if (!changedListName.isEmpty() && lockout.getLocationListToAllow().getName().equals(changedListName)) {
                                    boolean changeBlockedByEnforcement = false;
                                    if (lockout.equals(currentLockout)) {
                                        if (isChangeBlocked(context, 2, selectedLocations, false))
                                            changeBlockedByEnforcement = true;
                                    } else {
                                        boolean currentLockoutAdditionWouldIncurPotentialViolation = false;
                                        // Only check if the Lockout is actually allowing
                                        if (lockout.isAllowingLocations()) {
                                            // Mirrors the blocked case: if the Lockout already
                                            // allows every selected location, the change only
                                            // narrows what is allowed and is not flagged.
                                            if (lockout.getLocationListToAllow().getListLockoutLocations().containsAll(selectedLocations)
                                                    ? false
                                                    : (usageRuleWithinViolation || lockoutWithinViolation)) {
                                                currentLockoutAdditionWouldIncurPotentialViolation = true;
                                            }
                                        }
                                        if (currentLockoutAdditionWouldIncurPotentialViolation) {
                                            changeBlockedByEnforcement = true;
                                        }
                                    }

                                    if (changeBlockedByEnforcement) {
                                        lockout.setUpdateLocationListToAllow(true);
                                    } else {
                                        lockout.getLocationListToAllow().setListLockoutLocations(selectedLocations);
                                    }
                                } else if (lockout.getLocationListToAllow().getListLockoutLocations().size() == selectedLocations.size() && lockout.getLocationListToAllow().getListLockoutLocations().containsAll(selectedLocations)) {
                                    lockout.getLocationListToAllow().setName(changedListName);
                                } else if (lockout.getLocationListToAllow().getName().equals(deleteListName)) {
                                    lockout.getLocationListToAllow().setName("");
                                } else if (lockout.getLocationListToAllow().getName().equals(nameChangeOldListName)) {
                                    lockout.getLocationListToAllow().setName(changedListName);
                                }
                            }
                        }
                    }

                    ((EditLockoutActivity) context).restoreLockoutPeriods(new Gson().toJsonTree(lockoutPeriods).toString());
                }

                noLocationsSelected = selectedLocations.isEmpty();

                dismiss();
            }
        });

        // Dismisses without applying selectedLocations, so noLocationsSelected reflects the
        // original list.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noLocationsSelected = originalLocations.isEmpty();

                dismiss();
            }
        });

        // Toggles the map type when nothing is selected and removes the selected location when a
        // circle is selected; deselectCircle and refreshSelectedCircle switch its label to match.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Change map type
                if (selectedCircle == null) {
                    mapType = map.getMapType();

                    // Toggles between types 1 and 4 and keeps any other type as it is. The result
                    // is stored for the next time the dialog opens.
                    switch (map.getMapType()) {
                        case 1:
                            mapType = 4;
                            break;
                        case 4:
                            mapType = 1;
                            break;
                    }

                    map.setMapType(mapType);

                    editor.putInt("locationDialogMapType", mapType).apply();
                }
                // Remove selected location
                else {
                    if (canRemoveSelectedLocation()) {
                        // Removes by equals on center and radius, so selectedLocations must match
                        // the circles; the sync after each radius or drag edit keeps them matched.
                        // reloadCircles then clears the selection and redraws without this
                        // location.
                        selectedLocations.remove(new LockoutLocation(selectedCircle.getCenter(), (float) selectedCircle.getRadius()));

                        reloadCircles(true);

                        // The edited selection no longer matches a saved list, so the dropdown
                        // falls back to entry 0.
                        resetSpinnerSelection();
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // A transparent window, so only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Created now so that R.id.map is in its content when the map fragment is added to it.
        dialog.create();

        return dialog;
    }

    /**
     * Quartic curve giving finer steps at small radii: radius = 5e-6 * progress^4 + 3 metres.
     * Examples: 0 gives 3 m, 50 gives 34.25 m and 200 gives 8003 m.
     */
    private float getRadiusFromProgress(int progress) {
        Utils.logDebug(TAG, "getRadiusFromProgress(" + progress + ")");
        float rad = (float) ((5e-6f * Math.pow(progress, 4)) + 3);
        Utils.logDebug(TAG, "radius: " + rad);
        return rad;
    }

    /**
     * Inverse of getRadiusFromProgress, truncated toward zero by the int cast. Example: 30 m gives
     * (27 / 5e-6)^0.25, about 48.2, so 48. A radius under 3 m makes the base negative, pow returns
     * NaN, and the cast yields 0.
     */
    private int getProgressFromRadius(float radius) {
        Utils.logDebug(TAG, "getProgressFromRadius(" + radius + ")");

        int progress = (int) (Math.pow((radius - 3) / 5e-6f, 0.25));
        Utils.logDebug(TAG, "progress: " + progress);
        return progress;
    }

    /**
     * Shows entry 0 without filtering and marks no named list as selected; selectedLocations is
     * left unchanged.
     */
    public void resetSpinnerSelection() {
        listDropdown.setText((CharSequence) spinnerItems.get(0), false);
        selectedListIndex = 0;
    }

    /**
     * Snapshot of the circles as LockoutLocations, used to test a pending change with
     * isChangeBlocked before selectedLocations is synced.
     */
    final List toLockoutLocations(List<Circle> circles) {
        List list = new ArrayList();
        for (Circle circle : circles) {
            list.add(new LockoutLocation(circle.getCenter(), (float) circle.getRadius()));
        }
        return list;
    }

    /**
     * Rebuilds selectedLocations from the circles in order, which keeps index i aligned with
     * circles and markers. Runs when radius and drag edits end.
     */
    final void syncLocationsFromCircles() {
        selectedLocations.clear();
        for (Object circle : circles) {
            selectedLocations.add(new LockoutLocation(((Circle) circle).getCenter(), (float) ((Circle) circle).getRadius()));
        }
    }

    /**
     * Fits the camera to each circle's north, east, south and west edge points, or to the current
     * location when there are no circles. Does nothing if neither exists.
     */
    final void animateCameraToLocations() {
        Utils.logDebug(TAG, "animateCameraToLockoutLocationsOrCurrentLocation()");

        if (!circles.isEmpty() || currentLocation != null) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            if (circles.isEmpty()) {
                bounds.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            } else {
                // Framing circles counts as a manual move, so later location fixes won't pull the
                // camera away from them.
                cameraMovedManually = true;
                for (Object circle : circles) {
                    Circle circle1 = (Circle) circle;
                    LatLng center = circle1.getCenter();
                    double radius = circle1.getRadius();

                    LatLng north = getDestinationLatLng(center, 0, radius);
                    if (north != null) {
                        bounds.include(north);
                    }

                    LatLng east = getDestinationLatLng(center, 90, radius);
                    if (east != null) {
                        bounds.include(east);
                    }

                    LatLng south = getDestinationLatLng(center, 180, radius);
                    if (south != null) {
                        bounds.include(south);
                    }

                    LatLng west = getDestinationLatLng(center, 270, radius);
                    if (west != null) {
                        bounds.include(west);
                    }
                }
            }

            // Padding is 80 dp unless that reaches half the map's width or height; then a third of
            // the smaller side is used. Example: a 600 x 300 px view with 200 px padding gives
            // min(200, 100) = 100. Without a view the padding is 5 px.
            View mapView = mapFragment.getView();
            int padding;
            if (mapView != null) {
                int sw = mapView.getWidth();
                int sh = mapView.getHeight();

                padding = Utils.dpToPx(80);
                if (padding >= (sw / 2) || padding >= (sh / 2)) {
                    padding = Math.min(sw / 3, sh / 3);
                }
            } else {
                padding = 5;
            }

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), padding);
            // The camera jumps first and then animates with the same update. The zoom cap of 18
            // keeps a single point or a tiny circle from zooming in as far as it can, and both
            // animation callbacks lift the cap again.
            map.moveCamera(cu);
            map.setMaxZoomPreference(18);

            map.animateCamera(cu, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    Utils.logDebug(TAG, "animateCamera onCancel");
                    map.setMaxZoomPreference(map.getMaxZoomLevel());
                }

                @Override
                public void onFinish() {
                    Utils.logDebug(TAG, "animateCamera onFinish");
                    map.setMaxZoomPreference(map.getMaxZoomLevel());
                }
            });
        } else {
            Utils.logDebug(TAG, "Could not animate to locations due to no circles and no current location");
        }
    }

    /**
     * Requires currentLocation and map to be set. Zooms to at least 18 but keeps a closer zoom: at
     * 19.5 it stays at 19.5, and at 12 it goes to 18.
     */
    final void moveCameraToCurrentLocation(boolean animated) {
        float zoom = 18;
        float currentZoom = map.getCameraPosition().zoom;
        if (currentZoom >= zoom) {
            zoom = currentZoom;
        }

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), zoom);
        if (animated) {
            map.animateCamera(cu, null);
        } else {
            map.moveCamera(cu);
        }
    }

    /**
     * Stores the fix and, once the map has activated the location source, passes it to the
     * my-location layer; the camera follows only while cameraMovedManually is false. Before
     * activation the fix is only stored, and LocationSourceListener.activate hands it over later.
     */
    private void updateCurrentLocation(Location location) {
        Utils.logDebug(TAG, "updateCurrentLocation()");
        currentLocation = location;
        if (locationListener != null && currentLocation != null) {
            locationListener.onLocationChanged(location);

            if (!cameraMovedManually) {
                Utils.logDebug(TAG, "Moving map to fresh location");
                moveCameraToCurrentLocation(true);
            }
        }
    }

    /**
     * Skips null input and any fix equal, as a SimpleLocation, to the current one, so repeated
     * copies of the same fix don't move the camera again.
     */
    public void updateCurrentLocationFromSimple(SimpleLocation currentSimpleLocation) {
        Utils.logDebug(TAG, "updateCurrentLocationFromSimpleLocationIfNecessary()");

        SimpleLocation oldSimpleLocation = null;
        if (currentLocation != null) {
            oldSimpleLocation = new SimpleLocation(currentLocation);
        }

        if (currentSimpleLocation != null && (oldSimpleLocation == null || !oldSimpleLocation.equals(currentSimpleLocation))) {
            updateCurrentLocation(currentSimpleLocation.toLocation());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.logDebug(TAG, "onStart()");

        // Use the latest saved location right away
        SimpleLocation latestPrefsLocation = (SimpleLocation) new Gson().fromJson(preferences.getString("latestLocation", ""), new TypeToken<SimpleLocation>() {
        }.getType());
        // Gson returns null for an empty stored value, and updateCurrentLocationFromSimple ignores
        // null.
        updateCurrentLocationFromSimple(latestPrefsLocation);

        // Added here and removed in onStop, so fixes only arrive while the dialog is started.
        locationFinder.addListener(betterLocationListener);
        // Starts a new search whose results arrive through betterLocationListener.
        findLocation();
    }

    @Override
    public void onStop() {
        Utils.logDebug(TAG, "onStop");
        locationFinder.removeListener(getActivity().getApplicationContext(), betterLocationListener);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Utils.logDebug(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Utils.logDebug(TAG, "onCancel");

        // Cancelling keeps the original list, in the same way as the Clear button.
        noLocationsSelected = originalLocations.isEmpty();
    }
}
