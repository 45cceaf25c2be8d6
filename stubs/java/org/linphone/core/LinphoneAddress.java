// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// An address is a user and a domain; every string form is exactly "sip:user@domain" (no display
// name, no port, no parameters).
package org.linphone.core;

import java.util.Locale;
import java.util.regex.Pattern;

public class LinphoneAddress {
    private static final Pattern USER = Pattern.compile("[A-Za-z0-9._+*#-]+");
    private static final Pattern DOMAIN = Pattern.compile("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*");

    private final String mUserName;
    private final String mDomain;

    private LinphoneAddress(String userName, String domain) {
        mUserName = userName;
        mDomain = domain;
    }

    /**
     * Accepts "sip:user@domain" (also sips:, with an optional port or ";params", which are
     * dropped), "user@host", and dial-pad text without '@' (whitespace removed), which gets
     * defaultDomain. Anything else throws.
     */
    static LinphoneAddress parse(String text, String defaultDomain) throws LinphoneCoreException {
        if (text == null) {
            throw new LinphoneCoreException("No address");
        }
        String s = text.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("sip:")) {
            s = s.substring(4);
        } else if (lower.startsWith("sips:")) {
            s = s.substring(5);
        }
        int semicolon = s.indexOf(';');
        if (semicolon >= 0) {
            s = s.substring(0, semicolon);
        }

        String user;
        String domain;
        int at = s.indexOf('@');
        if (at >= 0) {
            if (s.indexOf('@', at + 1) >= 0) {
                throw new LinphoneCoreException("Invalid address: " + text);
            }
            user = s.substring(0, at);
            domain = s.substring(at + 1);
            int colon = domain.indexOf(':');
            if (colon >= 0) {
                String port = domain.substring(colon + 1);
                if (!port.matches("[0-9]{1,5}")) {
                    throw new LinphoneCoreException("Invalid address: " + text);
                }
                domain = domain.substring(0, colon);
            }
        } else {
            user = s.replaceAll("\\s", "");
            domain = defaultDomain;
            if (domain == null || domain.isEmpty()) {
                throw new LinphoneCoreException("No domain to complete address: " + text);
            }
        }

        if (!USER.matcher(user).matches() || !DOMAIN.matcher(domain).matches()) {
            throw new LinphoneCoreException("Invalid address: " + text);
        }
        return new LinphoneAddress(user, domain.toLowerCase(Locale.ROOT));
    }

    public String getUserName() {
        return mUserName;
    }

    public String getDomain() {
        return mDomain;
    }

    public String asString() {
        return asStringUriOnly();
    }

    public String asStringUriOnly() {
        return "sip:" + mUserName + "@" + mDomain;
    }

    @Override
    public String toString() {
        return asStringUriOnly();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LinphoneAddress && asStringUriOnly().equals(((LinphoneAddress) o).asStringUriOnly());
    }

    @Override
    public int hashCode() {
        return asStringUriOnly().hashCode();
    }
}
