package com.cysatix.obdcarcontrol.obd;

import android.support.annotation.CallSuper;

import com.cysatix.obdcarcontrol.ObdSession;
import com.cysatix.obdcarcontrol.parser.Parser;
import com.cysatix.obdcarcontrol.tools.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base class for one request to an ELM32x adapter. It holds the request text and tag, the
 * completion state, and the raw, calculated and formatted result. Subclasses supply the parser,
 * the command type, response processing and the value formula.
 */
public abstract class ElmCommand {
	public final String OK_MARK = "OK";
	public final String QUESTION_MARK = "?";
	protected Parser mParser = null;
	private String mFormattedValue = "";
	private int mRawValue = 0;
	private float mCalculatedValue;
	private boolean mUseEnglishUnit = false;
	public static final String AT_DESCRIBE_CURRENT_PROTOCOL = "DP";
	public static final String AT_DESCRIBE_CURRENT_PROTOCOL_BY_NUMBER = "DPN";
	public static final String AT_DEVICE_DESCRIPTION = "@1";
	public static final String AT_DEVICE_IDENTIFIER = "@2";
	public static final String AT_ECHO_OFF = "E0";
	public static final String AT_ECHO_ON = "E1";
	public static final String AT_ELM_VERSION = "I";
	public static final String AT_HEADERS_OFF = "H0";
	public static final String AT_HEADERS_ON = "H1";
	public static final String AT_MODULE_VOLTAGE = "RV";
	public static final String AT_RESET_ALL = "Z";
	public static final String AT_SET_PROTOCOL = "SP";
	public static final String AT_SET_TO_DEFAULT = "D";
	public static final String AT_SPACES_OFF = "S0";
	public static final String AT_SPACES_ON = "S1";
	public static final String AT_WARM_START = "WS";
	/**
	 * A state below zero means the command has not finished (not yet run, or running). Zero means
	 * success, and every positive value is a finished command with a failure reason.
	 */
	public static final int STATE_NO_EXEC = -2;
	public static final int STATE_PROCESSING = -1;
	public static final int STATE_COMPLETED_NO_ERROR = 0;
	public static final int STATE_COMPLETED_STOPPED = 1;
	public static final int STATE_COMPLETED_NO_DATA = 2;
	public static final int STATE_COMPLETED_CHECK_ECHO_ERROR = 3;
	public static final int STATE_COMPLETED_CHECK_RECEIPT_ERROR = 4;
	public static final int STATE_COMPLETED_PROTOCOL_LOSS = 5;
	public static final int STATE_COMPLETED_PARSING_ERROR = 6;
	public static final int STATE_COMPLETED_HEADER_ERROR = 7;
	public static final int STATE_COMPLETED_CHECKSUM_ERROR = 8;
	public static final int STATE_COMPLETED_MSG_LENGTH_ERROR = 9;
	public static final int STATE_COMPLETED_TIME_OUT = 10;
	public static final int STATE_COMPLETED_RUN_TIME_ERROR = 11;
	public static final int STATE_COMPLETED_UNKNOWN_COMMAND = 12;
	public static final int STATE_COMPLETED_UNKNOWN_ERROR = 13;
	public static final int MODE_SHOW_CURRENT_DATA = 0x01;
	/**
	 * AT and internal tags start at 0xF4240 (1000000 in decimal) and count up from there. That is
	 * far above the one-byte OBD PID tags (0x00 to 0xFF) below, so one int tag space holds both
	 * without collision.
	 */
	public static final int TAG_WAIT = 0xF4240;
	public static final int TAG_AT_MODULE_VERSION = 0xF4243;			// This command will cause the identifier string contained in the ELM32x 'ID' memory location to be returned.
	public static final int TAG_AT_DESCRIBE_CURRENT_PROTOCOL = 0xF4241;	// This causes the ELM32x to output a text description of the current (active) OBD protocol.
	public static final int TAG_AT_DESCRIBE_CURRENT_PROTOCOL_BY_NUMBER = 0xF4242;				// This produces a numeric representation of the current protocol. Output from the monitoring function is prefixed with this number, when active.
	public static final int TAG_AT_ECHO_ON = 0xF4244;					// Echo is turned on.
	public static final int TAG_AT_ECHO_OFF = 0xF4245;					// Echo is turned off.
	public static final int TAG_AT_MODULE_DESCRIPTION = 0xF4246;		// The string programmed into device ID memory (set with OBD address) is returned.
	public static final int TAG_AT_MODULE_VOLTAGE = 0xF4247;			// Ambient voltage. Range is 0.0 to 5.5v. The number of digits out will vary based on the firmware version.
	public static final int TAG_AT_SET_PROTOCOL = 0xF4248;				// Sets the search protocol to the "brute force" sequence.
	public static final int TAG_AT_SET_TO_DEFAULT = 0xF4249;			// It restores the normal formatting of responses by turning spaces on, turning headers off and turning echo on.
	public static final int TAG_AT_WARM_START = 0xF424A;				// Causes the ELM32x to re-initialize. All settings revert back to default except auto-adaptive features, like auto protocol detection and adaptive timing. This would be the normal course to take when 'brute force' protocol detection is desired.
	public static final int TAG_AT_RESET_ALL = 0xF424B;					// Causes the ELM32x to reset completely, as if the power was turned off then on again. This command will display the ID string along with all commands that reset to default. Note that this command will take about one second to complete.
	public static final int TAG_AT_MODULE_IDENTIFIER = 0xF424C;
	public static final int TAG_AT_SPACES_ON = 0xF424D;					// ELM32x includes spaces between received bytes when sending hex data over RS232 host line.
	public static final int TAG_AT_SPACES_OFF = 0xF424E;				// ELM32x excludes spaces between received bytes when sending hex data over RS232 host line.
	public static final int TAG_AT_HEADERS_ON = 0xF424F;				// ELM32x includes header bytes ([Header][Rx][Tx]) in messages sent to RS232 host.
	public static final int TAG_AT_HEADERS_OFF = 0xF4250;
	public static final int TAG_OBD_SUPPORT_PIDS_LIST1 = 0x00;		// (01-20)
	public static final int TAG_OBD_MONITOR_STATUS = 0x01;			// Monitor Status - since DTCs cleared. [Bit encoded.] See below.
	public static final int TAG_OBD_FAULT_CODE = 0x02;				// Freeze DTC
	public static final int TAG_OBD_FUEL_SYSTEM_STATUS = 0x03;		// Fuel System Status
	public static final int TAG_OBD_ENGINE_LOAD = 0x04;				// Calculated load value
	public static final int TAG_OBD_COOLANT_TEMPERATURE = 0x05;		// °C
	public static final int TAG_OBD_SHORT_FUEL_TRIM_1_3 = 0x06;		// %
	public static final int TAG_OBD_LONG_FUEL_TRIM_1_3 = 0x07;		// %
	public static final int TAG_OBD_SHORT_FUEL_TRIM_2_4 = 0x08;		// %
	public static final int TAG_OBD_LONG_FUEL_TRIM_2_4 = 0x09;		// %
	public static final int TAG_OBD_FUEL_PRESSURE = 0x0A;     		// kPa
	public static final int TAG_OBD_INTAKE_MAF_PRESSURE = 0x0B;     // kPa
	public static final int TAG_OBD_ENGINE_SPEED = 0x0C;			// RPM
	public static final int TAG_OBD_VEHICLE_SPEED = 0x0D;			// KPH
	public static final int TAG_OBD_TIMING_ADVANCE = 0x0E;			// Degrees before TDC
	public static final int TAG_OBD_INTAKE_AIR_TEMPERATURE = 0x0F;	// °C
	public static final int TAG_OBD_MAF_RATE = 0x10;				// grams/sec
	public static final int TAG_OBD_THROTTLE_POSITION = 0x11;		// %
	public static final int TAG_OBD_SECONDARY_INTAKE_STATUS = 0x12;	// Command. Like airpump status, or pulse air. (0 - Upstream, 1 - Downstream)
	public static final int TAG_OBD_OXYGEN_SENSOR_PRESENT1 = 0x13;	//Wide range O2S - Bank1 sensor 1-4
	public static final int TAG_OBD_OXYGEN_SENSOR_VOLTAGE_BANK1_SENS1 = 0x14;     // mV
	public static final int TAG_OBD_OXYGEN_SENSOR_VOLTAGE_BANK1_SENS2 = 0x15;     // mV
	public static final int TAG_OBD_OXYGEN_SENSOR_VOLTAGE_BANK1_SENS3 = 0x16;     // mV
	public static final int TAG_OBD_OXYGEN_SENSOR_VOLTAGE_BANK1_SENS4 = 0x17;     // mV
	public static final int TAG_OBD_OXYGEN_SENSOR_VOLTAGE_BANK2_SENS1 = 0x18;     // mV
	public static final int TAG_OBD_OXYGEN_SENSOR_VOLTAGE_BANK2_SENS2 = 0x19;     // mV
	public static final int TAG_OBD_OXYGEN_SENSOR_VOLTAGE_BANK2_SENS3 = 0x1A;     // mV
	public static final int TAG_OBD_OXYGEN_SENSOR_VOLTAGE_BANK2_SENS4 = 0x1B;     // mV
	public static final int TAG_OBD_OXYGEN_SENSOR_PRESENT2 = 0x1D;                //Wide range O2S - Bank2 sensor 1-4
	public static final int TAG_OBD_STANDARDS = 0x1C;                  			  // Like OBD-II or Euro-D
	public static final int TAG_OBD_AUXILIARY_INPUT_STATUS = 0x1E;
	public static final int TAG_OBD_RUN_TIME = 0x1F;                   // Seconds
	public static final int TAG_OBD_SUPPORT_PIDS_LIST2 = 0x20;                   // (21-40)
	public static final int TAG_OBD_MIL_DISTANCE = 0x21;                   // Km
	public static final int TAG_OBD_FUEL_RAIL_PRESSURE_MANIFOLD_VACUUM = 0x22;                   // kPa
	public static final int TAG_OBD_FUEL_RAIL_PRESSURE_DIRECT_INJECT = 0x23;                   // kPa
	public static final int TAG_OBD_O2S1_WR_LAMBDA_V = 0x24;                   // mV
	public static final int TAG_OBD_O2S2_WR_LAMBDA_V = 0x25;                   // mV
	public static final int TAG_OBD_O2S3_WR_LAMBDA_V = 0x26;                   // mV
	public static final int TAG_OBD_O2S4_WR_LAMBDA_V = 0x27;                   // mV
	public static final int TAG_OBD_O2S5_WR_LAMBDA_V = 0x28;                   // mV
	public static final int TAG_OBD_O2S6_WR_LAMBDA_V = 0x29;                   // mV
	public static final int TAG_OBD_O2S7_WR_LAMBDA_V = 0x2A;                   // mV
	public static final int TAG_OBD_O2S8_WR_LAMBDA_V = 0x2B;                   // mV
	public static final int TAG_OBD_COMMANDED_EGR = 0x2C;                   // %
	public static final int TAG_OBD_EGR_ERROR = 0x2D;                   // %
	public static final int TAG_OBD_COMMANDED_EVAPORATIVE_PURGE = 0x2E;                   // (0-100)%
	public static final int TAG_OBD_FUEL_LEVEL_INPUT = 0x2F;                   // %
	public static final int TAG_OBD_WARM_UPS_COUNT = 0x30;                   //     The number of warm-ups since diagnostic trouble codes cleared.
	public static final int TAG_OBD_DISTANCE_TRAVELED = 0x31;                   //  (0-65535) Km
	public static final int TAG_OBD_EVAP_SYSTEM_VAPOR_PRESSURE = 0x32;                   // (-8192-8192) Pa
	public static final int TAG_OBD_BAROMETRIC_PRESSURE = 0x33;                   // kPa
	public static final int TAG_OBD_O2S1_WR_LAMBDA_C = 0x34;                   // mA
	public static final int TAG_OBD_O2S2_WR_LAMBDA_C = 0x35;                   // mA
	public static final int TAG_OBD_O2S3_WR_LAMBDA_C = 0x36;                   // mA
	public static final int TAG_OBD_O2S4_WR_LAMBDA_C = 0x37;                   // mA
	public static final int TAG_OBD_O2S5_WR_LAMBDA_C = 0x38;                   // mA
	public static final int TAG_OBD_O2S6_WR_LAMBDA_C = 0x39;                   // mA
	public static final int TAG_OBD_O2S7_WR_LAMBDA_C = 0x3A;                   // mA
	public static final int TAG_OBD_O2S8_WR_LAMBDA_C = 0x3B;                   // mA
	public static final int TAG_OBD_CATALYST_TEMPERATURE_B1S1 = 0x3C;                   // °C
	public static final int TAG_OBD_CATALYST_TEMPERATURE_B2S1 = 0x3D;                   // °C
	public static final int TAG_OBD_CATALYST_TEMPERATURE_B1S2 = 0x3E;                   // °C
	public static final int TAG_OBD_CATALYST_TEMPERATURE_B2S2 = 0x3F;                   // °C
	public static final int TAG_OBD_SUPPORT_PIDS_LIST3 = 0x40;                   // (41-60)
	public static final int TAG_OBD_MONITOR_STATUS_DRIVE_CYCLE = 0x41;                   // 4 bytes
	public static final int TAG_OBD_CONTROL_MODULE_VOLTAGE = 0x42;                   // V
	public static final int TAG_OBD_ABSOLUTE_LOAD_VALUE = 0x43;                   // %
	public static final int TAG_OBD_COMMAND_EQUIVALENCE_RATIO = 0x44;                   // pure number
	public static final int TAG_OBD_RELATIVE_THROTTLE_POSITION = 0x45;                   // %
	public static final int TAG_OBD_AMBIENT_AIR_TEMPERATURE = 0x46;                   // °C
	public static final int TAG_OBD_ABSOLUTE_THROTTLE_POS_B = 0x47;                   // %
	public static final int TAG_OBD_ABSOLUTE_THROTTLE_POS_C = 0x48;                   // %
	public static final int TAG_OBD_ACCELERATOR_PEDAL_POS_SENSOR_D = 0x49;                   // %
	public static final int TAG_OBD_ACCELERATOR_PEDAL_POS_SENSOR_E = 0x4A;                   // %
	public static final int TAG_OBD_ACCELERATOR_PEDAL_POS_SENSOR_F = 0x4B;                   // %
	public static final int TAG_OBD_COMMANDED_THROTTLE_ACTUATOR = 0x4C;                   // %
	public static final int TAG_OBD_TIME_RUN_WITH_MIL_ON = 0x4D;                   // min & second  (decode line by line)
	public static final int TAG_OBD_TIME_SINCE_TROUBLE_CODES_CLR = 0x4E;                   // min & second  (decode line by line)
	public static final int TAG_OBD_MAX_VAL_EQRAT_OXY_PRESS = 0x4F;                   // Ratio,V,mA,kPa
	public static final int TAG_OBD_MAX_VAL_AIR_FLOW_RATE = 0x50;                   // gram/sec
	public static final int TAG_OBD_FUEL_TYPE = 0x51;                   // for example 1-gasoline
	public static final int TAG_OBD_ETHANOL_FUEL_PERCENT = 0x52;                   // %
	public static final int TAG_OBD_ABS_EVAP_SYSTEM_VAPOR_PRESSURE = 0x53;                   // kPa
	public static final int TAG_OBD_EVAP_SYSTEM_VAPOR_PRESSURE2 = 0x54;                   // (0-65535) Pa
	public static final int TAG_OBD_SHORT_TERM_SEC_OXY_SENS_TRIM_BB13 = 0x55;                   // %
	public static final int TAG_OBD_LONG_TERM_SEC_OXY_SENS_TRIM_BB13 = 0x56;                   // %
	public static final int TAG_OBD_SHORT_TERM_SEC_OXY_SENS_TRIM_BB24 = 0x57;                   // %
	public static final int TAG_OBD_LONG_TERM_SEC_OXY_SENS_TRIM_BB24 = 0x58;                   // %
	public static final int TAG_OBD_ABS_FUEL_RAIL_PRESSURE = 0x59;                   // kPa
	public static final int TAG_OBD_REL_ACCEL_PEDAL_POSITION = 0x5A;                   // %
	public static final int TAG_OBD_HYBRID_BAT_PACK_REM_LIFE = 0x5B;                   // %
	public static final int TAG_OBD_ENGINE_OIL_TEMPERATURE = 0x5C;                   // °C
	public static final int TAG_OBD_FUEL_INJECTION_TIMING = 0x5D;                   // °
	public static final int TAG_OBD_ENGINE_FUEL_RATE = 0x5E;
	public static final int TAG_OBD_EMISSION_REQUIREMENTS = 0x5F;
	public static final int TAG_OBD_SUPPORT_PIDS_LIST4 = 0x60;                   // (61-80)
	public static final int TAG_OBD_DRIVER_DEMAND_ENGINE_TORQUE = 0x61;                   // %
	public static final int TAG_OBD_ACTUAL_ENGINE_TORQUE = 0x62;                   // %
	public static final int TAG_OBD_ENGINE_REFERENCE_TORQUE = 0x63;                   // (0-255) Nm
	public static final int TAG_OBD_ENGINE_PERCENT_TORQUE_DATA = 0x64;                   // %
	public static final int TAG_OBD_AUX_IN_OUT_SUPPORTED = 0x65;                   // 8 bytes
	public static final int TAG_OBD_MASS_AIR_FLOW_SENSOR = 0x66;                   // 8 bytes
	public static final int TAG_OBD_ENGINE_COOLANT_TEMPERATURE = 0x67;                   // °C
	public static final int TAG_OBD_INTAKE_AIR_TEMPERATURE_SENSOR = 0x68;                   // °C
	public static final int TAG_OBD_COMMANDED_EGR_AND_EGR_ERROR = 0x69;                   // %, %
	public static final int TAG_OBD_CMD_DIESEL_INTAKE_AIR_CONTROL = 0x6A;                   // 2 "%"
	public static final int TAG_OBD_EXHAUST_GAS_RECIRCULATION_TEMP = 0x6B;                   // 4 "%", °C
	public static final int TAG_OBD_CMD_THROTTLE_ACTUATOR_CONTROL = 0x6C;                   // (0-255) %
	public static final int TAG_OBD_FUEL_PRESSURE_CONTROL_SYSTEM = 0x6D;                   // 4 "%", kPa
	public static final int TAG_OBD_INJECTION_PRESSURE_CONTROL_SYSTEM = 0x6E;                   // unit depend
	public static final int TAG_OBD_TURBO_COMPRESSOR_INLET_PRESSURE = 0x6F;                   // "%", kPa
	public static final int TAG_OBD_BOOST_PRESSURE_CONTROL = 0x70;                   // 4 "%", %,kPa
	public static final int TAG_OBD_VARIABLE_GEOMETRY_TURBO_CONTROL = 0x71;                   // "%", %
	public static final int TAG_OBD_WASTEGATE_CONTROL = 0x72;                   // 4 "%", kPa
	public static final int TAG_OBD_EXHAUST_PRESSURE = 0x73;                   // (0-65535) kPa
	public static final int TAG_OBD_TURBO_RPM = 0x74;                   // (0-255000) RPM
	public static final int TAG_OBD_TURBO_TEMPERATURE1 = 0x75;                   // °C
	public static final int TAG_OBD_TURBO_TEMPERATURE2 = 0x76;                   // °C
	public static final int TAG_OBD_CHARGE_AIR_COOLER_TEMPERATURE = 0x77;                   // °C
	public static final int TAG_OBD_EXHAUST_GAS_TEMPERATURE_BANK1 = 0x78;                   // °C, °C
	public static final int TAG_OBD_EXHAUST_GAS_TEMPERATURE_BANK2 = 0x79;                   // °C, °C
	public static final int TAG_OBD_DIESEL_PART_FILTER1 = 0x7A;                   // 6 "%"
	public static final int TAG_OBD_DIESEL_PART_FILTER2 = 0x7B;                   // 6 "°C"
	public static final int TAG_OBD_DIESEL_PART_FILTER_TEMPERATURE = 0x7C;                   // 4 "°C"
	public static final int TAG_OBD_NOX_NTE_CONTROL_AREA_STATUS = 0x7D;                   // 8 conditions
	public static final int TAG_OBD_PM_NTE_CONTROL_AREA_STATUS = 0x7E;                   // 8 conditions
	public static final int TAG_OBD_ENGINE_RUN_TIME = 0x7F;                   // s
	public static final int TAG_OBD_SUPPORT_PIDS_LIST5 = 0x80;                   // (81-A0)
	public static final int TAG_OBD_ENGINE_RUN_TIME_AECD1 = 0x81;                   //  2 "s"
	public static final int TAG_OBD_ENGINE_RUN_TIME_AECD2 = 0x82;                   //  2 "s"
	public static final int TAG_OBD_NOX_SENSOR = 0x83;                   //  2 ppm,ppm
	public static final int TAG_OBD_MANIFOLD_SURFACE_TEMPERATURE = 0x84;                   // °C
	public static final int TAG_OBD_NOX_REAGENT_SYSTEM = 0x85;                   // 2 "%",L
	public static final int TAG_OBD_PARTICULATE_MATTER_SENSOR = 0x86;                   // (0-65535) mg/m³
	public static final int TAG_OBD_INTAKE_MANIFOLD_ABSOLUTE_PRESSURE = 0x87;                   // (0-200) Kpa
	public static final int TAG_OBD_SUPPORT_PIDS_LIST6 = 0xA0;                   // (A1-C0)
	public static final int TAG_OBD_SUPPORT_PIDS_LIST7 = 0xC0;                   // (C1-E0)
	public static final int TAG_OBD_DRIVE_CONDITION_ID = 0xC3;                   // 8 byte bit encoded
	public static final int TAG_OBD_ENGINE_IDLE_STOP_REQUEST = 0xC4;                   // 2 bytes

