/*
 * Parses fast-init KWP headers the same way as ObdProtocol4: the length comes from the first
 * byte's low six bits, the second byte is skipped, and the third byte is cached as the ECU id.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.parser.Parser;

public class ObdProtocol5 extends ObdProtocol {

	public static final String TAG = "ISO 14230-4 KWP (fast init, 10.4 kbaud)";
	public static final int TAG_NO = 5;

    @Override
    public void readHeader(Parser parser) {
	    // Read the header bytes ...
        int opcode;
	    opcode = parser.readHexString(2);
	    int msgLen = opcode & 63;
	    parser.skipWhite();

	    opcode = parser.readHexString(2);
	    parser.skipWhite();

	    opcode = parser.readHexString(2);
	    if (opcode == Integer.MIN_VALUE)
            cachedEcuId = -1;
		else
	        cachedEcuId = opcode;

	    // Are we using extended length?
	    if (msgLen == 0) {
	    	parser.skipWhite();
	    	opcode = parser.readHexString(2);
	    	msgLen = opcode;
	    }

	    cachedMsgLength = msgLen - 2;
    }

    @Override
    public int readChecksum(Parser parser) {
		// Returns the two-digit hex byte that follows the payload.
		return parser.readHexString(2);
	}

	@Override
	public String getName() { return TAG; }

	@Override
	public int getNo() { return TAG_NO; }
}
