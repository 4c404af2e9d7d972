/*
 * Sends ATE0 and expects the reply "OK".
 */
package com.cysatix.obdcarcontrol.obd;

public class AtEchoOffCommand extends AtCommand {

	public AtEchoOffCommand() {
		super("E0", TAG_AT_ECHO_OFF);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The echo flag is cleared before the reply is checked, so echo is off even when the
		// command ends with a parsing error.
		setEchoModeOn(false);
		if (response.equals("OK")) {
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
