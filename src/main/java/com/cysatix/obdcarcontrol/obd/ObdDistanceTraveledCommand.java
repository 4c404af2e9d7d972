/*
 * Requests mode 01 PID 0x31 with two data bytes, and can report the result scaled by 0.62137 when
 * the distance unit setting is 1.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdDistanceTraveledCommand extends ObdCommand {

    /**
     * Distance traveled
     */
    public ObdDistanceTraveledCommand() {
        super(0x01, 0x31, 4);
    }

    /**
     * Scales the calculated value and rounds it to a whole number, so 100 becomes 62.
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
