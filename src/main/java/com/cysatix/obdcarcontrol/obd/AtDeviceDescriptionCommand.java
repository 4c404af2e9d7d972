package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.tools.Logger;

public class AtDeviceDescriptionCommand extends AtCommand {
	
	public AtDeviceDescriptionCommand() {
		super("@1", TAG_AT_MODULE_DESCRIPTION);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		// Any text up to CR is accepted and logged. An empty line still completes with no error.
		response = mParser.readUntil('\r');
    	Logger.i("Device description: '%s'", response);
		setState(STATE_COMPLETED_NO_ERROR);
	}
	
	@Override
	protected String formatValue() {
		return response;
	}

}
