/*
 * Reports vehicle speed for PID 13 in km/h, or in mph when the shared speed setting is
 * SPEED_UNIT_MPH.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdVehicleSpeedCommand extends ObdCommand {

    public ObdVehicleSpeedCommand() {
        super(1, 13, 2);
    }

    @Override
    protected float getEnglishUnitValue() {
        // Converts with rounding; for example, 100 km/h becomes 62 mph.
        return Math.round(getCalculatedValue() * 0.62137f);
    }

    @Override
    public void onEnglishUnitChanged() {
        // Reads the shared setting each time this runs, so a changed preference takes effect on
        // the next call.
        useEnglishUnit((UnitsOfMeasurement.getInstance().getSpeedUnit() ==
                UnitsOfMeasurement.SPEED_UNIT_MPH));
    }

    @Override
    public int getResultUnit() {
        return useEnglishUnit()? UnitsOfMeasurement.UNIT_OF_MEASUREMENT_SPEED_MPH : UnitsOfMeasurement.UNIT_OF_MEASUREMENT_SPEED_KMH;
    }
}
