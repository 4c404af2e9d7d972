/*
 * Immutable log record holding the time preformatted as [HH:mm:ss.SSS] in the default zone, the
 * message, and a priority.
 */
package com.cysatix.obdcarcontrol.tools.log;

import java.text.SimpleDateFormat;

public class LogEntry {
    public static final int PRIORITY_VERBOSE = 0;
    public static final int PRIORITY_DEBUG = 1;
    public static final int PRIORITY_INFO = 2;
    public static final int PRIORITY_WARN = 3;
    public static final int PRIORITY_ERROR = 4;
    public static final int PRIORITY_ASSERT = 5;

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is locked while formatting.
     * Entries are created on whatever thread calls Log.append.
     */
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("[HH:mm:ss.SSS]");

    private String mTime;
    private String mMessage;
    private int mPriority;

    /**
     * date is in milliseconds since the epoch.
     */
    LogEntry(long date, String message, int priority) {
        synchronized (mDateFormat) {
            mTime = mDateFormat.format(date);
        }
        mMessage = message;
        mPriority = priority;
    }

    public String getTime() { return mTime; }
    public String getMessage() { return mMessage; }
    public int getPriority() { return mPriority; }
}
