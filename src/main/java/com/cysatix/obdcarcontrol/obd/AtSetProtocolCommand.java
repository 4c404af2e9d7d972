package com.cysatix.obdcarcontrol.obd;

public class AtSetProtocolCommand extends AtCommand {
	private int mProtocol;

    public AtSetProtocolCommand() {
		super("SP0", 1000008);
        mProtocol = 0;
	}

	public AtSetProtocolCommand(int protocol) {
		// The protocol is appended in decimal, e.g. 6 sends "ATSP6".
		super("SP" + protocol, 1000008);
        this.mProtocol = protocol;
	}
	
	String response;
	
	@Override
	protected void onDataRead() {
		response = mParser.readUntil('\r');
		if (response.equals("OK")) {
			setState(0);
		} else {
			// A rejected reply gives state 13 rather than the 6 used by the other commands.
			setState(13);
		}
	}
	
	@Override
	protected String formatValue() {
		return response;
	}
}
