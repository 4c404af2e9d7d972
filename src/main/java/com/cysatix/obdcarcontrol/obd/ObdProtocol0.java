/*
 * Placeholder for automatic protocol selection. Its header and checksum reads consume nothing, so
 * the cached ECU id and length keep their prior values, which start at zero.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.parser.Parser;

public class ObdProtocol0 extends ObdProtocol {

	public static final String TAG = "AUTO";
	public static final int TAG_NO = 0;

    @Override
    public void readHeader(Parser parser) { }
    @Override
    public int readChecksum(Parser parser) { return 0; }
	@Override
	public String getName() { return TAG; }
	@Override
	public int getNo() { return TAG_NO; }
}
