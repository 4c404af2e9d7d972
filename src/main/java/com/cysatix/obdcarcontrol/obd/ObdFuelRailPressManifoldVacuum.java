/*
 * Requests mode 01 PID 0x22 and scales its two data bytes by 0.079, shown with three decimals.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdFuelRailPressManifoldVacuum extends ObdCommand {

    /**
     * Fuel Rail Pressure Vacuum
     */
    public ObdFuelRailPressManifoldVacuum() {
        super(0x01, 0x22, 4);
    }

    /**
     * Each raw step adds 0.079, so 1000 gives 79.000 and 0x0100 (256) gives about 20.224.
     */
    @Override
    protected float performCalculations() {
        // fuelRailPress = ((256 * a) + b) * 0.079;
        return getRawValue() * 0.079f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.3f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 10;
    }

}
