/*
 * Requests mode 01 PID 0x2F, reads one data byte and reports it as a percentage with two decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdFuelLevelInputCommand extends ObdCommand {

    /**
     * Fuel Level Input
     */
    public ObdFuelLevelInputCommand() {
        super(0x01, 0x2F, 2);
    }

    /**
     * Each step is 100/255, so 0xFF gives 100.00 and 0x40 (64) gives 25.10.
     */
    @Override
    protected float performCalculations() {
        // FuelInput = (100 / 255) * A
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
