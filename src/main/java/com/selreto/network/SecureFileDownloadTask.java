/*
 * Downloads a file over HTTP and writes it through LinphoneCore's secure import stream into an
 * encrypted destination file. onPreExecute checks the storage key, SecureFileInfo and
 * LinphoneCore. doInBackground takes the shared client from MasterService and rewrites the URL to
 * the resolved server address. It then feeds the body to the import handle in 16-byte-aligned
 * chunks while publishing percent and byte counts. Every error path calls cancel(true), so the
 * message reaches onCancelled, which removes a partial file and notifies the listener.
 */
package com.selreto.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Patterns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.SecureFileInfo;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;

public class SecureFileDownloadTask extends AsyncTask<Object, Double, String> {
	private static final String AUTH_ERROR = "Authentication Error";
	private static final String INVALID_INFO = "Invalid encryption parameters.";
	private static final String CONFIG_ERROR = "Config Error";
	private static final String FILE_PERMISSION_ERROR = "Read/Write Error";
	private static final String FILE_DOWNLOAD_ERROR = "Download Interrupted";
	private static final String INVALID_SERVER_RESPONSE = "Unknown server error";
	private static final String INVALID_URL_ERROR = "Invalid file";
	private static final String TIMEOUT_ERROR = "Timed out";
	private OkHttpClient mClient;
	private File mDestinationFile;
	private FileTransferListener mFileTransferListener;
	private LinphoneCore mLinphoneCore;
	private int mStorageId;
	private String mStorageKey;
	private SecureFileInfo mSecureFileInfo;
	private Context mCtx;
	/**
	 * Set when onPreExecute has already reported the cancellation, so onCancelled does not report
	 * it a second time.
	 */
	private boolean mCancelNotified = false;
	/**
	 * Set when the destination existed before this task, so onCancelled leaves that file in place.
	 */
	private boolean mKeepDestination = false;

	public SecureFileDownloadTask(FileTransferListener listener, File destinationFile, String storage_key, SecureFileInfo secInfo, int id, Context ctx){
		mFileTransferListener = listener;
		mDestinationFile = destinationFile;
		mStorageId = id;
		mStorageKey = storage_key;
		mSecureFileInfo = secInfo;
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        mCtx = ctx;
	}

	@Override
	protected void onPreExecute(){
		if(!mStorageKey.isEmpty() && mSecureFileInfo != null && mLinphoneCore!= null) {
			mFileTransferListener.onStartFileTransfer(mStorageId);
		}else{
			mCancelNotified = true;
			cancel(true);
			mFileTransferListener.onCancelFileTransfer(mStorageId, INVALID_INFO);
		}
	}

	@Override
	protected String doInBackground(Object... objects) {
		try {
			if (MasterService.isReady()) {
				mClient = MasterService.instance().getHttpClient();
			}
		}catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		if(mClient == null){
			cancel(true);
			return AUTH_ERROR;
		}
		// An existing file is not overwritten; the error is returned and the file is kept.
		if(mDestinationFile.exists()){
			mKeepDestination = true;
			cancel(true);
			return FILE_PERMISSION_ERROR;
		}

		String domain = Utils.getDomain();
		if(domain.isEmpty()){
			cancel(true);
			return CONFIG_ERROR;
		}
		try {
			String url = (String) objects[0];
			String serverIP = Utils.getServerIP(mCtx, domain);
			// When the configured domain resolves to a different address, that address replaces
			// the domain inside the URL.
			if(!domain.equals(serverIP)){
				url = url.replace(domain, serverIP);
			}
			if(url == null || !Patterns.WEB_URL.matcher(url).matches()){
				cancel(true);
				return INVALID_URL_ERROR;}

			Request request = new Request.Builder()
					.url(url)
					.build();
			try (Response response = mClient.newCall(request).execute()) {

			if (response.code() == 200 && response.body() != null) {

				Long fileSize = response.body().contentLength();

				BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());
				// The import handle encrypts into mDestinationFile with the storage key and
				// SecureFileInfo. It is released by closeSecureHandle in the finally block below.
				long importHandle = mLinphoneCore.initializeImportStream(mDestinationFile.getPath(), mStorageKey, mSecureFileInfo);
				try {
				byte[] byteBuffer = new byte[4096];
				int bufferedBytes = 0;
				int importedBytes = 0;
				int bytesRead;
				// Each read appends after the bytes already buffered and asks only for the space
				// left in the 4096-byte buffer.
				while(( bytesRead = bis.read(byteBuffer, bufferedBytes, 4096 - bufferedBytes )) != -1){

					if(isCancelled())break;
					bufferedBytes += bytesRead;

					// only whole 16-byte blocks are handed to the import stream
					if( bufferedBytes % 16 == 0 ){
						importedBytes+= bufferedBytes;
						mLinphoneCore.importFileWriteBuffer(importHandle, byteBuffer, bufferedBytes);
						// When contentLength is -1 (unknown) the percentage is 0 and only the byte
						// count moves.
						publishProgress(fileSize > 0 ? ((double) importedBytes / fileSize) * 100 : 0, (double) importedBytes);
						bufferedBytes = 0;
					}

				}
				// The final remainder, which need not be a multiple of 16, is written once the
				// stream ends or the loop breaks on cancellation.
				if(bufferedBytes > 0){
					importedBytes+= bufferedBytes;
					mLinphoneCore.importFileWriteBuffer(importHandle, byteBuffer, bufferedBytes);
					publishProgress(fileSize > 0 ? ((double) importedBytes / fileSize) * 100 : 0, (double) importedBytes);

				}
				} finally {
				// The handle is closed on every path, including a cancelled or failed
				// read.
				mLinphoneCore.closeSecureHandle(importHandle);
				}
				//if file doesn't exist after download task, something wrong happened
				if(!mDestinationFile.exists()){
					cancel(true);
					return FILE_DOWNLOAD_ERROR;
				}else{
					// A cancelled download returns an error even though the file exists, and
					// onCancelled then deletes it.
					if(isCancelled()){
						return FILE_DOWNLOAD_ERROR;
					}
					return mDestinationFile.getPath();
				}
			} else {
				cancel(true);
				return INVALID_SERVER_RESPONSE;
			}
			}

		} catch (IOException ex) {
			// Any IOException, not only a timeout, is reported as TIMEOUT_ERROR.
			FirebaseCrashlytics.getInstance().recordException(ex);
			cancel(true);
			return TIMEOUT_ERROR;
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			cancel(true);
			return e.getMessage();
		}

	}

	@Override
	protected void onPostExecute(String result){
		if (isCancelled()) {
			mFileTransferListener.onCancelFileTransfer(mStorageId, result);
		} else {
			mFileTransferListener.onFinishFileTransfer(mStorageId, result);
		}
	}

	@Override
	protected void onProgressUpdate(Double... progress){
        Double progressInPercent = progress[0];
        Double downloadedBytes = progress[1];
		mFileTransferListener.onProgressUpdate(mStorageId, progressInPercent.intValue(), downloadedBytes.intValue());
	}

	@Override
	protected void onCancelled (String result){
		// Removes the partial encrypted file unless it existed before this task started.
		if(!mKeepDestination && mDestinationFile != null && mDestinationFile.exists()){
			mDestinationFile.delete();
		}
		if(!mCancelNotified) {
			mFileTransferListener.onCancelFileTransfer(mStorageId, result);
		}
	}

}
