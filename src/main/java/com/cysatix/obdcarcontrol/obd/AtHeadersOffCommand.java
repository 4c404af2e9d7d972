/*
 * Sends ATH0 and expects the reply "OK".
 */
package com.cysatix.obdcarcontrol.obd;

public class AtHeadersOffCommand extends AtCommand {

	public AtHeadersOffCommand() {
		super("H0", TAG_AT_HEADERS_OFF);
	}

	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// The headers flag is cleared before the reply is checked, so headers are off even after a
		// parsing error.
		setHeadersModeOn(false);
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
