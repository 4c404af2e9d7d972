/*
 * Holds up to eight integer indexes in the order they were added, ignoring adds past eight, and
 * can sort the filled part in ascending order.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Arrays;

public class CrossRef8 {
    public int[] mIndexes = new int[MAX_REFS_COUNT];

    private int mLength;
    private final static int MAX_REFS_COUNT = 8;

    public CrossRef8()
    {
        cleanup();
    }

    public void cleanup()
    {
        // Only the count resets; old values stay in mIndexes.
        mLength = 0;
    }

    public int getLength()
    {
        return mLength;
    }

    public void addRef(int index)
    {
        if (mLength == MAX_REFS_COUNT)
            return;

        mIndexes[mLength++] = index;
    }

    public int getRef(int linkIndex)
    {
        // Bounds are checked against the capacity of eight rather than getLength; anything outside
        // 0..7 gives -1.
        if (linkIndex < 0 || linkIndex >= MAX_REFS_COUNT)
            return -1;

        return mIndexes[linkIndex];
    }

    public void sort()
    {
        Arrays.sort(mIndexes, 0, mLength);
    }
}
