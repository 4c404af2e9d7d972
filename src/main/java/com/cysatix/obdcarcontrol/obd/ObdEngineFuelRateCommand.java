/*
 * Requests mode 01 PID 0x5E, reads four hex symbols and scales the value by 0.05, shown with two
 * decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

/**
 * Engine fuel rate
 */
public class ObdEngineFuelRateCommand extends ObdCommand {

    /**
     * Engine Fuel Rate
     */
    public ObdEngineFuelRateCommand() {
        super(0x01, 0x5E, 4);
    }

    /**
     * The 0.05 factor applies to the full value read from four symbols, so 0x0190 (400) gives
     * 20.00.
     */
    @Override
    protected float performCalculations() {
        /*
         * fuel_consumption = 1 / 20 * A
         */
        return getRawValue() * 0.05f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.2f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 16;
    }

}
