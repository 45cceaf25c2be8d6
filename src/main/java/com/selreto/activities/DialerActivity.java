/*
 * Runs the main tabbed screen. onCreate sends the user to the launcher, login or password-creation
 * screen when the Linphone manager is missing, the app is locked, no account exists or no local
 * password can be read; otherwise it loads the stored SIP password into the Linphone config and
 * builds the tab fragments. The bottom bar swaps those fragments into one container, and the
 * toolbar subtitle tracks network quality, SIP registration and XMPP state. The core listener is
 * attached in onResume and removed in onPause, so its callbacks arrive only while the screen is in
 * front.
 */
package com.selreto.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.fragments.CallLogFragment;
import com.selreto.fragments.ConnectionFragment;
import com.selreto.fragments.ContactsFragment;
import com.selreto.fragments.RecentChatsFragment;
import com.selreto.fragments.SecureStorageFoldersFragment;
import com.selreto.fragments.SecureStorageFragment;
import com.selreto.fragments.SettingsFragment;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.network.FileDownloadTask;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.LpConfig;

import timber.log.Timber;

public class DialerActivity extends AppCompatActivity {
    private static final String TAG = "DialerActivity";

    /**
     * True only between onResume and onPause. It is public and static, so it can be read without
     * an instance.
     */
    public static boolean isDialerActivityTheMainFocus;
    /**
     * Set true in onCreate, and set false in onPause or when a notification opens a chat. While it
     * is true, onResume selects the chat tab. For example, the first resume after a normal launch
     * selects chat, and later resumes keep the tab the user picked.
     */
    public static  boolean createRecentChatsFragment;
    /**
     * Receives XMPP connection-state and unauthorized broadcasts. It is created anew and
     * registered on the local broadcast manager in every onResume, replacing the previous one, and
     * unregistered in onDestroy.
     */
    public static BroadcastReceiver sBroadcastReceiver;

    /**
     * Request codes that tie a runtime permission request to its onRequestPermissionsResult
     * callback.
     */
    private static final int PERMISSIONS_RECORD_AUDIO_ECHO_CANCELLER = 209;
    private static final int PERMISSIONS_READ_EXTERNAL_STORAGE_DEVICE_RINGTONE = 210;
    private static final int PERMISSIONS_REQUEST_SYNC = 207;
    private static final int PERMISSIONS_RECORD_AUDIO_ECHO_TESTER = 211;
    /**
     * Back-stack entry name used when the connection-info panel is added, so Back removes that
     * panel.
     */
    public static final String CONNECTION_INFO_FRAGMENT_TAG = "CONNECTION_INFO_FRAGMENT";

    private FileDownloadTask mDownloadApkTask;
    private File mUpdateFile;
    private File mDownloadFile;
    private ContactsProvider mContactsProvider;
    private AlertDialog mAlertDialog;
    private LinphoneCoreListenerBase mCoreListener;
    private ProgressDialog mMigrationProgressDialog;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mProvisioningDialog;
    private FrameLayout mFragmentContainer;
    private FragmentManager mFragmentManager;
    private Toolbar mToolbar;
    private RecentChatsFragment mRecentChatsFragment;
    private ContactsFragment mContactsFragment;
    private SecureStorageFoldersFragment mSecureStorageFolders;
    private SecureStorageFragment mSecureStorage;
    private CallLogFragment mCallLogFragment;
    private SettingsFragment mSettingsFragment;

    /**
     * Widgets of the activity
     */
    private BottomNavigationView mNavigationBar;
    private ViewPager mViewPager;
    private LinearLayout mReturnToCall;
    private RelativeLayout mRootLayout;

    /**
     * Preferences file ntqPrefs, holding the isFirstRegistration and showAppLaunchDialog flags.
     */
    private SharedPreferences mNonVitalPrefs;
    private LocalBroadcastManager mBroadcastManager;
    private ConnectivityManager mConnectivityManager;
    private TelephonyManager mTelephonyManager;

    /**
     * Explicit-component intents for device-maker power and autostart settings screens.
     * requestPermissions offers only the first one that resolves on the device, so array order
     * sets priority.
     */
    private static final Intent[] POWER_MANAGER_INTENTS = {

            new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity")),

            new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),

