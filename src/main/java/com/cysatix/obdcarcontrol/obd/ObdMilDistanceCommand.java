/*
 * Requests mode 01 PID 0x21 with two data bytes and, when the distance unit setting is 1, reports
 * it scaled by 0.62137.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdMilDistanceCommand extends ObdCommand {

    /**
     * Compute the distance traveled with MIL ON
     */
    public ObdMilDistanceCommand() {
        super(0x01, 0x21, 4);
    }

    /**
     * Multiplies the calculated value by 0.62137 and rounds to a whole number, so 100 becomes 62
     * and 1 becomes 1.
     */
    @Override
    protected float getEnglishUnitValue() {
        return Math.round(getCalculatedValue() * 0.62137f);
    }

    @Override
    public void onEnglishUnitChanged() {
        useEnglishUnit(UnitsOfMeasurement.getInstance().getDistanceUnit() == 1);
    }

    /**
     * Unit code 3 goes with distance setting 1, and code 2 with any other setting.
     */
    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.getInstance().getDistanceUnit() == 1 ?
                3 : 2;
    }

}
