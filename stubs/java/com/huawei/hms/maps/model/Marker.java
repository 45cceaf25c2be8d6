// Stand-in for HMS Map Kit's Marker (Huawei HMS is not served): a marker placed by HuaweiMap.addMarker.
package com.huawei.hms.maps.model;

public class Marker {
    private final LatLng mPosition;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
