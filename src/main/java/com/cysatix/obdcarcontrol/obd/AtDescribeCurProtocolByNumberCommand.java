package com.cysatix.obdcarcontrol.obd;

public class AtDescribeCurProtocolByNumberCommand extends AtCommand {
	
	public AtDescribeCurProtocolByNumberCommand() {
		super("DPN", 1000002);
	}
	
	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// Uses the char code of the last character, so "A6" gives '6' and raw value 6. An empty
		// response throws here.
		int number = response.charAt(response.length()-1);
		// the last character is expected to be a protocol number from '0' to 'C'
		if ((number >= '0') && (number <= 'C')) {
			number -= '0';
			setRawValue(number);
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
