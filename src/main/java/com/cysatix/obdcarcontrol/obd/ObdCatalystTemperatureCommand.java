/*
 * Converts the raw value of the given PID with raw/10 - 40, e.g. 4400 gives 400. The English-unit
 * value applies the Celsius-to-Fahrenheit formula and rounds it, e.g. 400*1.8+32 = 752.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdCatalystTemperatureCommand extends ObdCommand
{
    public ObdCatalystTemperatureCommand(int pid)
    {
        super(1, pid, 4);
    }

    @Override
    protected float performCalculations()
    {
        return getRawValue() / 10.0F - 40.0F;
    }

    @Override
    protected float getEnglishUnitValue()
    {
        return Math.round(getCalculatedValue() * 1.8F + 32F);
    }

    @Override
    public void onEnglishUnitChanged()
    {
        // English units are used when the temperature unit setting equals 1.
        useEnglishUnit(UnitsOfMeasurement.getInstance().getTemperatureUnit() == 1);
    }

    @Override
    public int getResultUnit()
    {
        return useEnglishUnit() ? 8 : 7;
    }
}
