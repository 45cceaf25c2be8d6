/*
 * Shows a status screen with the SIP registration state from the Linphone core, the QCryptoManager
 * state, and the XMPP connection state with its ping time, each coloured by state. onCreateView
 * reads every current state once and paints the views. onResume then adds a Linphone listener and
 * a local broadcast receiver that keep those views current, and onPause removes both and pops the
 * fragment's own back stack entry. Healthy states are blue when the configured server differs from
 * the default domain and green otherwise, connecting is orange, and errors are red. The reconnect
 * button asks for confirmation, stops MasterService, and 2.5 seconds later starts LauncherActivity
 * and finishes the task's activities.
 */
package com.selreto.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selreto.XMPPConnection;
import com.selreto.activities.DialerActivity;
import com.selreto.activities.LauncherActivity;
import com.selreto.helpers.Utils;
import com.selreto.qsm.QCryptoManager;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

public class ConnectionFragment extends Fragment {
    /**
     * Context from onAttach, used for colours, services, the dialog and broadcasts. The restart
     * path casts it to Activity, so the host must be an Activity.
     */
    private Context mActivityContext;

    private FragmentManager mFragmentManager;
    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Status views found in onCreateView. The listener and receiver write to them, and both are
     * only registered between onResume and onPause, after the views exist.
     */
    private TextView mSipStateTextView, mQcryptoStateTextView, mXmppStateTextView, mXmppPing;

    /**
     * A new instance is made on each attach. It is used here only to call xmppPing when XMPP is
     * connected; the shown time comes from a separate "xmppPing" broadcast.
     */
    private XMPPConnection mXmppConnection;

    /**
     * Built in onCreateView and added to or removed from the Linphone core in onResume and
     * onPause, so it must exist before the first onResume, which the fragment lifecycle ensures.
     */
    private LinphoneCoreListenerBase mCoreListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivityContext = context;
        mXmppConnection = new XMPPConnection(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.connection_fragment, container, false);

        mFragmentManager = getFragmentManager();
        // The receiver built in onResume is registered with this manager, so only broadcasts sent
        // through LocalBroadcastManager in this process reach it.
        mBroadcastManager = LocalBroadcastManager.getInstance(mActivityContext);

        mSipStateTextView = v.findViewById(R.id.sip_registration_state);
        mQcryptoStateTextView = v.findViewById(R.id.qcrypto_registration_state);
        mXmppStateTextView = v.findViewById(R.id.xmpp_registration_state);
        mXmppPing = v.findViewById(R.id.xmpp_ping_ms);

        Button mCloseBtn = v.findViewById(R.id.btn_close);
        Button mRestartBtn = v.findViewById(R.id.btn_reconnect);

        // Pops the top back stack entry. The fragment's own entry may then be popped again by name
        // in onPause, which does nothing if it is already gone.
        mCloseBtn.setOnClickListener(view -> {
            if (mFragmentManager != null) {
                mFragmentManager.popBackStack();
            }
        });

        mRestartBtn.setOnClickListener(view -> restartApplicationAlert());

        // The server IP is looked up with the default domain as the second argument, and the
        // result is compared with that same default domain string. Any other value counts as a
        // customer server and selects blue instead of green. It is computed once here, while the
        // listener and receiver repeat the lookup on every update.
        boolean isCustomerSip = !Utils.getServerIP(mActivityContext, getString(R.string.default_domain))
                .equals(getString(R.string.default_domain));