            new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")),

            new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"))};


    private BroadcastReceiver mPushNotifTester;

    /**
     * Every tab selection swaps its fragment into the container, sets the tab title and clears the
     * subtitle. The chat and call-log tabs also clear their badges. Returning true, even for an
     * unknown id, keeps the tapped item shown as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mNavigationListener = item -> {
        switch (item.getItemId()) {
            case R.id.dialer_activity_navigation_chat:
                clearNewChatsBadge();
                showFragment(mRecentChatsFragment);
                mToolbar.setTitle(R.string.dialer_menu_chat_title);
                mToolbar.setSubtitle("");
                break;
            case R.id.dialer_activity_navigation_contacts:
                showFragment(mContactsFragment);
                mToolbar.setTitle(R.string.dialer_menu_contacts_title);
                mToolbar.setSubtitle("");
                break;
            case R.id.dialer_activity_navigation_log:
                clearMissedCallsBadge();
                showFragment(mCallLogFragment);
                mToolbar.setTitle(R.string.dialer_menu_call_log_title);
                mToolbar.setSubtitle("");
                break;
            case R.id.dialer_activity_navigation_secure_storage:
                showFragment(mSecureStorageFolders);
                mToolbar.setTitle(R.string.dialer_menu_secure_store_title);
                mToolbar.setSubtitle("");
                break;
            case R.id.dialer_activity_navigation_settings:
                showFragment(mSettingsFragment);
                mToolbar.setTitle(R.string.dialer_menu_settings_title);
                mToolbar.setSubtitle("");
                break;
            default:
                break;
        }
        return true;
    };
    /**
     * Keeps the bottom bar in step with a swiped pager by using the page position as the menu
     * index. For example, page 2 selects the third menu item, and setting the selected item runs
     * mNavigationListener, which shows that fragment.
     */
    private ViewPager.OnPageChangeListener mOnPageChangedListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            int itemId = mNavigationBar.getMenu().getItem(position).getItemId();
            mNavigationBar.setSelectedItemId(itemId);
        }
    };
    private View.OnClickListener mReRegister = view -> connectionFragment();
    /**
     * Toolbar click handler set by checkNetworkConditions when the network is poor. It dismisses
     * any open dialog before building the explanation dialog, whose OK button asks a live core to
     * refresh its registrations.
     */
    private View.OnClickListener mShowPoorNetworkDialogue = view -> {

        // mAlertDialog is created in onCreate before this handler can be attached, so it is
        // non-null here.
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        mAlertDialog = new AlertDialog.Builder(DialerActivity.this)
                .setTitle(R.string.poor_network_conditions)
                .setMessage(R.string.poor_network_conditions_extended)
                .setNeutralButton(R.string.button_ok, (dialog, which) -> {
                    LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                    if (lc != null) {
                        lc.refreshRegisters();
                    }
                    dialog.dismiss();
                }).show();

    };


    /**
     * Adds, rather than replaces, the connection-info panel in its own container above the current
     * tab. It goes on the back stack, so Back closes it and leaves the tab container untouched.
     */
    private void connectionFragment() {
        ConnectionFragment connectionFragment = new ConnectionFragment();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(R.id.connection_info_fragment_container, connectionFragment);
        transaction.addToBackStack(CONNECTION_INFO_FRAGMENT_TAG);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialer);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Reset on each creation so the first onResume opens the chat tab, unless a notification
        // chat is opened further down.
        createRecentChatsFragment = true;

        // Changes the service notification only when MasterService is ready. From Android 8 (O) on
        // it is shown; below that it is hidden.
        if (MasterService.isReady()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MasterService.instance().showServiceNotification();
            } else {
                MasterService.instance().hideServiceNotification();
            }
        }

        boolean goToChatFromNotification = false;
        Intent intent = new Intent(DialerActivity.this, XMPPChatActivity.class);
        String sipUri = "";

        //go to Chat from notification
        try {

            // An absent extra gives null, so isEmpty throws and the catch logs it with
            // goToChatFromNotification still false. An empty string also leaves it false.
            sipUri = getIntent().getStringExtra("SipUri");

            if (!sipUri.isEmpty()) {

                goToChatFromNotification = true;

                // A peer URI containing @conference opens GroupChatActivity instead of
                // XMPPChatActivity, with the same extras.
                if (sipUri.contains("@conference")) {
                    intent = new Intent(DialerActivity.this, GroupChatActivity.class);
                }

                intent.putExtra("GoToChat", true);
                intent.putExtra("SipUri", sipUri);
                //reuse the chat activity if it is already on top
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            }


        } catch (Exception e) {
            Timber.tag(TAG).d("No intent extras to go to chat %s", e);
        }


        // locked holds the app_unlocked extra and is false when the extra is absent.
        boolean locked = getIntent().getBooleanExtra("app_unlocked", false);

        // Leaves for LauncherActivity when the Linphone manager is not instantiated, or when the
        // app is locked and the intent did not carry app_unlocked=true. setClass retargets this
        // activity's own intent, so its extras carry over, and the chat target is set on it again.
        if (!LinphoneManager.isInstanciated() || (LinphonePreferences.instance().isAppLocked() && !locked)) {

            Intent launcherIntent = getIntent().setClass(this, LauncherActivity.class);

            if (goToChatFromNotification) {
                launcherIntent.putExtra("GoToChat", true);
                launcherIntent.putExtra("SipUri", sipUri);
            }

            // finish removes this screen, so Back from the launcher does not return here. The
            // early return skips all view setup, which is why onDestroy null-checks the broadcast
            // manager.
            finish();
            startActivity(launcherIntent);
            return;
        }

        try {

            // Runs only after first launch and first remote provisioning are both done. The SIP
            // password read from PasswordStore is written into the in-memory config section
            // auth_info_0 on every creation.
            if (!LinphonePreferences.instance().isFirstLaunch() && !LinphonePreferences.instance().isFirstRemoteProvisioning()) {

                //put the SIP password from the password store into the in-memory configuration

                String sipPassword = PasswordStore.getInstance(this).getPassword();


                // An empty secure-storage key only shows an error dialog; startup continues below.
                if (PasswordStore.getInstance(this).getSecureStorageKey().isEmpty()) {

                    new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                            .setTitle(R.string.retrieve_key_error_title)
                            .setMessage(R.string.retrieve_key_error_message)
                            .setPositiveButton(R.string.button_ok, (dialog, whichButton)
                                    -> dialog.dismiss()).show();


                }

                LpConfig config = LinphonePreferences.instance().getConfig();

                if (config != null) {
                    // Requires a non-null config. The username read from the same section becomes
                    // the Crashlytics user id through logIdentifierForCrashlytics.
                    config.setString("auth_info_0", "passwd", sipPassword);

                    String sipUsername = config.getString("auth_info_0", "username", "");
                    logIdentifierForCrashlytics(sipUsername);

                }

            }

        } catch (Exception e) {

            // Any failure in this block, including from PasswordStore, is reported to Crashlytics,
            // and startup continues without the password copied.
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        // On first launch, an existing account marks the first launch as done. With zero accounts
        // the user is sent to LoginActivity and nothing below runs.
        if (LinphonePreferences.instance().isFirstLaunch()) {
            if (LinphonePreferences.instance().getAccountCount() > 0) {
                LinphonePreferences.instance().firstLaunchSuccessful();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
                finish();

                return;
            }
        }

        // The chat opens only after the lock and login checks have passed. Clearing
        // createRecentChatsFragment stops onResume from selecting the chat tab.
        if (goToChatFromNotification) {
            createRecentChatsFragment = false;
            startActivity(intent);
        }

        mRootLayout = (RelativeLayout) findViewById(R.id.dialer_activity_root);

        mReturnToCall = (LinearLayout) findViewById(R.id.dialer_return_to_call);

        mToolbar = (Toolbar) findViewById(R.id.dialer_activity_toolbar);
        mViewPager = (ViewPager) findViewById(R.id.dialer_activity_view_pager);
        mNavigationBar = (BottomNavigationView) findViewById(R.id.dialer_activity_navigation_bar);
        mFragmentContainer = (FrameLayout) findViewById(R.id.dialer_activity_fragment_container);

        mNavigationBar.setOnNavigationItemSelectedListener(mNavigationListener);

        setSupportActionBar(mToolbar);
        mToolbar.setTitle(R.string.app_name);

        // Empty placeholder dialog, so mShowPoorNetworkDialogue can call isShowing before any real
        // dialog exists. Later handlers replace it.
        mAlertDialog = new AlertDialog.Builder(DialerActivity.this, R.style.H10Theme_AlertDialogue)
                .create();

        // Each tab's fragment is created once and reused, so switching tabs puts the same
        // instances back into the container.
        mCallLogFragment = new CallLogFragment();
        mContactsFragment = new ContactsFragment();
        mRecentChatsFragment = new RecentChatsFragment();
        mSecureStorage = new SecureStorageFragment();
        mSecureStorageFolders = new SecureStorageFoldersFragment();
        mSettingsFragment = new SettingsFragment();

        mUpdateFile = new File(getFilesDir() + "/update.xml");
        mDownloadFile = new File(getFilesDir() + "/phonebook/app.apk");


        mNonVitalPrefs = getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mFragmentManager = getSupportFragmentManager();
        // requestPermissions reads mNonVitalPrefs, so it must run after the preferences are loaded
        // above.
        requestPermissions();
        LinphoneManager.getLc().setDeviceRotation(0);

        // On the first registration the bottom bar is hidden for 1500 ms and then shown. The flag
        // is then stored as false, so later creations show the bar at once.
        if (mNonVitalPrefs.getBoolean("isFirstRegistration", true)) {
            mNavigationBar.setVisibility(View.GONE);
            new Handler().postDelayed(() -> {
                mNavigationBar.setVisibility(View.VISIBLE);

                SharedPreferences.Editor editor = mNonVitalPrefs.edit();
                editor.putBoolean("isFirstRegistration", false);
                editor.apply();
            }, 1500);
        }

        // Attached in onResume and removed in onPause. Its callbacks update this screen's views
        // directly from core events.
        mCoreListener = new LinphoneCoreListenerBase() {

            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {

                // onResume opens IncomingCallActivity when the current call is still
                // IncomingReceived at resume time.
                if (state == LinphoneCall.State.IncomingReceived) {
                    // incoming calls are not handled here
                } else if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress) {
                    // Both outgoing states start OutgoingCallActivity, so it can be started once
                    // for each of these state changes.
                    startActivity(new Intent(DialerActivity.this, OutgoingCallActivity.class));
                } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased) {
                    // End and release hide the return-to-call bar and clear
                    // MasterService.sPausedCall, so onResume stops offering a paused call.
                    mReturnToCall.setVisibility(View.GONE);
                    MasterService.sPausedCall = null;
                }
            }

            @Override
            public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
                // Passes the room to the recent chats list and badges the chat tab, even when
                // another tab is showing.
                if (mRecentChatsFragment != null) {
                    mRecentChatsFragment.notifyMessageReceived(cr);
                }
                showNewChatsBadge();
            }

            @Override
            public void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {

                // Names the sender by contact full name when the peer URI matches a contact,
                // otherwise by the address user part. For example, an unknown peer with user part
                // 1001 fills the placeholder with 1001.
                LinphoneAddress from = cr.getPeerAddress();

                LinphoneContact contact = ContactsProvider.getInstance().findContactByAddress(from.asStringUriOnly());
                String contactName = contact != null ? contact.getFullName() : from.getUserName();

                String messageError = String.format(Locale.getDefault(), getString(R.string.unable_to_decrypt_error), contactName);

                // Each undecryptable message replaces mAlertDialog with a new dialog, which is
                // shown only while the activity is not finishing.
                mAlertDialog = new AlertDialog.Builder(DialerActivity.this, R.style.H10Theme_AlertDialogue)
                        .setTitle(R.string.error)
                        .setMessage(messageError)
                        .setPositiveButton(R.string.button_ok, null)
                        .create();

                if (!isFinishing() && !mAlertDialog.isShowing()) {
                    mAlertDialog.show();
                }

            }

            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {

                // Maps each registration state to a toolbar subtitle; states not listed leave the
                // subtitle unchanged. On success, with phone-number validation enabled and the
                // account on the default domain, it calls LinphoneManager.isAccountWithAlias and
                // ignores the result.
                if (state.equals(LinphoneCore.RegistrationState.RegistrationOk)) {

                    mToolbar.setSubtitle(R.string.registration_success_title);

                    if (getResources().getBoolean(R.bool.use_phone_number_validation)) {
                        String defaultDomain = getString(R.string.default_domain);
                        if (cfg.getDomain().equals(defaultDomain) && state.equals(LinphoneCore.RegistrationState.RegistrationOk)) {
                            LinphoneManager.getInstance().isAccountWithAlias();
                        }

                    }
                } else if (state.equals(LinphoneCore.RegistrationState.RegistrationProgress)) {

                    mToolbar.setSubtitle(R.string.registration_in_progress_title);

                } else if (state.equals(LinphoneCore.RegistrationState.RegistrationFailed)) {

                    mToolbar.setSubtitle(R.string.registration_failed_title);

                } else if (state.equals(LinphoneCore.RegistrationState.RegistrationNone)) {

                    mToolbar.setSubtitle(R.string.registration_none_title);

                }

            }
        };

        // mPushNotifTester forwards the pnRespTime extra of a pnReceivedSuccessfully broadcast to
        // the settings fragment. It is registered once here and unregistered in onDestroy.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mPushNotifTester = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String resTime = intent.getStringExtra("pnRespTime");
                mSettingsFragment.pushNotificationSuccess(resTime);
            }
        };
        mBroadcastManager.registerReceiver(mPushNotifTester, new IntentFilter("pnReceivedSuccessfully"));

       try {
            // If reading the local password throws PasswordStoreException, the user is sent to
            // CreatePasswordActivity and this screen finishes. The receiver registered above is
            // released in onDestroy.
            PasswordStore.getInstance(this).getLocalPassword();
       } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
            Intent createPasswordIntent = new Intent(this, CreatePasswordActivity.class);
            startActivity(createPasswordIntent);
            finish();

       }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dialer_activity_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Shows the connection-info panel; other items fall through to the default handling.
            case R.id.dialer_activity_options_registration_info:
                connectionFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Repeats the notification-to-chat routing of onCreate for an instance that is already
        // running, without the lock or login checks.
        super.onNewIntent(intent);

        Intent xmppChatIntent = new Intent(DialerActivity.this, XMPPChatActivity.class);

        //go to Chat from notification
        try {

            String sipUri = intent.getStringExtra("SipUri");

            // A null SipUri throws on isEmpty and the catch only logs, so an intent without the
            // extra changes nothing.
            if (!sipUri.isEmpty()) {

                if (sipUri.contains("@conference")) {
                    xmppChatIntent = new Intent(DialerActivity.this, GroupChatActivity.class);
                }

                xmppChatIntent.putExtra("GoToChat", true);
                xmppChatIntent.putExtra("SipUri", sipUri);
                //reuse the chat activity if it is already on top
                xmppChatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The extras are removed from the delivered intent after they have been copied
                // into the chat intent.
                intent.removeExtra("SipUri");
                intent.removeExtra("GoToChat");
                startActivity(xmppChatIntent);
            }


        } catch (Exception e) {
            Log.d(TAG, "No intent extras to go to chat " + e);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        isDialerActivityTheMainFocus = true;

        // True only on the first resume after onCreate without a notification chat, because
        // onPause clears it. Selecting the item runs mNavigationListener, which shows the chat
        // fragment.
        if (createRecentChatsFragment) {
            mNavigationBar.setSelectedItemId(R.id.dialer_activity_navigation_chat);
        }

        // The managers are fetched again before checkNetworkConditions reads the active network
        // and the telephony network type.
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the poor-network subtitle first; registration and XMPP updates that arrive later
        // overwrite it.
        checkNetworkConditions();

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Registrations are refreshed and the listener attached on every resume. onPause
            // removes it, so each addListener has a matching removeListener.
            lc.refreshRegisters();
            lc.addListener(mCoreListener);

            // Badges reflect the counts at resume time. Any missed call shows the call-log badge,
            // which stays until that tab is opened. The chat badge follows the service's message
            // count; for example, a count of 0 clears it.
            int missedCalls = lc.getMissedCallsCount();
            int newMessages = MasterService.instance().getMessageNotifCount();


            if (missedCalls > 0) {
                showMissedCallsBadge();
            }

            if (newMessages > 0) {
                showNewChatsBadge();
            } else {
                clearNewChatsBadge();
            }


            // The return bar is hidden first and shown again only for an active or paused call.
            // For example, a current call in StreamsRunning shows the bar, and tapping it opens
            // InCallActivity.
            mReturnToCall.setVisibility(View.GONE);
            LinphoneCall currentCall = lc.getCurrentCall();
            if (currentCall != null) {
                LinphoneCall.State state = currentCall.getState();
                if (state.equals(LinphoneCall.State.StreamsRunning) || state.equals(LinphoneCall.State.Paused) || state.equals(LinphoneCall.State.PausedByRemote) || state.equals(LinphoneCall.State.Connected)) {
                    mReturnToCall.setVisibility(View.VISIBLE);
                    mReturnToCall.setOnClickListener(view -> startActivity(new Intent(DialerActivity.this, InCallActivity.class)));

                } else if (state == LinphoneCall.State.IncomingReceived) {
                    // A call still ringing at resume opens the incoming screen. The outgoing
                    // states open OutgoingCallActivity, as the core listener does.
                    startActivity(new Intent(DialerActivity.this, IncomingCallActivity.class));

                } else if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress) {
                    startActivity(new Intent(DialerActivity.this, OutgoingCallActivity.class));

                } else if (state == LinphoneCall.State.CallUpdatedByRemote) {
                    mReturnToCall.setVisibility(View.VISIBLE);
                    mReturnToCall.setOnClickListener(view -> startActivity(new Intent(DialerActivity.this, InCallActivity.class)));

                }
            } else if (MasterService.sPausedCall != null) {
                mReturnToCall.setVisibility(View.VISIBLE);
                mReturnToCall.setOnClickListener(view -> startActivity(new Intent(DialerActivity.this, InCallActivity.class)));
            }
        }


        if (sBroadcastReceiver != null) {
            mBroadcastManager.unregisterReceiver(sBroadcastReceiver);
        }

        // Reads MessagingService.getState rather than the intent to choose the subtitle. For
        // example, CONNECTING with a reconnectingIn extra puts that value into the countdown
        // subtitle.
        sBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "xmppConnectionState":

                        if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {
                            mToolbar.setSubtitle(R.string.registration_success_title);
                        } else if (MessagingService.getState().equals(XMPPConnection.ConnectionState.DISCONNECTED)) {
                            mToolbar.setSubtitle(R.string.registration_failed_title);
                        } else if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTING)) {

                            if (intent.getStringExtra("reconnectingIn") != null) {
                                mToolbar.setSubtitle(getString(R.string.registration_in_progress_title_countdown, intent.getStringExtra("reconnectingIn")));
                            } else {
                                mToolbar.setSubtitle(R.string.registration_in_progress_title);
                            }
                        }

                        break;
                    // An unauthorized broadcast opens the password reset screen and closes this
                    // task's activities.
                    case "unauthorized":
                        passwordReset();
                        break;

                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("xmppConnectionState");
        filter.addAction("unauthorized");
        mBroadcastManager.registerReceiver(sBroadcastReceiver, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing createRecentChatsFragment makes later resumes keep the selected tab. Removing
        // the listener balances the addListener in onResume.
        createRecentChatsFragment = false;
        isDialerActivityTheMainFocus = false;

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mCoreListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both null checks are needed because onCreate can return before the broadcast manager or
        // the receivers exist, yet onDestroy still runs after finish.
        if (mBroadcastManager != null && mPushNotifTester != null)
            mBroadcastManager.unregisterReceiver(mPushNotifTester);

        if (sBroadcastReceiver != null && mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(sBroadcastReceiver);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array means the request was interrupted; returning here avoids
        // reading grantResults[0].
        if (permissions.length <= 0) {
            return;
        }
        switch (requestCode) {

            // For contact sync, only the first result is read. If granted, the sync account is set
            // up; otherwise only the contact manager is initialised.
            case PERMISSIONS_REQUEST_SYNC:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ContactsManager.getInstance().initializeSyncAccount(getApplicationContext(), getContentResolver());
                } else {
                    ContactsManager.getInstance().initializeContactManager(getApplicationContext(), getContentResolver());
                }
                break;

        }
    }

    /**
     * Tags Crashlytics reports with the SIP username read from the config.
     */
    private void logIdentifierForCrashlytics(String sipIdentity) {
        FirebaseCrashlytics.getInstance().setUserId(sipIdentity);
    }

    /**
     * Badge state lives only in the icon drawable, so showing it means swapping in the badged
     * icon.
     */
    private void showMissedCallsBadge() {
        mNavigationBar.getMenu()
                .findItem(R.id.dialer_activity_navigation_log)
                .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_history_white_with_badge_24px));
    }

    /**
     * Resets the core's missed-call count, so the next onResume does not bring the badge back, and
     * restores the plain icon. Nothing happens when the manager is not instantiated.
     */
    private void clearMissedCallsBadge() {
        if (LinphoneManager.isInstanciated()) {
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.resetMissedCallsCount();
            }

            mNavigationBar.getMenu()
                    .findItem(R.id.dialer_activity_navigation_log)
                    .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_history_white_24dp));
        }
    }

    private void showNewChatsBadge() {
        mNavigationBar.getMenu()
                .findItem(R.id.dialer_activity_navigation_chat)
                .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_chat_white_with_badge_24px));
    }

    /**
     * Zeroes the service's message count and removes its notification before restoring the plain
     * icon. An exception from any step is reported to Crashlytics, and the remaining steps are
     * skipped.
     */
    private void clearNewChatsBadge() {

        try {
            MasterService.instance().resetMessageNotifCount();
            MasterService.instance().removeMessageNotification();

            mNavigationBar.getMenu()
                    .findItem(R.id.dialer_activity_navigation_chat)
                    .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_chat_white_24dp));
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Gathers every missing runtime permission into one request, then asks for a
     * battery-optimization exemption. After that it may show a single dialog pointing to a device
     * power-settings screen.
     */
    private void requestPermissions() {

        List<String> permissionsToRequest = new ArrayList<>();

        int readPhoneState = ContextCompat.checkSelfPermission(DialerActivity.this, Manifest.permission.READ_PHONE_STATE);
        int readExternalStorage = ContextCompat.checkSelfPermission(DialerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int recordAudio = ContextCompat.checkSelfPermission(DialerActivity.this, Manifest.permission.RECORD_AUDIO);
        int camera = ContextCompat.checkSelfPermission(DialerActivity.this, Manifest.permission.CAMERA);
        int useFullScreenIntent = ContextCompat.checkSelfPermission(DialerActivity.this, Manifest.permission.USE_FULL_SCREEN_INTENT);

        // Some permissions are asked in pairs: a missing READ_EXTERNAL_STORAGE also asks for
        // WRITE_EXTERNAL_STORAGE, and a missing READ_PHONE_STATE also asks for MODIFY_PHONE_STATE.
        // For example, with storage and camera missing, the request holds READ_EXTERNAL_STORAGE,
        // WRITE_EXTERNAL_STORAGE and CAMERA.
        if (readExternalStorage != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

        if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
            permissionsToRequest.add(Manifest.permission.MODIFY_PHONE_STATE);
        }

        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        if (camera != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }

        // USE_FULL_SCREEN_INTENT is requested only from Android 10 (Q) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && useFullScreenIntent != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.USE_FULL_SCREEN_INTENT);
        }

        // No system prompt appears when everything is already granted. The result arrives in
        // onRequestPermissionsResult with code PERMISSIONS_READ_EXTERNAL_STORAGE_DEVICE_RINGTONE.
        if (permissionsToRequest.size() > 0)
            ActivityCompat.requestPermissions(DialerActivity.this,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    PERMISSIONS_READ_EXTERNAL_STORAGE_DEVICE_RINGTONE);


        final String packageName = getPackageName();

        // From Android 6 (M) on, an app not yet exempt from battery optimization opens the system
        // exemption prompt for its own package. It does so only when some activity resolves that
        // intent, so startActivity has a handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (null != powerManager) {
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    Intent powerConsumptionIntent = new Intent();
                    powerConsumptionIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    powerConsumptionIntent.setData(Uri.parse("package:" + packageName));
                    if (powerConsumptionIntent.resolveActivityInfo(getPackageManager(), 0) != null) {

                        startActivity(powerConsumptionIntent);
                    }

                }
            }
        }

        // The dialog below keeps appearing until the user taps its settings button, which stores
        // showAppLaunchDialog as false.
        if (!mNonVitalPrefs.getBoolean("showAppLaunchDialog", true))
            return;

        // Only the first intent that resolves is offered, because the loop breaks after building
        // its dialog. For example, if the first entry does not resolve but the second does, the
        // second's text and screen are used.
        for (final Intent intent : POWER_MANAGER_INTENTS) {

            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

                Timber.tag(TAG).d(intent.getComponent().getClassName());

                String title = "";
                String message = "";

                // The title and message depend on which settings screen resolved. The default
                // branch covers any other component added to the array.
                switch (intent.getComponent().getClassName()) {
                    case "com.huawei.systemmanager.optimize.process.ProtectActivity":
                        //check protected apps
                        title = getString(R.string.title_protected_apps);
                        message = getString(R.string.message_protected_apps, getString(R.string.app_name));

                        break;
                    case "com.miui.permcenter.autostart.AutoStartManagementActivity":
                        //check auto start
                        title = getString(R.string.title_autostart_apps);
                        message = getString(R.string.message_autostart_apps, getString(R.string.app_name));

                        break;
                    case "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity":
                        //Huawei specific, alternative to protected and auto start


                        title = getString(R.string.huawei_title_app_launch);

                        message = getString(R.string.message_app_launch, getString(R.string.app_name));

                        break;
                    default:
                        //to handle other devices
                        title = getString(R.string.title_app_launch);

                        message = getString(R.string.message_app_launch, getString(R.string.app_name));

                        break;
                }

                // Effectively final copies, so the nested failure dialog inside the lambda can
                // reuse the texts.
                String finalTitle = title;
                String finalMessage = message;

                // The dialog cannot be cancelled, so it closes only through its button. Tapping it
                // stores the flag with commit before opening the screen; if startActivity throws,
                // a second dialog reports that the screen could not be opened.
                new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue).setTitle(title).setMessage(message)
                        .setPositiveButton(getString(R.string.go_to_setting), (dialog, which) -> {

                            SharedPreferences.Editor editor = mNonVitalPrefs.edit();
                            editor.putBoolean("showAppLaunchDialog", false);
                            editor.commit();

                            dialog.dismiss();
                            try {
                                startActivity(intent);
                            } catch (final Exception e) {

                                new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue).setTitle(getString(R.string.failed_to_open, finalTitle)).setMessage(finalMessage).setPositiveButton(getString(R.string.ok), (dialog2, which2) -> dialog2.dismiss()).setCancelable(false).show();
                            }

                        }).setCancelable(false).show();


                break;
            }

        }


    }

    /**
     * Replaces whatever is in the tab container. commitAllowingStateLoss avoids an
     * IllegalStateException when a tab is switched after state has been saved, at the cost of that
     * switch not being restored.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.dialer_activity_fragment_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The network counts as poor when the active network is mobile and is disconnected,
     * disconnecting or reported as 2G by Utils.is2gConnection from the telephony type; then the
     * subtitle warns and a toolbar tap explains. Any other active network clears both. With no
     * active network the toolbar is left as it was.
     */
    private void checkNetworkConditions() {

        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        int networkType = mTelephonyManager.getNetworkType();
        if (activeNetwork != null) {

            try {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
                        && (activeNetwork.getState().equals(NetworkInfo.State.DISCONNECTED)
                        || activeNetwork.getState().equals(NetworkInfo.State.DISCONNECTING)
                        || Utils.is2gConnection(networkType))) {
                    mToolbar.setSubtitle(R.string.poor_network_conditions);
                    mToolbar.setOnClickListener(mShowPoorNetworkDialogue);
                } else {
                    mToolbar.setSubtitle("");
                    mToolbar.setOnClickListener(null);
                }

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    /**
     * Opens ForgotPasswordActivity with action unauthorized, then finishAffinity closes this
     * activity and those below it in the task, so Back cannot return here.
     */
    private void passwordReset() {
        Intent forgotIntent = new Intent(this, ForgotPasswordActivity.class);
        forgotIntent.setAction("unauthorized");
        forgotIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(forgotIntent);
        finishAffinity();
    }
}