	private int mState = STATE_NO_EXEC;
	private Long responseDelayInMs = null;
	private CommandTask mTask = null;
	int mModeTag;
	int mReceiptTag;

	public int getState() {
		return mState;
	}

	/**
	 * Returns the command to STATE_NO_EXEC so it can run again. The last raw, calculated and
	 * formatted values are kept until the next run overwrites them.
	 */
	public void resetState() {
		mState = STATE_NO_EXEC;
	}

	protected void setState(int state) {
		mState = state;
	}

	String mMode = null;
	String mRequest = null;
	String mReceipt = null;

	public void setRequest(String request) {
		mRequest = request;
	}

	public String getRequest() {
		return mRequest;
	}

	/**
	 * Every request ends with a carriage return, so "010C" becomes "010C\r".
	 */
	public String getFormattedRequest() {
		return String.format("%s\r", getRequest());
	}

	private int mRequestLineCount = 0;

	/**
	 * When a line count is set it is appended after a space: request "010C" with count 1 sends
	 * "010C 1\r". A count of zero or below sends the plain request.
	 */
	public String getFormattedRequestWithRequestLineCount() {
		if (mRequestLineCount > 0) {
			return String.format(Locale.US, "%s %d\r", getRequest(), mRequestLineCount);
		} else {
			return getFormattedRequest(); 		//!< Удостоверяемся, что возвращаем запрос, если не указано количество строк ответа.
		}
	}

