/*
 * Holds the state of one OBD connection: device name and address, module strings, timing, protocol
 * and flags, mostly through plain getters and setters. connectionOpen marks the session open and
 * wipes identity, timing and PID count. connectionStart stamps the open and close times, and
 * connectionClose clears the open flag and stamps the close time. Only the ObdProtocol reference
 * is guarded, by a read/write lock, so many readers can fetch it together while a setter swaps it
 * exclusively.
 */
package com.cysatix.obdcarcontrol;

import com.cysatix.obdcarcontrol.obd.ObdProtocol;
import com.cysatix.obdcarcontrol.tools.Tools;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ObdSession {
    private boolean mIsOpen = false;
    private String mDeviceName = "";
    private String mAddressName = "";
    private String mModuleVersion = "";
    private String mModuleDescription = "";
    private String mModuleIdentifier = "";
    /**
     * Unlike the other module strings it starts null, and clear() leaves it untouched.
     */
    private String mModuleVoltage;
    private long mOpenMillis;
    private long mCloseMillis;
    /**
     * Milliseconds; setConnectionTime also derives the formatted text from it.
     */
    private long mConnectionTime = 0;
    private float mFrequency = 0.0f;
    private String mProtocol;
    private int mProtocolNo;
    private boolean mExchangeIsRunning = false;
    private int mPidCount = 0;
    private String mFormattedConnectionTime = "";
    private boolean mOptimizationByNumberOfLines = false;
    private ObdProtocol mObdProtocol;
    /**
     * Guards mObdProtocol alone; the other fields are accessed without it.
     */
    private final ReentrantReadWriteLock mTransportLock = new ReentrantReadWriteLock();

    public ObdSession() {
        // Sets the string fields to empty; the open flag stays false.
        clear();
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void setDeviceName(final String aName) {
        mDeviceName = aName;
    }
    public String getDeviceName() {
        return mDeviceName;
    }

    public void setAddressName(final String aName) {
        mAddressName = aName;
    }
    public String getAddressName() {
        return mAddressName;
    }

    public void setElmVersion(final String aVersion) {
        mModuleVersion = aVersion;
    }
    public String getModuleVersion() {
        return mModuleVersion;
    }

    public void setModuleDescription(final String aDescription) {
        mModuleDescription = aDescription;
    }
    public String getModuleDescription() {
        return mModuleDescription;
    }

    public void setModuleIdentifier(final String aId) {
        mModuleIdentifier = aId;
    }
    public String getModuleIdentifier() {
        return mModuleIdentifier;
    }

    public void setModuleVoltage(final String aVoltage) {
        mModuleVoltage = aVoltage;
    }

    @SuppressWarnings("unused")
    public String getModuleVoltage() {
        return mModuleVoltage;
    }

    public long getOpenMillis() {
        return mOpenMillis;
    }

    public long getCloseMillis() {
        return mCloseMillis;
    }
    /**
     * Elapsed time since connectionStart; before that call, or after clear, mOpenMillis is 0, so
     * the result is the raw current epoch time.
     */
    public long millis() {
        return System.currentTimeMillis() - mOpenMillis;
    }

    @SuppressWarnings("unused")
    public void setConnectionTime(final long aTime) {
        mConnectionTime = aTime;
        // Formats whole seconds: 125999 ms gives 125 s, since integer division drops the
        // remainder.
        mFormattedConnectionTime = Tools.SecondsToTime(mConnectionTime / 1000);
    }
    public long getConnectionTime() { return mConnectionTime; }
    public String getFormattedConnectionTime() { return mFormattedConnectionTime; }

    public void setFrequency(final float aFrequency) {
        mFrequency = aFrequency;
    }
    public float getFrequency() { return mFrequency; }

    public void setProtocol(final String aProtocol) {
        mProtocol = aProtocol;
    }
    public String getProtocol() { return mProtocol; }

    /**
     * Overload of setProtocol: the int form sets mProtocolNo and the String form sets mProtocol,
     * independently.
     */
    public void setProtocol(final int aProtocolNo) { mProtocolNo = aProtocolNo; }
    public int getProtocolNo() { return mProtocolNo; }

    public boolean getOptimizationByNumberOfLines() { return mOptimizationByNumberOfLines; }

    public void setExchangeFlag(final boolean aFlag) {
        mExchangeIsRunning = aFlag;
    }

    public boolean exchangeIsRunning() {
        return mExchangeIsRunning;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ObdSession setOptimizationByNumberOfLines(final boolean aFlag) {
        mOptimizationByNumberOfLines = aFlag;
        return this;
    }

    public void setObdProtocol(final ObdProtocol aObdProtocol) {
        // The write lock excludes readers while the reference changes.
        mTransportLock.writeLock().lock();
        try {
            mObdProtocol = aObdProtocol;
        } finally {
            mTransportLock.writeLock().unlock();
        }
    }
    public ObdProtocol getObdProtocol() {
        mTransportLock.readLock().lock();
        try {
            return mObdProtocol;
        } finally {
            mTransportLock.readLock().unlock();
        }
    }

    /**
     * Resets identity, module strings, timing and PID count; the open flag, voltage, frequency,
     * protocol fields, flags and ObdProtocol are kept.
     */
    public void clear() {
        mDeviceName = "";
        mAddressName = "";
        mModuleVersion = "";
        mModuleDescription = "";
        mModuleIdentifier = "";
        mOpenMillis = 0;
        mCloseMillis = 0;
        mConnectionTime = 0;
        mFormattedConnectionTime = "";
        mPidCount = 0;
    }

    public void connectionOpen() {
        mIsOpen = true;
        // Clearing after setting the flag drops the previous session's device and timing data, so
        // device name and address must be set after this call.
        clear();
    }

    public void connectionStart() {
        // Both stamps are equal here, so the close time reads as the start until connectionClose
        // updates it.
        mCloseMillis = mOpenMillis = System.currentTimeMillis();
    }

    public void connectionClose() {
        mIsOpen = false;
        mCloseMillis = System.currentTimeMillis();
    }

    public void setPidCount(final int aPidCount) {
        mPidCount = aPidCount;
    }

    public int getPidCount() {
        return mPidCount;
    }
}
