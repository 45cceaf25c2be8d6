/*
 * Prepares the native QSM library for the signed-in user and runs group encryption and decryption
 * with it. getInstance creates one shared manager and queues its preparation: QCrypto.init, then
 * the client certificate is read from the files dir and the key server is asked whether this
 * identity's keys are already published, and either the keys or just the certificate are
 * published. encryptGroupMessage and decryptGroupMessage fetch certificates through
 * ContactsCertificatesManager, and encryption builds missing sessions from pre-key bundles. Every
 * key-server callback is turned into a blocking call by await on the shared background thread.
 * getClientCertSSLContext is static and needs no prepared manager.
 */
package com.selreto.qsm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.QCrypto;
import com.selreto.helpers.Utils;
import com.selreto.models.PreKey;
import com.selreto.models.QSMDecryptionResult;
import com.selreto.models.QSMDecryptionResult.QCRYPTO_DECRYPTION_ERR;
import com.selreto.models.QSMGroupMessage;
import com.selreto.models.SignedPreKey;
import com.selreto.qsm.ContactsCertificatesManager.QSMCertificate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Prepares the native QSM library for the signed-in user (QCrypto.init, then the user's keys and
 * certificate on the key server) and runs group encryption and decryption with it. Every 1:1 chat
 * is a group named after the peer's bare JID.
 * <p>
 * All work runs in order on one background thread shared by every instance, so a destroy is always
 * finished before the next instance prepares. Results go to the calling thread's Looper when it has
 * one, otherwise they are delivered on that background thread. Each state change is broadcast
 * locally as {@link #STATE_CHANGE_ACTION} with the state as Serializable extra "state".
 */
public class QCryptoManager {
    private static final String TAG = "QCryptoManager";
    private static final String STATE_CHANGE_ACTION = "com.selreto.qsm.CRYPTO_MAN_STATE_CHANGE";
    // One device per account (the XMPP resource is fixed).
    private static final int DEVICE_ID = 1;
    /**
     * await waits this long for each request, so a preparation that makes two requests can block
     * the shared thread for up to 60 s.
     */
    private static final long REPLY_TIMEOUT_SECONDS = 30;
    // getInstance prepares a failed manager again only after this long.
    private static final long RETRY_INTERVAL_MS = 60 * 1000;

    /**
     * One queue for every instance: a task submitted after makePrepared runs only once that
     * preparation has finished, and a stalled key server delays all queued work.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Read and written only under the class lock, by the synchronized static methods and by
     * destroy.
     */
    private static QCryptoManager sInstance;

    private final Context mContext;
    /**
     * Volatile because it is written under this instance's lock but read without it on the
     * background thread and in getInstance.
     */
    private volatile CRYPTO_MANAGER_STATE mState = CRYPTO_MANAGER_STATE.UNPREPARED;
    /**
     * Guarded by this instance's lock and never reset: once set, setState does nothing,
     * makePrepared returns early and prepare fails, so getInstance must build a new manager.
     */
    private boolean mDestroyed;
    /**
     * The elapsedRealtime at which the last preparation started; getInstance measures the retry
     * interval from it.
     */
    private long mPrepareStartTime;

    /**
     * makePrepared moves UNPREPARED to PREPARING, and the background task ends in PREPARED or
     * FAILED_TO_PREPARE; destroy sets UNPREPARED and freezes it there.
     */
    public enum CRYPTO_MANAGER_STATE {
        UNPREPARED, PREPARING, PREPARED, FAILED_TO_PREPARE
    }

    public enum QCM_RES {
        OK, FAIL
    }

    /**
     * makePrepared reports through onOperationComplete; encryptGroupMessage uses
     * onOperationCompleteWithResult on success and onOperationComplete(FAIL) otherwise.
     */
    public interface QCryptoManagerOperationCompleteListener {
        void onOperationComplete(QCM_RES res);

        void onOperationCompleteWithResult(QCM_RES res, Bundle bundle);
    }

    public interface QCryptoManagerDecryptionListener {
        void onDecryptionComplete(QSMDecryptionResult result);
    }

    /**
     * Creates the manager and starts preparing it; a manager that failed to prepare is prepared
     * again once RETRY_INTERVAL_MS has passed. The listener hears about the preparation this call
     * starts, if any.
     */
    public static synchronized QCryptoManager getInstance(Context context, QCryptoManagerOperationCompleteListener listener) {
        // The application context is kept, so the shared manager holds no activity.
        if (sInstance == null) {
            sInstance = new QCryptoManager(context.getApplicationContext());
            sInstance.makePrepared(context, listener);
        } else if (sInstance.mState == CRYPTO_MANAGER_STATE.FAILED_TO_PREPARE
                && SystemClock.elapsedRealtime() - sInstance.mPrepareStartTime >= RETRY_INTERVAL_MS) {
            sInstance.makePrepared(context, listener);
        }
        return sInstance;
    }

    /**
     * Destroys the manager, if there is one, so that the next getInstance prepares a new one (for
     * the account then signed in).
     */
    public static synchronized void destroyInstance(Context context) {
        if (sInstance != null) {
            sInstance.destroy(context);
        }
    }

    private QCryptoManager(Context context) {
        mContext = context;
    }

    public CRYPTO_MANAGER_STATE getState() {
        return mState;
    }

    /**
     * A second call while one preparation is queued queues another full preparation behind it.
     */
    public void makePrepared(Context context, final QCryptoManagerOperationCompleteListener listener) {
        // Captured here because Looper.myLooper() on the background thread would not be the
        // caller's.
        final Handler caller = callerHandler();
        synchronized (this) {
            if (mDestroyed) {
                return;
            }
            // The destroyed check, timestamp and PREPARING state change share one lock, so a
            // concurrent destroy either comes first and this returns, or comes later and its
            // UNPREPARED stays.
            mPrepareStartTime = SystemClock.elapsedRealtime();
            setState(CRYPTO_MANAGER_STATE.PREPARING);
        }
        sExecutor.execute(() -> {
            final boolean prepared = prepare();
            // After a destroy, setState is ignored, but the listener still hears FAIL because
            // prepare returned false.
            setState(prepared ? CRYPTO_MANAGER_STATE.PREPARED : CRYPTO_MANAGER_STATE.FAILED_TO_PREPARE);
            if (listener != null) {
                deliver(caller, () -> listener.onOperationComplete(prepared ? QCM_RES.OK : QCM_RES.FAIL));
            }
        });
    }

    private boolean prepare() {
        synchronized (this) {
            if (mDestroyed) {
                return false;
            }
        }
        try {
            final QCrypto qCrypto = QCrypto.getInstance();
            int rc = qCrypto.init(mContext);
            if (rc != 0) {
                Timber.tag(TAG).e("QCrypto init failed: %d", rc);
                return false;
            }
            final byte[] identityKey = qCrypto.getIdKey();
            // A missing or unreadable file throws and ends in the catch below as a failed
            // preparation.
            final X509Certificate cert = readCertificate(mContext.getFilesDir() + "/client.pem");

            // Keys are published again when the server has none, has another identity key (a
            // reinstall) or has run out of pre-keys; otherwise only the certificate is.
            Reply info = await(r -> KeyServerProxy.getInstance().getUserKeyServerInfo(mContext, r));
            boolean keysPublished = false;
            // Example: a 200 reply with "preKey" and an identityKey equal to the local one
            // publishes only the certificate; any other code, a null body, a missing "preKey" or a
            // different key republishes everything, and a reply with "preKey" but no "identityKey"
            // makes getString throw.
            if (info.code == 200 && info.response() != null) {
                JSONObject keys = new JSONObject(info.response());
                keysPublished = keys.has("preKey")
                        && Arrays.equals(Base64.decode(keys.getString("identityKey"), Base64.DEFAULT), identityKey);
            }
            Reply published;
            if (keysPublished) {
                published = await(r -> KeyServerProxy.getInstance().publishCert(mContext, cert, r));
            } else {
                // genPreKeys runs only on this branch, inside the request that await sends.
                published = await(r -> KeyServerProxy.getInstance().publishKeys(mContext, identityKey,
                        qCrypto.genPreKeys(), qCrypto.getSignedPreKey(), cert, r));
            }
            // A timeout shows up here as code -1 and fails the preparation.
            if (published.code != 200) {
                Timber.tag(TAG).e("Publishing keys failed: %d", published.code);
                return false;
            }
            return true;
        } catch (Exception | LinkageError e) {
            Timber.tag(TAG).e(e, "Failed to prepare");
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public void destroy(Context context) {
        synchronized (QCryptoManager.class) {
            // Cleared first, so a getInstance racing with this creates a fresh manager instead of
            // returning this one.
            if (sInstance == this) {
                sInstance = null;
            }
        }
        synchronized (this) {
            // UNPREPARED must be set before the destroyed flag, because setState does nothing once
            // the flag is up and the broadcast would be lost.
            setState(CRYPTO_MANAGER_STATE.UNPREPARED);
            mDestroyed = true;
        }
        // Queued behind every pending task of this manager and ahead of the next manager's
        // preparation, so native init always follows the native destroy.
        sExecutor.execute(() -> {
            if (QCrypto.instanceExists()) {
                QCrypto.getInstance().destroy();
            }
        });
    }

    /**
     * On success the bundle's "results" holds the Base64 (DEFAULT) ciphertext for the message body.
     */
    public void encryptGroupMessage(Context context, final String message, final String groupJid,
            final List<String> participants, final QCryptoManagerOperationCompleteListener listener) {
        final Handler caller = callerHandler();
        sExecutor.execute(() -> {
            // Both an exception and every null return of encrypt reach the listener as FAIL.
            Bundle bundle = null;
            try {
                bundle = encrypt(message, groupJid, participants);
            } catch (Exception | LinkageError e) {
                Timber.tag(TAG).e(e, "Failed to encrypt for %s", groupJid);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            final Bundle result = bundle;
            // The listener is required here: unlike makePrepared, it is called without a null
            // check.
            deliver(caller, () -> {
                if (result != null) {
                    listener.onOperationCompleteWithResult(QCM_RES.OK, result);
                } else {
                    listener.onOperationComplete(QCM_RES.FAIL);
                }
            });
        });
    }

    private Bundle encrypt(String message, String groupJid, List<String> participants) throws Exception {
        // The state is read when the task runs, after any earlier queued preparation has finished.
        if (mState != CRYPTO_MANAGER_STATE.PREPARED || message == null || groupJid == null
                || participants == null || participants.isEmpty()) {
            Timber.tag(TAG).d("Cannot encrypt for %s: state %s, participants %s", groupJid, mState, participants);
            return null;
        }
        List<String> usernames = new ArrayList<>();
        for (String participant : participants) {
            usernames.add(usernameOf(participant));
        }
        Map<String, QSMCertificate> certs = getCertificates(usernames);
        if (certs == null) {
            return null;
        }

        QCrypto qCrypto = QCrypto.getInstance();
        String[] sipIds = participants.toArray(new String[0]);
        String[] publicCerts = new String[sipIds.length];
        for (int i = 0; i < sipIds.length; i++) {
            QSMCertificate cert = certs.get(usernames.get(i));
            if (cert == null || cert.certificate == null) {
                Timber.tag(TAG).e("No certificate for %s", sipIds[i]);
                return null;
            }
            publicCerts[i] = cert.certificate;
            // A result other than 1 means no session yet; one participant without a certificate or
            // session aborts the whole message, and each session built costs another key-server
            // round trip.
            if (qCrypto.groupSessionExistsForUser(groupJid, groupJid, sipIds[i]) != 1
                    && !createSession(qCrypto, groupJid, sipIds[i])) {
                Timber.tag(TAG).e("No session for %s in %s", sipIds[i], groupJid);
                return null;
            }
        }

        // One ciphertext for all recipients, from the parallel sipIds and publicCerts arrays.
        byte[] cipher = qCrypto.encryptMessageForGroup(groupJid, message, sipIds, publicCerts, Utils.getPrivateKeyPassword());
        if (cipher == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        // DEFAULT wraps lines every 76 characters.
        bundle.putString("results", Base64.encodeToString(cipher, Base64.DEFAULT));
        return bundle;
    }

    /**
     * Starts a session with the user from the pre-key bundle the key server gives out:
     * {"identityKey": b64, "signedPreKey": {keyId, publicKey, signature}, "preKey": {keyId, publicKey}}
     * ("preKey" absent once the user's one-time pre-keys are used up).
     */
    private boolean createSession(QCrypto qCrypto, String groupJid, final String sipId) throws Exception {
        Reply reply = await(r -> KeyServerProxy.getInstance().getRecipientPrekeys(mContext, sipId, DEVICE_ID, r));
        if (reply.code != 200 || reply.response() == null) {
            return false;
        }
        JSONObject keys = new JSONObject(reply.response());
        SignedPreKey signedPreKey = SignedPreKey.fromDict(keys.getJSONObject("signedPreKey"));
        // Only the signed pre-key is required; a missing "signedPreKey" or "identityKey" makes
        // getJSONObject or getString throw, and encryption fails.
        PreKey preKey = keys.has("preKey") ? PreKey.fromDict(keys.getJSONObject("preKey")) : null;
        if (signedPreKey == null) {
            return false;
        }
        byte[] identityKey = Base64.decode(keys.getString("identityKey"), Base64.DEFAULT);
        // Without a one-time pre-key the id goes as 0 and the key as null; only a return code of 0
        // counts as a session.
        int rc = qCrypto.updateGroupSessionForUser(sipId, groupJid, groupJid, 0, DEVICE_ID,
                signedPreKey.id, signedPreKey.key, signedPreKey.signature, identityKey,
                preKey != null ? preKey.id : 0, preKey != null ? preKey.key : null);
        return rc == 0;
    }

    /**
     * The listener gets the native result codes as they are (QSMDecryptionResult maps them) or a
     * QCRYPTO code for what failed before the native call.
     */
    public void decryptGroupMessage(Context context, final QSMGroupMessage message, final QCryptoManagerDecryptionListener listener) {
        final Handler caller = callerHandler();
        sExecutor.execute(() -> {
            QSMDecryptionResult result;
            try {
                result = decrypt(message);
            } catch (Exception | LinkageError e) {
                Timber.tag(TAG).e(e, "Failed to decrypt");
                FirebaseCrashlytics.getInstance().recordException(e);
                // Any exception becomes QCRYPTO_ERR_UNKNOWN, so the listener always gets a result.
                result = new QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_UNKNOWN);
            }
            final QSMDecryptionResult finalResult = result;
            deliver(caller, () -> listener.onDecryptionComplete(finalResult));
        });
    }

    private QSMDecryptionResult decrypt(QSMGroupMessage message) throws Exception {
        // Checked before any network request; each unprepared state has its own error code.
        switch (mState) {
            case UNPREPARED:
                return new QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_MANAGER_UNPREPARED);
            case PREPARING:
                return new QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_MANAGER_STILL_PREPARING);
            case FAILED_TO_PREPARE:
                return new QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_MANAGER_FAILED_TO_PREPARE);
            default:
                break;
        }
        if (message == null || message.contentBytes == null || message.sourceId == null) {
            return new QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_PARAMS_INVALID);
        }

        final String sender = usernameOf(message.sourceId);
        Map<String, QSMCertificate> certs = getCertificates(Collections.singletonList(sender));
        // A null map means the certificate request failed or timed out; a map lacking the sender
        // means the certificate is missing.
        if (certs == null) {
            return new QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_CERT_FETCH_NETWORK);
        }
        QSMCertificate cert = certs.get(sender);
        if (cert == null || cert.certificate == null) {
            return new QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_CERT_FETCH_INVALID_OR_MISSING);
        }
        QSMDecryptionResult result = decryptWith(message, cert);

        // A cached (or phonebook) certificate may be older than the sender's: try once more with
        // the key server's, which also replaces the cached one.
        if (result.resultCode == QSMDecryptionResult.QSM_ERR_WRONG_SIGN_CERT && cert.isFromCache) {
            // Here code 0 is success, unlike the key server's 200.
            Reply reply = await(r -> ContactsCertificatesManager.getInstance(mContext).getCertFromServer(mContext, sender, r));
            QSMCertificate serverCert = reply.code == 0 && reply.data != null
                    ? (QSMCertificate) reply.data.getSerializable("results") : null;
            // Example: cached certificate A fails with the wrong-signature code; the server
            // returns B, which differs, so the message is decrypted again with B. If the server
            // returns A again, the first result stands.
            if (serverCert != null && serverCert.certificate != null && !serverCert.certificate.equals(cert.certificate)) {
                result = decryptWith(message, serverCert);
            }
        }
        return result;
    }

    private QSMDecryptionResult decryptWith(QSMGroupMessage message, QSMCertificate cert) {
        QSMDecryptionResult result = QCrypto.getInstance().decryptGroupMsg(message.contentBytes,
                Utils.getPrivateKeyPassword(), cert.certificate);
        // Null only without a private key password.
        return result != null ? result : new QSMDecryptionResult(QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_PARAMS_INVALID);
    }

    /**
     * Queued behind pending encryption and decryption, and dropped without notice when the manager
     * is not prepared when it runs.
     */
    public void deleteGroupSessions(final String groupJid) {
        sExecutor.execute(() -> {
            if (mState == CRYPTO_MANAGER_STATE.PREPARED) {
                QCrypto.getInstance().deleteGroupSessions(groupJid);
            }
        });
    }

    /**
     * Same queuing and same silent drop as deleteGroupSessions.
     */
    public void deleteUserSessionsForEntity(final String entity, final String user, Context context) {
        sExecutor.execute(() -> {
            if (mState == CRYPTO_MANAGER_STATE.PREPARED) {
                Timber.tag(TAG).d("Deleting sessions of %s for %s", user, entity);
                QCrypto.getInstance().deleteUserSessionsForEntity(entity, user);
            }
        });
    }

    /**
     * A TLS context presenting the provisioned client certificate ([sip] client_cert_chain) and key
     * ([sip] client_cert_key), for SASL EXTERNAL; null when either is missing or unreadable.
     */
    public static SSLContext getClientCertSSLContext(TrustManager[] trustManagers) {
        try {
            String certPath = Utils.getUserCertificatePath();
            String keyPath = Utils.getUserKeyPath();
            String keyPassword = Utils.getPrivateKeyPassword();
            if (certPath == null || keyPath == null) {
                Timber.tag(TAG).d("No client certificate or key provisioned");
                return null;
            }
            Collection<? extends Certificate> chain;
            try (InputStream in = new FileInputStream(certPath)) {
                chain = CertificateFactory.getInstance("X.509").generateCertificates(in);
            }
            // Goes through the native QCrypto instance to turn the password-protected key file
            // into PKCS#8 bytes.
            byte[] keyBytes = QCrypto.getInstance().getKeyPKCS8Bytes(keyPath, keyPassword);
            if (chain.isEmpty() || keyBytes == null) {
                Timber.tag(TAG).d("Unable to read the client certificate or key");
                return null;
            }
            // The key algorithm, such as RSA or EC, is taken from the first certificate in the
            // file.
            String algorithm = chain.iterator().next().getPublicKey().getAlgorithm();
            PrivateKey key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));

            // The same characters protect the entry and unlock it in KeyManagerFactory.init, so
            // both must match.
            char[] entryPassword = (keyPassword != null ? keyPassword : "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null makes an empty in-memory keystore; setKeyEntry throws on one that
            // was never loaded.
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", key, entryPassword, chain.toArray(new Certificate[0]));
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, entryPassword);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null trustManagers array makes the platform default trust managers apply.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
            return sslContext;
        } catch (Exception | LinkageError e) {
            Timber.tag(TAG).e(e, "Failed to create the client certificate SSL context");
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Broadcasts on every call, even when the state is unchanged; a destroyed manager stays
     * silent.
     */
    private synchronized void setState(CRYPTO_MANAGER_STATE state) {
        if (mDestroyed) {
            return;
        }
        mState = state;
        Timber.tag(TAG).d("State %s", state);
        Intent intent = new Intent(STATE_CHANGE_ACTION);
        intent.putExtra("state", state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private Map<String, QSMCertificate> getCertificates(final List<String> usernames) throws Exception {
        Reply reply = await(r -> ContactsCertificatesManager.getInstance(mContext).getCertificates(mContext, usernames, r));
        // ContactsCertificatesManager signals success with 0; a timeout leaves -1.
        if (reply.code != 0 || reply.data == null) {
            Timber.tag(TAG).e("Failed to get certificates for %s", usernames);
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, QSMCertificate> results = (Map<String, QSMCertificate>) reply.data.getSerializable("results");
        return results;
    }

    private static X509Certificate readCertificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            // Only the first certificate in the PEM file is read.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static String usernameOf(String jid) {
        // A string without "@" is returned whole.
        return jid.split("@")[0];
    }

    private static Handler callerHandler() {
        Looper looper = Looper.myLooper();
        // Null on a thread without a Looper, such as the background thread itself.
        return looper != null ? new Handler(looper) : null;
    }

    private static void deliver(Handler caller, Runnable callback) {
        if (caller != null) {
            caller.post(callback);
        } else {
            // Runs inline on the background thread, so a slow callback holds up every queued task.
            callback.run();
        }
    }

    private interface Request {
        /**
         * Lets each request lambda throw checked exceptions into await's caller.
         */
        void send(ResultReceiver receiver) throws Exception;
    }

    private static class Reply {
        /**
         * -1 is never overwritten when no reply arrives in time.
         */
        int code = -1;
        Bundle data;

        String response() {
            return data != null ? data.getString("response") : null;
        }
    }

    /**
     * Sends a key-server request and waits on this (background) thread for its first reply;
     * replies arrive on the KeyAPIProxyService thread. No reply in time reads as code -1.
     */
    private static Reply await(Request request) throws Exception {
        final Reply reply = new Reply();
        final CountDownLatch done = new CountDownLatch(1);
        // A ResultReceiver without a Handler calls onReceiveResult on the thread that sends the
        // result.
        request.send(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                synchronized (reply) {
                    // Only the first reply is recorded; once await has counted down after a
                    // timeout, a later reply finds a count of 0 and is ignored.
                    if (done.getCount() > 0) {
                        reply.code = resultCode;
                        reply.data = resultData;
                        done.countDown();
                    }
                }
            }
        });
        // After 30 s without a reply the caller goes on with code -1.
        if (!done.await(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            Timber.tag(TAG).w("No reply from the key server");
        }
        synchronized (reply) {
            // Counting down under the same lock stops a late reply from changing the fields while
            // the caller reads them: a reply at 31 s is dropped and the caller sees -1.
            done.countDown();
            return reply;
        }
    }
}
