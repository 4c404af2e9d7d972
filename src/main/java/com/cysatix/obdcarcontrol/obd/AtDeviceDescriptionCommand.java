package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.tools.Logger;

public class AtDeviceDescriptionCommand extends AtCommand {
	
	public AtDeviceDescriptionCommand() {
		super("@1", 1000006);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		// Any text up to CR is accepted and logged. An empty line still gives state 0.
		response = mParser.readUntil('\r');
    	Logger.i("Device description: '%s'", response);
		setState(0);
	}
	
	@Override
	protected String formatValue() {
		return response;
	}

}
