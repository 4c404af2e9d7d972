package com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Shows the selected colour while selection mode is on and its position is selected, and the
 * row's own background otherwise.
 */
public class BackgroundSwappingHolder extends RecyclerView.ViewHolder {
    private final MultiSelector mMultiSelector;
    private final Drawable mDefaultBackground;
    private final Drawable mSelectedBackground;

    public BackgroundSwappingHolder(View itemView, MultiSelector multiSelector, int selectedColorRes) {
        super(itemView);
        mMultiSelector = multiSelector;
        mDefaultBackground = itemView.getBackground();
        mSelectedBackground = new ColorDrawable(ContextCompat.getColor(itemView.getContext(), selectedColorRes));
        mMultiSelector.bindHolder(this);
        // Rebinding moves a holder to another position, so it is repainted whenever it is drawn.
        itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                refreshBackground();
                return true;
            }
        });
    }

    /**
     * Only the selected colour is swapped in and out; a background that the row sets itself, such
     * as the border while it is dragged, is left alone.
     */
    void refreshBackground() {
        int position = getAdapterPosition();
        boolean selected = mMultiSelector.isSelectable() && position != RecyclerView.NO_POSITION
                && mMultiSelector.isSelected(position);
        if (selected && itemView.getBackground() != mSelectedBackground) {
            itemView.setBackground(mSelectedBackground);
        } else if (!selected && itemView.getBackground() == mSelectedBackground) {
            itemView.setBackground(mDefaultBackground);
        }
    }
}
