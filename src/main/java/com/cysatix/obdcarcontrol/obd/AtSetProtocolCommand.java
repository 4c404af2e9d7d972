package com.cysatix.obdcarcontrol.obd;

public class AtSetProtocolCommand extends AtCommand {
	private int mProtocol;

    public AtSetProtocolCommand() {
		super("SP0", TAG_AT_SET_PROTOCOL);
        mProtocol = 0;
	}

	public AtSetProtocolCommand(int protocol) {
		// The protocol is appended in decimal, e.g. 6 sends "ATSP6".
		super("SP" + protocol, TAG_AT_SET_PROTOCOL);
        this.mProtocol = protocol;
	}
	
	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		if (response.equals("OK")) {
			setState(STATE_COMPLETED_NO_ERROR);
		} else {
			// A rejected reply gives an unknown error rather than the parsing error of the other commands.
			setState(STATE_COMPLETED_UNKNOWN_ERROR);
		}
	}
	
	@Override
	protected String formatValue() {
		return response;
	}
}
