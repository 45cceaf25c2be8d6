package com.selreto.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.adapters.BackupListAdapter;
import com.selreto.helpers.BackupRestoreListener;
import com.selreto.helpers.BackupUtils;
import com.selreto.helpers.CreateBackupTask;
import com.selreto.helpers.RestoreBackupTask;
import com.selreto.models.BackupFileWrapper;
import com.selreto.network.ImportBackupTask;
import com.selreto.services.MasterService;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

import org.linphone.LinphonePreferences;
import org.linphone.R;

public class BackupRestoreActivity extends AppCompatActivity {

    /**
     * An interface to listen to Import session events
     */
    public interface ImportBackupListener {
        /**
         * Called when the backup file import starts
         */
        void onStart();

        /**
         * Call to notify about how much is done of the total import
         *
         * @param progress progress of the import
         */
        void progressUpdate(double progress);

        /**
         * Called when an error occurred during import of the backup
         *
         * @param message message to tell what error occurred
         */
        void onError(String message);

        /**
         * Called when the backup file import has finished
         *
         * @param importedBackup reference to the imported backup file, or null on failure
         */
        void onFinish(File importedBackup);
    }

    private final static int IMPORT_REQUEST = 101;

    private String mSipAddress;

    private File mFilesDirectory, mCacheDirectory, mBackupDirectory;

    private LinearLayoutManager mLayoutManager;

    private ProgressDialog mProgressDialog;

    private AppCompatTextView mTitle, mHintText;

    private AppCompatButton mStartCancelBackup;

    private ProgressBar mProgressBar;

    private RecyclerView mBackupsListView;

    private RelativeLayout mRoot;

    private BackupListAdapter mBackupListAdapter;

    /**
     * Static, so the list outlives this activity instance and a new onCreate replaces it. The
     * adapter is built on this same list object, so every add or remove must be followed by a
     * matching adapter notify call.
     */
    private List<BackupFileWrapper> mBackups;

    private AppCompatImageView mImportBackupFile;

    private Handler mHandler = new Handler();

    private View.OnClickListener mStartBackup = v -> backupWithPassword();

    private View.OnClickListener mImportBackup = v -> importBackupFromExternal();

