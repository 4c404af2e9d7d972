package com.cysatix.obdcarcontrol.obd;

public class AtHeadersOnCommand extends AtCommand {

	public AtHeadersOnCommand() {
		super("H1", 1000015);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The headers flag is set before the reply is checked, even on failure.
		setHeadersModeOn(true);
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
