// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
package org.linphone.core;

public class ErrorInfo {
    private final Reason mReason;
    private final int mProtocolCode;
    private final String mDetails;

    ErrorInfo(Reason reason, int protocolCode, String details) {
        mReason = reason;
        mProtocolCode = protocolCode;
        mDetails = details;
    }

    public Reason getReason() {
        return mReason;
    }

    public int getProtocolCode() {
        return mProtocolCode;
    }

    public String getDetails() {
        return mDetails;
    }
}
