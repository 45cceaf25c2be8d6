// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code. There is no media engine: the figures are those of
// the simulated audio stream.
package org.linphone.core;

public class LinphoneCallStats {
    // 50 packets a second, each with 40 bytes of IPv4, UDP and RTP headers.
    private static final float HEADERS_KBITS = 50 * 40 * 8 / 1000f;

    private final LinphoneCall mCall;

    LinphoneCallStats(LinphoneCall call) {
        mCall = call;
    }

    /**
     * kbit/s received: the codec's rate (64, or 8 with low bandwidth) plus the headers while the
     * streams run, 0 while the call is paused or not connected.
     */
    public float getDownloadBandwidth() {
        if (mCall.getState() != LinphoneCall.State.StreamsRunning) {
            return 0f;
        }
        return (mCall.getCurrentParams().isLowBandwidthEnabled() ? 8f : 64f) + HEADERS_KBITS;
    }
}
