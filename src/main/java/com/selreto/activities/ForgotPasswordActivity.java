/*
 * Resets a SIP login from a username and a token, then moves the account to a strong password
 * through three chained network steps. PreProvisioningTask checks the token; on success the token
 * is written into the Linphone config, the core and MasterService are restarted, and
 * mPreProvCoreListener waits for configuring to finish. That listener hashes the strong password
 * into HA1 and runs EnableStrongPasswordTask, whose success starts RemoteProvisioningTask with the
 * strong password. mProvisioningListener then rewrites the config with the final password and
 * restarts again, and mCoreListener opens CreatePasswordActivity once configuring succeeds. The
 * fields mUsername, mPassword, mDomain and mLinphoneCore carry state between these asynchronous
 * callbacks.
 */
package com.selreto.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import java.util.List;

import javax.net.ssl.SSLContext;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The reset button starts the chain. Each stage's listener starts the next stage only when the
 * previous one reports success.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    private EditText mUsernameField;
    private EditText mPasswordField;
    private TextView mDomainText;
    private ProgressBar mProgressBar;
    private Button mResetButton;
    /**
     * First read in onCreate, then replaced after each service restart. onDestroy detaches
     * listeners from whichever core this field holds last.
     */
    private LinphoneCore mLinphoneCore;
    /**
     * Set once from resources in onCreate. Later stages all reuse this same domain for
     * provisioning and for the HA1 hash.
     */
    private String mDomain;
    /**
     * Starts as the stored "username" preference, then is replaced by the trimmed field text in
     * resetLogin. Later callbacks read this field and never read the text field again.
     */
    private String mUsername;
    /**
     * The token typed by the user. EnableStrongPasswordTask still sends it alongside the
     * strong-password HA1.
     */
    private String mPassword;
    /**
     * True only when the launching intent's action is exactly "unauthorized". In that case the
     * final stage also writes an "ha1" entry into auth_info_0.
     */
    private boolean isUnauthorized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        mUsernameField = findViewById(R.id.forgot_password_username);
        mPasswordField = findViewById(R.id.forgot_password_token);
        mDomainText = findViewById(R.id.forgot_password_domain);
        mResetButton = findViewById(R.id.forgot_password_reset);
        mProgressBar = findViewById(R.id.forgot_password_progress);
        mDomain = getString(R.string.default_domain);
        mDomainText.setText(mDomain);
        // The same "ntqPrefs" file receives "username" after a successful reset. A returning user
        // therefore sees the name locked and can only reset that account.
        SharedPreferences sharedPref = getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
        mUsername = sharedPref.getString("username", "");
        if (!mUsername.isEmpty()) {
            mUsernameField.setEnabled(false);
            mUsernameField.setText(mUsername);
        }
        // May be null if the manager is gone. resetLogin checks for that before doing any work.
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        mResetButton.setOnClickListener(view -> resetLogin());

        Intent intent = getIntent();
        // Both the intent and its action can be null, so each is checked before the string
        // comparison.
        if (intent !=null) {
            String action = intent.getAction();
            if (action !=null && action.equals("unauthorized")){
                isUnauthorized = true;
            }
        }
    }

    void resetLogin() {
        // Without a live core, the later restart and listener steps could not work, so nothing
        // starts.
        if (!LinphoneManager.isInstanciated() || mLinphoneCore == null) {
            mDomainText.setText(R.string.linphone_not_ready);
            return;
        }
        // Trimming means an entry made only of spaces counts as empty and is rejected below.
        mUsername = mUsernameField.getText().toString().trim();
        mPassword = mPasswordField.getText().toString().trim();
        if (mUsername.isEmpty()) {
            mUsernameField.requestFocus();
            mUsernameField.setError(getString(R.string.password_change_username_empty));
            return;
        }
        if (mPassword.isEmpty()) {
            mPasswordField.requestFocus();
            mPasswordField.setError(getString(R.string.token_empty));
            return;
        }
        // This status is brief, because onStartPreProvisioning replaces it with the domain once
        // the task begins.
        mDomainText.setText(R.string.login_in_progress);
        try {
            // The protocol names come from the platform's default SSLContext. The task runs only
            // if the exact string "TLSv1.2" is among them; a list such as ["TLSv1.3"] alone shows
            // protocol_not_found.
            List<String> protocolList = Arrays.asList(SSLContext.getDefault().getDefaultSSLParameters().getProtocols());
            if (protocolList.contains("TLSv1.2")) {
                new PreProvisioningTask(getApplicationContext(), mUsername, mPassword, mDomain, mPreProvisioningListener).execute();
            } else {
                mDomainText.setText(R.string.protocol_not_found);
            }
        } catch (NoSuchAlgorithmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            mDomainText.setText(R.string.config_fail_try_again);
        }

    }

    private final PreProvisioningTask.ProvisioningListener mPreProvisioningListener = new PreProvisioningTask.ProvisioningListener() {
        @Override
        public void onStartPreProvisioning() {
            // Hiding the button while the task runs blocks a second submission. The error and
            // finish callbacks show it again.
            mProgressBar.setVisibility(View.VISIBLE);
            mDomainText.setText(mDomain);
            mResetButton.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(int progress) {
            mProgressBar.setProgress(progress);
        }

        @Override
        public void onPreProvisioningError(String error) {
            mProgressBar.setVisibility(View.GONE);
            mDomainText.setText(error);
            mResetButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinishPreProvisioning(String result) {
            mProgressBar.setVisibility(View.GONE);
            mResetButton.setVisibility(View.VISIBLE);
            // Only the exact result "SUCCESS" continues. Any other result leaves the button
            // visible and shows no message.
            if (result.equals("SUCCESS")) {
                try {
                    SharedPreferences sharedPref = getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Sets isFirstRegistration. With no "previousUser" it is true. With a
                    // different stored user, for example previous "alice" and now "bob", that
                    // user's files, contacts, XMPP data and certificate database are purged first
                    // and the flag is true. With the same user it is false.
                    if (sharedPref.contains("previousUser")) {
                        if (!sharedPref.getString("previousUser", "").equals(mUsername)) {
                            Utils.purgeUserData(getFilesDir().toString());
                            ContactsProvider.clearIfInitialised();
                            Utils.purgeXMPPData(getApplicationContext());
                            ContactsCertificatesManager.getInstance(getBaseContext()).deleteCertificatesDatabase(getBaseContext());
                            ContactsProvider.getInstance().clear();
                            editor.putBoolean("isFirstRegistration", true);
                            editor.apply();
                        } else {
                            editor.putBoolean("isFirstRegistration", false);
                            editor.apply();
                        }
                    } else {
                        editor.putBoolean("isFirstRegistration", true);
                        editor.apply();
                    }
                    // The core is restarted before the token is written as the auth_info_0
                    // username and passwd.
                    LinphoneManager.getInstance().restartLinphoneCore();
                    LinphonePreferences.instance().getConfig().setString("auth_info_0", "username", mUsername);
                    LinphonePreferences.instance().getConfig().setString("auth_info_0", "passwd", mPassword);
                    PasswordStore.getInstance(getApplicationContext()).savePassword(mPassword);
                    editor.putString("username", mUsername);
                    editor.apply();
                    // MasterService is stopped and then started so that it runs against the newly
                    // written credentials.
                    stopService(new Intent(Intent.ACTION_MAIN).setClass(ForgotPasswordActivity.this, MasterService.class));
                    startService(new Intent(Intent.ACTION_MAIN).setClass(ForgotPasswordActivity.this, MasterService.class));
                    // The check happens right after startService. If either is not ready at that
                    // moment, no listener is attached and the chain ends with the not-ready
                    // message.
                    if (LinphoneManager.isInstanciated() && MasterService.isReady()) {
                        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                        if (mLinphoneCore !=null) {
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

    private final LinphoneCoreListenerBase mPreProvCoreListener = new LinphoneCoreListenerBase() {
        @Override
        public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
            // Intermediate states are ignored. A failure shows a message but leaves this listener
            // attached.
            if (state != LinphoneCore.RemoteProvisioningState.ConfiguringSuccessful) {
                if (state == LinphoneCore.RemoteProvisioningState.ConfiguringFailed) {
                    mDomainText.setText(R.string.config_fail_try_again);
                }
                return;
            }
            // Detaching first keeps a later configuring event on the same core from enabling the
            // strong password a second time.
            lc.removeListener(this);
            // If no strong password is available in the preferences, the chain stops with the
            // retry message.
            String strongPassword = LinphonePreferences.instance().getStrongPassword();
            if (strongPassword != null) {
                try {
                    // HA1 is computed from the username, the domain and the strong password. That
                    // hash and the token are what EnableStrongPasswordTask submits.
                    String ha1 = PasswordStore.getInstance(ForgotPasswordActivity.this).calculateHA1(mUsername, mDomain, strongPassword);
                    new EnableStrongPasswordTask(getApplicationContext(), mUsername, mPassword, ha1, mDomain, new EnableStrongPasswordTask.ProvisioningListener() {
                        @Override
                        public void onStartProvisioning() {
                            // These UI callbacks handle the progress bar and button in the same
                            // way as the pre-provisioning listener.
                            mProgressBar.setVisibility(View.VISIBLE);
                            mDomainText.setText(mDomain);
                            mResetButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgressUpdate(int progress) {
                            mProgressBar.setProgress(progress);
                        }

                        @Override
                        public void onProvisioningError(String error) {
                            mProgressBar.setVisibility(View.GONE);
                            mDomainText.setText(error);
                            mResetButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinishProvisioning(String result) {
                            mProgressBar.setVisibility(View.GONE);
                            mResetButton.setVisibility(View.VISIBLE);
                            // This runs only on a "SUCCESS" result. Remote provisioning then
                            // authenticates with the strong password instead of the token.
                            if (result.equals("SUCCESS")) {
                                new RemoteProvisioningTask(getApplicationContext(), mUsername, strongPassword, mDomain, mProvisioningListener).execute();
                            }
                        }
                    }).execute();
                } catch (PasswordStore.PasswordStoreException e) {
                    // Unlike the other stages, this failure is printed rather than sent to
                    // Crashlytics. The user still sees the retry message.
                    e.printStackTrace();
                    mDomainText.setText(R.string.config_fail_try_again);
                }
            } else {
                mDomainText.setText(R.string.config_fail_try_again);
            }
        }
    };

    private final RemoteProvisioningTask.ProvisioningListener mProvisioningListener = new RemoteProvisioningTask.ProvisioningListener() {
        @Override
        public void onStartProvisioning() {
            // Runs when RemoteProvisioningTask, started with the strong password, begins.
            mProgressBar.setVisibility(View.VISIBLE);
            mDomainText.setText(mDomain);
            mResetButton.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(int progress) {
            mProgressBar.setProgress(progress);
        }

        @Override
        public void onProvisioningError(String error) {
            mProgressBar.setVisibility(View.GONE);
            mDomainText.setText(error);
            mResetButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinishProvisioning(String result) {
            mProgressBar.setVisibility(View.GONE);
            mResetButton.setVisibility(View.VISIBLE);
            // Only the exact result "SUCCESS" continues here too. The purge and
            // isFirstRegistration rules match those of the pre-provisioning stage.
            if (result.equals("SUCCESS")) {
                try {
                    SharedPreferences sharedPref = getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (sharedPref.contains("previousUser")) {
                        if (!sharedPref.getString("previousUser", "").equals(mUsername)) {
                            Utils.purgeUserData(getFilesDir().toString());
                            ContactsProvider.clearIfInitialised();
                            Utils.purgeXMPPData(getApplicationContext());
                            ContactsCertificatesManager.getInstance(getBaseContext()).deleteCertificatesDatabase(getBaseContext());
                            ContactsProvider.getInstance().clear();
                            editor.putBoolean("isFirstRegistration", true);
                            editor.apply();
                        } else {
                            editor.putBoolean("isFirstRegistration", false);
                            editor.apply();
                        }
                    } else {
                        editor.putBoolean("isFirstRegistration", true);
                        editor.apply();
                    }
                    // The strong password is preferred. If it is null, the stage falls back to
                    // PasswordStore's stored password, which the first stage set to the token.
                    String password = LinphonePreferences.instance().getStrongPassword();
                    if (password == null) {
                        password = PasswordStore.getInstance(ForgotPasswordActivity.this).getPassword();
                    }
                    // The restart again comes before the credentials are written, so the core
                    // restarts and then auth_info_0 receives the final password.
                    LinphoneManager.getInstance().restartLinphoneCore();
                    LinphonePreferences.instance().getConfig().setString("auth_info_0", "username", mUsername);
                    LinphonePreferences.instance().getConfig().setString("auth_info_0", "passwd", password);
                    // Only when the activity was opened with the "unauthorized" action is the HA1
                    // of the final password also stored under auth_info_0.
                    if(isUnauthorized){
                        String ha1 = PasswordStore.getInstance(ForgotPasswordActivity.this).calculateHA1(mUsername, mDomain, password);
                        LinphonePreferences.instance().getConfig().setString("auth_info_0", "ha1", ha1);
                    }
                    // The chosen password is saved, replacing the token stored in the first stage.
                    PasswordStore.getInstance(getApplicationContext()).savePassword(password);
                    editor.putString("username", mUsername);
                    editor.apply();
                    stopService(new Intent(Intent.ACTION_MAIN).setClass(ForgotPasswordActivity.this, MasterService.class));
                    startService(new Intent(Intent.ACTION_MAIN).setClass(ForgotPasswordActivity.this, MasterService.class));
                    // The readiness check works as in the first stage. If it fails, mCoreListener
                    // is never attached and the user is not sent on.
                    if (LinphoneManager.isInstanciated() && MasterService.isReady()) {
                        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                        if (mLinphoneCore !=null) {
                            // mCoreListener, not mPreProvCoreListener, is attached, so this
                            // configuring round ends the flow instead of starting another
                            // strong-password step.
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

    private final LinphoneCoreListenerBase mCoreListener = new LinphoneCoreListenerBase() {
        @Override
        public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
            // mCoreListener never detaches itself. onDestroy removes it, which includes the point
            // where goToLauncher's finishAffinity ends this activity.
            if (state == LinphoneCore.RemoteProvisioningState.ConfiguringSuccessful) {
                goToLauncher();
            } else if (state == LinphoneCore.RemoteProvisioningState.ConfiguringFailed) {
                mDomainText.setText(R.string.config_fail_try_again);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Both listeners are removed, even though at most one may have been added to the current
        // core.
        if (mLinphoneCore != null) {
            mLinphoneCore.removeListener(mPreProvCoreListener);
            mLinphoneCore.removeListener(mCoreListener);
        }
        super.onDestroy();
    }

    private void goToLauncher() {
        startActivity(new Intent(ForgotPasswordActivity.this, CreatePasswordActivity.class));
        // finishAffinity closes this activity and the ones beneath it in the same task, so
        // CreatePasswordActivity is left as the screen on top.
        finishAffinity();
    }
}
