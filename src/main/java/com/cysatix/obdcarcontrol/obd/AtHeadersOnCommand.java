/*
 * Sends ATH1 and expects the reply "OK".
 */
package com.cysatix.obdcarcontrol.obd;

public class AtHeadersOnCommand extends AtCommand {

	public AtHeadersOnCommand() {
		super("H1", TAG_AT_HEADERS_ON);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The headers flag is set before the reply is checked, so headers are on even after a
		// parsing error.
		setHeadersModeOn(true);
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
