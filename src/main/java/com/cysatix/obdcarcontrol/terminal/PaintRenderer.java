/*
 * Draws terminal text with a monospaced, anti-aliased Paint and exposes the font's cell metrics.
 * setTextPxSize recomputes ascent, descent, height, width and line spacing from the paint. The
 * constructor therefore calls it once, and each size change refreshes the metrics before drawing
 * uses them. Both text and cursor are painted in mTextColor.
 */
package com.cysatix.obdcarcontrol.terminal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

class PaintRenderer extends BaseTextRenderer {
    public Paint mTextPaint;
    public float mLineSpacing;
    private float mCharHeight;
    private float mCharWidth;
    private float mCharAscent;
    private float mCharDescent;
    private static final char[] EXAMPLE_CHAR = {'X'};

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public void setTextPxSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        mCharAscent = mTextPaint.ascent();
        mCharDescent = mTextPaint.descent();
        // ascent is negative, so the height is descent minus ascent; e.g. ascent -11 and descent 3
        // give 14.
        mCharHeight = mCharDescent - mCharAscent;
        // The width of one 'X' serves for every cell because the typeface is monospaced.
        mCharWidth = mTextPaint.measureText(EXAMPLE_CHAR, 0, 1);
        mLineSpacing = mTextPaint.getFontSpacing();
    }

    public PaintRenderer(float textSize, int textColor, int backgroundColor) {
        super(textColor, backgroundColor);
        mTextColor = textColor;
        mTextPaint = new Paint();
        mTextPaint.setTypeface(Typeface.MONOSPACE);
        mTextPaint.setAntiAlias(true);
        setTextPxSize(textSize);
    }

    @Override
    public void drawTextRun(Canvas canvas, float x, float y, char[] text, int start, int count, boolean rtl) {
        if (text != null) {
            mTextPaint.setColor(mTextColor);
            canvas.drawText(text, start, count, x, y, mTextPaint);
        }
    }

    @Override
    public void drawCursor(Canvas canvas, float fullX, float fullY, int col, int row, boolean reverseVideo, boolean cursorBlink) {
        // x is the left edge of cell col; a row of -1 means there is no cursor to draw.
        float x = fullX + col * mCharWidth;

        if (row == -1) return;

        // The cursor is painted only when reverseVideo is set; otherwise this draws nothing.
        if (reverseVideo) {
            mTextPaint.setColor(mTextColor);
            // With cursorBlink set, the cursor is a 4-pixel bar ending at the descent line.
            // Otherwise it fills the whole cell from ascent to descent around the baseline fullY.
            if (cursorBlink) {
                canvas.drawRect(
                        x,
                        fullY + mCharDescent - 4,
                        x + mCharWidth,
                        fullY + mCharDescent,
                        mTextPaint);
            } else {
                canvas.drawRect(
                        x,
                        fullY + mCharAscent,
                        x + mCharWidth,
                        fullY + mCharDescent,
                        mTextPaint);
            }
        }
    }

    @Override
    public float getCharacterHeight() {
        return mCharHeight;
    }

    @Override
    public float getCharacterWidth() {
        return mCharWidth;
    }

    @Override
    public float getLineSpacing() {
        return mLineSpacing;
    }

}
