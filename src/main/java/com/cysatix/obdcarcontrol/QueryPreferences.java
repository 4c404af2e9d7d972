/*
 * Static accessors for the app's default SharedPreferences; each looks up its key from a string
 * resource and falls back to a fixed default when the key is unset. Some keys have a getter and a
 * setter, others are only read here. Setters use apply, which updates the in-memory values at once
 * and writes to disk in the background, so a getter called right after already sees the new value.
 */
package com.cysatix.obdcarcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class QueryPreferences {
    public static boolean getAutoconnectionOnStart(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Off unless the preference was turned on.
        return prefs.getBoolean(context.getString(R.string.auto_connect_on_start_preference), false);
    }

    public static String getDefaultBluetoothDevice(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no device was saved, the result is the not-chosen placeholder text rather than
        // null.
        return prefs.getString(context.getString(R.string.default_bluetooth_device_preference),
                context.getString(R.string.default_bluetooth_device_not_chosen));
    }

    public static void setDefaultBluetoothDevice(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply gives no success result; a failed disk write is not reported to the caller.
        prefs.edit().putString(context.getString(R.string.default_bluetooth_device_preference), value).apply();
    }

    public static boolean getBluetoothAdapterAutoEnable(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.bluetooth_auto_enable_preference), false);
    }

    public static void setBluetoothAdapterAutoEnable(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.bluetooth_auto_enable_preference), value).apply();
    }

    public static boolean getTerminalBuffered(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.terminal_buffered), false);
    }

    public static void setTerminalBuffered(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.terminal_buffered), value).apply();
    }

    public static boolean getTerminalAutoscroll(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other flags here, autoscroll defaults to on.
        return prefs.getBoolean(context.getString(R.string.terminal_autoscroll_is_enabled), true);
    }

    public static void setTerminalAutoscroll(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.terminal_autoscroll_is_enabled), value).apply();
    }


    public static boolean getPidsListExpanded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.pids_list_expanded), false);
    }

    public static void setPidsListExpanded(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.pids_list_expanded), value).apply();
    }

    public static boolean getByLineNumberOptimization(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.enable_line_count_optimization_preference), false);
    }

    public static void setByLineNumberOptimization(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.enable_line_count_optimization_preference), value).apply();
    }

    public static String getDistanceUnit(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(context.getString(R.string.distance_unit_preference), "");
    }

    public static String getSpeedUnit(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(context.getString(R.string.speed_unit_preference), "");
    }

    public static String getTemperatureUnit(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unit choices are stored as strings; unlike distance and speed, temperature has a
        // non-empty default.
        return prefs.getString(context.getString(R.string.temperature_unit_preference), "1");
    }

    public static boolean getShowResume(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.show_pid_summary_in_rtd_list_preference_key), false);
    }

    public static int getReconnectDuration(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read with getInt, so the key must hold an int; a value stored under another type makes
        // SharedPreferences throw ClassCastException. Defaults to 0.
        return prefs.getInt(context.getString(R.string.reconnect_duration_pref_key), 0);
    }

    public static boolean getAutoReconnectFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.auto_connect_on_lost_connect_pref_key), false);
    }
}
