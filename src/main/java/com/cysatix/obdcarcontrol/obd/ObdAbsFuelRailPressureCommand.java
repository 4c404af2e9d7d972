/*
 * Reads PID 0x59 with length 4 and multiplies the raw value by 10, shown without decimals, e.g.
 * raw 500 gives 5000.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdAbsFuelRailPressureCommand extends ObdCommand
{
    public ObdAbsFuelRailPressureCommand()
    {
        super(1, 0x59, 4);
    }

    @Override
    protected float performCalculations()
    {
        return getRawValue() * 10f;
    }

    @Override
    protected String formatValue()
    {
        return String.format(Locale.getDefault(), "%.0f", getTechValue());
    }

    @Override
    public int getResultUnit()
    {
        return 9;
    }
}
