/*
 * Opens an RFCOMM socket to one chosen Bluetooth device on a background thread and reports state
 * changes to a single attached listener. connect first calls disconnect, then builds a
 * ConnectThread. Its constructor creates the socket, stops discovery if it is running and reports
 * STATE_CONNECTION. Its run method spaces attempts at least five seconds apart, connects the
 * socket, and reports STATE_CONNECTED or STATE_CONNECTION_FAILED. Each attempt owns its socket and
 * checks under the connector's lock that it is still mConnectThread before reporting, so a
 * cancelled or superseded attempt stays silent.
 */
package com.cysatix.obdcarcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnector {
    /**
     * Passed to createRfcommSocketToServiceRecord for every attempt.
     */
    static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * State codes held in mState; STATE_NONE is only ever assigned directly, never through
     * setState, so the listener never receives it.
     */
    static final int STATE_NONE = -1;
    static final int STATE_CONNECTION = 0;
    static final int STATE_CONNECTION_FAILED = 1;
    static final int STATE_CONNECTED = 2;
    static final int STATE_DISCONNECTED = 3;

    public interface OnBluetoothConnectorInteractionListener {
        void onBluetoothConnectorInteraction(int newState);
    }

    private int mState = STATE_NONE;
    private String mConnectionErrorMessage;
    private BluetoothSocket mSocket = null;
    private ConnectThread mConnectThread;
    private BluetoothDevice mDevice = null;
    /**
     * Epoch milliseconds at which the latest attempt began its socket connect; zero until the
     * first attempt gets that far, so the first attempt never waits.
     */
    private long mStartConnectionTime = 0L;

    private OnBluetoothConnectorInteractionListener mConnectListener = null;

    class ConnectThread extends Thread {
        // This attempt's own socket; mSocket moves on to the socket of a newer attempt.
        private BluetoothSocket mmSocket;

        /**
         * Runs on the caller's thread inside the synchronized connect, so STATE_CONNECTION is
         * reported before connect returns. A socket creation IOException becomes a generic
         * Exception and a null socket becomes an OBDCCConnectException, both thrown out of
         * connect.
         */
        ConnectThread() throws Exception {
            BluetoothSocket socket;
            try {
                socket = mDevice.createRfcommSocketToServiceRecord(RFCOMM_UUID);
            } catch (IOException e) {
                throw new Exception("Connection unknown error");
            }
            if (socket == null)
                throw new OBDCCConnectException(mDevice.getName(), mDevice.getAddress());
            else mSocket = mmSocket = socket;

            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }

            setState(STATE_CONNECTION);
        }

        public void run() {
            try {
                // keep at least 5 seconds between connection attempts
                if (mStartConnectionTime != 0) {
                    // Example: if the previous attempt started 2,000 ms ago, delay is 2000 and the
                    // thread sleeps 3,000 ms before connecting.
                    long delay = System.currentTimeMillis() - mStartConnectionTime;
                    if (delay < 5_000) {
                        try {
                            Thread.sleep(5_000 - delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Set directly rather than through setState, so no listener hears
                            // about a cancelled wait. A newer attempt keeps its own state.
                            synchronized (BluetoothConnector.this) {
                                if (mConnectThread == this) mState = STATE_NONE;
                            }
                            return;
                        }
                    }
                }
                // Taken just before connect, so spacing is measured from when the previous attempt
                // began connecting, not from when it failed or finished.
                mStartConnectionTime = System.currentTimeMillis();
                mmSocket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                // Kept for getConnectionErrorMessage; connect resets it to a generic text before
                // each attempt.
                mConnectionErrorMessage = e.getLocalizedMessage();
                // The socket is closed on failure. connect creates a new ConnectThread and socket
                // for each attempt, so a cancelled attempt closes only its own socket and
                // reports nothing.
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                synchronized (BluetoothConnector.this) {
                    if (mConnectThread == this) connectionFailed();
                }
                return;
            }

            // Cleared under the connector's lock, which disconnect also holds, before
            // STATE_CONNECTED is reported. A cancelled attempt reports nothing.
            synchronized (BluetoothConnector.this) {
                if (mConnectThread != this) return;
                mConnectThread = null;
            }
            connected();
        }

        /**
         * Interrupting ends a pending sleep and closing the socket aborts a blocked connect, which
         * then ends in the IOException branch without reporting; the state resets without telling
         * the listener.
         */
        void cancel() {
            try {
                interrupt();
                mmSocket.close();
                mState = STATE_NONE;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    String getDeviceName() { return mDevice != null ? mDevice.getName() : null; }
    String getDeviceAddress() { return mDevice != null ? mDevice.getAddress() : null; }
    String getConnectionErrorMessage() { return mConnectionErrorMessage; }

    synchronized int getState() {return mState;}

    /**
     * Reports only real changes, so a repeated state is dropped. The listener runs on the calling
     * thread with the connector lock held, which is the connect thread for connected and failed
     * reports.
     */
    private synchronized void setState(int state) {
        if (mState == state)
            return;
        mState = state;

        if (mConnectListener != null)
            mConnectListener.onBluetoothConnectorInteraction(mState);
    }

    /**
     * Holds one listener at a time; attach replaces any earlier one and detach stops all reports.
     */
    void attach(OnBluetoothConnectorInteractionListener listener) {
        mConnectListener = listener;
    }

    void detach() {
        mConnectListener = null;
    }

    BluetoothSocket getSocket() {
        return mSocket;
    }

    /**
     * Forcing STATE_NONE makes the constructor's STATE_CONNECTION always count as a change and
     * reach the listener. A null device throws NullPointerException after the previous attempt has
     * already been cancelled.
     */
    synchronized void connect(BluetoothDevice device) throws Exception {
        disconnect();
        mState = STATE_NONE;
        mConnectionErrorMessage = "Unknown IO error";

        this.mDevice = device;
        if (mDevice == null)
            throw new NullPointerException("Bluetooth Device is not initialized");

        mConnectThread = new ConnectThread();
        mConnectThread.start();
    }

    /**
     * Returns early when idle or already disconnected, so repeated calls report STATE_DISCONNECTED
     * once. After a successful connection mConnectThread is already null, so only the state
     * changes here.
     */
    synchronized void disconnect() {
        if (mState == STATE_DISCONNECTED || mState == STATE_NONE)
            return;

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        setState(STATE_DISCONNECTED);
    }

    private void connectionFailed() {
        setState(STATE_CONNECTION_FAILED);
    }

    private void connected() {
        setState(STATE_CONNECTED);
    }
}
