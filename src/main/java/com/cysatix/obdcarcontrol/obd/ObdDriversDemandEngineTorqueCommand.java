/*
 * Requests mode 01 PID 0x61 and reports its single data byte offset by 125.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdDriversDemandEngineTorqueCommand extends ObdCommand {

    public ObdDriversDemandEngineTorqueCommand() {
        super(0x01, 0x61, 2);
    }

    /**
     * A = 200 gives 75, and any A below 125 gives a negative result.
     */
    @Override
    protected float performCalculations() {
        //return A-125 (percent)
        return getRawValue() - 125;
    }

    @Override
    public int getResultUnit() {
        return 1;
    }

}
