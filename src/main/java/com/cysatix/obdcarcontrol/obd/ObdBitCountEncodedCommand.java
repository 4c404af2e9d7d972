/*
 * Shows how many bits are set in the raw value of the given PID, e.g. 0x0B gives 3.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdBitCountEncodedCommand extends ObdCommand
{
	public ObdBitCountEncodedCommand(int pid, int pidLength)
	{
		super(1, pid, pidLength);
	}

	@Override
	protected String formatValue()
	{
		return String.format("%d", Integer.bitCount(getRawValue()));
	}
}
