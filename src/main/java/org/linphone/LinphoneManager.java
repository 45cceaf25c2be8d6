package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.selreto.activities.IncomingCallActivity;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.RemotePublicCertForCall;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Owns the process' VoIP core: creates it on the config file in the app's files directory,
 * iterates it on the main thread, restarts it when the config or credentials change, and
 * destroys it. Also opens the incoming-call screen, starts each connected call's certificate
 * check, routes call audio and keeps the registry of running file uploads.
 */
public class LinphoneManager {
    private static final String TAG = "LinphoneManager";
    /** The config file in the app's files directory, shared with LinphonePreferences. */
    private static final String CONFIG_FILE = ".linphonerc";
    private static final long ITERATE_INTERVAL_MS = 20;

    private static volatile LinphoneManager sInstance;
    // Upload key ("fileName@storageId@recipient") -> the listener that gets its progress.
    private static final Map<String, FileTransferListener> sActiveFileTransfers = new HashMap<>();

    private final Context mServiceContext;
    private final AudioManager mAudioManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile LinphoneCore mLc;
    private boolean mIterating;

    private final Runnable mIterate = new Runnable() {
        @Override
        public void run() {
            synchronized (LinphoneManager.this) {
                if (!mIterating) {
                    return;
                }
                mLc.iterate();
                scheduleIterate();
            }
        }
    };

    // Given to every core this manager creates, so it outlives core restarts.
    private final LinphoneCoreListenerBase mCallListener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            if (state == LinphoneCall.State.IncomingReceived && lc.getCallsNb() == 1) {
                // A call ringing during another call is shown by InCallActivity.
                mServiceContext.startActivity(new Intent(mServiceContext, IncomingCallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (state == LinphoneCall.State.Connected && Utils.getAutoSasVersion(mServiceContext) == 1) {
                // Auto-SAS: the peer's certificate verifies the call, else the timeout ends it. The
                // handler is the call's own: the check clears it.
                new RemotePublicCertForCall().fetch(mServiceContext, call.getRemoteAddress().getUserName(), lc, call,
                        new Handler(Looper.getMainLooper()));
            } else if (state == LinphoneCall.State.CallReleased && call == MasterService.sPausedCall) {
                // The call InCallActivity held has ended, whichever screen is in front.
                MasterService.sPausedCall = null;
            }
        }
    };

    private LinphoneManager(Context c) {
        mServiceContext = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        mAudioManager = (AudioManager) mServiceContext.getSystemService(Context.AUDIO_SERVICE);
    }

    static String getConfigFile(Context c) {
        return new File(c.getFilesDir(), CONFIG_FILE).getAbsolutePath();
    }

    /** Creates the manager and starts the core on the saved config. Does nothing if it is running. */
    public static synchronized void createAndStart(Context c) {
        if (sInstance != null) {
            return;
        }
        LinphoneManager manager = new LinphoneManager(c);
        LinphonePreferences.instance().setContext(manager.mServiceContext);
        manager.startLibLinphone();
        sInstance = manager;
    }

    public static synchronized void destroy() {
        LinphoneManager manager = sInstance;
        if (manager == null) {
            return;
        }
        sInstance = null;
        manager.destroyLinphoneCore();
    }

    public static boolean isInstanciated() {
        return sInstance != null;
    }

    public static LinphoneManager getInstance() {
        LinphoneManager manager = sInstance;
        if (manager == null) {
            throw new IllegalStateException("LinphoneManager is not started");
        }
        return manager;
    }

    public static LinphoneCore getLc() {
        return getInstance().mLc;
    }

    /** The core, or null when there is no manager. Never throws. */
    public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        LinphoneManager manager = sInstance;
        return manager != null ? manager.mLc : null;
    }

    public Context getContext() {
        return mServiceContext;
    }

    // The core reads [misc] config-uri when it is created and reports configuringStatus to its
    // listeners later, on the main thread.
    private synchronized void startLibLinphone() {
        mLc = LinphoneCoreFactory.instance().createLinphoneCore(mCallListener, getConfigFile(mServiceContext), mServiceContext);
        mIterating = true;
        scheduleIterate();
    }

    // At most one iteration is pending, whichever thread (re)starts the core.
    private void scheduleIterate() {
        mHandler.removeCallbacks(mIterate);
        mHandler.postDelayed(mIterate, ITERATE_INTERVAL_MS);
    }

    private synchronized void destroyLinphoneCore() {
        mIterating = false;
        mHandler.removeCallbacks(mIterate);
        mLc.destroy();
    }

    /**
     * Replaces the core by a new one on the same config file, so it reads the config, credentials
     * and provisioning URL again. Listeners of the old core are not carried over; a listener added
     * to the new core right after this returns still gets its configuringStatus. Safe from any
     * thread.
     */
    public synchronized void restartLinphoneCore() {
        Timber.tag(TAG).i("Restarting the core");
        destroyLinphoneCore();
        startLibLinphone();
    }

    public void routeAudioToSpeaker() {
        mAudioManager.setSpeakerphoneOn(true);
    }

    /** The earpiece, or a wired headset when one is plugged in. */
    public void routeAudioToReceiver() {
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Calls destination ("sip:user@domain", "user@host" or a user name on the account's domain).
     * The listener is told on the main thread: null once the call exists in an outgoing state, else
     * the failure. The core's addresses carry no display name, so displayName is not sent.
     */
    public void newOutgoingCall(String destination, String displayName, CallManager.InviteAddressListener listener) {
        LinphoneAddress address;
        try {
            address = mLc.interpretUrl(destination);
        } catch (LinphoneCoreException e) {
            Timber.tag(TAG).e(e, "Cannot call %s", destination);
            UIThreadDispatcher.dispatch(() -> listener.onComplete(e));
            return;
        }
        CallManager.getInstance().inviteAddress(address, false, false, listener);
    }

    /** Re-invites the current call with video. False when there is no call. */
    public boolean addVideo() {
        LinphoneCall call = mLc.getCurrentCall();
        if (call == null) {
            return false;
        }
        LinphoneCallParams params = mLc.createCallParams(call);
        params.setVideoEnabled(true);
        mLc.updateCall(call, params);
        return true;
    }

    /** Whether the default account is known by a phone number (its user name is one). */
    public boolean isAccountWithAlias() {
        LinphonePreferences prefs = LinphonePreferences.instance();
        String username = prefs.getAccountUsername(prefs.getDefaultAccountIndex());
        return username != null && username.matches("\\+?[0-9]+");
    }

    /**
     * True when an upload with this key is running: it reports to listener from now on. Otherwise
     * registers the key with listener and returns false, and the caller starts the upload.
     */
    public static boolean updateActiveFileTransfer(String key, FileTransferListener listener) {
        synchronized (sActiveFileTransfers) {
            boolean active = sActiveFileTransfers.containsKey(key);
            sActiveFileTransfers.put(key, listener);
            return active;
        }
    }

    /** The listener of a running upload, or null. */
    public static FileTransferListener getListenerForFileTransfer(String key) {
        synchronized (sActiveFileTransfers) {
            return sActiveFileTransfers.get(key);
        }
    }

    /** The upload has ended (done or cancelled). */
    public static void changeFileTransferStateToInactive(String key) {
        synchronized (sActiveFileTransfers) {
            sActiveFileTransfers.remove(key);
        }
    }
}
