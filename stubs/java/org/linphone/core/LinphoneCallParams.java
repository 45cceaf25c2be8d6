// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
package org.linphone.core;

public class LinphoneCallParams {
    private final LinphoneCore.MediaEncryption mMediaEncryption;
    private boolean mVideoEnabled;
    private boolean mLowBandwidth;

    LinphoneCallParams(LinphoneCore.MediaEncryption mediaEncryption, boolean videoEnabled, boolean lowBandwidth) {
        mMediaEncryption = mediaEncryption;
        mVideoEnabled = videoEnabled;
        mLowBandwidth = lowBandwidth;
    }

    LinphoneCallParams copy() {
        return new LinphoneCallParams(mMediaEncryption, mVideoEnabled, mLowBandwidth);
    }

    public LinphoneCore.MediaEncryption getMediaEncryption() {
        return mMediaEncryption;
    }

    public boolean getVideoEnabled() {
        return mVideoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enabled) {
        mLowBandwidth = enabled;
    }

    public boolean isLowBandwidthEnabled() {
        return mLowBandwidth;
    }
}
