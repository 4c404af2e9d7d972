package com.cysatix.obdcarcontrol.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the phone's Bluetooth radio: the host's part only, through Robolectric's shadows
 * (registered in robolectric.properties). The adapter's state changes send their broadcasts,
 * devices carry the serial-port UUID, discovery sends its broadcasts for the devices set as nearby, and each RFCOMM socket that the app opens gets an {@link Elm327}
 * with the shared {@link #car} at its far end.
 */
public class BluetoothRadio {
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** How long a discovery scan lasts, on the main looper's clock. */
    public static final long DISCOVERY_MILLIS = 5000;

    public static final Elm327.Car car = new Elm327.Car();
    /** Devices that a discovery scan finds. */
    public static final List<BluetoothDevice> nearby = new ArrayList<>();
    private static volatile Elm327 sAdapter;

    /** The adapter at the far end of the last socket the app opened. */
    public static Elm327 adapter() {
        return sAdapter;
    }

    /** A device in range, named, offering the serial port. */
    public static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SERIAL_PORT)});
        return device;
    }

    public static void pair(BluetoothDevice... devices) {
        for (BluetoothDevice device : devices)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /** The radio as it is at boot: no broadcast. */
    public static void boot(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    /** The user switches the radio in the system settings. */
    public static void switchTo(boolean on) {
        if (on) BluetoothAdapter.getDefaultAdapter().enable();
        else BluetoothAdapter.getDefaultAdapter().disable();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        private boolean mDiscovering;

        private boolean changeState(int turning, int state) {
            int previous = BluetoothAdapter.getDefaultAdapter().getState();
            if (previous == state) return true;
            setState(turning);
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, turning)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
            setState(state);
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, turning));
            return true;
        }

        @Implementation
        protected boolean enable() {
            return changeState(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        }

        @Implementation
        protected boolean disable() {
            return changeState(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        }

        @Implementation
        protected boolean startDiscovery() {
            if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) return false;
            mDiscovering = true;
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (BluetoothDevice device : nearby)
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            new Handler(Looper.getMainLooper()).postDelayed(this::cancelDiscovery, DISCOVERY_MILLIS);
            return true;
        }

        @Implementation
        protected boolean cancelDiscovery() {
            if (mDiscovering) broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            mDiscovering = false;
            return true;
        }

        @Implementation
        protected boolean isDiscovering() {
            return mDiscovering;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Elm327Device extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket link = shadowOf(socket);
            Elm327 adapter = new Elm327(car, link.getOutputStreamSink(), link.getInputStreamFeeder());
            adapter.start();
            sAdapter = adapter;
            return socket;
        }
    }
}
