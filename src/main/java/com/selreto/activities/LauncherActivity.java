/*
 * Runs the app's startup chain on the launch screen. It first makes sure the master service is
 * ready, then runs the one-time database and SIP-to-XMPP migrations, downloads an update
 * descriptor from the server and acts on it (phonebook refresh, reprovisioning, or an APK update
 * prompt). Only after all that does it launch. Each stage starts the next from its own completion
 * callback, so the order is fixed: onServiceReady, sipToXmppMigration, updateCheck,
 * checkAndProcessUpdates, readyToLaunch. readyToLaunch checks for root and registers a push token.
 * If the app is locked, it asks for biometrics first, falling back to a password box with a timed
 * lockout. Progress flags and stored versions live in the "ntqPrefs" preferences, so an unfinished
 * step runs again on the next start.
 */
package com.selreto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.selreto.PasswordStore;
import com.selreto.firebase.FirebaseMessaging;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.DatabaseMigrationListener;
import com.selreto.helpers.DatabaseMigrationTask;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.SipToXmppMigrationListener;
import com.selreto.helpers.SipToXmppMigrationTask;
import com.selreto.helpers.Utils;
import com.selreto.helpers.biometrics.BiometricCallbackInterface;
import com.selreto.helpers.biometrics.BiometricManager;
import com.selreto.network.FileDownloadTask;
import com.selreto.network.RemoteProvisioningTask;
import com.selreto.qsm.ContactsCertificatesManager;
import com.selreto.services.HuaweiPushKitService;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;
import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.util.Locale;

import org.linphone.BluetoothManager;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.assistant.RemoteProvisioningActivity;
import org.linphone.mediastream.Version;
import org.linphone.tutorials.TutorialLauncherActivity;

import timber.log.Timber;

/**
 * Implements the biometric callbacks so that every unsupported, unavailable, cancelled or erroring
 * biometric case falls back to the password box; only success goes straight on.
 */
public class LauncherActivity extends AppCompatActivity implements BiometricCallbackInterface {
	
	private static final String TAG = LauncherActivity.class.getSimpleName();

	/**
	 * Checked in onActivityResult: a result other than RESULT_OK for this request code shows a
	 * toast and closes the launcher.
	 */
	private static final int GOOGLE_PLAY_SERVICES_REQUEST = 100;
	private static final int KEYGUARD_REQUEST = 101;

	/**
	 * Set only when the service was not ready in onCreate; the thread clears it itself after
	 * posting onServiceReady.
	 */
	private ServiceWaitThread mServiceThread;
	private Handler mHandler;
	private ProgressBar mProgressBar;
	private RelativeLayout mLockRoot;
	private EditText mPasswordBox;
	private Button mSubmitPasswordButton;
	private KeyguardManager mKeyguardManager;
	private BiometricManager mBiometricManager;
	private Chronometer mTimer;
	/**
	 * Counts wrong passwords; the third one starts a 10-second lockout, and the count returns to 0
	 * only when that lockout ends.
	 */
	private int mPasswordRetryCount;
	private TextView mForgotPassword;
	private TextView mInfoText;
	/**
	 * Holds the migration flags, the stored phonebook and softphone-config versions and the
	 * username read by the startup chain.
	 */
	private SharedPreferences mNtqPrefs;
	private ContactsProvider mContactsProvider;
	private ProgressDialog mProgressDialog;
	/**
	 * Kept in a field so the progress dialog's dismiss button can cancel the running download.
	 */
	private FileDownloadTask mDownloadApkTask;
	/**
	 * Allows exactly one retry of the update-descriptor download per activity instance; it is
	 * never reset.
	 */
	private int mUpdateCheckRetryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps this window, which can show the password box, out of screenshots and
		// the recent-apps preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.selreto_launch_screen);
		
