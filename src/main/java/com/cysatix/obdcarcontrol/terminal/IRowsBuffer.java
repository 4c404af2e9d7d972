/*
 * Contract for a character store that splits incoming text into display rows. Each IRow describes
 * one row as a run of getLength chars at getStart in getBuffer, plus a second run of getRemLength
 * chars at getRemStart.
 */
package com.cysatix.obdcarcontrol.terminal;

import java.util.Iterator;

public interface IRowsBuffer {

    public void setDirty(boolean dirty);

    public boolean isDirty();

    public void addChar(char v);

    public char[] getBuffer();

    public Iterator<IRow> getIterator();

    public int lineCount();

    public void setDisplayWidth(int displayWidth);

    public void enableBackSpace(boolean enable);

    public boolean isEnableBackSpace();

    public interface IRow {

        public IRow reset(int start);

        public IRow inc();

        public IRow dec();

        public int getStart();

        public int getLength();

        public int getRemStart();

        public int getRemLength();

    }

}
