/*
 * Holds the text and background colors shared by TextRenderer implementations. Subclasses read the
 * protected fields when drawing, and the setters only store the new value.
 */
package com.cysatix.obdcarcontrol.terminal;

abstract class BaseTextRenderer implements TextRenderer {
    protected static final int mCursorPaint = 0xff808080;
    protected int mTextColor = 0xff00ff00;
    protected int mBackgroundColor = 0xff000000;

    public BaseTextRenderer(int textColor, int backgroundColor) {
        mTextColor = textColor;
        mBackgroundColor = backgroundColor;
    }

    @Override
    public void setTextColor(int color) {
        mTextColor = color;
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

}
