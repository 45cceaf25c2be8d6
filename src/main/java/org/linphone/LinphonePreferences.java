package org.linphone;

import android.content.Context;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LpConfig;

import timber.log.Timber;

/**
 * The app's settings and accounts, read from and written to the core's config: the running core's
 * config, or the same file on disk when no core runs (which needs a context first). Account N is
 * the [proxy_N] section (reg_identity=sip:user@domain) with its [auth_info_N] credentials; the
 * app's own flags and the provisioned values live in [app]; the provisioning URL in [misc].
 */
public class LinphonePreferences {
    private static final String TAG = "LinphonePreferences";

    private static LinphonePreferences sInstance;

    private volatile Context mContext;

    private LinphonePreferences() {
    }

    public static synchronized LinphonePreferences instance() {
        if (sInstance == null) {
            sInstance = new LinphonePreferences();
        }
        return sInstance;
    }

    public void setContext(Context c) {
        if (c != null) {
            mContext = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    /** The running core's config, else the config file on disk; null with neither a core nor a context. */
    public LpConfig getConfig() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            return lc.getConfig();
        }
        Context context = mContext;
        if (context == null) {
            return null;
        }
        return LinphoneCoreFactory.instance().createLpConfig(LinphoneManager.getConfigFile(context));
    }

    private String getString(String section, String key, String defaultValue) {
        LpConfig config = getConfig();
        return config != null ? config.getString(section, key, defaultValue) : defaultValue;
    }

    private boolean getBool(String section, String key, boolean defaultValue) {
        LpConfig config = getConfig();
        return config != null ? config.getBool(section, key, defaultValue) : defaultValue;
    }

    private int getInt(String section, String key, int defaultValue) {
        LpConfig config = getConfig();
        return config != null ? config.getInt(section, key, defaultValue) : defaultValue;
    }

    private void setString(String section, String key, String value) {
        LpConfig config = getConfig();
        if (config == null) {
            Timber.tag(TAG).e("No config to write [%s] %s", section, key);
            return;
        }
        config.setString(section, key, value);
    }

    private void setBool(String section, String key, boolean value) {
        LpConfig config = getConfig();
        if (config == null) {
            Timber.tag(TAG).e("No config to write [%s] %s", section, key);
            return;
        }
        config.setBool(section, key, value);
    }

    /** The core applies the file at this URI when it next starts, then reports configuringStatus. */
    public void setRemoteProvisioningUrl(String url) {
        setString("misc", "config-uri", url);
    }

    // ---------------------------------------------------------------- first launch

    public void firstLaunchSuccessful() {
        setBool("app", "first_launch", false);
    }

    public boolean isFirstLaunch() {
        return getBool("app", "first_launch", true);
    }

    public void firstRemoteProvisioningSuccessful() {
        setBool("app", "first_remote_provisioning", false);
    }

    public boolean isFirstRemoteProvisioning() {
        return getBool("app", "first_remote_provisioning", true);
    }

    // ---------------------------------------------------------------- accounts

    public int getAccountCount() {
        int count = 0;
        while (getString("proxy_" + count, "reg_identity", null) != null) {
            count++;
        }
        return count;
    }

    public int getDefaultAccountIndex() {
        return getInt("sip", "default_proxy", 0);
    }

    private LinphoneAddress getAccountIdentity(int n) {
        String identity = getString("proxy_" + n, "reg_identity", null);
        if (identity == null) {
            return null;
        }
        try {
            return LinphoneCoreFactory.instance().createLinphoneAddress(identity);
        } catch (LinphoneCoreException e) {
            Timber.tag(TAG).e(e, "Bad identity for account %d", n);
            return null;
        }
    }

    /** The user part of account n, or null when there is no such account. */
    public String getAccountUsername(int n) {
        LinphoneAddress identity = getAccountIdentity(n);
        return identity != null ? identity.getUserName() : null;
    }

    /** The domain of account n, or null when there is no such account. */
    public String getAccountDomain(int n) {
        LinphoneAddress identity = getAccountIdentity(n);
        return identity != null ? identity.getDomain() : null;
    }

    public void setAccountPassword(int n, String password) {
        setString("auth_info_" + n, "passwd", password);
    }

    /** The strong password delivered by the provisioning, or null. */
    public String getStrongPassword() {
        return getString("app", "strong_password", null);
    }

    /** Keeps the push token and registers again with it when it changed. */
    public void setPushNotificationRegistrationID(String regId) {
        String current = getString("app", "push_notification_regid", null);
        setString("app", "push_notification_regid", regId);
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null && regId != null && !regId.equals(current)) {
            lc.refreshRegisters();
        }
    }

    // ---------------------------------------------------------------- app lock, overlay

    public boolean isAppLocked() {
        return getBool("app", "app_locked", false);
    }

    public void setAppLocked(boolean locked) {
        setBool("app", "app_locked", locked);
    }

    /** Whether the call overlay is shown outside the call screens ([app] display_overlay). */
    public boolean isOverlayEnabled() {
        return getBool("app", "display_overlay", false);
    }

    // ---------------------------------------------------------------- versions (MMmmmppp)

    /** The oldest app version the server still accepts; 0 when not provisioned. */
    public int getCurrentCompatibilityVersion() {
        return getInt("app", "current_compatibility_version", 0);
    }

    /** The newest app version available; 0 when not provisioned. */
    public int getHighestCompatibilityVersion() {
        return getInt("app", "highest_compatibility_version", 0);
    }
}