	/**
	 * Maps the state to a short label for display. Any state without a case here, including values
	 * outside the constants above, yields "UNKNOWN STATE".
	 */
	public String getError() {
		String res = "";
		switch (getState()) {
			case STATE_NO_EXEC:
				res = "NO EXEC";
				break;
			case STATE_PROCESSING:
				res = "Running...";
				break;
			case STATE_COMPLETED_NO_ERROR:
				res = "OK";
				break;
			case STATE_COMPLETED_STOPPED:
				res = "STOPPED";
				break;
			case STATE_COMPLETED_NO_DATA:
				res = "NO DATA";
				break;
			case STATE_COMPLETED_CHECK_ECHO_ERROR:
				res = "ECHO ERROR";
				break;
			case STATE_COMPLETED_CHECK_RECEIPT_ERROR:
				res = "RECEIPT ERROR";
				break;
			case STATE_COMPLETED_PROTOCOL_LOSS:
				res = "UNABLE TO CONNECT";
				break;
			case STATE_COMPLETED_PARSING_ERROR:
				res = "PARSING ERROR";
				break;
			case STATE_COMPLETED_HEADER_ERROR:
				res = "HEADER ERROR";
				break;
			case STATE_COMPLETED_CHECKSUM_ERROR:
				res = "CHECKSUM ERROR";
				break;
			case STATE_COMPLETED_MSG_LENGTH_ERROR:
				res = "LENGTH ERROR";
				break;
			case STATE_COMPLETED_TIME_OUT:
				res = "TIME OUT";
				break;
			case STATE_COMPLETED_UNKNOWN_COMMAND:
				res = "UNKNOWN COMMAND";
				break;
			case	STATE_COMPLETED_RUN_TIME_ERROR:
				res = "UNCOMPLETED DATA PROCESS";
				break;
			case STATE_COMPLETED_UNKNOWN_ERROR:
				res = "UNKNOWN_ERROR";
				break;
			default:
				res = "UNKNOWN STATE";
		}
		return res;
	}

