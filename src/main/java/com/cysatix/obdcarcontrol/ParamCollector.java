/*
 * Builds one shared catalogue of OBD parameter entries and indexes it two ways. Each entry pairs a
 * title and a description with a command object and a further numeric argument. The entry array is
 * built by field initializers when the single instance is first requested. The constructor then
 * walks that array once, giving each entry an id equal to its position and registering it in a
 * sparse map under its tag. Callers obtain the instance through get() and then look entries up by
 * tag or by id, or read the whole array in order; the first get() depends on App.getContext()
 * being able to serve string resources.
 */
package com.cysatix.obdcarcontrol;

import android.support.v4.util.LongSparseArray;

import com.cysatix.obdcarcontrol.obd.AtModuleVoltageCommand;
import com.cysatix.obdcarcontrol.obd.ObdAbsEvapSystemVaporPressureCommand;
import com.cysatix.obdcarcontrol.obd.ObdAbsFuelRailPressureCommand;
import com.cysatix.obdcarcontrol.obd.ObdAbsoluteLoadValueCommand;
import com.cysatix.obdcarcontrol.obd.ObdActualEngineTorqueCommand;
import com.cysatix.obdcarcontrol.obd.ObdBarometricPressureCommand;
import com.cysatix.obdcarcontrol.obd.ObdBitCountEncodedCommand;
import com.cysatix.obdcarcontrol.obd.ObdBitwiseEncodedCommand;
import com.cysatix.obdcarcontrol.obd.ObdCatalystTemperatureCommand;
import com.cysatix.obdcarcontrol.obd.ObdCommandEquivalenceRatioCommand;
import com.cysatix.obdcarcontrol.obd.ObdCommandedEgrCommand;
import com.cysatix.obdcarcontrol.obd.ObdCommandedEvaporativePurgeCommand;
import com.cysatix.obdcarcontrol.obd.ObdControlModuleVoltageCommand;
import com.cysatix.obdcarcontrol.obd.ObdDistanceTraveledCommand;
import com.cysatix.obdcarcontrol.obd.ObdDriversDemandEngineTorqueCommand;
import com.cysatix.obdcarcontrol.obd.ObdEgrErrorCommand;
import com.cysatix.obdcarcontrol.obd.ObdEngineFuelRateCommand;
import com.cysatix.obdcarcontrol.obd.ObdEngineLoadCommand;
import com.cysatix.obdcarcontrol.obd.ObdEngineReferenceTorqueCommand;
import com.cysatix.obdcarcontrol.obd.ObdEngineSpeedCommand;
import com.cysatix.obdcarcontrol.obd.ObdEthanolFuelPercentCommand;
import com.cysatix.obdcarcontrol.obd.ObdEvapSystemVaporPressure2Command;
import com.cysatix.obdcarcontrol.obd.ObdEvapSystemVaporPressureCommand;
import com.cysatix.obdcarcontrol.obd.ObdFuelInjectionTimingCommand;
import com.cysatix.obdcarcontrol.obd.ObdFuelLevelInputCommand;
import com.cysatix.obdcarcontrol.obd.ObdFuelPressureCommand;
import com.cysatix.obdcarcontrol.obd.ObdFuelRailPressDirectInject;
import com.cysatix.obdcarcontrol.obd.ObdFuelRailPressManifoldVacuum;
import com.cysatix.obdcarcontrol.obd.ObdFuelTrimCommand;
import com.cysatix.obdcarcontrol.obd.ObdFuelTypeCommand;
import com.cysatix.obdcarcontrol.obd.ObdHybridBatteryPackRemLifeCommand;
import com.cysatix.obdcarcontrol.obd.ObdIntakeMafPressureCommand;
import com.cysatix.obdcarcontrol.obd.ObdMafCommand;
import com.cysatix.obdcarcontrol.obd.ObdMaxValuesAirFlowRateCommand;
import com.cysatix.obdcarcontrol.obd.ObdMaxValuesErOsvOscImapCommand;
import com.cysatix.obdcarcontrol.obd.ObdMilDistanceCommand;
import com.cysatix.obdcarcontrol.obd.ObdO2WRLambdaCCommand;
import com.cysatix.obdcarcontrol.obd.ObdO2WRLambdaVCommand;
import com.cysatix.obdcarcontrol.obd.ObdOxygenSensorVoltageCommand;
import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.obd.ObdPositionCommand;
import com.cysatix.obdcarcontrol.obd.ObdRawDataCommand;
import com.cysatix.obdcarcontrol.obd.ObdRelativeAccelPedalPosCommand;
import com.cysatix.obdcarcontrol.obd.ObdRelativeThrottlePositionCommand;
import com.cysatix.obdcarcontrol.obd.ObdRunTimeCommand;
import com.cysatix.obdcarcontrol.obd.ObdSecondaryOxySensorCommand;
import com.cysatix.obdcarcontrol.obd.ObdTemperatureCommand;
import com.cysatix.obdcarcontrol.obd.ObdThrottlePositionCommand;
import com.cysatix.obdcarcontrol.obd.ObdTimeRunInMinutesCommand;
import com.cysatix.obdcarcontrol.obd.ObdTimingAdvanceCommand;
import com.cysatix.obdcarcontrol.obd.ObdVehicleSpeedCommand;
import com.cysatix.obdcarcontrol.obd.ObdWarmUpsCountCommand;
import com.cysatix.obdcarcontrol.obd.Obd_0x03_FuelSystemStatus;

