// Stand-in for HMS Map Kit's HuaweiMap (Huawei HMS is not served). It draws nothing and receives no
// taps; markers keep their position, and the my-location layer asks for the location permission.
package com.huawei.hms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

public class HuaweiMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();

    HuaweiMap(Context context) {
        mContext = context;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location layer needs a location permission");
        }
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setMapType(int type) {
    }

    public void moveCamera(CameraUpdate update) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void clear() {
    }
}
