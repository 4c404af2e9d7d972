package com.cysatix.obdcarcontrol.obd;

public class AtEchoOnCommand extends AtCommand {

	public AtEchoOnCommand() {
		super("E1", 1000004);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The echo flag is set before the reply is checked, even on failure.
		setEchoModeOn(true);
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
