/*
 * Requests mode 01 PID 0x2E, reads one data byte and scales it to a percentage.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdCommandedEvaporativePurgeCommand extends ObdCommand {

    /**
     * EvaporativePurge
     */
    public ObdCommandedEvaporativePurgeCommand() {
        super(0x01, 0x2E, 2);
    }

    /**
     * The float constant is 100/255, so 0xFF gives 100 and 0x80 (128) gives about 50.196.
     */
    @Override
    protected float performCalculations() {
        // evap = 100 * A / 255
        return getRawValue() * 0.39215687f;
    }

    /**
     * One decimal in the default locale, so 50.196 is shown as 50.2.
     */
    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.1f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 1;
    }

}
