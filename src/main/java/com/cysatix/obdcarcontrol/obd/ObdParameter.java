/*
 * Each instance ties one ELM command to a title, a summary and the readings that command returns,
 * kept per ECU number. The command calls back into the listener methods here, and each good
 * reading is stored under its ECU number; when the polling task finishes, every registered
 * listener is told to refresh the value. Holders take and release references: the first reference
 * starts the task if the present state is ON, and releasing the last one stops it. A single static
 * read-write lock guards the reference counts and bound objects of all instances. A fixed
 * catalogue is built when the class loads, and a factory builds fresh instances by PID.
 */
package com.cysatix.obdcarcontrol.obd;

import android.util.LongSparseArray;

import com.cysatix.obdcarcontrol.RealTimeDataDefaultContentFragment;
import com.cysatix.obdcarcontrol.tools.Logger;

import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * T is the type of the object a view binds to this parameter, and the class is the default for the
 * fragment class. Reads of the values and present state are not locked, while reference counts and
 * the bound object are.
 */
public class ObdParameter<T> implements ElmCommand.OnDataUpdateListener {

    /**
     * The error code mirrors the command state on each update: no error gives OK, no data gives
     * NO_DATA, and anything else gives UNKNOWN_ERROR.
     */
    private static final int ERR_CODE_OK = 0;
    private static final int ERR_CODE_UNKNOWN_ERROR = 0x01;
    private static final int ERR_CODE_NO_DATA = 0x02;

    private static final LongSparseArray<ObdParameter> _mParameters = new LongSparseArray<>();

