package com.cysatix.obdcarcontrol.obd;

public class AtDescribeCurProtocolByNumberCommand extends AtCommand {
	
	public AtDescribeCurProtocolByNumberCommand() {
		super("DPN", TAG_AT_DESCRIBE_CURRENT_PROTOCOL_BY_NUMBER);
	}
	
	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		// Uses the hex digit of the last character, so "A6" gives raw value 6 and "AC" gives 12. An
		// empty response throws here.
		int number = Character.digit(response.charAt(response.length()-1), 16);
		// the last character is expected to be a protocol number from '0' to 'C'
		if ((number >= 0) && (number <= 0xC)) {
			setRawValue(number);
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
