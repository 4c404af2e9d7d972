/*
 * Shows a response verbatim. After data is read it builds "[n]" followed by the next 2·n
 * characters from the parser, and formatValue returns that text.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class ObdRawDataCommand extends ObdCommand {

    StringBuilder rawString = new StringBuilder();

    public ObdRawDataCommand(int pid) {
        super(1, pid, 0);
    }
    protected String formatValue() {
        return rawString.toString();
    }
    @Override
    protected void onDataRead() {
        // The builder is cleared first so that a repeated read does not append to the previous
        // result.
        rawString.setLength(0);
        rawString.append('[');
        rawString.append(String.format(Locale.getDefault(), "%d", getDataLength()));
        rawString.append(']');
        // Reads two characters per data byte, so a length of 3 gives "[3]" plus six characters.
        for (int i = 0; i < (getDataLength() * 2); i++) {
            rawString.append(mParser.lookup());
            mParser.nextChar();
        }
        setState(STATE_COMPLETED_NO_ERROR);
    }
    @Override
    public int getResultUnit() {
        return UnitsOfMeasurement.UNIT_OF_MEASUREMENT_EMPTY;
    }
}