    // this create whole list
    private static final ObdParameter[] _ITEMS = new ObdParameter[] {
            new ObdParameter<>("Module voltage", "ELM327 input voltage", new AtModuleVoltageCommand(), 2),
            new ObdParameter<>("Pid list 1", "List Of PIDs supported (1 to 32)", new ObdBitwiseEncodedCommand(0x00, 8), 4),
            new ObdParameter<>("Monitor status", "Monitor status since DTCs cleared", new ObdBitwiseEncodedCommand(0x01, 8), 2),
            new ObdParameter<>("Fault code", "Fault code of \"freeze frame\" data", new ObdBitwiseEncodedCommand(0x02, 4), 2),
            new ObdParameter<>("Fuel system", "Fuel system status", new Obd_0x03_FuelSystemStatus(), 2),
            new ObdParameter<>("Engine load", "Calculated engine load value", new ObdEngineLoadCommand(), 2),
            new ObdParameter<>("Coolant temperature", "Engine coolant temperature", new ObdTemperatureCommand(0x05), 2),
            new ObdParameter<>("Short trim bank 1", "Short fuel trim bank 1", new ObdFuelTrimCommand(0x06), 2),
            new ObdParameter<>("Long trim bank 1", "Long fuel trim bank 1", new ObdFuelTrimCommand(0x07), 2),
            new ObdParameter<>("Short trim bank 2", "Short fuel trim bank 2", new ObdFuelTrimCommand(0x08), 2),
            new ObdParameter<>("Long trim bank 2", "Long fuel trim bank 2", new ObdFuelTrimCommand(0x09), 2),
            new ObdParameter<>("Fuel pressure", "Fuel pressure", new ObdFuelPressureCommand(), 2),
            new ObdParameter<>("Intake pressure", "Intake manifold absolute pressure", new ObdIntakeMafPressureCommand(), 2),
            new ObdParameter<>("Engine speed", "Engine rotor speed in rpm", new ObdEngineSpeedCommand(), 2),
            new ObdParameter<>("Vehicle speed", "Vehicle speed in kph", new ObdVehicleSpeedCommand(), 2),
            new ObdParameter<>("Timing advance", "Timing advance on cylinder 1 in degrees", new ObdTimingAdvanceCommand(), 2),
            new ObdParameter<>("Air temperature", "Intake air temperature", new ObdTemperatureCommand(0x0f), 2),
            new ObdParameter<>("Maf", "Measured airflow rate", new ObdMafCommand(), 2),
            new ObdParameter<>("Throttle pos.", "Throttle position in percent", new ObdThrottlePositionCommand(), 2),
            new ObdParameter<>("Intake status", "Secondary intake circuit status", new ObdBitwiseEncodedCommand(0x12, 2), 2),
            new ObdParameter<>("Oxy sens present", "Oxygen sensor present", new ObdBitwiseEncodedCommand(0x13, 2), 4),
            new ObdParameter<>("Oxy sens 1-1", "Oxygen sensor bank 1 sensor 1", new ObdOxygenSensorVoltageCommand(0x14), 2),
            new ObdParameter<>("Oxy sens 1-2", "Oxygen sensor bank 1 sensor 2", new ObdOxygenSensorVoltageCommand(0x15), 2),
            new ObdParameter<>("Oxy sens 1-3", "Oxygen sensor bank 1 sensor 3", new ObdOxygenSensorVoltageCommand(0x16), 2),
            new ObdParameter<>("Oxy sens 1-4", "Oxygen sensor bank 1 sensor 4", new ObdOxygenSensorVoltageCommand(0x17), 2),
            new ObdParameter<>("Oxy sens 2-1", "Oxygen sensor bank 2 sensor 1", new ObdOxygenSensorVoltageCommand(0x18), 2),
            new ObdParameter<>("Oxy sens 2-2", "Oxygen sensor bank 2 sensor 2", new ObdOxygenSensorVoltageCommand(0x19), 2),
            new ObdParameter<>("Oxy sens 2-3", "Oxygen sensor bank 2 sensor 3", new ObdOxygenSensorVoltageCommand(0x1a), 2),
            new ObdParameter<>("Oxy sens 2-4", "Oxygen sensor bank 2 sensor 4", new ObdOxygenSensorVoltageCommand(0x1b), 2),
            new ObdParameter<>("Obd standards", "OBD standards this vehicle conforms to", new ObdBitwiseEncodedCommand(0x1C, 2), 2),
            new ObdParameter<>("Oxy sens present", "Oxygen sensor present", new ObdBitwiseEncodedCommand(0x1d, 2), 4),
            new ObdParameter<>("Aux. input status", "Auxiliary input status", new ObdBitwiseEncodedCommand(0x1e, 2), 2),
            new ObdParameter<>("Run time", "Run time since engine start", new ObdRunTimeCommand(), 2),
            new ObdParameter<>("Pid list 2", "List Of PIDs supported (33 to 64)", new ObdBitwiseEncodedCommand(0x20, 8), 4),
            new ObdParameter<>("MIL distance", "Distance travelled with malfunction", new ObdMilDistanceCommand(), 2),
            new ObdParameter<>("Fuel Rail Pressure MV", "Fuel Rail Pressure relative to manifold vacuum", new ObdFuelRailPressManifoldVacuum(), 2),
            new ObdParameter<>("Fuel Rail Pressure DI", "Fuel Rail Pressure direct inject", new ObdFuelRailPressDirectInject(), 2),
            new ObdParameter<>("O2 S1 WR Lambda", "O2 S1 lambda, voltage", new ObdO2WRLambdaVCommand(0x24), 2),
            new ObdParameter<>("O2 S2 WR Lambda", "O2 S2 lambda, voltage", new ObdO2WRLambdaVCommand(0x25), 2),
            new ObdParameter<>("O2 S3 WR Lambda", "O2 S3 lambda, voltage", new ObdO2WRLambdaVCommand(0x26), 2),
            new ObdParameter<>("O2 S4 WR Lambda", "O2 S4 lambda, voltage", new ObdO2WRLambdaVCommand(0x27), 2),
            new ObdParameter<>("O2 S5 WR Lambda", "O2 S5 lambda, voltage", new ObdO2WRLambdaVCommand(0x28), 2),
            new ObdParameter<>("O2 S6 WR Lambda", "O2 S6 lambda, voltage", new ObdO2WRLambdaVCommand(0x29), 2),
            new ObdParameter<>("O2 S7 WR Lambda", "O2 S7 lambda, voltage", new ObdO2WRLambdaVCommand(0x2a), 2),
            new ObdParameter<>("O2 S8 WR Lambda", "O2 S8 lambda, voltage", new ObdO2WRLambdaVCommand(0x2b), 2),
            new ObdParameter<>("Commanded EGR", "Percentage EGR position", new ObdCommandedEgrCommand(), 2),
            new ObdParameter<>("EGR error", "EGR error", new ObdEgrErrorCommand(), 2),
            new ObdParameter<>("Commanded evap. purge", "Commanded evaporative purge", new ObdCommandedEvaporativePurgeCommand(), 2),
            new ObdParameter<>("Fuel level", "Fuel level", new ObdFuelLevelInputCommand(), 2),
            new ObdParameter<>("Warm-ups count", "Number of warm-ups since codes cleared", new ObdWarmUpsCountCommand(), 2),
            new ObdParameter<>("Obd distance traveled", "Obd distance traveled since codes cleared", new ObdDistanceTraveledCommand(), 2),
            new ObdParameter<>("Evap. system vapor pressure", "Evaporator system vapor pressure", new ObdEvapSystemVaporPressureCommand(), 2),
            new ObdParameter<>("Barometric pressure", "Barometric pressure", new ObdBarometricPressureCommand(), 2),
            new ObdParameter<>("O2 S1 WR Lambda", "O2 S1 lambda, current", new ObdO2WRLambdaCCommand(0x34), 2),
            new ObdParameter<>("O2 S2 WR Lambda", "O2 S2 lambda, current", new ObdO2WRLambdaCCommand(0x35), 2),
            new ObdParameter<>("O2 S3 WR Lambda", "O2 S3 lambda, current", new ObdO2WRLambdaCCommand(0x36), 2),
            new ObdParameter<>("O2 S4 WR Lambda", "O2 S4 lambda, current", new ObdO2WRLambdaCCommand(0x37), 2),
            new ObdParameter<>("O2 S5 WR Lambda", "O2 S5 lambda, current", new ObdO2WRLambdaCCommand(0x38), 2),
            new ObdParameter<>("O2 S6 WR Lambda", "O2 S6 lambda, current", new ObdO2WRLambdaCCommand(0x39), 2),
            new ObdParameter<>("O2 S7 WR Lambda", "O2 S7 lambda, current", new ObdO2WRLambdaCCommand(0x3a), 2),
            new ObdParameter<>("O2 S8 WR Lambda", "O2 S8 lambda, current", new ObdO2WRLambdaCCommand(0x3b), 2),
            new ObdParameter<>("Cat temperature b1s1", "Catalyst temperature bank 1 sensor 1", new ObdCatalystTemperatureCommand(0x3c), 2),
            new ObdParameter<>("Cat temperature b2s1", "Catalyst temperature bank 2 sensor 1", new ObdCatalystTemperatureCommand(0x3d), 2),
            new ObdParameter<>("Cat temperature b1s2", "Catalyst temperature bank 1 sensor 2", new ObdCatalystTemperatureCommand(0x3e), 2),
            new ObdParameter<>("Cat temperature b2s2", "Catalyst temperature bank 2 sensor 2", new ObdCatalystTemperatureCommand(0x3f), 2),
            new ObdParameter<>("Pid list 3", "List Of PIDs supported (65 to 96)", new ObdBitwiseEncodedCommand(0x40, 8), 4),
            new ObdParameter<>("Monitor status", "Monitor status this drive cycle", new ObdBitwiseEncodedCommand(0x41, 8), 2),
            new ObdParameter<>("ECU voltage", "Control module voltage", new ObdControlModuleVoltageCommand(), 2),
            new ObdParameter<>("Absolute load value", "Absolute load value", new ObdAbsoluteLoadValueCommand(), 2),
            new ObdParameter<>("Command ratio", "Command equivalence ratio", new ObdCommandEquivalenceRatioCommand(), 2),
            new ObdParameter<>("Throttle position", "Relative throttle position", new ObdRelativeThrottlePositionCommand(), 2),
            new ObdParameter<>("Air temperature", "Ambient air temperature", new ObdTemperatureCommand(0x46), 2),
            new ObdParameter<>("Abs throttle position B", "Absolute throttle position B", new ObdPositionCommand(0x47), 2),
            new ObdParameter<>("Abs throttle position C", "Absolute throttle position C", new ObdPositionCommand(0x48), 2),
            new ObdParameter<>("APPS D", "Accelerator pedal position sensor D", new ObdPositionCommand(0x49), 2),
            new ObdParameter<>("APPS E", "Accelerator pedal position sensor E", new ObdPositionCommand(0x4a), 2),
            new ObdParameter<>("APPS F", "Accelerator pedal position sensor F", new ObdPositionCommand(0x4b), 2),
            new ObdParameter<>("Throttle actuator", "Commanded throttle actuator", new ObdPositionCommand(0x4c), 2),
            new ObdParameter<>("Time run", "Time run with MIL on", new ObdTimeRunInMinutesCommand(0x4d), 2),
            new ObdParameter<>("Time since errors cleared", "Time since trouble codes cleared", new ObdTimeRunInMinutesCommand(0x4e), 2),
            new ObdParameter<>("Maximum values", "Maximum value for eq.ratio, oxy sens v...", new ObdMaxValuesErOsvOscImapCommand(), 2),
            new ObdParameter<>("Maximum value air flow rate", "Maximum value for air flow rate", new ObdMaxValuesAirFlowRateCommand(), 2),
            new ObdParameter<>("Fuel type", "Fuel type code", new ObdFuelTypeCommand(), 4),
            new ObdParameter<>("Ethanol fuel", "Ethanol fuel percent", new ObdEthanolFuelPercentCommand(), 4),
            new ObdParameter<>("Abs system vapor press.", "Absolute evaporative system vapor pressure", new ObdAbsEvapSystemVaporPressureCommand(), 2),
            new ObdParameter<>("Evap system vapor press.", "Evaporative system vapor pressure", new ObdEvapSystemVaporPressure2Command(), 2),
            new ObdParameter<>("Short second oxy sens b1,3", "Short term second oxy sens trim banks 1,3", new ObdSecondaryOxySensorCommand(0x55), 2),
            new ObdParameter<>("Long second oxy sens b1,3", "Long term second oxy sens trim banks 1,3", new ObdSecondaryOxySensorCommand(0x56), 2),
            new ObdParameter<>("Short second oxy sens b2,4", "Short term second oxy sens trim banks 2,4", new ObdSecondaryOxySensorCommand(0x57), 2),
            new ObdParameter<>("Long second oxy sens b2,4", "Long term second oxy sens trim banks 2,4", new ObdSecondaryOxySensorCommand(0x58), 2),
            new ObdParameter<>("Abs fuel rail press", "Absolute fuel rail pressure", new ObdAbsFuelRailPressureCommand(), 2),
            new ObdParameter<>("Relative accel pedal pos", "Relative accelerator pedal position", new ObdRelativeAccelPedalPosCommand(), 2),
            new ObdParameter<>("Battery remaining life", "Hybrid battery pack remaining life", new ObdHybridBatteryPackRemLifeCommand(), 2),
            new ObdParameter<>("Oil temperature", "Engine oil temperature", new ObdTemperatureCommand(0x5c), 2),
            new ObdParameter<>("Fuel injection timing", "Fuel injection timing", new ObdFuelInjectionTimingCommand(), 2),
            new ObdParameter<>("Engine fuel rate", "Engine fuel rate", new ObdEngineFuelRateCommand(), 2),
            new ObdParameter<>("Emission requirements", "Emission requirements", new ObdBitwiseEncodedCommand(0x5f, 2), 4),
            new ObdParameter<>("Pid list 4", "List Of PIDs supported (97 to 128)", new ObdBitwiseEncodedCommand(0x60, 8), 4),
            new ObdParameter<>("Demand engine torque", "Driver's demand engine - percent torque", new ObdDriversDemandEngineTorqueCommand(), 2),
            new ObdParameter<>("Actual engine torque", "Actual engine - percent torque", new ObdActualEngineTorqueCommand(), 2),
            new ObdParameter<>("Engine reference torque", "Engine reference torque", new ObdEngineReferenceTorqueCommand(), 2),
            new ObdParameter<>("Engine torque data", "Engine percent torque data", new ObdRawDataCommand(0x64), 2),
            new ObdParameter<>("Aux in/out sup", "Aux in/out supported", new ObdRawDataCommand(0x65), 2),
            new ObdParameter<>("Mass air flow sens", "Mass air flow sensor", new ObdRawDataCommand(0x66), 2),
            new ObdParameter<>("Coolant temperature", "Engine coolant temperature", new ObdRawDataCommand(0x67), 2),
            new ObdParameter<>("Intake air temperature", "Intake air temperature sensor", new ObdRawDataCommand(0x68), 2),
            new ObdParameter<>("Commanded EGR", "Commanded EGR and EGR error", new ObdRawDataCommand(0x69), 2),
            new ObdParameter<>("Commanded Diesel intake", "Commanded Diesel intake flow control", new ObdRawDataCommand(0x6a), 2),
            new ObdParameter<>("Exhaust gas temperature", "Exhaust gas recirculation temperature", new ObdRawDataCommand(0x6b), 2),
            new ObdParameter<>("Exhaust gas temperature", "Exhaust gas recirculation temperature", new ObdRawDataCommand(0x6b), 2),
            new ObdParameter<>("Cmd throttle actuator", "Commanded throttle actuator control", new ObdRawDataCommand(0x6c), 2),
            new ObdParameter<>("Fuel pressure control", "Fuel pressure control system", new ObdRawDataCommand(0x6d), 2),
            new ObdParameter<>("Injection pressure control", "Injection pressure control system", new ObdRawDataCommand(0x6e), 2),
            new ObdParameter<>("Compressor inlet pressure", "Turbocharger compressor inlet pressure", new ObdRawDataCommand(0x6f), 2),
            new ObdParameter<>("Boost pressure control", "Boost pressure control", new ObdRawDataCommand(0x70), 2),
            new ObdParameter<>("VGT control", "Variable Geometry turbo control", new ObdRawDataCommand(0x71), 2),
            new ObdParameter<>("Wastegate control", "Wastegate control", new ObdRawDataCommand(0x72), 2),
            new ObdParameter<>("Exhaust pressure", "Exhaust pressure", new ObdRawDataCommand(0x73), 2),
            new ObdParameter<>("Turbocharger RPM", "Turbocharger RPM", new ObdRawDataCommand(0x74), 2),
            new ObdParameter<>("Turbocharger temperature 1", "Turbocharger temperature 1", new ObdRawDataCommand(0x75), 2),
            new ObdParameter<>("Turbocharger temperature 2", "Turbocharger temperature 2", new ObdRawDataCommand(0x76), 2),
            new ObdParameter<>("Charge air temperature", "Charge air cooler temperature", new ObdRawDataCommand(0x77), 2),
            new ObdParameter<>("EGT bank 1", "Exhaust gas temperature bank 1", new ObdRawDataCommand(0x78), 2),
            new ObdParameter<>("EGT bank 2", "Exhaust gas temperature bank 2", new ObdRawDataCommand(0x79), 2),
            new ObdParameter<>("DPF 1", "Diesel particulate filter 1", new ObdRawDataCommand(0x7a), 2),
            new ObdParameter<>("DPF 2", "Diesel particulate filter 2", new ObdRawDataCommand(0x7b), 2),
            new ObdParameter<>("DPF temperature", "Diesel particulate filter temperature", new ObdRawDataCommand(0x7c), 2),
            new ObdParameter<>("NOx NTE status", "NOx NTE control area status", new ObdRawDataCommand(0x7d), 2),
            new ObdParameter<>("PM NTE status", "PM NTE control area status", new ObdRawDataCommand(0x7e), 2),
            new ObdParameter<>("Engine run time", "Engine run time", new ObdRawDataCommand(0x7f), 2),
            new ObdParameter<>("Pid list 5", "List Of PIDs supported (129 to 160)", new ObdBitwiseEncodedCommand(0x80, 8), 4),
            new ObdParameter<>("AECD 1", "Engine run time for Auxiliary Emissions Control Device 1", new ObdRawDataCommand(0x81), 2),
            new ObdParameter<>("AECD 2", "Engine run time for Auxiliary Emissions Control Device 2", new ObdRawDataCommand(0x82), 2),
            new ObdParameter<>("NOx sensor", "NOx sensor", new ObdRawDataCommand(0x83), 2),
            new ObdParameter<>("Manifold surf. temperature", "Manifold surface temperature", new ObdRawDataCommand(0x84), 2),
            new ObdParameter<>("NOx reagent system", "NOx reagent system", new ObdRawDataCommand(0x85), 2),
            new ObdParameter<>("PM sensor", "Particulate matter sensor", new ObdRawDataCommand(0x86), 2),
            new ObdParameter<>("Intake manifold abs. press.", "Intake manifold abs. pressure", new ObdRawDataCommand(0x87), 2),
            new ObdParameter<>("Pid list 6", "List Of PIDs supported #6", new ObdBitwiseEncodedCommand(0xa0, 8), 4),
            new ObdParameter<>("Pid list 7", "List Of PIDs supported #7", new ObdBitwiseEncodedCommand(0xc0, 8), 4),
            new ObdParameter<>("Drive condition ID", "Drive condition ID", new ObdRawDataCommand(0xc3), 2),
            new ObdParameter<>("Engine i/s request", "Engine idle/stop request", new ObdRawDataCommand(0xC4), 2),
    };

