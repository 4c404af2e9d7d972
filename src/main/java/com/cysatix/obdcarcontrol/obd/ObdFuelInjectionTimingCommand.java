/*
 * Requests mode 01 PID 0x5D and turns its two data bytes into a signed timing value with three
 * decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdFuelInjectionTimingCommand extends ObdCommand {

    /**
     * Fuel Injection Timing
     */
    public ObdFuelInjectionTimingCommand() {
        super(0x01, 0x5D, 4);
    }

    /**
     * Subtracts 26880, then divides by 128. So 26880 gives 0.000, 27136 gives 2.000 and 0 gives
     * -210.000.
     */
    @Override
    protected float performCalculations() {
        // timing = (((A*256)+B) - 26880) / 128
        return (getRawValue() - 26880.0f) / 128.0f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.3f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 19;
    }

}
