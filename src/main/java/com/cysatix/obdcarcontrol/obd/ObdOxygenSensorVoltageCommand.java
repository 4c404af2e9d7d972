package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdOxygenSensorVoltageCommand extends ObdCommand {

    /**
     * O2 Sensor Voltage with Short Term Fuel Trim
     */
    public ObdOxygenSensorVoltageCommand(int command) {
        // The PID comes from the caller. Four hex symbols give two bytes: A is the voltage and B
        // is the trim.
        super(0x01, command, 4);
    }

    /**
     * The second byte is ignored. A raw value of 0x5A80 gives A = 90, which gives 0.450.
     */
    @Override
    protected float performCalculations() {
        // voltage = A / 200, A is the high byte of the raw value
        return ((getRawValue() & 0xFF00) >> 8) / 200.0f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.3f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 1;
    }

}
