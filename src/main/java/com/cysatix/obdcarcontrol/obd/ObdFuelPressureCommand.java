/*
 * Requests mode 01 PID 0x0A and reports its single data byte multiplied by three.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdFuelPressureCommand extends ObdCommand {

    /**
     * Fuel Pressure
     */
    public ObdFuelPressureCommand() {
        super(0x01, 0x0A, 2);
    }

    /**
     * A = 100 gives 300, and the largest byte, 255, gives 765.
     */
    @Override
    protected float performCalculations() {
        // return (3 * A);
        return getRawValue() * 3;
    }

    @Override
    public int getResultUnit() {
        return 10;
    }

}
