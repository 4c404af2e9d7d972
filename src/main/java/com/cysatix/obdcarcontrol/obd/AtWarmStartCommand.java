package com.cysatix.obdcarcontrol.obd;

public class AtWarmStartCommand extends AtCommand {

	public AtWarmStartCommand() {
		super("WS", TAG_AT_WARM_START);
	}
	
	String response;
	
	@Override
	protected void onDataRead() {
		// The first line and two CRs are skipped, then the reply line is read. Mode flags are
		// reset and the command completes with no error whatever the reply.
		mParser.skipUntil('\r');
		mParser.match("\r\r");
		response = mParser.readUntil('\r');
		setEchoModeOn(true);
		setSpacesModeOn(true);
		setHeadersModeOn(false);
		setState(STATE_COMPLETED_NO_ERROR);
	}
	
	@Override
	protected String formatValue() {
		return response;
	}

}
