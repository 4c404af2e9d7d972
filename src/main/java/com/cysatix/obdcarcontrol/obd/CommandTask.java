/*
 * Wraps one ElmCommand and runs it over the adapter streams. executeCommand holds a lock on
 * ElmCommand.class while it clears pending input, sends the request and processes the response
 * with a timeout of 15000. It repeats the request while the command ends in an echo, receipt or
 * parsing error state. Each run records send, read and total times, plus a delta between
 * consecutive completions that is shared by all tasks and feeds the average behind getFrequency.
 * Flag changes and run requests go to one static CommandTaskExecutionListener, while a per-task
 * OnCommandTaskListener hears the start and finish of each execution.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.DataProcessor;
import com.cysatix.obdcarcontrol.ObdSession;
import com.cysatix.obdcarcontrol.parser.Parser;
import com.cysatix.obdcarcontrol.tools.Logger;
import com.cysatix.obdcarcontrol.tools.SlickAverage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandTask
{
    // command execution flags
    public final static int EF_CLEAN      = 0x0000;
    /**
     * Flags are single bits combined with OR; startExecution sets EF_ACTIVE, runOnce sets
     * EF_ACTIVE and EF_FORCE_ONCE together (mask 0x0005), and stopExecution clears only EF_ACTIVE.
     */
    public final static int EF_ACTIVE     = 0x0001;
    public final static int EF_REPEAT     = 0x0002;
    public final static int EF_FORCE_ONCE = 0x0004;

    /**
     * Task states are negative; after a run mState holds the command's own state instead, and
     * getError turns either kind into text.
     */
    public final static int STATE_RUNNING       = -1;
    public final static int STATE_QUEUE_WAITING = -2;
    public final static int STATE_INIT          = -3;

    private int mState = STATE_INIT;

    private long mSendExecutionTime = 0;
    private long mReadExecutionTime = 0;
    private long mTotalExecutionTime = 0;
    /**
     * Shared by all tasks: the time of the most recent completed read by any task, 0 until the
     * first one.
     */
    private static long mCommonExecutionTime;
    /**
     * Milliseconds between the two most recent completions across all tasks; 0 for the very first
     * completion.
     */
    private static long mCommonLastDeltaTime;
    private long mExecutionTime = 0;

    /**
     * Shared formatting objects, reused and mutated only inside executeCommand's block
     * synchronized on ElmCommand.class.
     */
    private static final Date mUpdateTime = new Date(0);
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private String mFormattedUpdateTime = "";
    private String mFormattedExecuteTime = "";

    private ElmCommand mElmCommand;
    private int mExecutionFlags = 0;
    private DataProcessor mDataProcessor = null;
    protected OnCommandTaskListener mCommandTaskListener = null;

    /**
     * Shared average of the completion deltas of all tasks, read by getFrequency.
     */
    private static SlickAverage mSlickAverage = new SlickAverage(40);
    /**
     * One listener for every task, replaced through setExecuteListener.
     */
    private static CommandTaskExecutionListener mExecutionListener;
    private int mSpecification = 0;

    public interface OnCommandTaskListener
    {
        void onExecuteCommandStart(CommandTask task);
        void onExecuteCommandFinish(CommandTask task);
    }

    public interface CommandTaskExecutionListener
    {
        void onCommandTaskPreExecute(CommandTask task);
        void onCommandTaskPostExecute(CommandTask task);
        void onCommandTaskExecute(CommandTask task);
        void onCommandTaskExecutionFlagChanged(CommandTask task);
    }

    //------------------------------------------------------------------------------

    public CommandTask(ElmCommand command)
    {
        mElmCommand = command;
    }

    public CommandTask(OnCommandTaskListener commandTaskListener, ElmCommand command)
    {
        mElmCommand = command;
        mCommandTaskListener = commandTaskListener;
    }

    /**
     * Only the constructors that take flags register this task with the command through setTask
     * and report the initial flags to the execution listener.
     */
    public CommandTask(ElmCommand command, int executionFlags)
    {
        mElmCommand = command;
        mElmCommand.setTask(this);
        mExecutionFlags = executionFlags;
        onExecutionFlagsChanged();
    }

    public CommandTask(OnCommandTaskListener commandTaskListener, ElmCommand command, int executionFlags)
    {
        mElmCommand = command;
        mCommandTaskListener = commandTaskListener;
        mElmCommand.setTask(this);
        mExecutionFlags = executionFlags;
        onExecutionFlagsChanged();
    }

    //------------------------------------------------------------------------------

    public void setSpecification(int specification)
    {
        mSpecification = specification;
    }

    public int getSpecification()
    {
        return mSpecification;
    }

    //------------------------------------------------------------------------------

    public int getExecutionFlags()
    {
        return mExecutionFlags;
    }

    /**
     * Turns the average delta in milliseconds into executions per second, e.g. an average of 250
     * gives 4.0; an average of 0 returns 0 instead of dividing by zero.
     */
    public static float getFrequency() {
        float freq = mSlickAverage.getAverage();
        return freq == 0 ? 0 : 1000 / freq;
    }

    /**
     * Notifies the shared execution listener, then returns the stored value, which is the
     * argument.
     */
    public int setExecutionFlags(int executionFlags)
    {
        mExecutionFlags = executionFlags;
        onExecutionFlagsChanged();
        return mExecutionFlags;
    }

    private void onExecutionFlagsChanged()
    {
        if (mExecutionListener != null)
            mExecutionListener.onCommandTaskExecutionFlagChanged(this);
    }

    //------------------------------------------------------------------------------

    public int getState()
    {
        return mState;
    }

    //------------------------------------------------------------------------------

    public String getError()
    {
        String text;
        // Unknown states fall through to an empty string, the same text as STATE_INIT.
        int state = getState();
            switch (state)
            {
                case STATE_RUNNING:
                    text = "Running...";
                    break;

                case STATE_QUEUE_WAITING:
                    text = "Queue waiting...";
                    break;

                case STATE_INIT:
                    text = "";
                    break;

                case ElmCommand.STATE_COMPLETED_NO_ERROR:
                    text = "OK";
                    break;

                case ElmCommand.STATE_COMPLETED_NO_DATA:
                    text = "NO DATA";
                    break;

                case ElmCommand.STATE_COMPLETED_PROTOCOL_LOSS:
                    text = "UNABLE TO CONNECT";
                    break;

                case ElmCommand.STATE_COMPLETED_TIME_OUT:
                    text = "TIME OUT";
                    break;

                case ElmCommand.STATE_COMPLETED_PARSING_ERROR:
                    text = "PARSING ERROR";
                    break;

                default:
                    text = "";
                    break;
            }

        return text;
    }

    public DataProcessor getDataProcessor()
    {
        return mDataProcessor;
    }

    public ElmCommand getCommand()
    {
        return mElmCommand;
    }

    public long getSendExecutionTime()
    {
        return mSendExecutionTime;
    }

    public long getReadExecutionTime()
    {
        return mReadExecutionTime;
    }

    public long getTotalExecutionTime()
    {
        return mTotalExecutionTime;
    }

    public long getExecutionTime()
    {
        return mExecutionTime;
    }

    /**
     * Returns the static value shared by all tasks, not a value specific to this task.
     */
    public long getLastDeltaTime()
    {
        return mCommonLastDeltaTime;
    }

    public void attachResponseResultListener(OnCommandTaskListener commandTaskListener)
    {
        mCommandTaskListener = commandTaskListener;
    }

    public void detachResponseResultListener()
    {
        mCommandTaskListener = null;
    }

    public String getFormattedUpdateTime()
    {
        return mFormattedUpdateTime;
    }

    public String getFormattedExecuteTime()
    {
        return mFormattedExecuteTime;
    }

    /**
     * Discards the bytes the stream reports as available, so leftovers from earlier traffic are
     * not read as this command's reply; an IOException is printed and swallowed.
     */
    public void cleanInput(InputStream in)
    {
        int availableBytes;
        try
        {
            availableBytes = in.available();
            in.skip(availableBytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Blocks for the whole exchange. dataProcessor is reachable through getDataProcessor only
     * until the finish callback has run.
     */
    public void executeCommand(ObdSession session,
                               DataProcessor dataProcessor,
                               Parser dataParser,
                               OutputStream out, InputStream in) throws IOException, InterruptedException
    {
        int repeatCount = 0;
        long timeStart, sendTime, readTime;

        // Only one task can execute at a time, which also guards the static timing and formatting
        // fields below.
        synchronized (ElmCommand.class)
        {
            mDataProcessor = dataProcessor;
            mState = STATE_RUNNING;

            // notify listener
            if (mCommandTaskListener != null)
                mCommandTaskListener.onExecuteCommandStart(this);

            do
            {
                timeStart = System.currentTimeMillis();

                cleanInput(in);
                mElmCommand.sendRequest(session, out);
                sendTime = System.currentTimeMillis();
                // Send time covers clearing the input plus writing the request.
                mSendExecutionTime = sendTime - timeStart;

                // begin notify data processor
                mElmCommand.notifyListenerStart();
                // process response
                mElmCommand.processResponse(session, dataParser, sendTime, 15000L, in);
                // end notify data processor
                mElmCommand.notifyListenerFinish();

                mState = mElmCommand.getState();
                readTime = System.currentTimeMillis();
                // Example: previous completion at 10000 and this one at 10250 give a delta of 250;
                // the first completion of the process records 0.
                if (mCommonExecutionTime != 0)
                    mCommonLastDeltaTime = readTime - mCommonExecutionTime;
                else
                    mCommonLastDeltaTime = 0;
                mCommonExecutionTime = readTime;
                mExecutionTime = readTime;
                mSlickAverage.addComponent(mCommonLastDeltaTime);
                // Example: start 1000, sent at 1020, read done at 1250 gives send 20, total 250
                // and read 230.
                mTotalExecutionTime = mExecutionTime - timeStart;
                mReadExecutionTime = mTotalExecutionTime - mSendExecutionTime;

                // echo, receipt and parsing errors are retried up to three times; an echo error also
                // toggles echo mode
                switch (mElmCommand.getState())
                {
                    case ElmCommand.STATE_COMPLETED_CHECK_ECHO_ERROR:
                    case ElmCommand.STATE_COMPLETED_CHECK_RECEIPT_ERROR:
                    case ElmCommand.STATE_COMPLETED_PARSING_ERROR:
                        // Three failing attempts in a row end the loop, leaving the last error
                        // state in mState.
                        repeatCount ++;
                        int errorState = mElmCommand.getState();
                        if (errorState == ElmCommand.STATE_COMPLETED_CHECK_ECHO_ERROR)
                            ElmCommand.setEchoModeOn(!ElmCommand.isEchoModeOn());
                        Logger.i("Repeat command %s, (error count %d), state: %d", mElmCommand.getClass().toString(), repeatCount, errorState);
                        break;
                    default:
                        // Any other state, success included, forces the loop to end after this
                        // attempt.
                        repeatCount = 3;
                        break;
                }
            } while (repeatCount < 3);


            // Formats the update time as HH:mm:ss.SSS and the total with %3d padding, e.g. 45
            // becomes "~ 45ms" and 1250 becomes "~1250ms".
            if (mElmCommand.getState() != STATE_QUEUE_WAITING)
            {
                mUpdateTime.setTime(mExecutionTime);
                String executeTime = String.format("~%3dms", mTotalExecutionTime);

                mFormattedUpdateTime = mDateFormat.format(mUpdateTime);
                mFormattedExecuteTime = "" + executeTime;
            }
            else
            {
                mFormattedUpdateTime = "";
                mFormattedExecuteTime = "";
            }

            // notify listener
            if (mCommandTaskListener != null)
                mCommandTaskListener.onExecuteCommandFinish(this);

            // Cleared only after the finish callback, so the listener can still read the processor
            // during that call.
            mDataProcessor = null;
        }
    }

    public static void setExecuteListener(CommandTaskExecutionListener listener)
    {
        mExecutionListener = listener;
    }

    /**
     * Sets the active bit and asks the shared listener to run this task.
     */
    public void startExecution()
    {
        mExecutionFlags |= EF_ACTIVE;
        if (mExecutionListener != null)
            mExecutionListener.onCommandTaskExecute(this);
    }

    public void stopExecution()
    {
        // Clears the active bit without notifying the execution listener.
        mExecutionFlags &= ~EF_ACTIVE;
    }

    /**
     * Marks the task active and forced-once in a single OR, then requests a run.
     */
    protected void runOnce()
    {
        int flags = EF_ACTIVE | EF_FORCE_ONCE;
        mExecutionFlags |= flags;
        if (mExecutionListener != null)
            mExecutionListener.onCommandTaskExecute(this);
    }

    /**
     * Requests a run without touching the flags.
     */
    public void run()
    {
        if (mExecutionListener != null)
            mExecutionListener.onCommandTaskExecute(this);
    }

    public void preExecute()
    {
        if (mExecutionListener != null)
            mExecutionListener.onCommandTaskPreExecute(this);
    }

    public void postExecute()
    {
        if (mExecutionListener != null)
            mExecutionListener.onCommandTaskPostExecute(this);
    }
}
