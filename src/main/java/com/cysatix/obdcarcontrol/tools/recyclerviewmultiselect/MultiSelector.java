package com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Selection of list rows by adapter position. Every change repaints the holders that registered
 * here, since the lists do not notify their adapters about selection changes.
 */
public class MultiSelector {
    private final TreeSet<Integer> mSelectedPositions = new TreeSet<>();
    private final List<BackgroundSwappingHolder> mHolders = new ArrayList<>();
    private boolean mSelectable = false;

    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
        refreshAllHolders();
    }

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    public void setSelected(int position, boolean selected) {
        if (selected) {
            mSelectedPositions.add(position);
        } else {
            mSelectedPositions.remove(position);
        }
        refreshAllHolders();
    }

    public void clearSelections() {
        mSelectedPositions.clear();
        refreshAllHolders();
    }

    public void addSelectedPositionsAsIntList(List<Integer> positions) {
        if (positions != null) {
            mSelectedPositions.addAll(positions);
        }
        refreshAllHolders();
    }

    public void addSelectedPositionsAsLongList(List<Long> positions) {
        for (long position : positions) {
            mSelectedPositions.add((int) position);
        }
        refreshAllHolders();
    }

    /**
     * A fresh copy in ascending order, so callers may sort or reverse it.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return new ArrayList<>(mSelectedPositions);
    }

    void bindHolder(BackgroundSwappingHolder holder) {
        if (!mHolders.contains(holder)) {
            mHolders.add(holder);
        }
    }

    private void refreshAllHolders() {
        for (BackgroundSwappingHolder holder : mHolders) {
            holder.refreshBackground();
        }
    }
}
