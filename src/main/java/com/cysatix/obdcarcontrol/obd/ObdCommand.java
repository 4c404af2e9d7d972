package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.ObdSession;
import com.cysatix.obdcarcontrol.parser.Parser;
import com.cysatix.obdcarcontrol.tools.Logger;
import com.cysatix.obdcarcontrol.tools.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormatSymbols;

/**
 * Base class for all OBD commands.
 */
public abstract class ObdCommand extends ElmCommand {

    /*** Static field used the same in any OBD-block commands */
    protected static final DecimalFormatSymbols mDecimalFormatSymbols = new DecimalFormatSymbols();
    /**
     * Read once from the default locale when the class loads, so a later locale change is not
     * picked up.
     */
    protected static final char mDecimalSeparator = mDecimalFormatSymbols.getDecimalSeparator();

    private int mLineNo;

    /*** If framed mode is ON we need to know the lenght of the message */
    private int mDataLength = 0;
    private int mEcuNumber = -1;

    private int mResponseDataSymbolsLength;

    /**
     * Builds the request from mode and command tags.
     *
     * Response will have tag as mModeTag + 0x40, and mCommandTag too.
     *
     * @param mode p.e. 0x01
     * @param command p.e. 0x23
     * @param responseDataSymbolsLength number of hex symbols of the response data
     */
    public ObdCommand(int mode, int command, int responseDataSymbolsLength) {
        // For mode 0x01 and command 0x0C, the request is "010C", the receipt tag is 0x41 and the
        // receipt is "410C".
        super(null, command);
        mModeTag = mode;
        mMode = String.format("%02X", mModeTag);
        setRequest(String.format("%02X%02X", mModeTag, command));
        mReceiptTag = mModeTag + 0x40;
        mReceipt = String.format("%02X%02X", mReceiptTag, mCommandTag);
        mResponseDataSymbolsLength = responseDataSymbolsLength;
    }

    /**
     * Returns received DATA length value taken from the header when headers mode is ON.
     *
     * @return response DATA length in bytes, 0 if unknown.
     */
    protected int getDataLength() {
        return mDataLength;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.OBD_COMMAND;
    }

    @Override
    public String getFormattedRequest() {
        // The adapter acts on the request only once it sees the trailing carriage return.
        return getRequest() + "\r";
    }

    /**
     * Checks the response for service messages of the adapter
     * (SEARCHING, UNABLE, BUS ERROR, STOPPED, NO DATA) and sets the state accordingly.
     */
    private void checkServiceMessages() {
        // SEARCHING is tested first because it takes its own line, and UNABLE or STOPPED may
        // follow on the next line.
        if (mParser.match("SEARCHING") != 0) {
            mParser.skipUntil('\r');
            mParser.match("\r");
            if (mParser.match("UNABLE") != 0) {
                mParser.skipUntil('\r');
                setState(STATE_COMPLETED_PROTOCOL_LOSS);
                return; // esentially stop everything you're doing!
            } else if (mParser.match("STOPPED") != 0) {
                mParser.skipUntil('\r');
                setState(STATE_COMPLETED_STOPPED);
                return;
            }
        }

        // Handles the "BUS ...: ERROR" form and the "BUS ...: STOPPED" form: skips to the colon,
        // then reads the word after it.
        if (mParser.match("BUS") != 0) {
            mParser.skipUntil(':');
            mParser.match(":");
            mParser.skipWhite();
            if (mParser.match("ERROR") != 0) {
                mParser.skipUntil('\r');
                setState(STATE_COMPLETED_PROTOCOL_LOSS);
                return; // esentially stop everything you're doing!
            } else if (mParser.match("STOPPED") != 0) {
                mParser.skipUntil('\r');
                setState(STATE_COMPLETED_STOPPED);
                return;
            }
        }

        if (mParser.match("STOPPED") != 0) {
            mParser.skipUntil('\r');
            setState(STATE_COMPLETED_STOPPED);
            return;
        }

        // there is no data (this is ok)
        if (mParser.match("NO DATA") != 0) {
            mParser.skipUntil('\r');
            setState(STATE_COMPLETED_NO_DATA);
        }
    }

    /**
     * If echo mode is on we need to check that the request is echoed back.
     */
    @Override
    protected void checkEcho() {
        if (isEchoModeOn()) {
            // The echo is two hex pairs, mode then command. A mismatch sets the echo error, and
            // processResponse stops.
            int i1 = mParser.readHexString(2);
            mParser.skipWhite();
            int i2 = mParser.readHexString(2);
            if ((i1 == mModeTag) && (i2 == mCommandTag)) {
                mParser.readUntil('\r');
            } else {
                setState(STATE_COMPLETED_CHECK_ECHO_ERROR);
            }
        }
    }

    /**
     * Checks RECEIPT: 41 01 ....
     */
    protected void checkReceiptCommand() {
        // The receipt must be the mode plus 0x40, then the same command. For example, "01 0C" is
        // answered by "41 0C".
        int i1 = mParser.readHexString(2);
        mParser.skipWhite();
        int i2 = mParser.readHexString(2);
        if ((i1 != mReceiptTag) || (i2 != mCommandTag)) {
            setState(STATE_COMPLETED_CHECK_RECEIPT_ERROR);
        }
    }

