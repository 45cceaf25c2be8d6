/*
 * Sends a precomputed digest hash to the provisioning endpoint of the given domain over TLS 1.2,
 * with certificate pinning and HTTP digest authentication, and reports the outcome to a
 * ProvisioningListener. The input checks, the request and the response parsing all run in
 * doInBackground, which returns either the success marker or an error text. Every failure path
 * calls cancel, so AsyncTask delivers that text to onCancelled, which forwards it as a
 * provisioning error; only the success path reaches onPostExecute. Progress is reported once, at
 * 10 percent, before the request.
 */
package com.selreto.network;

import android.content.Context;
import android.os.AsyncTask;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONObject;
import org.linphone.R;

import timber.log.Timber;

/**
 * This is used to enable strong password based authentication on the server.
 */
public class EnableStrongPasswordTask extends AsyncTask<Object, Double, String> {

    private String mDomain = "";
    private String mUsername;
    private String mPassword;
    private String mHA1;
    /**
     * Weak so the task does not hold the context; the background step reads it for the certificate
     * pins and the error text.
     */
    private final WeakReference <Context> mApplicationContext;
    /**
     * The result string for a completed request; it is public so callers can compare what
     * onFinishProvisioning receives against it.
     */
    public static final String PROVISIONING_SUCCESS = "SUCCESS";
    private static final String NO_CREDENTIALS = "Empty Username/Password/Domain";
    private static final String INVALID_CREDENTIALS = "Incorrect username/password.";

    private final ProvisioningListener mListener;

    /**
     * Add user details and listener for the call backs.
     *
     * @param applicationContext  - context
     * @param username            - username
     * @param password            - password
     * @param ha1                 - digest HA1
     * @param domain              - domain
     * @param provisioningListener - provisioning listener callback to handle different scenarios.
     */
    public EnableStrongPasswordTask(Context applicationContext, String username, String password, String ha1, String domain,  ProvisioningListener provisioningListener) {
        this.mApplicationContext = new WeakReference<>(applicationContext);
        this.mUsername = username;
        this.mPassword = password;
        this.mHA1 = ha1;
        this.mDomain = domain;
        this.mListener = provisioningListener;
    }

    //Begin Async Task lifecycle Callbacks

    @Override
    protected void onPreExecute(){
      this.mListener.onStartProvisioning();
    }

