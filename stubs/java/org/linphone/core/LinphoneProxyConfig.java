// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// One account, read from a [proxy_N] section (reg_identity=sip:user@domain).
package org.linphone.core;

public class LinphoneProxyConfig {
    private final String mIdentity;
    private final String mDomain;
    private LinphoneCore.RegistrationState mState = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(String identity, String domain) {
        mIdentity = identity;
        mDomain = domain;
    }

    String getIdentity() {
        return mIdentity;
    }

    void setState(LinphoneCore.RegistrationState state) {
        mState = state;
    }

    public String getDomain() {
        return mDomain;
    }

    public LinphoneCore.RegistrationState getState() {
        return mState;
    }
}