    /**
     * Update kinds passed to onParameterUpdated. Changing a reference count sends UPDATE_UI_REF
     * with a null parameter, and a finished task sends UPDATE_UI_VALUE with the parameter itself.
     */
    public static final int UPDATE_UI_ALL       = 0;
    public static final int UPDATE_UI_VALUE     = 1;
    public static final int UPDATE_UI_REF       = 2;
    public static final int UPDATE_UI_CHANGE_STATE = 3;

    /**
     * The state starts as UNKNOWN. Execution is started only when the state is exactly
     * PRESENT_STATE_ON, so UNKNOWN and OFF both keep the task from starting.
     */
    public static final int PRESENT_STATE_UNKNOWN = 0;
    public static final int PRESENT_STATE_OFF = 1;
    public static final int PRESENT_STATE_ON =  2;

    //+ Force updating all observers when we need.
    //+ First argument: update type.
    //+ Second argument: the updated parameter (may be null).
    public interface ParameterUpdateListener<VH> {
        /**
         * updateType is one of the UPDATE_UI_ constants. For UPDATE_UI_REF the parameter argument
         * is null, so an implementation cannot tell from it which parameter changed its count.
         */
        void onParameterUpdated(int updateType, ObdParameter<VH> parameter);
        /**
         * Called only when setPresent actually changes the state, never for a repeated value.
         */
        void onParameterPresentChanged(ObdParameter<VH> parameter);
    }