    @Override
    public void notifyListener() {
        if (mListener != null) mListener.onCommandDataUpdateListener(this, mLineNo);
    }

    public int getEcuNumber() {
        return mEcuNumber;
    }

    /**
     * Processes obd response string, to the end!
     *
     * @param parser  can be null or new object
     * @param buffer  device buffer where device's response data are
     */
    @Override
    protected void processResponse(ObdSession obdSession, Parser parser,
                                   long timeout, long sleep100, InputStream buffer)
            throws IOException, InterruptedException {

        // The first parser set is kept for all later calls, so the parser argument only matters on
        // the first call.
        if (mParser == null) {
            mParser = parser == null ? new Parser() : parser;
        }

        // If the raw read fails, this returns without notifying the listener.
        if (!readRawData(timeout, sleep100, buffer)) return;

        onPreProcess();

        mDebugMessage = mParser.toString();

        checkQuestion();
        if (!checkState(STATE_PROCESSING)) return;

        checkEcho();
        if (!checkState(STATE_PROCESSING)) return;

        checkServiceMessages();

        // SEARCHING, UNABLE, STOPPED
        if (!checkState(STATE_PROCESSING)) {
            Logger.d("There is service message: state: %d, msg: %s", getState(), mParser.toString());
            notifyListener();
            return;
        }

        // Each pass parses one frame, such as one ECU's line. mLineNo tells the listener which
        // frame the value came from.
        mLineNo = 0;
        while (!mParser.isEmpty()) {
            // always reset to 'process RESPONSE' state
            setState(STATE_PROCESSING);

            readHeader(obdSession);
            if (!checkState(STATE_PROCESSING)) {
                notifyListener();
                return;
            }

            checkReceiptCommand();
            if (!checkState(STATE_PROCESSING)) {
                notifyListener();
                return;
            }

            // This method IS mandatory! setState(STATE_COMPLETED_NO_ERROR) is set here.
            onDataRead();

            // Checksum
            checksum(obdSession);
            // If onDataRead left the state at STATE_PROCESSING, the run-time error makes the check
            // below stop the loop.
            if (checkState(STATE_PROCESSING)) setState(STATE_COMPLETED_RUN_TIME_ERROR); // Do NOT use ELSE!!!

            onPostProcess();
            if (!checkState(STATE_COMPLETED_NO_ERROR)) {
                notifyListener();
                return;
            }

            onResultProcess();
            notifyListener();

            // A blank line between frames is consumed here. Otherwise a single carriage return
            // ends the frame.
            if (mParser.match("\r\r") != 0) {
                // This is ok. Data for the next frame received.
            } else {
                mParser.match("\r");
            }
            mLineNo += 1;
        }
    }

    /**
     * Reads the message header (ECU id and data length) when headers mode is ON.
     */
    private void readHeader(ObdSession session) {
        // Without headers mode, or without a session protocol, the ECU number and data length keep
        // their previous values.
        if (isHeadersModeOn()) {
            ObdProtocol protocol = null;
            if (session != null) {
                protocol = session.getObdProtocol();
            }
            if (protocol != null) {
                protocol.readHeader(mParser);
                mEcuNumber = protocol.getCachedEcuId();
                // An unknown ECU id (-1) ends the frame with a header error. A zero message
                // length ends it with a message length error.
                if (mEcuNumber == -1) {
                    setState(STATE_COMPLETED_HEADER_ERROR);
                    return;
                }
                mDataLength = protocol.getCachedMsgLength();
                if (mDataLength == 0) {
                    setState(STATE_COMPLETED_MSG_LENGTH_ERROR);
                    return;
                }
            }
        }
    }

    /**
     * The receipt contains Checksum value in the end here.
     * Reads checksum and checks ecu number.
     */
    private void checksum(ObdSession session) {
        if (isHeadersModeOn()) {
            ObdProtocol protocol = null;
            if (session != null) {
                protocol = session.getObdProtocol();
            }
            if (protocol != null) {
                Log.append2("Checksum: 0x%X", protocol.readChecksum(mParser));
                if (mEcuNumber == -1) {
                    setState(STATE_COMPLETED_CHECKSUM_ERROR);
                    return;
                }
            }
        }
    }

    /**
     * Fired AFTER all parsing has finished!
     * It must guarantee that mRawValue is set correctly!!!
     */
    @Override
    protected void onDataRead() {
        // Recalculate only by using length, retrieved from HEADERS
        if (getDataLength() != 0) mResponseDataSymbolsLength = getDataLength() * 2;
        setRawValue(mParser.readHexString(mResponseDataSymbolsLength));
        Log.append2("onDataRead()#mRawValue=0x%X", getRawValue());
        setState(STATE_COMPLETED_NO_ERROR);
    }

    /**
     * Fired AFTER all parsing.
     */
    @Override
    protected void onPostProcess() {}

}
