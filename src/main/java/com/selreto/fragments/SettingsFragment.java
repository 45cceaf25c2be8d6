/*
 * Builds the settings screen from a preference XML and wires each entry to an action: opening
 * other screens, a confirmed logout, an app lock toggle behind a password prompt, a certificate
 * refresh through a remote provisioning task, and a push delivery test run on a background thread.
 * During creation it either reuses an update descriptor downloaded today or fetches a new one. The
 * descriptor's download listener records a newer phonebook version and sets the update entry's
 * summary and click action; that action can start an APK download, whose listener shows progress
 * and hands the file to the package installer. The methods share state through fields: mContext
 * must be set by onAttach before onCreatePreferences runs, mUpdateFile is shared by the descriptor
 * check and the APK download, and mRefreshInProgress stops overlapping certificate refreshes.
 */
package com.selreto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.activities.AboutActivity;
import com.selreto.activities.BackupRestoreActivity;
import com.selreto.activities.ChatRoomSettingsActivity;
import com.selreto.activities.DialerActivity;
import com.selreto.activities.LauncherActivity;
import com.selreto.activities.NetworkHealthActivity;
import com.selreto.activities.PasswordChangeActivity;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.Utils;
import com.selreto.network.FileDownloadTask;
import com.selreto.network.ReachabilityService;
import com.selreto.network.RemoteProvisioningTask;
import com.selreto.preferences.AccountInformationPreference;
import com.selreto.preferences.RefreshCertificatesPreference;
import com.selreto.services.MasterService;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCore;

