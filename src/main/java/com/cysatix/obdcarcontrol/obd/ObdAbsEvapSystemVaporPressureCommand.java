/*
 * Reads PID 0x53 with length 4 and divides the raw value by 200, shown with three decimals, e.g.
 * raw 2000 gives 10.000.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdAbsEvapSystemVaporPressureCommand extends ObdCommand
{
    public ObdAbsEvapSystemVaporPressureCommand()
    {
        super(1, 0x53, 4);
    }

    @Override
    protected void onPreProcess() {
        super.onPreProcess();
    }

    @Override
    protected float performCalculations()
    {
        return getRawValue() / 200f;
    }

    @Override
    protected String formatValue()
    {
        return String.format(Locale.getDefault(), "%.3f", getTechValue());
    }

    @Override
    public int getResultUnit()
    {
        return 10;
    }
}
