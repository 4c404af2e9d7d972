package com.cysatix.obdcarcontrol.obd;

public class AtDescribeCurProtocolCommand extends AtCommand {
	
	public AtDescribeCurProtocolCommand() {
		super("DP", 1000001);
	}
	
	String response;
	
	@Override
	protected void onDataRead() {
		// The reply line is kept verbatim, and any text counts as success.
		response = mParser.readUntil('\r');
		setState(0);
	}
	
	@Override
	protected String formatValue() {
		return response;
	}

}