public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Host context captured in onAttach; logout, lockOrUnlockApp and checkPushNotifications cast
     * it to Activity, so the fragment must be hosted by an Activity.
     */
    private Context                     mContext;

    /**
     * Preferences singleton read once at construction and used for account, lock and config values
     * throughout.
     */
    private final LinphonePreferences   mPreferences = LinphonePreferences.instance();

    private ProgressDialog              mProgressDialog;
    private ProgressDialog              mMigrationProgressDialog;

    private Preference                  mCheckForUpdates;
    /**
     * Starts as update.xml in the files directory and is replaced by the downloaded pathname when
     * a descriptor download finishes; the "update available" click reads the APK URL from it.
     */
    private File                        mUpdateFile;

    private Preference                  mVerifyPush;
    private Preference                  mChatSettings;
    private Preference                  mBackup;
    private Preference                  mAboutPreference;
    private Preference                  mShowDebugSettings;
    private Preference                  mLogout;
    private Preference                  mPasswordChange;
    private Preference                  mNetworkHealth;

    private RemoteProvisioningTask      mRefreshCertsTask;
    private RefreshCertificatesPreference mRefreshCertificates;
    /**
     * Set to true when a refresh starts and cleared on provisioning error, on provisioning finish,
     * or when the task cannot be started.
     */
    private boolean                     mRefreshInProgress = false;

    private CheckBoxPreference          mLockPreference;

    private String                      mDomain;
    private String                      mUsername;

    private AccountInformationPreference mAccountInformation;
    private LinphoneContact             mRegisteredUser;

    /**
     * Private store that holds the last push time and the stored phonebook version.
     */
    private SharedPreferences           mNonVitalPrefs;

    /**
     * Kept in a field so the progress dialog's dismiss button can cancel the running download.
     */
    private FileDownloadTask            mDownloadApkTask;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Stored here because onCreatePreferences dereferences mContext straight away.
        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Every findPreference lookup below relies on this XML declaring the key; most results are
        // used without a null check, so a missing key throws NullPointerException.
        setPreferencesFromResource(R.xml.selreto_preferences, rootKey);

        // Find account information preference
        mAccountInformation = findPreference(getString(R.string.pref_key_account));

        // Find the update preference and store it
        mCheckForUpdates = findPreference(getString(R.string.pref_key_update));

        // Set up the SharedPreferences
        mNonVitalPrefs = mContext.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);

        // Find refresh certificates option
        mRefreshCertificates = findPreference(getString(R.string.pref_key_refresh_certs));

        // Update certificate status
        int certificateStatus = R.string.certificate_not_installed;
        // The summary only reads "installed" when a path is returned and a file exists there; a
        // null path or a missing file keeps "not installed".
        String certPath = Utils.getUserCertificatePath();
        if(certPath != null && new File(certPath).exists())
            certificateStatus = R.string.certificate_installed;

        mRefreshCertificates.setSummary(certificateStatus);

        // Setup refresh certificates task
        mRefreshCertificates.setOnPreferenceClickListener(preference -> {
            refreshCertificate();
            return  true;
        });

        // Handle viewing certificates
        mRefreshCertificates.setOnViewCertificateListener(() -> {
            // Shows the certificate at the current path in a dialog fragment; nothing is shown if
            // the fragment is not attached to a fragment manager.
            ViewCertificateFragment viewCertificateFragment =
                    ViewCertificateFragment.getInstance(Utils.getUserCertificatePath());

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null)
                viewCertificateFragment.show(fragmentManager, "showcertfragtag");
        });

        // Find push notification verification preference
        mVerifyPush = findPreference(getString(R.string.pref_key_check_connectivity));

        // Get the last push notification received time (by default, or last push time received)
        long lastPushNotificationTime = mNonVitalPrefs.getLong("LAST_PN_TIME", 0);

        // Get a string for the time
        String lastPushNotificationString = String.format(Locale.getDefault(),
                getString(R.string.pref_summary_last_push_time), Utils.getDateTimeString(lastPushNotificationTime));

        // With no stored push time the value defaults to 0, and that 0 is what gets formatted into
        // the summary.
        mVerifyPush.setSummary(lastPushNotificationString);
        mVerifyPush.setOnPreferenceClickListener(preference -> {
            checkPushNotifications();
            return true;
        });

        // Chat settings
        mChatSettings = findPreference(getString(R.string.pref_key_chat_settings));
        mChatSettings.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(mContext, ChatRoomSettingsActivity.class));
            return true;
        });

        // Backup settings
        mBackup = findPreference(getString(R.string.pref_key_backup));
        mBackup.setOnPreferenceClickListener(preference -> {
            Intent backupIntent = new Intent(mContext, BackupRestoreActivity.class);
            backupIntent.setAction("backupFiles");
            startActivity(backupIntent);
            return true;
        });

        // About
        mAboutPreference = findPreference(getString(R.string.pref_key_about));
        mAboutPreference.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(mContext, AboutActivity.class));
            return true;
        });

        // Debug Settings
        mShowDebugSettings = findPreference(getString(R.string.pref_key_debug_settings));
        // The debug entry is always hidden here, whatever the XML declares.
        mShowDebugSettings.setVisible(false);

        // Logout
        mLogout = findPreference(getString(R.string.pref_key_logout));
        mLogout.setOnPreferenceClickListener(preference -> {
            // Logout runs only after the positive button is pressed; cancelling just closes the
            // dialog.
            new AlertDialog.Builder(mContext, R.style.H10Theme_AlertDialogue)
                    .setTitle(R.string.settings_logout_alert_title)
                    .setPositiveButton(R.string.settings_logout_alert_confirm, (dialog, which) -> logout())
                    .setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss())
                    .show();
            return true;
        });

        mLockPreference = findPreference(getString(R.string.pref_key_lock));
        mLockPreference.setChecked(mPreferences.isAppLocked());
        // Returning true lets the checkbox take the new value at once; passwordCheck then keeps it
        // on a correct password and sets it back to the old value on cancel, an empty entry is
        // refused, a wrong password or a store error.
        mLockPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean shouldLock = (boolean)newValue;
            passwordCheck(shouldLock);
            return true;
        });

        // Password Change
        mPasswordChange = findPreference(getString(R.string.pref_key_password_change));
        mPasswordChange.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(mContext, PasswordChangeActivity.class));
            return true;
        });

        // Network Health
        mNetworkHealth = findPreference(getString(R.string.pref_key_network_health));
        mNetworkHealth.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(mContext, NetworkHealthActivity.class));
            return true;
        });

        // Fills the account entry with the registered contact's name (or the username) and the SIP
        // address.
        fetchRegisteredAccount();

        // Get the update file and decide what to do with it
        mUpdateFile = new File(mContext.getFilesDir() + "/update.xml");
        // Example: an update.xml last modified today is parsed locally with no network use; one
        // from yesterday, or none at all, triggers checkForUpdates. mUpdateFile must be assigned
        // first because checkForUpdates dereferences it.
        if (mUpdateFile.exists())
        {
            if (DateUtils.isToday(mUpdateFile.lastModified()))
                setAvailableVersion(Utils.getAndroidVersionFromFile(mUpdateFile));
            else
                checkForUpdates();
        }
        else
            checkForUpdates();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Only a refresh that is still pending or running is cancelled when the screen leaves the
        // foreground.
        if (mRefreshCertsTask != null &&
                (mRefreshCertsTask.getStatus().equals(AsyncTask.Status.PENDING) ||
                        mRefreshCertsTask.getStatus().equals(AsyncTask.Status.RUNNING)))
        {
            mRefreshCertsTask.cancel(true);
        }
    }

    /**
     * isLock is the state being requested. The OK handler is attached after the dialog is shown so
     * the dialog stays open on a wrong or empty password instead of closing on every press.
     */
    private void passwordCheck(final boolean isLock)
    {
        View layout = getLayoutInflater().inflate(R.layout.dialog_confirm_password, null);
        EditText passwordInput = layout.findViewById(R.id.local_password_box);
        // The null positive listener only creates the button; its real click handler is installed
        // in the show listener below.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(mContext, R.style.H10Theme_AlertDialogue)
                .setTitle(R.string.toggle_app_lock_title)
                .setView(layout)
                .setPositiveButton(R.string.button_ok, null)
                .setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {
                    mLockPreference.setChecked(!isLock);
                    dialogInterface.dismiss();
                })
                .create();

        // AlertDialog buttons exist only once the dialog is shown, which is why the OK handler is
        // replaced here and not in the builder.
        dialog.setOnShowListener(dialog1 -> {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                String localPass = passwordInput.getText().toString().trim();
                // Input is trimmed, so a password made only of spaces is treated as empty and
                // refused.
                if (localPass.isEmpty())
                {
                    passwordInput.requestFocus();
                    passwordInput.setError(getString(R.string.password_empty));
                }
                else
                {
                    try
                    {
                        // The entry is compared with the stored local password; if the store
                        // throws, the toggle is refused the same way as a wrong password.
                        String defaultLocalPass = PasswordStore.getInstance(mContext).getLocalPassword();
                        if (localPass.equals(defaultLocalPass))
                        {
                            dialog.dismiss();
                            // The lock state is applied before the checkbox is updated; when
                            // locking, lockOrUnlockApp finishes the task's activities.
                            lockOrUnlockApp(isLock);
                            mLockPreference.setChecked(isLock);
                        } else {
                            passwordInput.requestFocus();
                            passwordInput.setError(getString(R.string.change_password_incorrect));
                            mLockPreference.setChecked(!isLock);
                        }
                    }
                    catch (PasswordStore.PasswordStoreException e)
                    {
                        e.printStackTrace();

                        passwordInput.requestFocus();
                        passwordInput.setError(getString(R.string.change_password_error));
                        mLockPreference.setChecked(!isLock);
                    }
                }
            });
        });
        // Not cancelable, so back or an outside tap cannot close the prompt without the checkbox
        // being settled by one of the buttons.
        dialog.setCancelable(false);
        dialog.show();
        passwordInput.requestFocus();
    }

    private void fetchRegisteredAccount()
    {
        // Get the username and domain currently registered
        int accountIndex = mPreferences.getDefaultAccountIndex();
        mUsername   = mPreferences.getAccountUsername(accountIndex);
        mDomain     = mPreferences.getAccountDomain(accountIndex);

        String sipUri   = mUsername + String.format("@%s", mDomain);

        ContactsProvider contactsProvider = ContactsProvider.getInstance();
        mRegisteredUser = contactsProvider.getRegisteredAccount();
        if (mRegisteredUser != null)
            mAccountInformation.setDetails(mRegisteredUser.getFullName(), sipUri);
        else
            mAccountInformation.setDetails(mUsername, sipUri);
    }

    private void setAvailableVersion(String version)
    {
        // An empty or not-newer version shows "no update" and makes a click check the server
        // again; a newer version shows it in the summary and makes a click download that APK.
        if (version.isEmpty() || !Utils.isNewerVersion(version))
        {
            String summaryFormat = getString(R.string.pref_summary_update_none);
            mCheckForUpdates.setSummary(summaryFormat);
            mCheckForUpdates.setOnPreferenceClickListener(preference -> {
                checkForUpdates();
                return false;
            });
        }
        else
        {
            String summaryFormat = String.format(Locale.getDefault(),
                    getString(R.string.pref_summary_update_available), version);

            mCheckForUpdates.setSummary(summaryFormat);
            mCheckForUpdates.setOnPreferenceClickListener(preference -> {
                downloadApk(mUpdateFile, version);
                return false;
            });
        }
    }

    /**
     * Listener for the update descriptor download; it only changes the update entry's summary and,
     * on finish, reparses the file.
     */
    private FileTransferListener mFileTransferListener = new FileTransferListener()
    {
        @Override
        public void onStartFileTransfer(int storageId)
        {
            // Fill in with default text while we download
            mCheckForUpdates.setSummary(R.string.settings_update_start);
        }

        @Override
        public void onProgressUpdate(int storageId, int current, int max) { }

        @Override
        public void onPauseFileTransfer(int storageId) { }

        @Override
        public void onCancelFileTransfer(int storageId, int errorCode)
        {
            // The numeric-code cancel delegates to the message overload with an empty message, so
            // both cancel paths show the same error summary.
            onCancelFileTransfer(storageId, "");
        }

        @Override
        public void onCancelFileTransfer(int storageId, String errorMessage)
        {
            mCheckForUpdates.setSummary(R.string.settings_update_error);
        }

        @Override
        public void onFinishFileTransfer(int storageId, String pathname)
        {
            // Get the version from the downloaded file
            try
            {
                // The downloaded path becomes the new mUpdateFile, so a later APK download reads
                // its URL from this file.
                mUpdateFile = new File(pathname);
                if (mUpdateFile.exists())
                {
                    String latestAndroidVersion = Utils.getAndroidVersionFromFile(mUpdateFile);
                    int phoneBookVersion        = Utils.getPhonebookVersionFromFile(mUpdateFile);

                    // The phonebook version is checked before the app version summary is set; any
                    // exception from parsing is reported and shown as an update error.
                    checkPhonebookVersion(phoneBookVersion);
                    setAvailableVersion(latestAndroidVersion);
                }
                else
                    mCheckForUpdates.setSummary(R.string.settings_update_error);
            }
            catch (Exception exception)
            {
                FirebaseCrashlytics.getInstance().recordException(exception);
                mCheckForUpdates.setSummary(R.string.settings_update_error);
            }
        }
    };

    /**
     * Listener for the APK download: it creates a progress dialog on start, moves its bar on
     * progress and launches the installer on finish; cancel events do nothing.
     */
    private FileTransferListener apkFileTransferListener = new FileTransferListener()
    {
        @Override
        public void onStartFileTransfer(int storageId)
        {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(getString(R.string.download_title));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A null number format hides the "current/max" text so only the bar is shown.
            mProgressDialog.setProgressNumberFormat(null);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgress(0);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.download_dismiss), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Dismiss cancels the download task with interruption and closes the dialog.
                    mDownloadApkTask.cancel(true);
                    mProgressDialog.dismiss();
                }
            });

            mProgressDialog.show();
        }

        @Override
        public void onProgressUpdate(int storageId, int current, int max)
        {
            // Only current is applied; max is not used.
            mProgressDialog.setProgress(current);
        }

        @Override
        public void onPauseFileTransfer(int storageId) { }

        @Override
        public void onFinishFileTransfer(int storageId, String pathname)
        {
            mProgressDialog.dismiss();

            // Install APK

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                Context context = getActivity();
                Uri apkUri = FileProvider.getUriForFile(context,
                        "com.selreto.H10P.FileProvider",
                        new File(pathname));

                Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
                installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installApkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                installApkIntent.setData(apkUri);
                getActivity().startActivity(installApkIntent);
                // The hosting activity finishes once the installer has been launched.
                getActivity().finish();
            }
            else
            {
                // Before N the installer reads the file itself: readable, not writable, by others.
                new File(pathname).setReadable(true, false);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(Uri.fromFile(new File(pathname)), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(installIntent);
                getActivity().finish();
            }
        }

        @Override
        public void onCancelFileTransfer(int storageId, int errorCode) { }

        @Override
        public void onCancelFileTransfer(int storageId, String errorMessage) { }
    };

    private void downloadApk(File updateFile, String version)
    {
        // The APK is written to the app cache directory as <app name>-<version>.apk; for example,
        // version "2.1" gives "<app name>-2.1.apk".
        if (Utils.isExternalStorageWritable())
        {
            String appName  = getString(R.string.app_name);
            // The app's own cache directory, which other apps cannot write to before the install.
            File downloadFile  = new File(getActivity().getCacheDir() + "/" + appName + "-" + version + ".apk");
            String url      = Utils.getAndroidUpdateUrl(updateFile);

            // An APK left from an earlier attempt is deleted so the new download starts from an
            // empty file.
            if (downloadFile .exists())
                //noinspection ResultOfMethodCallIgnored
                downloadFile .delete();

            mDownloadApkTask = new FileDownloadTask(apkFileTransferListener, downloadFile , -1);
            mDownloadApkTask.execute(url);
        }
        else
        {
            // When the check fails, only a log entry is written; the user sees no change.
            FirebaseCrashlytics.getInstance().log("External storage not writable");
        }
    }

    /**
     * A file value of -1 is skipped. Example: stored 3 and file 4 stores 4 and rebuilds the
     * phonebook; a file value of 3 or -1 does nothing. The rebuild still runs if writing the new
     * version throws.
     */
    private void checkPhonebookVersion(int phonebookVersionInFile)
    {
        // Check that the phonebook is of a newer version
        int currentPhoneBookVersion = mNonVitalPrefs.getInt(Utils.H10_PHONEBOOK_VERSION, 0);
        if (phonebookVersionInFile != -1 && phonebookVersionInFile > currentPhoneBookVersion) {
            try
            {
                if (mNonVitalPrefs != null)
                    mNonVitalPrefs.edit().putInt(Utils.H10_PHONEBOOK_VERSION, phonebookVersionInFile).apply();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            // (Re)Create the phonebook
            ContactsProvider contactsProvider = ContactsProvider.getInstance();
            contactsProvider.refreshPhonebookInstance();
        }
    }

    /**
     * Does nothing when the core is not available. Otherwise the order is: flag the service, drop
     * the dialer receiver, remember the user, clear credentials and proxies, mark the next launch
     * as the first and unlock the app, restart the core, stop the service, then open the launcher
     * and finish.
     */
    private void logout()
    {
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore != null)
        {
            // Flag the master service that a logout is in progress
            MasterService.sLogoutCalled = true;

            // We need to unregister the broadcast receiver
            deregisterBroadcastReceiver();

            // Remember the previously logged-in user
            SharedPreferences sharedPref = mContext.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The username saved is the one at account index 0, read before the proxy configs are
            // cleared.
            editor.putString("previousUser", mPreferences.getAccountUsername(0));
            editor.apply();

            linphoneCore.clearAuthInfos();
            linphoneCore.clearProxyConfigs();

            // Mark the next launch as a first launch
            mPreferences.getConfig().setBool("app", "first_launch", true);
            mPreferences.setAppLocked(false);
            LinphoneManager.getInstance().restartLinphoneCore();

            // Finally, stop the master service
            mContext.stopService(new Intent(Intent.ACTION_MAIN)
                    .setClass(getActivity(), MasterService.class));

            startActivity(new Intent(mContext, LauncherActivity.class));
            ((Activity)mContext).finish();
        }
    }

    /**
     * Unregisters the dialer's static receiver only when one has been set.
     */
    private void deregisterBroadcastReceiver()
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        if (DialerActivity.sBroadcastReceiver != null)
            localBroadcastManager.unregisterReceiver(DialerActivity.sBroadcastReceiver);
    }

    /**
     * The URL is built from the server address returned for the default domain. The old descriptor
     * is deleted first so that the finish listener parses only a freshly downloaded file.
     */
    private void checkForUpdates()
    {
        // Grab the XML file containing version information
        String defaultDomain = Utils.getServerIP(mContext, getString(R.string.default_domain));
        String urlString = "https://" + defaultDomain + "/update.php?xml=true";

        // Delete old update file if it exists
        if (mUpdateFile.exists())
            //noinspection ResultOfMethodCallIgnored
            mUpdateFile.delete();

        new FileDownloadTask(mFileTransferListener, mUpdateFile, -1).execute(urlString);
    }

    /**
     * Unlocking only clears the flag; locking also finishes every activity in the task, which
     * closes the app from this screen.
     */
    private void lockOrUnlockApp(boolean lock)
    {
        mPreferences.setAppLocked(lock);
        if (lock)
            ((Activity)mContext).finishAffinity();
    }

    /**
     * Repeated taps while a refresh is running return at once, so only one provisioning task runs
     * at a time.
     */
    private void refreshCertificate()
    {
        // Ignore concurrent invocations while a refresh is in progress
        if (mRefreshInProgress)
            return;
        mRefreshInProgress = true;
        try
        {
            // Credentials come from account index 0 and the password store; if reading them or
            // starting the task throws, the guard flag is cleared so the user can try again.
            String defaultUsername = mPreferences.getAccountUsername(0);
            String defaultPassword  = PasswordStore.getInstance(mContext).getPassword();
            String defaultDomain    = getString(R.string.default_domain);

            // Set up remote provisioning to refresh certs
            mRefreshCertsTask = new RemoteProvisioningTask(mContext,
                    defaultUsername, defaultPassword, defaultDomain, mProvisioningListener);
            mRefreshCertsTask.execute();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            mRefreshInProgress = false;
        }
    }

    /**
     * Listener for the refresh task; besides restarting services on finish, it keeps the
     * certificate entry's summary in step with the task's progress and clears the in-progress flag
     * on error or finish.
     */
    private RemoteProvisioningTask.ProvisioningListener mProvisioningListener = new RemoteProvisioningTask.ProvisioningListener()
    {
        @Override
        public void onStartProvisioning()
        {
            if (mRefreshCertificates != null)
                mRefreshCertificates.setSummary(R.string.please_wait);
        }

        @Override
        public void onProgressUpdate(int progress) { }

        @Override
        public void onProvisioningError(String errorMessage)
        {
            mRefreshInProgress = false;
            if (mRefreshCertificates != null)
                mRefreshCertificates.setSummary(R.string.settings_refresh_certificates_error);
        }

        @Override
        public void onFinishProvisioning(String pathname)
        {
            // Restart the linphone core and the master service to pick up the refreshed certificates
            mRefreshInProgress = false;
            if (LinphoneManager.isInstanciated())
            {
                // After a successful refresh the core restarts and the master service is stopped;
                // the service is started again with the "startXmppService" action 1500 ms later,
                // and only then is success shown.
                LinphoneManager.getInstance().restartLinphoneCore();

                mContext.stopService(new Intent(Intent.ACTION_MAIN).setClass(mContext, MasterService.class));
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    mContext.startService(new Intent(Intent.ACTION_MAIN)
                            .setClass(mContext, MasterService.class)
                            .setAction("startXmppService"));
                    if (mRefreshCertificates != null)
                        mRefreshCertificates.setSummary(R.string.settings_refresh_certificates_success);
                }, 1500L);
            }
            else
                mRefreshCertificates.setSummary(R.string.settings_refresh_certificates_success_lc_null);
        }
    };

    /**
     * Check push notification setting
     */
    private void checkPushNotifications()
    {
        // The network call runs on a plain thread; each summary change is posted back through
        // runOnUiThread.
        mVerifyPush.setSummary(R.string.please_wait);

        Thread thread = new Thread(() -> {
            String url = "https://" + mContext.getString(R.string.default_domain) + "/mobileapi.php";
            String result = Utils.checkPushNotifications(url);
            try {
                // An empty reply or any exception, including JSON errors and a failed job
                // schedule, shows the "no push notification" text.
                if (!result.isEmpty()) {
                    JSONObject pushResultJson = new JSONObject(result);
                    int response = pushResultJson.getInt("Result");
                    // A Result of 1 means the server accepted the test: a one-off job needing any
                    // network is scheduled with a 30 to 30 second window, and PING_TEST_REQUESTED
                    // is set to 1.
                    if (response == 1) {
                        // Schedule a one-off reachability job to await the push notification
                        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(mContext.getApplicationContext()));

                        // Set the preference so that we can track that the test was requested
                        Context appContext = getActivity().getApplicationContext();
                        SharedPreferences sharedPrefs =
                                appContext.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
                        sharedPrefs.edit().putInt("PING_TEST_REQUESTED", 1).apply();
                        int testRequested =
                                sharedPrefs.getInt("PING_TEST_REQUESTED", 0);

                        Job pingBackgroundJob = dispatcher.newJobBuilder()
                                .setService(ReachabilityService.class)
                                .setTag("pingBackgroundJob")
                                .setRecurring(false)
                                .setConstraints(Constraint.ON_ANY_NETWORK)
                                .setTrigger(Trigger.executionWindow(30, 30))
                                .build();
                        // mustSchedule throws when scheduling fails, which the catch below turns
                        // into the fallback summary.
                        dispatcher.mustSchedule(pingBackgroundJob);

                        ((Activity) mContext).runOnUiThread(() ->
                                mVerifyPush.setSummary(R.string.pref_summary_waiting_for_push));
                    } else {
                        // For any other Result the server's Message is shown, or the fallback text
                        // when that Message is empty.
                        String serverMessage = pushResultJson.getString("Message");
                        // Message either has content, or show the blank push message
                        if (serverMessage.isEmpty()) {
                            serverMessage = mContext.getString(R.string.no_push_notification);
                        }

                        final String finalServerMessage = serverMessage;
                        ((Activity) mContext).runOnUiThread(() -> mVerifyPush.setSummary(finalServerMessage));
                    }
                }
                else {
                    ((Activity)mContext).runOnUiThread(() ->
                            mVerifyPush.setSummary(mContext.getString(R.string.no_push_notification)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                ((Activity)mContext).runOnUiThread(() ->
                        mVerifyPush.setSummary(mContext.getString(R.string.no_push_notification)));
            }
        });
        thread.start();
    }

    /**
     * Called with an already formatted time; the null check covers calls made before the
     * preferences have been created.
     */
    public void pushNotificationSuccess(String pushNotificationTime)
    {
        if (mVerifyPush != null)
            mVerifyPush.setSummary(pushNotificationTime);
    }
}
