/*
 * Parses KWP frame headers made of three two-digit hex bytes plus an optional extended-length
 * byte. It caches the third byte as the ECU id and the length minus two as the message length.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.parser.Parser;

public class ObdProtocol4 extends ObdProtocol {

	public static final String TAG = "ISO 14230-4 KWP (5 baud init, 10.4 kbaud)";
	public static final int TAG_NO = 4;

    @Override
    public void readHeader(Parser parser) {
	    // Read the header bytes ...
        int opcode;
	    opcode = parser.readHexString(2);
	    // The low six bits of the first byte hold the length; for example, 0x86 gives 6, so
	    // cachedMsgLength becomes 4.
	    int msgLen = opcode & 63;
	    parser.skipWhite();

	    // The second byte is read only to move past it; its value is overwritten by the next read.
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
		return parser.readHexString(2);
	}

	@Override
	public String getName() { return TAG; }

	@Override
	public int getNo() { return TAG_NO; }
}
