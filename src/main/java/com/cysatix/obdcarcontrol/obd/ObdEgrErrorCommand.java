/*
 * Requests mode 01 PID 0x2D and reports its one data byte as a signed percentage with two
 * decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdEgrErrorCommand extends ObdCommand {

    /**
     * egr_error
     */
    public ObdEgrErrorCommand() {
        super(0x01, 0x2D, 2);
    }

    /**
     * Centres the byte at 128 and scales it by 100/128, so 128 gives 0.00, 64 gives -50.00 and 0
     * gives -100.00.
     */
    @Override
    protected float performCalculations() {
        // EGR Error: (100 / 128) * A - 100;
        return (getRawValue() - 128.0f) * 100.0f / 128.0f;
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