	String mDebugMessage = "";

	public String getDebugMessage() {
		return mDebugMessage;
	}

	public void setTask(CommandTask task) {
		this.mTask = task;
	}

	public CommandTask getTask() {
		return this.mTask;
	}

	int mCommandTag;

	public int getCommandTag() {
		return mCommandTag;
	}

	public int getRequestLineCount() {
		return mRequestLineCount;
	}

	public void setRequestLineCount(int lineQuantity) {
		mRequestLineCount = lineQuantity;
	}

	public interface OnDataUpdateListener {
		void onCommandDataUpdateListenerStart(ElmCommand elmCommand);
		void onCommandDataUpdateListener(ElmCommand elmCommand, int position);
		void onCommandDataUpdateListenerFinish(ElmCommand elmCommand);
	}

	OnDataUpdateListener mListener;

	/**
	 * The tag is fixed here, while the request text can still be replaced later through
	 * setRequest.
	 */
	public ElmCommand(String req, int tag) {
		setRequest(req);
		mCommandTag = tag;

		ArrayList<String> array = new ArrayList<>();
	}

	public void notifyListenerStart() {
		if (mListener != null) {
			mListener.onCommandDataUpdateListenerStart(this);
		}
	}

	/**
	 * Always reports position 0. With no listener attached, nothing happens.
	 */
	public void notifyListener() {
		if (mListener != null) {
			mListener.onCommandDataUpdateListener(this, 0);
		}
	}

