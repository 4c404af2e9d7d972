/*
 * Requests mode 01 PID 0x42 and reports its two data bytes as a value with one decimal.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdControlModuleVoltageCommand extends ObdCommand {

    /**
     * Control Module Voltage
     */
    public ObdControlModuleVoltageCommand() {
        super(0x01, 0x42, 4);
    }

    /**
     * Divides the raw value by 1000, so 0x3390 (13200) gives 13.2 after formatting.
     */
    @Override
    protected float performCalculations() {
        /*
         * v = (256*A + B)/1000;
         */
        return getRawValue() / 1000.0f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.1f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 12;
    }

}
