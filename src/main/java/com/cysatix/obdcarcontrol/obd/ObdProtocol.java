/*
 * Base for protocol header parsers. readHeader consumes a frame header from a Parser and stores
 * the ECU id and payload length, which the getters then return.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.parser.Parser;

public abstract class ObdProtocol {

    protected int cachedEcuId = 0;
    protected int cachedMsgLength = 0;

    public int getCachedEcuId() { return cachedEcuId; }
    public int getCachedMsgLength() { return cachedMsgLength; }

    public abstract void readHeader(Parser parser);
    public abstract int readChecksum(Parser parser);
    public abstract String getName();
    public abstract int getNo();
}
