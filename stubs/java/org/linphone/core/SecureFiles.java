// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// Secure file containers and key derivation with javax.crypto, used by LinphoneCore.
//
// Container file ("SFC1"), all numbers big-endian:
//   bytes 0-3    magic "SFC1"
//   bytes 4-19   IV, 16 random bytes
//   bytes 20-35  key check: first 16 bytes of HMAC-SHA256(K, "SFC1 key check" || IV)
//   bytes 36-    AES-256/CTR/NoPadding under K and IV of:
//                header: writeUTF(file name), writeUTF(originator), long creation time (ms),
//                        int permission bits (java.io.DataOutput forms)
//                then the file's bytes.
//   K = SHA-256(UTF-8 bytes of the key string). A wrong key fails the key check.
// Transport form (what translation produces and import consumes): AES-256/CBC/PKCS5Padding of the
// file's bytes under a fresh random 32-byte key and 16-byte IV, no header; key and IV travel
// Base64-encoded in SecureFileInfo.
// Key derivation: PBKDF2WithHmacSHA256, 10000 iterations, 32-byte output, salt = UTF-8 of the uid
// ("user@domain"). deriveKeyFromKey returns it Base64-encoded. pbkdf2Decryption takes Base64 of
// IV (16 bytes) || AES-256/CBC/PKCS5Padding ciphertext under that derived key.
package org.linphone.core;

import com.selreto.SecureFileAttributes;
import com.selreto.SecureFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps each open reader, writer, translator or importer in a process-wide table under a rising
 * long handle, so callers hold only that number until close(handle) removes the object and closes
 * it. Reader checks the magic and the key check before it decrypts the header. Writer streams into
 * a ".part" file that takes the target path only when finish() succeeds. Translator pulls
 * plaintext from a Reader and buffers transport ciphertext until the caller's buffer is full or
 * the data ends, while Importer decrypts transport bytes into a Writer. Apart from pbkdf2, the
 * static helpers report failure as -1, false or null instead of throwing.
 */
final class SecureFiles {
    static final int PBKDF2_ITERATIONS = 10000;
    static final int KEY_BYTES = 32;
    private static final byte[] MAGIC = {'S', 'F', 'C', '1'};
    private static final int PREFIX_BYTES = 4 + 16 + 16;
    private static final String TRANSPORT = "AES/CBC/PKCS5Padding";
    private static final SecureRandom sRandom = new SecureRandom();
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Closeable> sHandles = new ConcurrentHashMap<>();

    private SecureFiles() {
    }

    interface Closeable {
        void close();
    }

    // ---- handles ----

    static long register(Closeable stream) {
        long handle = sNextHandle.getAndIncrement();
        sHandles.put(handle, stream);
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle, Class<T> type) {
        Closeable stream = sHandles.get(handle);
        return type.isInstance(stream) ? (T) stream : null;
    }

    static void close(long handle) {
        Closeable stream = sHandles.remove(handle);
        if (stream != null) {
            stream.close();
        }
    }

    // ---- containers ----

