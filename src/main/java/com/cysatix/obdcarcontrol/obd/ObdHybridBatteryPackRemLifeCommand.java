/*
 * Requests mode 01 PID 0x5B, reads one data byte and reports it as a percentage with two decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdHybridBatteryPackRemLifeCommand extends ObdCommand {

    /**
     * Hybrid Battery Pack Remaning Life
     */
    public ObdHybridBatteryPackRemLifeCommand() {
        super(0x01, 0x5B, 2);
    }

    /**
     * The float constant is 100/255, so 0xFF gives 100.00 and 0x80 (128) gives 50.20.
     */
    @Override
    protected float performCalculations() {
        // 100 * A / 255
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
