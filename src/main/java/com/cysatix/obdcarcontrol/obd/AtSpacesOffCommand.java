/*
 * Sends ATS0 and expects the reply "OK".
 */
package com.cysatix.obdcarcontrol.obd;

public class AtSpacesOffCommand extends AtCommand {

	public AtSpacesOffCommand() {
		super("S0", TAG_AT_SPACES_OFF);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		if (response.equals("OK")) {
			// Unlike the echo and header commands, this changes the spaces flag only when the
			// reply is "OK".
			setSpacesModeOn(false);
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
