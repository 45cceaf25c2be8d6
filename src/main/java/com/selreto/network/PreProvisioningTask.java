/*
 * Fetches a provisioning configuration from the given domain's preprovisioning.php using HTTP
 * digest authentication. It saves the result as setup.xml in the app's files directory and points
 * the LinphonePreferences remote provisioning URL at that local file. The HTTP client is built for
 * each run, with certificate pinning for the domain and TLS 1.2 only. Every failure cancels the
 * task and returns an error text, which ends in the listener's onPreProvisioningError; success
 * returns PRE_PROVISIONING_SUCCESS to onFinishPreProvisioning. Progress is published as increments
 * rather than totals.
 */
package com.selreto.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONObject;
import org.linphone.LinphonePreferences;
import org.linphone.R;

import timber.log.Timber;

public class PreProvisioningTask extends AsyncTask<Void, Double, String> {
    private static final String NO_CREDENTIALS = "Empty Username/Password/Domain";
    private static final String INVALID_CREDENTIALS = "Incorrect username/password.";

    /**
     * Result string passed to onFinishPreProvisioning once the configuration has been saved.
     */
    public static final String PRE_PROVISIONING_SUCCESS = "SUCCESS";
    /**
     * Held weakly so that a running task does not keep the context alive.
     */
    private final WeakReference<Context> mApplicationContext;
    private String mUsername;
    private String mPassword;
    private String mDomain = "";

    private final ProvisioningListener mListener;

    public PreProvisioningTask(Context appCtx, String username, String password, String domain, ProvisioningListener listener) {
        this.mApplicationContext = new WeakReference<>(appCtx);
        this.mUsername = username;
        this.mPassword = password;
        this.mDomain = domain;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mListener.onStartPreProvisioning();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Builds a list of which inputs are null; any null fails here, and the empty-string check
        // below also yields NO_CREDENTIALS.
        String emptyFields = "";
        if (mUsername == null) {
            emptyFields += "username";
        }
        if (mDomain == null) {
            emptyFields += " domain";
        }
        if (mPassword == null) {
            emptyFields += " password";
        }
        if (!emptyFields.isEmpty()) {
            String errorMsg = "Error in doInBackground in RemoteProvisioningTask: " + emptyFields + "is null.";
            FirebaseCrashlytics.getInstance().log(errorMsg);
            cancel(true);
            return NO_CREDENTIALS;
        } else {
            if (!mUsername.isEmpty() && !mPassword.isEmpty() && !mDomain.isEmpty()) {
                Credentials credentials = new Credentials(mUsername, mPassword);
                final DigestAuthenticator authenticator = new DigestAuthenticator(credentials);

                final String pinningSHA256 = mApplicationContext.get().getString(R.string.pinningCertificate);
                final String oldPinningSHA256 = mApplicationContext.get().getString(R.string.pinningCertificateOld);
                // Both the current pin and the old pin are accepted for the domain, so the server
                // may present a certificate matching either one.
                CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add(mDomain, pinningSHA256)
                        .add(mDomain, oldPinningSHA256)
                        .build();

                // Restricts connections to TLS 1.2 with the modern cipher suites.
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(59, TimeUnit.SECONDS)
                        .connectionSpecs(Collections.singletonList(spec))
                        .certificatePinner(certificatePinner)
                        .authenticator(authenticator)
                        .build();

                String urlString = "https://" + mDomain + "/preprovisioning.php";
                try {
                    // Progress values are increments: 10 before the request, chunk shares summing
                    // to 20 over a body of known length, and 10 after saving, for 40 in all.
                    publishProgress(10D);
                    Response response = httpClient.newCall(new Request.Builder().url(urlString).build()).execute();
                    if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                        // A JSON response containing an ERROR key ends the run, with that key's
                        // value as the error text.
                        if (response.header("Content-type", "").startsWith("application/json")) {
                            JSONObject jsonObj = new JSONObject(response.body().string());
                            String err = null;
                            if (jsonObj.has("ERROR")) {
                                err = jsonObj.getString("ERROR");
                                Timber.tag("PreProvisioningTask").d(err);
                                cancel(true);
                                return err;
                            }
                        }

                        double contentLength = (double) response.body().contentLength();
                        InputStream in = response.body().byteStream();
                        BufferedInputStream bs = new BufferedInputStream(in);
                        String filesPath = mApplicationContext.get().getFilesDir() + "/setup.xml";

                        try {
                            OutputStream out = new FileOutputStream(filesPath);
                            try {
                                byte[] data = new byte[1024];
                                int count;

                                while((count = bs.read(data)) != -1) {
                                    out.write(data, 0, count);
                                    // Each chunk reports its share of 20; e.g. a 2048-byte body read as
                                    // two 1024-byte chunks publishes 10 twice.
                                    if (contentLength > 0) {
                                        publishProgress((count / contentLength) * 20);
                                    }
                                }

                                out.flush();
                            } finally {
                                out.close();
                            }
                        } finally {
                            bs.close();
                        }

                        LinphonePreferences.instance().setContext(mApplicationContext.get());
                        // The remote provisioning URL is set to the saved file's file: URI.
                        LinphonePreferences.instance().setRemoteProvisioningUrl(Uri.fromFile(new File(filesPath)).toString());

                        //intentionally increase progress before returning
                        publishProgress(10D);
                        return PRE_PROVISIONING_SUCCESS;
                    }
                    else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        response.close();
                        cancel(true);
                        return INVALID_CREDENTIALS;
                    }
                    else {
                        response.close();
                        cancel(true);
                        // Any other status code becomes text of the form code, colon, reason
                        // phrase, e.g. "404: Not Found".
                        return response.code() + ": " + response.message();
                    }
                } catch (SSLException | UnknownHostException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    cancel(true);
                    // TLS failures, including a pin mismatch, and hosts that cannot be resolved
                    // are reported with the unable_to_connect text, formatted with the domain.
                    return String.format(Locale.getDefault(), mApplicationContext.get().getString(R.string.unable_to_connect), mDomain);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    cancel(true);
                    return e.getMessage();
                }
            } else {
                cancel(true);
                return NO_CREDENTIALS;
            }
        }
    }

    @Override
    protected void onCancelled(String errorMessage) {
        // Cancelled runs end here with the text that doInBackground returned.
        mListener.onPreProvisioningError(errorMessage);
    }

    @Override
    protected void onPostExecute(String result) {
        if(isCancelled()) {
            mListener.onPreProvisioningError(result);
        } else {
            mListener.onFinishPreProvisioning(result);
        }

    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // Fractional increments are truncated to int; e.g. 6.67 is passed as 6.
        int progress = values[0].intValue();
        mListener.onProgressUpdate(progress);
    }

    public interface ProvisioningListener {
        void onStartPreProvisioning();

        void onFinishPreProvisioning(String responseMsg);

        void onPreProvisioningError(String errorString);

        void onProgressUpdate(int progress);
    }
}
