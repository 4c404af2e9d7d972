/*
 * Hosts NewDeviceListActivityFragment, which reports the picked device through
 * newDeviceItemClicked. The activity then returns that device's address under
 * DeviceListActivity.EXTRA_DEVICE_ADDRESS with RESULT_OK, or RESULT_CANCELED when the device is
 * null, and finishes. The serial-only flag from the launch Intent is handed to the fragment's
 * factory method.
 */
package com.cysatix.obdcarcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * This Activity lists devices detected in the area after discovery.
 * When a device is chosen by the user, the MAC address of the device
 * is sent back to the parent Activity in the result Intent.
 */
public class NewDeviceListActivity extends AppCompatActivity
        implements NewDeviceListActivityFragment.NewDeviceSelectListener {

    public static final String SERIAL_DEVICES_ONLY_FILTER = "SERIAL_DEVICES_ONLY_FILTER";

    private BluetoothDevice mBluetoothDevice = null;
    private boolean mSerialDevicesOnlyFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device_list);

        // Defaults to false when the launching Intent has no such extra.
        mSerialDevicesOnlyFilter = getIntent().getBooleanExtra(
                SERIAL_DEVICES_ONLY_FILTER, false);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_new_device_list);

        // The fragment is added only when none exists, so after recreation the restored fragment
        // is reused rather than duplicated.
        if (fragment == null) {
            Fragment neFragment = NewDeviceListActivityFragment.newInstance(
                    mSerialDevicesOnlyFilter);
            fm.beginTransaction()
                    .add(R.id.fragment_new_device_list, neFragment)
                    .commit();
        }

    }


    @Override
    public void onDestroy() {
        isFinishing();
        super.onDestroy();
    }

    @Override
    public void newDeviceItemClicked(BluetoothDevice device) {
        mBluetoothDevice = device;
        // Only the address is returned; DeviceListActivity looks up the name itself and ignores a
        // canceled result, so its list stays open.
        if (mBluetoothDevice != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mBluetoothDevice.getAddress());
            setResult(Activity.RESULT_OK, resultIntent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
