/*
 * Sends ATS1 and expects the reply "OK".
 */
package com.cysatix.obdcarcontrol.obd;

public class AtSpacesOnCommand extends AtCommand {

	public AtSpacesOnCommand() {
		super("S1", TAG_AT_SPACES_ON);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		if (response.equals("OK")) {
			// The spaces flag is set only on "OK", so a parsing error leaves the earlier value in
			// place.
			setSpacesModeOn(true);
			setState(STATE_COMPLETED_NO_ERROR);
		} else {
			setState(STATE_COMPLETED_PARSING_ERROR);
		}
	}
	
	@Override
	protected String formatValue() {
		return response;
	}
}