    private ImportBackupListener mImportListener = new ImportBackupListener() {
        @Override
        public void onStart() {
            mBackupsListView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void progressUpdate(double progress) {
            // This only switches the list to the progress view; the progress value itself isn't
            // shown.
            mBackupsListView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(String message) {
            // onError may be called off the main thread, so the UI work is posted. onFinish does
            // its UI work directly, so it has to be called on the main thread.
            runOnUiThread(
                    () -> {
                        Toast.makeText(BackupRestoreActivity.this, message, Toast.LENGTH_LONG).show();
                        if (mBackups.isEmpty()) mHintText.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        mBackupsListView.setVisibility(View.VISIBLE);
                    });
        }

        @Override
        public void onFinish(File importedBackup) {
            // A null file is how the import task reports failure, so it gets the generic error
            // toast.
            if (importedBackup != null) {
                // Only an archive that passes verification is moved into the backups directory. A
                // rejected file stays where the import task left it.
                boolean isArchiveValid = BackupUtils.verifyBackupArchive(importedBackup);
                if (isArchiveValid) {
                    try {
                        // We ensure the file ends with the .zip extension
                        final String backupFileName = getString(R.string.app_name) + "Backup_" +
                                Calendar.getInstance().getTimeInMillis() + ".zip";
                        // The name carries the current time in milliseconds, so two imports
                        // finishing in the same millisecond would get the same target path.
                        File outputFile = new File(mBackupDirectory + "/" + backupFileName);

                        // Move the backup to the BackUps folder
                        Files.move(importedBackup, outputFile);

                        final BackupFileWrapper wrappedBackup = wrapBackupFile(outputFile);

                        // Update the backups view
                        mBackups.add(wrappedBackup);
                        // The new item goes at the end of the list. getAllBackups reverses its
                        // listing, so after a reload this item may show up in a different place.
                        mBackupListAdapter.notifyItemInserted(mBackups.size() - 1);
                        Toast.makeText(BackupRestoreActivity.this, R.string.backup_restore_import_success, Toast.LENGTH_LONG).show();

                        mHintText.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        mBackupsListView.setVisibility(View.VISIBLE);
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ioe);
                        Toast.makeText(BackupRestoreActivity.this, R.string.backup_restore_import_error, Toast.LENGTH_LONG).show();
                        mProgressBar.setVisibility(View.GONE);
                        mBackupsListView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(BackupRestoreActivity.this, R.string.backup_restore_import_invalid, Toast.LENGTH_LONG).show();
                    mProgressBar.setVisibility(View.GONE);
                    mBackupsListView.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(BackupRestoreActivity.this, R.string.backup_restore_import_error, Toast.LENGTH_LONG).show();
                mProgressBar.setVisibility(View.GONE);
                mBackupsListView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * A listener used to monitor & notify about the progress during a backup
     * or a restore operation, which the backup & restore tasks run in the background.
     */
    private final BackupRestoreListener mBackupRestoreListener = new BackupRestoreListener() {
        @Override
        public void onStartBackupRestore(boolean isBackup) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (isBackup) {
                mProgressDialog = ProgressDialog.show(
                        BackupRestoreActivity.this,
                        getString(R.string.backup_creating_title),
                        getString(R.string.wait)
                );
            } else {
                mProgressDialog = ProgressDialog.show(
                        BackupRestoreActivity.this,
                        getString(R.string.backup_restore_title),
                        getString(R.string.wait)
                );
            }
        }

        @Override
        public void onProgressUpdate(final String message, final int progress, final int total) {
            Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    // A negative progress means no count is known, so only the message is shown.
                    if (progress < 0)
                        mProgressDialog.setMessage(message);
                    else
                        mProgressDialog.setMessage(message + "\n" + progress + " of " + total);
                }
            };

            runOnUiThread(updateTask);
        }

        @Override
        public void onFinishBackupRestore(boolean isBackup, boolean success, String message, File backup, int title) {
            hideProgress();
            // mProgressDialog is set in onStartBackupRestore, so that callback must come before
            // this one or this line throws.
            mProgressDialog.dismiss();

            final AlertDialog.Builder backupRestoreAlertDialog = new AlertDialog.Builder(BackupRestoreActivity.this, R.style.H10Theme_AlertDialogue);

            if (isBackup) {
                if (success) {
                    // The new backup is added here, and the adapter is notified of it right away.
                    mBackups.add(wrapBackupFile(backup));
                    mBackupListAdapter.notifyItemInserted(mBackups.size() - 1);
                    backupRestoreAlertDialog.setMessage(R.string.backup_create_successful)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                } else {
                    backupRestoreAlertDialog.setTitle(R.string.backup_create_failed).setMessage(message)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                }
            } else {
                if (success) {
                    backupRestoreAlertDialog.setTitle(R.string.backup_restore_success_title)
                            .setMessage(R.string.backup_restore_success_msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                // Terminate the current session and start a new one, using the restored data
                                stopService(new Intent(Intent.ACTION_MAIN).setClass(BackupRestoreActivity.this, MasterService.class));

                                // We issue a delay to allow for the action.
                                new Handler().postDelayed(() -> {
                                    // Start launcher activity & finish this activity along with it's parent
                                    startActivity(new Intent(BackupRestoreActivity.this, LauncherActivity.class));
                                    // finishAffinity closes this activity and every activity below
                                    // it in the task, so none of them keeps showing pre-restore
                                    // data.
                                    finishAffinity();
                                }, 1500);
                            });
                } else {
                    backupRestoreAlertDialog.setTitle(R.string.backup_restore_error_title)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());

                    // A failure message from the task takes priority; if there is none, the string
                    // resource id passed as title is used as the message.
                    if (message != null)
                        backupRestoreAlertDialog.setMessage(message);
                    else
                        backupRestoreAlertDialog.setMessage(title);
                }

                // Only restore results reach this show call; the backup branches show their
                // dialogs as soon as they are built.
                backupRestoreAlertDialog.show();
            }

            // This clears the keep-screen-on flag set in onStartBackupRestore, which was there so
            // the screen stays on for the whole run.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Entry point of the Activity, usually after an Intent is sent from
     * {@link android.app.Activity#startActivity(Intent)}
     *
     * @param savedInstanceState <code>null</code> when this activity is
     *                           first created, else some data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);

        mTitle = findViewById(R.id.backuprestore_title);
        mHintText = findViewById(R.id.backuprestore_hint_text);
        mBackupsListView = findViewById(R.id.backuprestore_all_backups_list);
        mStartCancelBackup = findViewById(R.id.backuprestore_cancel_backup_button);
        mProgressBar = findViewById(R.id.backuprestore_progress);
        mRoot = findViewById(R.id.backuprestore_root);
        mImportBackupFile = findViewById(R.id.backuprestore_import_file);

        mStartCancelBackup.setOnClickListener(mStartBackup);
        mImportBackupFile.setOnClickListener(mImportBackup);

        mFilesDirectory = getFilesDir();
        // This is a subfolder of the app cache. The system may delete cache contents, so it is
        // recreated below whenever it is missing.
        mCacheDirectory = new File(getCacheDir() + "/cache_storage/");
        // Backups sit next to the files directory, not inside it, so the backup task, which is
        // given mFilesDirectory, doesn't pack earlier backups into the new archive.
        mBackupDirectory = new File(mFilesDirectory.getParentFile() + "/backups/");

        // If backup directory doesn't exist, create it
        if (!mBackupDirectory.exists()) mBackupDirectory.mkdirs();

        // Also create cache directory if it doesn't exist
        if (!mCacheDirectory.exists()) mCacheDirectory.mkdirs();

        // Fetch all the backups in storage as of now
        mBackups = getAllBackups();

        // If any backups are found, then hide hint & progress
        if (mBackups.size() > 0) {
            mHintText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }

        mLayoutManager = new LinearLayoutManager(this);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));

        mBackupListAdapter = new BackupListAdapter(mBackups, BackupRestoreActivity.this) {
            @Override
            public void restoreBackup(final BackupFileWrapper bft) {
                String message = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(bft.mBackupDate);

                new AlertDialog.Builder(BackupRestoreActivity.this, R.style.H10Theme_AlertDialogue)
                        .setTitle(R.string.backup_restore_alert_title)
                        .setMessage(message)
                        .setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.backup_restore_button_restore, (dialog, which) -> restoreWithPassword(bft))
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void verifyBackupFile(BackupFileWrapper bft) {
                // The verification result is ignored here.
                BackupUtils.verifyBackupArchive(bft.mFile);
            }

            @Override
            public void deleteBackupFile(final BackupFileWrapper bft, final int position) {
                BackupRestoreActivity.this.deleteBackup(bft, position);
            }

            @Override
            public void exportBackupFile(final BackupFileWrapper bft) {
                File backup = bft.mFile;

                if (backup.exists()) {
                    // The public Downloads folder is used so the exported file can be reached from
                    // outside the app. An existing file with the same name is overwritten.
                    File publicDownloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File outputFile = new File(publicDownloadsDirectory, backup.getName());

                    try {
                        Files.copy(backup, outputFile);
                        Toast.makeText(BackupRestoreActivity.this, R.string.backup_restore_export_success, Toast.LENGTH_LONG).show();
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ioe);
                        Toast.makeText(BackupRestoreActivity.this, R.string.backup_restore_export_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        mBackupsListView.addItemDecoration(itemDecoration);
        mBackupsListView.setLayoutManager(mLayoutManager);
        mBackupsListView.setAdapter(mBackupListAdapter);

        // The address uses account 0's username and the default domain; it is passed to
        // ImportBackupTask.
        mSipAddress = LinphonePreferences.instance().getAccountUsername(0) + "@" + getString(R.string.default_domain);
    }

    /**
     * An result callback for returning data back from other activities
     *
     * @param requestCode an identifier for the activity being issued, this is to be
     *                    passed using
     *                    {@link android.app.Activity#startActivityForResult(Intent, int)}
     * @param resultCode  the result code that the child activity set using
     *                    {@link android.app.Activity#setResult(int)}
     * @param data        the result data the child activity sent back
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Return on failure
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case IMPORT_REQUEST: {
                try {
                    // data can be null even with RESULT_OK; the catch below then records the
                    // NullPointerException and shows no toast.
                    Uri fileUri = data.getData();

                    if (fileUri != null) {
                        // Import and verify the backup file's integrity
                        new ImportBackupTask(mImportListener, this, mSipAddress).execute(fileUri);
                    } else {
                        runOnUiThread(
                                () -> Toast.makeText(this, R.string.backup_restore_import_error, Toast.LENGTH_LONG).show());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                break;
            }
        }
    }

    private void startBackupProcedure(String password) {
        new CreateBackupTask(this, mBackupRestoreListener, password, mFilesDirectory, mBackupDirectory, mCacheDirectory)
                .execute();
    }

    private void startRestoreProcedure(BackupFileWrapper archive, String password) {
        new RestoreBackupTask(this, mBackupRestoreListener, archive, password, mFilesDirectory, mCacheDirectory)
                .execute();
    }

    /**
     * Remove the backup file from the backup directory & refresh the list of
     * backups available in storage
     *
     * @param bft      a reference to the backup file to be deleted, holds a reference
     *                 to the actual file, along with the size & data/time it was crested
     * @param position index of the backup item, which is to be removed
     */
    private void deleteBackup(BackupFileWrapper bft, final int position) {
        // We check if the item has been removed already
        if (mBackups.size() > position) {
            // The result of delete is ignored, so the entry leaves the list even if the file stays
            // on disk.
            bft.mFile.delete();
            mBackups.remove(position);
            mBackupListAdapter.notifyItemRemoved(position);
        }

        if (mBackups.isEmpty()) {
            mHintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans the backup directory for backup files & wraps them in a object of type
     * {@link List <BackupFileWrapper>} for simpler handling of the fields in the
     * file.
     *
     * @return an object of type {@link List } with all the
     * generated entries
     */
    private List<BackupFileWrapper> getAllBackups() {
        final List<BackupFileWrapper> backups = new ArrayList<>();
        final File[] backupFiles = mBackupDirectory.listFiles();

        // listFiles returns null if the backup directory is missing or can't be read, which would
        // throw here. onCreate creates the directory just before calling this method.
        for (File file : backupFiles) {
            BackupFileWrapper backup = wrapBackupFile(file);
            backups.add(backup);
        }

        // listFiles gives no ordering guarantee, so reversing only inverts whatever order the file
        // system returns; it is not a sort by date.
        Collections.reverse(backups);

        return backups;
    }

    /**
     * Wraps/holds a file reference & other fields to an object of type {@link BackupFileWrapper}
     *
     * @param file reference to the file which is to be wrapped
     * @return an object of type {@link BackupFileWrapper} holding
     * all the fields of the file in their respective types
     */
    private BackupFileWrapper wrapBackupFile(File file) {
        final BackupFileWrapper wrappedBackup = new BackupFileWrapper();

        wrappedBackup.mFile = file;
        wrappedBackup.mBackupSize = file.length();

        String backupMarker = fetchZipComment(file);

        // The creation time is stored in the archive comment between square brackets
        if (backupMarker != null && backupMarker.contains("[") && backupMarker.contains("]")) {
            // The text between the first "[" and the first "]" must be decimal epoch milliseconds;
            // a non-numeric marker throws NumberFormatException out of this method, and a "]"
            // placed before the "[" makes substring throw. For example, a comment
            // "[1700000000000]" yields that instant as the backup date.
            backupMarker = backupMarker.substring(backupMarker.indexOf("[") + 1, backupMarker.indexOf("]"));
            wrappedBackup.mBackupDate = new Date(Long.parseLong(backupMarker));
        } else {
            // With no bracketed marker, including the empty string returned when the comment can't
            // be read, the backup is dated at the moment it is wrapped, so its shown date changes
            // each time the list is rebuilt.
            wrappedBackup.mBackupDate = new Date();
        }

        return wrappedBackup;
    }

    private void backupWithPassword() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_password_request, mRoot, false);
        final EditText passwordBox, passwordConfirm;

        passwordBox = view.findViewById(R.id.backuprestore_passwordbox);
        passwordConfirm = view.findViewById(R.id.backuprestore_passwordbox_confirm);

        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                .setTitle(R.string.backup_restore_title_create)
                .setView(view)
                .setPositiveButton(R.string.backup_restore_button_create, null)
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss())
                .create();

        // The click handler is set in the show listener so it replaces the default one, which
        // would close the dialog. This keeps the dialog open while a validation error is shown.
        alertDialog.setOnShowListener(dialog -> {
            final int buttonId = AlertDialog.BUTTON_POSITIVE;

            Button positiveButton = alertDialog.getButton(buttonId);
            positiveButton.setOnClickListener(v -> {
                // Both fields are trimmed, so leading or trailing spaces don't count toward the
                // 8-character minimum or the match check.
                String password = passwordBox.getText().toString().trim();
                String confirmPass = passwordConfirm.getText().toString().trim();

                if (password.isEmpty()) {
                    passwordBox.requestFocus();
                    passwordBox.setError(getString(R.string.backup_password_empty));
                } else if (password.length() < 8) {
                    passwordBox.requestFocus();
                    passwordBox.setError(getString(R.string.backup_password_too_short));
                } else if (confirmPass.isEmpty()) {
                    passwordConfirm.requestFocus();
                    passwordConfirm.setError(getString(R.string.backup_password_empty));
                } else if (password.equals(confirmPass)) {
                    // The progress view is shown before the task starts, and hideProgress in
                    // onFinishBackupRestore undoes it.
                    showProgress();
                    alertDialog.dismiss();
                    startBackupProcedure(password);
                } else {
                    passwordConfirm.requestFocus();
                    passwordConfirm.setError(getString(R.string.backup_password_mismatch));
                }
            });
        });

        alertDialog.setCancelable(false);
        alertDialog.show();
        passwordBox.requestFocus();
    }

    private void restoreWithPassword(BackupFileWrapper archive) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_password_request, mRoot, false);
        // The restore dialog reuses the create layout, so the confirm field is hidden and only the
        // first password field is read.
        EditText passwordBox = view.findViewById(R.id.backuprestore_passwordbox_confirm);

        passwordBox.setVisibility(View.GONE);

        new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                .setTitle(R.string.backup_restore_title_restore)
                .setView(view)
                .setPositiveButton(R.string.backup_restore_button_restore, (dialog, which) -> {
                    String password = ((AppCompatEditText) view.findViewById(R.id.backuprestore_passwordbox)).getText().toString().trim();

                    // The standard button handler has already closed the dialog, so after an empty
                    // password the user has to open the restore dialog again.
                    if (!password.isEmpty()) {
                        showProgress();
                        dialog.dismiss();
                        startRestoreProcedure(archive, password);
                    } else {
                        Toast.makeText(this, R.string.backup_restore_password_invalid,
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }

    private void importBackupFromExternal() {
        // Fire intent to open file explorer
        Intent backupImportIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        backupImportIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only documents reported as zip are offered, which matches the .zip name given on import.
        backupImportIntent.setType("application/zip");

        startActivityForResult(backupImportIntent, IMPORT_REQUEST);
    }

    private void showProgress() {
        this.runOnUiThread(() -> {
            mStartCancelBackup.setEnabled(false);
            mHintText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mBackupsListView.setVisibility(View.GONE);
        });
    }

    private void hideProgress() {
        this.runOnUiThread(() -> {
            mStartCancelBackup.setEnabled(true);
            // The hint stays hidden even if the list is empty afterwards.
            mHintText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mBackupsListView.setVisibility(View.VISIBLE);

            // Notifying the whole data set picks up any backup added in onFinishBackupRestore.
            mBackupListAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Extracts the comment from the Zip file, which holds the date of creation
     *
     * @param backup reference to the backup file
     * @return the archive comment, or an empty string if it couldn't be read
     */
    private String fetchZipComment(File backup) {
        try {
            ZipFile zipFile = new ZipFile(backup);
            return zipFile.getComment();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Callers treat this empty string the same as an archive with no marker.
        return "";
    }
}
