/*
 * Runs EncryptTask and DecryptTask as real AsyncTasks in a Robolectric application with the
 * Linphone core started. It checks that a 70000-byte file survives encryption into secure storage
 * and decryption into the cache. It also checks that a missing or wrong key is reported through
 * the listener's onError. The run helper waits for each task, then drains the main looper so the
 * result callbacks reach the Result listener. Before and after each test, the core is destroyed
 * and the FileProvider cache is cleared, because both are static and would otherwise keep the
 * previous test's state.
 */
package com.selreto.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.common.io.Files;
import com.selreto.PasswordStore;
import com.selreto.helpers.FileEncryptDecryptListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Secure storage as SecureStorageFragment runs it: a picked file is encrypted into
 * files/secure_storage/documents with the storage key, then viewed by decrypting it into the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageRoundTripTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    // FileProvider keeps its roots per authority in a static map, but each test has its own data dir.
    @Before
    @After
    public void resetHost() throws Exception {
        // Destroying the core first means each test's createAndStart builds a new one over that
        // test's files.
        LinphoneManager.destroy();
        // The field is private, so it is reached by reflection and read with a null receiver as a
        // static.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void storedFileReadsBackByteForByte() throws Exception {
        LinphoneManager.createAndStart(mApp);
        String key = PasswordStore.getInstance(mApp).getSecureStorageKey();
        File storage = new File(mApp.getFilesDir() + "/secure_storage/documents/");
        storage.mkdirs();
        File cache = new File(mApp.getCacheDir() + "/cache_storage/");
        cache.mkdirs();
        byte[] original = new byte[70000];
        // The fixed seed keeps the 70000 bytes identical on every run.
        new Random(5).nextBytes(original);
        File picked = new File(mApp.getCacheDir(), "Report.pdf");
        Files.write(original, picked);

        Result stored = new Result();
        // EncryptTask takes a content Uri rather than a File, so the picked file is exposed
        // through the app's FileProvider authority.
        run(new EncryptTask(mApp, "alice", key, stored, storage),
                FileProvider.getUriForFile(mApp, "com.selreto.H10P.FileProvider", picked));
        assertNull(stored.mError);
        // The stored name is lower-cased: Report.pdf becomes report.pdf inside the storage folder.
        assertEquals(new File(storage, "report.pdf"), stored.mFile);

        Result viewed = new Result();
        // File joins a child with a leading slash under its parent, so this is cache/report.pdf.
        File decrypted = new File(cache, "/report.pdf");
        run(new DecryptTask(stored.mFile, decrypted, key, viewed, mApp));
        assertNull(viewed.mError);
        // DecryptTask reports through onFinishWithUri, handing back a FileProvider Uri for the
        // decrypted copy rather than the File.
        assertEquals(FileProvider.getUriForFile(mApp, "com.selreto.H10P.FileProvider", decrypted), viewed.mUri);
        assertArrayEquals(original, Files.toByteArray(decrypted));
    }

    @Test
    public void wrongOrMissingKeyIsReportedAsTheTasksError() throws Exception {
        LinphoneManager.createAndStart(mApp);
        String key = PasswordStore.getInstance(mApp).getSecureStorageKey();
        File picked = new File(mApp.getCacheDir(), "notes.txt");
        Files.write(new byte[2048], picked);
        Uri uri = FileProvider.getUriForFile(mApp, "com.selreto.H10P.FileProvider", picked);

        Result noKey = new Result();
        run(new EncryptTask(mApp, "alice", "", noKey, mApp.getFilesDir()), uri);
        assertEquals("Encryption Failed.", noKey.mError);

        Result stored = new Result();
        // The real key writes a stored file that the wrong-key decryption below then tries to
        // read.
        run(new EncryptTask(mApp, "alice", key, stored, mApp.getFilesDir()), uri);
        assertNotNull(stored.mFile);

        String otherKey = android.util.Base64.encodeToString(new byte[32], android.util.Base64.NO_WRAP);
        File out = new File(mApp.getCacheDir(), "out.txt");
        Result wrongKey = new Result();
        // A key other than the storage key fails decryption. onError gets the text and
        // onFinishWithUri never runs, so mUri stays null.
        run(new DecryptTask(stored.mFile, out, otherKey, wrongKey, mApp));
        assertEquals("File decryption failed.", wrongKey.mError);
        assertNull(wrongKey.mUri);
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get blocks until doInBackground finishes, and throws TimeoutException if that takes
        // longer than 30 seconds.
        task.execute(params);
        try {
            task.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.CancellationException e) {
            // a cancelled task reports through onCancelled
        }
        // onPostExecute and onCancelled are posted to the main looper. Idling it delivers the
        // listener callbacks the assertions read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records what each callback delivers; a field stays null until its own callback runs.
     */
    private static class Result implements FileEncryptDecryptListener {
        File mFile;
        Uri mUri;
        String mError;

        @Override public void onStart() {}
        @Override public void onStartWithMessage(String message) {}
        @Override public void onProgressUpdate(int percentage) {}
        @Override public void onFinishWithFile(File file) { mFile = file; }
        @Override public void onFinishWithUri(Uri uri) { mUri = uri; }
        @Override public void onError(String msg) { mError = msg; }
    }
}
