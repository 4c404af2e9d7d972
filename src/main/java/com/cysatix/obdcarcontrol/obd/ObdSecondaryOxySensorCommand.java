/*
 * Converts a secondary oxygen sensor reading for a caller-given PID to a signed percent centred on
 * raw 128, formatted as "%5.2f".
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdSecondaryOxySensorCommand extends ObdCommand {

    public ObdSecondaryOxySensorCommand(int pid) {
        super(1, pid, 2);
    }

    protected float performCalculations() {
        // With one byte, raw 0 gives -100, 128 gives 0 and 255 gives 99.22.
        if (getDataLength() == 1)
            return (getRawValue() - 128.0f) * 100.0f / 128;
        // With two bytes only the high byte is used, so 0x9A10 gives (154-128)*100/128 = 20.31;
        // any other length gives NaN.
        if (getDataLength() == 2)
            return (((getRawValue() & 0xff00) >> 8) - 128.0f) * 100.0f / 128;
        return Float.NaN;
    }

    protected String formatValue() {
        return String.format(Locale.getDefault(), "%5.2f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_PERCENT;
    }
}
