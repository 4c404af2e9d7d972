/*
 * Moving average of the most recent values, kept in a fixed ring buffer.
 */
package com.cysatix.obdcarcontrol.tools;

public class SlickAverage {

    private float[] array;
    private int unusedIndex = 0;
    private int count = 0;

    public SlickAverage(int slickLength) {
        array = new float[slickLength];
    }

    /**
     * unusedIndex wraps to 0 after the last slot, so the oldest value is overwritten. count stops
     * growing at the buffer length.
     */
    public void addComponent(float value) {
        array[unusedIndex++] = value;
        if (unusedIndex == array.length)
            unusedIndex = 0;
        if (count < array.length)
            count++;
    }

    /**
     * Until the buffer fills, unusedIndex equals count, so only the filled slots are averaged.
     * With length 4 and inputs 2 and 4, the result is (2+4)/2 = 3.
     */
    public float getAverage() {
        if (count == 0)
            return 0;
        else if (count == array.length) {
            float total = 0;
            for (int i=0; i<count; i++)
                total += array[i];
            return total / count;
        }
        else {
            float total = 0;
            for (int i=0; i<unusedIndex; i++)
                total += array[i];
            return total / unusedIndex;
        }
    }
}
