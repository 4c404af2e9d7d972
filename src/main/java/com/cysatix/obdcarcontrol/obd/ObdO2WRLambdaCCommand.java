package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdO2WRLambdaCCommand extends ObdCommand {

    /**
     * Wide Range Lambda Current pB1S1 OBD PID 0x24
     * Wide Range Lambda Current pB1S2 OBD PID 0x25
     * Wide Range Lambda Current pB2S1 OBD PID 0x26
     * Wide Range Lambda Current pB2S2 OBD PID 0x27
     */
    public ObdO2WRLambdaCCommand(int command) {
        // Eight hex symbols give four data bytes. The PID comes from the caller, from those listed
        // above.
        super(0x01, command, 8);
    }

    /**
     * Only the upper 16 bits are scaled. A raw value of 0x40000000 gives 16384/32768, which is
     * 0.500.
     */
    @Override
    protected float performCalculations() {
        // upper 16 bits: (A*256) + B, lower 16 bits: (C*256) + D
        int a = (getRawValue() & 0xFFFF0000) >>> 16;
        int c = getRawValue() & 0x0000FFFF;
        return a / 32768.0f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.3f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 0;
    }

}
