/*
 * Decodes fuel system status for PID 3. The raw value holds two status codes, the bits above the
 * low byte and the low byte, and each is mapped to a short label that formatValue joins.
 */
package com.cysatix.obdcarcontrol.obd;

public class Obd_0x03_FuelSystemStatus extends ObdCommand {

    public static final int CODE_NO_DATA = 0;
    public static final int CODE_OPEN_LOOP = 1;
    public static final int CODE_CLOSED_LOOP = 2;
    public static final int CODE_OPEN_LOOP_DRIVE = 4;
    public static final int CODE_OPEN_LOOP_FAULT = 8;
    public static final int CODE_CLOSED_LOOP_FAULT = 16;

    public static final String NO_DATA = "OFF";
    public static final String OPEN_LOOP = "OL";
    public static final String CLOSED_LOOP = "CL";
    public static final String OPEN_LOOP_DRIVE = "OL-D";
    public static final String OPEN_LOOP_FAULT = "OL-F";
    public static final String CLOSED_LOOP_FAULT = "CL-F";

    public Obd_0x03_FuelSystemStatus() {
        super(1, 3, 4);
    }

    @Override
    protected String formatValue() {
        // For example, raw 0x0201 gives "CL" and "OL", which are joined as "CL/OL".
        int temp1 = getRawValue() >> 8;
        int temp2 = getRawValue() & 0xFF;
        String value = getDecodedData(temp1);
        // A zero second code is left out, so 0x0200 gives just "CL"; a zero first code still shows
        // "OFF".
        if (temp2 != 0)
            value += "/" + getDecodedData(temp2);
        return value;
    }

    public String getDecodedData(int data) {
        // Only exact values match, so a byte with two bits set, such as 3, returns "UNK".
        switch (data) {
            case CODE_NO_DATA:
                return NO_DATA;
            case CODE_OPEN_LOOP:
                return OPEN_LOOP;
            case CODE_CLOSED_LOOP:
                return CLOSED_LOOP;
            case CODE_OPEN_LOOP_DRIVE:
                return OPEN_LOOP_DRIVE;
            case CODE_OPEN_LOOP_FAULT:
                return OPEN_LOOP_FAULT;
            case CODE_CLOSED_LOOP_FAULT:
                return CLOSED_LOOP_FAULT;
            default:
                return "UNK";
        }
    }

    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_EMPTY;
    }
}
