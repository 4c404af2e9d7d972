/*
 * Reports a caller-given PID's raw value as a plain integer string, unscaled and tagged with the
 * minutes unit.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdTimeRunInMinutesCommand extends ObdCommand {

    public ObdTimeRunInMinutesCommand(int pid) {
        super(1, pid, 4);
    }

    @Override
    protected String formatValue() {
        return String.valueOf(getRawValue());
    }

    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_TIME_MIN;
    }
}
