/*
 * Sends ATDP and keeps the reply line up to CR as the formatted value. Any reply, even an empty
 * one, completes with no error.
 */
package com.cysatix.obdcarcontrol.obd;

public class AtDescribeCurProtocolCommand extends AtCommand {
	
	public AtDescribeCurProtocolCommand() {
		super("DP", TAG_AT_DESCRIBE_CURRENT_PROTOCOL);
	}
	
	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		setState(STATE_COMPLETED_NO_ERROR);
	}
	
	@Override
	protected String formatValue() {
		return response;
	}

}
