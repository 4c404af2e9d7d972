/*
 * Sends ATD. On the reply "OK" it sets the echo, spaces and headers flags to on, on and off; any
 * other reply is a parsing error.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.tools.Logger;

public class AtSetToDefaultCommand extends AtCommand {

	public AtSetToDefaultCommand() {
		super("D", TAG_AT_SET_TO_DEFAULT);
	}
	
	String response;

	@Override
	protected String formatValue() {
		return response;
	}

	@Override
	protected void onPreProcess() {
		super.onPreProcess();
		// Echo is forced on before the reply is parsed, whatever the flag was before.
		setEchoModeOn(true);
	}
	@Override
	protected void checkEcho() {
		// Look for the echo manually and only log whether it was found
		int size = mParser.match(getFormattedRequest());
		if (size == 0) {
			Logger.d("%s undetected echo", getClass().toString());
		} else {
			Logger.d("%s detected echo", getClass().toString());
		}
	}
	@Override
	protected void onDataRead() {
		// Skips the text up to the first CR and one more CR, then reads the reply line.
		mParser.skipUntil('\r');
		mParser.match("\r");
		response = mParser.readUntil('\r');
		if (response.equals("OK")) {
			setEchoModeOn(true);
			setSpacesModeOn(true);
			setHeadersModeOn(false);
			setState(STATE_COMPLETED_NO_ERROR);
		} else {
			setState(STATE_COMPLETED_PARSING_ERROR);
		}
	}
}
