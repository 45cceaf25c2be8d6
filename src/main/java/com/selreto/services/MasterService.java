package com.selreto.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.activities.DialerActivity;
import com.selreto.activities.LauncherActivity;
import com.selreto.helpers.Utils;
import com.selreto.qsm.QCryptoManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCall;

import timber.log.Timber;

/**
 * Background side of the app: it owns the LinphoneManager (and so the core) while it runs, the
 * message and service notifications, and the HTTP clients for the account's server. Started by
 * LauncherActivity, which polls isReady(); stopping it destroys the core and MessagingService.
 */
public class MasterService extends Service {
    private static final String TAG = "MasterService";
    private static final String START_XMPP_SERVICE = "startXmppService";
    private static final String SERVICE_CHANNEL_ID = "com.selreto.service";
    private static final String MESSAGE_CHANNEL_ID = "com.selreto.messages";
    private static final int SERVICE_NOTIF_ID = 1;
    private static final int MESSAGE_NOTIF_ID = 2;

    // Set by RootDetectedActivity when the user proceeds on a rooted device.
    public static boolean sProceedOverride = false;
    // Set by SettingsFragment before it stops this service for a logout.
    public static boolean sLogoutCalled = false;
    // The call InCallActivity paused; DialerActivity offers to return to it.
    public static LinphoneCall sPausedCall;

    private static volatile MasterService sInstance;

    private volatile boolean mReady = false;
    private final AtomicInteger mMessageNotifCount = new AtomicInteger(0);
    private NotificationManagerCompat mNotificationManager;
    private OkHttpClient mCachedHttpClient;

    public static boolean isReady() {
        MasterService instance = sInstance;
        return instance != null && instance.mReady;
    }

    public static MasterService instance() {
        return sInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.tag(TAG).d("onCreate()");
        mNotificationManager = NotificationManagerCompat.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL_ID,
                    getString(R.string.notification_channel_service), NotificationManager.IMPORTANCE_MIN));
            manager.createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL_ID,
                    getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH));
        }
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.tag(TAG).d("onStartCommand()");
        if (!LinphoneManager.isInstanciated()) {
            try {
                LinphoneManager.createAndStart(getApplicationContext());
                // A crypto manager made while there was no core (a screen still open during a
                // restart) failed to prepare: the next getInstance prepares one with this core.
                QCryptoManager.destroyInstance(getApplicationContext());
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Unable to start the Linphone manager");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Ready even when the manager failed: callers check LinphoneManager.isInstanciated() too.
        mReady = true;

        // StartServicesWorker and the certificate refresh restart the messaging side this way.
        if (intent != null && START_XMPP_SERVICE.equals(intent.getAction())) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, MessagingService.class));
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.tag(TAG).d("onDestroy()");
        mReady = false;
        sInstance = null;

        // The XMPP connection and the core belong to the account this service was started for.
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, MessagingService.class));
        if (LinphoneManager.isInstanciated()) {
            LinphoneManager.destroy();
        }
        // So is the crypto manager, even one that failed to prepare (e.g. before the log-in).
        QCryptoManager.destroyInstance(getApplicationContext());

        // After a logout no notification of the previous account stays behind.
        if (sLogoutCalled) {
            sLogoutCalled = false;
            resetMessageNotifCount();
            removeMessageNotification();
        }
        super.onDestroy();
    }

    /**
     * One client, built on first use and kept for this service's lifetime: after the first digest
     * challenge the cached authenticator answers later requests pre-emptively (uploads are not
     * sent twice). Null while there is no account, password or server host.
     */
    public synchronized OkHttpClient getCachedHttpClient() {
        if (mCachedHttpClient == null) {
            Credentials credentials = getCredentials();
            if (credentials != null) {
                Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
                mCachedHttpClient = buildHttpClient(
                        new CachingAuthenticatorDecorator(new DigestAuthenticator(credentials), authCache),
                        new AuthenticationCacheInterceptor(authCache));
            }
        }
        return mCachedHttpClient;
    }

    /**
     * A new client on each call, answering each digest challenge with the account's credentials.
     * Null while there is no account, password or server host.
     */
    public OkHttpClient getHttpClient() {
        Credentials credentials = getCredentials();
        if (credentials == null) {
            return null;
        }
        return buildHttpClient(new DigestAuthenticator(credentials), null);
    }

    private Credentials getCredentials() {
        try {
            String username = LinphonePreferences.instance().getConfig().getString("auth_info_0", "username", "");
            String password = PasswordStore.getInstance(getApplicationContext()).getPassword();
            if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                Timber.tag(TAG).d("No account credentials for the HTTP client");
                return null;
            }
            return new Credentials(username, password);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    private OkHttpClient buildHttpClient(Authenticator authenticator, Interceptor interceptor) {
        try {
            String host = Utils.getServerIP(getApplicationContext(), Utils.getDomain());
            if (host == null || host.isEmpty()) {
                return null;
            }
            // Two pins for the same host let either the current or the previous key pass.
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add(host, getString(R.string.pinningCertificate))
                    .add(host, getString(R.string.pinningCertificateOld))
                    .build();
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2).build();

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .certificatePinner(certificatePinner)
                    .connectTimeout(59, TimeUnit.SECONDS)
                    .connectionSpecs(Collections.singletonList(spec))
                    .authenticator(authenticator)
                    .retryOnConnectionFailure(true);
            if (interceptor != null) {
                builder.addInterceptor(interceptor);
            }
            // Still 401 after the digest answer: the server no longer takes the account's
            // credentials, and the main screen opens the reset screen.
            builder.addInterceptor(chain -> {
                Response response = chain.proceed(chain.request());
                if (response.code() == 401) {
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent(Utils.INTENT_ACTION_UNAUTHORIZED));
                }
                return response;
            });
            return builder.build();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Counts the message and shows one notification for all unread messages; tapping it opens the
     * chat with fromSipUri through DialerActivity. Called from the XMPP threads.
     */
    public void displayMessageNotification(String fromSipUri, String fromName, String message) {
        int count = mMessageNotifCount.incrementAndGet();

        Intent intent = new Intent(this, DialerActivity.class);
        intent.putExtra("SipUri", fromSipUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, MESSAGE_NOTIF_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_chat_white_24dp)
                .setContentTitle(fromName != null ? fromName : getString(R.string.appName))
                .setContentText(message != null ? message : getString(R.string.notification_new_messages, count))
                .setNumber(count)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        mNotificationManager.notify(MESSAGE_NOTIF_ID, builder.build());
    }

    public int getMessageNotifCount() {
        return mMessageNotifCount.get();
    }

    public void resetMessageNotifCount() {
        mMessageNotifCount.set(0);
    }

    public void removeMessageNotification() {
        mNotificationManager.cancel(MESSAGE_NOTIF_ID);
    }

    /**
     * Runs the service in the foreground (DialerActivity does this from Android 8 on, where a
     * background service is otherwise stopped).
     */
    public void showServiceNotification() {
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_NOTIF_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_chat_white_24dp)
                .setContentTitle(getString(R.string.appName))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET);
        startForeground(SERVICE_NOTIF_ID, builder.build());
    }

    public void hideServiceNotification() {
        stopForeground(true);
    }

    /**
     * No screen of this app opens a video overlay, so there is none to remove.
     */
    public void destroyOverlay() {
        Timber.tag(TAG).d("destroyOverlay(): no overlay shown");
    }
}
