// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code. There is no media engine, so every figure is zero.
package org.linphone.core;

public class LinphoneCallStats {
    public float getDownloadBandwidth() {
        return 0f;
    }
}
