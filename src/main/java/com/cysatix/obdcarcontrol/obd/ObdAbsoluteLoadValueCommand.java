/*
 * Reads PID 0x43 and scales the raw value by 100/255, shown with one decimal, e.g. 255 gives 100.0
 * and 128 gives 50.2.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdAbsoluteLoadValueCommand extends ObdCommand
{
	public ObdAbsoluteLoadValueCommand()
	{
		super(1, 0x43, 4);
	}

	@Override
	protected float performCalculations()
	{
		return getRawValue() * (100f / 255f);
	}

    @Override
    protected String formatValue()
    {
        return String.format(Locale.getDefault(), "%.1f", getTechValue());
    }

    @Override
    public int getResultUnit()
    {
        return 1;
    }
}
