package com.selreto.qsm;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;

import timber.log.Timber;

/**
 * Creates a new instance and creates the cached public certificates table if necessary
 *
 */
public class ContactsCertificatesManager {
    private static ContactsCertificatesManager ourInstance;
    private static final String TAG = "CertificatesManager";

    //can be anything you want
    private static final String DATABASE_NAME = "certificates.db";
    //you want to start your version at 1, this
    // is the first version of this database.
    private static final int DB_VERSION = 1;

    // Table name and keys
    private static final String PUB_CERTS_TABLE = "pub_certs";
    private static final String UNAME = "username";
    private static final String CERT = "cert";

    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + PUB_CERTS_TABLE + "( " +
                    UNAME + " TEXT NOT NULL PRIMARY KEY, " +
                    CERT + " TEXT NOT NULL );";

    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + PUB_CERTS_TABLE + ";";

    //define your Helper and fill in the parameters
    private SQLiteOpenHelper dbHelper;

    //notice the synchronized here
    public synchronized static ContactsCertificatesManager getInstance(Context ctx) {
        if (ourInstance == null) {
            ourInstance = new ContactsCertificatesManager(ctx);
        }
        return ourInstance;
    }

    private ContactsCertificatesManager() {
    }

    private ContactsCertificatesManager(Context ctx) {
        dbHelper = new SQLiteOpenHelper(ctx, DATABASE_NAME, null, DB_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Execute the statement to create the table
                db.compileStatement(CREATE_TABLE).execute();
                Timber.tag(TAG).d("Created certs table: " + CREATE_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                // Execute the drop statement
                sqLiteDatabase.compileStatement(DROP_TABLE).execute();
                onCreate(sqLiteDatabase);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Downgrade deliberately shares the drop path so an older schema never opens a
                // newer table.
                onUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    public synchronized static boolean isInitialized() {
        return ourInstance != null;
    }

    /**
     * Closing the helper before clearing the singleton means the next getInstance builds a fresh
     * helper over a fresh connection.
     */
    public synchronized void deinitInstance() {
        if (dbHelper != null) dbHelper.close();
        ourInstance = null;
    }

    public synchronized void deleteCertificatesDatabase(Context context) {
        // Close and delete the database
        if (dbHelper != null) dbHelper.close();
        // The helper is closed first so no open connection holds the file when it is deleted; this
        // instance keeps its helper, which reopens the database on next use.
        context.deleteDatabase(DATABASE_NAME);
    }

    public static class QSMCertificate implements Serializable {
        public boolean isFromCache;
        public String certificate = null;
    }

    private static final String X509_CERT_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String X509_CERT_END   = "-----END CERTIFICATE-----";

    public static String getFormattedEncodedCert(X509Certificate cert) throws CertificateEncodingException {
        return X509_CERT_BEGIN + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT) + X509_CERT_END;
    }

    /** The root CA in the app's files directory; its stream is closed once read. */
    private static X509Certificate readTrustedCA(Context context, CertificateFactory factory) throws FileNotFoundException, CertificateException {
        InputStream trustedCertStream = new FileInputStream(context.getFilesDir() + "/rootca.pem");
        try {
            return (X509Certificate) factory.generateCertificate(trustedCertStream);
        } finally {
            try {
                trustedCertStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the certificate for each username. The cert will either be obtained from the cache or a network call will be
     * made to get it from the key server
     *
     * @param context
     * @param unames
     * @param resultReceiver results will be a Bundle containing key value pairs of unames and corresponding QSMCertificate
     *
     */
    public synchronized void getCertificates(final Context context, List<String> unames, final ResultReceiver resultReceiver) throws Exception{
        HashMap<String, QSMCertificate> results = new HashMap<>();
        final List<String> toFetchFromServer = new ArrayList<>();
        // Check for cached cert first
        // The root CA is read from the app's files directory on every call; if the file is
        // missing, FileNotFoundException propagates to the caller and no result is sent to the
        // receiver.
        CertificateFactory trustedCertFactory = CertificateFactory.getInstance("X.509");
        X509Certificate trustedCA = readTrustedCA(context, trustedCertFactory);
        for (String uname: unames) {
            QSMCertificate qsmCertificate = getCertFromCache(uname);
            if (qsmCertificate != null && qsmCertificate.certificate != null && !qsmCertificate.certificate.isEmpty()) {
                InputStream inputStream = null;
                try {
                    Timber.tag(TAG).d("Cert: %s", qsmCertificate.certificate);
                    // A cached PEM is reduced to bare Base64 by stripping the armour lines and any
                    // literal backslash-n sequences (the two characters, not real newlines); real
                    // line breaks are left for Base64.DEFAULT to skip.
                    byte[] certBytes =
                            Base64.decode(qsmCertificate.certificate
                                    .replaceAll("-----BEGIN CERTIFICATE-----", "")
                                    .replaceAll("-----END CERTIFICATE-----", "")
                                    .replace("\\n", ""),
                                    Base64.DEFAULT);
                    inputStream = new ByteArrayInputStream(certBytes);
                    X509Certificate certificate = (X509Certificate) trustedCertFactory.generateCertificate(inputStream);
                    // A cached cert is only returned if its signature verifies against the root
                    // CA; otherwise the username is fetched again from the key server instead of
                    // failing the whole batch.
                    if (isSignedByCA(trustedCA, certificate) && isValidFor(certificate, uname)) {
                        results.put(uname, qsmCertificate);
                    } else {
                        Timber.tag(TAG).e("Cert for " + uname + "was not signed by the given CA");
                        toFetchFromServer.add(uname);
                    }
                } catch (Exception e) {
                    // Any parse or decode failure of a cached entry is treated like a cache miss,
                    // so one bad row never aborts the other usernames.
                    Timber.tag(TAG).e("Failed to verify certificate for %s %s ", uname, e);
                    toFetchFromServer.add(uname);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                toFetchFromServer.add(uname);
            }
        }
        // Don't send request to the server if no certs need to be fetched
        if (toFetchFromServer.isEmpty()) {
            Bundle resultBundle = new Bundle();
            resultBundle.putSerializable("results", results);
            resultReceiver.send(0, resultBundle);
            return;
        }
        //Make request to servers
        KeyServerProxy.getInstance().getCerts(context, toFetchFromServer, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Timber.tag(TAG).d("Result from cert fetch for : " + toFetchFromServer.toString() + ":\n" + resultData.toString());
                // Both 200 and 204 count as success; a 204 or an empty body still sends code 0
                // with only the cached results.
                if (resultCode != 200 && resultCode != 204) {
                    resultReceiver.send(-1, null);
                } else {
                    Bundle bundle = new Bundle();
                    String respStr = resultData.getString("response");
                    if (respStr != null && !respStr.isEmpty()) {
                        try {
                            JSONObject respJson = new JSONObject(respStr);
                            Iterator<String> it = respJson.keys();
                            Map<String, String> certsToCache = new HashMap<>();

                            // The CA is loaded again inside the callback because the outer stream
                            // was already closed.
                            CertificateFactory trustedCertFactory = CertificateFactory.getInstance("X.509");
                            X509Certificate trustedCA = readTrustedCA(context, trustedCertFactory);

                            // Add each cert to results bundle
                            while (it.hasNext()) {
                                // Only usernames present in the JSON response are added, so a
                                // username the server omits is simply absent from the results map
                                // rather than mapped to null.
                                String uname = it.next();
                                QSMCertificate qcert = new QSMCertificate();
                                qcert.isFromCache = false;
                                try {
                                    qcert.certificate = respJson.getString(uname);
                                    // Parse cert to raw bytes
                                    byte[] certBytes =
                                            Base64.decode(qcert.certificate
                                                            .replaceAll("-----BEGIN CERTIFICATE-----", "")
                                                            .replaceAll("-----END CERTIFICATE-----", "")
                                                            .replace("\\n", ""),
                                                    Base64.DEFAULT);
                                    ByteArrayInputStream inputStream = new ByteArrayInputStream(certBytes);
                                    try {
                                        X509Certificate certificate = (X509Certificate) trustedCertFactory.generateCertificate(inputStream);
                                        if (isSignedByCA(trustedCA, certificate) && isValidFor(certificate, uname)) {
                                            // Only certs that verify against the CA are written to
                                            // the cache; rejected ones are logged and left out of
                                            // both the cache and the results.
                                            certsToCache.put(uname, qcert.certificate);
                                            results.put(uname, qcert);
                                        } else {
                                            Timber.tag(TAG).e("Cert for " + uname + " which was fetched from the server was not signed by the given CA");
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Verified certs are cached in one pass after the loop, so a JSON or
                            // CA failure before this point caches nothing.
                            updateCerts(certsToCache);
                        } catch (JSONException | CertificateException | FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Results are sent even if parsing failed midway, so callers get whatever was
                    // gathered, possibly just the cached entries.
                    bundle.putSerializable("results", results);
                    resultReceiver.send(0, bundle);
                }
            }
        });
    }

    /**
     * Unlike getCertificates, this skips the cache, accepts only HTTP 200, and answers with a
     * single QSMCertificate under "results" rather than a map.
     */
    public void getCertFromServer(final Context context, final String uname, final ResultReceiver resultReceiver) {
        final List<String> forUser = new ArrayList<>();
        forUser.add(uname);
        //Make request to servers
        KeyServerProxy.getInstance().getCerts(context, forUser, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Timber.tag(TAG).d("Result from cert fetch for : " + forUser.toString() + ":\n" + resultData.toString());
                // Every path that does not return early falls through to the final send of -1, so
                // the receiver always gets exactly one reply.
                if (resultCode == 200) {
                    Bundle bundle = new Bundle();
                    String respStr = resultData.getString("response");
                    QSMCertificate qcert = new QSMCertificate();
                    if (respStr != null && !respStr.isEmpty()) {
                        try {
                            JSONObject respJson = new JSONObject(respStr);
                            // Add cert to results bundle
                            if (respJson.has(uname) && respJson.getString(uname) != null) {
                                qcert.isFromCache = false;
                                qcert.certificate = respJson.getString(uname);

                                CertificateFactory trustedCertFactory = CertificateFactory.getInstance("X.509");
                                X509Certificate trustedCA = readTrustedCA(context, trustedCertFactory);

                                byte[] certBytes =
                                        Base64.decode(qcert.certificate
                                                        .replaceAll("-----BEGIN CERTIFICATE-----", "")
                                                        .replaceAll("-----END CERTIFICATE-----", "")
                                                        .replace("\\n", ""),
                                                Base64.DEFAULT);
                                ByteArrayInputStream inputStream = new ByteArrayInputStream(certBytes);
                                try {
                                    X509Certificate certificate = (X509Certificate) trustedCertFactory.generateCertificate(inputStream);
                                    // On a verified cert the cache row is replaced before
                                    // replying, so a later cache read returns this newer cert.
                                    if (isSignedByCA(trustedCA, certificate) && isValidFor(certificate, uname)) {
                                        bundle.putSerializable("results", qcert);
                                        updateCert(uname, qcert.certificate);
                                        resultReceiver.send(0, bundle);
                                        return;
                                    } else {
                                        Timber.tag(TAG).e("Cert for " + uname + " that was fetched from the server was not signed by the given CA");
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                resultReceiver.send(-1, null);
                                return;
                            }
                        } catch (JSONException | FileNotFoundException | CertificateException e) {
                            e.printStackTrace();
                        }
                    }
                }
                resultReceiver.send(-1, null);
            }
        });
    }

    /**
     * Check if a given username already has an associated certificate in the cache and remove the row in the table if
     * this is the case. Certificates can change, so in case the contact cert has changed in the keyserver
     *
     * @param forUser
     *
     **/
    public synchronized void removeCertIfCached(String forUser) {
        String[] whereArgs = { forUser };
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.delete(PUB_CERTS_TABLE, UNAME + " = ?", whereArgs);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (NullPointerException e) {
            Timber.tag(TAG).d("Failed to removeCertIfCached: %s", e);
        }
    }

    /**
     * Add or modify a row to associate a username with a certificate
     *
     * @param uname
     * @param cert
     */
    private synchronized void updateCert(String uname, String cert) {
        Timber.tag(TAG).d("Updating cached certificates for %s", uname);
        // INSERT OR REPLACE relies on username being the primary key, so an existing row for the
        // same user is overwritten instead of duplicated.
        String INSERT_OR_REPLACE_CERT = "INSERT OR REPLACE INTO " + PUB_CERTS_TABLE + " (" + UNAME + ", " + CERT + ") " +
                "VALUES (?, ?);";

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Execute the statement to update the certificates table
            db.execSQL(INSERT_OR_REPLACE_CERT, new Object[] { uname, cert });
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (NullPointerException e) {
            Timber.tag(TAG).d("Failed to removeCertIfCached: %s", e);
        }
    }

    private synchronized void updateCerts(Map<String, String> certs) {
        if (certs.isEmpty()) {
            return;
        }

        for (String uname : certs.keySet()) {
            updateCert(uname, certs.get(uname));
        }
    }

    /**
     * WARNING **** ONLY USE THIS FUNCTION IF YOU KNOW WHAT YOU'RE DOING!!!! **** WARNING
     * <p>
     * Removes all the rows from the database in order to flush the cache
     */
    public synchronized void deleteAllRowsFromCachedPubCertsTable() {
        Timber.tag(TAG).d("Deleting all rows from %s table", PUB_CERTS_TABLE);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The where clause "1" matches every row and makes delete return the number of rows
        // removed.
        db.delete(PUB_CERTS_TABLE, "1", null);
    }

    /**
     * Only the signature is checked against the CA key; isValidFor checks the dates and subject,
     * revocation is not examined.
     */
    private boolean isSignedByCA(X509Certificate caCert, X509Certificate cert)
            throws NoSuchProviderException, NoSuchAlgorithmException {
        try {
            cert.verify(caCert.getPublicKey());
            Timber.tag(TAG).d("Certificate verified");
            return true;
        } catch (CertificateException | InvalidKeyException | SignatureException e) {
            Timber.tag(TAG).d("Failed to verify cert");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The certificate is within its validity dates and its subject's common name is the username.
     */
    private boolean isValidFor(X509Certificate cert, String uname) {
        try {
            cert.checkValidity();
        } catch (CertificateException e) {
            Timber.tag(TAG).d("Certificate for %s is out of its validity dates", uname);
            return false;
        }
        return Arrays.asList(cert.getSubjectX500Principal().getName().split(",")).contains("CN=" + uname);
    }

    /**
     * Attempts to get the certificate with a given username from the cached table in the database and/or the local address
     * book. If a row is found, it will populate the cert object else it will return null
     *
     * @param uname
     * @return
     */
    private QSMCertificate getCertFromCache(String uname) {
        SQLiteDatabase db;
        // The returned object is always flagged as from cache, even when the cert came from the
        // Linphone phonebook.
        QSMCertificate certificateBytes = new QSMCertificate();
        certificateBytes.isFromCache = true;
        String[] whereArgs = { uname };
        String[] projection = { CERT };

        try {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(PUB_CERTS_TABLE, projection, UNAME + " = ? ", whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    certificateBytes.certificate = cursor.getString(0);
                    Timber.tag(TAG).d("Cert for " + uname + " from cache");
                }
                cursor.close();
            }
            // The phonebook is consulted only when the table has no row for the username.
            if (certificateBytes.certificate == null) {
                // Not cached - check other contacts
                certificateBytes.certificate = getSipCert(uname);
                if (certificateBytes.certificate != null) {
                    Timber.tag(TAG).d("Cert for " + uname + " from phonebook:\n " + certificateBytes.certificate);
                }
            }
        } catch (NullPointerException e) {
            Timber.tag(TAG).d("Failed to removeCertIfCached: %s", e);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // A missing cert yields null, not an object with a null certificate, which callers treat
        // as a cache miss.
        return certificateBytes.certificate == null ? null : certificateBytes;
    }

    private String getSipCert(String uname) {
        String cert;
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return null;

        cert = lc.phonebookGetContactPubCert(uname);
        return cert;
    }
}
