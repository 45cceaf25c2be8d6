/*
 * Runs a user-started network check in stages, then shows and saves the results. A click goes to
 * performNetworkTests, whose connection check leads, on success, to an XMPP ping request and a
 * timed download of the update package. The download's finish starts a timed upload of that same
 * file, and the upload's finish calls showNetworkHealthResults. That method fills the text views,
 * writes a JSON report and hands it to EncryptFile, whose success shows the stats card and makes
 * the encrypted copy the share target. The start button's listener and pulse animation are removed
 * while a run is active and put back on connection failure, cancel or report error;
 * mProgressDialog is replaced at each stage, and the XMPP ping result arrives separately by local
 * broadcast.
 */
package com.selreto.activities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.helpers.FileEncryptDecryptListener;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.NetworkHealthPingListener;
import com.selreto.helpers.Utils;
import com.selreto.network.ConnectionStatsTask;
import com.selreto.network.EncryptTask;
import com.selreto.network.FileDownloadTask;
import com.selreto.network.FileUploadTask;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.R;

public class NetworkHealthActivity extends AppCompatActivity
{
    /**
     * Kept as fields so each stage's dismiss button, built before its task exists, can cancel the
     * running transfer when clicked.
     */
    private FileDownloadTask mDownloadApkTask;
    private FileUploadTask mUploadApkTask;
    /**
     * Replaced with a new dialog at each stage (connecting, download, upload); callbacks dismiss
     * whichever instance the field holds at that moment.
     */
    private ProgressDialog mProgressDialog;
    private Button mNetworkHealthStartBtn;
    private TextView mServerTextView, mRoundTripTimeTextView, mXmppPingTextView;
    private TextView mAvgDownloadSpeedTextView, mDownloadedFileSizeTextView, mDownloadDurationTextView;
    private TextView mAvgUploadSpeedTextView, mUploadedFileSizeTextView, mUploadDurationTextView;
    private ObjectAnimator mObjectAnimator;
    private CardView mNetworkHealthStatsCardView;
    private SharedPreferences mNtqPrefs;
    private String mUsername, mDomain;
    private BroadcastReceiver mBroadcastReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Last positive XMPP ping time in ms taken from the local broadcast; 0 means no reply was
     * recorded and is shown as "-".
     */
    private int mXmppPing;
    /**
     * Share target; starts as the encrypted report's path and is set again after each successful
     * encryption.
     */
    private File mHealthStatsJsonFile;
    /**
     * The same name is used for the plain report in the files directory and for the encrypted copy
     * in secure_storage.
     */
    private String mJsonFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_health);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.pref_title_network_health));
        }

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNetworkHealthStartBtn = (Button) findViewById(R.id.btn_network_health_start);
        Button closeBtn = (Button) findViewById(R.id.btn_close);
        Button shareBtn = (Button) findViewById(R.id.btn_share);
        mNetworkHealthStatsCardView = (CardView) findViewById(R.id.cardView_network_health_stats);
        mServerTextView = (TextView) findViewById(R.id.textview_server);
        mRoundTripTimeTextView = (TextView) findViewById(R.id.textview_round_trip_time);
        mXmppPingTextView = (TextView) findViewById(R.id.textview_xmpp_ping);
        mAvgDownloadSpeedTextView = (TextView) findViewById(R.id.textview_avg_download_speed);
        mDownloadedFileSizeTextView = (TextView) findViewById(R.id.textview_downloaded_file_size);
        mDownloadDurationTextView = (TextView) findViewById(R.id.textview_download_duration);
        mAvgUploadSpeedTextView = (TextView) findViewById(R.id.textview_avg_upload_speed);
        mUploadedFileSizeTextView = (TextView) findViewById(R.id.textview_uploaded_file_size);
        mUploadDurationTextView = (TextView) findViewById(R.id.textview_upload_duration);

        mNtqPrefs = getSharedPreferences("ntqPrefs", MODE_PRIVATE);
        mJsonFileName = "network_health_report.txt";
        // Points where EncryptFile puts the encrypted report, so a copy left from an earlier run
        // can be shared before a new test; the share click does nothing while no such file exists.
        mHealthStatsJsonFile = new File(getFilesDir() + "/secure_storage//" + mJsonFileName);
        mNetworkHealthStartBtn.setOnClickListener(mPerformNetworkTestsClickListener);
        closeBtn.setOnClickListener(v -> finish());
        shareBtn.setOnClickListener(v ->
        {
            if (mHealthStatsJsonFile.exists())
            {
                shareFileWithContact(mHealthStatsJsonFile);
            }
        });

        // Pulses the start button between normal size and 1.2 times, 500 ms each way, with no end
        // until performNetworkTests ends it.
        PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleY", 1.2f);
        mObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(mNetworkHealthStartBtn, p1, p2);
        mObjectAnimator.setDuration(500);
        mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mObjectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        mObjectAnimator.start(); // Start the animation
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered on each resume and removed in onPause, so a ping reply that arrives while the
        // screen is paused is not recorded. Zero or missing values leave mXmppPing unchanged.
        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("xmppPing"))
                {
                    int intExtra = intent.getIntExtra("xmppPingMs", 0);
                    if (intExtra > 0)
                        mXmppPing = intExtra;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("xmppPing");
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mBroadcastReceiver != null && mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * One shared instance, so the same listener can be removed at the start of a run and
     * reattached when a run fails or is cancelled.
     */
    private final View.OnClickListener mPerformNetworkTestsClickListener = v -> performNetworkTests();

    private void performNetworkTests()
    {
        // Removing the listener keeps a second click from starting overlapping tasks while this
        // run is in progress.
        mNetworkHealthStartBtn.setOnClickListener(null);
        mObjectAnimator.end();

        ConnectionStatsTask connectionStatsTask = new ConnectionStatsTask(this, new NetworkHealthPingListener()
        {
            @Override
            public void onStart(String serverUrl)
            {
                // Indeterminate dialog naming the server while the round trip is measured.
                mProgressDialog = new ProgressDialog(NetworkHealthActivity.this);
                mProgressDialog.setTitle(R.string.connecting_to);
                mProgressDialog.setMessage(serverUrl);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgressNumberFormat(null);
                mProgressDialog.setProgressPercentFormat(null);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.show();
            }

            @Override
            public void onFinish(boolean success, long roundTripTime, String serverUrl)
            {
                // Closes the connecting dialog before either branch opens its own.
                mProgressDialog.dismiss();
                if (success)
                {
                    // The ping is only requested here; its result comes back through the xmppPing
                    // broadcast and is read when the results are shown.
                    XMPPConnection xmppConnection = new XMPPConnection(NetworkHealthActivity.this);
                    xmppConnection.xmppPing();

                    mProgressDialog = new ProgressDialog(NetworkHealthActivity.this);
                    mProgressDialog.setTitle(R.string.download_speed_test);
                    mProgressDialog.setMessage("");
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setProgressNumberFormat(null);
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setCancelable(false);
                    // The dialog cannot be cancelled by back press; the only way out is this
                    // button, which cancels the task held in mDownloadApkTask.
                    mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.download_dismiss), (dialog, which) ->
                    {
                        mDownloadApkTask.cancel(true);
                        mProgressDialog.dismiss();
                    });

                    mProgressDialog.show();
                    downloadSpeedTest(roundTripTime, serverUrl);
                }
                else
                {
                    // On a failed connection no transfer starts; the button and its animation are
                    // restored so the user can retry.
                    AlertDialog dialog = new AlertDialog.Builder(NetworkHealthActivity.this, R.style.H10Theme_AlertDialogue)
                            .setMessage(getString(R.string.error_connecting_message))
                            .setPositiveButton(R.string.ok, (dialog1, which) -> dialog1.dismiss())
                            .show();

                    mNetworkHealthStartBtn.setOnClickListener(mPerformNetworkTestsClickListener);//resumes onClick
                    mObjectAnimator.start(); // Restart animation
                }
            }
        });

        connectionStatsTask.execute();
    }

    private void downloadSpeedTest(final long roundTripTime, final String serverUrl)
    {
        // Utils reads the download link from this update file; the download is saved under the app
        // name with an .apk extension, and any earlier copy is removed first.
        final File shaFile = new File(getFilesDir() + "/update.xml");
        String apkName = getString(R.string.app_name);
        final File downloadedFile = new File(getFilesDir() + "/" + apkName + ".apk");
        String downloadLink = Utils.getAndroidUpdateUrl(shaFile);

        if (downloadedFile.exists()) downloadedFile.delete();

        // One-element arrays let the anonymous listener set these times, since captured locals
        // must be effectively final; downloadDuration is passed on to the upload stage and read
        // there after it is filled.
        final long[] startDownload = new long[1];
        final long[] endDownload = new long[1];
        final long[] downloadDuration = new long[1];

        mDownloadApkTask = new FileDownloadTask(new FileTransferListener()
        {
            @Override
            public void onStartFileTransfer(int transferId)
            {
                // Download time is measured from this callback rather than from execute, and the
                // screen is kept on during the transfer.
                startDownload[0] = System.currentTimeMillis();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onProgressUpdate(int transferId, int progress, int byteCount)
            {
                mProgressDialog.setProgress(progress);
                // Speed so far comes from the running byte count: 2,500,000 bytes after 2 s gives
                // 2,500 KB / 2 s = 1,250 KB/s, shown as 1.25 MB/s.
                double durationSec = (System.currentTimeMillis() - startDownload[0]) / 1_000.0;
                int byteCountKB = byteCount / 1_000;

                mProgressDialog.setMessage(transferSpeedFormatter(byteCountKB, durationSec));
            }

            @Override
            public void onPauseFileTransfer(int transferId)
            {
            }

            @Override
            public void onCancelFileTransfer(int transferId, String errorMsg)
            {
            }

            // Restores the start button, its animation and the normal screen timeout so a new run
            // can begin.
            @Override
            public void onCancelFileTransfer(int transferId, int error)
            {
                mNetworkHealthStartBtn.setOnClickListener(mPerformNetworkTestsClickListener);//resumes onClick
                mObjectAnimator.start(); // Restart animation
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onFinishFileTransfer(int transferId, String filename)
            {
                endDownload[0] = System.currentTimeMillis();
                downloadDuration[0] = endDownload[0] - startDownload[0];

                // Size comes from the file on disk in 1024-byte units and is reused for both the
                // download and upload speeds in the results; 3,145,728 bytes gives 3072.
                File file = new File(filename);
                long fileSizeLong = file.length(); // File size in bytes
                int fileSizeInt = Integer.parseInt(String.valueOf(fileSizeLong / 1024));// File size in KB

                mProgressDialog.dismiss();
                mProgressDialog = new ProgressDialog(NetworkHealthActivity.this);
                mProgressDialog.setTitle(R.string.upload_speed_test);
                mProgressDialog.setMessage("");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgressNumberFormat(null);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgress(0);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.download_dismiss), (dialog, which) ->
                {
                    mUploadApkTask.cancel(true);
                    mProgressDialog.dismiss();
                });

                mProgressDialog.show();
                // Moves to the upload stage with the same file; the download's duration travels
                // along in its array.
                uploadSpeedTest(roundTripTime, serverUrl, downloadedFile, fileSizeInt, downloadDuration);
            }
        }, downloadedFile, -1);

        // Execute the download
        mDownloadApkTask.execute(downloadLink);
    }

    private void uploadSpeedTest(final long roundTripTime, final String serverUrl, File downloadedFile, final int downloadedFileSize, final long[] downloadDuration)
    {
        // If the downloaded file is gone, returns without starting an upload or showing results.
        if (!downloadedFile.exists()) return;
        // Keeps the last path segment as the file name, so .../files/App.apk gives App.apk.
        String[] split = downloadedFile.toString().split("/");
        String filename = "";
        for (String string : split)
        {
            filename = string;
        }

        // The JID joins the stored username with the default domain; with no stored username it is
        // just @ followed by the domain.
        mUsername = mNtqPrefs.getString("username", "");
        mDomain = getApplicationContext().getString(R.string.default_domain);
        String jid = mUsername + "@" + mDomain;

        final String urlLocation = filename + "@" + "-1" + "@" + jid;
        final long[] startUpload = new long[1];
        final long[] endUpload = new long[1];
        final long[] uploadDuration = new long[1];

        mUploadApkTask = new FileUploadTask(new FileTransferListener()
        {
            @Override
            public void onStartFileTransfer(int transferId)
            {
                startUpload[0] = System.currentTimeMillis();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onProgressUpdate(int transferId, int progress, int byteCount)
            {
                mProgressDialog.setProgress(progress);
                // Same speed calculation as the download, timed from the upload's own
                // onStartFileTransfer.
                double durationSec = (System.currentTimeMillis() - startUpload[0]) / 1_000.0;
                int byteCountKB = byteCount / 1_000;

                mProgressDialog.setMessage(transferSpeedFormatter(byteCountKB, durationSec));
            }

            @Override
            public void onPauseFileTransfer(int transferId)
            {
            }

            @Override
            public void onCancelFileTransfer(int transferId, String errorMsg)
            {
            }

            @Override
            public void onCancelFileTransfer(int transferId, int error)
            {
                mNetworkHealthStartBtn.setOnClickListener(mPerformNetworkTestsClickListener);//resumes onClick
                mObjectAnimator.start(); // Restart animation
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onFinishFileTransfer(int transferId, String filename)
            {
                // Upload time runs from the upload's start callback to this one; both durations
                // then go to the results.
                endUpload[0] = System.currentTimeMillis();
                uploadDuration[0] = endUpload[0] - startUpload[0];

                showNetworkHealthResults(serverUrl, roundTripTime, downloadedFileSize, downloadDuration[0], uploadDuration[0]);
            }
        }, downloadedFile, -1, urlLocation, NetworkHealthActivity.this);

        mUploadApkTask.execute(jid);
    }

    private void showNetworkHealthResults(String serverUrl, long roundTripTime, int downloadedFileSize, long downloadDuration, long uploadDuration)
    {
        // Double seconds feed the speed formatter, while whole seconds are split into minutes and
        // leftover seconds: 125,400 ms gives 125 s, shown as 2 min 5 sec.
        double durationSec = downloadDuration / 1_000.0;
        double durationSecUp = uploadDuration / 1_000.0;
        long time = downloadDuration / 1_000;
        long mins = time / 60;// Total minutes
        int secs = (int) (time % 60);// Seconds left over from minutes
        long timeUp = uploadDuration / 1_000;
        long minsUp = timeUp / 60;// Total minutes
        int secsUp = (int) (timeUp % 60);// Seconds left over from minutes
        mServerTextView.setText(serverUrl);
        mRoundTripTimeTextView.setText(roundTripTime + " ms");
        if (mXmppPing > 0)
            mXmppPingTextView.setText(mXmppPing + " ms");
        else mXmppPingTextView.setText("-");

        String fileSizeText = fileSizeFormatter(downloadedFileSize);
        String downloadSpeedText = transferSpeedFormatter(downloadedFileSize, durationSec);
        // Upload speed uses the downloaded size, because the upload sends that same file.
        String uploadSpeedText = transferSpeedFormatter(downloadedFileSize, durationSecUp);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        String networkOperator = "";
        String networkType = "";

        // Only mobile and wifi are named; any other network type, or no active network, leaves the
        // type empty, and the operator is looked up only on mobile data.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            networkOperator = manager.getNetworkOperatorName();
            networkType = "mobile data";

        }
        else if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
        {
            networkType = "wifi";
        }

        // On a JSONException the stack trace is printed and the report keeps whatever keys were
        // put before it.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("device", Build.BRAND + "/" + Build.MODEL + "/" + "SDK=" + Build.VERSION.SDK_INT);
            jsonObject.put("network type", networkType);
            if (!networkOperator.equals(""))
                jsonObject.put("network operator", networkOperator);
            jsonObject.put("server", serverUrl);
            jsonObject.put("https rtt", roundTripTime + " ms");
            if (mXmppPing > 0)
                jsonObject.put("xmpp ping", mXmppPing + " ms");
            else jsonObject.put("xmpp ping", "-");
            JSONObject downloadDataStrings = new JSONObject();
            downloadDataStrings.put("average speed", downloadSpeedText);
            downloadDataStrings.put("file size", fileSizeText);
            downloadDataStrings.put("duration", mins + " min " + secs + " sec");
            jsonObject.put("download", downloadDataStrings);
            JSONObject uploadDataStrings = new JSONObject();
            uploadDataStrings.put("average speed", uploadSpeedText);
            uploadDataStrings.put("file size", fileSizeText);
            uploadDataStrings.put("duration", minsUp + " min " + secsUp + " sec");
            jsonObject.put("upload", uploadDataStrings);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // A file is required for creating the Uri
        File jsonFile = new File(getFilesDir() + "/" + mJsonFileName);
        if (jsonFile.exists())
            jsonFile.delete();
        // Writing also starts encryption, and the card and dialog are handled in its callbacks,
        // while the text views below are filled right away.
        writeToFile(jsonFile, jsonObject.toString());

        mAvgDownloadSpeedTextView.setText(downloadSpeedText);
        mDownloadedFileSizeTextView.setText(fileSizeText);
        mDownloadDurationTextView.setText(mins + " min " + secs + " sec");
        mAvgUploadSpeedTextView.setText(uploadSpeedText);
        mUploadedFileSizeTextView.setText(fileSizeText);
        mUploadDurationTextView.setText(minsUp + " min " + secsUp + " sec");
    }

    /**
     * Divides KB by seconds and switches to MB/s at 1,000 KB/s, so 512 KB in 4 s gives 128.00
     * KB/s. A duration of 0 gives Infinity, or NaN for 0 KB, rather than an exception, since the
     * division is done in double.
     */
    private String transferSpeedFormatter(int byteCountKB, double durationSec)
    {
        double kbPerSec = byteCountKB / durationSec;
        if (kbPerSec >= 1_000) // >= 1 MB/s
        {
            return String.format("%.2f MB/s", kbPerSec / 1_000);
        }
        else
        {
            return String.format("%.2f KB/s", kbPerSec);
        }
    }

    /**
     * Whole KB below 1,000, otherwise MB with two decimals: 999 gives 999 KB and 1,536 gives 1.54
     * MB.
     */
    private String fileSizeFormatter(int fileSizeInKB)
    {
        String fileSizeText;
        if (fileSizeInKB >= 1_000)// 1 MB = 1 000 KB
        {
            fileSizeText = String.format("%.2f MB", (fileSizeInKB / 1_000.0));
        }
        else
        {
            fileSizeText = fileSizeInKB + " KB";
        }

        return fileSizeText;
    }


    /**
     * Writes the report and then encrypts it. Any exception from writing or from starting
     * encryption, including one thrown by FileProvider.getUriForFile in EncryptFile, restores the
     * screen through restoreAfterReportError.
     */
    private void writeToFile(File file, String textOut)
    {
        FileWriter writer;
        try
        {
            writer = new FileWriter(file);
            writer.append(textOut);
            writer.flush();
            writer.close();

            // Encrypt JSON file into secure storage
            EncryptFile(file);

        } catch (Exception e)
        {
            e.printStackTrace();
            restoreAfterReportError();
        }
    }

    /**
     * Shows the card with whatever results were filled in, clears keep-screen-on, closes any open
     * dialog, and reattaches the start button and its animation.
     */
    private void restoreAfterReportError()
    {
        mNetworkHealthStatsCardView.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mNetworkHealthStartBtn.setOnClickListener(mPerformNetworkTestsClickListener);//resumes onClick
        mObjectAnimator.start(); // Restart animation
    }

    /**
     * Encrypts the report into secure_storage. Only on success does the card become visible and
     * the share target point at the encrypted file. On error, the results are shown and the
     * start button is restored.
     */
    private void EncryptFile(File fileToEncrypt)
    {
        // secure_storage is created on first use; the encrypted copy keeps the report's file name,
        // and any earlier copy is removed first.
        File mEncryptedFileDirectory = new File(getFilesDir() + "/secure_storage/");
        if (!mEncryptedFileDirectory.exists())
        {
            mEncryptedFileDirectory.mkdirs();
        }

        final File encryptedFile = new File(mEncryptedFileDirectory + "/" + mJsonFileName);
        if (encryptedFile.exists())
        {
            encryptedFile.delete();
        }

        // The plain report is passed to EncryptTask as a content Uri from the app's FileProvider,
        // whose authority is the package name plus .FileProvider.
        Uri uriToDecrypt  = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".FileProvider", fileToEncrypt);

        try
        {
            mUsername = mNtqPrefs.getString("username", "");
            // The password comes from PasswordStore; if it cannot be read, no encryption starts
            // and the screen is restored.
            String password = PasswordStore.getInstance(this).getSecureStorageKey();
            EncryptTask encryptTask = new EncryptTask(this, mUsername, password, new FileEncryptDecryptListener()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onStartWithMessage(String resultMsg)
                {

                }

                @Override
                public void onError(String resultMsg)
                {
                    // This also makes the card visible through restoreAfterReportError, so results
                    // show even when encryption fails; the share target is not changed.
                    restoreAfterReportError();
                }

                @Override
                public void onFinishWithFile(File file)
                {
                    // The share target is set to the path computed above, not to the callback's
                    // file argument. The start button is not reattached here, so after a
                    // successful run it stays without a listener.
                    mHealthStatsJsonFile = encryptedFile;
                    mNetworkHealthStatsCardView.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mProgressDialog.dismiss();
                }

                @Override
                public void onFinishWithUri(Uri uriOfUnEncryptedFile){}

                @Override
                public void onProgressUpdate(int progressVal){}

            }, mEncryptedFileDirectory);
            encryptTask.setFileRestrictions(0);
            encryptTask.execute(uriToDecrypt);

        } catch (PasswordStore.PasswordStoreException e)
        {
            e.printStackTrace();
            restoreAfterReportError();
        }

    }

    private void shareFileWithContact(File encryptedFile)
    {
        // Hands the file to FragmentContainerActivity under the contactsFragment action; the File
        // goes in as a Serializable extra.
        Intent intent = new Intent(NetworkHealthActivity.this, FragmentContainerActivity.class);
        intent.setAction("contactsFragment");
        intent.putExtra("shareFileFromStorage", true);
        intent.putExtra("fileFromStorage", encryptedFile);
        startActivity(intent);
    }
}
