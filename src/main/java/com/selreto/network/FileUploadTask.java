/*
 * Uploads a local file as a multipart form to the server's p2p.php endpoint and hands the server's
 * reply, which must be a URL, to a file transfer listener. Each callback first asks
 * LinphoneManager for the listener currently registered under the transfer key and falls back to
 * the listener given to the constructor, so updates go to whichever listener is registered at that
 * moment. Failures cancel the task and return a short error text, which reaches onCancelled.
 * Success returns the URL to onPostExecute. Both endings mark the transfer inactive in
 * LinphoneManager.
 */
package com.selreto.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Patterns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.linphone.LinphoneManager;

public class FileUploadTask extends AsyncTask<Object, Double, String> {

    /**
     * Every upload is sent as generic binary, whatever the file's real type.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");
    /**
     * These texts are returned from doInBackground on failure and passed unchanged to
     * onCancelFileTransfer.
     */
    private static final String AUTH_ERROR = "Authentication Error";
    private static final String CONFIG_ERROR = "Config Error";
    private static final String FILE_NOT_FOUND_ERROR = "File not found";
    private static final String INVALID_SERVER_RESPONSE = "Unknown server error";
    private static final String TIMEOUT_ERROR = "Timed out";
    private final FileTransferListener mListener;
    private final int storageId;
    private final File mFileToUpload;
    /**
     * Key under which LinphoneManager tracks this transfer and its current listener.
     */
    private final String mFileTransferKey;

    private Context mCtx;
    /**
     * Set in doInBackground from MasterService's cached client; stays null if the service is not
     * ready or throws.
     */
    private OkHttpClient mClient;

    public FileUploadTask(FileTransferListener fileTransferListener,
                          File fileToUpload,
                          int chatMessageStorageId,
                          String uniqueFileTransferKey,
                          Context ctx) {
        this.mListener = fileTransferListener;
        this.mFileToUpload = fileToUpload;
        this.storageId = chatMessageStorageId;
        this.mFileTransferKey = uniqueFileTransferKey;
        this.mCtx = ctx;
    }

    @Override
    protected void onPreExecute() {
        FileTransferListener fileTransferListener = LinphoneManager.getListenerForFileTransfer(mFileTransferKey);
        if (fileTransferListener != null) {
            fileTransferListener.onStartFileTransfer(storageId);
        } else {
            mListener.onStartFileTransfer(storageId);
        }
    }
    @Override
    protected String doInBackground(Object... params) {
        try {
            if(MasterService.isReady()) {
                mClient = MasterService.instance().getCachedHttpClient();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (mClient == null) {
            cancel(true);
            // A missing HTTP client is reported as an authentication error.
            return AUTH_ERROR;
        }
        if (!mFileToUpload.exists()) {
            cancel(true);
            return FILE_NOT_FOUND_ERROR;
        }
        // params[0] must be a String naming the recipient; it is sent as the "username" header.
        final String targetEmail = (String) params[0];
        // The upload host is resolved from the configured domain; an empty result or an empty
        // recipient fails with CONFIG_ERROR.
        String ipAddress = Utils.getServerIP(mCtx, Utils.getDomain());
        if (!targetEmail.isEmpty() && !ipAddress.isEmpty()) {
            // The URL uses the resolved IP address itself as its host, not the domain name.
            String url = "https://" + ipAddress + "/p2p.php";
            try {
                String filename = mFileToUpload.getName();
                // The file goes in a single form field named "filename", carrying the file's own
                // name. The body's constructor throws NullFileException if the file has vanished
                // since the exists() check, and the generic catch then reports its message.
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("filename",
                                filename,
                                new SelretoRequestBody(MEDIA_TYPE, mFileToUpload) {
                                    @Override
                                    public void onProgressUpdate(long writtenBytes, long expectedFileSize) {
                                        // Converts to double before dividing so the percentage is
                                        // not cut by long division; e.g. 1024 of 4096 bytes gives
                                        // 25.0.
                                        double align = Long.valueOf(writtenBytes).doubleValue();
                                        double expected = Long.valueOf(expectedFileSize).doubleValue();
                                        // writeTo runs during execute() on this same background
                                        // thread, so calling publishProgress here matches calling
                                        // it from doInBackground.
                                        publishProgress((align / expected) * 100, align);
                                    }
                                })
                        .build();

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .addHeader("username", targetEmail)
                        .addHeader("domain", Utils.getDomain())
                        .build();

                Response response = mClient.newCall(request).execute();

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String responseString = "";

                    ResponseBody body = response.body();
                    if (body != null) {
                        responseString = body.string();
                    }

                    // Success requires a non-empty body that Patterns.WEB_URL accepts; that string
                    // becomes the task's result.
                    if (!responseString.isEmpty() && Patterns.WEB_URL.matcher(responseString).matches()) {
                        return responseString;
                    } else {
                        cancel(true);
                        return INVALID_SERVER_RESPONSE;
                    }
                } else {
                    response.close();
                    cancel(true);
                    return INVALID_SERVER_RESPONSE;
                }

            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                cancel(true);
                return TIMEOUT_ERROR;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                cancel(true);
                // Unexpected failures pass their exception message through as the error text.
                return e.getMessage();
            }

        } else {
            cancel(true);
            return CONFIG_ERROR;
        }
    }

    @Override
    protected void onPostExecute(String url) {
        // Deletes the local file once the upload result arrives; onCancelled leaves it in place.
        mFileToUpload.delete();
        FileTransferListener fileTransferListener = LinphoneManager.getListenerForFileTransfer(mFileTransferKey);
        if (fileTransferListener != null) {
            if (isCancelled()) {
                fileTransferListener.onCancelFileTransfer(storageId, url);
            } else {
                fileTransferListener.onFinishFileTransfer(storageId, url);
            }
        } else {
            if (isCancelled()) {
                mListener.onCancelFileTransfer(storageId, url);
            } else {
                mListener.onFinishFileTransfer(storageId, url);
            }
        }
        // Ends LinphoneManager's tracking of this transfer key; onCancelled does the same on the
        // failure path.
        LinphoneManager.changeFileTransferStateToInactive(mFileTransferKey);
    }

    @Override
    protected void onProgressUpdate(Double... progress) {
        double percentage = progress[0];
        double currentBytes = progress[1];
        // The listener is looked up on every update, so one registered mid-transfer receives the
        // updates that follow.
        FileTransferListener fileTransferListener = LinphoneManager.getListenerForFileTransfer(mFileTransferKey);
        if (fileTransferListener != null) {
            fileTransferListener.onProgressUpdate(storageId, (int) percentage, (int) currentBytes);
        } else {
            mListener.onProgressUpdate(storageId, (int) percentage, (int) currentBytes);
        }
    }

    @Override
    protected void onCancelled(String errorString) {
        // errorString is the text returned by doInBackground, e.g. FILE_NOT_FOUND_ERROR when the
        // file is missing.
        FileTransferListener fileTransferListener = LinphoneManager.getListenerForFileTransfer(mFileTransferKey);
        if (fileTransferListener != null) {
            fileTransferListener.onCancelFileTransfer(storageId, errorString);
        } else {
            mListener.onCancelFileTransfer(storageId, errorString);
        }
        LinphoneManager.changeFileTransferStateToInactive(mFileTransferKey);
    }
}
