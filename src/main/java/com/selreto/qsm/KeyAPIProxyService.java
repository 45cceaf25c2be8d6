/*
 * Runs key-server HTTP calls on the service's worker thread. onHandleIntent reads a URL, method,
 * optional JSON body and a ResultReceiver from the intent. serviceRequest sends the call through
 * the client from MasterService.getCachedHttpClient and returns the status and body, which go back
 * to the receiver. getHttpClient builds a client with digest authentication, two certificate pins,
 * TLS 1.2 only and an exact hostname check.
 */
package com.selreto.qsm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.selreto.services.MasterService;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import timber.log.Timber;

/**
 * An {@link IntentService} that simplifies GET, PUT and POST requests to the key API.
 *
 */
public class KeyAPIProxyService extends IntentService{
    public static final String TAG = "KeyAPIProxyService";
    /**
     * The response is filled only for HTTP 200; every other status leaves it null, so callers get
     * the code but no body.
     */
    private class RequestResult {
        String response;
        int resultCode;
    }

    public KeyAPIProxyService() {
        super("KeyAPIProxyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent; in that case no result is sent.
        if (intent == null) {
            return;
        }

        Timber.tag(TAG).d("[Start] key api request");
        final String url = intent.getStringExtra("url");
        final String requestType = intent.getStringExtra("type");
        final String parameters = intent.getStringExtra("parameters");
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultHandler");


        // If the url or type extra is missing, nothing is sent to the receiver, so a caller
        // waiting on it never gets a callback.
        if (url != null && requestType != null) {
            // These defaults stand when serviceRequest returns null (no client, a connection
            // failure or any exception), so the receiver gets code -1 and a null "response".
            int resultCode = -1;
            String responseStr = null;
            RequestResult result = serviceRequest(url, requestType, parameters);
            if(result != null){
                resultCode = result.resultCode;
                if(result.response != null) {
                    responseStr = result.response;
                    Timber.tag(TAG).d("Response: %s", responseStr);
                }
            } else {
                Timber.tag(TAG).d("Response is null");
            }

            if(resultReceiver != null){
                Bundle bundle = new Bundle();
                // Callers read the body under the "response" key and must handle null even for a
                // success code such as 204.
                bundle.putString("response", responseStr);
                resultReceiver.send(resultCode, bundle);
            }
            Timber.tag(TAG).d("[Done] servicing key api request");
        }
    }

    /**
     * Compares the hostname case-sensitively with the configured address, so that value must be a
     * bare host name, as the certificate pinner also needs.
     */
    private class SecureKeyServerHostnameVerifier implements HostnameVerifier {
        private final String address;

        SecureKeyServerHostnameVerifier(String address){
            this.address = address;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return hostname.equals(address);
        }
    }

    private RequestResult serviceRequest(String url, String requestType, String parameters) {
        RequestResult result = null;
        try {
            OkHttpClient client = MasterService.instance().getCachedHttpClient();
            if (client == null) {
                Timber.tag(TAG).d("Failed to get http client");
                return null;
            }
            Request.Builder builder = new Request.Builder().url(url);
            // A body is attached only for PUT or POST with non-null parameters. Any other type, or
            // no parameters, leaves the builder at its default GET, so a PUT without parameters is
            // sent as a GET.
            if (parameters != null) {
                MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, parameters);
                if (requestType.equals("PUT")) {
                    builder.put(body);
                } else if (requestType.equals("POST")) {
                    builder.post(body);
                }
            }

            Request request = builder.build();
            Timber.tag(TAG).d("Making network call");
            try (Response response = client.newCall(request).execute()) {
                Timber.tag(TAG).d("Got response from server");
                ResponseBody body = response.body();
                // A response without a body leaves result null, which onHandleIntent reports as
                // -1.
                if (body != null) {
                    result = new RequestResult();
                    result.resultCode = response.code();
                    // For example, a 401 yields resultCode 401 with a null response, while a 200
                    // reads the whole body into a string.
                    if (response.code() == HttpURLConnection.HTTP_OK)
                        result.response = body.string();
                    else
                        result.response = null;

                    body.close();
                }
            } catch (SSLException | UnknownHostException e) {
                Timber.tag(TAG).e("Unable to connect to server %s", e);
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Timber.tag(TAG).e("Exception while getting response");
                e.printStackTrace();
                return null;
            }
            Timber.tag(TAG).d("Finished request call");
            return result;
        } catch (Exception e) {
            Timber.tag(TAG).e("Exception while attempting request %s", e);
            return null;
        }
    }

    /**
     * Returns null if keyserverUrl or hpw is null, or if any builder step throws. A null uname is
     * not checked here.
     */
    public OkHttpClient getHttpClient(String uname, String hpw, String keyserverUrl, String certPin, String certPin2) {
        if (keyserverUrl != null && hpw != null) {
            Credentials credentials = new Credentials(uname, hpw);
            final DigestAuthenticator authenticator = new DigestAuthenticator(credentials);
            Timber.tag(TAG).d("Got authenticator");

            try {

                // Both pins are registered for the same host, and a certificate chain that matches
                // either one is accepted.
                final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add(keyserverUrl, certPin)
                        .add(keyserverUrl, certPin2)
                        .build();

                // Uses the MODERN_TLS cipher suites but limits the protocol to TLS 1.2, so a
                // server that offers only other versions fails the handshake.
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                // Only the connect timeout is set to 20 seconds; read and write timeouts keep
                // OkHttp's defaults.
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .certificatePinner(certificatePinner)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .connectionSpecs(Collections.singletonList(spec))
                        .authenticator(authenticator)
                        .hostnameVerifier(new SecureKeyServerHostnameVerifier(keyserverUrl))
                        .retryOnConnectionFailure(true);

                return builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }
}
