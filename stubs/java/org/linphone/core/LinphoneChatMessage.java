// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// A SIP chat message. getTime() is in milliseconds.
package org.linphone.core;

import java.util.concurrent.atomic.AtomicInteger;

public class LinphoneChatMessage {
    public enum State {
        Idle,
        InProgress,
        Delivered,
        NotDelivered,
        DeliveredToUser,
        Displayed
    }

    private static final AtomicInteger sNextStorageId = new AtomicInteger(1);

    private final int mStorageId = sNextStorageId.getAndIncrement();
    private final String mText;
    private final LinphoneAddress mFrom;
    private final LinphoneAddress mTo;
    private final boolean mOutgoing;
    private final long mTime = System.currentTimeMillis();
    private State mState = State.Idle;
    private String mAppData;

    LinphoneChatMessage(String text, LinphoneAddress from, LinphoneAddress to, boolean outgoing) {
        mText = text;
        mFrom = from;
        mTo = to;
        mOutgoing = outgoing;
    }

    synchronized void setState(State state) {
        mState = state;
    }

    public String getText() {
        return mText;
    }

    public long getTime() {
        return mTime;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public LinphoneAddress getPeerAddress() {
        return mOutgoing ? mTo : mFrom;
    }

    public LinphoneAddress getFrom() {
        return mFrom;
    }

    public LinphoneAddress getTo() {
        return mTo;
    }

    public String getAppData() {
        return mAppData;
    }

    public void setAppData(String appData) {
        mAppData = appData;
    }

    public int getStorageId() {
        return mStorageId;
    }

    public synchronized State getStatus() {
        return mState;
    }

    /** There is no SIP server to carry the message, so sending completes at once. */
    public synchronized void reSend() {
        mState = State.Delivered;
    }

    public boolean isSecured() {
        return true;
    }
}
