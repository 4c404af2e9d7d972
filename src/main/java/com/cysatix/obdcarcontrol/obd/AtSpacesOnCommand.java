package com.cysatix.obdcarcontrol.obd;

public class AtSpacesOnCommand extends AtCommand {

	public AtSpacesOnCommand() {
		super("S1", 1000013);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The spaces flag changes only on "OK", unlike the echo and headers commands.
		if (response.equals("OK")) {
			setSpacesModeOn(true);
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
