/*
 * Keeps an XMPP connection tied to the crypto manager being ready. onCreate starts a background
 * HandlerThread and registers a local receiver for CRYPTO_MAN_STATE_CHANGE, and all connection
 * work is posted to that thread through mHandler. onStartCommand calls start, which connects at
 * once if QCryptoManager is already PREPARED; a later PREPARED broadcast also triggers a connect.
 * onDestroy unregisters the receiver, clears the static XMPP state and calls stop, which posts a
 * disconnect before quitting the thread.
 */
package com.selreto.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.XMPPConnection;
import com.selreto.XMPPConnection.ConnectionState;
import com.selreto.XMPPConnection.XMPPState;
import com.selreto.qsm.QCryptoManager;
import com.selreto.qsm.QCryptoManager.CRYPTO_MANAGER_STATE;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import timber.log.Timber;

public class MessagingService extends Service {
    // this is a service class for initiating necessary chat processing.
    // It initiates the XMPP connection once the crypto manager is prepared.

    public static String currentActiveRoom = "";
    private static final String TAG = "MessagingService";
    /**
     * Created on the first initConnection call and reused by later connect attempts, including
     * those triggered by repeated PREPARED broadcasts.
     */
    private XMPPConnection mConnection;
    private volatile HandlerThread mHandlerThread;
    /**
     * Set by start and cleared by stop. It prevents repeated onStartCommand calls from posting
     * another startup job while the service is active.
     */
    private boolean mActive;
    private Handler mHandler;
    public static LinkedBlockingQueue<String[]> sXMPPMessageSendingQueue;
    public static LinkedBlockingQueue<String[]> sXMPPReadReceiptSendingQueue;

    /**
     * getState and getXMPPState return DISCONNECTED and DONE when these static fields are null.
     */
    public static ConnectionState sConnectionState;
    public static XMPPState sXMPPState;
    private LocalBroadcastManager mBroadcastManager;

    private BroadcastReceiver mCryptoManagerStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CRYPTO_MANAGER_STATE cryptoManagerState = (CRYPTO_MANAGER_STATE) intent.getSerializableExtra("state");
            processCryptoManagerStateChange(cryptoManagerState);
        }
    };

    private void processCryptoManagerStateChange(CRYPTO_MANAGER_STATE mCryptoManagerState) {
        Timber.tag(TAG).d("XMPPService got state %s", mCryptoManagerState.toString());

        // States other than PREPARED are ignored, so a later change away from PREPARED does not
        // close an existing connection.
        if (mCryptoManagerState == CRYPTO_MANAGER_STATE.PREPARED) {
            // LocalBroadcastManager delivers on the main looper, so the connect is posted to the
            // handler thread to keep blocking network work off the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        initConnection();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

        }
    }

    public static ConnectionState getState() {
        if (sConnectionState == null) {
            return ConnectionState.DISCONNECTED;
        } else {
            return sConnectionState;
        }
    }

    public static XMPPState getXMPPState(){
        if(sXMPPState == null){
            return XMPPState.DONE;
        } else {
            return sXMPPState;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before getLooper, which blocks until the thread's looper
        // exists.
        mHandlerThread = new HandlerThread("XMPPService.HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selreto.qsm.CRYPTO_MAN_STATE_CHANGE");
        // Registered through LocalBroadcastManager, so only broadcasts sent through it within this
        // process reach the receiver.
        mBroadcastManager.registerReceiver(mCryptoManagerStateChangeReceiver, intentFilter);
        Timber.tag(TAG).d("onCreate()");
    }

    /**
     * Any IOException, SmackException or XMPPException from connect stops the whole service with
     * stopSelf, which leads to onDestroy and its cleanup.
     */
    private void initConnection() throws InterruptedException {
        Timber.tag(TAG).d("initConnection()");
        if (mConnection == null) {
            mConnection = new XMPPConnection(this);
        }
        try {
            mConnection.connect();
        } catch (IOException | SmackException | XMPPException e) {
            Timber.tag(TAG).d("Something went wrong while connecting, make sure the credentials are right and try again");
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            //Stop the service all together.
            stopSelf();
        }
    }

    public void start() {
        Timber.tag(TAG).d(" Service Start() function called.");
        if (!mActive) {
            mActive = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null crypto manager, or one that is not yet PREPARED, makes this job do
                    // nothing; the connection then waits for a PREPARED broadcast.
                    QCryptoManager cryptoManager = QCryptoManager.getInstance(getApplicationContext(), null);
                    if (cryptoManager != null) {
                        CRYPTO_MANAGER_STATE cryptoManagerState = cryptoManager.getState();
                        if (cryptoManagerState == CRYPTO_MANAGER_STATE.PREPARED) {
                            try {
                                initConnection();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            });
        }
    }

    public void stop()
    {
        Timber.tag(TAG).d("stop()");
        mActive = false;
        // The disconnect is posted before quitSafely, and quitSafely still runs messages that are
        // already due, so the disconnect executes before the thread ends.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnection != null) {
                    mConnection.disconnect();
                }
            }
        });
        mHandlerThread.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.tag(TAG).d("onStartCommand()");
        start();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method does not read.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.tag(TAG).d("onDestroy()");
        // Cleared so getXMPPState reports DONE once the service is gone.
        sXMPPState = null;

        if(mBroadcastManager!=null && mCryptoManagerStateChangeReceiver != null)
            mBroadcastManager.unregisterReceiver(mCryptoManagerStateChangeReceiver);

        stop();
        super.onDestroy();
    }
}
