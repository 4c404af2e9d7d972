/*
 * Parses CAN headers made of a three-digit hex id and a two-digit length. Only ids 0x7E8 through
 * 0x7EF are accepted as the cached ECU id.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.parser.Parser;

public class ObdProtocol6 extends ObdProtocol {

	public static final String TAG = "ISO 15765-4 CAN (11 bi ID, 500 kbaud)";
	public static final int TAG_NO = 6;

    @Override
    public void readHeader(Parser parser) {
        int opcode;
	    opcode = parser.readHexString(3);
	    if (opcode == Integer.MIN_VALUE)
	        cachedEcuId = -1;
	    else {
		    // Any other id, like the Integer.MIN_VALUE result, caches -1.
		    if ((opcode < 0x7e8) || (opcode > 0x7ef))
			    cachedEcuId = -1;
		    else
	            cachedEcuId = opcode;
	    }
	    // For example, id 0x7E8 with length byte 0x06 caches ECU 0x7E8 and length 4; an
	    // Integer.MIN_VALUE length caches 0.
	    opcode = parser.readHexString(2);
	    if (opcode == Integer.MIN_VALUE)
            cachedMsgLength = 0;
		else
            cachedMsgLength = opcode - 2;
    }
    @Override
    public int readChecksum(Parser parser) { return 0; }
	@Override
	public String getName() { return TAG; }
	@Override
	public int getNo() { return TAG_NO; }
}
