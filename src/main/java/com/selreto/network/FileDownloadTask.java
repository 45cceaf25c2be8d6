/*
 * Downloads one file over HTTP into a given local path and reports start, progress, success or
 * failure to a FileTransferListener, keyed by the chat message storage id. The shared OkHttpClient
 * comes from MasterService. doInBackground checks the client, the configured domain and the URL,
 * then streams the response body to disk while publishing progress. Every failure path calls
 * cancel(true) and records either a string resource id or, for unexpected exceptions, the raw
 * message, so onCancelled can delete the target file and pass the reason to the listener. On
 * success mResult holds the saved file's path.
 */
package com.selreto.network;

import android.os.AsyncTask;
import android.util.Patterns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.linphone.R;

public class FileDownloadTask extends AsyncTask<Object, Double, Void> {

    private FileTransferListener mFileTransferListener;
    private File mFileToDownload;
    private int mStorageId;
    /**
     * On success this holds the local path of the downloaded file, and after an unexpected
     * exception it holds the exception message; otherwise it is empty.
     */
    private String mResult = "";
    /**
     * String resource id for why the download stopped; -1 means the reason is the text in mResult
     * instead.
     */
    private int mErrorStringId = 0;

    public FileDownloadTask(FileTransferListener fileTransferListener,
                            File fileToDownload, int chatMessageStorageId) {
        this.mFileTransferListener = fileTransferListener;
        this.mFileToDownload = fileToDownload;
        this.mStorageId = chatMessageStorageId;
    }

    /**
     * Sets the error as type string.
     *
     * @param errorStringId the string id of the error.
     */
    private void setErrorStringId(int errorStringId) {
        // Clears mResult so that only the resource id describes this failure.
        mResult = "";
        mErrorStringId = errorStringId;
    }

    @Override
    protected void onPreExecute() {
        mFileTransferListener.onStartFileTransfer(mStorageId);
    }

    @Override
    protected Void doInBackground(Object... params) {
        OkHttpClient client = null;
        try {
            if(MasterService.isReady()) {
                client = MasterService.instance().getCachedHttpClient();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (client == null) {
            // Cancelling before returning makes AsyncTask deliver the result to onCancelled rather
            // than onPostExecute, which is how every failure here reaches the listener.
            cancel(true);
            setErrorStringId(R.string.error_connecting_message);
            return null;
        }
        //Only download if the target file doesn't exist yet
        if (!mFileToDownload.exists()) {
            //The domain must be configured
            if (Utils.getDomain().isEmpty()) {
                cancel(true);
                setErrorStringId(R.string.configuration_error);
                return null;
            }
            try {
                String fileUrl = (String) params[0];
                // Only a first parameter that Patterns.WEB_URL accepts is fetched; a null or
                // malformed value fails with invalid_url_error.
                if (fileUrl == null || !Patterns.WEB_URL.matcher(fileUrl).matches()) {
                    cancel(true);
                    setErrorStringId(R.string.invalid_url_error);
                    return null;
                }
                // Disabling both cache reads and cache storage makes the file come from the server
                // each time and keeps its content out of the client's HTTP cache.
                Request request = new Request.Builder()
                        .url(fileUrl)
                        .cacheControl(new CacheControl.Builder().noCache().noStore().build())
                        .build();
                try (Response response = client.newCall(request).execute()) {

                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    ResponseBody responseBody = response.body();
                    Long fileLength = responseBody.contentLength();

                    try (InputStream inputStream = new BufferedInputStream(responseBody.byteStream());
                         FileOutputStream outputStream = new FileOutputStream(mFileToDownload.toString())) {
                    byte[] data = new byte[1024];
                    int total = 0;

                    int count;
                    // Checking isCancelled on each chunk stops writing soon after a cancellation;
                    // the loop then falls through to the close calls.
                    while((count = inputStream.read(data)) != -1 && !isCancelled()) {
                        total += count;
                        // Publishes the percentage and the cumulative byte count; e.g. after three
                        // 1024-byte reads from a 4096-byte body, total is 3072 and the percentage
                        // is 75.0.
                        publishProgress(fileLength > 0 ? ((double)total / fileLength) * 100 : 0, (double) total);
                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    responseBody.close();
                    }
                    //verify that the download completed
                    if (mFileToDownload.exists() && !isCancelled()) {
                        mResult = mFileToDownload.getPath();
                    } else {
                        cancel(true);
                        setErrorStringId(R.string.download_interrupted_error);
                    }
                } else {
                    cancel(true);
                    setErrorStringId(R.string.unknown_server_error);
                }
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                cancel(true);
                setErrorStringId(R.string.timeout_error);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                cancel(true);
                // Unlike the other failures, the reason here is free text, flagged by -1 so that
                // onCancelled passes the message instead of a resource id.
                mResult = e.getMessage();
                mErrorStringId = -1;
            }
        } else {
            // A file already present at the target path is not downloaded again; the task cancels
            // with file_permissions_error.
            cancel(true);
            setErrorStringId(R.string.file_permissions_error);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (isCancelled()) {
            onCancelled();
        } else {
            // Reached only for a run that was not cancelled, so mResult holds the downloaded
            // file's path.
            mFileTransferListener.onFinishFileTransfer(mStorageId, mResult);
        }
    }

    @Override
    protected void onProgressUpdate(Double... progress) {
        double percentage = progress[0];
        double currentBytes = progress[1];
        // Both values are truncated to int, and the byte count is the running total rather than
        // the size of the last chunk.
        mFileTransferListener.onProgressUpdate(mStorageId, (int)percentage, (int)currentBytes);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // Deletes whatever file is at the target path on every cancelled run, so a partly written
        // download does not remain there.
        if (mFileToDownload != null && mFileToDownload.exists()) {
            mFileToDownload.delete();
        }
        //cancelled reason is a problem within the program. use string from strings.xml
        if (mErrorStringId != -1) {
            mFileTransferListener.onCancelFileTransfer(mStorageId, mErrorStringId);
        }
        else { //reason is an exception message - use directly
            mFileTransferListener.onCancelFileTransfer(mStorageId, mResult);
        }
    }
}
