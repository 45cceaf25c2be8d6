// Stand-in for HMS Map Kit's OnMapReadyCallback (Huawei HMS is not served).
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
