/*
 * Reports a temperature for a caller-given PID as the raw value minus 40 in Celsius. It switches
 * to rounded Fahrenheit when the shared unit setting asks for it.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdTemperatureCommand extends ObdCommand {


    public ObdTemperatureCommand(int pid) {
        super(1, pid, 2);
    }

    protected float performCalculations() {
        return getRawValue() - 40;
    }

    @Override
    protected float getEnglishUnitValue() {
        // For example, raw 130 gives 90 °C, shown as 194 °F.
        return Math.round(getCalculatedValue() * 1.8f + 32);
    }

    @Override
    public void onEnglishUnitChanged() {
        useEnglishUnit((UnitsOfMeasurement.getInstance().getTemperatureUnit() ==
                UnitsOfMeasurement.TEMPERATURE_UNIT_F));
    }

    @Override
    public int getResultUnit() {
        return useEnglishUnit()? UnitsOfMeasurement.UNIT_OF_MEASUREMENT_TEMPERATURE_FAHRENHEIT : UnitsOfMeasurement.UNIT_OF_MEASUREMENT_TEMPERATURE_CELSIUS;
    }
}
