/*
 * Requests mode 01 PID 0x0B and reads one data byte. Only the command bytes and unit code 10 are
 * set here.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdIntakeMafPressureCommand extends ObdCommand {

    /**
     * Intake Maf Pressure
     */
    public ObdIntakeMafPressureCommand() {
        super(0x01, 0x0B, 2);
    }

    @Override
    public int getResultUnit() {
        return 10;
    }

}