    /**
     * Static, so each listener receives events from every parameter instance. Iteration works on a
     * snapshot, so a listener may add or remove listeners from inside a callback without breaking
     * the loop that is running.
     */
    private static CopyOnWriteArrayList<ParameterUpdateListener> mParameterUpdateListeners = new CopyOnWriteArrayList<>();
    /**
     * One lock shared by all instances. Taking the write lock to bind an object on one parameter
     * therefore also blocks reference changes on every other parameter.
     */
    private static final ReentrantReadWriteLock mRefLock = new ReentrantReadWriteLock();
    /**
     * Always moves in step with an instance's mRefCount inside the same write-locked block, so it
     * stays equal to the sum of all instance counts.
     */
    private static int mTotalRefCount = 0;  // total references at all parameters

    /**
     * Starts at 0, which equals ERR_CODE_OK, so a parameter that has never been updated reports no
     * error.
     */
    private int mErrorCode;
    /**
     * Only stored and returned here. Value formatting reads the unit from each ObdValue instead.
     */
    private int mMeasurementUnit = 0;
    /**
     * Replaced on every data update with the command's error text, whether or not the reading
     * succeeded.
     */
    private String mError = "";
    /**
     * Set to RealTimeDataDefaultContentFragment by the first constructor, and replaced only by the
     * constructor that takes a fragment class.
     */
    private Class<T> mFragment = null;
    /**
     * Read and written only under mRefLock, unlike the other instance fields.
     */
    private T mBindObject = null;

    //+ ECU number whose value is shown, -1 if not chosen yet.
    private int mCurrentViewEcuNumber = -1;
    /**
     * Stays -2 until the first start callback, so callers can tell that no update has begun yet.
     */
    private int mPrevCommandState = -2;
    /**
     * A TreeMap keeps keys sorted, so firstKey() is the lowest ECU number. The getters rely on
     * this when they pick a default ECU.
     */
    private final TreeMap<Integer, ObdValue> mObdValues = new TreeMap<>();  // map of ECU values
    /**
     * Changed only through setPresent, which notifies listeners when the state changes.
     */
    private int mPresentState = PRESENT_STATE_UNKNOWN;
    /**
     * Null until getTask() first runs. After that the same task is reused and has its flags
     * overwritten on each getTask() call.
     */
    private CommandTask mTask = null;
    /**
     * -1 until setId is called. Nothing in this class reads it except getId.
     */
    private int mId = -1;

    /**
     * Holds the EF_ACTIVE bit, which marks that startExecution has run, together with the other
     * task flags. It is the source of the flags copied into the task and is refreshed from the
     * task by getStoredExecutionFlags.
     */
    private int mStoredExecutionFlags = 0;
    /**
     * Changed only under the write lock of mRefLock. The transitions from 0 to 1 and from 1 to 0
     * start and stop the task.
     */
    private int mRefCount = 0;      // reference count being used

    /**
     * Copied once from the command in the constructor, so it never changes afterwards.
     */
    private int mTag;
    private String mTitle;
    private String mSummary;
    /**
     * Kept in the range 0 to 8 by setEcuCount and forwarded to the command as its request line
     * count.
     */
    private int mEcuCount = 0;
    /**
     * The command whose getFormattedValue, getValue and getResultUnit are read when each good
     * reading is stored.
     */
    private ElmCommand mElmCommand;


