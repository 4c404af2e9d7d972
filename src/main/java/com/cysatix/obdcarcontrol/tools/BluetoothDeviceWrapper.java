/*
 * Wraps an optional BluetoothDevice and keeps a BluetoothDeviceTag built from its name and
 * address. Name and address are read live from the device, and equality is delegated to the
 * wrapped devices.
 */
package com.cysatix.obdcarcontrol.tools;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceWrapper {

    private BluetoothDevice mBluetoothDevice;
    private BluetoothDeviceTag mDeviceTag;
    /**
     * This is true when no device or a null device was given. In that case the device and tag stay
     * null, so callers must check isEmpty before getName or getAddress, which would throw
     * NullPointerException.
     */
    private boolean mIsEmpty;

    public boolean isEmpty() { return mIsEmpty; }

    public BluetoothDeviceWrapper() {
        mIsEmpty = true;
    }

    public BluetoothDeviceWrapper(BluetoothDevice device) {
        if(null!=device) {
            mBluetoothDevice = device;
            mDeviceTag = BluetoothDeviceTag.newInstance(device.getName(), device.getAddress());
            mIsEmpty = false;
        }
        else
            mIsEmpty = true;
    }

    public String getName() {
        return mBluetoothDevice.getName();
    }

    public String getAddress() {
        return mBluetoothDevice.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof BluetoothDeviceWrapper && null!=mBluetoothDevice) {
            BluetoothDeviceWrapper devWrapper = (BluetoothDeviceWrapper)obj;
            if(null != devWrapper.mBluetoothDevice)
                return mBluetoothDevice.equals(devWrapper.mBluetoothDevice);
        }
        return false;
    }
}
