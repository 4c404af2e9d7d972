/*
 * Records which PIDs one ECU reports as supported by decoding 32-bit support masks into PID
 * numbers. The numbers are kept in insertion order, and a PID seen twice is stored once.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.LinkedHashSet;
import java.util.Set;

public class Ecu
{
    /**
     * Entry i is the mask for bit i counted from the most significant bit, so index 0 is
     * 0x80000000.
     */
    public static int[] bitPosition =
            {
                0x80000000, 0x40000000, 0x20000000, 0x10000000,
                0x08000000, 0x04000000, 0x02000000, 0x01000000,
                0x00800000, 0x00400000, 0x00200000, 0x00100000,
                0x00080000, 0x00040000, 0x00020000, 0x00010000,
                0x00008000, 0x00004000, 0x00002000, 0x00001000,
                0x00000800, 0x00000400, 0x00000200, 0x00000100,
                0x00000080, 0x00000040, 0x00000020, 0x00000010,
                0x00000008, 0x00000004, 0x00000002, 0x00000001
            };

    int mEcuNumber;
    private Set<Integer> pidList = new LinkedHashSet<>();

    public Ecu(int ecuNumber)
    {
        mEcuNumber = ecuNumber;
    }

    public int getEcuNumber()
    {
        return mEcuNumber;
    }

    public void clear()
    {
        pidList.clear();
    }

    /**
     * Set bit i of the block cmdBase maps to PID cmdBase*32+i+1, e.g. cmdBase 0 with 0x80000000
     * gives PID 1, and cmdBase 1 with 0x00000001 gives 32+31+1 = 64.
     */
    public void processBitwiseMask(int cmdBase, int pids)
    {
        int pidNum;
        for (int i = 0; i < 32; i++)
        {
            if ((Ecu.bitPosition[i] & pids) != 0)
            {
                pidNum = cmdBase * 32 + i + 1;
                pidList.add(pidNum);
            }
        }
    }

    public boolean pidIsPresent(int pid)
    {
        return pidList.contains(pid);
    }

    public int getPidCount()
    {
        return pidList.size();
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (Integer pid : pidList)
        {
            text.append(String.format("%d ", pid));
        }

        return text.toString();
    }
}
