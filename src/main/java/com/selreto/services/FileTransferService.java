/*
 * An Android service that can only be started, since onBind returns null; two static concurrent
 * maps shared across the process hold upload tasks keyed by Integer and download tasks keyed by
 * String.
 */
package com.selreto.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selreto.network.FileDownloadTask;
import com.selreto.network.FileUploadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferService extends Service {
    private static Map<Integer, FileUploadTask> mCurrentFileUploads = new ConcurrentHashMap<Integer, FileUploadTask>();
    private static Map<String, FileDownloadTask> mCurrentFileDownloads = new ConcurrentHashMap<String, FileDownloadTask>();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
