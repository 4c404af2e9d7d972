/*
 * Requests mode 01 PID 0x32 and reports its two data bytes divided by four, shown with three
 * decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdEvapSystemVaporPressureCommand extends ObdCommand {

    /**
     *  Evap System Vapor Pressure
     */
    public ObdEvapSystemVaporPressureCommand() {
        super(0x01, 0x32, 4);
    }

    /**
     * Quarter steps, so 0x0010 (16) gives 4.000 and 0x0001 gives 0.250.
     */
    @Override
    protected float performCalculations() {
        // evap_vpress = (((A*256)+B)/4);
        return getRawValue() / 4.0f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.3f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 9;
    }

}
