/*
 * Holds a Bluetooth device name and address and turns them into a JSON tag string with Gson, under
 * the keys "Name" and "Address". newInstance(String) parses a tag back into an object. Equality
 * compares the JSON of both objects.
 */
package com.cysatix.obdcarcontrol.tools;

import android.bluetooth.BluetoothDevice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class BluetoothDeviceTag {
    @SerializedName("Name")
    String mName = "";
    @SerializedName("Address")
    String mAddress = "";

    /**
     * The getters return "" rather than null, because the two-argument constructor stores whatever
     * it is given, including null.
     */
    public String getName() {
        return null!=mName?mName:"";
    }

    public String getAddress() {
        return null!=mAddress?mAddress:"";
    }

    // needs for Gson
    public BluetoothDeviceTag() {
        mName = "";
        mAddress = "";
    }

    public BluetoothDeviceTag(String mName, String mAddress) {
        this.mName = mName;
        this.mAddress = mAddress;
    }

    /**
     * Gson leaves null fields out of the JSON by default, while "" is written out.
     */
    public String getTag() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    public static String getTag(BluetoothDeviceTag device) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(device);
    }

    public static String getTag(String name, String address) {
        return getTag(new BluetoothDeviceTag(name, address));
    }

    /**
     * A device with a null name yields a tag with no "Name" key.
     */
    public static String getTag(BluetoothDevice device) {
        return getTag(new BluetoothDeviceTag(device.getName(), device.getAddress()));
    }

    public static BluetoothDeviceTag newInstance(String tag) {
        Gson gson = new GsonBuilder().create();
        // Malformed JSON makes Gson throw JsonSyntaxException.
        return gson.fromJson(tag, BluetoothDeviceTag.class);
    }

    public static BluetoothDeviceTag newInstance(String name, String address) {
        return new BluetoothDeviceTag(name, address);
    }

    /**
     * Comparing JSON means an object with a null name is not equal to one with "". This holds even
     * though getName returns "" for both.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof BluetoothDeviceTag) {
            return getTag().equals(((BluetoothDeviceTag)obj).getTag());
        }
        return false;
    }
}