	public void notifyListenerFinish() {
		if (mListener != null) {
			mListener.onCommandDataUpdateListenerFinish(this);
		}
	}

	/**
	 * Only one listener is kept. Attaching replaces the previous one, and detach removes it.
	 */
	public void attach(OnDataUpdateListener list) {
		this.mListener = list;
	}

	public void detach() {
		this.mListener = null;
	}


	public enum CommandType {
		INTERNAL_COMMAND, AT_COMMAND, OBD_COMMAND
	}

	public abstract CommandType getCommandType();

	/**
	 * These flags are static, so they describe one echo, spaces and headers setting shared by
	 * every command instance. One setter call changes what all instances read.
	 */
	static private boolean mEchoModeOn;
	static private boolean mSpacesModeOn;
	static private boolean mHeadersModeOn;

	public static boolean isEchoModeOn() {
		return mEchoModeOn;
	}
	public static void setEchoModeOn(boolean mode) {
		ElmCommand.mEchoModeOn = mode;
	}

	public static boolean isSpacesModeOn() {
		return mSpacesModeOn;
	}
	public static void setSpacesModeOn(boolean mode) {
		ElmCommand.mSpacesModeOn = mode;
	}

	public static boolean isHeadersModeOn() {
		return mHeadersModeOn;
	}
	public static void setHeadersModeOn(boolean mode) {
		ElmCommand.mHeadersModeOn = mode;
	}

