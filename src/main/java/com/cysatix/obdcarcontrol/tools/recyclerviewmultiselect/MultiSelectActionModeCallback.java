/*
 * Ties an action mode's lifetime to a MultiSelector. Preparing the mode records it and makes rows
 * selectable, clearing earlier selections first unless told not to. Destroying the mode clears
 * every selection and turns selection off. Subclasses supply the create and item-click callbacks.
 */
package com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect;

import android.support.v7.view.ActionMode;
import android.view.Menu;

/**
 * Action mode that turns the MultiSelector's selection mode on while it is shown.
 */
public abstract class MultiSelectActionModeCallback implements ActionMode.Callback {
    private final MultiSelector mMultiSelector;
    private ActionMode mActionMode;
    private boolean mClearOnPrepare = true;

    public MultiSelectActionModeCallback(MultiSelector multiSelector) {
        // A null argument gets a selector of its own, reachable only through getMultiSelector.
        mMultiSelector = (multiSelector != null) ? multiSelector : new MultiSelector();
    }

    public MultiSelector getMultiSelector() {
        return mMultiSelector;
    }

    public void setClearOnPrepare(boolean clearOnPrepare) {
        mClearOnPrepare = clearOnPrepare;
    }

    public boolean isSelectedMode() {
        return mActionMode != null;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        // With clearing off, selections made before the mode is prepared stay in place.
        if (mClearOnPrepare) {
            mMultiSelector.clearSelections();
        }
        mMultiSelector.setSelectable(true);
        // Returning false reports the menu as unchanged.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mMultiSelector.clearSelections();
        mMultiSelector.setSelectable(false);
    }
}