    @Override
    protected String doInBackground(Object... params) {


        // The names of null inputs are appended here so the Crashlytics log lists all of them; any
        // null input returns the same NO_CREDENTIALS text as an empty value does.
        String nullParameters = "";

        //Check if parameters are null else throw error
        if(this.mUsername == null){
            nullParameters = nullParameters + "username";
        }

        if(this.mDomain == null){
            nullParameters = nullParameters + " domain";
        }

        if(this.mPassword == null){
            nullParameters = nullParameters + " password";
        }

        if (!nullParameters.isEmpty()){
            String message = "Error in doInBackground in RemoteProvisioningTask: " + nullParameters + "is null.";
            FirebaseCrashlytics.getInstance().log(message);
            this.cancel(true);
            return NO_CREDENTIALS;
        }

        //Check if parameters are empty else throw an error
        if (!this.mUsername.isEmpty() && !this.mPassword.isEmpty() && !this.mDomain.isEmpty()) {

            Credentials credentials = new Credentials(this.mUsername, this.mPassword);
            // The username and password authenticate the request through digest challenges; the
            // HA1 value is only the form payload.
            final DigestAuthenticator authenticator = new DigestAuthenticator(credentials);

            String correctCertificate = this.mApplicationContext.get().getString(R.string.pinningCertificate);
            String incorrectCertificate = this.mApplicationContext.get().getString(R.string.pinningCertificateOld);

            // Both pins are registered for the domain, so a server chain matching either
            // configured pin is accepted.
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add(this.mDomain, correctCertificate)
                    .add(this.mDomain, incorrectCertificate)
                    .build();

            // Starts from the modern TLS profile but allows only TLS 1.2, so the handshake fails
            // with a server that does not support that version.
            ConnectionSpec spec = new ConnectionSpec
                    .Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2) //Enable TLS 1.2 for the client
                    .build();

            // Only the connect timeout is raised, to 59 seconds; the authenticator answers a 401
            // challenge by retrying the request with digest credentials.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(59, TimeUnit.SECONDS)
                    .connectionSpecs(Collections.singletonList(spec))
                    .certificatePinner(certificatePinner)
                    .authenticator(authenticator)
                    .build();


            String url = "https://" + this.mDomain + "/preprovisioning.php";

            try {
                // The listener receives this as 10 after onProgressUpdate truncates the double to
                // an int.
                publishProgress(10.0);

                //form boundary
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        //preprovisioning parameters
                        .addFormDataPart("stronghash", mHA1)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                try (Response response = client.newCall(request).execute()) {

                // A 401 still present after authentication is reported as wrong credentials; other
                // non-200 codes are returned as code and message, for example "500: Internal
                // Server Error".
                if (response.code() == 200 && response.body() != null) {

                    // A 200 reply counts as failure only when it is JSON carrying an ERROR key;
                    // any other content type, or JSON without that key, is success, and a missing
                    // header makes equals throw, which the generic catch turns into its message.
                    String contentType = response.header("Content-type");

                    //a json response may contain an error.
                    if (contentType.equals("application/json")) {

                        String responseBody = response.body().string();

                        JSONObject jsonObject = new JSONObject(responseBody);

                        if(jsonObject.has("ERROR")){
                            Timber.tag("EnableStrongPasswordTask").d(jsonObject.getString("ERROR"));
                            this.cancel(true);
                            return jsonObject.getString("ERROR");
                        }
                    }

                    //success
                    return PROVISIONING_SUCCESS;

                } else if (response.code() == 401) {
                    this.cancel(true);
                    return INVALID_CREDENTIALS;
                } else {
                    this.cancel(true);
                    return response.code() + ": " + response.message();
                }
                }


            } catch (SSLException | UnknownHostException e) {

                // TLS and DNS failures, including a pin mismatch, become the localized
                // unable-to-connect text with the domain filled in.
                FirebaseCrashlytics.getInstance().recordException(e);
                this.cancel(true);
                return String.format(Locale.getDefault(), this.mApplicationContext.get().getString(R.string.unable_to_connect), this.mDomain);

            } catch (Exception e){
                // Any other failure returns the exception's own message, which can be null.
                FirebaseCrashlytics.getInstance().recordException(e);
                this.cancel(true);
                return e.getMessage();
            }

        } else{
             this.cancel(true);
             return NO_CREDENTIALS;
        }

    }

    @Override
    protected void onCancelled(String reason) {
        // Receives whatever doInBackground returned after cancel, so the error text reaches the
        // listener here.
        this.mListener.onProvisioningError(reason);
    }

    @Override
    protected void onPostExecute(String result){

        if(this.isCancelled()) {
            this.mListener.onProvisioningError(result);
        }else{
            this.mListener.onFinishProvisioning(result);
        }
    }

    @Override
    protected void onProgressUpdate(Double... value){
        this.mListener.onProgressUpdate(value[0].intValue());
    }


    /**
     * Listener callbacks to handle various provisioning events.
     */
    public interface ProvisioningListener {

        /**
         * Start of provisioning call
         *
         */
        void onStartProvisioning();

        /**
         * Provisioning completed.
         * @param result - result of the provisioning call
         */
        void onFinishProvisioning(String result);

        /**
         * Update the status of the progress bar.
         * @param percentage - progress percentage
         */
        void onProgressUpdate(int percentage);

        /**
         * Error in provisioning
         * @param error - error message to be displayed.
         */
        void onProvisioningError(String error);
    }
}
