/*
 * Reports timing advance (PID 14) in degrees as half the raw value minus 64.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdTimingAdvanceCommand extends ObdCommand {

    public ObdTimingAdvanceCommand() {
        super(1, 14, 2);
    }

    protected float performCalculations() {
        // Raw 128 gives 0, raw 0 gives -64 and raw 255 gives 63.5.
        return getRawValue() / 2.f - 64;
    }

    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.1f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_DEG;
    }
}
