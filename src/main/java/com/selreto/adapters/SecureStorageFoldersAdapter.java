/*
 * Lists secure-storage folders. Each row shows the folder's name with its first character
 * upper-cased and the number of entries in the matching directory under the app's files dir.
 * Tapping a row passes the folder's name to the subclass through onItemClick.
 */
package com.selreto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.helpers.Utils;

import java.io.File;
import java.util.List;

import org.linphone.R;

public abstract class SecureStorageFoldersAdapter
        extends RecyclerView.Adapter<SecureStorageFoldersAdapter.SecureStorageFoldersViewHolder> {

    /**
     * Only each folder's name is used; counts are re-read from the files dir rather than from
     * these File objects.
     */
    private List<File> mFolders;
    private Context mActivityContext;

    public abstract void onItemClick(String folderName);

    static class SecureStorageFoldersViewHolder extends RecyclerView.ViewHolder {

        ImageView itemIcon;
        TextView itemTitle;
        TextView itemFileCount;
        RelativeLayout itemRoot;

        SecureStorageFoldersViewHolder(View v) {
            super(v);
            itemTitle = (TextView) v.findViewById(R.id.secure_storage_folder_title);
            itemIcon = (ImageView) v.findViewById(R.id.secure_storage_folder_icon);
            itemRoot = (RelativeLayout) v.findViewById(R.id.secure_storage_folders_item_root);
            itemFileCount = (TextView) v.findViewById(R.id.secure_storage_folder_file_count);
        }
    }

    /**
     * The context is used only to locate the files dir for counting.
     */
    public SecureStorageFoldersAdapter(List<File> folders, Context mActivityContext) {

        mFolders = folders;
        this.mActivityContext = mActivityContext;

    }

    @NonNull
    @Override
    public SecureStorageFoldersViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext().getApplicationContext())
                .inflate(R.layout.item_secure_storage_folders, viewGroup, false);
        return new SecureStorageFoldersViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final SecureStorageFoldersViewHolder secureStorageFoldersViewHolder,
                                 int i) {

        // The folder's last path segment serves as the displayed title, the click argument and the
        // directory name used for the count.
        final String itemTitle = mFolders.get(i).getName();

        secureStorageFoldersViewHolder.itemRoot.setOnClickListener(view -> {
            onItemClick(itemTitle);
        });
        secureStorageFoldersViewHolder.itemTitle
                .setText(Utils.transformFirstCharToUpperCase(itemTitle));
        secureStorageFoldersViewHolder.itemFileCount
                .setText(getFileCount(itemTitle));
        // Icons follow position, not name: rows 0 to 3 get the audio, document, image and video
        // icons, and later rows get a plain folder icon, so the list's order decides each folder's
        // icon.
        if (i == 0) {
            secureStorageFoldersViewHolder.itemIcon.setImageResource(R.drawable.ic_audiotrack_white_24dp);
        } else if (i == 1) {
            secureStorageFoldersViewHolder.itemIcon.setImageResource(R.drawable.ic_description_white_24dp);
        } else if (i == 2) {
            secureStorageFoldersViewHolder.itemIcon.setImageResource(R.drawable.ic_image_white_24dp);
        } else if (i == 3) {
            secureStorageFoldersViewHolder.itemIcon.setImageResource(R.drawable.ic_videocam_white_24dp);
        } else {
            secureStorageFoldersViewHolder.itemIcon.setImageResource(R.drawable.ic_folder_white_24dp);
        }

    }

    @Override
    public int getItemCount() {

        return mFolders.size();
    }

    /**
     * Lists filesDir/secure_storage/<name> on every bind. listFiles returns null when the path is
     * not a readable directory, which gives "0"; otherwise every entry is counted, subfolders
     * included, so four entries show "4".
     */
    private String getFileCount(String folderName) {
        File file = new File(mActivityContext.getFilesDir() + "/secure_storage/" + folderName);
        File[] list = file.listFiles();
        if (list != null) {
            return String.valueOf(list.length);
        } else {
            return String.valueOf(0);
        }
    }
}