		// Must exist before the wait thread starts, because that thread posts onServiceReady back
		// to the main thread through it.
		mHandler = new Handler();
		mProgressBar = (ProgressBar) findViewById(R.id.splash_progress_bar);
		mLockRoot = (RelativeLayout) findViewById(R.id.splash_password_root);
		mPasswordBox = (EditText)findViewById(R.id.splash_password_submit);
		mSubmitPasswordButton = (Button) findViewById(R.id.splash_password_submit_button);

		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mTimer = (Chronometer) findViewById(R.id.splash_password_delay_timer);
		mForgotPassword = (TextView) findViewById(R.id.forgot_password);
		mInfoText = (TextView) findViewById(R.id.splash_info_text);
		// The same preferences file is reopened by name in getHMSToken.
		mNtqPrefs = getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);

		mForgotPassword.setOnClickListener(view ->  {
			startActivity(new Intent(LauncherActivity.this, ForgotPasswordActivity.class));
		});


		// If the service is already up, the chain starts at once on the main thread; otherwise the
		// service is started and a background thread polls until it is ready.
		if (MasterService.isReady()) {
			onServiceReady();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, MasterService.class));
			mServiceThread = new ServiceWaitThread();
			mServiceThread.start();
		}
	}

	// Called when service is ready
	protected void onServiceReady() {
		Timber.tag(TAG).d("OnServiceReady called");

		// Defaults to true, so a first run migrates. The flag is cleared only on success, so a
		// failed migration runs again at the next start; either way the chain moves on to
		// sipToXmppMigration.
		if (mNtqPrefs.getBoolean("databaseMigration", true)) {
			new DatabaseMigrationTask(LauncherActivity.this, new DatabaseMigrationListener() {
				@Override
				public void onStart() {
					// Keeps the screen awake while the migration runs; onFinish clears the flag
					// again.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mInfoText.setText(R.string.db_migration_in_progress);
				}

				@Override
				public void onFinish(boolean status) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mInfoText.setText("");
					if (status) {
						SharedPreferences.Editor edit = mNtqPrefs.edit();
						edit.putBoolean("databaseMigration", false);
						// commit writes synchronously, so the cleared flag is on disk before the
						// next stage starts.
						edit.commit();
					}
					sipToXmppMigration();
				}
			}).execute();
		} else {
			sipToXmppMigration();
		}
	}

	// Moves the core's SIP chat history into the XMPP database once; retried at the next start
	// until it succeeds.
	private void sipToXmppMigration() {
		// Same pattern as the database flag: it defaults to true, and once it is false the
		// migration is skipped and the chain goes straight to the update check.
		if (!mNtqPrefs.getBoolean(Utils.SIP_TO_XMPP_MIGRATION, true)) {
			updateCheck();
			return;
		}

		new SipToXmppMigrationTask(LauncherActivity.this, new SipToXmppMigrationListener() {
			@Override
			public void onStartSipToXmppMigration() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mInfoText.setText(R.string.db_migration_in_progress);
			}

			@Override
			public void onFinishSipToXmppMigration(boolean success) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mInfoText.setText("");
				if (success) {
					mNtqPrefs.edit().putBoolean(Utils.SIP_TO_XMPP_MIGRATION, false).commit();
				}
				updateCheck();
			}
		}).execute();
	}

	private void updateCheck() {
		String defaultDomain = getString(R.string.default_domain);
		// The server address comes from Utils.getServerIP with the default domain, and the
		// descriptor is requested as XML over HTTPS.
		String serverIP =  Utils.getServerIP(LauncherActivity.this, defaultDomain);
		String updateURL = "https://" + serverIP + "/update.php?xml=true";
		File updateFile = new File(getFilesDir() + "/update.xml");

		// Removes any descriptor left by an earlier run before downloading a new one to the same
		// path.
		if (updateFile.exists()) {
			updateFile.delete();
		}

		FileTransferListener listener = new FileTransferListener() {
			@Override
			public void onStartFileTransfer(int storageId) {}

			@Override
			public void onPauseFileTransfer(int storageId) {}

			@Override
			public void onProgressUpdate(int storageId, int val, int max) {}

			@Override
			public void onCancelFileTransfer(int storageId, String result) {}

			@Override
			public void onCancelFileTransfer(int storageId, int value) {
				// Trace: on the first failure, with any code, the count goes from 0 to 1 and the
				// download is retried. On a second failure, a connection error or timeout still
				// launches the app, but any other code only shows its message and the chain stops
				// there.
				if (mUpdateCheckRetryCount < 1) {
					mUpdateCheckRetryCount += 1;
					updateCheck();
				} else if (value == R.string.error_connecting_message) {
					readyToLaunch();
				} else if (value == R.string.timeout_error) {
					readyToLaunch();
				} else {
					mInfoText.setText(getString(value));
				}
			}

			@Override
			public void onFinishFileTransfer(int storageId, String result) {
				// Uses the path reported by the task, not the local updateFile reference.
				File updateFile = new File(result);
				checkAndProcessUpdates(updateFile);
			}
		};

		FileDownloadTask task = new FileDownloadTask(listener, updateFile, -1);
		task.execute(updateURL);
	}

	private void checkAndProcessUpdates(File updateFile) {
		RemoteProvisioningTask task = null;
		if (updateFile.exists()) {
			// A version of -1 read from the file is treated below as "not offered"; the stored
			// versions default to 0, so any offered version counts as new on a fresh install.
			String newVersion = Utils.getAndroidVersionFromFile(updateFile);
			int availablePhonebookVersion = Utils.getPhonebookVersionFromFile(updateFile);
			int currentPhonebookVersion = mNtqPrefs.getInt(Utils.H10_PHONEBOOK_VERSION, 0);
			int availableSoftphoneConfigVersion = Utils.getSoftphoneConfigVersionFromFile(updateFile);
			int currentSoftphoneConfigVersion = mNtqPrefs.getInt(Utils.H10_SOFTPHONE_CONFIG_VERSION, 0);

			// Check and update phonebook
			if (availablePhonebookVersion != -1 && availablePhonebookVersion != currentPhonebookVersion) {
				try {
				mContactsProvider = ContactsProvider.getInstance();
				mContactsProvider.downloadContacts();

				if (mNtqPrefs != null) {
					// Storing the offered version stops the same refresh from running again at the
					// next start.
					mNtqPrefs.edit().putInt(Utils.H10_PHONEBOOK_VERSION, availablePhonebookVersion).apply();
				}

				ContactsCertificatesManager certsManager = ContactsCertificatesManager.getInstance(this);
				certsManager.deleteAllRowsFromCachedPubCertsTable();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}

			// Check and update softphone config
			if (availableSoftphoneConfigVersion != -1 && availableSoftphoneConfigVersion != currentSoftphoneConfigVersion) {
				try {
				String username = mNtqPrefs.getString("username", null);
				String activationCode = PasswordStore.getInstance(this).getPassword();
				String defaultDomain = getString(R.string.default_domain);

				// Provisioning needs the stored username; without one the update is skipped and
				// the app launches.
				if (username == null) {
					readyToLaunch();
					return;
				}

				task = new RemoteProvisioningTask(getApplicationContext(), username, activationCode, defaultDomain,
					new RemoteProvisioningTask.ProvisioningListener() {
						@Override
						public void onStartProvisioning() {
							mInfoText.setText(R.string.assistant_in_progress_title);
						}

						@Override
						public void onProgressUpdate(int percent) {}

						@Override
						public void onProvisioningError(String errorMessage) {
							mInfoText.setText(errorMessage);
						}

						@Override
						public void onFinishProvisioning(String success) {
							// On "SUCCESS" the core is restarted if it is still alive and the new
							// config version is stored. Any other result launches normally without
							// storing it, so the update is tried again at the next start.
							if (success.equals("SUCCESS")) {
								mInfoText.setText(R.string.remote_provisioning_successful);
								if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
									LinphoneManager.getInstance().restartLinphoneCore();
								}

								SharedPreferences.Editor edit = mNtqPrefs.edit();
								edit.putInt(Utils.H10_SOFTPHONE_CONFIG_VERSION, availableSoftphoneConfigVersion);
								edit.commit();

							} else {
								readyToLaunch();
								return;
							}

							// After a successful reprovision the service is stopped and the
							// launcher reopened in a fresh task, so the whole startup chain runs
							// again with the new configuration.
							stopService(new Intent(Intent.ACTION_MAIN).setClass(LauncherActivity.this, MasterService.class));
							startActivity(new Intent(LauncherActivity.this, LauncherActivity.class));
							finishAffinity();
						}
					});
				task.execute();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					mInfoText.setText("");
					readyToLaunch();
				}
			} else {
				// No softphone config update; check app compatibility and version
				LinphonePreferences lPrefs = LinphonePreferences.instance();
				// Turns on auto-SAS version 1 once the current compatibility version reaches the
				// threshold in Utils.
				if (lPrefs.getCurrentCompatibilityVersion() >= Utils.AUTO_SAS_V1_COMPATIBILITY_VERSION)
					Utils.setAutoSasVersion(this, 1);

				// Three-way choice. Current compatibility above 3009005 shows a dialog that can
				// only start the download. Otherwise, highest compatibility above 3009005 offers
				// the update with a "later" option. Otherwise, a newer version named in the file
				// does the same. Example: current 3009006 is forced; current 3009000 with highest
				// 3009010 is optional.
				if (3009005 < lPrefs.getCurrentCompatibilityVersion()) {
					// App version is outdated
					new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
							.setTitle(getString(R.string.compatibility_update_outdated_app_title))
							.setMessage(R.string.compatibility_update_outdated_app_body)
							.setCancelable(false)
							.setPositiveButton(R.string.dialer_update_action_text, (dialog, which) -> {
								downloadApk(updateFile, newVersion);
							}).show();

				} else if (3009005 < lPrefs.getHighestCompatibilityVersion()) {
					// New app version available
					new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
							.setTitle(getString(R.string.compatibility_update_available_title))
							.setMessage(R.string.compatibility_update_available_body)
							.setCancelable(false)
							.setPositiveButton(R.string.dialer_update_action_text, (dialog, which) -> {
								downloadApk(updateFile, newVersion);
							})
							.setNegativeButton(R.string.later, (dialog, which) -> {
								readyToLaunch();
							}).show();

				} else if (!newVersion.isEmpty() && Utils.isNewerVersion(newVersion) && !isDestroyed()) {
					// New app version available
					new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
							.setTitle(getString(R.string.pref_summary_update_available, newVersion))
							.setCancelable(false)
							.setPositiveButton(R.string.dialer_update_action_text, (dialog, which) -> {
								downloadApk(updateFile, newVersion);
							})
							.setNegativeButton(R.string.later, (dialog, which) -> {
								readyToLaunch();
							}).show();
				} else {
					readyToLaunch();
				}
			}
		} else {
			readyToLaunch();
		}
	}

	private void downloadApk(File updateFile, String newVersion) {
		if (Utils.isExternalStorageWritable()) {
			String appName = getString(R.string.app_name);
			// The app's own cache directory, which other apps cannot write to before the install.
			File apkDownload = new File(getCacheDir() + "/" + appName + "-" + newVersion + ".apk");
			String downloadURL = Utils.getAndroidUpdateUrl(updateFile);

			// Removes a partial or older copy before downloading to the same name.
			if (apkDownload.exists()) {
				apkDownload.delete();
			}

			FileTransferListener listener = new FileTransferListener() {
				@Override
				public void onStartFileTransfer(int storageId) {
					// The progress dialog is created only when the transfer reports its start;
					// setProgressNumberFormat(null) hides the count text and leaves the
					// percentage.
					mProgressDialog = new ProgressDialog(LauncherActivity.this);
					mProgressDialog.setMessage(getString(R.string.download_title));
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setProgressNumberFormat(null);
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setProgress(0);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.download_dismiss),
							(dialog, which) -> {
								// In the forced-update case (current compatibility above 3009005),
								// dismissing asks for confirmation and then exits the whole app.
								// Otherwise it cancels the download and launches normally.
								if (LinphonePreferences.instance().getCurrentCompatibilityVersion() > 3009005) {
									new AlertDialog.Builder(LauncherActivity.this, R.style.H10Theme_AlertDialogue)
											.setTitle(getString(R.string.cancel_download_title))
											.setMessage(R.string.cancel_download_body)
											.setCancelable(false)
											.setPositiveButton(R.string.cancel_download_confirm, (dialog1, which1) -> {
												mDownloadApkTask.cancel(true);
												mProgressDialog.dismiss();
												stopService(new Intent(Intent.ACTION_MAIN).setClass(LauncherActivity.this, MasterService.class));
												finishAffinity();
											})
											.setNegativeButton(R.string.cancel_download_dismiss, (dialog1, which1) -> {
												dialog1.dismiss();
												// Pressing the dialog's button closed it, so
												// choosing to keep downloading shows it again.
												mProgressDialog.show();
											}).show();
								} else {
									mDownloadApkTask.cancel(true);
									mProgressDialog.dismiss();
									readyToLaunch();
								}
							});
					mProgressDialog.show();
				}
				@Override
				public void onPauseFileTransfer(int storageId) {}

				@Override
				public void onProgressUpdate(int storageId, int val, int max) {
					// Only val is applied; max is not passed to the dialog.
					mProgressDialog.setProgress(val);
				}

				@Override
				public void onCancelFileTransfer(int storageId, String result) {}

				@Override
				public void onCancelFileTransfer(int storageId, int value) {}

				@Override
				public void onFinishFileTransfer(int storageId, String result) {
					mProgressDialog.dismiss();
					if (Build.VERSION.SDK_INT >= 24) {
						File file = new File(result);
						Uri uri = FileProvider.getUriForFile(getApplicationContext(),
								"com.selreto.H10P.FileProvider", file);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setData(uri);
						startActivity(intent);

					} else {
						// Before N the installer reads the file itself: readable, not writable, by others.
						new File(result).setReadable(true, false);
						Intent installer = new Intent(Intent.ACTION_VIEW);
						installer.setDataAndType(Uri.fromFile(new File(result)), "application/vnd.android.package-archive");
						installer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						installer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(installer);
					}
					// The launcher closes once the installer has been started.
					finish();
				}
			};

			mDownloadApkTask = new FileDownloadTask(listener, apkDownload, -1);
			mDownloadApkTask.execute(downloadURL);

		} else {
			// Without writable storage the forced-update case exits the app, since it cannot
			// continue on the outdated version; otherwise startup carries on.
			FirebaseCrashlytics.getInstance().log("External storage not writable");
			Toast.makeText(this, R.string.backup_restore_storage_error_message, Toast.LENGTH_LONG).show();
			if (LinphonePreferences.instance().getCurrentCompatibilityVersion() > 3009005) {
				stopService(new Intent(Intent.ACTION_MAIN).setClass(LauncherActivity.this, MasterService.class));
				finishAffinity();
			} else {
				readyToLaunch();
			}
		}
	}

	private void readyToLaunch() {
		Timber.tag(TAG).d("migration check complete and service is ready");
		Class<? extends Activity> classToStart = getClassToStart();

		RootBeer rootBeer = new RootBeer(this);
		// The throw and catch only produce an exception with a stack trace for Crashlytics. A
		// rooted device without the service's override flag is sent to RootDetectedActivity with
		// error code 1, and launching stops here.
		if (rootBeer.isRooted() && !MasterService.sProceedOverride) {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			try {
				crashlytics.log("Root Detected!");
				throw new Exception("Root Detected exception");
			} catch (Exception e) {
				e.printStackTrace();
				crashlytics.recordException(e);

				Intent intent = new Intent(this, RootDetectedActivity.class);
				intent.putExtra("errorCode", 1);
				startActivity(intent);
				finish();
				return;
			}
		}

		if (Version.sdkAboveOrEqual(Version.API11_HONEYCOMB_30)) {
			BluetoothManager.getInstance().initBluetooth();
		}

		// Without Play Services the token comes from Huawei Mobile Services; otherwise the
		// Firebase instance-id token is sent to the server when the async call finishes. Neither
		// path holds up the launch below.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
			getHMSToken();
		} else {
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
				if (!task.isSuccessful()) {
					FirebaseCrashlytics.getInstance().recordException(task.getException());
					return;
				}

				FirebaseMessaging.sendRegistrationToServer(task.getResult().getToken());
			});
		}

		// A locked app goes through biometric or password unlock, which later calls
		// goToMainActivity with unlocked set to true; an unlocked app goes on directly with false.
		if (LinphonePreferences.instance() != null && LinphonePreferences.instance().isAppLocked()) {
			toggleUnlockDialog();
		} else {
			goToMainActivity(classToStart, false);
		}
	}
	
	/**
	 * The result is passed to goToMainActivity, which compares it with LinphoneActivity to decide
	 * whether to push shared text into a running chat.
	 */
	protected Class<? extends Activity> getClassToStart() {		
		if (getResources().getBoolean(R.bool.show_tutorials_instead_of_app)) {
			return TutorialLauncherActivity.class;
		} else if (getResources().getBoolean(R.bool.display_sms_remote_provisioning_activity)
				&& LinphonePreferences.instance().isFirstRemoteProvisioning()) {		
			return RemoteProvisioningActivity.class;
		} else {			
			return DialerActivity.class;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GOOGLE_PLAY_SERVICES_REQUEST && resultCode != RESULT_OK) {
			Toast.makeText(this, R.string.google_play_services_reason, Toast.LENGTH_LONG).show();
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows the lock layout and starts the biometric prompt; the result comes back through the
	 * callback methods at the end of the class.
	 */
	private void toggleUnlockDialog(){
		mProgressBar.setVisibility(View.GONE);
		mLockRoot.setVisibility(View.VISIBLE);
		mTimer.setVisibility(View.GONE);

		String title = String.format(Locale.getDefault(), getString(R.string.biometric_title), getString(R.string.appName));

		mBiometricManager = new BiometricManager.BiometricBuilder(LauncherActivity.this)
				.setTitle(title)
				.setSubtitle(getString(R.string.biometric_subtitle))
				.setDescription(getString(R.string.biometric_description))
				.setNegativeButtonText(getString(R.string.biometric_negative_button_text))
				.build();

		mBiometricManager.authenticate(LauncherActivity.this);
	}

	private void togglePasswordBox(Class<? extends Activity> classToStart) {
		mProgressBar.setVisibility(View.GONE);
		mLockRoot.setVisibility(View.VISIBLE);
		mTimer.setVisibility(View.GONE);

		// Each call replaces the button's listener, so repeated fallbacks from the biometric
		// callbacks don't stack handlers.
		mSubmitPasswordButton.setOnClickListener(view ->  {
			String localPassword = mPasswordBox.getText().toString().trim();

			if (localPassword.isEmpty()) {
				mPasswordBox.setError(getString(R.string.splash_screen_empty_password_error));
			} else {
				// Get local password
				String pass = null;
				boolean storageLocked = true;
				try {
					pass = PasswordStore.getInstance(this).getLocalPassword();
					storageLocked = false;
				} catch (PasswordStore.PasswordStoreException e) {
					e.printStackTrace();
				}

				try {
					String activationCode = storageLocked ? PasswordStore.getInstance(this).getPassword() : pass;
					if (!localPassword.equals(activationCode)) {
						mPasswordBox.setError(getString(R.string.splash_screen_incorrect_password_error));

						// Example: the first and second wrong entries only show the error; the
						// third makes the count 3 and hides the box behind the 10-second timer.
						if (++mPasswordRetryCount >= 3) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								toggleTimer_api24();
							} else {
								toggleTimer_api19();
							}
						}
					} else {
						mLockRoot.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.VISIBLE);
						goToMainActivity(classToStart, true);
					}
				} catch(PasswordStore.PasswordStoreException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					mPasswordBox.setError(getString(R.string.splash_screen_unknown_error));
				}
			}
		});
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	private void toggleTimer_api24() {
		mProgressBar.setVisibility(View.GONE);
		mLockRoot.setVisibility(View.GONE);
		mTimer.setVisibility(View.VISIBLE);

		mTimer.setCountDown(true);
		// Counts down from 10 seconds ahead; the tick listener brings the password box back once
		// base minus now is 0 or less.
		mTimer.setBase(SystemClock.elapsedRealtime() + 10000);
		mTimer.setFormat(getString(R.string.splash_screen_timer_text_api24));
		mTimer.start();

		mTimer.setOnChronometerTickListener(chronometer -> {
			long base = chronometer.getBase();
			if (base - SystemClock.elapsedRealtime() <= 0) {
				mPasswordRetryCount = 0;
				mTimer.stop();
				mTimer.setVisibility(View.GONE);
				mLockRoot.setVisibility(View.VISIBLE);
			}
		});
	}

	private void toggleTimer_api19() {
		mProgressBar.setVisibility(View.GONE);
		mLockRoot.setVisibility(View.GONE);
		mTimer.setVisibility(View.VISIBLE);

		// This chronometer counts up from now, so the lockout ends when 10000 ms have passed since
		// the base.
		mTimer.setBase(SystemClock.elapsedRealtime());
		mTimer.setFormat(getString(R.string.splash_screen_timer_text_api19));
		mTimer.start();

		mTimer.setOnChronometerTickListener(chronometer -> {
			long base = chronometer.getBase();
			if (SystemClock.elapsedRealtime() - base >= 10000) {
				mPasswordRetryCount = 0;
				mTimer.stop();
				mTimer.setVisibility(View.GONE);
				mLockRoot.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Starts MessagingService, then after a 1-second delay opens DialerActivity. It forwards the
	 * launch intent's data URI, the unlocked flag, a SipUri chat target and any shared plain text,
	 * then finishes.
	 */
	public void goToMainActivity(Class<? extends Activity> classToStart, boolean unlocked) {
		startService(new Intent(this, MessagingService.class));

		mHandler.postDelayed(() -> {
			Intent intent = new Intent(this, DialerActivity.class);

			Intent sourceIntent = this.getIntent();

			String sharedIntent = null;
			if (sourceIntent != null) {
				String action = sourceIntent.getAction();
				String type = sourceIntent.getType();

				Uri data = this.getIntent().getData();
				if (data != null) {
					intent.setData(data);
				}

				intent.putExtra("app_unlocked", unlocked);

				try {
					// getStringExtra returns null when the extra is absent; calling isEmpty then
					// throws, and the catch treats that as "no chat to open".
					String sipExtra = this.getIntent().getStringExtra("SipUri");
					if (!sipExtra.isEmpty()) {
						intent.putExtra("GoToChat", true);
						intent.putExtra("SipUri", sipExtra);
					}
				} catch (Exception e) {
					Timber.tag(TAG).d("No intent extras to go to chat %s", e);
				}

				// Only ACTION_SEND with type text/plain and a non-null EXTRA_TEXT is forwarded as
				// "msgShared".
				if (Intent.ACTION_SEND.equals(action) && type != null) {
					if ("text/plain".equals(type)) {
						String sharedText = sourceIntent.getStringExtra(Intent.EXTRA_TEXT);
						if (sharedText != null) {
							sharedIntent = sharedText;

							intent.putExtra("msgShared", sharedText);
						}
					}
				}
			}

			startActivity(intent);

			// The shared text is also passed to an existing LinphoneActivity instance, but only
			// when that is the requested class and text was actually shared.
			if (classToStart == LinphoneActivity.class && LinphoneActivity.isInstanciated() && sharedIntent != null)
				LinphoneActivity.instance().displayChat(null, sharedIntent);

			finish();
		}, 1000);
	}

	/**
	 * Each biometric case that cannot complete falls back to the password box for the same target
	 * class.
	 */
	@Override
	public void onSdkVersionNotSupported() {
		togglePasswordBox(getClassToStart());
	}

	@Override
	public void onBiometricAuthenticationNotSupported() {
		togglePasswordBox(getClassToStart());
	}

	@Override
	public void onBiometricAuthenticationNotAvailable() {
		togglePasswordBox(getClassToStart());
	}

	@Override
	public void onBiometricAuthenticationPermissionNotGranted() {
		togglePasswordBox(getClassToStart());
	}

	@Override
	public void onBiometricAuthenticationInternalError(String error) {
		// The error text is shown before falling back to the password box.
		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		togglePasswordBox(getClassToStart());
	}

	@Override
	public void onAuthenticationFailed() {

	}

	@Override
	public void onAuthenticationCancelled() {
		// Stops the biometric prompt before the password box takes its place.
		mBiometricManager.cancelAuthentication();
		togglePasswordBox(getClassToStart());
	}

	@Override
	public void onAuthenticationSuccessful() {
		// Hides the lock layout and shows the spinner while the delayed launch in goToMainActivity
		// is pending.
		mLockRoot.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		goToMainActivity(getClassToStart(), true);
		Toast.makeText(getApplicationContext(), getString(R.string.biometric_success),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBiometricPromptUnavailable() {
		togglePasswordBox(getClassToStart());
	}

	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		togglePasswordBox(getClassToStart());
	}

	/**
	 * Checks the service every 30 ms off the main thread, then posts onServiceReady to the main
	 * thread through mHandler. An interrupt ends the thread with a RuntimeException.
	 */
	private class ServiceWaitThread extends Thread {
		public void run() {
			while (!MasterService.isReady()) {
				try {
					sleep(30);					
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			mServiceThread = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * HmsInstanceId.getToken is a blocking call, so the token is fetched on a separate thread. The
	 * huaweiMobileServices flag is set, and the token is sent to the server, only when a non-empty
	 * token comes back.
	 */
	private void getHMSToken() {
		new Thread() {
			@Override
			public void run() {
				try {
					String appId = AGConnectServicesConfig.fromContext(LauncherActivity.this).getString("app_info/app_id");
					String token = HmsInstanceId.getInstance(LauncherActivity.this).getToken(appId, "HCM");
					Log.i(TAG, "get token completed");

					if (!TextUtils.isEmpty(token)) {
						// This is the same "ntqPrefs" file as mNtqPrefs, opened again by name
						// inside the thread.
						SharedPreferences.Editor edit = getSharedPreferences("ntqPrefs", MODE_PRIVATE).edit();
						edit.putBoolean("huaweiMobileServices", true);
						edit.commit();

						HuaweiPushKitService.refreshedTokenToServer(token);
					}

				} catch (ApiException e) {
					Log.e(TAG, "get token failed, " + e);
				}
			}
		}.start();
	}
}
