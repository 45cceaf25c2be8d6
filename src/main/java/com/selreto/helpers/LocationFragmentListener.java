package com.selreto.helpers;

/**
 * Implemented by the activity hosting ShareLocationFragment or ShareLocationFragmentHMS. The Google
 * fragment passes its point as the first argument and null as the second; the HMS fragment does
 * the reverse.
 */
public interface LocationFragmentListener {
    void onLocationShared(com.google.android.gms.maps.model.LatLng location,
                          com.huawei.hms.maps.model.LatLng locationHms);
    void onLocationError(String errorMessage);
}
