package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.tools.Logger;

public class AtElmVersionCommand extends AtCommand {
	
	public AtElmVersionCommand() {
		super("I", 1000003);
	}
	
	String response;
	
	/**
	 * Unlike its siblings this method is public. Any version line is accepted and logged.
	 */
	@Override
	public void onDataRead() {
		response = mParser.readUntil('\r');
    	Logger.i("Version: '%s'", response);
		setState(0);
	}
	
	@Override
	protected String formatValue() {
		return response;
	}
}
