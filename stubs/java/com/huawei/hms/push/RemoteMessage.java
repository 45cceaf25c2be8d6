// Stand-in for HMS Push Kit's RemoteMessage (Huawei HMS is not served): a received push, its data
// payload (a JSON text) and the time it was sent.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String mData;
    private final long mSentTime;

    public RemoteMessage(String data, long sentTime) {
        mData = data;
        mSentTime = sentTime;
    }

    public String getData() {
        return mData;
    }

    public long getSentTime() {
        return mSentTime;
    }
}
