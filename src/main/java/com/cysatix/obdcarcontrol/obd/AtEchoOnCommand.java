/*
 * Sends ATE1 and expects the reply "OK".
 */
package com.cysatix.obdcarcontrol.obd;

public class AtEchoOnCommand extends AtCommand {

	public AtEchoOnCommand() {
		super("E1", TAG_AT_ECHO_ON);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The echo flag is set before the reply is checked, so echo is on even when the command
		// ends with a parsing error.
		setEchoModeOn(true);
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
