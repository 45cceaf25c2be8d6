/*
 * Shows a list of backup files, one row per BackupFileWrapper with its size, time and date, and
 * leaves every action on a backup to a subclass. A tap calls restoreBackup directly. A long press
 * highlights the row and opens a popup menu whose items go to exportBackupFile, deleteBackupFile,
 * restoreBackup or verifyBackupFile. The highlight is cleared when the menu is dismissed,
 * whichever item was chosen.
 */
package com.selreto.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.helpers.Utils;
import com.selreto.models.BackupFileWrapper;

import java.util.List;

import org.linphone.R;

public abstract class BackupListAdapter extends RecyclerView.Adapter<BackupListAdapter.BackupItemViewHolder> {

    private List<BackupFileWrapper> mBackupFiles;
    private Context mActivityContext;

    /**
     * The caller's list is stored as it is, so the item count and binding follow any later change
     * the caller makes to it. The caller must then notify the adapter.
     */
    public BackupListAdapter(List<BackupFileWrapper> items, Context context) {
        mActivityContext = context;
        mBackupFiles = items;
    }

    @NonNull
    @Override
    public BackupItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_backup_file, parent, false);

        return new BackupItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BackupItemViewHolder holder, int position) {
        final BackupFileWrapper backupfile = mBackupFiles.get(position);
        // The raw byte count is shown in the platform's localized size text, with a unit suffix,
        // rather than as a plain number.
        String backupSize = Formatter.formatFileSize(mActivityContext, backupfile.mBackupSize);
        holder.mBackupSize.setText(backupSize);

        // Time and date come from the same Date and are split across two text views by the Utils
        // helpers.
        String time = Utils.getTimeOnly(backupfile.mBackupDate.getTime());
        holder.mTime.setText(time);

        String date = Utils.getDateOnly(backupfile.mBackupDate.getTime(), mActivityContext);
        holder.mDate.setText(date);

        // Set on click listener for root view
        holder.mRootView.setOnClickListener(view -> restoreBackup(backupfile));

        // Set long click listener for root view
        holder.mRootView.setOnLongClickListener(v -> {
            // The row stays highlighted while the menu is open, and the dismiss listener below
            // sets it back to the background colour.
            v.setBackgroundColor(ContextCompat.getColor(mActivityContext, R.color.message_highlight));

            //Show popup menu
            PopupMenu backupListPopupMenu = new PopupMenu(mActivityContext, v);
            MenuInflater inflater = backupListPopupMenu.getMenuInflater();
            inflater.inflate(R.menu.menu_backup_list, backupListPopupMenu.getMenu());
            backupListPopupMenu.setGravity(Gravity.CENTER);
            backupListPopupMenu.setOnDismissListener(menu -> v.setBackgroundColor(ContextCompat.getColor(mActivityContext, R.color.background)));
            // Every path returns true, so the menu click counts as handled even for an id that no
            // case matches.
            backupListPopupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case (R.id.backup_menu_export): {
                        exportBackupFile(backupfile);
                        break;
                    }
                    case (R.id.backup_menu_delete): {
                        // The bound position is passed along with the file so the subclass can
                        // find the row to remove.
                        deleteBackupFile(backupfile, position);
                        break;
                    }

                    case (R.id.backup_menu_restore): {
                        restoreBackup(backupfile);
                        break;
                    }
                    case (R.id.backup_menu_verify): {
                        verifyBackupFile(backupfile);
                        break;
                    }
                }

                return true;
            });

            backupListPopupMenu.show();
            // Returning true consumes the long press, so the tap listener does not also fire
            // restoreBackup on the same gesture.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return mBackupFiles.size();
    }

    /**
     * Looks up the four row views once per inflated view, so binding only has to set their
     * contents.
     */
    class BackupItemViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mRootView;
        AppCompatTextView mDate;
        AppCompatTextView mBackupSize;
        AppCompatTextView mTime;

        BackupItemViewHolder(@NonNull View itemView) {
            super(itemView);
            mRootView = itemView.findViewById(R.id.item_backup_root);
            mDate = itemView.findViewById(R.id.item_backup_date);
            mBackupSize = itemView.findViewById(R.id.item_backup_size);
            mTime = itemView.findViewById(R.id.item_backup_time);
        }
    }

    /**
     * These four actions are called only from the tap and popup listeners above. What each one
     * does is up to the subclass.
     */
    public abstract void exportBackupFile(BackupFileWrapper backupfile);

    public abstract void deleteBackupFile(BackupFileWrapper backupFile, int position);

    public abstract void verifyBackupFile(BackupFileWrapper backupFile);

    public abstract void restoreBackup(BackupFileWrapper backupfile);
}
