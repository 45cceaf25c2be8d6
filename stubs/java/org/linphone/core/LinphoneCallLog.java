// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// One call log entry; the core keeps them in files/linphone-log-history.db, one tab-separated
// line each: callId, direction, status, from, to, start time (ms), duration (s).
package org.linphone.core;

import java.text.DateFormat;
import java.util.Date;

public class LinphoneCallLog {
    public enum CallStatus {
        Success,
        Aborted,
        Missed,
        Declined,
        EarlyAborted
    }

    private final String mCallId;
    private final CallDirection mDirection;
    private final CallStatus mStatus;
    private final LinphoneAddress mFrom;
    private final LinphoneAddress mTo;
    private final long mTimestamp;
    private final int mDuration;

    LinphoneCallLog(String callId, CallDirection direction, CallStatus status, LinphoneAddress from, LinphoneAddress to, long timestamp, int duration) {
        mCallId = callId;
        mDirection = direction;
        mStatus = status;
        mFrom = from;
        mTo = to;
        mTimestamp = timestamp;
        mDuration = duration;
    }

    String toLine() {
        return mCallId + "\t" + mDirection + "\t" + mStatus + "\t" + mFrom.asStringUriOnly() + "\t"
                + mTo.asStringUriOnly() + "\t" + mTimestamp + "\t" + mDuration;
    }

    static LinphoneCallLog fromLine(String line) throws Exception {
        String[] f = line.split("\t");
        return new LinphoneCallLog(f[0], CallDirection.valueOf(f[1]), CallStatus.valueOf(f[2]),
                LinphoneAddress.parse(f[3], null), LinphoneAddress.parse(f[4], null),
                Long.parseLong(f[5]), Integer.parseInt(f[6]));
    }

    public CallStatus getStatus() {
        return mStatus;
    }

    public CallDirection getDirection() {
        return mDirection;
    }

    /** Start time in milliseconds since the epoch. */
    public long getTimestamp() {
        return mTimestamp;
    }

    public LinphoneAddress getFrom() {
        return mFrom;
    }

    public LinphoneAddress getTo() {
        return mTo;
    }

    public String getCallId() {
        return mCallId;
    }

    /** Seconds. */
    public int getCallDuration() {
        return mDuration;
    }

    public boolean wasConference() {
        return false;
    }

    public String getStartDate() {
        return DateFormat.getDateTimeInstance().format(new Date(mTimestamp));
    }
}
