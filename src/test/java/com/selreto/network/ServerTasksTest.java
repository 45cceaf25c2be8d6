package com.selreto.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.common.io.Files;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.SecureFileInfo;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.TranslateSecureFileListener;
import com.selreto.helpers.Utils;
import com.selreto.qsm.KeyServerProxy;
import com.selreto.services.MasterService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The app's own server tasks against the HTTPS stand-in (stubs/servers.sh start), built as their
 * callers build them, with MasterService's clients and the account of a provisioned log-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
    /**
     * The credentials provisioning accepts; the wrong-password test prefixes "not-" to this
     * password.
     */
    private static final String USER = "dave";
    private static final String PASSWORD = "dave-pass-4";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();
    private ServiceController<MasterService> mService;

    @Before
    public void setUp() {
        // The app's host setting (QR-code provisioning in the product) points it at this machine.
        mApp.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit().putString("server", "127.0.0.1").commit();
        // startCommand(0, 1) passes no flags and start id 1, so the service runs before any task
        // is built.
        mService = Robolectric.buildService(MasterService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    @Test
    public void remoteProvisioningEnrolsTheAccount() throws Exception {
        logIn();
        LinphoneCore lc = LinphoneManager.getLc();
        // After the restart the core's config carries proxy_0's identity as the user at localhost.
        assertEquals("sip:" + USER + "@localhost", lc.getConfig().getString("proxy_0", "reg_identity", null));
        assertEquals("localhost", Utils.getDomain());
        // verify throws unless client.pem was signed by the key in rootca.pem, and that throw
        // fails the test.
        X509Certificate cert = readCert(Files.toByteArray(new File(mApp.getFilesDir(), "client.pem")));
        cert.verify(readCert(Files.toByteArray(new File(mApp.getFilesDir(), "rootca.pem"))).getPublicKey());
        assertEquals(3009005, LinphonePreferences.instance().getHighestCompatibilityVersion());
    }

    @Test
    public void wrongPasswordGetsTheAppsErrorText() {
        // provision returns onProvisioningError's text, so this checks the exact message the user
        // would see.
        assertEquals("Incorrect username/password.", provision(USER, "not-" + PASSWORD));
    }

    @Test
    public void launcherUpdateCheckDownloadsUpdateXml() {
        logIn();
        // As LauncherActivity.updateCheck builds it
        String serverIP = Utils.getServerIP(mApp, mApp.getString(R.string.default_domain));
        File updateFile = new File(mApp.getFilesDir() + "/update.xml");
        Transfer transfer = new Transfer();
        new FileDownloadTask(transfer, updateFile, -1).execute("https://" + serverIP + "/update.php?xml=true");
        waitFor(() -> transfer.mEnded);

        // The error text is the assertion message, so a failed download shows why. On success the
        // listener reports the target's path.
        assertEquals(transfer.mError, updateFile.getPath(), transfer.mResult);
        assertEquals("3.9.5", Utils.getAndroidVersionFromFile(updateFile));
        // isNewerVersion returns false for the version the server reports.
        assertFalse(Utils.isNewerVersion(Utils.getAndroidVersionFromFile(updateFile)));
        assertTrue(Utils.getSoftphoneConfigVersionFromFile(updateFile) > 0);
        assertTrue(Utils.getPhonebookVersionFromFile(updateFile) > 0);
    }

    @Test
    public void uploadedFileDownloadsToTheSameBytes() throws Exception {
        logIn();
        LinphoneCore lc = LinphoneManager.getLc();
        String storageKey = PasswordStore.getInstance(mApp).getSecureStorageKey();
        byte[] original = new byte[5000];
        new Random(6).nextBytes(original);
        // A chat's secure file, as EncryptTask writes it
        File secureFile = new File(mApp.getFilesDir(), "notes.bin");
        // The handle must be closed before the file is read, so that every written buffer is on
        // disk.
        long handle = lc.initializeEncryptionStream(secureFile.getPath(), storageKey, secureFile.getName(), USER, 0);
        lc.encryptAndWriteBuffer(handle, original, original.length);
        lc.closeSecureHandle(handle);

        // XMPPChatActivity.sendSecureFile, then the adapter's upload to the peer
        AtomicReference<AbstractMap.SimpleEntry<SecureFileInfo, File>> translated = new AtomicReference<>();
        // onError throws, so any failure inside the task fails the test. The task is given a
        // cache-dir file named like the source.
        new TranslateSecureFileTask(storageKey, secureFile, new TranslateSecureFileListener() {
            @Override public void onStart() {}
            @Override public void onProgressUpdate(int percentFinished) {}
            @Override public void onFinish(AbstractMap.SimpleEntry<SecureFileInfo, File> result) { translated.set(result); }
            @Override public void onError(String errorMessage) { throw new AssertionError(errorMessage); }
        }, mApp).execute(new File(mApp.getCacheDir(), secureFile.getName()));
        waitFor(() -> translated.get() != null);
        SecureFileInfo info = translated.get().getKey();
        String peer = "carol@localhost";
        Transfer upload = new Transfer();
        // On success the upload's result is what the receiving side later downloads; the error
        // text serves as the assertion message.
        new FileUploadTask(upload, translated.get().getValue(), 7, secureFile.getName() + "@7@" + peer, mApp).execute(peer);
        waitFor(() -> upload.mEnded);
        assertNotNull(upload.mError, upload.mResult);

        // The receiving side's download of the message's URL into its own secure storage
        File received = new File(mApp.getFilesDir(), "received.bin");
        Transfer download = new Transfer();
        // The download takes the SecureFileInfo from the translation and writes into received
        // under storageKey.
        new SecureFileDownloadTask(download, received, storageKey, info, 8, mApp).execute(upload.mResult);
        waitFor(() -> download.mEnded);
        assertEquals(download.mError, received.getPath(), download.mResult);
        File plain = new File(mApp.getCacheDir(), "plain.bin");
        // The result of 0 is asserted, and the decrypted bytes must then match all 5000 originals.
        assertEquals(0, lc.decryptFileToPath(received.getPath(), plain.getPath(), storageKey));
        assertArrayEquals(original, Files.toByteArray(plain));

        // Downloaded again: refused, and the file already there stays.
        Transfer again = new Transfer();
        // Same target, new transfer id: the existing file must make the task cancel rather than
        // overwrite it.
        new SecureFileDownloadTask(again, received, storageKey, info, 9, mApp).execute(upload.mResult);
        waitFor(() -> again.mEnded);
        assertEquals("Read/Write Error", again.mError);
        assertTrue(received.exists());
    }

    @Test
    public void keyServerPublishesAndReturnsTheCertificate() throws Exception {
        logIn();
        // QCryptoManager publishes the enrolled certificate
        X509Certificate cert = readCert(Files.toByteArray(new File(mApp.getFilesDir(), "client.pem")));
        Reply published = new Reply();
        // mCode stays 0 until onReceiveResult runs, so 0 means no answer yet.
        KeyServerProxy.getInstance().publishCert(mApp, cert, published);
        waitFor(() -> published.mCode != 0);
        assertEquals(200, published.mCode);

        Reply fetched = new Reply();
        KeyServerProxy.getInstance().getCerts(mApp, Collections.singletonList(USER), fetched);
        waitFor(() -> fetched.mCode != 0);
        assertEquals(200, fetched.mCode);
        // The response JSON maps each requested user to PEM text, which must parse back into an
        // equal certificate.
        String pem = new JSONObject(fetched.mResponse).getString(USER);
        assertEquals(cert, readCert(pem.getBytes()));
    }

    /** LoginActivity's provisioning path: enrol, restart the core on setup.xml, store the credentials. */
    private void logIn() {
        // Provisioning must succeed before the restart, or the core would restart on its old
        // configuration.
        assertEquals(RemoteProvisioningTask.PROVISIONING_SUCCESS, provision(USER, PASSWORD));
        LinphoneManager.getInstance().restartLinphoneCore();
        LinphonePreferences.instance().getConfig().setString("auth_info_0", "username", USER);
        LinphonePreferences.instance().getConfig().setString("auth_info_0", "passwd", PASSWORD);
        // The checked exception is rethrown as AssertionError, so logIn needs no throws clause.
        try {
            PasswordStore.getInstance(mApp).savePassword(PASSWORD);
        } catch (PasswordStore.PasswordStoreException e) {
            throw new AssertionError(e);
        }
        mApp.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit().putString("username", USER).commit();
        AtomicReference<LinphoneCore.RemoteProvisioningState> state = new AtomicReference<>();
        // Any non-null state ends the wait, and anything but ConfiguringSuccessful then fails the
        // assertion.
        LinphoneManager.getLc().addListener(new LinphoneCoreListenerBase() {
            @Override
            public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState s, String message) {
                state.set(s);
            }
        });
        waitFor(() -> state.get() != null);
        assertEquals(LinphoneCore.RemoteProvisioningState.ConfiguringSuccessful, state.get());
    }

    /** RemoteProvisioningTask as LoginActivity builds it; returns "SUCCESS" or the error text. */
    private String provision(String user, String password) {
        AtomicReference<String> result = new AtomicReference<>();
        // Success and error both write the same reference, and whichever arrives ends the wait.
        new RemoteProvisioningTask(mApp, user, password, mApp.getString(R.string.default_domain),
                new RemoteProvisioningTask.ProvisioningListener() {
                    @Override public void onStartProvisioning() {}
                    @Override public void onFinishProvisioning(String r) { result.set(r); }
                    @Override public void onProgressUpdate(int progress) {}
                    @Override public void onProvisioningError(String error) { result.set(error); }
                }).execute();
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static X509Certificate readCert(byte[] pem) throws Exception {
        // CertificateFactory accepts PEM text as well as DER, so both file bytes and the key
        // server's string parse here.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
    }

    /** Runs the app (main looper, the services it starts) until the condition holds. */
    private void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", mHost.waitUntil(condition, 60));
    }

    /**
     * The fields are volatile because callbacks may run on another thread than the one polling
     * them.
     */
    private static class Transfer implements FileTransferListener {
        volatile boolean mEnded;
        volatile String mResult;
        volatile String mError;

        /**
         * Here status is a string resource id, turned into its text. Either cancel variant ends
         * the transfer with mError set.
         */
        @Override public void onCancelFileTransfer(int transferId, int status) { mError = RuntimeEnvironment.getApplication().getString(status); mEnded = true; }
        @Override public void onCancelFileTransfer(int transferId, String error) { mError = error; mEnded = true; }
        @Override public void onStartFileTransfer(int transferId) {}
        @Override public void onFinishFileTransfer(int transferId, String path) { mResult = path; mEnded = true; }
        @Override public void onProgressUpdate(int progress, int position, int total) {}
        @Override public void onPauseFileTransfer(int position) {}
    }

    private static class Reply extends ResultReceiver {
        volatile int mCode;
        volatile String mResponse;

        Reply() {
            // A null Handler makes send() call onReceiveResult directly on the sending thread.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // mResponse is written before the volatile mCode, so a poller that sees a non-zero
            // code also sees the response.
            mResponse = resultData.getString("response");
            mCode = resultCode;
        }
    }
}
