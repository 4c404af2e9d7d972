/*
 * Base for ELM adapter commands sent with an "AT" prefix, so "E0" becomes "ATE0". processResponse
 * reads the reply and then runs pre-processing, the echo check, the question check and the
 * subclass's onDataRead, stopping once the state leaves STATE_PROCESSING. Each subclass sets its
 * final state in onDataRead.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.ObdSession;
import com.cysatix.obdcarcontrol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;

public abstract class AtCommand extends ElmCommand {

	public AtCommand(String command, int tag) {
		super("AT" + command, tag);
	}

	@Override
    public CommandType getCommandType() {
        return CommandType.AT_COMMAND;
    }

    @Override
    protected void processResponse(ObdSession session, Parser parser, long readTimeoutMs,
                                   long responseWaitTimeoutMs, InputStream is)
            throws IOException, InterruptedException {

        // The parser is assigned only once, so a parser passed on a later call is ignored.
        if (mParser == null) {
            mParser = (parser == null) ? new Parser() : parser;
        }

        // If no raw data is read, the method returns before any hook runs.
        if (!readRawData(readTimeoutMs, responseWaitTimeoutMs, is)) {
            return;
        }

        onPreProcess();

        mDebugMessage = mParser.toString();

        checkEcho();
        if (!checkState(STATE_PROCESSING)) {
            return;
        }

        checkQuestion();
        if (!checkState(STATE_PROCESSING)) {
            return;
        }

        onDataRead();
        // A subclass that leaves the state at STATE_PROCESSING after reading gets a run-time error.
        if (checkState(STATE_PROCESSING)) {
            setState(STATE_COMPLETED_RUN_TIME_ERROR);
        }

        onPostProcess();
        // Only STATE_COMPLETED_NO_ERROR leads to result processing and notification.
        if (!checkState(STATE_COMPLETED_NO_ERROR)) {
            return;
        }

        onResultProcess();
        notifyListener();
    }

    @Override
    public int getResultUnit() {
        return 0;
    }
}
