/*
 * Requests mode 01 PID 0x2C, reads one data byte and reports it as a percentage with two decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdCommandedEgrCommand extends ObdCommand {

    /**
     * COMMANDED_EGR
     */
    public ObdCommandedEgrCommand() {
        super(0x01, 0x2C, 2);
    }

    /**
     * The float constant is 100/255, so A = 0xFF yields 100.00 and A = 0x80 (128) yields 50.20.
     */
    @Override
    protected float performCalculations() {
        // egr = 100 * A / 255
        return getRawValue() * 0.39215687f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.2f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 1;
    }

}
