/*
 * Requests mode 01 PID 0x52, reads one data byte and reports it as a percentage with two decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdEthanolFuelPercentCommand extends ObdCommand {

    /**
     * Ethanol Fuel %
     */
    public ObdEthanolFuelPercentCommand() {
        super(0x01, 0x52, 2);
    }

    /**
     * Each step is 100/255, so 0xFF gives 100.00 and 0x80 (128) gives 50.20.
     */
    @Override
    protected float performCalculations() {
        // ethanolPercent = (100 / 255) * a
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
