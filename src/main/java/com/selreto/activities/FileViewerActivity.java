/*
 * Opens the file at the intent's data URI and picks a viewer from the intent's MIME type. Images,
 * audio or video, and PDF each get a fragment placed in the container, with the URI, the
 * SecureFileInfo extra and, where needed, the MIME type passed as arguments. A generic binary type
 * is first resolved from the file extension, and an unknown result ends in a dialog that closes
 * the screen. Any other type is offered to an external app through ACTION_VIEW, and this activity
 * closes whichever way the user answers.
 */
package com.selreto.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.SecureFileInfo;
import com.selreto.fragments.media.DocumentsFragment;
import com.selreto.fragments.media.ImageFragment;
import com.selreto.fragments.media.VideoAudioFragment;

import org.linphone.R;

public class FileViewerActivity extends AppCompatActivity {

    private FrameLayout mContainer;
    private ActionBar mActionBar;
    private FragmentManager mFragmentManager;
    /**
     * Copied from the "showSendBtn" extra and forwarded only to the audio and video fragment.
     */
    private boolean mSendBtnExtra = false;

    /**
     * Takes the extension from the path, lowercases it and asks MimeTypeMap for its type; for
     * example, "report.PDF" gives "pdf" and then "application/pdf". An extension the map does not
     * know gives null.
     */
    private static String getMimeTypeFromExtension(String path) {
        String type = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase();

        if (extension != null && extension != "") {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_viewer);
        // Keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        mContainer = (FrameLayout) findViewById(R.id.file_viewer_container);
        mActionBar = getSupportActionBar();
        mFragmentManager = getSupportFragmentManager();

        Bundle args = new Bundle();

        Intent fileActivityIntent = getIntent();
        Uri fileUri = fileActivityIntent.getData();
        SecureFileInfo mFileInfo = (SecureFileInfo) fileActivityIntent.getSerializableExtra("fileInfo");
        String mimeType = fileActivityIntent.getType();
        mSendBtnExtra = fileActivityIntent.getBooleanExtra("showSendBtn", false);

        mActionBar.setDisplayHomeAsUpEnabled(true);
        Fragment transactionFragment = null;

        //The MIME type may be missing from the intent, in which case nothing is shown
        if (mimeType != null) {

            // contains() also matches a type string that carries parameters after the base type.
            if (mimeType.contains("application/octet-stream")) {

                mimeType = getMimeTypeFromExtension(fileUri.getPath());

                // The dialog cannot be cancelled, so the only way out is OK, which closes the
                // screen; the return skips fragment setup.
                if (mimeType == null) {
                    new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                            .setTitle(R.string.no_compatible_app_title)
                            .setMessage(R.string.file_type_not_supported_message)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                this.finish();
                            }).setCancelable(false).show();
                    return;
                }
            }

            // The substring tests run in order, so the first matching word decides the viewer.
            if (mimeType.contains("image")) {
                mActionBar.setTitle(R.string.file_viewer_title_image);
                transactionFragment = new ImageFragment();
            } else if (mimeType.contains("audio") || mimeType.contains("video")) {
                // For "video/mp4" the audio title is set first and then replaced with the video
                // title.
                mActionBar.setTitle(R.string.file_viewer_title_audio);

                if (mimeType.contains("video")) {
                    mActionBar.setTitle(R.string.file_viewer_title_video);
                }

                transactionFragment = new VideoAudioFragment();
                args.putString("mimeType", mimeType);

                if (mSendBtnExtra) {
                    args.putBoolean("showSendBtn", true);
                }

            } else if (mimeType.contains("pdf")) {
                mActionBar.setTitle(R.string.file_viewer_title_document);
                transactionFragment = new DocumentsFragment();
                args.putString("mimeType", mimeType);

            } else {
                // Here the type comes from the content resolver rather than the intent, and the
                // read grant lets the receiving app open the URI.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(fileUri,
                        getContentResolver().getType(fileUri));

                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                        .setTitle(R.string.file_viewer_external_app_title)
                        .setMessage(R.string.file_viewer_external_app_required)
                        .setPositiveButton(R.string.button_yes, (dialog, which) -> {

                            try {
                                // finish() only schedules the close, so startActivity still runs.
                                // If no app can handle the intent, a second dialog closes the
                                // screen on OK or on dismissal.
                                this.finish();
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                                        .setTitle(R.string.no_compatible_app_title)
                                        .setMessage(R.string.no_compatible_app_message)
                                        .setOnDismissListener(
                                                (d) -> {
                                                    this.finish();
                                                }
                                        ).setPositiveButton(R.string.button_ok, (dialog2, which2) -> {
                                    this.finish();
                                }).show();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            } catch (Exception e) {
                                // Any other failure is only recorded.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                        }).setNegativeButton(R.string.button_no, (dialog, which) -> {
                    this.finish();
                }).show();
            }

            // The external-app branch leaves this null, so no fragment is committed for it.
            if (transactionFragment != null) {
                args.putParcelable("fileUri", fileUri);
                args.putParcelable("fileInfo", mFileInfo);

                transactionFragment.setArguments(args);

                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                // replace removes any fragment already in the container.
                transaction.replace(R.id.file_viewer_container, transactionFragment);
                transaction.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves the same as Back.
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
