/*
 * Lazily created shared holder that maps the unit codes returned by the commands' getResultUnit to
 * localized strings. It also keeps the user's distance, speed and temperature preferences. The
 * constructor runs on the first getInstance call and loads every label from the app resources into
 * static fields, so App.getContext must be usable by then. The temperature and speed commands read
 * the preference getters to decide whether to report English units.
 */
package com.cysatix.obdcarcontrol.obd;

import android.content.res.Resources;

import com.cysatix.obdcarcontrol.App;
import com.cysatix.obdcarcontrol.R;

public class UnitsOfMeasurement {

    /**
     * These codes are returned by getResultUnit and looked up by getString; they are separate from
     * the preference values below.
     */
    public static final int UNIT_OF_MEASUREMENT_EMPTY = 0;
    public static final int UNIT_OF_MEASUREMENT_PERCENT = 1;
    public static final int UNIT_OF_MEASUREMENT_DISTANCE_KM = 2;
    public static final int UNIT_OF_MEASUREMENT_DISTANCE_MILES = 3;
    public static final int UNIT_OF_MEASUREMENT_SPEED_KMH = 4;
    public static final int UNIT_OF_MEASUREMENT_SPEED_MPH = 5;
    public static final int UNIT_OF_MEASUREMENT_SPEED_RPM = 6;
    public static final int UNIT_OF_MEASUREMENT_TEMPERATURE_CELSIUS = 7;
    public static final int UNIT_OF_MEASUREMENT_TEMPERATURE_FAHRENHEIT = 8;
    public static final int UNIT_OF_MEASUREMENT_PRESSURE_PA = 9;
    public static final int UNIT_OF_MEASUREMENT_PRESSURE_KPA = 10;
    public static final int UNIT_OF_MEASUREMENT_PRESSURE_PSI = 11;
    public static final int UNIT_OF_MEASUREMENT_VOLTAGE_V = 12;
    public static final int UNIT_OF_MEASUREMENT_VOLTAGE_MV = 13;
    public static final int UNIT_OF_MEASUREMENT_CURRENT_A = 14;
    public static final int UNIT_OF_MEASUREMENT_CURRENT_MA = 15;
    public static final int UNIT_OF_MEASUREMENT_FLOW_LPH = 16;
    public static final int UNIT_OF_MEASUREMENT_FLOW_GPS = 17;
    public static final int UNIT_OF_MEASUREMENT_TORQUE_NM = 18;
    public static final int UNIT_OF_MEASUREMENT_DEG = 19;
    public static final int UNIT_OF_MEASUREMENT_TIME_MIN = 20;

    /**
     * These preference values are for the setters. They overlap the unit codes numerically, so the
     * two sets must not be mixed.
     */
    public static final int DISTANCE_UNIT_KMS = 0;
    public static final int DISTANCE_UNIT_MILS = 1;

    public static final int SPEED_UNIT_KMH = 0;
    public static final int SPEED_UNIT_MPH = 1;

    public static final int TEMPERATURE_UNIT_C = 0;
    public static final int TEMPERATURE_UNIT_F = 1;

    /**
     * Filled by the constructor; although static, they hold labels only after an instance has been
     * built.
     */
    private static String sUOMUnknown;
    private static String sUOMPercent;
    private static String sUOMDistanceKm;
    private static String sUOMDistanceMiles;
    private static String sUOMSpeedKmh;
    private static String sUOMSpeedMph;
    private static String sUOMSpeedRpm;
    private static String sUOMTempC;
    private static String sUOMTempF;
    private static String sUOMPressPa;
    private static String sUOMPressKpa;
    private static String sUOMPressPsi;
    private static String sUOMVolt;
    private static String sUOMmVolt;
    private static String sUOMAmper;
    private static String sUOMmAmper;
    private static String sUOMFlowLph;
    private static String sUOMFlowGps;
    private static String sUOMTorqueNM;
    private static String sUOMDeg;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    static private UnitsOfMeasurement sInstance;
    /**
     * Defaults are metric (kilometres, km/h and Celsius) until a setter changes them.
     */
    private int mDistanceUnit = DISTANCE_UNIT_KMS;
    private int mSpeedUnit = SPEED_UNIT_KMH;
    private int mTemperatureUnit = TEMPERATURE_UNIT_C;