	void useEnglishUnit(boolean b) {
		mUseEnglishUnit = b;
	}

	boolean useEnglishUnit() {
		return mUseEnglishUnit;
	}

	protected abstract void onDataRead();

	public void onEnglishUnitChanged() {/* Изменение единицы измерения */}
	/**
	 * This only stores the flag. It neither calls the no-argument overload nor rebuilds
	 * mFormattedValue.
	 */
	public void onEnglishUnitChanged(boolean useEnglishUnits) {
		useEnglishUnit(useEnglishUnits);
	}
	
	/**
	 * Nothing is sent when outStream is null, and session is only read after that check. The
	 * line-count form is used only when the session enables line optimization. The stream is
	 * flushed before the optional pause, so the whole request is out while this thread sleeps.
	 */
	public void sendRequest(ObdSession session, OutputStream outStream) throws IOException, InterruptedException {
		if (outStream != null) {
				if (session.getOptimizationByNumberOfLines()) {
					outStream.write(getFormattedRequestWithRequestLineCount().getBytes());
				} else {
					outStream.write(getFormattedRequest().getBytes());
				}
				outStream.flush();
				// The pause happens only for a positive delay. Null or zero skips it.
				if ((responseDelayInMs != null) && (responseDelayInMs > 0)) {
					Thread.sleep(responseDelayInMs);
				}
		}
	}
	