        // SIP STATE
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // With no live Linphone core or no default proxy config, the SIP view keeps the text it
        // has in the layout.
        if (lc != null) {
            LinphoneProxyConfig proxyConfig = lc.getDefaultProxyConfig();
            if (proxyConfig != null) {
                proxyConfig.getState();
                // RegistrationOk shows connected and RegistrationProgress shows connecting. Every
                // other state, including None and Cleared, shows error here, whereas the listener
                // below shows None as disconnected.
                if (proxyConfig.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
                    mSipStateTextView.setText(R.string.alert_status_connected);
                    if (isCustomerSip) {
                        mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_blue));
                    } else {
                        mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_green));
                    }
                } else if (proxyConfig.getState() == LinphoneCore.RegistrationState.RegistrationProgress) {
                    mSipStateTextView.setText(R.string.alert_status_connecting);
                    mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.orange));
                } else {
                    mSipStateTextView.setText(R.string.alert_status_error);
                    mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
                }
            }
        }

        // A null manager falls through to the failed branch, as does any state other than PREPARED
        // or PREPARING. The receiver instead leaves the view unchanged when the manager is null
        // and shows UNPREPARED as disconnected.
        QCryptoManager qCryptoManager = QCryptoManager.getInstance(mActivityContext, null);
        if (qCryptoManager != null && qCryptoManager.getState() == QCryptoManager.CRYPTO_MANAGER_STATE.PREPARED) {
            mQcryptoStateTextView.setText(R.string.status_initialised);
            if (isCustomerSip) {
                mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_blue));
            } else {
                mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_green));
            }
        } else if (qCryptoManager != null && qCryptoManager.getState() == QCryptoManager.CRYPTO_MANAGER_STATE.PREPARING) {
            mQcryptoStateTextView.setText(R.string.alert_status_connecting);
            mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.orange));
        } else {
            mQcryptoStateTextView.setText(R.string.status_init_failed);
            mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
        }

        // XMPP STATE
        if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {
            mXmppStateTextView.setText(R.string.alert_status_connected);
            if (isCustomerSip) {
                mXmppStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_blue));
                mXmppPing.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_blue));
            } else {
                mXmppStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_green));
                mXmppPing.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_green));
            }
            //Ping
            mXmppConnection.xmppPing();
        } else if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTING)) {
            mXmppStateTextView.setText(R.string.alert_status_connecting);
            mXmppStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.orange));
            mXmppPing.setText("-");
            mXmppPing.setTextColor(ContextCompat.getColor(mActivityContext, R.color.orange));
        } else {
            mXmppStateTextView.setText(R.string.alert_status_error);
            mXmppStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
            mXmppPing.setText("-");
            mXmppPing.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
        }

        // ----------------------------------------------------------------------------------------
        // Behaviours setup

        mCoreListener = new LinphoneCoreListenerBase() {
            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
                if (cstate.equals(LinphoneCore.RegistrationState.RegistrationOk)) {
                    mSipStateTextView.setText(R.string.alert_status_connected);
                    if (!Utils.getServerIP(mActivityContext, getString(R.string.default_domain))
                            .equals(getString(R.string.default_domain))) {
                        mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_blue));
                    } else {
                        mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_green));
                    }
                } else if (cstate.equals(LinphoneCore.RegistrationState.RegistrationProgress)) {
                    mSipStateTextView.setText(R.string.alert_status_connecting);
                    mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.orange));
                } else if (cstate.equals(LinphoneCore.RegistrationState.RegistrationFailed)) {
                    mSipStateTextView.setText(R.string.alert_status_error);
                    mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
                } else if (cstate.equals(LinphoneCore.RegistrationState.RegistrationNone)) {
                    mSipStateTextView.setText(R.string.alert_status_disconnected);
                    mSipStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
                }
            }
        };

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the core is gone at resume time, the listener is not added and the SIP view stays as
        // onCreateView painted it while the screen is shown.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.addListener(mCoreListener);
        }

        // A new receiver is made on each resume and unregistered on each pause, so one
        // registration is always matched by one removal. It handles three actions: crypto state
        // changes, XMPP state changes and ping results.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.selreto.qsm.CRYPTO_MAN_STATE_CHANGE":
                        // The state is re-read from the singleton rather than from the intent, so
                        // the broadcast only signals that something changed.
                        QCryptoManager qCryptoManager = QCryptoManager.getInstance(mActivityContext, null);
                        if (qCryptoManager != null) {
                            if (qCryptoManager.getState() == QCryptoManager.CRYPTO_MANAGER_STATE.PREPARED) {
                                mQcryptoStateTextView.setText(R.string.status_initialised);
                                if (!Utils.getServerIP(mActivityContext, getString(R.string.default_domain))
                                        .equals(getString(R.string.default_domain))) {
                                    mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_blue));
                                } else {
                                    mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_green));
                                }
                            } else if (qCryptoManager.getState() == QCryptoManager.CRYPTO_MANAGER_STATE.FAILED_TO_PREPARE) {
                                mQcryptoStateTextView.setText(R.string.status_init_failed);
                                mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
                            } else if (qCryptoManager.getState() == QCryptoManager.CRYPTO_MANAGER_STATE.PREPARING) {
                                mQcryptoStateTextView.setText(R.string.alert_status_connecting);
                                mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.orange));
                            } else if (qCryptoManager.getState() == QCryptoManager.CRYPTO_MANAGER_STATE.UNPREPARED) {
                                mQcryptoStateTextView.setText(R.string.alert_status_disconnected);
                                mQcryptoStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
                            }
                        }
                        break;
                    case "xmppConnectionState":
                        // Like the initial read, CONNECTED recolours the status and ping views and
                        // sends a new ping. Unlike it, DISCONNECTED shows disconnected rather than
                        // error, and any state other than the three tested leaves both views
                        // unchanged.
                        if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {
                            mXmppStateTextView.setText(R.string.alert_status_connected);
                            if (!Utils.getServerIP(mActivityContext, getString(R.string.default_domain))
                                    .equals(getString(R.string.default_domain))) {
                                mXmppStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_blue));
                                mXmppPing.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_blue));
                            } else {
                                mXmppStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_green));
                                mXmppPing.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_green));
                            }
                            //xmpp ping
                            mXmppConnection.xmppPing();
                        } else if (MessagingService.getState().equals(XMPPConnection.ConnectionState.DISCONNECTED)) {
                            mXmppStateTextView.setText(R.string.alert_status_disconnected);
                            mXmppStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
                            mXmppPing.setText("-");
                            mXmppPing.setTextColor(ContextCompat.getColor(mActivityContext, R.color.darker_red));
                        } else if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTING)) {
                            mXmppStateTextView.setText(R.string.alert_status_connecting);
                            mXmppStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.orange));
                            mXmppPing.setText("-");
                            mXmppPing.setTextColor(ContextCompat.getColor(mActivityContext, R.color.orange));
                        }
                        break;
                    case "xmppPing":
                        // A missing extra reads as 0. Only positive values replace the text, so 0
                        // or a negative value keeps the previous ping; for example, 42 shows "42
                        // ms". The colour is not changed here; it comes from the last XMPP state
                        // update.
                        int xmppPing = intent.getIntExtra("xmppPingMs", 0);
                        if (xmppPing > 0) {
                            mXmppPing.setText(xmppPing + " ms");
                        }
                        break;
                }
            }
        };

        // The actions must match the case labels in onReceive exactly, or the broadcasts are never
        // delivered or never handled.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selreto.qsm.CRYPTO_MAN_STATE_CHANGE");
        filter.addAction("xmppConnectionState");
        filter.addAction("xmppPing");
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume: the listener is removed from whatever core is live now.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mCoreListener);
        }
        // Both null checks cover a pause with no matching resume, where no receiver was
        // registered.
        if (mBroadcastReceiver != null && mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
        // Leaving the screen pops it off the back stack, so this fragment is never resumed, only
        // created again. The receiver and listener therefore live only between onResume and
        // onPause. Only its own entry is popped: the close button or Back may have popped it already.
        if (mFragmentManager != null) {
            mFragmentManager.popBackStack(DialerActivity.CONNECTION_INFO_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Asks for confirmation before restarting. The message formats the app name into the alert
     * text. Cancel only closes the dialog.
     */
    private void restartApplicationAlert() {
        new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue)
                .setMessage(getString(R.string.alert_restart_app, getString(R.string.appName)))
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    // The intent is made explicit with setClass, so it names MasterService
                    // directly.
                    mActivityContext.stopService(new Intent(Intent.ACTION_MAIN)
                            .setClass(mActivityContext, MasterService.class));
                    // The Handler is bound to the looper of the thread running the click callback,
                    // which for dialog buttons is the main thread. It waits 2500 ms after the stop
                    // request, then starts LauncherActivity. finishAffinity closes the host
                    // activity and those below it in the task that share its affinity.
                    // Fragment.startActivity needs the fragment to still be attached to its host
                    // when this runs.
                    new Handler().postDelayed(() -> {
                        startActivity(new Intent(mActivityContext, LauncherActivity.class));
                        ((Activity) mActivityContext).finishAffinity();
                    }, 2500);
                })
                .show();
    }
}
