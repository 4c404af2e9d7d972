/*
 * An internal command that sends nothing; processing its response sleeps for the given time and
 * then reports success, so a task running it pauses the sequence.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.ObdSession;
import com.cysatix.obdcarcontrol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ElmWaitCommand extends ElmCommand
{
    private long mWait;

    @Override
    public CommandType getCommandType() {
        return CommandType.INTERNAL_COMMAND;
    }

    public ElmWaitCommand(long wait)
    {
        super("", TAG_WAIT);
        mWait = wait;
    }

    @Override
    protected void onDataRead()
    {
    }

    @Override
    public void sendRequest(ObdSession session, OutputStream out) throws IOException, InterruptedException
    {
    }

    @Override
    public void processResponse(ObdSession session, Parser parser, long timeStart, long timeOut, InputStream in) throws IOException, InterruptedException
    {
        // The wait is in milliseconds; the timeout and input are ignored, and an interrupt throws
        // before the state is set.
        Thread.sleep(mWait);
        setState(STATE_COMPLETED_NO_ERROR);
    }
}
