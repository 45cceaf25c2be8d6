/*
 * Callbacks for a file transfer: start, progress, pause, finish with status and path, and cancel
 * two ways.
 */
package com.selreto.helpers;

public interface FileTransferListener {
    void onCancelFileTransfer(int transferId, int status);
    void onCancelFileTransfer(int transferId, String chatId);
    void onStartFileTransfer(int transferId);
    void onFinishFileTransfer(int status, String path);
    void onProgressUpdate(int progress, int position, int total);
    void onPauseFileTransfer(int position);
}
