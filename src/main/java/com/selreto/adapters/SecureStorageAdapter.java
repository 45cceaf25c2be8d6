/*
 * Shows secure-storage files in a RecyclerView and leaves every user action to a subclass through
 * four abstract callbacks. Each row shows the file name, its formatted size and an icon chosen
 * from the MIME type. Tapping a row calls onItemView, a long press calls onShowItemDetails, and
 * the side button calls onItemShare or onItemInfo depending on the file's originator and
 * permission bits. The account user name compared with each originator is read once, in the
 * constructor.
 */
package com.selreto.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.SecureFileAttributes;
import com.selreto.SecureFileInfo;
import com.selreto.models.SecureFileWrapper;

import java.util.List;

import org.linphone.LinphonePreferences;
import org.linphone.R;

public abstract class SecureStorageAdapter extends RecyclerView.Adapter<SecureStorageAdapter.SecureStorageViewHolder> {

    /**
     * The backing list; positions index it directly, and getItemCount returns its size.
     */
    private List<SecureFileWrapper> mItems;
    private String mUsername;
    private Context mContext;

    /**
     * Called with the file name when a row is tapped; the other three callbacks handle info,
     * long-press details and sharing.
     */
    public abstract void onItemView(String secureFileName);
    public abstract void onItemInfo(SecureFileInfo fileInfo);
    public abstract void onShowItemDetails(SecureFileWrapper file);
    public abstract void onItemShare(String filename, SecureFileInfo fileInfo);

    static class SecureStorageViewHolder extends  RecyclerView.ViewHolder {

        ImageView itemIcon;
        TextView itemTitle;
        TextView itemSize;
        ImageView itemShare;
        SecureFileWrapper file;
        RelativeLayout itemRoot;

        SecureStorageViewHolder(View v) {
            super(v);
            itemIcon = (ImageView) v.findViewById(R.id.secure_store_item_preview);
            itemTitle = (TextView) v.findViewById(R.id.secure_storage_item_title);
            itemSize = (TextView) v.findViewById(R.id.secure_storage_item_filesize);
            itemShare = (ImageView) v.findViewById(R.id.secure_storage_item_share);
            itemRoot = (RelativeLayout) v.findViewById(R.id.secure_store_item_root);
        }
    }

    public SecureStorageAdapter(List<SecureFileWrapper> itemList, Context context) {
        mItems = itemList;
        mContext = context;
        LinphonePreferences prefs = LinphonePreferences.instance();
        // The user name of the first account (index 0); an empty name is used when
        // LinphonePreferences has no instance.
        mUsername = prefs != null ? prefs.getAccountUsername(0) : "";
    }

    @NonNull
    @Override
    public SecureStorageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext().getApplicationContext())
                .inflate(R.layout.item_secure_storage, viewGroup, false);
        v.setTag("H10_SECURE_STORE_ITEM");
        return new SecureStorageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final SecureStorageViewHolder secureStorageViewHolder,
                                 int i) {

        final SecureFileWrapper mItem = mItems.get(i);

        // The holder keeps the file it is bound to, so the file can be read back from the row.
        secureStorageViewHolder.file = mItem;
        secureStorageViewHolder.itemTitle.setText(mItem.filename);
        secureStorageViewHolder.itemRoot.setOnClickListener(view -> onItemView(mItem.filename));
        // Returning true marks the long press as handled, so no click follows it.
        secureStorageViewHolder.itemRoot.setOnLongClickListener(view -> {
            onShowItemDetails(mItem);
            return true;
        });

        // The byte count is formatted for display through the context, in units such as kB or MB.
        String fileSize = Formatter.formatFileSize(mContext, mItem.fileSize);
        secureStorageViewHolder.itemSize.setText(fileSize);

        // A missing MIME type, file info or attributes is recorded to Crashlytics. The icon and
        // share button are reset first, so a recycled row keeps nothing from its previous file.
        secureStorageViewHolder.itemIcon.setImageResource(R.drawable.ic_description_white_24dp);
        secureStorageViewHolder.itemShare.setOnClickListener(null);
        secureStorageViewHolder.itemShare.setImageDrawable(null);
        try {
            // getIconForType needs a non-null MIME type. Any exception from here on skips the
            // remaining steps and leaves the default icon with an empty share button that does
            // nothing.
            int iconResId = getIconForType(mItem.mimeType);
            secureStorageViewHolder.itemIcon.setImageResource(iconResId);

            SecureFileAttributes attributes = mItem.fileInfo.mFileAttributes;
            // The file's owner always gets the share action.
            if (attributes.mOriginator.equals(mUsername)) {
                secureStorageViewHolder.itemShare.setOnClickListener(view -> onItemShare(mItem.filename, mItem.fileInfo));
                secureStorageViewHolder.itemShare.setImageResource(R.drawable.ic_share_black);
            } else {
                // For other users' files, bit value 2 of mPermissions switches the button to info:
                // permissions 3 (binary 11) show info, and 5 (binary 101) show share.
                if ((attributes.mPermissions & 2) == 2) {
                    secureStorageViewHolder.itemShare.setOnClickListener(view -> onItemInfo(mItem.fileInfo));
                    secureStorageViewHolder.itemShare.setImageResource(R.drawable.baseline_info_black_48);
                } else {
                    secureStorageViewHolder.itemShare.setOnClickListener(view -> onItemShare(mItem.filename, mItem.fileInfo));
                    secureStorageViewHolder.itemShare.setImageResource(R.drawable.ic_share_black);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Checks audio, then image, then video by substring, so "audio/mpeg" gets the audio icon and
     * an unknown type falls back to the document icon.
     */
    private int getIconForType(String mimeType) {
        if (mimeType.contains("audio")) {
            return R.drawable.ic_audiotrack_white_24dp;
        } else if (mimeType.contains("image")) {
            return R.drawable.ic_image_white_24dp;
        } else if (mimeType.contains("video")) {
            return R.drawable.ic_videocam_white_24dp;
        } else {
            return R.drawable.ic_description_white_24dp;
        }
    }

}
