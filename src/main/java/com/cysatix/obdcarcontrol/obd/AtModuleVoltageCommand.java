/*
 * Sends ATRV and reads a float followed by the unit "V". A reply without the "V" is a parsing
 * error.
 */
package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class AtModuleVoltageCommand extends AtCommand {

	public AtModuleVoltageCommand() {
		super("RV", TAG_AT_MODULE_VOLTAGE);
	}

	@Override
	protected String formatValue() {
		// Formats with one decimal in the device locale, so 12.34 gives "12.3", or "12,3" where a
		// comma is the decimal mark.
		return String.format(Locale.getDefault(), "%.1f", value);
	}

	private float value;

	@Override
	protected void onDataRead() {
		value = mParser.readFloat();
		if (mParser.match("V") == 0) {
			setState(STATE_COMPLETED_PARSING_ERROR);
		} else {
			setState(STATE_COMPLETED_NO_ERROR);
		}
	}
	
	@Override
	public int getResultUnit() {
		return 12;
	}
}
