/*
 * Serves any mode 01 PID chosen by the caller that answers with one byte. The byte is reported as
 * a signed percentage with one decimal.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdFuelTrimCommand extends ObdCommand {

    /**
     * Fuel Trim
     * ShortFuelTrim1
     */
    public ObdFuelTrimCommand(int command) {
        super(0x01, command, 2);
    }

    /**
     * 128 gives 0.0, 0 gives -100.0, and 255 gives 99.2, because 127 × 100 / 128 = 99.22.
     */
    @Override
    protected float performCalculations() {
        // return (100.0f / 128.0f) * A - 100.0f;
        return (getRawValue() - 128.0f) * 100.0f / 128.0f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.1f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 1;
    }

}
