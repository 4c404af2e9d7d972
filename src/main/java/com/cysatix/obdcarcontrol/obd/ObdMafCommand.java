package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

/**
 * Air flow (MAF: Mass Air Flow)
 */
public class ObdMafCommand extends ObdCommand {

    /**
     * Air flow rate
     */
    public ObdMafCommand() {
        super(0x01, 0x10, 4);
    }

    /**
     * Two data bytes in quarter steps. A raw value of 1000 gives 250.0.
     */
    @Override
    protected float performCalculations() {
        /*
         * maf.flow = (256*a + b)/4
         */
        return getRawValue() / 4.0f;
    }

    @Override
    protected String formatValue() {
        return String.format(Locale.getDefault(), "%.1f", getTechValue());
    }

    @Override
    public int getResultUnit() {
        return 17;
    }

}
