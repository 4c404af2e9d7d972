/*
 * Sends ATI, logs the reply line up to CR and keeps it as the formatted value. Any reply completes
 * with no error.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.tools.Logger;

public class AtElmVersionCommand extends AtCommand {
	
	public AtElmVersionCommand() {
		super("I", TAG_AT_MODULE_VERSION);
	}
	
	String response;
	
	@Override
	public void onDataRead() {
		response = mParser.readUntil('\r');
    	Logger.i("Version: '%s'", response);
		setState(STATE_COMPLETED_NO_ERROR);
	}
	
	@Override
	protected String formatValue() {
		return response;
	}
}
