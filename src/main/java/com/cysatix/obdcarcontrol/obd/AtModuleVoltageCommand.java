package com.cysatix.obdcarcontrol.obd;

import java.util.Locale;

public class AtModuleVoltageCommand extends AtCommand {

	public AtModuleVoltageCommand() {
		super("RV", 1000007);
	}

	@Override
	protected String formatValue() {
		// Uses the default locale, so 12.6 may print as "12,6".
		return String.format(Locale.getDefault(), "%.1f", value);
	}

	private float value;

	@Override
	protected void onDataRead() {
		value = mParser.readFloat();
		// A number must be followed by "V", e.g. "12.6V" gives 12.6.
		if (mParser.match("V") == 0) {
			setState(6);
		} else {
			setState(0);
		}
	}
	
	@Override
	public int getResultUnit() {
		return 12;
	}
}
