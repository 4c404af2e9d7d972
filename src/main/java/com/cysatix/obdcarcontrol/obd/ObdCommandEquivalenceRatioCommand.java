/*
 * Requests mode 01 PID 0x44 and turns its two data bytes into an equivalence ratio, shown with two
 * decimals in the default locale.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdCommandEquivalenceRatioCommand extends ObdCommand {

    /**
     * Equivalence Ratio (lambda)
     */
    public ObdCommandEquivalenceRatioCommand() {
        super(0x01, 0x44, 4);
    }

    /**
     * Divides the 16-bit raw value by 32768, so 0x8000 (32768) gives 1.00 and 0x4000 gives 0.50.
     */
    @Override
    protected float performCalculations() {
        // phi = ((A * 256) + B) / 32768
        return getRawValue() / 32768.0f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.2f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 0;
    }

}
