/*
 * Requests mode 01 PID 0x4F and reads eight hex symbols as four bytes packed into one integer,
 * highest byte first.
 */
package com.cysatix.obdcarcontrol.obd;

/**
 * Only the maximum equivalence ratio is returned as the calculated value.
 */
public class ObdMaxValuesErOsvOscImapCommand extends ObdCommand {

    public ObdMaxValuesErOsvOscImapCommand() {
        super(0x01, 0x4F, 8);
    }

    @Override
    protected float performCalculations() {
        // Each mask and shift isolates one byte. For 0x01020304 the four values are 1, 2, 3 and 4,
        // and 1 is returned.
        float maxEquivalentRatio = (getRawValue() & 0xFF000000) >> 24;
        float maxOxygenSensorVoltage = (getRawValue() & 0x00FF0000) >> 16;
        float maxOxygenSensorCurrent = (getRawValue() & 0x0000FF00) >> 8;
        float maxIntakeManifoldAbsPressure = getRawValue() & 0x000000FF;

        return maxEquivalentRatio;
    }

    @Override
    public int getResultUnit() {
        return 0;
    }

}
