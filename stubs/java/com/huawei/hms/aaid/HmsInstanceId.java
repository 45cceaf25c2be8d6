// Stand-in for HMS's HmsInstanceId (Huawei HMS is not served). It behaves as on a device without
// HMS Core: no push token can be had, so getToken fails with ApiException.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS Core is not available, no token for app " + appId + " scope " + scope);
    }
}
