/*
 * Connects a Bluetooth socket to an ELM-style adapter and runs three worker threads over it: a
 * reader, a watchdog ticker and a task loop. The reader copies every byte the adapter sends into
 * an internal pipe for command tasks. It also echoes those bytes to a shared display buffer and
 * posts events to the attached Handler. The task loop takes CommandTask objects from a blocking
 * queue, runs each one against that pipe and the socket output, then puts repeating tasks back in
 * the queue. Terminal key presses are collected into a command line or written straight to the
 * socket. bindSocket starts the threads and unbindSocket stops them before closing the streams.
 */
package com.cysatix.obdcarcontrol;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.view.KeyEvent;

import com.cysatix.obdcarcontrol.obd.CommandTask;
import com.cysatix.obdcarcontrol.obd.ElmCommand;
import com.cysatix.obdcarcontrol.parser.Parser;
import com.cysatix.obdcarcontrol.terminal.ITerminalKeyListener;
import com.cysatix.obdcarcontrol.terminal.RowBreakBuffer;
import com.cysatix.obdcarcontrol.terminal.RowsBuffer;
import com.cysatix.obdcarcontrol.tools.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataProcessor implements ITerminalKeyListener {

    /**
     * Message "what" codes posted to mHandler by the reader thread, the watchdog and key handling.
     */
    public static final int DATA_PROC_EVENT_CONNECTION_LOST = 0;
    public static final int DATA_PROC_EVENT_RAW_DATA_READ = 1;
    public static final int DATA_PROC_EVENT_CALLBACK_CHAR = 2;
    public static final int DATA_PROC_EVENT_COMMAND = 3;
    public static final int DATA_PROC_EVENT_WDT = 4;

    /**
     * State values held in mState; setState reports each change to the listener.
     */
    public static final int DATA_PROC_STATE_UNDEFINED = 0;
    public static final int DATA_PROC_STATE_PRE_DISCONNECT = 1;
    public static final int DATA_PROC_STATE_DISCONNECTED = 2;
    public static final int DATA_PROC_STATE_PRE_CONNECT = 3;
    public static final int DATA_PROC_STATE_CONNECTED = 4;

    /**
     * The two negative values can never collide with the numbered protocol values, which start at
     * 0x00.
     */
    public static final int PROTOCOL_IS_UNDEFINED = -2;
    public static final int PROTOCOL_IS_DEFINING = -1;
    public static final int PROTOCOL_AUTO = 0x00;
    public static final int PROTOCOL_SAE_J1850_PWM = 0x01;
    public static final int PROTOCOL_SAE_J1850_VPW = 0x02;
    public static final int PROTOCOL_ISO_9141_2 = 0x03;
    public static final int PROTOCOL_ISO_14230_4_KWP = 0x04;
    public static final int PROTOCOL_ISO_14230_4_KWP_FAST = 0x05;
    public static final int PROTOCOL_ISO_15765_4_CAN = 0x06;
    public static final int PROTOCOL_ISO_15765_4_CAN_B = 0x07;
    public static final int PROTOCOL_ISO_15765_4_CAN_C = 0x08;
    public static final int PROTOCOL_ISO_15765_4_CAN_D = 0x09;
    public static final int PROTOCOL_SAE_J1939_CAN = 0x0a;
    public static final int PROTOCOL_USER1_CAN = 0x0b;
    public static final int PROTOCOL_USER2_CAN = 0x0c;

    /**
     * The reader asks for at most BUF_LEN - 1 = 127 bytes per read; PIPE_SIZE is both the pipe's
     * capacity and the overflow limit the reader enforces.
     */
    private static final int BUF_LEN = 128;
    private static final int PIPE_SIZE = 1024;

    /**
     * Static, so every DataProcessor instance shares one display buffer. Both key echo and the
     * reader thread append to it.
     */
    private static final RowsBuffer mDisplayBuffer = new RowBreakBuffer(10000);

    /**
     * Static write lock that makes queue membership checks and puts atomic in addTask and in the
     * requeue step of executeTask; it also guards replacing mObdSession.
     */
    private static final ReentrantReadWriteLock mTaskLock = new ReentrantReadWriteLock();

    private OnDataProcessorInteractionListener mListener = null;

    /**
     * Holds each task at most once, because every put is preceded by a contains check under
     * mTaskLock.
     */
    BlockingQueue<CommandTask> mTasksQueue = new LinkedBlockingQueue<>();
    /**
     * Each worker loop runs only while its field still refers to its own thread, so nulling the
     * field ends the loop.
     */
    Thread mTaskQueueProcessing = null;
    private TaskExecutor mTaskExecutor;
    private Handler mHandler = null;
    private BluetoothSocket mSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private String rawData = null;
    ReadRawDataThread mReadRawDataThread = null;
    private WatchDogTimer mWatchDogTimer = null;
    /**
     * When set, sending a CR starts the millisecond counter and the reader appends the elapsed
     * time when it sees '>'.
     */
    private boolean mExecutionTimerIsOn = true;
    // milliseconds counter
    private long mMillsCounter;
    /**
     * Arms the counter so that one start yields one reading.
     */
    private boolean counterArmed = false;
    // if command line only
    private boolean mIsBuffered = true;
    // inside pipes for processing ELM responses
    private PipedInputStream mCopyingInput = null;
    /**
     * The reader thread writes into this end; tasks read the connected mCopyingInput end.
     */
    private PipedOutputStream mCopyingOutput = null;

    private Parser mParser = new Parser();
    private ObdSession mObdSession;

    private int mState = DATA_PROC_STATE_UNDEFINED;

    StringBuilder mCommandBuffer = new StringBuilder();

    /**
     * Monitor and flag used to pause the task loop; the flag starts true, so the first loop pass
     * waits for resume().
     */
    private Object mExecuteLoopKeeper = new Object();
    private boolean mExecuteLoopPause = true;

    public void onAttach(OnDataProcessorInteractionListener listener) {
        mListener = listener;
    }

    public void onDetach() {
        mListener = null;
    }

    public RowsBuffer getDisplayBuffer() {
        return mDisplayBuffer;
    }

    /**
     * Returns the pipe end fed by the reader thread, not the socket stream; it is null before
     * bindSocket and after unbindSocket.
     */
    public synchronized InputStream getInputStream() {
        return mCopyingInput;
    }

    public synchronized OutputStream getOutputStream() {
        return mOutputStream;
    }

    public int getState() {
        return mState;
    }

    /**
     * The listener is called only when the value actually changes, so repeated calls with the same
     * state stay silent.
     */
    public void setState(int state) {
        if (mState == state) return;
        mState = state;
        if (null != mListener) {
            mListener.onDataProcessorInteraction(mState);
        }
    }

    /**
     * Any InterruptedException or IOException from executeTask ends the queue thread without a
     * report; this is how an interrupt or a closed pipe stops it.
     */
    private void startTaskQueueProcessing() {
        mTaskExecutor = new TaskExecutor();
        mTaskExecutor.start();
        mTaskExecutor.getLooper();
        mTaskQueueProcessing = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataProcessor.this.executeTask();
                } catch (InterruptedException e) {
                } catch (IOException e) {
                }
            }
        });
        // Starting the thread while holding the keeper monitor means the new thread cannot reach
        // its pause check until this block is left.
        synchronized (mExecuteLoopKeeper) {
            mTaskQueueProcessing.start();
        }
    }

    /**
     * The field is cleared before the interrupt so the loop condition fails, and the interrupt
     * breaks a blocking take() or sleep().
     */
    private void stopTaskQueueProcessing() {
        mTaskExecutor.clearQueue();
        mTaskExecutor.quit();
        mTaskExecutor = null;
        if (null == mTaskQueueProcessing) return;
        Thread tmpThread = mTaskQueueProcessing;
        mTaskQueueProcessing = null;
        tmpThread.interrupt();
    }

    private void startWatchDogTimer() {
        mWatchDogTimer = new WatchDogTimer(DATA_PROC_EVENT_WDT, 0, mHandler);
        mWatchDogTimer.start();
    }

    /**
     * Same shutdown order as the other workers: drop the field first, then interrupt the sleeping
     * thread.
     */
    private void stopWatchDogTimer() {
        if (null == mWatchDogTimer) return;
        Thread tmpThread = mWatchDogTimer;
        mWatchDogTimer = null;
        tmpThread.interrupt();
    }

    private void startReadRawDataProcessing() {
        mReadRawDataThread = new ReadRawDataThread(mInputStream);
        mReadRawDataThread.start();
    }

    /**
     * The interrupt alone may not unblock a socket read; the field comparison in the read loop is
     * what ends it.
     */
    private void stopReadRawDataProcessing() {
        if (null == mReadRawDataThread) return;
        Thread tmpThread = mReadRawDataThread;
        mReadRawDataThread = null;
        tmpThread.interrupt();
    }

    /**
     * Returns the argument in every case. The task is queued only when EF_ACTIVE is set and it is not
     * already queued. It takes no monitor of this processor: a task finishing under the
     * ElmCommand class lock queues its successor here while unbindSocket may hold that monitor.
     */
    public CommandTask addTask(CommandTask newTask) {
        if (null == mTasksQueue) return newTask;
        mTaskLock.writeLock().lock();
        try {
            // A task that is already queued is not added a second time.
            if (mTasksQueue.contains(newTask)) return newTask;
            if ((newTask.getExecutionFlags() & CommandTask.EF_ACTIVE) == 0) return newTask;
            mTasksQueue.put(newTask);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mTaskLock.writeLock().unlock();
        }
        return newTask;
    }

    public void cleanQueue() {
    }

    public void setBuffered(boolean buffered) {
        mIsBuffered = buffered;
    }

    /**
     * Called both on a CR written in unbuffered mode and after a buffered line is sent.
     */
    public void startMillisCounter() {
        counterArmed = true;
        mMillsCounter = System.currentTimeMillis();
    }

    /**
     * Returns the elapsed time once per start and disarms the counter; any later call returns -1
     * until the counter is started again. The reader relies on that -1 to skip the timing text.
     */
    public long stopMillisCounter() {
        if (counterArmed) {
            counterArmed = false;
            return (System.currentTimeMillis() - mMillsCounter);
        }
        return -1L;
    }

    public void setHandler(Handler handler) {
        synchronized (this) {
            mHandler = handler;
        }
    }

    /**
     * Order matters here: the pipes and socket streams are set up before the threads that use them
     * are started. The pipes are created only once and are reused on later binds.
     */
    public synchronized void bindSocket(BluetoothSocket socket) {
        setState(DATA_PROC_STATE_PRE_CONNECT);
        mSocket = socket;
        if (null == mCopyingInput) {
            mCopyingInput = new PipedInputStream(PIPE_SIZE);
        }
        if (null == mCopyingOutput) {
            mCopyingOutput = new PipedOutputStream();
            try {
                mCopyingInput.connect(mCopyingOutput);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the socket streams cannot be obtained, the stack trace is printed and setup continues
        // anyway.
        try {
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.startWatchDogTimer();
        this.startReadRawDataProcessing();
        this.startTaskQueueProcessing();
        // The queue is cleared only after the task thread has started, so tasks queued before the
        // bind are dropped.
        mTasksQueue.clear();

        setState(DATA_PROC_STATE_CONNECTED);
    }

    /**
     * Returns at once when no socket is bound. The threads are stopped before any stream is
     * closed.
     */
    public synchronized void unbindSocket() {
        if (null == mSocket) return;
        this.stopTaskQueueProcessing();
        this.stopReadRawDataProcessing();
        this.stopWatchDogTimer();
        // Holding the ElmCommand class lock keeps the streams from being closed while another
        // thread holds that lock.
        synchronized (ElmCommand.class) {
            setState(DATA_PROC_STATE_PRE_DISCONNECT);
            // This path sets mState directly, so the listener is not told about DISCONNECTED.
            if (null == mSocket) {
                mState = DATA_PROC_STATE_DISCONNECTED;
                return;
            }
            if (null != mSocket) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mSocket = null;
                mReadRawDataThread = null;
            }
            if (null != mCopyingInput) {
                try {
                    mCopyingInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCopyingInput = null;
            }
            if (null != mCopyingOutput) {
                try {
                    mCopyingOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCopyingOutput = null;
            }
            if (null != mInputStream) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mInputStream = null;
            }
            if (null != mOutputStream) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mOutputStream = null;
            }

            setState(DATA_PROC_STATE_DISCONNECTED);
        }
    }

    /**
     * When the timer is on, writing a CR also starts the counter. Each byte is flushed on its own.
     */
    private synchronized void write(byte out) {
        try {
            if (null != mOutputStream) {
                if (mExecutionTimerIsOn && (out == '\r')) {
                    this.startMillisCounter();
                }
                mOutputStream.write(out);
                mOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while no socket output stream is set; write errors are only printed.
     */
    private synchronized void write(byte[] out) {
        try {
            if (null != mOutputStream) {
                mOutputStream.write(out);
                mOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getBytes() uses the platform default charset; for the ASCII command characters produced here
     * that is one byte per character.
     */
    private synchronized void write(String str) {
        try {
            if (null != mOutputStream) {
                mOutputStream.write(str.getBytes());
                mOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleKeyDown(int keycode, KeyEvent event) throws IOException {
        int ascii = keyCode2ASCIICode(keycode, event);
        if (ascii != -1) {
            if (mIsBuffered) {
                // Backspace removes the last buffered character but is still echoed to the display
                // buffer, so the view can erase it.
                if ((char) ascii == '\b') {
                    if (mCommandBuffer.length() > 0)
                        mCommandBuffer.deleteCharAt(mCommandBuffer.length() - 1);
                } else
                    mCommandBuffer.append((char) ascii);
                mDisplayBuffer.addChar((char) ascii);
                if (null != mHandler) {
                    mHandler.obtainMessage(DATA_PROC_EVENT_CALLBACK_CHAR, ascii, 0).sendToTarget();
                }
                // The CR has already been appended, so typing 0100 and Enter sends "0100\r".
                if (ascii == '\r') {
                    // cr detected so send buffer's content to adapter
                    write(mCommandBuffer.toString());
                    // Needed here because write(String) does not start the counter itself.
                    this.startMillisCounter();
                    mCommandBuffer.delete(0, mCommandBuffer.length());
                }
            } else {
                // In unbuffered mode nothing is echoed locally; only the adapter's reply reaches
                // the display through the reader thread.
                write((byte) ascii);
            }
        }
    }

    /**
     * Letters always map to upper case whatever the shift state; shift matters only for slash,
     * which becomes '?'.
     */
    int keyCode2ASCIICode(int keyCode, KeyEvent event) {
        // Shift, left or right, plus slash gives '?'.
        if (event.isShiftPressed() && (keyCode == KeyEvent.KEYCODE_SLASH)) {
            return '?';
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_A:
                return 'A';
            case KeyEvent.KEYCODE_B:
                return 'B';
            case KeyEvent.KEYCODE_C:
                return 'C';
            case KeyEvent.KEYCODE_D:
                return 'D';
            case KeyEvent.KEYCODE_E:
                return 'E';
            case KeyEvent.KEYCODE_F:
                return 'F';
            case KeyEvent.KEYCODE_G:
                return 'G';
            case KeyEvent.KEYCODE_H:
                return 'H';
            case KeyEvent.KEYCODE_I:
                return 'I';
            case KeyEvent.KEYCODE_J:
                return 'J';
            case KeyEvent.KEYCODE_K:
                return 'K';
            case KeyEvent.KEYCODE_L:
                return 'L';
            case KeyEvent.KEYCODE_M:
                return 'M';
            case KeyEvent.KEYCODE_N:
                return 'N';
            case KeyEvent.KEYCODE_O:
                return 'O';
            case KeyEvent.KEYCODE_P:
                return 'P';
            case KeyEvent.KEYCODE_Q:
                return 'Q';
            case KeyEvent.KEYCODE_R:
                return 'R';
            case KeyEvent.KEYCODE_S:
                return 'S';
            case KeyEvent.KEYCODE_T:
                return 'T';
            case KeyEvent.KEYCODE_U:
                return 'U';
            case KeyEvent.KEYCODE_V:
                return 'V';
            case KeyEvent.KEYCODE_W:
                return 'W';
            case KeyEvent.KEYCODE_X:
                return 'X';
            case KeyEvent.KEYCODE_Y:
                return 'Y';
            case KeyEvent.KEYCODE_Z:
                return 'Z';
            case KeyEvent.KEYCODE_SPACE:
                return ' ';
            case KeyEvent.KEYCODE_0:
                return '0';
            case KeyEvent.KEYCODE_1:
                return '1';
            case KeyEvent.KEYCODE_2:
                return '2';
            case KeyEvent.KEYCODE_3:
                return '3';
            case KeyEvent.KEYCODE_4:
                return '4';
            case KeyEvent.KEYCODE_5:
                return '5';
            case KeyEvent.KEYCODE_6:
                return '6';
            case KeyEvent.KEYCODE_7:
                return '7';
            case KeyEvent.KEYCODE_8:
                return '8';
            case KeyEvent.KEYCODE_9:
                return '9';
            case KeyEvent.KEYCODE_COMMA:
                return ',';
            case KeyEvent.KEYCODE_AT:
                return '@';
            case KeyEvent.KEYCODE_DEL:
                return '\b';
            case KeyEvent.KEYCODE_ENTER:
                return '\r';
            case KeyEvent.KEYCODE_MINUS:
                return '-';
            case KeyEvent.KEYCODE_PLUS:
                return '+';
            default:
                break;
        }
        // -1 marks a key with no mapping; handleKeyDown ignores it.
        return -1;
    }

    /**
     * Wakes the task loop if it is waiting on the keeper monitor.
     */
    public void resume() {
        synchronized (mExecuteLoopKeeper) {
            mExecuteLoopPause = false;
            mExecuteLoopKeeper.notify();
        }
    }

    /**
     * Only sets the flag, so a running task is not stopped; the loop waits at the start of its
     * next pass.
     */
    public void pause() {
        synchronized (mExecuteLoopKeeper) {
            mExecuteLoopPause = true;
        }
    }

    /**
     * Takes mTaskLock so the session is never replaced while a queue update holds the lock.
     */
    public void setObdSession(ObdSession obdSession) {
        mTaskLock.writeLock().lock();
        try {
            mObdSession = obdSession;
        } finally {
            mTaskLock.writeLock().unlock();
        }
    }

    /**
     * Runs until stopTaskQueueProcessing clears mTaskQueueProcessing or interrupts the thread.
     * take() blocks on an empty queue, and an interrupt ends the loop by throwing.
     */
    private void executeTask() throws InterruptedException, IOException {
        final Thread currentThread = Thread.currentThread();
        for (; mTaskQueueProcessing == currentThread; ) {
            synchronized (mExecuteLoopKeeper) {
                // A paused loop clears the flag and then waits for the notify from resume().
                if (mExecuteLoopPause) {
                    mExecuteLoopPause = false;
                    mExecuteLoopKeeper.wait();
                }
            }

            CommandTask task = mTasksQueue.take();
            task.preExecute();
            // unbindSocket may have nulled the pipe since the loop check; that ends the loop too.
            InputStream pipe = getInputStream();
            if (null == pipe) {
                throw new InterruptedIOException();
            }
            // The task reads adapter replies from the pipe, not from the socket, because the
            // reader thread owns the socket input.
            task.executeCommand(mObdSession, this, mParser, getOutputStream(), pipe);
            task.postExecute();
            mTaskLock.writeLock().lock();
            int execFlags;
            try {
                execFlags = task.getExecutionFlags();
                // clear EF_FORCE_ONCE after execution; requeue when EF_ACTIVE and EF_REPEAT are set
                execFlags &= ~CommandTask.EF_FORCE_ONCE;
                task.setExecutionFlags(execFlags);
                if (((execFlags & CommandTask.EF_REPEAT) != 0)
                        && ((execFlags & CommandTask.EF_ACTIVE) != 0)
                        && !mTasksQueue.contains(task)) {
                    mTasksQueue.put(task);
                }
            } finally {
                mTaskLock.writeLock().unlock();
            }
            // Tasks without EF_ACTIVE loop back at once, without the pipe check or the 5 ms pause.
            boolean exec = ((execFlags & CommandTask.EF_ACTIVE) != 0);
            if (!exec) {
                continue;
            }
            if (null == getInputStream()) {
                throw new InterruptedIOException();
            }
            // A 5 ms gap between active tasks.
            Thread.sleep(5);
        }
    }

    /**
     * Posts the time elapsed since start() to the handler every grain, 200 ms by default, until it
     * is interrupted or replaced.
     */
    private class WatchDogTimer extends Thread {

        private static final long TIMER_GRAIN_MILLIS = 200L;      // 200 ms
        private long mTimerGrainMillis = TIMER_GRAIN_MILLIS;
        private Handler mTimerEventHandler = null;
        private int mWhat = 0;
        private int mArg = 0;
        private long mStartTimerMillis = 0L;

        public WatchDogTimer(int what, int arg, Handler eventHandler) {
            this.mWhat = what;
            this.mArg = arg;
            this.mTimerEventHandler = eventHandler;
        }

        public WatchDogTimer(int what, int arg, Handler eventHandler, long grain) {
            this.mWhat = what;
            this.mArg = arg;
            this.mTimerEventHandler = eventHandler;
            this.mTimerGrainMillis = grain;
        }

        public long getStartMillis() {
            return mStartTimerMillis;
        }

        public void run() {
            final Thread thisThread = Thread.currentThread();
            mStartTimerMillis = System.currentTimeMillis();
            for (; mWatchDogTimer == thisThread; ) {
                try {
                    sleep(mTimerGrainMillis);
                    if (null != mTimerEventHandler) {
                        long longMil = System.currentTimeMillis() - mStartTimerMillis;
                        // A long does not fit in a message arg, so it is split into arg1 (high 32
                        // bits) and arg2 (low 32 bits). For example, 5000 ms gives arg1 0 and arg2
                        // 5000.
                        int mil1 = (int) ((longMil & 0xFFFFFFFF00000000L) >> 32);
                        int mil2 = (int) (longMil & 0xFFFFFFFF);
                        mTimerEventHandler.obtainMessage(mWhat, mil1, mil2).sendToTarget();
                    }
                } catch (InterruptedException e) {
                    // An interrupt from stopWatchDogTimer ends the thread.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Sole reader of the socket input. Every chunk is copied first to the pipe for tasks and then
     * to the display buffer.
     */
    private class ReadRawDataThread extends Thread {

        private final InputStream mmInputStream;

        public ReadRawDataThread(InputStream inputStream) {
            mmInputStream = inputStream;
        }

        public void run() {
            final byte[] buffer = new byte[BUF_LEN];
            int bytesToRead;
            Logger.d("DataProcessor.run started");

            // Declared outside the loop, so CRs at the end of one chunk are held until a later
            // chunk brings a non-CR character.
            int CRcount = 0;
            char ch;
            StringBuilder strBld;
            long elapsedMillis;

            final Thread currentThread = Thread.currentThread();
            for (; mReadRawDataThread == currentThread; ) {
                try {
                    if (null != mmInputStream) {
                        // data read from adapter
                        bytesToRead = mmInputStream.read(buffer, 0, BUF_LEN - 1);
                        if (bytesToRead != -1) {
                            // data copiing into pipe
                            try {
                                if (null != mCopyingOutput) {
                                    // Drained by the tasks, which the terminal may block. Unread
                                    // bytes beyond PIPE_SIZE are dropped oldest first, so the write
                                    // never waits for a reader.
                                    int overflow = mCopyingInput.available() + bytesToRead - PIPE_SIZE;
                                    // Example: 1000 unread bytes plus 50 new ones give an overflow
                                    // of 26, so the 26 oldest bytes are skipped.
                                    if (overflow > 0) mCopyingInput.skip(overflow);
                                    mCopyingOutput.write(buffer, 0, bytesToRead);
                                }
                            } catch (IOException e) {
                                Logger.d("mCopyingOutput pipe broken");
                                e.printStackTrace();
                                // If the pipe write fails, the chunk is not shown either and
                                // reading goes on.
                                continue;
                            }
                            // CRs are held back so the timing text lands before them. Example:
                            // with 85 ms elapsed, "41 0C\r\r>" is displayed as "41 0C
                            // [~85ms]\r\r>".
                            if (mExecutionTimerIsOn) {
                                strBld = new StringBuilder();
                                for (int i = 0; i < bytesToRead; i++) {
                                    ch = (char) buffer[i];
                                    if (ch == '\r') {
                                        CRcount++;
                                        continue;
                                    } else if (ch == '>') {
                                        // Returns -1 when no command was timed, and then no timing
                                        // text is added.
                                        elapsedMillis = stopMillisCounter();
                                        if (elapsedMillis >= 0L)
                                            strBld.append(String.format(" [~%dms]", elapsedMillis));
                                    }
                                    for (; CRcount > 0; CRcount--) {
                                        strBld.append('\r');
                                    }
                                    strBld.append(ch);
                                }
                                for (int i = 0; i < strBld.length(); i++) {
                                    mDisplayBuffer.addChar(strBld.charAt(i));
                                }
                                // arg1 carries the raw byte count, not the length of the text
                                // added to the display.
                                if (null != mHandler) {
                                    mHandler.obtainMessage(DATA_PROC_EVENT_RAW_DATA_READ
                                            , bytesToRead, -1, null).sendToTarget();
                                }
                            } else {
                                for (int i = 0; i < bytesToRead; i++) {
                                    mDisplayBuffer.addChar((char) buffer[i]);
                                }
                                if (null != mHandler) {
                                    mHandler.obtainMessage(DATA_PROC_EVENT_RAW_DATA_READ
                                            , bytesToRead, -1, null).sendToTarget();
                                }
                            }
                        } else {
                            // End of stream ends the reader without posting an event.
                            break;
                        }
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure caused by unbindSocket closing the socket happens after the
                    // state has left CONNECTED, so only an unexpected failure reports a lost
                    // connection.
                    if (mState == DATA_PROC_STATE_CONNECTED) {
                        if (null != mHandler) {
                            mHandler.sendEmptyMessage(DATA_PROC_EVENT_CONNECTION_LOST);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Receives each new DATA_PROC_STATE value from setState.
     */
    public interface OnDataProcessorInteractionListener {
        void onDataProcessorInteraction(int interaction);
    }
}
