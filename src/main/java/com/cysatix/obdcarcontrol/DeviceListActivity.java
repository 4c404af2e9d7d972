/*
 * Lets the user pick a Bluetooth device and returns its name and address to the calling activity
 * as result extras. onCreate binds ObdService, restores the serial-only filter from saved state or
 * default preferences, and wires the radio buttons, the paired list and the floating button.
 * onResume and each radio click rebuild the list through reselectDevices from the bonded devices,
 * optionally keeping only those that report BluetoothConnector.RFCOMM_UUID. The floating button
 * opens NewDeviceListActivity, and an OK result from it is forwarded as this activity's own
 * result, flagged as a new device.
 */
package com.cysatix.obdcarcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cysatix.obdcarcontrol.tools.BluetoothDeviceWrapper;
import com.cysatix.obdcarcontrol.tools.Logger;

import java.util.Set;

/**
 * This Activity lists the paired devices. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 */
public class DeviceListActivity extends AppCompatActivity {

    /**
     * Return Intent extra
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Holds the device name, or an empty string when the settings-mode placeholder entry is
     * chosen.
     */
    public static String EXTRA_DEVICE_NAME = "device_name";
    /**
     * Boolean extra that is put only for a pick from mNewDevicesListView or from
     * NewDeviceListActivity; callers see it absent for ordinary paired-list picks.
     */
    public static String EXTRA_NEW_DEVICE_ADDRESS = "new_device_address";
    /**
     * Request select bluetooth device
     */
    public static final int SELECT_BLUETOOTH_DEVICE_REQUEST_FOR_CONNECT = 0;
    public static final int SELECT_BLUETOOTH_DEVICE_REQUEST_FOR_SETTINGS = 1;
    // for filter setting
    private final String SERIAL_DEVICES_BLUETOOTH_FILTER = "SERIAL_DEVICES_BLUETOOTH_FILTER";
    /**
     * Request code for NewDeviceListActivity, matched again in onActivityResult.
     */
    private final int NEW_DEVICE_ACTIVITY_RESULT = 0;
    /**
     * Set when the service binding connects and reset to null on disconnect, so it is null until
     * the bind completes.
     */
    ObdService mObdService;
    ListView mNewDevicesListView;
    /**
     * Gives the anonymous radio listener an activity Context for preferences, since this inside
     * that listener is the listener itself.
     */
    DeviceListActivity instance = null;
    /**
     * Member fields
     */
    private boolean mNewDeviceActivityStarted = false;
    private BluetoothAdapter mBtAdapter;
    private DeviceItemAdapter pairedDevicesArrayAdapter;
    /**
     * True keeps only devices advertising the RFCOMM UUID; false lists every bonded device.
     */
    private boolean mSerialDevicesBluetoothFilter = true;
    /**
     * True only when launched with the select-device action; it adds an empty placeholder entry so
     * the user can clear the choice.
     */
    private boolean mSettingsMode = false;
    /**
     * Shared by both radio buttons: the serial radio's id sets the filter to true and any other id
     * sets it to false. The list is rebuilt first, then the choice is stored with apply(), which
     * writes in the background.
     */
    View.OnClickListener radioDeviceFilter = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            mSerialDevicesBluetoothFilter = viewId == R.id.radio_serial_devices;
            reselectDevices(mSerialDevicesBluetoothFilter);
            PreferenceManager.getDefaultSharedPreferences(instance).edit()
                    .putBoolean(SERIAL_DEVICES_BLUETOOTH_FILTER, mSerialDevicesBluetoothFilter).apply();
        }
    };
    private ServiceConnection mObdServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the bound service returning an ObdService.ObdBinder.
            ObdService.ObdBinder binder = (ObdService.ObdBinder) service;
            mObdService = binder.getObd();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mObdService = null;
        }
    };
    private Toolbar mToolbar;
    /**
     * The on-click listener for devices in the ListViews
     */
    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Items are BluetoothDeviceWrapper objects placed in the adapter by reselectDevices.
            BluetoothDeviceWrapper selectedDevice = (BluetoothDeviceWrapper) av.getItemAtPosition(position);
            Intent intent = new Intent();
            // An empty wrapper is the settings-mode placeholder, so empty strings are returned
            // instead of a name and address.
            if (selectedDevice.isEmpty()) {
                intent.putExtra(EXTRA_DEVICE_NAME, "");
                intent.putExtra(EXTRA_DEVICE_ADDRESS, "");
            } else {
                intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getName());
                intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getAddress());
            }
            if (av.equals(mNewDevicesListView)) {
                intent.putExtra(EXTRA_NEW_DEVICE_ADDRESS, true);
            }
            // Replaces the RESULT_CANCELED preset in onCreate, so the caller gets OK together with
            // the chosen device.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check SELECT_BLUETOOTH_DEVICE
        String action = getIntent().getAction();
        // A null action, or any other action string, leaves settings mode off.
        mSettingsMode = (action != null ? action.equals("com.borsoft.acplab.obdcarcontrol.action.SELECT_BLUETOOTH_DEVICE") : false);
        // запустим основной сервис
        bindService(new Intent(this, ObdService.class), mObdServiceConnection, Context.BIND_AUTO_CREATE);
        instance = this;
        // After recreation the saved Bundle takes precedence over preferences; in both cases the
        // field's current value, true, is the fallback.
        if (savedInstanceState != null) {
            mSerialDevicesBluetoothFilter = savedInstanceState.getBoolean(
                    SERIAL_DEVICES_BLUETOOTH_FILTER, mSerialDevicesBluetoothFilter);
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            mSerialDevicesBluetoothFilter = sp.getBoolean(
                    SERIAL_DEVICES_BLUETOOTH_FILTER, mSerialDevicesBluetoothFilter);
        }
        setContentView(R.layout.activity_device_list);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize the array adapter for already paired devices
        pairedDevicesArrayAdapter = new DeviceItemAdapter(this, R.layout.device_item);

        // radio select devices filter
        // if flag - Serial devices, else All devices
        RadioButton radioButton;
        // Both radios get the same listener; their checked state is then set from the restored
        // filter so the UI matches the list that onResume builds.
        radioButton = (RadioButton) findViewById(R.id.radio_serial_devices);
        radioButton.setOnClickListener(radioDeviceFilter);
        radioButton = (RadioButton) findViewById(R.id.radio_all_devices);
        radioButton.setOnClickListener(radioDeviceFilter);
        radioButton = (RadioButton) findViewById(R.id.radio_serial_devices);
        radioButton.setChecked(mSerialDevicesBluetoothFilter);
        radioButton = (RadioButton) findViewById(R.id.radio_all_devices);
        radioButton.setChecked(!mSerialDevicesBluetoothFilter);

        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        // No items are added here; the adapter is filled on the first onResume.
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The floating button starts discovery of unpaired devices in a separate activity.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Discovery Devices
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDiscovery();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the filter so a rotation keeps the user's choice even when preferences were not
        // written.
        outState.putBoolean(SERIAL_DEVICES_BLUETOOTH_FILTER, mSerialDevicesBluetoothFilter);
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears the adapter and refills it from the bonded set. With the filter on, a device whose
     * UUIDs are [X, RFCOMM] is added once, because the loop breaks at the match. A device with
     * null UUIDs falls through to the else branch and is added anyway. With the filter off, every
     * bonded device is added.
     */
    private void reselectDevices(boolean serialDevicesBluetoothFilter) {
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        pairedDevicesArrayAdapter.clear();
        if (mSettingsMode) {
            pairedDevicesArrayAdapter.add(new BluetoothDeviceWrapper());
        }
        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Logger.d("Device: %s [%s]", device.getName(), device.getAddress());
                // UUIDs may be null; they are logged only when present.
                ParcelUuid[] uuids = device.getUuids();
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        Logger.d("        %s", uuid.getUuid());
                    }
                }
                // Filtering applies only when UUIDs are known, so with the filter on, only devices
                // that report UUIDs but lack RFCOMM are left out.
                if (uuids != null && serialDevicesBluetoothFilter) {
                    for (ParcelUuid uuid : uuids) {
                        if (uuid.getUuid().equals(BluetoothConnector.RFCOMM_UUID)) {
                            pairedDevicesArrayAdapter.add(new BluetoothDeviceWrapper(device));
                            break;
                        }
                    }
                } else {
                    pairedDevicesArrayAdapter.add(new BluetoothDeviceWrapper(device));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(mObdServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up devices paired while this screen was in the
        // background.
        reselectDevices(mSerialDevicesBluetoothFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Open the activity that discovers new devices
     */
    private void doDiscovery() {
        // The flag is cleared in onActivityResult, so only one discovery screen can be open at a
        // time.
        if (mNewDeviceActivityStarted) return;
        mNewDeviceActivityStarted = true;
        Intent newDeviceListIntent = new Intent(this, NewDeviceListActivity.class);
        // Passes false so discovery shows all nearby devices whatever filter this screen uses.
        newDeviceListIntent.putExtra(NewDeviceListActivity.SERIAL_DEVICES_ONLY_FILTER, false);
        startActivityForResult(newDeviceListIntent, NEW_DEVICE_ACTIVITY_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case NEW_DEVICE_ACTIVITY_RESULT:
                // Cleared for every result, including a cancel, so the floating button works
                // again.
                mNewDeviceActivityStarted = false;
                // The name and address are forwarded, marked as a new device. If discovery was
                // cancelled, this list stays open.
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the data Intent is expected to carry the address extra put by
                    // NewDeviceListActivity.
                    Bundle extras = data.getExtras();
                    String address = extras.getString(EXTRA_DEVICE_ADDRESS);
                    Intent intent = new Intent();
                    // The discovery result carries only an address, so the name is looked up from
                    // the default adapter's remote device for that address.
                    intent.putExtra(EXTRA_DEVICE_NAME, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName());
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                    intent.putExtra(EXTRA_NEW_DEVICE_ADDRESS, true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

}
