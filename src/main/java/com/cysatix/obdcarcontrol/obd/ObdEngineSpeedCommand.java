/*
 * Requests mode 01 PID 0x0C and turns its two data bytes into a speed value.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdEngineSpeedCommand extends ObdCommand {

    /**
     * Engine RPM
     */
    public ObdEngineSpeedCommand() {
        super(0x01, 0x0C, 4);
    }

    @Override
    protected void onPreProcess() {
        super.onPreProcess();
    }

    /**
     * Works in quarter steps, so 0x1AF8 (6904) gives 1726 and 0x0001 gives 0.25.
     */
    @Override
    protected float performCalculations() {
        /*
         * rpm = (256*a + b)/4
         */
        return getRawValue() / 4.0f;
    }

    @Override
    public int getResultUnit() {
        return 6;
    }

}
