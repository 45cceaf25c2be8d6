// Stand-in for HMS Map Kit's MarkerOptions (Huawei HMS is not served). Only the position is kept:
// the stand-in map draws nothing.
package com.huawei.hms.maps.model;

public class MarkerOptions {
    LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
