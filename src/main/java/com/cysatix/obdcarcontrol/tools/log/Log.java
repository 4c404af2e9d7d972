/*
 * Process-wide in-memory log. Entries go into a lazily created synchronized list, and one
 * registered listener is told after each append. append stamps entries with the current time at
 * verbose priority, while append2 discards its input.
 */
package com.cysatix.obdcarcontrol.tools.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Log {
    private static List<LogEntry> mMessageList;
    private static OnLoggerUpdateListener mListener;

    public interface OnLoggerUpdateListener {
        void onLoggerUpdated();
    }

    /**
     * Only one listener is held. A new attach replaces the previous one, and detach clears
     * whichever is set.
     */
    static void attach(OnLoggerUpdateListener listener) {
        mListener = listener;
    }

    static void detach() {
        mListener = null;
    }

    public static List<LogEntry> getList() {
        if(null== mMessageList) {
            mMessageList = Collections.synchronizedList(new ArrayList<LogEntry>());
        }
        return mMessageList;
    }

    /**
     * The list is dropped after clearing, so the next getList creates a fresh one. A reference
     * taken earlier still points at the old, emptied list.
     */
    public static void clear() {
        getList().clear();
        mMessageList = null;
    }

    private static String getLine(String format, Object... args) {
        if (args.length == 0) return format;
        return String.format(format, args);
    }

    public static void append(String format, Object... args) {
        getList().add(new LogEntry(System.currentTimeMillis(), getLine(format, args), LogEntry.PRIORITY_VERBOSE));
        // The listener is called on whatever thread appended.
        if (null != mListener) mListener.onLoggerUpdated();
    }

    public static void append2(String format, Object... args) {
    }
}
