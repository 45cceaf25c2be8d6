// Stand-in for HMS Map Kit's UiSettings (Huawei HMS is not served); the stand-in map shows no controls.
package com.huawei.hms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