    /**
     * This builds a new parameter and a new command on every call, so two calls never share state.
     * Ids 0 to 87 equal the PID each case requests, for example 20 gives PID 0x14. Id TAG_AT_MODULE_VOLTAGE
     * gives the module voltage command. Any other id returns null.
     */
    public static ObdParameter createPid(int id) {
        // Each case builds the same title, summary, command and flags as the matching entry of the
        // static catalogue. For example, id 12 gives "Engine speed" with a new
        // ObdEngineSpeedCommand and flags 2.
        switch (id) {
            case 0: return new ObdParameter<>("Pid list 1", "List Of PIDs supported (1 to 32)", new ObdBitwiseEncodedCommand(0x00, 8), 4);
            case 1: return new ObdParameter<>("Monitor status", "Monitor status since DTCs cleared", new ObdBitwiseEncodedCommand(0x01, 8), 2);
            case 2: return new ObdParameter<>("Fault code", "Fault code of \"freeze frame\" data", new ObdBitwiseEncodedCommand(0x02, 4), 2);
            case 3: return new ObdParameter<>("Fuel system", "Fuel system status", new Obd_0x03_FuelSystemStatus(), 2);
            case 4: return new ObdParameter<>("Engine load", "Calculated engine load value", new ObdEngineLoadCommand(), 2);
            case 5: return new ObdParameter<>("Coolant temperature", "Engine coolant temperature", new ObdTemperatureCommand(0x05), 2);
            case 6: return new ObdParameter<>("Short trim bank 1", "Short fuel trim bank 1", new ObdFuelTrimCommand(0x06), 2);
            case 7: return new ObdParameter<>("Long trim bank 1", "Long fuel trim bank 1", new ObdFuelTrimCommand(0x07), 2);
            case 8: return new ObdParameter<>("Short trim bank 2", "Short fuel trim bank 2", new ObdFuelTrimCommand(0x08), 2);
            case 9: return new ObdParameter<>("Long trim bank 2", "Long fuel trim bank 2", new ObdFuelTrimCommand(0x09), 2);
            case 10: return new ObdParameter<>("Fuel pressure", "Fuel pressure", new ObdFuelPressureCommand(), 2);
            case 11: return new ObdParameter<>("Intake pressure", "Intake manifold absolute pressure", new ObdIntakeMafPressureCommand(), 2);
            case 12: return new ObdParameter<>("Engine speed", "Engine rotor speed in rpm", new ObdEngineSpeedCommand(), 2);
            case 13: return new ObdParameter<>("Vehicle speed", "Vehicle speed in kph", new ObdVehicleSpeedCommand(), 2);
            case 14: return new ObdParameter<>("Timing advance", "Timing advance on cylinder 1 in degrees", new ObdTimingAdvanceCommand(), 2);
            case 15: return new ObdParameter<>("Air temperature", "Intake air temperature", new ObdTemperatureCommand(0x0f), 2);
            case 16: return new ObdParameter<>("Maf", "Measured airflow rate", new ObdMafCommand(), 2);
            case 17: return new ObdParameter<>("Throttle pos.", "Throttle position in percent", new ObdThrottlePositionCommand(), 2);
            case 18: return new ObdParameter<>("Intake status", "Secondary intake circuit status", new ObdBitwiseEncodedCommand(0x12, 2), 2);
            case 19: return new ObdParameter<>("Oxy sens present", "Oxygen sensor present", new ObdBitwiseEncodedCommand(0x13, 2), 4);
            case 20: return new ObdParameter<>("Oxy sens 1-1", "Oxygen sensor bank 1 sensor 1", new ObdOxygenSensorVoltageCommand(0x14), 2);
            case 21: return new ObdParameter<>("Oxy sens 1-2", "Oxygen sensor bank 1 sensor 2", new ObdOxygenSensorVoltageCommand(0x15), 2);
            case 22: return new ObdParameter<>("Oxy sens 1-3", "Oxygen sensor bank 1 sensor 3", new ObdOxygenSensorVoltageCommand(0x16), 2);
            case 23: return new ObdParameter<>("Oxy sens 1-4", "Oxygen sensor bank 1 sensor 4", new ObdOxygenSensorVoltageCommand(0x17), 2);
            case 24: return new ObdParameter<>("Oxy sens 2-1", "Oxygen sensor bank 2 sensor 1", new ObdOxygenSensorVoltageCommand(0x18), 2);
            case 25: return new ObdParameter<>("Oxy sens 2-2", "Oxygen sensor bank 2 sensor 2", new ObdOxygenSensorVoltageCommand(0x19), 2);
            case 26: return new ObdParameter<>("Oxy sens 2-3", "Oxygen sensor bank 2 sensor 3", new ObdOxygenSensorVoltageCommand(0x1a), 2);
            case 27: return new ObdParameter<>("Oxy sens 2-4", "Oxygen sensor bank 2 sensor 4", new ObdOxygenSensorVoltageCommand(0x1b), 2);
            case 28: return new ObdParameter<>("Obd standards", "OBD standards this vehicle conforms to", new ObdBitwiseEncodedCommand(0x1C, 2), 2);
            case 29: return new ObdParameter<>("Oxy sens present", "Oxygen sensor present", new ObdBitwiseEncodedCommand(0x1d, 2), 4);
            case 30: return new ObdParameter<>("Aux. input status", "Auxiliary input status", new ObdBitwiseEncodedCommand(0x1e, 2), 2);
            case 31: return new ObdParameter<>("Run time", "Run time since engine start", new ObdRunTimeCommand(), 2);
            case 32: return new ObdParameter<>("Pid list 2", "List Of PIDs supported (33 to 64)", new ObdBitwiseEncodedCommand(0x20, 8), 4);
            case 33: return new ObdParameter<>("MIL distance", "Distance travelled with malfunction", new ObdMilDistanceCommand(), 2);
            case 34: return new ObdParameter<>("Fuel Rail Pressure MV", "Fuel Rail Pressure relative to manifold vacuum", new ObdFuelRailPressManifoldVacuum(), 2);
            case 35: return new ObdParameter<>("Fuel Rail Pressure DI", "Fuel Rail Pressure direct inject", new ObdFuelRailPressDirectInject(), 2);
            case 36: return new ObdParameter<>("O2 S1 WR Lambda", "O2 S1 lambda, voltage", new ObdO2WRLambdaVCommand(0x24), 2);
            case 37: return new ObdParameter<>("O2 S2 WR Lambda", "O2 S2 lambda, voltage", new ObdO2WRLambdaVCommand(0x25), 2);
            case 38: return new ObdParameter<>("O2 S3 WR Lambda", "O2 S3 lambda, voltage", new ObdO2WRLambdaVCommand(0x26), 2);
            case 39: return new ObdParameter<>("O2 S4 WR Lambda", "O2 S4 lambda, voltage", new ObdO2WRLambdaVCommand(0x27), 2);
            case 40: return new ObdParameter<>("O2 S5 WR Lambda", "O2 S5 lambda, voltage", new ObdO2WRLambdaVCommand(0x28), 2);
            case 41: return new ObdParameter<>("O2 S6 WR Lambda", "O2 S6 lambda, voltage", new ObdO2WRLambdaVCommand(0x29), 2);
            case 42: return new ObdParameter<>("O2 S7 WR Lambda", "O2 S7 lambda, voltage", new ObdO2WRLambdaVCommand(0x2a), 2);
            case 43: return new ObdParameter<>("O2 S8 WR Lambda", "O2 S8 lambda, voltage", new ObdO2WRLambdaVCommand(0x2b), 2);
            case 44: return new ObdParameter<>("Commanded EGR", "Percentage EGR position", new ObdCommandedEgrCommand(), 2);
            case 45: return new ObdParameter<>("EGR error", "EGR error", new ObdEgrErrorCommand(), 2);
            case 46: return new ObdParameter<>("Commanded evap. purge", "Commanded evaporative purge", new ObdCommandedEvaporativePurgeCommand(), 2);
            case 47: return new ObdParameter<>("Fuel level", "Fuel level", new ObdFuelLevelInputCommand(), 2);
            case 48: return new ObdParameter<>("Warm-ups count", "Number of warm-ups since codes cleared", new ObdWarmUpsCountCommand(), 2);
            case 49: return new ObdParameter<>("Obd distance traveled", "Obd distance traveled since codes cleared", new ObdDistanceTraveledCommand(), 2);
            case 50: return new ObdParameter<>("Evap. system vapor pressure", "Evaporator system vapor pressure", new ObdEvapSystemVaporPressureCommand(), 2);
            case 51: return new ObdParameter<>("Barometric pressure", "Barometric pressure", new ObdBarometricPressureCommand(), 2);
            case 52: return new ObdParameter<>("O2 S1 WR Lambda", "O2 S1 lambda, current", new ObdO2WRLambdaCCommand(0x34), 2);
            case 53: return new ObdParameter<>("O2 S2 WR Lambda", "O2 S2 lambda, current", new ObdO2WRLambdaCCommand(0x35), 2);
            case 54: return new ObdParameter<>("O2 S3 WR Lambda", "O2 S3 lambda, current", new ObdO2WRLambdaCCommand(0x36), 2);
            case 55: return new ObdParameter<>("O2 S4 WR Lambda", "O2 S4 lambda, current", new ObdO2WRLambdaCCommand(0x37), 2);
            case 56: return new ObdParameter<>("O2 S5 WR Lambda", "O2 S5 lambda, current", new ObdO2WRLambdaCCommand(0x38), 2);
            case 57: return new ObdParameter<>("O2 S6 WR Lambda", "O2 S6 lambda, current", new ObdO2WRLambdaCCommand(0x39), 2);
            case 58: return new ObdParameter<>("O2 S7 WR Lambda", "O2 S7 lambda, current", new ObdO2WRLambdaCCommand(0x3a), 2);
            case 59: return new ObdParameter<>("O2 S8 WR Lambda", "O2 S8 lambda, current", new ObdO2WRLambdaCCommand(0x3b), 2);
            case 60: return new ObdParameter<>("Cat temperature b1s1", "Catalyst temperature bank 1 sensor 1", new ObdCatalystTemperatureCommand(0x3c), 2);
            case 61: return new ObdParameter<>("Cat temperature b2s1", "Catalyst temperature bank 2 sensor 1", new ObdCatalystTemperatureCommand(0x3d), 2);
            case 62: return new ObdParameter<>("Cat temperature b1s2", "Catalyst temperature bank 1 sensor 2", new ObdCatalystTemperatureCommand(0x3e), 2);
            case 63: return new ObdParameter<>("Cat temperature b2s2", "Catalyst temperature bank 2 sensor 2", new ObdCatalystTemperatureCommand(0x3f), 2);
            case 64: return new ObdParameter<>("Pid list 3", "List Of PIDs supported (65 to 96)", new ObdBitwiseEncodedCommand(0x40, 8), 4);
            case 65: return new ObdParameter<>("Monitor status", "Monitor status this drive cycle", new ObdBitwiseEncodedCommand(0x41, 8), 2);
            case 66: return new ObdParameter<>("ECU voltage", "Control module voltage", new ObdControlModuleVoltageCommand(), 2);
            case 67: return new ObdParameter<>("Absolute load value", "Absolute load value", new ObdAbsoluteLoadValueCommand(), 2);
            case 68: return new ObdParameter<>("Command ratio", "Command equivalence ratio", new ObdCommandEquivalenceRatioCommand(), 2);
            case 69: return new ObdParameter<>("Throttle position", "Relative throttle position", new ObdRelativeThrottlePositionCommand(), 2);
            case 70: return new ObdParameter<>("Air temperature", "Ambient air temperature", new ObdTemperatureCommand(0x46), 2);
            case 71: return new ObdParameter<>("Abs throttle position B", "Absolute throttle position B", new ObdPositionCommand(0x47), 2);
            case 72: return new ObdParameter<>("Abs throttle position C", "Absolute throttle position C", new ObdPositionCommand(0x48), 2);
            case 73: return new ObdParameter<>("APPS D", "Accelerator pedal position sensor D", new ObdPositionCommand(0x49), 2);
            case 74: return new ObdParameter<>("APPS E", "Accelerator pedal position sensor E", new ObdPositionCommand(0x4a), 2);
            case 75: return new ObdParameter<>("APPS F", "Accelerator pedal position sensor F", new ObdPositionCommand(0x4b), 2);
            case 76: return new ObdParameter<>("Throttle actuator", "Commanded throttle actuator", new ObdPositionCommand(0x4c), 2);
            case 77: return new ObdParameter<>("Time run", "Time run with MIL on", new ObdTimeRunInMinutesCommand(0x4d), 2);
            case 78: return new ObdParameter<>("Time since errors cleared", "Time since trouble codes cleared", new ObdTimeRunInMinutesCommand(0x4e), 2);
            case 79: return new ObdParameter<>("Maximum values", "Maximum value for eq.ratio, oxy sens v...", new ObdMaxValuesErOsvOscImapCommand(), 2);
            case 80: return new ObdParameter<>("Maximum value air flow rate", "Maximum value for air flow rate", new ObdMaxValuesAirFlowRateCommand(), 2);
            case 81: return new ObdParameter<>("Fuel type", "Fuel type code", new ObdFuelTypeCommand(), 4);
            case 82: return new ObdParameter<>("Ethanol fuel", "Ethanol fuel percent", new ObdEthanolFuelPercentCommand(), 4);
            case 83: return new ObdParameter<>("Abs system vapor press.", "Absolute evaporative system vapor pressure", new ObdAbsEvapSystemVaporPressureCommand(), 2);
            case 84: return new ObdParameter<>("Evap system vapor press.", "Evaporative system vapor pressure", new ObdEvapSystemVaporPressure2Command(), 2);
            case 85: return new ObdParameter<>("Short second oxy sens b1,3", "Short term second oxy sens trim banks 1,3", new ObdSecondaryOxySensorCommand(0x55), 2);
            case 86: return new ObdParameter<>("Long second oxy sens b1,3", "Long term second oxy sens trim banks 1,3", new ObdSecondaryOxySensorCommand(0x56), 2);
            case 87: return new ObdParameter<>("Short second oxy sens b2,4", "Short term second oxy sens trim banks 2,4", new ObdSecondaryOxySensorCommand(0x57), 2);
            // Java requires case labels to be distinct compile-time constants, so this tag cannot
            // equal any of 0 to 87, or the switch would not compile.
            case ElmCommand.TAG_AT_MODULE_VOLTAGE: return new ObdParameter<>("Module voltage", "ELM327 input voltage", new AtModuleVoltageCommand(), 2);
        }
        return null;
    }