    private UnitsOfMeasurement() {
        // Each label comes from string resources, so it follows the resource configuration in
        // effect when the instance is built.
        Resources res = App.getContext().getResources();
        sUOMUnknown = res.getString(R.string.unit_of_measure_unknown);
        sUOMPercent = App.getContext().getString(R.string.unit_of_measure_percent);
        sUOMDistanceKm = res.getString(R.string.unit_of_measure_distance_km);
        sUOMDistanceMiles = res.getString(R.string.unit_of_measure_distance_miles);
        sUOMSpeedKmh = res.getString(R.string.unit_of_measure_speed_kmh);
        sUOMSpeedMph = res.getString(R.string.unit_of_measure_speed_mph);
        sUOMSpeedRpm = res.getString(R.string.unit_of_measure_speed_rpm);
        sUOMTempC = res.getString(R.string.unit_of_measure_temp_c);
        sUOMTempF = res.getString(R.string.unit_of_measure_temp_f);
        sUOMPressPa = res.getString(R.string.unit_of_measure_press_pa);
        sUOMPressKpa = res.getString(R.string.unit_of_measure_press_kpa);
        sUOMPressPsi = res.getString(R.string.unit_of_measure_press_psi);
        sUOMVolt = res.getString(R.string.unit_of_measure_volt);
        sUOMmVolt = res.getString(R.string.unit_of_measure_mvolt);
        sUOMAmper = res.getString(R.string.unit_of_measure_amper);
        sUOMmAmper = res.getString(R.string.unit_of_measure_mamper);
        sUOMFlowLph = res.getString(R.string.unit_of_measure_flow_lph);
        sUOMFlowGps = res.getString(R.string.unit_of_measure_flow_gps);
        sUOMTorqueNM = res.getString(R.string.unit_of_measure_torque_nm);
        sUOMDeg = res.getString(R.string.unit_of_measure_deg);
    }

    /**
     * Every call after the first returns the same instance, so the labels are not reloaded.
     */
    static public UnitsOfMeasurement getInstance() {
        if(sInstance == null) {
            sInstance = new UnitsOfMeasurement();
        }
        return sInstance;
    }

    /**
     * Returns the label for a unit code; for example, 7 gives the Celsius label. Every code
     * without a case, including UNIT_OF_MEASUREMENT_EMPTY, gets the unknown label.
     */
    public String getString(int unitOfMeasure) {
        switch (unitOfMeasure) {
            case UNIT_OF_MEASUREMENT_PERCENT:
                return sUOMPercent;
            case UNIT_OF_MEASUREMENT_DISTANCE_KM:
                return sUOMDistanceKm;
            case UNIT_OF_MEASUREMENT_DISTANCE_MILES:
                return sUOMDistanceMiles;
            case UNIT_OF_MEASUREMENT_SPEED_KMH:
                return sUOMSpeedKmh;
            case UNIT_OF_MEASUREMENT_SPEED_MPH:
                return sUOMSpeedMph;
            case UNIT_OF_MEASUREMENT_SPEED_RPM:
                return sUOMSpeedRpm;
            case UNIT_OF_MEASUREMENT_TEMPERATURE_CELSIUS:
                return sUOMTempC;
            case UNIT_OF_MEASUREMENT_TEMPERATURE_FAHRENHEIT:
                return sUOMTempF;
            case UNIT_OF_MEASUREMENT_PRESSURE_PA:
                return sUOMPressPa;
            case UNIT_OF_MEASUREMENT_PRESSURE_KPA:
                return sUOMPressKpa;
            case UNIT_OF_MEASUREMENT_PRESSURE_PSI:
                return sUOMPressPsi;
            case UNIT_OF_MEASUREMENT_VOLTAGE_V:
                return sUOMVolt;
            case UNIT_OF_MEASUREMENT_VOLTAGE_MV:
                return sUOMmVolt;
            case UNIT_OF_MEASUREMENT_CURRENT_A:
                return sUOMAmper;
            case UNIT_OF_MEASUREMENT_CURRENT_MA:
                return sUOMmAmper;
            case UNIT_OF_MEASUREMENT_FLOW_LPH:
                return sUOMFlowLph;
            case UNIT_OF_MEASUREMENT_FLOW_GPS:
                return sUOMFlowGps;
            case UNIT_OF_MEASUREMENT_TORQUE_NM:
                return sUOMTorqueNM;
            case UNIT_OF_MEASUREMENT_DEG:
                return sUOMDeg;
            default:
                return sUOMUnknown;
        }
    }

    /**
     * Stores the value without checking it; callers pass DISTANCE_UNIT_KMS or DISTANCE_UNIT_MILS.
     */
    public void setDistanceUnit(int distanceUnit) {
        mDistanceUnit = distanceUnit;
    }

    public int getDistanceUnit() {
        return mDistanceUnit;
    }

    /**
     * Not validated; ObdVehicleSpeedCommand treats anything other than SPEED_UNIT_MPH as km/h.
     */
    public void setSpeedUnit(int speedUnit) {
        mSpeedUnit = speedUnit;
    }

    public int getSpeedUnit() {
        return mSpeedUnit;
    }

    /**
     * Not validated; ObdTemperatureCommand treats anything other than TEMPERATURE_UNIT_F as
     * Celsius.
     */
    public void setTemperatureUnit(int temperatureUnit) {
        mTemperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return mTemperatureUnit;
    }
}
