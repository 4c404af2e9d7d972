/*
 * Reports relative accelerator pedal position (PID 90) as a percentage with two decimals, scaling
 * raw 0 to 255 onto 0 to 100.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdRelativeAccelPedalPosCommand extends ObdCommand {

    public ObdRelativeAccelPedalPosCommand() {
        super(1, 90, 2);
    }

    protected float performCalculations() {
        // For example, raw 51 gives 20.00.
        return getRawValue() * (100f / 255f);
    }

    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.2f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_PERCENT;
    }
}
