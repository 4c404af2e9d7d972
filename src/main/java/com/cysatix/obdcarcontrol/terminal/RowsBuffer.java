/*
 * Base IRowsBuffer that keeps the display width (initially 80), the dirty flag and the backspace
 * setting. Its storage methods do nothing or return null or 0; subclasses such as RowBreakBuffer
 * override them.
 */
package com.cysatix.obdcarcontrol.terminal;

import java.util.Iterator;

public class RowsBuffer implements IRowsBuffer {
    private int displayWidth = 80;
    private boolean isDirty = false;
    private boolean mEnableBackSpace = false;

    @Override
    public boolean isDirty() {
        // Reading the flag also clears it, so each change is reported to only one caller.
        boolean res = isDirty;
        isDirty = false;
        return res;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
    }

    @Override
    public void setDisplayWidth(int displayWidth) {
        // onDisplayWidthChanged runs only on a real change, so repeated calls with the same width
        // cause no reformat.
        if (this.displayWidth != displayWidth) {
            this.displayWidth = displayWidth;
            onDisplayWidthChanged();
        }
    }

    protected void onDisplayWidthChanged() {}

    @Override
    public void enableBackSpace(boolean enable) {
        mEnableBackSpace = enable;
    }

    @Override
    public boolean isEnableBackSpace() {
        return mEnableBackSpace;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    @Override
    public void addChar(char v) {
    }

    @Override
    public char[] getBuffer() {
        return null;
    }

    @Override
    public Iterator<IRow> getIterator() {
        return null;
    }

    @Override
    public int lineCount() {
        return 0;
    }
}
