package com.cysatix.obdcarcontrol.obd;

public class AtSpacesOffCommand extends AtCommand {

	public AtSpacesOffCommand() {
		super("S0", 1000014);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The spaces flag changes only on "OK", unlike the echo and headers commands.
		if (response.equals("OK")) {
			setSpacesModeOn(false);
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
