/*
 * Formats a number of seconds as " HH:MM:SS", with a leading space and whole days dropped.
 */
package com.cysatix.obdcarcontrol.tools;

public class Tools {

    public static String SecondsToTime(long seconds) {
        // Whole days are removed and not shown: 90061 s (1 day + 3661 s) gives " 01:01:01".
        long time = seconds / (60*60*24);
        seconds -= time*(60*60*24);

        long hours = seconds/(60*60);
        seconds -= hours*(60*60);

        long minutes = seconds/60;
        seconds -= minutes*60;

        return String.format(" %02d:%02d:%02d", hours, minutes, seconds);
    }
}