	@CallSuper
	protected void onPreProcess() {
		mFormattedValue = "???";

		mParser.resetIndex();
		
		setState(STATE_PROCESSING);
	}
	
	protected void onPostProcess() {
		// Consumes the two carriage returns expected at the end of the response body. The '>'
		// prompt itself was never stored by readRawData.
		mParser.match("\r\r");
	}
	
	protected void checkEcho() {
		// The echo is expected to be the request exactly as getFormattedRequest builds it,
		// trailing carriage return included.
		mParser.match(getFormattedRequest());
	}
	
	protected void checkQuestion() {
		// A nonzero result from matching "?" marks the command as unknown to the adapter.
		// Otherwise the state is left as it was.
		if (mParser.match(QUESTION_MARK) != 0) {
			setState(STATE_COMPLETED_UNKNOWN_COMMAND);
		}
	}

	protected boolean checkState(int state) {
		return (this.mState == state);
	}
	
	protected abstract void processResponse(ObdSession session, Parser parser, long startTime, long timeout, InputStream is) throws IOException, InterruptedException;
	
	/**
	 * Выполнение расчётов по прочитанному ответу.
	 * По умолчанию возвращает необработанное значение.
	 * @return рассчитанное значение
	 */
	protected float performCalculations() {
		// By default the raw integer is taken as the final value, so a command without its own
		// formula reports it unchanged.
		return mRawValue;
	}