    /**
     * One of the ERR_CODE_ values, taken from the last update; 0 if no update has arrived yet.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Takes the shared write lock, so it waits for any reference change on any parameter to
     * finish. Binding again replaces the earlier object without notice.
     */
    public void bindObject(T fr) {
        mRefLock.writeLock().lock();
        try {
            mBindObject = fr;
        } finally {
            mRefLock.writeLock().unlock();
        }
    }

    /**
     * Leaves the field null. Calling it when nothing is bound changes nothing.
     */
    public void unbindObject() {
        mRefLock.writeLock().lock();
        try {
            if (mBindObject != null) {
                mBindObject = null;
            }
        } finally {
            mRefLock.writeLock().unlock();
        }
    }

    /**
     * Read lock only, so many readers may run together but none while a write holds the lock.
     */
    public T getBindObject() {
        mRefLock.readLock().lock();
        try {
            return mBindObject;
        } finally {
            mRefLock.readLock().unlock();
        }
    }

    /**
     * Returns the ECU number picked for display, not a reading. -1 means none has been picked yet.
     */
    public int getCurrentViewValue() {
        return mCurrentViewEcuNumber;
    }

    /**
     * The number is not checked against the map. If no reading exists for it, getValue and getUnit
     * return "", getIntValue returns 0 and getObdValue() returns null. Setting -1 makes the next
     * getter pick the lowest ECU again.
     */
    public void setCurrentViewValue(int position) {
        mCurrentViewEcuNumber = position;
    }

    /**
     * Notifies listeners only on a real change. It does not start or stop execution itself; a
     * later checkRef or incRefCount applies the new state.
     */
    public ObdParameter<T> setPresent(int present) {
        if (mPresentState != present) {
            mPresentState = present;
            // Listeners are called on the calling thread, after the field is already updated, so
            // they see the new state through getPresent().
            for (ParameterUpdateListener listener : mParameterUpdateListeners) {
                //noinspection unchecked
                listener.onParameterPresentChanged(this);
            }
        }
        // Returning this lets the call be chained, for example with setId.
        return this;
    }

    public int getPresent() {
        return mPresentState;
    }

    /**
     * Returns this so that setting the id can be chained with other calls.
     */
    public ObdParameter<T> setId(int id) {
        mId = id;
        return this;
    }

    public int getId() {
        return mId;
    }

    /**
     * Defaults to RealTimeDataDefaultContentFragment unless the constructor that takes a fragment
     * class was used.
     */
    public Class<?> getPresentFragmentClass() {
        return mFragment;
    }

    /**
     * The sum of all reference counts across parameters, read under the shared read lock.
     */
    public static int readTotalRef() {
        mRefLock.readLock().lock();
        try {
            return mTotalRefCount;
        } finally {
            mRefLock.readLock().unlock();
        }
    }

    /**
     * The counters are changed under the write lock, but the start runs after the lock is
     * released. For example, the first holder takes ref 1 and the task starts if present is ON; a
     * second holder takes ref 2 and nothing else happens.
     */
    private int incRefCount() {
        int ref;
        mRefLock.writeLock().lock();
        try {
            ++mRefCount;
            ++mTotalRefCount;
            Logger.d( "+++ hold    ref: %d/%d, name: \"%s\"", mRefCount, mTotalRefCount, getTitle());
            // Copied inside the lock so the check below sees the count this call produced, not one
            // changed later by another thread.
            ref = mRefCount;
        } finally {
            mRefLock.writeLock().unlock();
        }
        // Only the 0 to 1 step can start the task. If present was not ON at that moment, the task
        // stays stopped until checkRef is called while the state is ON.
        if (ref == 1) {
            // if value is enabled, start execution of obd command
            if (getPresent() == PRESENT_STATE_ON) {
                startExecution();
            }
        }
        return ref;
    }

    /**
     * Mirrors incRefCount: decrement under the lock, then stop outside it. Only a count of exactly
     * 0 stops the task; a decrement without a matching increment gives -1 and does not call
     * stopExecution.
     */
    private int decRefCount() {
        int ref;
        mRefLock.writeLock().lock();
        try {
            --mRefCount;
            --mTotalRefCount;
            Logger.d("--- release ref: %d/%d, name: \"%s\"", mRefCount, mTotalRefCount, getTitle());
            ref = mRefCount;
        } finally {
            mRefLock.writeLock().unlock();
        }
        // stopExecution returns at once when the active bit is clear, so reaching 0 without ever
        // having started is harmless.
        if (ref == 0) {
            // reached zero, stop execution
            stopExecution();
        }
        return ref;
    }

    /**
     * A snapshot taken under the read lock; it may change as soon as the lock is released.
     */
    public int readRef() {
        int ref;
        mRefLock.readLock().lock();
        try {
            ref = mRefCount;
        } finally {
            mRefLock.readLock().unlock();
        }
        return ref;
    }

    /**
     * Re-applies the present state to the current count. A positive count with present ON starts
     * the task, and a count of 0 or less stops it. A positive count with any other present state
     * leaves a running task running.
     */
    public int checkRef() {
        int ref;
        mRefLock.readLock().lock();
        try {
            ref = mRefCount;
        } finally {
            mRefLock.readLock().unlock();
        }
        // Both branches rely on the EF_ACTIVE guard in startExecution and stopExecution, so
        // calling checkRef repeatedly does not start or stop the task twice.
        if (ref > 0) {
            // if value is enabled, start execution of obd command
            if (getPresent() == PRESENT_STATE_ON) {
                startExecution();
            }
        } else {
            // reached zero, stop execution
            stopExecution();
        }
        return ref;
    }

