// Stand-in for HMS Map Kit's CameraUpdateFactory (Huawei HMS is not served).
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }
}
