/*
 * Requests mode 01 PID 0x23 and reports its two data bytes multiplied by ten.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdFuelRailPressDirectInject extends ObdCommand {

    /**
     * Fuel Rail Pressure
     */
    public ObdFuelRailPressDirectInject() {
        super(0x01, 0x23, 4);
    }

    /**
     * 0x0100 (256) gives 2560, and 0xFFFF gives 655350.
     */
    @Override
    protected float performCalculations() {
        // fuelRailPress = ((256 * a) + b) * 10;
        return getRawValue() * 10;
    }

    @Override
    public int getResultUnit() {
        return 10;
    }

}
