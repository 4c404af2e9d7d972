/*
 * Requests mode 01 PID 0x04, reads one data byte and reports it as a percentage with two decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdEngineLoadCommand extends ObdCommand {

    /**
     * Engine Load
     */
    public ObdEngineLoadCommand() {
        super(0x01, 0x04, 2);
    }

    /**
     * Each step is 100/255, so 0xFF gives 100.00 and 0x33 (51) gives 20.00 after rounding.
     */
    @Override
    protected float performCalculations() {
        // engineLoad = (100 / 255.0) * A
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
