/*
 * Renders the rows of a line-wrapping text buffer on a character grid, scrolls through them, and
 * forwards key presses to a listener. Changes to size, text size or buffer all end in the shared
 * update callback. That callback snaps to the last page while autoscroll is on and then redraws,
 * after the row width in characters has been pushed to the buffer. Drawing holds the buffer's read
 * lock while it walks the rows from mTopViewRow. The cursor is drawn only on the buffer's last
 * row, and its blink is driven by a runnable that onResume starts and onPause stops. A global
 * layout listener reports every change in the height of the window's visible frame.
 */
package com.cysatix.obdcarcontrol.terminal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.cysatix.obdcarcontrol.tools.Logger;

import java.io.IOException;

/**
 * Shows the rows of a RowBreakBuffer in a monospace grid and hands the keys typed into it, from a
 * hardware or a soft keyboard, to its ITerminalKeyListener.
 */
public class TerminalView extends View {

    /**
     * Called from the global layout listener each time the visible frame height differs from the
     * last height seen.
     */
    public interface OnVisibleSizeChangedListener {
        void onVisibleSizeChanged();
    }

    /**
     * Handed out through getUpdateCallback; the view's own instance also runs after every setter
     * that changes how many rows fit.
     */
    public interface UpdateCallback {
        void onUpdate();
    }

    /**
     * Half of a blink period: each run flips the cursor, so it shows for 500 ms and then hides for
     * 500 ms.
     */
    private static final long CURSOR_BLINK_MILLIS = 500;

    /**
     * The first argument is the starting text size, which setTextPxSize replaces; the two colours
     * are ARGB ints.
     */
    private final PaintRenderer mRenderer = new PaintRenderer(16, 0xff00ff00, 0xff000000);
    /**
     * Kept as the RowBreakBuffer subtype because drawing needs its lock, its rows and its raw char
     * array.
     */
    private RowBreakBuffer mTextBuffer;
    private ITerminalKeyListener mKeyListener;
    private OnVisibleSizeChangedListener mOnVisibleSizeChangedListener;
    /**
     * Refilled by every getVisibleRect call, so callers get this same instance back each time.
     */
    private final Rect mVisibleRect = new Rect();
    /**
     * Starts at -1, which no visible height equals, so the first layout pass always notifies the
     * listener.
     */
    private int mLastVisibleHeight = -1;
    /**
     * Pixels at the bottom that are kept free of rows; visibleRowCount subtracts them from the
     * height.
     */
    private int mBottomShift = 0;
    /**
     * Index of the first row shown; fractional while the rows are dragged.
     */
    private float mTopViewRow = 0.0f;
    /**
     * Dragging does not clear this flag, so while it is true the next update jumps back to the
     * last page.
     */
    private boolean mAutoscroll = true;
    /**
     * Kept so that a buffer set later gets the same backspace setting; setTextBuffer applies it
     * again.
     */
    private boolean mBuffered = false;
    private boolean mCursorBlink = false;
    private float mLastTouchY;

    /**
     * The scroll position is fixed before invalidate, so the next draw already uses the new top
     * row.
     */
    private final UpdateCallback mUpdateCallback = new UpdateCallback() {
        @Override
        public void onUpdate() {
            if (mAutoscroll) {
                scrollToBottom();
            }
            invalidate();
        }
    };

