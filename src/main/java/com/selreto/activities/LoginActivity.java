/*
 * Signs a user in to the SIP account for the fixed default domain, chooses one of two provisioning
 * paths, then opens the next screen. login() checks that Linphone is running and that TLSv1.2 is
 * available. It then reads the isFirstRegistration flag in the ntqPrefs preferences to start
 * either PreProvisioningTask with the typed password or RemoteProvisioningTask with a stored
 * value. On success, the task listeners purge the previous user's data if the username changed,
 * restart the Linphone core with new auth_info_0 credentials, and attach a core listener that
 * waits for remote configuration to finish. mUsername, mPassword, mDomain and
 * mPreProvisioningFailed carry state between these asynchronous callbacks, which end in
 * goToLauncher.
 */
package com.selreto.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.network.EnableStrongPasswordTask;
import com.selreto.network.PreProvisioningTask;
import com.selreto.network.RemoteProvisioningTask;
import com.selreto.qsm.ContactsCertificatesManager;
import com.selreto.services.MasterService;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The activity is its own TextWatcher for both input fields, so it can enable the login button
 * only when both fields hold text.
 */
public class LoginActivity extends AppCompatActivity implements TextWatcher {
    private AppCompatImageView mAvatar;
    private AppCompatEditText mUsernameField;
    private AppCompatEditText mPasswordField;
    private AppCompatTextView mDomainText;
    private AppCompatButton mLoginButton;
    private ProgressBar mProgressBar;
    private RelativeLayout mRootLayout;
    /**
     * Read once in onCreate and read again after provisioning restarts the core. login() refuses
     * to run while it is null.
     */
    private LinphoneCore mLinphoneCore;
    /**
     * Taken from a string resource in onCreate and never edited by the user. It is sent to every
     * provisioning task and used in the HA1 calculation.
     */
    private String mDomain;
    /**
     * Trimmed copies of the fields, captured when login() runs. The asynchronous listeners read
     * these values rather than the live fields, so later typing does not change an attempt already
     * in progress.
     */
    private String mUsername, mPassword;
    private KeyguardManager mKeyguardManager;
    /**
     * Request code passed to requestPermissions. This class does not override a permission-result
     * callback, so the code is not checked here.
     */
    private static final int PERMISSION_READ_PHONE_STATE = 100;
    private TextView mForgotPassword;

    /**
     * Set to true only when pre-provisioning reports an error, and reset to false when
     * pre-provisioning starts. mProvisioningListener uses it to decide whether to store the typed
     * password or the strong or saved one.
     */
    private boolean mPreProvisioningFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // FLAG_SECURE makes Android treat the window as secure, which blocks screenshots and
        // display on non-secure screens while credentials are visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        mAvatar = findViewById(R.id.login_avatar);
        mUsernameField = findViewById(R.id.login_activity_username);
        mPasswordField = findViewById(R.id.login_activity_password);
        mDomainText = findViewById(R.id.login_activity_domain);
        mLoginButton = findViewById(R.id.login_button);
        mProgressBar = findViewById(R.id.login_activity_progress);
        mRootLayout = findViewById(R.id.login_activity_root);
        mForgotPassword = findViewById(R.id.forgot_password);

        mDomain = getString(R.string.default_domain);
        mDomainText.setText(mDomain);

        mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // May be null if the Linphone manager is not yet created or is destroyed. login() then
        // shows linphone_not_ready instead of starting a task.
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        mUsernameField.addTextChangedListener(this);
        mPasswordField.addTextChangedListener(this);
        // Disabled at start because both fields begin empty; onTextChanged changes this state
        // afterwards.
        mLoginButton.setEnabled(false);
        mLoginButton.setOnClickListener((v) -> login());
        mForgotPassword.setOnClickListener((v) -> startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class)));

        // The default is true, so on a fresh install or with no saved flag the hint shows the
        // password-reset text.
        if (getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).getBoolean("isFirstRegistration", true)){
            mPasswordField.setHint(getString(R.string.password_reset_hint));
        }

        // Request permission to read phone state
        if (getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_PHONE_STATE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only input counts as empty, which matches the trimming in login(). For
        // example, username "bob" with password "   " keeps the button disabled.
        mLoginButton.setEnabled(!(mUsernameField.getText().toString().trim().isEmpty() || mPasswordField.getText().toString().trim().isEmpty()));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added on every start and removed on every stop, so a configuring status
        // that arrives while the activity is stopped does not reach mCoreListener.
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore != null) {
            linphoneCore.addListener(mCoreListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore != null) {
            linphoneCore.removeListener(mCoreListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Only mPreProvCoreListener is removed here. It is added after pre-provisioning succeeds
        // and stays attached across stop and start until the activity is destroyed.
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore != null) {
            linphoneCore.removeListener(mPreProvCoreListener);
        }
        super.onDestroy();
    }

    private void login(){
        // Checks the core captured in onCreate or after a restart, not a fresh lookup, so a core
        // created later is not seen until provisioning updates mCoreListener.
        if (!LinphoneManager.isInstanciated() || mLinphoneCore == null){
            mDomainText.setText(R.string.linphone_not_ready);
            return;
        }

        mUsername = mUsernameField.getText().toString().trim();
        mPassword = mPasswordField.getText().toString().trim();
        mDomainText.setText(R.string.login_in_progress);

        try {
            SSLContext sslContext=SSLContext.getDefault();
            SSLParameters sslParams=sslContext.getDefaultSSLParameters();
            // Provisioning runs only if the platform's default SSLContext offers TLSv1.2.
            // Otherwise the status text reports it and nothing is sent.
            if (!Arrays.asList(sslParams.getProtocols()).contains("TLSv1.2")) {
                mDomainText.setText(R.string.protocol_not_found);
                return;
            }

            SharedPreferences sharedPreferences = getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = sharedPreferences.edit();

            // Forces the first-registration path when no previous user is recorded or the username
            // differs from it. A matching username leaves the stored flag unchanged. apply()
            // updates the in-memory preferences at once, so the read on the next branch sees the
            // new value.
            if (sharedPreferences.contains("previousUser")) {
                if (!sharedPreferences.getString("previousUser", "").equals(mUsername)) {
                    mEditor.putBoolean("isFirstRegistration", true);
                    mEditor.apply();
                }
            } else {
                mEditor.putBoolean("isFirstRegistration", true);
                mEditor.apply();
            }

            // First registration authenticates the typed password against the server. A returning
            // user is checked locally first and provisioned with the stored value.
            if (sharedPreferences.getBoolean("isFirstRegistration", true)) {
                PreProvisioningTask preProvisioningTask = new PreProvisioningTask(getApplicationContext(), mUsername, mPassword, mDomain, mPreProvisioningListener);
                preProvisioningTask.execute();
            } else {
                // The typed password must equal the local password from PasswordStore. Only then
                // is the value from getPassword() sent as the provisioning password instead of the
                // typed text.
                String savedPassword = PasswordStore.getInstance(this).getLocalPassword();
                if (mPassword.equals(savedPassword)) {
                    String savedId = PasswordStore.getInstance(this).getPassword();
                    if (savedId != null){
                        RemoteProvisioningTask provisioningTask = new RemoteProvisioningTask(getApplicationContext(), mUsername, savedId, mDomain, mProvisioningListener);
                        provisioningTask.execute();
                    } else {
                        // No stored value exists to provision with, so the user is asked to try
                        // again.
                        mDomainText.setText(R.string.config_fail_try_again);
                    }
                } else {
                    mPasswordField.setError(getString(R.string.splash_screen_incorrect_password_error));
                    // Restores the domain text, which was replaced by the login-in-progress
                    // message.
                    mDomainText.setText(mDomain);
                }
            }
        } catch (NoSuchAlgorithmException | PasswordStore.PasswordStoreException e) {
            // Both the missing default SSLContext and PasswordStore failures end the attempt with
            // the generic retry message.
            FirebaseCrashlytics.getInstance().recordException(e);
            mDomainText.setText(R.string.config_fail_try_again);
        }
    }

    /**
     * Final step after remote configuration succeeds, reached only from mCoreListener.
     */
    private void goToLauncher() {
        // MasterService is stopped before moving on. Later screens are expected to manage it.
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, MasterService.class));

        // A user still flagged as first registration must create a password first. Otherwise
        // Linphone's first-launch and provisioning flags are marked done and the launcher is
        // opened with the two extras.
        if(getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).getBoolean("isFirstRegistration", true)){
            startActivity(new Intent(LoginActivity.this, CreatePasswordActivity.class));
        } else {
            LinphonePreferences.instance().firstLaunchSuccessful();
            LinphonePreferences.instance().firstRemoteProvisioningSuccessful();
            Intent intent = new Intent().setClass(this, LauncherActivity.class);
            intent.putExtra("isNewProxyConfig", true);
            intent.putExtra("isFirstRegistration", true);
            startActivity(intent);
        }
        // Closes the login screen so Back does not return to it after a successful login.
        finish();
    }

    /**
     * Callbacks for the first-registration path, which authenticates with the typed password.
     */
    private final PreProvisioningTask.ProvisioningListener mPreProvisioningListener = new PreProvisioningTask.ProvisioningListener() {
        @Override
        public void onStartPreProvisioning() {
            // Cleared here so that an error from an earlier attempt does not change how the next
            // remote provisioning result is handled.
            mPreProvisioningFailed = false;
            mProgressBar.setVisibility(View.VISIBLE);
            mDomainText.setText(mDomain);
            mLoginButton.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(int progress) {
            mProgressBar.setProgress(progress);
        }

        @Override
        public void onPreProvisioningError(String errorMessage) {
            mProgressBar.setVisibility(View.GONE);
            mDomainText.setText(errorMessage);
            mLoginButton.setVisibility(View.VISIBLE);
            mPreProvisioningFailed = true;
            // On any pre-provisioning error, falls back to remote provisioning with the typed
            // password. The flag set just above makes mProvisioningListener store that typed
            // password on success.
            RemoteProvisioningTask provisioningTask = new RemoteProvisioningTask(getApplicationContext(), mUsername, mPassword, mDomain, mProvisioningListener);
            provisioningTask.execute();
        }

        @Override
        public void onFinishPreProvisioning(String result) {
            mProgressBar.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);

            // Any result other than SUCCESS only restores the button and progress bar, with no
            // message shown.
            if (result.equals("SUCCESS")) {
                try {
                    SharedPreferences sharedPreferences = getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = sharedPreferences.edit();

                    // Same rule as in login(), but now applied for real: a changed username wipes
                    // the previous user's files, contacts, XMPP data and certificate database, and
                    // keeps isFirstRegistration true.
                    if (sharedPreferences.contains("previousUser")) {
                        if (!sharedPreferences.getString("previousUser", "").equals(mUsername)) {
                            Utils.purgeUserData(getFilesDir().toString());
                            ContactsProvider.clearIfInitialised();
                            Utils.purgeXMPPData(getApplicationContext());
                            ContactsCertificatesManager.getInstance(getBaseContext()).deleteCertificatesDatabase(getBaseContext());
                            mEditor.putBoolean("isFirstRegistration", true);
                            mEditor.apply();
                        } else {
                            mEditor.putBoolean("isFirstRegistration", false);
                            mEditor.apply();
                        }
                    } else {
                        mEditor.putBoolean("isFirstRegistration", true);
                        mEditor.apply();
                    }

                    // The core is restarted before auth_info_0 is written, and the typed password
                    // is saved as the account password.
                    LinphoneManager.getInstance().restartLinphoneCore();
                    LinphonePreferences.instance().getConfig().setString("auth_info_0", "username", mUsername);
                    LinphonePreferences.instance().getConfig().setString("auth_info_0", "passwd", mPassword);
                    PasswordStore.getInstance(getApplicationContext()).savePassword(mPassword);

                    mEditor.putString("username", mUsername);
                    mEditor.apply();

                    // mPreProvCoreListener is attached only when both the manager and
                    // MasterService are ready. If either is not ready, no follow-up step runs and
                    // the status text says so.
                    if (LinphoneManager.isInstanciated() && MasterService.isReady()) {
                        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                        if (mLinphoneCore != null) {
                            mLinphoneCore.addListener(mPreProvCoreListener);
                        }
                    } else {
                        mDomainText.setText(R.string.linphone_not_ready);
                    }
                } catch (PasswordStore.PasswordStoreException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    mDomainText.setText(R.string.config_fail_try_again);
                }
            }
        }
    };

    /**
     * Runs after pre-provisioning restarts the core. It reacts only to the final successful or
     * failed configuring states and ignores all others.
     */
    private final LinphoneCoreListenerBase mPreProvCoreListener = new LinphoneCoreListenerBase() {
        @Override
        public void configuringStatus(LinphoneCore lc, final LinphoneCore.RemoteProvisioningState state, String message) {
            if (state == LinphoneCore.RemoteProvisioningState.ConfiguringFailed) {
                mDomainText.setText(R.string.config_fail_try_again);
                return;
            }
            if (state != LinphoneCore.RemoteProvisioningState.ConfiguringSuccessful) {
                return;
            }
            // A strong password must already be in the Linphone preferences after configuration.
            // Without one, the flow stops with the retry message.
            final String strongPassword = LinphonePreferences.instance().getStrongPassword();
            if (strongPassword != null) {
                try {
                    // The HA1 value is derived from the username, domain and strong password. It
                    // is sent together with the typed password so the server can switch the
                    // account to the strong password.
                    final String ha1 = PasswordStore.getInstance(LoginActivity.this).calculateHA1(mUsername, mDomain, strongPassword);
                    EnableStrongPasswordTask enableStrongPasswordTask = new EnableStrongPasswordTask(getApplicationContext(), mUsername, mPassword, ha1, mDomain, new EnableStrongPasswordTask.ProvisioningListener() {
                        @Override
                        public void onStartProvisioning() {
                            mProgressBar.setVisibility(View.VISIBLE);
                            mDomainText.setText(mDomain);
                            mLoginButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgressUpdate(int progress) {
                            mProgressBar.setProgress(progress);
                        }

                        @Override
                        public void onProvisioningError(String errorMessage) {
                            mProgressBar.setVisibility(View.GONE);
                            mDomainText.setText(errorMessage);
                            mLoginButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinishProvisioning(String result) {
                            mProgressBar.setVisibility(View.GONE);
                            mLoginButton.setVisibility(View.VISIBLE);
                            // A null result also counts as failure here, because the constant is
                            // compared first.
                            if (!"SUCCESS".equals(result)) {
                                mDomainText.setText(R.string.config_fail_try_again);
                                return;
                            }
                            // The second provisioning uses the strong password.
                            // mPreProvisioningFailed is still false, so mProvisioningListener
                            // stores the strong password from the preferences.
                            RemoteProvisioningTask provisioningTask = new RemoteProvisioningTask(getApplicationContext(), mUsername, strongPassword, mDomain, mProvisioningListener);
                            provisioningTask.execute();
                        }
                    });
                    enableStrongPasswordTask.execute();
                } catch (PasswordStore.PasswordStoreException e) {
                    // Unlike the other handlers, this failure is printed rather than sent to
                    // Crashlytics.
                    e.printStackTrace();
                    mDomainText.setText(R.string.config_fail_try_again);
                }
            } else {
                mDomainText.setText(R.string.config_fail_try_again);
            }
        }
    };

    /**
     * Callbacks shared by three routes: the returning-user login, the fallback after a
     * pre-provisioning error, and the strong-password step.
     */
    private final RemoteProvisioningTask.ProvisioningListener mProvisioningListener = new RemoteProvisioningTask.ProvisioningListener() {
        @Override
        public void onStartProvisioning() {
            mProgressBar.setVisibility(View.VISIBLE);
            mDomainText.setText(mDomain);
            mLoginButton.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(int progress) {
            mProgressBar.setProgress(progress);
        }

        @Override
        public void onProvisioningError(String errorMessage) {
            mProgressBar.setVisibility(View.GONE);
            mDomainText.setText(errorMessage);
            mLoginButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinishProvisioning(String result) {
            mProgressBar.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);

            // As with pre-provisioning, a result other than SUCCESS leaves the status text as it
            // is.
            if (result.equals("SUCCESS")) {
                try {
                    SharedPreferences sharedPreferences = getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = sharedPreferences.edit();
                    if (sharedPreferences.contains("previousUser")) {
                        if (!sharedPreferences.getString("previousUser", "").equals(mUsername)) {
                            Utils.purgeUserData(getFilesDir().toString());
                            ContactsProvider.clearIfInitialised();
                            Utils.purgeXMPPData(getApplicationContext());
                            ContactsCertificatesManager.getInstance(getBaseContext()).deleteCertificatesDatabase(getBaseContext());
                            mEditor.putBoolean("isFirstRegistration", true);
                            mEditor.apply();
                        } else {
                            mEditor.putBoolean("isFirstRegistration", false);
                            mEditor.apply();
                        }
                    } else {
                        mEditor.putBoolean("isFirstRegistration", true);
                        mEditor.apply();
                    }

                    // If pre-provisioning failed, the typed password is the credential that just
                    // worked. Otherwise the strong password is preferred, and the stored password
                    // is used when the preferences hold none.
                    if (mPreProvisioningFailed) {
                        LinphoneManager.getInstance().restartLinphoneCore();
                        LinphonePreferences.instance().getConfig().setString("auth_info_0", "username", mUsername);
                        LinphonePreferences.instance().getConfig().setString("auth_info_0", "passwd", mPassword);
                        PasswordStore.getInstance(getApplicationContext()).savePassword(mPassword);
                    } else {
                        String savedPassword = LinphonePreferences.instance().getStrongPassword();
                        if(savedPassword == null) {
                            savedPassword = PasswordStore.getInstance(LoginActivity.this).getPassword();
                        }
                        // The password is read before the restart, so the value stored in the
                        // preferences before the restart is the one used.
                        LinphoneManager.getInstance().restartLinphoneCore();
                        LinphonePreferences.instance().getConfig().setString("auth_info_0", "username", mUsername);
                        LinphonePreferences.instance().getConfig().setString("auth_info_0", "passwd", savedPassword);
                        PasswordStore.getInstance(getApplicationContext()).savePassword(savedPassword);
                    }

                    mEditor.putString("username", mUsername);
                    mEditor.apply();

                    // Attaching mCoreListener lets the configuring result after the restart either
                    // open the launcher or show the retry message.
                    if (LinphoneManager.isInstanciated() && MasterService.isReady()) {
                        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

                        if (mLinphoneCore != null) {
                            mLinphoneCore.addListener(mCoreListener);
                        }
                    } else {
                        mDomainText.setText(R.string.linphone_not_ready);
                    }
                } catch (PasswordStore.PasswordStoreException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    mDomainText.setText(R.string.config_fail_try_again);
                }
            }
        }
    };

    /**
     * Reached both after provisioning and on every onStart, so it ends the flow only when the core
     * reports a final configuring state.
     */
    private final LinphoneCoreListenerBase mCoreListener = new LinphoneCoreListenerBase() {
        @Override
        public void configuringStatus(LinphoneCore lc, final LinphoneCore.RemoteProvisioningState state, String message) {
            // Success moves on through goToLauncher. Failure shows the retry message and leaves
            // the activity open; other states are ignored.
            if (state == LinphoneCore.RemoteProvisioningState.ConfiguringSuccessful) {
                goToLauncher();
            } else if (state == LinphoneCore.RemoteProvisioningState.ConfiguringFailed) {
                mDomainText.setText(R.string.config_fail_try_again);
            }
        }
    };
}