    /**
     * Public form of incRefCount that also sends UPDATE_UI_REF with a null parameter, so listeners
     * refresh reference displays.
     */
    public int incrementRefCount() {
        int ref = incRefCount();
        updateListeners(UPDATE_UI_REF, null);
        return ref;
    }

    /**
     * Public form of decRefCount. Listeners are notified after any stop, with the same null
     * parameter as for increments.
     */
    public int decrementRefCount() {
        int ref = decRefCount();
        updateListeners(UPDATE_UI_REF, null);
        return ref;
    }

    /**
     * The last argument becomes the initial task flags; the catalogue passes 2 or 4. The command's
     * tag is read here and kept as this parameter's tag.
     */
    public ObdParameter(final String title, final String summary, final ElmCommand command, final int storedExecutionFlags) {
        mStoredExecutionFlags = storedExecutionFlags;
        // Requires a non-null command, because the tag is read from it immediately.
        mTag = command.getCommandTag();
        mTitle = title;
        mSummary = summary;
        mElmCommand = command;
        // default fragment for showing the data
        //noinspection unchecked
        mFragment = (Class<T>) RealTimeDataDefaultContentFragment.class;
        // The map is already empty for a new instance, so this clear has no visible effect at
        // construction time.
        initialize();
        // Passes this parameter to the command as its OnDataUpdateListener. This happens before
        // the second constructor replaces the fragment class.
        mElmCommand.attach(this);
    }

    /**
     * Builds the parameter as the first constructor does, then replaces the default fragment class
     * with the one given.
     */
    public ObdParameter(final String title, final String summary, final ElmCommand command, final int storedExecutionFlags,
                        final Class<T> fragmentClass) {
        this(title, summary, command, storedExecutionFlags);
        // Assigned after this() has finished, including the attach call, so the fragment class is
        // not yet set while attach runs.
        mFragment = fragmentClass;
    }

    /**
     * Drops every stored per-ECU reading. The chosen ECU and error fields are left as they are.
     */
    private void initialize() {
        mObdValues.clear();
    }

    public int getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSummary() {
        return mSummary;
    }

    public ElmCommand getElmCommand() {
        return mElmCommand;
    }

    /**
     * Passes the change on to the command. Stored readings are not reformatted until the next
     * update writes them again.
     */
    public void onEnglishUnitChanged() {
        getElmCommand().onEnglishUnitChanged();
    }

    /**
     * Although it looks like a plain getter, it changes state: with no ECU chosen and readings
     * present, it fixes the lowest ECU number as the one to show. For example, with readings for
     * ECUs 2 and 5, the first call picks 2 and returns ECU 2's text; ECU 2 stays chosen even after
     * an ECU 1 reading arrives later.
     */
    public String getValue() {
        // Once chosen, the ECU is not re-picked unless setCurrentViewValue resets it to -1.
        if ((mCurrentViewEcuNumber == -1) && !mObdValues.isEmpty()) {
            // in case, when we don't know this value, but it's present
            // in map, we get first of all
            mCurrentViewEcuNumber = mObdValues.firstKey();
            // Suppose that first value (usually it is first of all) should be shown on screen
        }

        if (mCurrentViewEcuNumber == -1) {
            // even we have nothing in map
            return "";
        }
        // Covers a chosen ECU that has no reading, for example one set through setCurrentViewValue
        // before that ECU ever answered.
        if (mObdValues.get(mCurrentViewEcuNumber) == null) {
            // even if map has default or another value, but not this value
            return "";
        }

        return mObdValues.get(mCurrentViewEcuNumber).getValue();
    }

    /**
     * Uses the same lazy ECU choice as getValue, but returns 0 when nothing is available, which
     * callers cannot tell apart from a real reading of 0.
     */
    public int getIntValue() {
        if ((mCurrentViewEcuNumber == -1) && !mObdValues.isEmpty()) {
            // in case, when we don't know this value, but it's present
            // in map, we get first
            mCurrentViewEcuNumber = mObdValues.firstKey();
            // Suppose that first value (usually it is first of all) should be shown on screen
        }

        if (mCurrentViewEcuNumber == -1) {
            // even we have nothing in map
            return 0;
        }
        if (mObdValues.get(mCurrentViewEcuNumber) == null) {
            // even if map has default or another value, but not this value
            return 0;
        }

        // The number stored from mElmCommand.getValue() at the last good update for this ECU.
        return mObdValues.get(mCurrentViewEcuNumber).getIntValue();
    }

    /**
     * Uses the same ECU choice as getValue. It turns the stored unit id into display text through
     * the shared UnitsOfMeasurement instance.
     */
    public String getUnit() {
        if ((mCurrentViewEcuNumber == -1) && !mObdValues.isEmpty()) {
            // in case, when we don't know this value, but it's present
            // in map, we get first
            mCurrentViewEcuNumber = mObdValues.firstKey();
            // Suppose that first value (usually it is first of all) should be shown on screen
        }

        if (mCurrentViewEcuNumber == -1) {
            // even we have nothing in map
            return "";
        }
        if (mObdValues.get(mCurrentViewEcuNumber) == null) {
            // even if map has default or another value, but not this value
            return "";
        }

        // The conversion happens on every call, so the text follows whatever UnitsOfMeasurement
        // returns now for the unit id that was stored.
        return UnitsOfMeasurement.getInstance().getString(mObdValues.get(mCurrentViewEcuNumber).getUnit());
    }

    /**
     * A direct lookup that does not change the chosen ECU; null when this ECU has no reading.
     */
    public ObdValue getObdValue(int ecuNumber) {
        return mObdValues.get(ecuNumber);
    }

    /**
     * Like getValue, it fixes the lowest ECU number as the chosen one when none is chosen. It
     * returns null instead of an empty string when nothing is available.
     */
    public ObdValue getObdValue() {
        ObdValue value = null;
        if (mCurrentViewEcuNumber == -1) {
            if (mObdValues.isEmpty()) {
                return null;
            }
            mCurrentViewEcuNumber = mObdValues.firstKey();
        }
        // в случае, когда parameter пока ничего не вернул, в map
        // отсутствует ecu с нужным номером, поэтому вернется null
        value = mObdValues.get(mCurrentViewEcuNumber);
        return value;
    }

    /**
     * Reads one ECU without changing the chosen one; returns "" when that ECU has no reading.
     */
    public String getValue(int ecuNumber) {
        ObdValue value = getObdValue(ecuNumber);
        if (value != null) {
            return value.getValue();
        }
        return "";
    }

    /**
     * Starts with "" so a missing ECU gives an empty unit. Otherwise the stored unit id is
     * converted through UnitsOfMeasurement.
     */
    public String getUnit(int ecuNumber) {
        String str = "";
        ObdValue value = getObdValue(ecuNumber);
        if (value != null) {
            str = UnitsOfMeasurement.getInstance().getString(value.getUnit());
        }
        return str;
    }

    /**
     * Empty until the first update, then the command's error text from the most recent update.
     */
    public String getError() {
        return mError;
    }

    /**
     * Records the command's state before it changes. After the update, getPrevCommandState and
     * getCurrentCommandState can be compared to find a transition, such as from a running state to
     * STATE_COMPLETED_NO_DATA.
     */
    @Override
    public void onCommandDataUpdateListenerStart(final ElmCommand command) {
        // save previous state
        mPrevCommandState = command.getState();
    }

