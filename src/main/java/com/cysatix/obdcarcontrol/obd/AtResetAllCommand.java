package com.cysatix.obdcarcontrol.obd;

public class AtResetAllCommand extends AtCommand {
	
	public AtResetAllCommand() {
		super("Z", TAG_AT_RESET_ALL);
	}
	
	String response;
	
	@Override
	protected void onDataRead() {
		// Two leading CRs are consumed if present before the reply line is read.
		mParser.match("\r\r"); // ignore this
		response = mParser.readUntil('\r');
		// The mode flags match those set by AtSetToDefaultCommand. The command completes with no error whatever the reply.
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
