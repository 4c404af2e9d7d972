/*
 * Converts text runs and the cursor into drawing on a Canvas, and reports the cell width, height
 * and line spacing that TerminalView divides pixels by to get columns and rows.
 */
package com.cysatix.obdcarcontrol.terminal;

import android.graphics.Canvas;

/**
 * Draws terminal text and the cursor in a monospace grid.
 */
interface TextRenderer {
    void setTextColor(int color);

    void setBackgroundColor(int color);

    void setTextPxSize(float textSize);

    void drawTextRun(Canvas canvas, float x, float y, char[] text, int start, int count, boolean rtl);

    void drawCursor(Canvas canvas, float fullX, float fullY, int col, int row, boolean reverseVideo, boolean cursorBlink);

    float getCharacterHeight();

    float getCharacterWidth();

    float getLineSpacing();
}
