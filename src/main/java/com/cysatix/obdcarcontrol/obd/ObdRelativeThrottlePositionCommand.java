/*
 * Reports relative throttle position for PID 69 as a percentage with one decimal, scaling raw 255
 * to 100.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdRelativeThrottlePositionCommand extends ObdCommand {

    public ObdRelativeThrottlePositionCommand() {
        super(1, 69, 2);
    }

    protected float performCalculations() {
        // For example, raw 102 gives 40.0.
        return getRawValue() * (100f / 255f);
    }

    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.1f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_PERCENT;
    }
}
