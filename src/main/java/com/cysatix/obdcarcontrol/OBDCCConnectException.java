/*
 * An IOException that carries a device name and address, read within the package through its
 * getters; no message or cause is set on the superclass.
 */
package com.cysatix.obdcarcontrol;

import java.io.IOException;

public class OBDCCConnectException extends IOException {
    private String mDeviceName;
    private String mDeviceAddress;

    public OBDCCConnectException(final String aDeviceName, final String aDeviceAddress) {
        mDeviceName = aDeviceName;
        mDeviceAddress = aDeviceAddress;
    }

    final String getDeviceName() { return mDeviceName; }
    final String getDeviceAddress() { return mDeviceAddress; }
}