	public float getCalculatedValue() {
		return mCalculatedValue;
	}

	protected void setRawValue(int iValue) {
		this.mRawValue = iValue;
	}

	public int getRawValue() {
		return this.mRawValue;
	}


	protected float getMetricUnitValue() {
		return getCalculatedValue(); // Stub.
	}

	protected float getEnglishUnitValue() {
		return getCalculatedValue(); // Stub.
	}

	public float getTechValue() {
		// The unit is chosen only when this is read. The formatted text is built in
		// onResultProcess, so a unit change shows in getFormattedValue only after the next
		// onResultProcess.
		return useEnglishUnit()? getEnglishUnitValue():getMetricUnitValue();
	}


	/**
	 * Преобразует прочитанное значение в форматированную строку, отображаемую в соответствующем виджете.
	 * @return String
	 */
	protected String formatValue() {
		// Rounds to a whole number, so 12.6 becomes "13". Override this for other precision.
		return String.format(Locale.getDefault(), "%.0f", getTechValue()); // Stub.
	}
	
	/**
	 * Читает ответ из потока в парсер до символа-подсказки '>' или до истечения таймаута.
	 * @param startTime
	 * @param timeout
	 * @param is
	 * @return true, если ответ получен полностью; false при таймауте
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected boolean readRawData(long startTime, long timeout, final InputStream is) throws IOException, InterruptedException {
		// Clearing the parser first makes each call start from an empty buffer, so bytes from an
		// earlier response never mix into this one.
		mParser.clean();

		char ch;	// Символ, прочитанный из потока;
		boolean end = false;
		//!< Формируем строку до появления символа-подсказки.
		while (!end) {
			// Only bytes that available() already reports are read, so read() does not block, and
			// the interrupt and timeout checks below run between bursts.
			while (is.available() > 0) {
				ch = (char) is.read();
				// The '>' prompt ends the response and is never appended to the parser. Any bytes
				// after it in the same burst stay unread in the stream for the next call.
				if (ch == '>') {
					end = true;		//!< Символ-подсказка означает конец ответа.
					break;
				} else {
					mParser.append(ch);
				}
			}
			if (end) {
				break;
			}
			// An interrupt is raised as InterruptedException rather than stored as a state, so the
			// caller must handle it. The partial response stays in the parser.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException("readRawData is interrupted");
			} else if (System.currentTimeMillis() - startTime > timeout) {
				Logger.i("Timeout in %d ms", timeout);
				mState = STATE_COMPLETED_TIME_OUT;
				end = false;
				return end;
			}
			// The one millisecond pause keeps the poll loop from spinning while the adapter has
			// sent nothing yet.
			Thread.sleep(1);
		}
		return end;
	}

	public String getRawData() {
		// Returns a marker text instead of throwing when no parser has been assigned.
		if (mParser == null) {
			return "mParser==null";
		} else {
			return mParser.toString();
		}
	}



	/**
	 * Форматированное значение.
	 * @return String
	 */
	public String getFormattedValue() {
		return mFormattedValue;
	}

	/**
	 * Получение единицы возвращаемой величины.
	 * По умолчанию 0 - единица измерения отсутствует или уточняется отдельно.
	 * @return resultUnit
	 */
	public int getResultUnit() {return 0;}
	
	/**
	 * Returns the raw integer, not the calculated value. Use getCalculatedValue or getTechValue
	 * for the converted number.
	 */
	public int getValue() {
		return mRawValue;
	}
	
	protected void onResultProcess() {
		// The order matters here. formatValue reads getTechValue, which reads mCalculatedValue, so
		// the calculation has to be stored before formatting or the text would show the previous
		// value.
		mCalculatedValue = performCalculations();
		mFormattedValue = formatValue();
	}

}
