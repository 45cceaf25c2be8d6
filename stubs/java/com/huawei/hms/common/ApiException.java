// Stand-in for HMS's ApiException (Huawei HMS is not served).
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
