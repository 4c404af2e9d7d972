/*
 * Reports a position reading for a caller-given PID as a percentage with one decimal, scaling the
 * raw value so that 255 becomes 100.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdPositionCommand extends ObdCommand {

    public ObdPositionCommand(int pid) {
        super(1, pid, 2);
    }

    protected float performCalculations() {
        // For example, raw 128 gives about 50.2.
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
