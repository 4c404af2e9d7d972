/*
 * Holds a byte list that copy refills from a range of another list, with the start index inclusive
 * and the end index exclusive.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObdRawValue {

    /**
     * getRawValue returns this live list, so a later copy changes what existing holders of it see.
     */
    List<Byte> mRawValue = new CopyOnWriteArrayList<>();

    public List<Byte> getRawValue() {
        return mRawValue;
    }

    public void copy(List<Byte> byteList, int startIndex, int endIndex) {
        mRawValue.clear();
        for (int index = startIndex; index < endIndex; index++)
            mRawValue.add(byteList.get(index));
    }

	public void printRawToLog() {
    }
}
