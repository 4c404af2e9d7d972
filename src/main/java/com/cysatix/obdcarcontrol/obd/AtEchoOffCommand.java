package com.cysatix.obdcarcontrol.obd;

public class AtEchoOffCommand extends AtCommand {

	public AtEchoOffCommand() {
		super("E0", 1000005);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The echo flag is cleared before the reply is checked, so it changes even on failure.
		setEchoModeOn(false);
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
