// Stand-in for HMS Push Kit's SendException (Huawei HMS is not served).
package com.huawei.hms.push;

public class SendException extends Exception {
    private final int mErrorCode;

    public SendException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
