/*
 * Requests mode 01 PID 0x50 and reads eight hex symbols, that is four bytes packed into one
 * integer.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdMaxValuesAirFlowRateCommand extends ObdCommand {

    /**
     * Max Values Air Flow Rate
     */
    public ObdMaxValuesAirFlowRateCommand() {
        super(0x01, 0x50, 8);
    }

    /**
     * Keeps only the highest byte and multiplies it by 10, so 0x05000000 gives 50.
     */
    @Override
    protected float performCalculations() {
        // A * 10
        return ((getRawValue() & 0xFF000000) >> 24) * 10;
    }

    @Override
    public int getResultUnit() {
        return 17;
    }

}
