/*
 * Reads PID 31 and formats the raw number through Tools.SecondsToTime instead of a numeric format,
 * with no unit string.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.tools.Tools;

public class ObdRunTimeCommand extends ObdCommand {

    public ObdRunTimeCommand() {
        super(1, 31, 4);
    }

    @Override
    protected String formatValue() {
        return Tools.SecondsToTime(getRawValue());
    }

    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_EMPTY;
    }
}
