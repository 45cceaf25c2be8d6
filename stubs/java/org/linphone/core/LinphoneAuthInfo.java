// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// A snapshot of one [auth_info_N] section of the config.
package org.linphone.core;

public class LinphoneAuthInfo {
    private final String mUsername;
    private final String mPassword;
    private final String mDomain;

    LinphoneAuthInfo(LpConfig config, String section) {
        mUsername = config.getString(section, "username", null);
        mPassword = config.getString(section, "passwd", null);
        mDomain = config.getString(section, "domain", null);
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getDomain() {
        return mDomain;
    }
}