    /**
     * Completion with no error is treated as a good reading. Only OBD commands carry an ECU number. Other command
     * types always store under key 0, and an unknown number (-1) is folded into 0 as well. On any
     * other state, values already in the map are kept unchanged and only the error code and text
     * are updated.
     */
    @Override
    public void onCommandDataUpdateListener(final ElmCommand command, final int updateIndex) {
        // Read once, so all three branches and the error text below work from the same state
        // value.
        final int state = command.getState();
        if (state == ElmCommand.STATE_COMPLETED_NO_ERROR) {
            int ecuNumber = 0;
            // Only OBD commands are cast to ObdCommand. Other command types, such as the module
            // voltage command, keep key 0.
            if ((command.getCommandType() == ElmCommand.CommandType.OBD_COMMAND)) {
                ecuNumber = ((ObdCommand) command).getEcuNumber();
                if (ecuNumber == -1) {
                    // ECU number is unknown, use the default one
                    ecuNumber = 0;
                }
            }

            // One ObdValue exists per ECU and is reused on later updates, so objects already
            // handed out by getObdValue show new readings.
            ObdValue value = mObdValues.get(ecuNumber);
            if (value == null) {
                value = new ObdValue(ecuNumber);
                mObdValues.put(ecuNumber, value);
            }

            // Text, number and unit are read from mElmCommand, the command given to the
            // constructor, while the ECU number came from the callback's command argument.
            value.setValue(mElmCommand.getFormattedValue());
            value.setIntValue(mElmCommand.getValue());
            value.setUnit(mElmCommand.getResultUnit());
            mErrorCode = ERR_CODE_OK;
        } else if (state == ElmCommand.STATE_COMPLETED_NO_DATA) {
            // The stored readings stay in place, so getValue still returns the last good reading
            // while getErrorCode reports no data.
            mErrorCode = ERR_CODE_NO_DATA;
        } else {
            mErrorCode = ERR_CODE_UNKNOWN_ERROR;
        }
        // Set on every path, including success, so a good reading replaces any earlier error text
        // with whatever the command now reports.
        mError = mElmCommand.getError();
    }

    /**
     * Does nothing here; listeners are notified from the task's finish callback in getTask()
     * instead.
     */
    @Override
    public void onCommandDataUpdateListenerFinish(final ElmCommand command) { }

    /**
     * EF_ACTIVE, bit 0 of mStoredExecutionFlags, records whether this parameter has started its task, so a
     * second start does nothing. The bit is set before getTask() runs because getTask() copies
     * mStoredExecutionFlags into the task. For example, stored flags 4 become 5, and the task
     * receives 5 before its startExecution() is called.
     */
    private void startExecution() {
        if ((mStoredExecutionFlags & CommandTask.EF_ACTIVE) != 0) {
            // if flag already set - nothing to do
            return;
        }
        // set flag
        mStoredExecutionFlags |= CommandTask.EF_ACTIVE;
        // getTask() creates the task on first use and always copies the stored flags, now
        // including EF_ACTIVE, into it before startExecution runs.
        getTask().startExecution();
        // Each getTask() call in this log line copies mStoredExecutionFlags into the task again,
        // so the logged task flags are read after that copy.
        Logger.d("Started =====> %s mStoredExecutionFlags: %d, TaskFlags: %d", getTask().getCommand().getClass().toString(), mStoredExecutionFlags, getTask().getExecutionFlags());
    }

    /**
     * Public, unlike startExecution, so callers can stop the task without changing any reference
     * count. A later checkRef with a positive count and present ON starts it again.
     */
    public void stopExecution() {
        if ((mStoredExecutionFlags & CommandTask.EF_ACTIVE) == 0) {
            // if flag is unset - nothing to do
            return;
        }
        // unset flag
        mStoredExecutionFlags &= ~CommandTask.EF_ACTIVE;
        // The bit is already cleared, so getTask() passes the flags without EF_ACTIVE to the task
        // before it stops. If no task existed yet, one is created here just to be stopped.
        getTask().stopExecution();
        Logger.d("Stopped =====< %s mStoredExecutionFlags: %d, TaskFlags: %d", getTask().getCommand().getClass().toString(), mStoredExecutionFlags, getTask().getExecutionFlags());
    }

    /**
     * Replaces all bits, EF_ACTIVE included. Setting the bit here makes a later startExecution
     * return without starting, and clearing it lets startExecution run again even while the task
     * is running.
     */
    public int setStoredExecutionFlags(final int flags) {
        mStoredExecutionFlags = flags;
        if (mTask != null) {
            mTask.setExecutionFlags(mStoredExecutionFlags);
        }
        return mStoredExecutionFlags;
    }

    /**
     * Pulls the flags back from the task when one exists, so changes the task made itself become
     * the stored flags.
     */
    public int getStoredExecutionFlags() {
        if (mTask != null) {
            mStoredExecutionFlags= mTask.getExecutionFlags();
        }
        return mStoredExecutionFlags;
    }

    /**
     * Repeated and out-of-range counts are ignored without notice. For example, 3 is stored and
     * sent to the command as its request line count, 9 is dropped, and 0 is accepted.
     */
    public void setEcuCount(final int count) {
        if (mEcuCount == count) {
            return;
        }
        // Checked after the equality test, so an invalid count never reaches the command.
        if ((count < 0) || (count > 8)) {
            return;
        }
        mEcuCount = count;
        // Only called when the count actually changes, so the command is not reconfigured for a
        // repeated value.
        mElmCommand.setRequestLineCount(count);
    }

    public int getEcuCount() { return mEcuCount; }

    public void setMeasurementUnit(int unit) { mMeasurementUnit = unit; }

    public int getMeasurementUnit() { return mMeasurementUnit; }

    /**
     * Replaces every stored flag, including EF_ACTIVE, and then getTask() writes them into the
     * task, creating it if needed.
     */
    public CommandTask getTask(final int execFlags) {
        mStoredExecutionFlags = execFlags;
        return getTask();
    }

    /**
     * Creates the task at most once, using the flags stored at that moment; later calls only push
     * the current stored flags into it. Many methods above call it for this side effect on the
     * flags.
     */
    public CommandTask getTask() {
        if (mTask == null) {
            // The anonymous listener keeps a reference to this parameter for as long as the task
            // exists.
            mTask = new CommandTask(new CommandTask.OnCommandTaskListener() {
                @Override
                public void onExecuteCommandStart(final CommandTask task) {
                }
                @Override
                public void onExecuteCommandFinish(final CommandTask task) {
                    // Sends this parameter with UPDATE_UI_VALUE, so listeners can tell which
                    // readout to redraw, unlike reference updates, which send null.
                    updateListeners(UPDATE_UI_VALUE, ObdParameter.this);
                }
            }, getElmCommand(), mStoredExecutionFlags);
        } else {
            // On every later call the stored flags overwrite the task's own, so a caller that only
            // wanted the task still resets its flags.
            mTask.setExecutionFlags(mStoredExecutionFlags);
        }
        return mTask;
    }

    /**
     * Calls each listener on the current thread, in the order they were added. A listener added
     * during the loop is not called this time.
     */
    private void updateListeners(final int uiPart, final ObdParameter parameter) {
        for(ParameterUpdateListener listener : mParameterUpdateListeners) {
            //noinspection unchecked
            listener.onParameterUpdated(uiPart, parameter);
        }
    }

    /**
     * Static registration: the listener receives events from every parameter. Adding the same
     * listener twice makes it receive each event twice.
     */
    static public void addParameterUpdateListener(ParameterUpdateListener listener) {
        mParameterUpdateListeners.add(listener);
    }
    /**
     * Removes one occurrence, so a listener added twice must be removed twice to stop all its
     * callbacks.
     */
    static public void removeParameterUpdateListener(ParameterUpdateListener listener) {
        mParameterUpdateListeners.remove(listener);
    }

    /**
     * -2 until the first start callback; after that, the command's state as it was before the
     * latest update began.
     */
    public int getPrevCommandState() {
        return mPrevCommandState;
    }

    /**
     * Reads the command's live state, which may already differ from the state used at the last
     * data update.
     */
    public int getCurrentCommandState() {
        return mElmCommand.getState();
    }
}
