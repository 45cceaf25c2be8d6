/*
 * Runs a two-phase background check from WorkManager, coordinated through the "testingBPN" flag in
 * shared preferences. A run that finds the flag clear sets it, starts LinphoneManager if needed,
 * schedules a follow-up run 20 seconds later and posts a pushPing JSON request to the server's
 * mobileapi.php. The follow-up run finds the flag set, clears it and destroys LinphoneManager. The
 * HTTP client uses digest credentials from the core, pins two public keys for the server domain,
 * accepts only TLS 1.2, and is used only after a probe GET returns 200.
 */
package com.selreto.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;

public class CheckPNWorker extends Worker {
    /**
     * Set by getHttpClient through getAuthenticator, and returned again by getAuthenticator when
     * the core is unavailable.
     */
    private CachingAuthenticatorDecorator mCachingAuthenticator = null;
    private final Map<String, CachingAuthenticator> mAuthCache = new ConcurrentHashMap<>();
    /**
     * Interceptor backed by mAuthCache and added to every client built here.
     */
    private AuthenticationCacheInterceptor mAuthCacheInterceptor = new AuthenticationCacheInterceptor(mAuthCache);
    private static final long SERVER_PN_TEST_DELAY_S = 10;

    public CheckPNWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Finishes as soon as it is created, and above Lollipop also removes its task.
     * getClearTaskIntent starts it in a new task with that task cleared first and no animation, so
     * launching it empties the task it joins and then closes.
     */
    public static class ClearTaskActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }

        public static Intent getClearTaskIntent(Context ctx) {
            Intent intent = new Intent(ctx, ClearTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return intent;
        }
    }

    /**
     * getHttpClient must run first because it reads credentials from the core, which
     * LinphoneManager.destroy then tears down. The ping is sent only when the probe produced a
     * client, and every exception is printed and swallowed.
     */
    public String checkPushNotifications(String url) {
        try {
            OkHttpClient client = getHttpClient();
            LinphoneManager.destroy();
            if (client != null) {
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), "{\"method\":\"pushPing\"}");
                // The ping's reply is only closed, not read, and this method always returns an
                // empty string.
                client.newCall(new Request.Builder().url(url).post(requestBody).build()).execute().close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "";
    }

    private void setBackgroundPNTestFlag(boolean flag) {
        // apply writes to disk asynchronously, but the new value is visible to the next
        // getBackgroundPNTestFlag call at once.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("testingBPN", flag).apply();
    }

    private boolean getBackgroundPNTestFlag() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("testingBPN", false);
    }

    /*
     Schedules a new test some 'delay' in seconds
     */
    public static void schedule(Data data, long delay) {
        // For example, a delay of 20 makes WorkManager run the request no earlier than 20 seconds
        // after enqueueing. The input data is passed through unchanged.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckPNWorker.class)
                .setInputData(data)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance().enqueue(request);
    }

    /*
     Cleans up before the worker finishes.
     */
    void cleanUp() {
        // If destroy or the flag write throws, the flag is left as it is and destroy is retried
        // only while the manager still exists.
        try {
            LinphoneManager.destroy();
            setBackgroundPNTestFlag(false);
        } catch (Exception e) {
            if (LinphoneManager.isInstanciated()) {
                LinphoneManager.destroy();
            }
        }
    }

    /*
     If no BPN test is running:
     1.  Start the LinphoneManager if needed
     2.  Schedule a follow-up worker
     3.  Ping the server's push notification
     Otherwise the running test is finished and cleaned up.
     */
    @NonNull
    @Override
    public Result doWork() {

        // Only start a new test if there is no BPN test process running
        if (!getBackgroundPNTestFlag()) {
            // Set before anything else so that the run scheduled below takes the cleanup branch.
            setBackgroundPNTestFlag(true);
            if (!LinphoneManager.isInstanciated()) {
                try {
                    // A failed start clears the flag and still reports success, so WorkManager
                    // does not retry this run.
                    LinphoneManager.createAndStart(getApplicationContext());
                } catch (Exception e) {
                    cleanUp();
                    return Result.success();
                }
            }
            Context context = getApplicationContext();
            String mobileAPIURL = "https://" + Utils.getServerIP(context,
                    context.getString(R.string.default_domain)) + "/mobileapi.php";
            // Queued before the ping so the follow-up exists however the ping ends. It reuses this
            // run's input data.
            schedule(getInputData(), 20);

            checkPushNotifications(mobileAPIURL);
            return Result.success();
        } else {
            // Because the flag is cleared here and again in cleanUp, the next run after this one
            // starts a fresh test.
            setBackgroundPNTestFlag(false);
            cleanUp();
            return Result.success();
        }
    }

    /**
     * Returns a client only after a GET to the domain root answers 200 through it. Any other code,
     * or any exception other than a handshake failure, yields null.
     */
    @Nullable
    private OkHttpClient getHttpClient() {
        mCachingAuthenticator = getAuthenticator();

        try {
            Context context = getApplicationContext();
            String domain = Utils.getServerIP(context, context.getString(R.string.default_domain));
            String publicKey = context.getString(R.string.pinningCertificate);
            String oldPublicKey = context.getString(R.string.pinningCertificateOld);
            // Pins the domain to both the current and the older public key resources, so a
            // certificate matching either one passes.
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add(domain, publicKey)
                    .add(domain, oldPublicKey)
                    .build();
            // Modern TLS cipher suites, restricted to TLS 1.2.
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2).build();

            OkHttpClient secureClient = new OkHttpClient.Builder()
                    .certificatePinner(certificatePinner)
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .connectionSpecs(Collections.singletonList(spec))
                    .authenticator(mCachingAuthenticator)
                    .addInterceptor(mAuthCacheInterceptor)
                    .retryOnConnectionFailure(true)
                    .build();

            String testHashServerURL = "https://" + domain;

            Request request = new Request.Builder().url(testHashServerURL).get().build();

            try (Response response = secureClient.newCall(request).execute()) {
                if (response.code() != 200)
                    return null;

                if (response.code() == 401) {
                    mCachingAuthenticator = getAuthenticator();
                    OkHttpClient authClient = new OkHttpClient.Builder()
                            .certificatePinner(certificatePinner)
                            .connectTimeout(240, TimeUnit.SECONDS)
                            .connectionSpecs(Collections.singletonList(spec))
                            .authenticator(mCachingAuthenticator)
                            .addInterceptor(mAuthCacheInterceptor)
                            .retryOnConnectionFailure(true)
                            .build();
                    authClient.newCall(request).execute();
                    return authClient;
                }
                return secureClient;
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
                // Retry the request once with the same client
                if (secureClient.newCall(request).execute().code() == 200) {
                    return secureClient;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a caching digest authenticator from the username and password of the core's first
     * auth info and stores it in mCachingAuthenticator. With no core it returns the field's
     * current value, which is null on a new worker. Any exception, such as an empty auth list,
     * returns null.
     */
    public CachingAuthenticatorDecorator getAuthenticator() {
        try {
            LinphoneCore core = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (core != null) {
                LinphoneAuthInfo authInfo = core.getAuthInfosList()[0];
                String username = authInfo.getUsername();
                String password = authInfo.getPassword();
                Credentials credentials = new Credentials(username, password);
                DigestAuthenticator authenticator = new DigestAuthenticator(credentials);
                mCachingAuthenticator =
                        new CachingAuthenticatorDecorator(authenticator, new ConcurrentHashMap<>());
            }
            return mCachingAuthenticator;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }
}