    private static byte[] storageKey(String key) throws Exception {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("empty key");
        }
        return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] keyCheck(byte[] k, byte[] iv) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(k, "HmacSHA256"));
        mac.update("SFC1 key check".getBytes(StandardCharsets.US_ASCII));
        return Arrays.copyOf(mac.doFinal(iv), 16);
    }

    private static byte[] headerBytes(SecureFileAttributes attributes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(attributes.mFilename == null ? "" : attributes.mFilename);
        out.writeUTF(attributes.mOriginator == null ? "" : attributes.mOriginator);
        out.writeLong(attributes.mCreationTime);
        out.writeInt(attributes.mPermissions);
        out.flush();
        return bytes.toByteArray();
    }

    /** Reads a container's plaintext. */
    static class Reader implements Closeable {
        final SecureFileAttributes mAttributes;
        final long mPlainSize;
        private final DataInputStream mIn;
        private boolean mEnded;

        Reader(String path, String key) throws Exception {
            byte[] k = storageKey(key);
            File file = new File(path);
            InputStream raw = new FileInputStream(file);
            try {
                byte[] prefix = new byte[PREFIX_BYTES];
                new DataInputStream(raw).readFully(prefix);
                if (!Arrays.equals(Arrays.copyOf(prefix, 4), MAGIC)) {
                    throw new IOException("not a secure file container");
                }
                byte[] iv = Arrays.copyOfRange(prefix, 4, 20);
                if (!MessageDigest.isEqual(Arrays.copyOfRange(prefix, 20, 36), keyCheck(k, iv))) {
                    throw new IOException("wrong key");
                }
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
                mIn = new DataInputStream(new CipherInputStream(raw, cipher));
                mAttributes = new SecureFileAttributes(mIn.readUTF(), mIn.readUTF(), mIn.readLong(), mIn.readInt());
                mPlainSize = file.length() - PREFIX_BYTES - headerBytes(mAttributes).length;
            } catch (Exception e) {
                raw.close();
                throw e;
            }
        }

        /** Up to max plaintext bytes; 0 at the end. */
        synchronized int read(byte[] buf, int max) throws IOException {
            if (mEnded) {
                return 0;
            }
            int n = mIn.read(buf, 0, Math.min(max, buf.length));
            if (n < 0) {
                mEnded = true;
                mIn.close();
                return 0;
            }
            return n;
        }

        @Override
        public synchronized void close() {
            try {
                mIn.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Writes a container; the file appears at path only once close() succeeds. */
    static class Writer implements Closeable {
        private final File mFile;
        private final File mPart;
        private final OutputStream mOut;
        private boolean mFailed;

        Writer(String path, String key, SecureFileAttributes attributes) throws Exception {
            byte[] k = storageKey(key);
            byte[] iv = new byte[16];
            sRandom.nextBytes(iv);
            mFile = new File(path);
            mPart = new File(path + ".part");
            OutputStream raw = new FileOutputStream(mPart);
            try {
                raw.write(MAGIC);
                raw.write(iv);
                raw.write(keyCheck(k, iv));
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
                mOut = new CipherOutputStream(raw, cipher);
                mOut.write(headerBytes(attributes));
            } catch (Exception e) {
                raw.close();
                mPart.delete();
                throw e;
            }
        }

        synchronized void write(byte[] buf, int off, int len) {
            if (mFailed || len <= 0) {
                return;
            }
            try {
                mOut.write(buf, off, len);
            } catch (IOException e) {
                mFailed = true;
            }
        }

        synchronized void fail() {
            mFailed = true;
        }

        synchronized boolean finish() {
            try {
                mOut.close();
            } catch (IOException e) {
                mFailed = true;
            }
            if (mFailed || !mPart.renameTo(mFile)) {
                mPart.delete();
                return false;
            }
            return true;
        }

        @Override
        public void close() {
            finish();
        }
    }

    /** A stored container re-encrypted under a fresh transport key and IV. */
    static class Translator implements Closeable {
        final SecureFileInfo mInfo;
        private final Reader mReader;
        private final Cipher mCipher;
        private byte[] mPending = new byte[0];
        private int mPendingLength;
        private boolean mFinished;

        Translator(String path, String key) throws Exception {
            mReader = new Reader(path, key);
            byte[] k = new byte[KEY_BYTES];
            byte[] iv = new byte[16];
            sRandom.nextBytes(k);
            sRandom.nextBytes(iv);
            mCipher = Cipher.getInstance(TRANSPORT);
            mCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
            Base64.Encoder b64 = Base64.getEncoder();
            mInfo = new SecureFileInfo(b64.encodeToString(k), b64.encodeToString(iv), mReader.mAttributes, mReader.mPlainSize);
        }

        synchronized int translate(byte[] buf, int max) throws Exception {
            max = Math.min(max, buf.length);
            byte[] chunk = new byte[65536];
            while (mPendingLength < max && !mFinished) {
                int n = mReader.read(chunk, chunk.length);
                append(n > 0 ? mCipher.update(chunk, 0, n) : mCipher.doFinal());
                mFinished = n <= 0;
            }
            int out = Math.min(max, mPendingLength);
            System.arraycopy(mPending, 0, buf, 0, out);
            System.arraycopy(mPending, out, mPending, 0, mPendingLength - out);
            mPendingLength -= out;
            return out;
        }

        private void append(byte[] data) {
            if (data == null || data.length == 0) {
                return;
            }
            if (mPendingLength + data.length > mPending.length) {
                mPending = Arrays.copyOf(mPending, mPendingLength + data.length);
            }
            System.arraycopy(data, 0, mPending, mPendingLength, data.length);
            mPendingLength += data.length;
        }

        @Override
        public void close() {
            mReader.close();
        }
    }

    /** Transport ciphertext in, a container under the storage key out. */
    static class Importer implements Closeable {
        private final Writer mWriter;
        private final Cipher mCipher;

        Importer(String path, String storageKey, SecureFileInfo info) throws Exception {
            Base64.Decoder b64 = Base64.getDecoder();
            mCipher = Cipher.getInstance(TRANSPORT);
            mCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(b64.decode(info.mB64Key), "AES"),
                    new IvParameterSpec(b64.decode(info.mB64InitVector)));
            mWriter = new Writer(path, storageKey, info.mFileAttributes);
        }

        synchronized void write(byte[] buf, int len) {
            byte[] plain = mCipher.update(buf, 0, len);
            if (plain != null) {
                mWriter.write(plain, 0, plain.length);
            }
        }

        @Override
        public synchronized void close() {
            try {
                byte[] plain = mCipher.doFinal();
                mWriter.write(plain, 0, plain.length);
            } catch (Exception e) {
                mWriter.fail();
            }
            mWriter.finish();
        }
    }

    /** Decrypts a whole container to dst; on failure dst is not left behind. */
    static int decryptToPath(String src, String dst, String key) {
        Reader reader = null;
        File part = new File(dst + ".part");
        try {
            reader = new Reader(src, key);
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = reader.read(buf, buf.length)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            File target = new File(dst);
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename to " + dst);
            }
            return 0;
        } catch (Exception e) {
            part.delete();
            return -1;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /** Re-encrypts a container in place under newKey, keeping its header. */
    static int reKey(String path, String currentKey, String newKey) {
        Reader reader = null;
        try {
            reader = new Reader(path, currentKey);
            Writer writer = new Writer(path, newKey, reader.mAttributes);
            byte[] buf = new byte[65536];
            int n;
            while ((n = reader.read(buf, buf.length)) > 0) {
                writer.write(buf, 0, n);
            }
            reader.close();
            return writer.finish() ? 0 : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    static boolean opensWith(String path, String key) {
        try {
            new Reader(path, key).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- keys ----

    static byte[] pbkdf2(String passphrase, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), PBKDF2_ITERATIONS, KEY_BYTES * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    static String deriveKey(String passphrase, String uid) {
        if (passphrase == null || passphrase.isEmpty() || uid == null || uid.isEmpty()) {
            return null;
        }
        try {
            return Base64.getEncoder().encodeToString(pbkdf2(passphrase, uid));
        } catch (Exception e) {
            return null;
        }
    }

    static String pbkdf2Decrypt(String encryptedKeyText, String uid, String passphrase) {
        if (encryptedKeyText == null || passphrase == null || passphrase.isEmpty() || uid == null || uid.isEmpty()) {
            return null;
        }
        try {
            byte[] data = Base64.getMimeDecoder().decode(encryptedKeyText.trim());
            if (data.length < 32) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pbkdf2(passphrase, uid), "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
