/*
 * Reads PID 0x62 with length 2 and subtracts 125 from the raw value, e.g. 200 gives 75.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdActualEngineTorqueCommand extends ObdCommand
{
    public ObdActualEngineTorqueCommand()
    {
        super(1, 0x62, 2);
    }

    @Override
    protected float performCalculations()
    {
        return getRawValue() - 125;
    }

    @Override
    public int getResultUnit()
    {
        return 1;
    }
}
