/*
 * Static front for android.util.Log under one fixed tag, formatting with String.format when
 * arguments are passed. v and d drop their messages; i, w and e write them.
 */
package com.cysatix.obdcarcontrol.tools;

import android.util.Log;

public class Logger {
    private static final String LOGTAG = "OBD-CC";

    /**
     * With no arguments the text is used as it is, so a literal % in a plain message cannot cause
     * a format error.
     */
    private static String getLogString(String format, Object... args) {
        if (args.length == 0) return format;
        return String.format(format, args);
    }

    public static void v(String format, Object... args) {
    }

    public static void d(String format, Object... args) {
    }

    public static void i(String format, Object... args) {
        Log.i(LOGTAG, getLogString(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(LOGTAG, getLogString(format, args));
    }

    public static void w(Throwable t) {
        Log.w(LOGTAG, t);
    }
    public static void e(String format, Object... args) {Log.e(LOGTAG, getLogString(format, args)); }
}
