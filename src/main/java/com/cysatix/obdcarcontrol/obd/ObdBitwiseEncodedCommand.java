/*
 * Shows the raw value of the given PID as eight uppercase hex digits, e.g. 255 as 0x000000FF;
 * onPreProcess only defers to the parent.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdBitwiseEncodedCommand extends ObdCommand
{
	public ObdBitwiseEncodedCommand(int pid, int pidLength)
	{
		super(1, pid, pidLength);
	}

    @Override
    protected void onPreProcess() {
        super.onPreProcess();
    }

    @Override
	protected String formatValue()
	{
		return String.format("0x%08X", getRawValue());
	}

    @Override
    public int getResultUnit()
    {
        return 0;
    }
}