    /**
     * The runnable reposts itself every 500 ms, so a single post keeps it going until
     * removeCallbacks.
     */
    private final Runnable mCursorBlinker = new Runnable() {
        @Override
        public void run() {
            mCursorBlink = !mCursorBlink;
            invalidate();
            postDelayed(this, CURSOR_BLINK_MILLIS);
        }
    };

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        // A tap can take focus this way (onTouchEvent calls requestFocus), and keys then reach
        // onKeyDown.
        setFocusableInTouchMode(true);
        // The soft keyboard changes the visible part of the window, not the size of this view.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int visibleHeight = getVisibleRect().height();
                if (visibleHeight != mLastVisibleHeight) {
                    mLastVisibleHeight = visibleHeight;
                    if (mOnVisibleSizeChangedListener != null) {
                        mOnVisibleSizeChangedListener.onVisibleSizeChanged();
                    }
                }
            }
        });
    }

    /**
     * A new size changes the character width, so the row width in characters is recomputed before
     * the redraw; the top row waits for the next update.
     */
    public void setTextPxSize(float textSize) {
        mRenderer.setTextPxSize(textSize);
        updateDisplayWidth();
        invalidate();
    }

    public void setOnVisibleSizeChangedListener(OnVisibleSizeChangedListener listener) {
        mOnVisibleSizeChangedListener = listener;
    }

    /**
     * The same Rect is overwritten on each call, so a caller that keeps it sees later values.
     */
    public Rect getVisibleRect() {
        getWindowVisibleDisplayFrame(mVisibleRect);
        return mVisibleRect;
    }

    /**
     * Goes through the update callback, so a change in the number of rows that fit moves the view
     * back to the bottom when autoscrolling.
     */
    public void setBottomShift(int bottomShift) {
        mBottomShift = bottomShift;
        mUpdateCallback.onUpdate();
    }

    /**
     * Sets the position as given, for example one read from getTopViewRow; autoscroll, if it is
     * on, overrides it at the next update.
     */
    public void setTopViewRow(float topViewRow) {
        mTopViewRow = topViewRow;
        invalidate();
    }

    public float getTopViewRow() {
        return mTopViewRow;
    }

    public void setAutoscroll(boolean autoscroll) {
        mAutoscroll = autoscroll;
        mUpdateCallback.onUpdate();
    }

    public UpdateCallback getUpdateCallback() {
        return mUpdateCallback;
    }

    public void setTerminalKeyListener(ITerminalKeyListener keyListener) {
        mKeyListener = keyListener;
    }

    /**
     * Any RowsBuffer that is not a RowBreakBuffer fails here with a ClassCastException. The width
     * is pushed before the update, so the bottom is computed from the new row width.
     */
    public void setTextBuffer(RowsBuffer textBuffer) {
        mTextBuffer = (RowBreakBuffer) textBuffer;
        setBuffered(mBuffered);
        updateDisplayWidth();
        mUpdateCallback.onUpdate();
    }

    /**
     * In buffered mode the line is edited locally, so a backspace takes the last echoed char back.
     */
    public void setBuffered(boolean buffered) {
        mBuffered = buffered;
        // Without a buffer the flag is only stored, and setTextBuffer applies it later.
        if (mTextBuffer != null) {
            mTextBuffer.enableBackSpace(buffered);
        }
    }

    public void showVirtualKeyboard() {
        // Takes focus first, because the input method shows for the focused view.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideVirtualKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void onResume() {
        // Removing before posting leaves a single blinker even when onResume runs twice without
        // onPause.
        removeCallbacks(mCursorBlinker);
        post(mCursorBlinker);
    }

    public void onPause() {
        removeCallbacks(mCursorBlinker);
    }

    private int visibleRowCount() {
        // The count of whole rows above mBottomShift is never less than 1. For example, height
        // 480, shift 80 and spacing 20 give 20 rows; before layout the height is 0 and the count
        // is 1.
        return Math.max(1, (int) ((getHeight() - mBottomShift) / mRenderer.getLineSpacing()));
    }

    /**
     * The top row that shows the last row at the bottom; 0 without a buffer.
     */
    private int bottomTopViewRow() {
        // For example, 50 lines with 20 rows that fit give 30, and 10 lines give 0.
        return (mTextBuffer == null) ? 0 : Math.max(0, mTextBuffer.lineCount() - visibleRowCount());
    }

    private void scrollToBottom() {
        if (mTextBuffer != null) {
            mTopViewRow = bottomTopViewRow();
        }
    }

    private void updateDisplayWidth() {
        // Before the first layout the width is 0, which would give 0 columns, so this waits for
        // onSizeChanged. For example, 720 px over 12 px per character gives 60 columns, and a view
        // narrower than one character still gets 1.
        if (mTextBuffer != null && getWidth() > 0) {
            mTextBuffer.setDisplayWidth(Math.max(1, (int) (getWidth() / mRenderer.getCharacterWidth())));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDisplayWidth();
        mUpdateCallback.onUpdate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTextBuffer == null) {
            return;
        }
        final float lineSpacing = mRenderer.getLineSpacing();
        final float charWidth = mRenderer.getCharacterWidth();
        // The lock covers the whole loop so the rows and the array stay consistent while drawing;
        // the finally block releases it even if drawing throws.
        mTextBuffer.readLock();
        try {
            final CircularBuffer rows = mTextBuffer.getRows();
            final char[] text = mTextBuffer.getBuffer();
            final int count = rows.count();
            // The fraction left by dragging is dropped, so rows move in whole steps. One row more
            // than fits is drawn to fill the leftover space at the bottom edge.
            final int first = (int) mTopViewRow;
            final int last = Math.min(count, first + visibleRowCount() + 1);
            for (int i = first; i < last; i++) {
                // Row i is counted from rows.start(), the buffer's first row.
                IRowsBuffer.IRow row = (IRowsBuffer.IRow) rows.read(rows.start() + i);
                int length = row.getLength();
                // A row is drawn as two runs: length chars from getStart, then remLength chars
                // from getRemStart placed right after them.
                int remLength = row.getRemLength();
                // The '\r' that ends a row is stored in it but not drawn.
                if (remLength > 0 && text[row.getRemStart() + remLength - 1] == '\r') {
                    // The '\r' sits at the end of the second run when that run exists, and at the
                    // end of the first run otherwise.
                    remLength--;
                } else if (remLength == 0 && length > 0 && text[row.getStart() + length - 1] == '\r') {
                    length--;
                }
                // The first shown row gets a y of one line spacing, so with spacing 20 the rows
                // get 20, 40, 60 and so on.
                float y = (i - first + 1) * lineSpacing;
                mRenderer.drawTextRun(canvas, 0, y, text, row.getStart(), length, false);
                if (remLength > 0) {
                    mRenderer.drawTextRun(canvas, length * charWidth, y, text, row.getRemStart(), remLength, false);
                }
                if (i == count - 1) {
                    // The cursor goes in the column after the row's drawn text, given relative to
                    // the first shown row.
                    mRenderer.drawCursor(canvas, 0, y, length + remLength, i - first, true, mCursorBlink);
                }
            }
        } finally {
            mTextBuffer.readUnlock();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                requestFocus();
                // Returning true on the press claims the gesture, so the move events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up scrolls down by its pixel distance over the line spacing,
                // kept between 0 and the bottom position. For example, spacing 20 and a 30 px
                // upward move add 1.5 rows.
                mTopViewRow = Math.min(bottomTopViewRow(), Math.max(0, mTopViewRow + (mLastTouchY - event.getY()) / mRenderer.getLineSpacing()));
                mLastTouchY = event.getY();
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keeps its default handling so it still leaves the screen, and so does every key
        // when no listener is set. Every other key is consumed, even when the listener throws; the
        // IOException is only logged.
        if (keyCode == KeyEvent.KEYCODE_BACK || mKeyListener == null) {
            return super.onKeyDown(keyCode, event);
        }
        try {
            mKeyListener.handleKeyDown(keyCode, event);
        } catch (IOException e) {
            Logger.w(e);
        }
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the input method treat this view as an editor, so a soft keyboard
        // can be shown for it.
        return true;
    }

    /**
     * A null input type makes the soft keyboard send plain key events, which reach onKeyDown.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_NULL;
        return new BaseInputConnection(this, false);
    }
}
