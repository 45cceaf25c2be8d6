/*
 * Lets the user choose a location on a Huawei map, either the device's last-known position or a
 * tapped pin, and passes it to the host activity. The host, taken as the listener in onAttach,
 * must implement LocationFragmentListener. onCreateView wires the buttons and requests the map,
 * and onMapReady installs the tap handler and moves the camera to the device. The selection
 * buttons exclude each other through a SELECTED tag, which the send button reads to choose the
 * coordinate.
 */
package com.selreto.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.selreto.helpers.LocationFragmentListener;

import org.linphone.R;

public class ShareLocationFragmentHMS extends Fragment implements OnMapReadyCallback {

    /**
     * Assigned in onMapReady and null before it, so each use checks it.
     */
    private HuaweiMap mMap;
    private Context activityContext;

    private FloatingActionButton currentLocationButton;
    private FloatingActionButton pinLocationButton;
    private FloatingActionButton sendLocationButton;

    private LocationFragmentListener locationListener;

    // The entry point to the Fused Location Provider.
    private FusedLocationProviderClient mFusedLocationProviderClient;
    // The HuaweiMap's current selected pin location. Null if not set
    private Marker mPin;
    // The geographical location where the device is currently located.
    // That is, the last-known location retrieved by the Fused Location Provider.
    private Location mLastKnownLocation;

    private SupportMapFragment mapFragment;

    /**
     * A button counts as selected when its tag equals the boxed Integer 1. An untagged button
     * yields null and skips the comparison.
     */
    private static final int SELECTED = 1;

    /**
     * Only when checkGps passes does this deselect the pin, start the location lookup, clear the
     * map's marker and mPin, and mark my-location active.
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
     * Tints the pin button only if a marker exists; otherwise it shows a toast. Map taps call this
     * through performClick.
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
     * The device branch wins when both conditions could hold, but needs the lookup to have
     * finished. The coordinate goes in the second argument of onLocationShared, and the first is
     * null.
     */
    private View.OnClickListener onSendSelectedLocation = view -> {
       if (mLastKnownLocation != null && currentLocationButton.getTag() != null
                && currentLocationButton.getTag().equals(SELECTED)) {
            LatLng lastLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
            locationListener.onLocationShared(null, lastLocation);
        } else if (mPin != null && pinLocationButton.getTag() != null && pinLocationButton.getTag().equals(SELECTED)) {
            LatLng selectedLocation = mPin.getPosition();
            locationListener.onLocationShared(null, selectedLocation);
        } else {
            Toast.makeText(activityContext, R.string.no_selection_message, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Each tap clears the map, so at most one marker exists. The new draggable marker is stored
     * and then selected.
     */
    private HuaweiMap.OnMapClickListener onMapClickListener = lng -> {
        if (mMap != null) {
            mMap.clear();
            MarkerOptions options = new MarkerOptions().position(lng).draggable(true);
            mPin = mMap.addMarker(options);
            pinLocationButton.performClick();
        }
    };

    private String mPermissionError;
    private LocationManager manager;
    public ShareLocationFragmentHMS() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the hms layout and ids. The map fragment must be a child declared in that layout.
        View root = inflater.inflate(R.layout.chat_location_fragment_hms, container, false);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment_hms);
        sendLocationButton = root.findViewById(R.id.send_location_hms);
        pinLocationButton = root.findViewById(R.id.pinned_location_hms);
        currentLocationButton = root.findViewById(R.id.my_location_hms);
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
    public void onMapReady(final HuaweiMap map) {
        try {
            mMap = map;
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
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
     * Fetches the cached last location. On success it stores the result and moves the camera,
     * without animation, at zoom 16. A null result or a failed task shows a wait-for-GPS toast.
     * The completion listener is tied to the activity.
     */
    private void showDeviceLocation() {
        try {
            if (checkGps()) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener((Activity) activityContext, task -> {
                    if (task.isSuccessful()) {
                        mLastKnownLocation = task.getResult();
                        if (mLastKnownLocation != null) {
                            if (mMap != null) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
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
     * Only reports whether the GPS provider is on, re-enabling the button when it is. When GPS is
     * off, it shows no prompt and leaves the button's state unchanged.
     */
    private boolean checkGps() {
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            currentLocationButton.setEnabled(true);
            return true;
        } else {
            return false;
        }
    }
}
