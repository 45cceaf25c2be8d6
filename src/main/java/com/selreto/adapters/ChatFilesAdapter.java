/*
 * Lists chat files newest first and supports selecting several of them through an ActionMode
 * started from the host activity. A plain tap goes to the subclass's onItemClick. A long press
 * starts the action mode and selects that file, and after that taps toggle selection instead. The
 * mode flag, the ActionMode and the map of selected files are public static, so every instance
 * binds against the same selection state. Each toggle updates the row highlight directly and then
 * refreshes the mode's title and menu.
 */
package com.selreto.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.activities.MediaManagementActivity;
import com.selreto.helpers.Utils;
import com.selreto.models.FileWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.linphone.R;

/**
 * This class provides a means of binding data to a recycler view that displays files.
 * Items can be selected through an action mode.
 */
public abstract class ChatFilesAdapter extends RecyclerView.Adapter<ChatFilesAdapter.ChatFileViewHolder> {

    public static boolean isInActionMode = false;
    public static ActionMode mActionMode;
    /**
     * Keyed by file URI, so a file is matched on rebinding by its URI rather than by position or
     * holder.
     */
    public static HashMap<Uri, FileWrapper> mCheckedItems = new HashMap<>();
    private Context mContext;
    private WeakReference<Context> mActivityContext;
    private List<FileWrapper> mFileList;

    static class ChatFileViewHolder extends RecyclerView.ViewHolder {
        FileWrapper file;
        TextView itemTitle;
        TextView itemSize;
        ImageView itemIcon;
        RelativeLayout itemRoot;

        public ChatFileViewHolder(@NonNull View itemView) {
            super(itemView);
            itemIcon = itemView.findViewById(R.id.item_preview);
            itemTitle = itemView.findViewById(R.id.item_title);
            itemSize = itemView.findViewById(R.id.item_filesize);
            itemRoot = itemView.findViewById(R.id.item_root);
        }
    }

    private ChatFilesAdapter() {
    }

    public ChatFilesAdapter(List<FileWrapper> fileList, Context context) {
        mFileList = fileList;
        mActivityContext = new WeakReference<>(context);
        // Newest files first
        Collections.sort(mFileList, (o1, o2) -> Long.compare(new File(o2.fileUri.getPath()).lastModified(),
                new File(o1.fileUri.getPath()).lastModified()));
    }

    @NonNull
    @Override
    public ChatFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext().getApplicationContext());
        View view = inflater.inflate(R.layout.item_chat_file, parent, false);

        return new ChatFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatFileViewHolder holder, int position) {
        final FileWrapper file = mFileList.get(position);

        //Check if the file is in the mCheckedItems collection and select it
        int bgColor;
        // The background is set on every bind because holders are recycled. A URI left in the map
        // does not highlight anything once isInActionMode is false.
        if (isInActionMode && mCheckedItems.containsKey(file.fileUri))
            bgColor = R.color.message_highlight;
        else
            bgColor = R.color.transparent;

        holder.itemRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), bgColor));

        //Set file to holder
        holder.file = file;

        // Set item click listener
        holder.itemRoot.setOnClickListener(view -> {
            // The mode flag is read when the tap happens, not when the row was bound, so the same
            // listener changes behaviour once selection starts.
            if (!isInActionMode)
                onItemClick(file);
            else
                onActionModeClick(file, holder);
        });

        // Set item long click listener
        holder.itemRoot.setOnLongClickListener(view -> {
            // Returning true consumes the long press, so the tap listener does not also toggle the
            // file that was just selected.
            startFileActionMode(file, holder);
            return true;
        });

        holder.itemTitle.setText(file.filename);
        String fileSize = Formatter.formatFileSize(holder.itemView.getContext(), file.fileSize);
        holder.itemSize.setText(fileSize);
        holder.itemIcon.setImageResource(Utils.getIconForType(file.mimeType));
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }

    /**
     * The flag guard makes a long press during selection do nothing. The context must be a
     * MediaManagementActivity, which also serves as the ActionMode callback, or the casts throw
     * ClassCastException.
     */
    private void startFileActionMode(FileWrapper file, ChatFileViewHolder holder) {
        if (!isInActionMode) {
            mActionMode = ((Activity) mActivityContext.get())
                    .startActionMode((MediaManagementActivity) mActivityContext.get());
            isInActionMode = true;
            // The pressed file becomes the first selection, so the title starts at 1.
            onActionModeClick(file, holder);
        }
    }

    private void onActionModeClick(FileWrapper file, ChatFileViewHolder holder) {
        // If the mode was never created, taps in this path change nothing.
        if (isInActionMode && mActionMode != null) {
            if (mCheckedItems.containsKey(file.fileUri))
                itemUnselected(file, holder);
            else
                itemSelected(file, holder);

            // Unselecting the last remaining file finishes the action mode instead of showing an
            // empty selection.
            if (mCheckedItems.isEmpty()) {
                mActionMode.finish();
            } else {
                // The title is the selection count. File info is shown only while exactly one file
                // is selected: selecting a second file hides it, and going back to one shows it
                // again.
                mActionMode.setTitle(String.valueOf(mCheckedItems.size()));

                // Hide file info menu item if more than one item is selected
                if (mCheckedItems.size() > 1)
                    mActionMode.getMenu().findItem(R.id.chatfiles_menu_file_info).setVisible(false);
                else
                    mActionMode.getMenu().findItem(R.id.chatfiles_menu_file_info).setVisible(true);

                // invalidate asks the mode to refresh its menu after the visibility change.
                mActionMode.invalidate();
            }
        }
    }

    public void endFileActionMode() {
        // Rebinding every row recomputes each highlight from isInActionMode and mCheckedItems.
        notifyDataSetChanged();
    }

    public abstract void onItemClick(FileWrapper fileWrapper);

    interface ActionModeEndedListener {
        void onActionModeEnded();
    }

    /**
     * The map and the highlight change together, so the visible row matches the selection without
     * a rebind.
     */
    private void itemSelected(FileWrapper fileWrapper, ChatFileViewHolder holder) {
        mCheckedItems.put(fileWrapper.fileUri, fileWrapper);
        holder.itemRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(),
                R.color.message_highlight));
    }

    private void itemUnselected(FileWrapper fileWrapper, ChatFileViewHolder holder) {
        mCheckedItems.remove(fileWrapper.fileUri);
        holder.itemRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(),
                R.color.transparent));
    }
}
