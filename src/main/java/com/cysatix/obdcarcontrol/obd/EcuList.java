/*
 * Keeps per-ECU PID sets in ascending ECU-number order, plus one combined set. The combined set
 * receives every mask added to any ECU, and also masks added without an ECU. Presence and count
 * queries read only the combined set.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.tools.log.Log;

import java.util.Collection;
import java.util.TreeMap;

public class EcuList
{
    private final TreeMap<Integer, Ecu> mEcus = new TreeMap<>();
    /**
     * Only a holder for the union of all masks; its number 0 is not a key in mEcus.
     */
    private Ecu mTotalEcu = new Ecu(0);

    public void clearEcus() {
        mEcus.clear();
        mTotalEcu.clear();
    }

    public Collection<Ecu> values()
    {
        return mEcus.values();
    }

    private Ecu getEcu(int ecuNumber)
    {
        // Creates and logs an ECU entry the first time its number is seen.
        Ecu ecu = mEcus.get(ecuNumber);
        if (ecu == null)
        {
            ecu = new Ecu(ecuNumber);
            mEcus.put(ecuNumber, ecu);
            Log.append2("Added ecu number 0x%X", ecuNumber);
        }

        return ecu;
    }

    public void addPidsBitwiseMaskToEcu(int ecuNumber, int cmdBase, int pids)
    {
        Ecu ecu = getEcu(ecuNumber);

        ecu.processBitwiseMask(cmdBase, pids);
        mTotalEcu.processBitwiseMask(cmdBase, pids);
    }

    public void addPidsBitwiseMaskToList(int cmdBase, int pids)
    {
        // Updates only the combined set; no per-ECU entry is created.
        mTotalEcu.processBitwiseMask(cmdBase, pids);
    }

    public boolean pidIsPresent(int pid)
    {
        return mTotalEcu.pidIsPresent(pid);
    }

    public int getPidCount() {
        return mTotalEcu.getPidCount();
    }
}