/**
 * Collects all supported PIDs
 */
public class ParamCollector {

    /**
     * The lone instance, null until the first get() call stores it. If construction throws, for
     * example on a duplicate tag found by initialize(), the assignment in get() never happens.
     * This then stays null, and the next get() builds the whole table again from scratch,
     * including every resource lookup.
     */
    private static ParamCollector sParamCollector;

    /**
     * Index from each entry's tag to the entry, filled only by initialize(). No other code in this
     * class puts or removes keys. LongSparseArray keeps its keys sorted and finds them by binary
     * search. Its get() returns null for an absent key, which both the duplicate check and
     * getParameterByTag rely on. It is declared before ITEMS, so it already exists when the
     * array's initializer runs, and both exist before the constructor body calls initialize().
     */
    private final LongSparseArray<ObdParameter> mParameters = new LongSparseArray<>();

    /**
     * Master list of entries. Its order is the id order, because initialize() assigns ids 0, 1, 2
     * and so on while walking it. The module voltage entry gets id 0, the 0x00 bit-count entry
     * gets id 1, the 0x01 entry gets id 2, and so on. Inserting or removing an entry shifts the id
     * of every entry after it. Titles and descriptions are fetched from resources here, once, when
     * the singleton is constructed; the last two entries pass literal strings instead. The 0x41
     * entry alone passes an extra class argument. Every tag must be distinct, or initialize()
     * throws.
     */
    private final ObdParameter[] ITEMS = {

        new ObdParameter<>(getStringByResId(R.string.pid_at_rv_module_voltage_title),
            getStringByResId(R.string.pid_at_rv_module_voltage_description),
            new AtModuleVoltageCommand(), 2),

        new ObdParameter<>(getStringByResId(R.string.pid_00_supported_title),
            getStringByResId(R.string.pid_00_supported_description),
            new ObdBitCountEncodedCommand(0x00, 0x08), 4),

        new ObdParameter<>(getStringByResId(R.string.pid_01_monitor_status_title),
            getStringByResId(R.string.pid_01_monitor_status_description),
            new ObdBitwiseEncodedCommand(0x01, 0x08), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_02_dtc_freeze_frame_title),
            getStringByResId(R.string.pid_02_dtc_freeze_frame_description),
            new ObdBitwiseEncodedCommand(0x02, 0x04), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_03_fuel_system_status_title),
            getStringByResId(R.string.pid_03_fuel_system_status_description),
            new Obd_0x03_FuelSystemStatus(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_04_calculated_load_value_title),
            getStringByResId(R.string.pid_04_calculated_load_value_description),
            new ObdEngineLoadCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_05_engine_coolant_temperature_title),
            getStringByResId(R.string.pid_05_engine_coolant_temperature_description),
            new ObdTemperatureCommand(0x05), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_06_short_term_fuel_trim_1_3_title),
            getStringByResId(R.string.pid_06_short_term_fuel_trim_1_3_description),
            new ObdFuelTrimCommand(0x06), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_07_long_term_fuel_trim_1_3_title),
            getStringByResId(R.string.pid_07_long_term_fuel_trim_1_3_description),
            new ObdFuelTrimCommand(0x07), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_08_short_term_fuel_trim_2_4_title),
            getStringByResId(R.string.pid_08_short_term_fuel_trim_2_4_description),
            new ObdFuelTrimCommand(0x08), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_09_long_term_fuel_trim_2_4_title),
            getStringByResId(R.string.pid_09_long_term_fuel_trim_2_4_description),
            new ObdFuelTrimCommand(0x09), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_0a_fuel_rail_pressure_title),
            getStringByResId(R.string.pid_0a_fuel_rail_pressure_description),
            new ObdFuelPressureCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_0b_intake_manifold_absolute_pressure_title),
            getStringByResId(R.string.pid_0b_intake_manifold_absolute_pressure_description),
            new ObdIntakeMafPressureCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_0c_engine_speed_title),
            getStringByResId(R.string.pid_0c_engine_speed_description),
            new ObdEngineSpeedCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_0d_vehicle_speed_title),
            getStringByResId(R.string.pid_0d_vehicle_speed_description),
            new ObdVehicleSpeedCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_0e_ignition_timing_title),
            getStringByResId(R.string.pid_0e_ignition_timing_description),
            new ObdTimingAdvanceCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_0f_intake_air_temperature_title),
            getStringByResId(R.string.pid_0f_intake_air_temperature_description),
            new ObdTemperatureCommand(0x0f), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_10_air_flow_rate_title),
            getStringByResId(R.string.pid_10_air_flow_rate_description),
            new ObdMafCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_11_absolute_throttle_position_title),
            getStringByResId(R.string.pid_11_absolute_throttle_position_description),
            new ObdThrottlePositionCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_12_secondary_air_status_title),
            getStringByResId(R.string.pid_12_secondary_air_status_description),
            new ObdBitwiseEncodedCommand(0x12, 0x02), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_13_oxygen_sensor_location_title),
            getStringByResId(R.string.pid_13_oxygen_sensor_location_description),
            new ObdBitCountEncodedCommand(0x13, 0x02), 4),
        new ObdParameter<>(getStringByResId(R.string.pid_14_oxygen_bank1_sensor1_title),
            getStringByResId(R.string.pid_14_oxygen_bank1_sensor1_description),
            new ObdOxygenSensorVoltageCommand(0x14), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_15_oxygen_bank1_sensor2_title),
            getStringByResId(R.string.pid_15_oxygen_bank1_sensor2_description),
            new ObdOxygenSensorVoltageCommand(0x15), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_16_oxygen_bank1_sensor3_title),
            getStringByResId(R.string.pid_16_oxygen_bank1_sensor3_description),
            new ObdOxygenSensorVoltageCommand(0x16), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_17_oxygen_bank1_sensor4_title),
            getStringByResId(R.string.pid_17_oxygen_bank1_sensor4_description),
            new ObdOxygenSensorVoltageCommand(0x17), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_18_oxygen_bank2_sensor1_title),
            getStringByResId(R.string.pid_18_oxygen_bank2_sensor1_description),
            new ObdOxygenSensorVoltageCommand(0x18), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_19_oxygen_bank2_sensor2_title),
            getStringByResId(R.string.pid_19_oxygen_bank2_sensor2_description),
            new ObdOxygenSensorVoltageCommand(0x19), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_1a_oxygen_bank2_sensor3_title),
            getStringByResId(R.string.pid_1a_oxygen_bank2_sensor3_description),
            new ObdOxygenSensorVoltageCommand(0x1a), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_1b_oxygen_bank2_sensor4_title),
            getStringByResId(R.string.pid_1b_oxygen_bank2_sensor4_description),
            new ObdOxygenSensorVoltageCommand(0x1b), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_1c_obd_standards_title),
            getStringByResId(R.string.pid_1c_obd_standards_description),
            new ObdBitwiseEncodedCommand(0x1c, 0x02), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_1d_oxygen_sensors_location_title),
            getStringByResId(R.string.pid_1d_oxygen_sensors_location_description),
            new ObdBitCountEncodedCommand(0x1d, 0x02), 4),
        new ObdParameter<>(getStringByResId(R.string.pid_1e_auxiliary_input_status_title),
            getStringByResId(R.string.pid_1e_auxiliary_input_status_description),
            new ObdBitwiseEncodedCommand(0x1e, 0x02), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_1f_engine_run_time_title),
            getStringByResId(R.string.pid_1f_engine_run_time_description),
            new ObdRunTimeCommand(), 2),

        new ObdParameter<>(getStringByResId(R.string.pid_20_pid_supported_title),
            getStringByResId(R.string.pid_20_pid_supported_description),
            new ObdBitCountEncodedCommand(0x20, 0x08), 4),
        new ObdParameter<>(getStringByResId(R.string.pid_21_mil_distance_title),
            getStringByResId(R.string.pid_21_mil_distance_description),
            new ObdMilDistanceCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_22_fuel_rail_pressure_title),
            getStringByResId(R.string.pid_22_fuel_rail_pressure_description),
            new ObdFuelRailPressManifoldVacuum(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_23_fuel_rail_pressure_title),
            getStringByResId(R.string.pid_23_fuel_rail_pressure_description),
            new ObdFuelRailPressDirectInject(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_24_wide_range_oxygen_bank1_sensor1_title),
            getStringByResId(R.string.pid_24_wide_range_oxygen_bank1_sensor1_description),
            new ObdO2WRLambdaVCommand(0x24), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_25_wide_range_oxygen_bank1_sensor2_title),
            getStringByResId(R.string.pid_25_wide_range_oxygen_bank1_sensor2_description),
            new ObdO2WRLambdaVCommand(0x25), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_26_wide_range_oxygen_bank1_sensor3_title),
            getStringByResId(R.string.pid_26_wide_range_oxygen_bank1_sensor3_description),
            new ObdO2WRLambdaVCommand(0x26), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_27_wide_range_oxygen_bank1_sensor4_title),
            getStringByResId(R.string.pid_27_wide_range_oxygen_bank1_sensor4_description),
            new ObdO2WRLambdaVCommand(0x27), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_28_wide_range_oxygen_bank2_sensor1_title),
            getStringByResId(R.string.pid_28_wide_range_oxygen_bank2_sensor1_description),
            new ObdO2WRLambdaVCommand(0x28), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_29_wide_range_oxygen_bank2_sensor2_title),
            getStringByResId(R.string.pid_29_wide_range_oxygen_bank2_sensor2_description),
            new ObdO2WRLambdaVCommand(0x29), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_2a_wide_range_oxygen_bank2_sensor3_title),
            getStringByResId(R.string.pid_2a_wide_range_oxygen_bank2_sensor3_description),
            new ObdO2WRLambdaVCommand(0x2a), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_2b_wide_range_oxygen_bank2_sensor4_title),
            getStringByResId(R.string.pid_2b_wide_range_oxygen_bank2_sensor4_description),
            new ObdO2WRLambdaVCommand(0x2b), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_2c_commanded_egr_title),
            getStringByResId(R.string.pid_2c_commanded_egr_description),
            new ObdCommandedEgrCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_2d_egr_error_title),
            getStringByResId(R.string.pid_2d_egr_error_description),
            new ObdEgrErrorCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_2e_commanded_evaporative_purge_title),
            getStringByResId(R.string.pid_2e_commanded_evaporative_purge_description),
            new ObdCommandedEvaporativePurgeCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_2f_fuel_level_input_title),
            getStringByResId(R.string.pid_2f_fuel_level_input_description),
            new ObdFuelLevelInputCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_30_warm_ups_count_title),
            getStringByResId(R.string.pid_30_warm_ups_count_description),
            new ObdWarmUpsCountCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_31_distance_since_dtc_cleared_title),
            getStringByResId(R.string.pid_31_distance_since_dtc_cleared_description),
            new ObdDistanceTraveledCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_32_evap_system_vapor_pressure_title),
            getStringByResId(R.string.pid_32_evap_system_vapor_pressure_description),
            new ObdEvapSystemVaporPressureCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_33_barometric_pressure_title),
            getStringByResId(R.string.pid_33_barometric_pressure_description),
            new ObdBarometricPressureCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_34_wide_range_oxygen_bank1_sensor1_title),
            getStringByResId(R.string.pid_34_wide_range_oxygen_bank1_sensor1_description),
            new ObdO2WRLambdaCCommand(0x34), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_35_wide_range_oxygen_bank1_sensor2_title),
            getStringByResId(R.string.pid_35_wide_range_oxygen_bank1_sensor2_description),
            new ObdO2WRLambdaCCommand(0x35), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_36_wide_range_oxygen_bank1_sensor3_title),
            getStringByResId(R.string.pid_36_wide_range_oxygen_bank1_sensor3_description),
            new ObdO2WRLambdaCCommand(0x36), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_37_wide_range_oxygen_bank1_sensor4_title),
            getStringByResId(R.string.pid_37_wide_range_oxygen_bank1_sensor4_description),
            new ObdO2WRLambdaCCommand(0x37), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_38_wide_range_oxygen_bank2_sensor1_title),
            getStringByResId(R.string.pid_38_wide_range_oxygen_bank2_sensor1_description),
            new ObdO2WRLambdaCCommand(0x38), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_39_wide_range_oxygen_bank2_sensor2_title),
            getStringByResId(R.string.pid_39_wide_range_oxygen_bank2_sensor2_description),
            new ObdO2WRLambdaCCommand(0x39), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_3a_wide_range_oxygen_bank2_sensor3_title),
            getStringByResId(R.string.pid_3a_wide_range_oxygen_bank2_sensor3_description),
            new ObdO2WRLambdaCCommand(0x3a), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_3b_wide_range_oxygen_bank2_sensor4_title),
            getStringByResId(R.string.pid_3b_wide_range_oxygen_bank2_sensor4_description),
            new ObdO2WRLambdaCCommand(0x3b), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_3c_catalyst_temperature_bank1_sensor1_title),
            getStringByResId(R.string.pid_3c_catalyst_temperature_bank1_sensor1_description),
            new ObdCatalystTemperatureCommand(0x3c), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_3d_catalyst_temperature_bank2_sensor1_title),
            getStringByResId(R.string.pid_3d_catalyst_temperature_bank2_sensor1_description),
            new ObdCatalystTemperatureCommand(0x3d), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_3e_catalyst_temperature_bank1_sensor2_title),
            getStringByResId(R.string.pid_3e_catalyst_temperature_bank1_sensor2_description),
            new ObdCatalystTemperatureCommand(0x3e), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_3f_catalyst_temperature_bank2_sensor2_title),
            getStringByResId(R.string.pid_3f_catalyst_temperature_bank2_sensor2_description),
            new ObdCatalystTemperatureCommand(0x3f), 2),

        new ObdParameter<>(getStringByResId(R.string.pid_40_pid_supported_title),
            getStringByResId(R.string.pid_40_pid_supported_description),
            new ObdBitCountEncodedCommand(0x40, 0x08), 4),
        new ObdParameter<>(getStringByResId(R.string.pid_41_monitor_status_driving_cycle_title),
            getStringByResId(R.string.pid_41_monitor_status_driving_cycle_description),
            new ObdBitwiseEncodedCommand(0x41, 0x08), 2, RealTimeDataMonitorStatus.class),
        new ObdParameter<>(getStringByResId(R.string.pid_42_control_module_voltage_title),
            getStringByResId(R.string.pid_42_control_module_voltage_description),
            new ObdControlModuleVoltageCommand(), 2),

        new ObdParameter<>(getStringByResId(R.string.pid_43_absolute_load_value_title),
            getStringByResId(R.string.pid_43_absolute_load_value_description),
            new ObdAbsoluteLoadValueCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_44_fuel_air_commanded_equivalence_ratio_title),
            getStringByResId(R.string.pid_44_fuel_air_commanded_equivalence_ratio_description),
            new ObdCommandEquivalenceRatioCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_45_relative_throttle_position_title),
            getStringByResId(R.string.pid_45_relative_throttle_position_description),
            new ObdRelativeThrottlePositionCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_46_ambient_air_temperature_title),
            getStringByResId(R.string.pid_46_ambient_air_temperature_description),
            new ObdTemperatureCommand(0x46), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_47_absolute_throttle_position_b_title),
            getStringByResId(R.string.pid_47_absolute_throttle_position_b_description),
            new ObdPositionCommand(0x47), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_48_absolute_throttle_position_c_title),
            getStringByResId(R.string.pid_48_absolute_throttle_position_c_description),
            new ObdPositionCommand(0x48), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_49_accelerator_pedal_position_d_title),
            getStringByResId(R.string.pid_49_accelerator_pedal_position_d_description),
            new ObdPositionCommand(0x49), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_4a_accelerator_pedal_position_e_title),
            getStringByResId(R.string.pid_4a_accelerator_pedal_position_e_description),
            new ObdPositionCommand(0x4a), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_4b_accelerator_pedal_position_f_title),
            getStringByResId(R.string.pid_4b_accelerator_pedal_position_f_description),
            new ObdPositionCommand(0x4b), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_4c_commanded_throttle_actuator_control_title),
            getStringByResId(R.string.pid_4c_commanded_throttle_actuator_control_description),
            new ObdPositionCommand(0x4c), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_4d_time_run_with_mil_on_title),
            getStringByResId(R.string.pid_4d_time_run_with_mil_on_description),
            new ObdTimeRunInMinutesCommand(0x4d), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_4e_engine_run_time_since_dtc_cleared_title),
            getStringByResId(R.string.pid_4e_engine_run_time_since_dtc_cleared_description),
            new ObdTimeRunInMinutesCommand(0x4e), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_4f_max_values_title),
            getStringByResId(R.string.pid_4f_max_values_description),
            new ObdMaxValuesErOsvOscImapCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_50_max_value_air_flow_rate_title),
            getStringByResId(R.string.pid_50_max_value_air_flow_rate_description),
            new ObdMaxValuesAirFlowRateCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_51_type_of_fuel_title),
            getStringByResId(R.string.pid_51_type_of_fuel_description),
            new ObdFuelTypeCommand(), 4),
        new ObdParameter<>(getStringByResId(R.string.pid_52_alcohol_fuel_pct_title),
            getStringByResId(R.string.pid_52_alcohol_fuel_pct_description),
            new ObdEthanolFuelPercentCommand(), 4),
        new ObdParameter<>(getStringByResId(R.string.pid_53_abs_evap_system_vapour_pressure_title),
            getStringByResId(R.string.pid_53_abs_evap_system_vapour_pressure_description),
            new ObdAbsEvapSystemVaporPressureCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_54_evap_system_vapour_pressure_title),
            getStringByResId(R.string.pid_54_evap_system_vapour_pressure_description),
            new ObdEvapSystemVaporPressure2Command(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_55_short_term_sec_o2_sensor_fuel_trim_1_3_title),
            getStringByResId(R.string.pid_55_short_term_sec_o2_sensor_fuel_trim_1_3_description),
            new ObdSecondaryOxySensorCommand(0x55), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_56_long_term_sec_o2_sensor_fuel_trim_1_3_title),
            getStringByResId(R.string.pid_56_long_term_sec_o2_sensor_fuel_trim_1_3_description),
            new ObdSecondaryOxySensorCommand(0x56), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_57_short_term_sec_o2_sensor_fuel_trim_2_4_title),
            getStringByResId(R.string.pid_57_short_term_sec_o2_sensor_fuel_trim_2_4_description),
            new ObdSecondaryOxySensorCommand(0x57), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_58_long_term_sec_o2_sensor_fuel_trim_2_4_title),
            getStringByResId(R.string.pid_58_long_term_sec_o2_sensor_fuel_trim_2_4_description),
            new ObdSecondaryOxySensorCommand(0x58), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_59_absolute_fuel_rail_pressure_title),
            getStringByResId(R.string.pid_59_absolute_fuel_rail_pressure_description),
            new ObdAbsFuelRailPressureCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_5a_relative_accelerator_pedal_pos_title),
            getStringByResId(R.string.pid_5a_relative_accelerator_pedal_pos_description),
            new ObdRelativeAccelPedalPosCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_5b_hybrid_batt_rem_life_title),
            getStringByResId(R.string.pid_5b_hybrid_batt_rem_life_description),
            new ObdHybridBatteryPackRemLifeCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_5c_engine_oil_temperature_title),
            getStringByResId(R.string.pid_5c_engine_oil_temperature_description),
            new ObdTemperatureCommand(0x5c), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_5d_fuel_injection_timing_title),
            getStringByResId(R.string.pid_5d_fuel_injection_timing_description),
            new ObdFuelInjectionTimingCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_5e_engine_fuel_rate_title),
            getStringByResId(R.string.pid_5e_engine_fuel_rate_description),
            new ObdEngineFuelRateCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_5f_emission_requirements_title),
            getStringByResId(R.string.pid_5f_emission_requirements_description),
            new ObdBitwiseEncodedCommand(0x5f, 0x02), 4),

        new ObdParameter<>(getStringByResId(R.string.pid_60_pid_supported_title),
            getStringByResId(R.string.pid_60_pid_supported_description),
            new ObdBitCountEncodedCommand(0x60, 0x08), 4),
        new ObdParameter<>(getStringByResId(R.string.pid_61_demands_engine_torque_title),
            getStringByResId(R.string.pid_61_demands_engine_torque_description),
            new ObdDriversDemandEngineTorqueCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_62_actual_engine_torque_title),
            getStringByResId(R.string.pid_62_actual_engine_torque_description),
            new ObdActualEngineTorqueCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_63_reference_engine_torque_title),
            getStringByResId(R.string.pid_63_reference_engine_torque_description),
            new ObdEngineReferenceTorqueCommand(), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_64_engine_torque_data_title),
            getStringByResId(R.string.pid_64_engine_torque_data_description),
            new ObdRawDataCommand(0x64), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_65_auxiliary_i_o_title),
            getStringByResId(R.string.pid_65_auxiliary_i_o_description),
            new ObdRawDataCommand(0x65), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_66_mass_air_flow_data_title),
            getStringByResId(R.string.pid_66_mass_air_flow_data_description),
            new ObdRawDataCommand(0x66), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_67_engine_coolant_temperature_data_title),
            getStringByResId(R.string.pid_67_engine_coolant_temperature_data_description),
            new ObdRawDataCommand(0x67), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_68_intake_air_temperature_data_title),
            getStringByResId(R.string.pid_68_intake_air_temperature_data_description),
            new ObdRawDataCommand(0x68), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_69_commanded_egr_data_title),
            getStringByResId(R.string.pid_69_commanded_egr_data_description),
            new ObdRawDataCommand(0x69), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_6a_commanded_diesel_iaf_data_title),
            getStringByResId(R.string.pid_6a_commanded_diesel_iaf_data_description),
            new ObdRawDataCommand(0x6a), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_6b_egr_sensor_data_title),
            getStringByResId(R.string.pid_6b_egr_sensor_data_description),
            new ObdRawDataCommand(0x6b), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_6c_cmd_throttle_actuator_data_title),
            getStringByResId(R.string.pid_6c_cmd_throttle_actuator_data_description),
            new ObdRawDataCommand(0x6c), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_6d_fuel_pressure_data_title),
            getStringByResId(R.string.pid_6d_fuel_pressure_data_description),
            new ObdRawDataCommand(0x6d), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_6e_injection_pressure_data_title),
            getStringByResId(R.string.pid_6e_injection_pressure_data_description),
            new ObdRawDataCommand(0x6e), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_6f_turbocharger_compressor_inlet_press_data_title),
            getStringByResId(R.string.pid_6f_turbocharger_compressor_inlet_press_data_description),
            new ObdRawDataCommand(0x6f), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_70_boost_pressure_control_data_title),
            getStringByResId(R.string.pid_70_boost_pressure_control_data_description),
            new ObdRawDataCommand(0x70), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_71_variable_geometry_turbo_control_title),
            getStringByResId(R.string.pid_71_variable_geometry_turbo_control_description),
            new ObdRawDataCommand(0x71), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_72_wastegate_control_title),
            getStringByResId(R.string.pid_72_wastegate_control_description),
            new ObdRawDataCommand(0x72), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_73_exhaust_pressure_control_title),
            getStringByResId(R.string.pid_73_exhaust_pressure_control_description),
            new ObdRawDataCommand(0x73), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_74_turbocharger_rpm_control_title),
            getStringByResId(R.string.pid_74_turbocharger_rpm_control_description),
            new ObdRawDataCommand(0x74), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_75_turbocharger_a_temperature_control_title),
            getStringByResId(R.string.pid_75_turbocharger_a_temperature_control_description),
            new ObdRawDataCommand(0x75), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_76_turbocharger_b_temperature_control_title),
            getStringByResId(R.string.pid_76_turbocharger_b_temperature_control_description),
            new ObdRawDataCommand(0x76), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_77_charge_air_cooler_temperature_control_title),
            getStringByResId(R.string.pid_77_charge_air_cooler_temperature_control_description),
            new ObdRawDataCommand(0x77), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_78_exhaust_gas_temperature_b1_control_title),
            getStringByResId(R.string.pid_78_exhaust_gas_temperature_b1_control_description),
            new ObdRawDataCommand(0x78), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_79_exhaust_gas_temperature_b2_control_title),
            getStringByResId(R.string.pid_79_exhaust_gas_temperature_b2_control_description),
            new ObdRawDataCommand(0x79), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_7a_diesel_particulate_filter_bank1_control_title),
            getStringByResId(R.string.pid_7a_diesel_particulate_filter_bank1_control_description),
            new ObdRawDataCommand(0x7a), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_7b_diesel_particulate_filter_bank2_control_title),
            getStringByResId(R.string.pid_7b_diesel_particulate_filter_bank2_control_description),
            new ObdRawDataCommand(0x7b), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_7c_diesel_particulate_filter_temperature_system_title),
            getStringByResId(R.string.pid_7c_diesel_particulate_filter_temperature_system_description),
            new ObdRawDataCommand(0x7c), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_7d_nox_nte_status_title),
            getStringByResId(R.string.pid_7d_nox_nte_status_description),
            new ObdRawDataCommand(0x7d), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_7e_pm_nte_status_title),
            getStringByResId(R.string.pid_7e_pm_nte_status_description),
            new ObdRawDataCommand(0x7e), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_7f_engine_run_time_control_title),
            getStringByResId(R.string.pid_7f_engine_run_time_control_description),
            new ObdRawDataCommand(0x7f), 2),

        new ObdParameter<>(getStringByResId(R.string.pid_80_pid_supported_title),
            getStringByResId(R.string.pid_80_pid_supported_description),
            new ObdBitCountEncodedCommand(0x80, 0x08), 4),
        new ObdParameter<>(getStringByResId(R.string.pid_81_engine_run_time_aecd1_control_title),
            getStringByResId(R.string.pid_81_engine_run_time_aecd1_control_description),
            new ObdRawDataCommand(0x81), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_82_engine_run_time_aecd2_control_title),
            getStringByResId(R.string.pid_82_engine_run_time_aecd2_control_description),
            new ObdRawDataCommand(0x82), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_83_nox_sensor_system_title),
            getStringByResId(R.string.pid_83_nox_sensor_system_description),
            new ObdRawDataCommand(0x83), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_84_manifold_surface_temperature_title),
            getStringByResId(R.string.pid_84_manifold_surface_temperature_description),
            new ObdRawDataCommand(0x84), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_85_nox_reagent_system_title),
            getStringByResId(R.string.pid_85_nox_reagent_system_description),
            new ObdRawDataCommand(0x85), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_86_particulate_matter_sensor_title),
            getStringByResId(R.string.pid_86_particulate_matter_sensor_description),
            new ObdRawDataCommand(0x86), 2),
        new ObdParameter<>(getStringByResId(R.string.pid_87_intake_manifold_absolute_pressure_title),
            getStringByResId(R.string.pid_87_intake_manifold_absolute_pressure_description),
            new ObdRawDataCommand(0x87), 2),

        new ObdParameter<>(getStringByResId(R.string.pid_a0_pid_supported_title),
            getStringByResId(R.string.pid_a0_pid_supported_description),
            new ObdBitCountEncodedCommand(0xa0, 0x08), 4),

        new ObdParameter<>(getStringByResId(R.string.pid_c0_pid_supported_title),
            getStringByResId(R.string.pid_c0_pid_supported_description),
            new ObdBitCountEncodedCommand(0xc0, 0x08), 4),
        new ObdParameter<>("Drive condition ID", "Drive condition ID",
            new ObdRawDataCommand(0xc3), 2),
        new ObdParameter<>("Engine i/s request", "Engine idle/stop request",
            new ObdRawDataCommand(0xc4), 2),
    };

    /* Private constructor, singleton */
    private ParamCollector() {
        // Java runs all field initializers, including those that build mParameters and ITEMS,
        // before this constructor body. initialize() therefore sees both fully built. Because the
        // constructor is private, get() is the only path that reaches this.
        initialize();
    }

    /**
     * Returns the shared instance and creates it on the first call. Every later call returns that
     * same object, whose ids were assigned and whose map was filled when it was built. Callers can
     * therefore hold ids or tags between calls and resolve them against the same entries.
     */
    public static ParamCollector get() {
        // Lazy check: nothing is done until a caller first needs the catalogue, including the many
        // resource string lookups in ITEMS.
        if (sParamCollector == null) {
            // If the constructor throws, this assignment is skipped and the static field stays
            // null.
            sParamCollector = new ParamCollector();
        }

        // Non-null whenever execution reaches here, because a throwing constructor leaves the
        // method before this point.
        return sParamCollector;
    }

    /**
     * Walks ITEMS in order, stamps each entry with its position as its id, and registers it in
     * mParameters under its tag. It runs once per constructed instance, from the constructor only.
     * On a repeated tag it throws before the later entry is put, so the map never re-points a tag
     * to a newer entry. Because the exception escapes the constructor, no instance is published.
     * Suppose the 0x05 and 0x0f temperature entries reported the same tag. The 0x0f entry would
     * get its id set, and then the exception would name its title.
     */
    private void initialize() {
        // The counter starts at 0 so that each id equals the entry's array index. getParameterById
        // relies on this when it reads ITEMS[id] directly instead of searching.
        int id = 0;
        // The enhanced for loop visits indexes from 0 upward, which keeps the counter and the
        // index in step on every iteration.
        for (ObdParameter item : ITEMS) {
            // Post-increment gives the entry the current value and then advances the counter. The
            // first entry gets 0, and the entry at index k gets k. The id is set before the
            // duplicate check, so even the rejected entry has one.
            item.setId(id++);
            // LongSparseArray.get returns null when the key is absent. A non-null result means an
            // earlier entry in ITEMS already claimed this tag.
            if (mParameters.get(item.getTag()) != null) {
                // This unchecked exception propagates out of the constructor and out of get(). A
                // repeated tag therefore stops construction instead of letting put replace the
                // earlier mapping without notice. The message carries the later entry's title,
                // which for resource-based entries is the string resolved at construction.
                throw new RuntimeException("Duplicate detected: " + item.getTitle());
            }
            // Reached only for a tag not seen before. Each key maps to exactly one entry, and this
            // put never overwrites an existing mapping.
            mParameters.put(item.getTag(), item);
        }
    }

    /**
     * Looks up an entry by the key its getTag() returned during initialize(). It returns null when
     * no entry registered that key, so callers must handle null for any value outside the table.
     * The argument is a tag, not an id; passing an id finds nothing unless it happens to equal
     * some entry's tag.
     */
    public ObdParameter getParameterByTag(long pid) {
        // A binary search over the sparse array's sorted keys. It does not modify the map.
        return mParameters.get(pid);
    }

    /**
     * Looks up an entry by the sequential id assigned in initialize(), which equals its array
     * index. The input is range-checked first, so out-of-range values return null instead of
     * throwing. Id -1 gives null, id 0 gives the module voltage entry, and id ITEMS.length gives
     * null.
     */
    public ObdParameter getParameterById(long id) {
        // The bounds test runs before the narrowing cast. By the time id reaches (int) it lies in
        // 0 to ITEMS.length - 1, so no high bits are dropped. An id such as 4294967296 (2^32)
        // fails the test and yields null instead of truncating to index 0.
        return (id >= 0 && id < ITEMS.length) ? ITEMS[(int) id] : null;
    }

    /**
     * Returns the backing array itself, in id order, so the element at index i has id i. Writing
     * an element into it would change what getParameterById returns. It would not change the map
     * behind getParameterByTag, which initialize() filled once.
     */
    public ObdParameter[] getItems() {
        return ITEMS;
    }

    /*
    * Get PID title or description from resource file
    */
    private static String getStringByResId(int resId) {
        // Resolves the string through the application Context, using the resources and
        // configuration in effect at the moment of the call. The String is what each entry
        // receives, so a later configuration change does not alter text already built into ITEMS.
        // It reads no instance state, so calling it from ITEMS' initializers, before the
        // constructor body has run, depends on nothing in this object.
        return App.getContext().getString(resId);
    }
}
