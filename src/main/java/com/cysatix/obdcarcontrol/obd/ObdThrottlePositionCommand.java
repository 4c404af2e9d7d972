/*
 * Reports throttle position (PID 17) as a percentage with one decimal, mapping raw 0–255 onto
 * 0–100.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdThrottlePositionCommand extends ObdCommand {

    public ObdThrottlePositionCommand() {
        super(1, 17, 2);
    }

    protected float performCalculations() {
        // For example, raw 64 gives about 25.1.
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
