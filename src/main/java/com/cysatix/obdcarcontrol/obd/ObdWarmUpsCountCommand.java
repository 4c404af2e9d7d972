/*
 * Reports the warm-up count for PID 48 as the raw value in decimal, with no scaling and no unit.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdWarmUpsCountCommand extends ObdCommand {

    public ObdWarmUpsCountCommand() {
        super(1, 48, 2);
    }

    @Override
    protected String formatValue() {
        return String.valueOf(getRawValue());
    }

    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_EMPTY;
    }
}
