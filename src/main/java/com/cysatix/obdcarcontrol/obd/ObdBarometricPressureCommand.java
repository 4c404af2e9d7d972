/*
 * Reads PID 0x33 with length 2, using the inherited calculation and formatting.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdBarometricPressureCommand extends ObdCommand
{
	public ObdBarometricPressureCommand()
	{
		super(1, 0x33, 2);
	}

	@Override
	public int getResultUnit()
	{
		return 10;
	}
}
