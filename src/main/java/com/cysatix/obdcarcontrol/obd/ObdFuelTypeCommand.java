/*
 * Requests mode 01 PID 0x51 and shows its one data byte as hex text, not as a scaled number.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdFuelTypeCommand extends ObdCommand {

    /**
     * Fuel Type
     */
    public ObdFuelTypeCommand() {
        super(0x01, 0x51, 2);
    }

    @Override
    protected void onPreProcess() {
        super.onPreProcess();
    }

    /**
     * Prints the raw integer as 0x followed by at least two upper-case hex digits, so 1 becomes
     * 0x01.
     */
    @Override
    protected String formatValue() {
        return String.format("0x%02X", getRawValue());
    }

    @Override
    public int getResultUnit() {
        return 0;
    }

}
