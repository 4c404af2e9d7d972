/*
 * Stores terminal output in a ring of chars and splits it into rows kept in a ring of up to 512
 * Row objects. addChar appends each char and starts a new row after a carriage return or when a
 * row reaches the display width. When the char ring is full, it first discards the oldest rows
 * until there is space. format rebuilds every row from the stored chars after a width change. One
 * read-write lock guards both rings; readLock and readUnlock let a reader hold it while walking
 * getRows and getBuffer.
 */
package com.cysatix.obdcarcontrol.terminal;

import com.cysatix.obdcarcontrol.tools.Logger;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RowBreakBuffer extends RowsBuffer {
    private ReentrantReadWriteLock mDataLock = new ReentrantReadWriteLock();
    private CircularBuffer mRows = new CircularBuffer(512);
    private Row mRow = null;
    private CharBuffer buffer;

    public RowBreakBuffer(int maxBufLength) {
        mRows.clear();
        buffer = new CharBuffer(maxBufLength);
    }

    public void readLock() {
        mDataLock.readLock().lock();
    }

    public void readUnlock() {
        mDataLock.readLock().unlock();
    }

    public CircularBuffer getRows() {
        return mRows;
    }

    public char[] getBuffer() {
        return buffer.elems;
    }

    /**
     * Reuses the Row left in the slot the next push will fill, so steady output allocates few
     * rows. When the row ring is full, that slot holds the oldest row, which push then evicts.
     */
    protected Row takeRow(int rowStart) {
        Row row = (Row) mRows.obtain();
        if (row == null) row = new Row(rowStart);
        else row.reset(rowStart);
        mRows.push(row);
        return row;
    }

    @Override
    public void addChar(char v) {
        this.setDirty(true);
        mDataLock.writeLock().lock();
        try {
            while (buffer.isFull()) {
                // Each popped row frees its own chars, wrapped part included, from the front of
                // the char ring. If no rows remain, the whole char ring is emptied instead.
                Row row = (Row) mRows.pop();
                if (row != null)
                    for (int j = 0; j < (row.getLength() + row.getRemLength()); j++)
                        buffer.pop();
                else {
                    //Если не удалось очистить буффер с помощью циклического
                    //буфера строк - очистим экстренно
                    buffer.clear();
                    Logger.i("RowBreakBuffer CharBuffer is full! Emergency buffer cleared.");
                }
            }
            switch (v) {
                case '\b':
                    // Backspace removes the newest char only when it is enabled and the current
                    // row keeps at least one char afterwards.
                    if (this.isEnableBackSpace() && (mRow != null) && (mRow.getLength() > 1)) {
                        mRow.dec();
                        buffer.del();
                    }
                    break;
                case '\r':
                    // The carriage return is stored and counted in the current row, so dropping
                    // that row later also frees it; the next row starts at the following slot.
                    int cPos = buffer.push('\r');
                    if (mRow == null)
                        mRow = takeRow(cPos);
                    mRow.inc();
                    mRow = takeRow(buffer.next(cPos));
                    break;
                case '\n':
                    //\n игнорируем
                    break;
                default:
                    cPos = buffer.push(v);
                    if (mRow == null)
                        mRow = takeRow(cPos);
                    mRow.inc();
                    // A row closes once its two runs together reach the display width; e.g. with
                    // width 80, the 80th char closes the row and the next char starts a fresh one.
                    if (mRow.getLength() + mRow.getRemLength() == getDisplayWidth())
                        mRow = takeRow(buffer.next(cPos));
                    break;
            }
        } finally {
            mDataLock.writeLock().unlock();
        }
    }

    @Override
    protected void onDisplayWidthChanged() {
        synchronized (this) {
            format();
        }
    }

    public void format() {
        mDataLock.writeLock().lock();
        try {
            // Rows are rebuilt from scratch by walking the char ring from start to end, under the
            // same break rules as addChar.
            mRows.clear();
            Row row = new Row(buffer.start());
            mRow = row;
            mRows.push(mRow);
            int action;
            int pos = buffer.start();
            while (pos != buffer.end()) {
                action = buffer.read(pos);
                switch (action) {
                    case '\r':
                        // counted in its row, as addChar does, so dropping the row drops it too
                        mRow.inc();
                        row = new Row(buffer.next(pos));
                        mRow = row;
                        mRows.push(mRow);
                        break;
                    default:
                        mRow.inc();
                        if (mRow.getLength() + mRow.getRemLength() == getDisplayWidth()) {
                            // The same width rule as addChar applies; takeRow may reuse a Row
                            // object left in the row ring.
                            mRow = takeRow(buffer.next(pos));
                        }
                        break;
                }
                pos = buffer.next(pos);
            }
        } finally {
            mDataLock.writeLock().unlock();
        }
    }

    @Override
    public int lineCount() {
        mDataLock.readLock().lock();
        try {
            return mRows.count();
        } finally {
            mDataLock.readLock().unlock();
        }
    }

    /**
     * Describes one display row as two runs in the char ring: from mStart up to the array end,
     * then a wrapped part. The wrapped part begins at index 0, since mRemStart stays 0.
     */
    private class Row implements IRow {
        private int mStart;
        private int mLength;
        private int mRemStart;
        private int mRemLength;

        public Row(int rowStart) {
            reset(rowStart);
        }

        @Override
        public IRow reset(int rowStart) {
            mStart = rowStart;
            mLength = 0;
            mRemStart = 0;
            mRemLength = 0;
            return this;
        }

        @Override
        public Row inc() {
            // Chars count in the first run while it stays inside the array; after that they count
            // in the wrapped run. E.g. size 8, mStart 6: two chars fill slots 6 and 7, and the
            // third becomes mRemLength 1 at slot 0.
            if ((mStart + mLength) < buffer.size()) {
                mLength++;
            }
            else if (mRemLength < buffer.size()) {
                mRemLength++;
            }
            return this;
        }

        @Override
        public Row dec() {
            // Removes from the wrapped run first because it holds the newest chars; an empty row
            // is left unchanged.
            if (mRemLength > 0) mRemLength--;
            else if (mLength == 0) return this;
            else mLength--;
            return this;
        }


        @Override
        public int getStart() {
            return mStart;
        }

        @Override
        public int getLength() {
            return mLength;
        }

        @Override
        public int getRemStart() {
            return mRemStart;
        }

        @Override
        public int getRemLength() {
            return mRemLength;
        }
    }
}
