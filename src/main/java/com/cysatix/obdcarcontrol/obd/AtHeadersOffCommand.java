package com.cysatix.obdcarcontrol.obd;

public class AtHeadersOffCommand extends AtCommand {

	public AtHeadersOffCommand() {
		super("H0", 1000016);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The headers flag is cleared before the reply is checked, even on failure.
		setHeadersModeOn(false);
		if (response.equals("OK")) {
			setState(0);
		} else {
			setState(6);
		}
	}
	
	@Override
	protected String formatValue() {
		return response;
	}
}
