// Stand-in for HMS Location Kit's FusedLocationProviderClient (Huawei HMS is not served). Without
// HMS Core there is no location service, so every request reports failure.
package com.huawei.hms.location;

import android.location.Location;

import com.huawei.hmf.tasks.Task;

public class FusedLocationProviderClient {

    FusedLocationProviderClient() {
    }

    public Task<Location> getLastLocation() {
        return new Task<>(false, null);
    }
}
