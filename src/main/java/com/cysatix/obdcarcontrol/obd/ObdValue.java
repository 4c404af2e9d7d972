/*
 * Holds one result for an ECU number: a display string, an integer value and a unit code, all set
 * by the caller through setters.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdValue {

    private int mIntValue;
    private String mValue;
    private int mUnit;
    private int mEcuNo;

    public ObdValue(int ecuNo) {
        mEcuNo = ecuNo;
        initialize();
    }

    /**
     * Resets the string and the unit to empty but leaves the integer value and the ECU number
     * untouched.
     */
    public void initialize() {
        mValue = "";
	    mUnit = UnitsOfMeasurement.UNIT_OF_MEASUREMENT_EMPTY;
    }

	public int getEcuNo() {
		return mEcuNo;
	}

	public void setValue(String value) {
        mValue = value;
    }

	public void setIntValue(int intValue) { mIntValue = intValue; }

	public void setUnit(int unit) {
        mUnit = unit;
    }

	public int getIntValue() { return mIntValue; }

	public String getValue() {
        return mValue;
    }

    public int getUnit() {
        return mUnit;
    }

}
