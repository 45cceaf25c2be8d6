/*
 * Swipe callback for a RecyclerView that paints a red strip with a delete icon behind a row as it
 * slides, with dragging disabled. Subclasses decide what a completed swipe does by implementing
 * onSwiped(). The colour and icon are loaded once in the constructor. Each frame sets their bounds
 * from the row's position and swipe offset, draws them, then lets the superclass draw the row on
 * top.
 */
package com.selreto.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.linphone.R;

public abstract class DeleteItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private int iconHeight;
    private int iconWidth;
    /**
     * One drawable is reused for every frame and row; only its colour and bounds change.
     */
    private ColorDrawable mBackground = new ColorDrawable();
    private Drawable mDeleteIcon;
    private int mBackgroundColor;

    protected DeleteItemTouchHelper(Context context, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);

        mBackgroundColor = ContextCompat.getColor(context, R.color.darker_red);
        mDeleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp);

        // The icon's intrinsic size is cached once, so every frame lays it out at that size.
        iconHeight = mDeleteIcon.getIntrinsicHeight();
        iconWidth = mDeleteIcon.getIntrinsicWidth();
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false rejects every drag-to-reorder move.
        return false;
    }

    @Override
    public abstract void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i);

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dx, float dy, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        mBackground.setColor(mBackgroundColor);

        if (dx > 0) { // Swiping to the right
            int iconTop = itemView.getTop() + (itemHeight - iconHeight) / 2;
            // For a 96 px row and a 24 px icon, the margin is (96 - 24) / 2 = 36, so the icon sits
            // 36 px from the top and from the side.
            int iconMargin = (itemHeight - iconHeight) / 2;
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + iconWidth;
            int iconBottom = iconTop + iconHeight;

            mBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + Float.valueOf(dx).intValue(), itemView.getBottom());
            mDeleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        } else { // Swiping to the left
            int iconTop = itemView.getTop() + (itemHeight - iconHeight) / 2;
            int iconMargin = (itemHeight - iconHeight) / 2;
            int iconLeft = itemView.getRight() - iconMargin - iconWidth;
            int iconRight = itemView.getRight() - iconMargin;
            int iconBottom = iconTop + iconHeight;
            // dx is negative when swiping left, so getRight() + dx lies left of the right edge and
            // the strip grows leftward with the swipe.
            mBackground.setBounds(itemView.getRight() + Float.valueOf(dx).intValue(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
            mDeleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        }

        mBackground.draw(canvas);
        mDeleteIcon.draw(canvas);
        // Called last so the superclass draws the moved row over the background and icon.
        super.onChildDraw(canvas, recyclerView, viewHolder, dx, dy, actionState, isCurrentlyActive);
    }
}
