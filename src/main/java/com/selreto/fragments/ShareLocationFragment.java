/*
 * Lets the user pick a location on a Google map and hands it to the host activity: either the
 * device's last-known position or a pin dropped by tapping the map. onAttach takes the host as the
 * listener. onCreateView wires three buttons and requests the map. onMapReady then installs the
 * tap handler and centres the camera on the device. The two selection buttons exclude each other
 * through a SELECTED tag and a tint, and the send button reads those tags to choose which
 * coordinate to pass on.
 */
package com.selreto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.LocationFragmentListener;

import org.linphone.R;

public class ShareLocationFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs, so each use checks it first.
     */
    private GoogleMap mMap;
    /**
     * Set in onAttach before onCreateView runs. showDeviceLocation casts it to Activity.
     */
    private Context activityContext;

    private FloatingActionButton currentLocationButton;
    private FloatingActionButton pinLocationButton;
    private FloatingActionButton sendLocationButton;

    private LocationFragmentListener locationListener;

    // The entry point to the Fused Location Provider.
    private FusedLocationProviderClient mFusedLocationProviderClient;
    // The map's current selected pin location. Null if not set
    private Marker mPin;
    // The geographical location where the device is currently located.
    // That is, the last-known location retrieved by the Fused Location Provider.
    private Location mLastKnownLocation;

    private SupportMapFragment mapFragment;

    /**
     * setTag stores a boxed Integer 1, and getTag().equals(SELECTED) boxes 1 again, so a selected
     * button compares equal. An untagged button returns null, and the null check short-circuits
     * before equals is called.
     */
    private static final int SELECTED = 1;

    /**
     * Acts only when GPS is on. It deselects the pin button, starts the asynchronous last-location
     * lookup, removes the pin marker and forgets mPin, then marks this button active. Because mPin
     * is cleared, the pin button shows the no-pin toast until the map is tapped again.
     */
    private View.OnClickListener onSelectMyLocation = view -> {
        if (checkGps()) {
            if (pinLocationButton.getTag() != null && pinLocationButton.getTag().equals(SELECTED)) {
                @SuppressWarnings("deprecation")
                final int inactive = activityContext.getResources().getColor(R.color.selreto_primary_light);
                pinLocationButton.setTag(null);
                pinLocationButton.setBackgroundTintList(ColorStateList.valueOf(inactive));
            }
            showDeviceLocation();
            // mMap is assigned only in onMapReady, so it is still null before the map is ready.
            if (mMap != null) {
                mMap.clear();
            }
            mPin = null;
            @SuppressWarnings("deprecation")
            final int active = activityContext.getResources().getColor(R.color.selreto_accent);
            currentLocationButton.setTag(SELECTED);
            currentLocationButton.setBackgroundTintList(ColorStateList.valueOf(active));
        }
    };

    /**
     * Map taps reach this handler through performClick right after placing a marker, so mPin is
     * set at that point.
     */
    private View.OnClickListener onSelectPinLocation = view -> {
        if (mPin != null) {
            if (currentLocationButton.getTag() != null && currentLocationButton.getTag().equals(SELECTED)) {
                @SuppressWarnings("deprecation")
                final int inactive = activityContext.getResources().getColor(R.color.selreto_primary_light);
                currentLocationButton.setTag(null);
                currentLocationButton.setBackgroundTintList(ColorStateList.valueOf(inactive));
            }
            @SuppressWarnings("deprecation")
            final int active = activityContext.getResources().getColor(R.color.selreto_accent);
            pinLocationButton.setTag(SELECTED);
            pinLocationButton.setBackgroundTintList(ColorStateList.valueOf(active));
        } else {
            Toast.makeText(activityContext, R.string.no_pin_added_message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The device branch is tried first but also needs mLastKnownLocation. If the lookup has not
     * finished while my-location is selected, mPin is already null, so the toast appears. The
     * coordinate goes in the first argument and the second is null.
     */
    private View.OnClickListener onSendSelectedLocation = view -> {
       if (mLastKnownLocation != null && currentLocationButton.getTag() != null
                && currentLocationButton.getTag().equals(SELECTED)) {
            LatLng lastLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
            locationListener.onLocationShared(lastLocation, null);
        } else if (mPin != null && pinLocationButton.getTag() != null && pinLocationButton.getTag().equals(SELECTED)) {
            // The marker is draggable, so its position is read at send time rather than where it
            // was dropped.
            LatLng selectedLocation = mPin.getPosition();
            locationListener.onLocationShared(selectedLocation, null);
        } else {
            Toast.makeText(activityContext, R.string.no_selection_message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Each tap replaces any earlier pin by clearing the map before adding the new marker.
     */
    private GoogleMap.OnMapClickListener onMapClickListener = lng -> {
        if (mMap != null) {
            mMap.clear();
            MarkerOptions options = new MarkerOptions().position(lng).draggable(true);
            mPin = mMap.addMarker(options);
            pinLocationButton.performClick();
        }
    };

    private String mPermissionError;
    private LocationManager manager;
    public ShareLocationFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chat_location_fragment, container, false);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
        sendLocationButton = root.findViewById(R.id.send_location);
        pinLocationButton = root.findViewById(R.id.pinned_location);
        currentLocationButton = root.findViewById(R.id.my_location);
        currentLocationButton.setOnClickListener(onSelectMyLocation);
        pinLocationButton.setOnClickListener(onSelectPinLocation);
        sendLocationButton.setOnClickListener(onSendSelectedLocation);
        manager = (LocationManager) activityContext.getSystemService(Context.LOCATION_SERVICE);
        mapFragment.getMapAsync(this);
        // Construct a FusedLocationProviderClient.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activityContext);
        mPermissionError = activityContext.getString(R.string.permission_not_granted);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        try {
            mMap = googleMap;
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setMyLocationEnabled(true);
            mMap.setOnMapClickListener(onMapClickListener);
            showDeviceLocation();
        } catch(SecurityException e)  {
            FirebaseCrashlytics.getInstance().recordException(e);
            locationListener.onLocationError(mPermissionError);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            locationListener.onLocationError(e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            locationListener = (LocationFragmentListener) context;
            activityContext = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LocationFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            currentLocationButton.setEnabled(true);
        } else {
            currentLocationButton.setEnabled(false);
        }
    }

    /**
     * Reads the fused provider's cached location and, on success, stores it and animates the
     * camera there at zoom 16. A null result means no fix is cached yet, and it, like a failed
     * task, only shows a wait-for-GPS toast.
     */
    private void showDeviceLocation() {
        try {
            if (checkGps()) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // The listener is scoped to the activity. If the context is not an Activity, the
                // cast throws inside the try and the generic catch reports the message.
                locationResult.addOnCompleteListener((Activity) activityContext, task -> {
                    if (task.isSuccessful()) {
                        mLastKnownLocation = task.getResult();
                        if (mLastKnownLocation != null) {
                            if (mMap != null) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(mLastKnownLocation.getLatitude(),
                                                mLastKnownLocation.getLongitude()), 16));
                            }
                        } else {
                            Toast.makeText(activityContext, R.string.please_wait_gps, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activityContext, R.string.please_wait_gps, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (SecurityException e)  {
            FirebaseCrashlytics.getInstance().recordException(e);
            locationListener.onLocationError(mPermissionError);
        } catch (Exception e) {
            locationListener.onLocationError(e.getMessage());
        }
    }

    /**
     * Returns true only when the GPS provider is on. Otherwise it shows a dialog offering the
     * location settings, where No disables the my-location button. It returns false immediately,
     * without waiting for the user's answer.
     */
    private boolean checkGps() {
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            currentLocationButton.setEnabled(true);
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle(R.string.enable_gps_title)
                    .setMessage(R.string.enable_gps_message)
                    .setPositiveButton(R.string.yes,
                            (dialog, i) -> startActivity(
                                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton(R.string.no, (dialog,i)-> {
                        currentLocationButton.setEnabled(false);
                        dialog.dismiss();
                    });

            builder.show();
            return false;
        }
    }
}
