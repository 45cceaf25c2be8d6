/*
 * Downloads a provisioning configuration over HTTPS with digest authentication and records where
 * the copy was saved. doInBackground first checks the username, password and domain, then resolves
 * the domain to a server address. It builds a TLS 1.2 client pinned to two certificates, fetches
 * update.php and streams the body into setup.xml in the app's files directory. On success the file
 * URI is stored in LinphonePreferences and PROVISIONING_SUCCESS is returned. Every failure path
 * calls cancel(true) and returns a message, so AsyncTask routes it to onCancelled and the listener
 * gets it through onProvisioningError.
 */
package com.selreto.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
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

import org.linphone.LinphonePreferences;
import org.linphone.R;

public class RemoteProvisioningTask extends AsyncTask<Object, Double, String> {

	private static final String NO_CREDENTIALS = "Empty Username/Password/Domain";
	private static final String INVALID_CREDENTIALS = "Incorrect username/password.";
	private final WeakReference<Context> mApplicationContext;
	private final ProvisioningListener mListener;
	private String mUsername;
	private String mPassword;
	private String mDomain = "";
	/**
	 * Returned by doInBackground only after setup.xml has been written and its URI stored, so
	 * callers can compare the result given to onFinishProvisioning against it.
	 */
	public static final String PROVISIONING_SUCCESS = "SUCCESS";

	private OkHttpClient client;
	private DigestAuthenticator authenticator ;
	private Credentials credentials;

	public RemoteProvisioningTask(Context mContext, String Username, String Password, String Domain,
			ProvisioningListener registrationListener) {
		mApplicationContext = new WeakReference<>(mContext);
		mUsername = Username;
		mPassword = Password;
		mDomain = Domain;
		mListener = registrationListener;
	}

	@Override
	protected void onPreExecute() {
		mListener.onStartProvisioning();
	}

	@Override
	protected String doInBackground(Object... objects) {
		// Nulls are checked here, before the isEmpty calls below, so that the later check cannot
		// throw.
		String missingFields = "";
		if(mUsername == null)
			missingFields += "username";
		if(mDomain == null)
			missingFields += " domain";
		if(mPassword == null)
			missingFields += " password";
		if(!missingFields.isEmpty()){
			String errorMessage = "Error in doInBackground in RemoteProvisioningTask: "+ missingFields + "is null.";
			FirebaseCrashlytics.getInstance().log(errorMessage);
			cancel(true);
			return NO_CREDENTIALS;
		}
		if (mUsername.isEmpty() || mPassword.isEmpty()  || mDomain.isEmpty()) {
			cancel(true);
			return NO_CREDENTIALS;

		}
		// From here on mDomain holds the resolved server address. The pinner, the hostname check,
		// the URL and the connection error text all use this value, not the domain passed in.
		mDomain = Utils.getServerIP(mApplicationContext.get(), mDomain);

		//setup digest authentication
		credentials = new Credentials(mUsername, mPassword);
		authenticator = new DigestAuthenticator(credentials);

		//setup certificate pinnning
		String pin = mApplicationContext.get().getString(R.string.pinningCertificate);
		String oldPin = mApplicationContext.get().getString(R.string.pinningCertificateOld);
		// Both pins are registered for the same host, so a server presenting either the current or
		// the previous certificate is accepted.
		CertificatePinner certificatePinner = new CertificatePinner.Builder()
				.add(mDomain, pin)
				.add(mDomain, oldPin)
				.build();

		//setup allowed TLS version
		ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.tlsVersions(TlsVersion.TLS_1_2)
				.build();

		//build the client
		client = new OkHttpClient.Builder()
				.connectTimeout(59, TimeUnit.SECONDS)
				.connectionSpecs(Collections.singletonList(spec))
				.certificatePinner(certificatePinner)
				.authenticator(authenticator)
				.hostnameVerifier((s, sslSession) -> s.equals(mDomain))
				.build();

		// The hostname verifier above accepts only a host equal to mDomain, so this URL has to use
		// exactly that value.
		String provisionUrl = "https://" + mDomain + "/update.php?enrol=true";

		try {
			publishProgress(10.0);
			Request request = new Request.Builder()
					.url(provisionUrl)
					.build();
			try (Response response = client.newCall(request).execute()) {
			// Only a 200 with a body is saved; any other status ends the task as an error.
			if ( response.code() == 200 && response.body() != null) {
				// contentLength() is -1 when the length is unknown; the per-chunk progress below is
				// then skipped.
				Double fileSize = Long.valueOf(response.body().contentLength()).doubleValue();
				InputStream is = response.body().byteStream();
				BufferedInputStream isf = new BufferedInputStream(is);
				String setupFile = mApplicationContext.get().getFilesDir() + "/setup.xml";
				try (OutputStream outputStream = new FileOutputStream(setupFile)) {
				byte[] buffer = new byte[1024];
				int count;
				while ((count = isf.read(buffer)) != -1) {
					outputStream.write(buffer, 0, count);
					// update progress as we read bytes
					if (fileSize > 0) {
						// Each chunk publishes its own share of 20, not a running total. For
						// example, a 1024-byte read from a 10240-byte file publishes 2.0, which
						// onProgressUpdate truncates to 2.
						publishProgress(((double) count / fileSize) * 20);
					}
				}
				outputStream.flush();
				}
				isf.close();

				LinphonePreferences.instance().setContext(mApplicationContext.get());
				// The local file URI is stored, not the HTTPS address, so later provisioning reads
				// the downloaded copy.
				LinphonePreferences.instance().setRemoteProvisioningUrl(Uri.fromFile(new File(setupFile)).toString());

				publishProgress(10.0);

				return RemoteProvisioningTask.PROVISIONING_SUCCESS;
			} else {
				// 401 gets a fixed message; any other status is reported as code and reason, such
				// as "404: Not Found".
				if (response.code() == 401) {
					cancel(true);
					return INVALID_CREDENTIALS;
				}
				cancel(true);
				return response.code() + ": " + response.message();
			}
			}

		} catch (SSLException | UnknownHostException ex) {
			// TLS and DNS failures become the localized unable_to_connect text with the server
			// address filled in. Any other exception returns its own message.
			FirebaseCrashlytics.getInstance().recordException(ex);
			cancel(true);
			return String.format(Locale.getDefault(),
					mApplicationContext.get().getString(R.string.unable_to_connect), mDomain);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			cancel(true);
			return e.getMessage();
		}

	}

	@Override
	protected void onCancelled(String error) {
		mListener.onProvisioningError(error);
	}

	@Override
	protected void onPostExecute(String result){
		if (isCancelled()) {
			mListener.onProvisioningError(result);
		} else {
			mListener.onFinishProvisioning(result);
		}
	}

	@Override
	protected void onProgressUpdate(Double... progress) {
		mListener.onProgressUpdate(progress[0].intValue());
	}

	public interface ProvisioningListener {
		void onStartProvisioning();
		void onFinishProvisioning(String result);
		void onProgressUpdate(int progress);
		void onProvisioningError(String error);
	}

}
