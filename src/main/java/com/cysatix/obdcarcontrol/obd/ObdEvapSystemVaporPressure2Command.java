/*
 * Requests mode 01 PID 0x54 and reports its two data bytes with 32767 subtracted.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdEvapSystemVaporPressure2Command extends ObdCommand {

    /**
     *  Evap System Vapor Pressure
     */
    public ObdEvapSystemVaporPressure2Command() {
        super(0x01, 0x54, 4);
    }

    /**
     * 0x8000 (32768) gives 1, and a raw 0 gives -32767.
     */
    @Override
    protected float performCalculations() {
        // ((A*256)+B) - 32767
        return getRawValue() - 32767;
    }

    @Override
    public int getResultUnit() {
        return 9;
    }

}
