/*
 * Settings entry that shows the saved default Bluetooth device and lets the user pick another one.
 * Its value is stored as a single string built by BluetoothDeviceTag. A click opens
 * DeviceListActivity through the hosting fragment. The chosen name and address come back through
 * onActivityResult, which the host must call, and are then saved. After that, notifyChanged
 * rebinds the view and update() shows the new values.
 */
package com.cysatix.obdcarcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.tools.BluetoothDeviceTag;

public class DefaultDevicePreference extends Preference {

    private TextView mNameTextView;
    private TextView mAddressTextView;

    public DefaultDevicePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public DefaultDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DefaultDevicePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setWidgetLayoutResource(R.layout.default_device_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        mNameTextView = (TextView) view.findViewById(R.id.default_device_name_text);
        mAddressTextView = (TextView) view.findViewById(R.id.default_device_address_text);

        // update() relies on the two text views found here, so it may be called only after the
        // view is bound.
        update();
    }

    /**
     * Unwraps at most one ContextThemeWrapper layer; it returns null when neither the context nor
     * its base context is an Activity.
     */
    public static Activity getPrefActivity(Preference pref) {
        Context context = pref.getContext();
        Activity activity = null;
        if (context instanceof ContextThemeWrapper) {
            activity = ((ContextThemeWrapper)context).getBaseContext() instanceof Activity ? (Activity) ((ContextThemeWrapper)context).getBaseContext() : null;
        } else {
            activity = context instanceof Activity ? (Activity) context : null;
        }
        return activity;
    }

    @Override
    protected void onClick() {
        Intent intent = new Intent(getContext(), DeviceListActivity.class);
        intent.setAction("com.borsoft.acplab.obdcarcontrol.action.SELECT_BLUETOOTH_DEVICE");
        Activity activity = getPrefActivity(this);
        Fragment fragment = null;
        if (null != activity) {
            // The request is started from the fragment with id R.id.fragment, so the result goes
            // to that fragment and not to the activity.
            fragment = activity.getFragmentManager().findFragmentById(R.id.fragment);
            fragment.startActivityForResult(intent, DeviceListActivity.SELECT_BLUETOOTH_DEVICE_REQUEST_FOR_SETTINGS);
        }
    }

    public void update() {
        // Persisted value that BluetoothDeviceTag cannot turn into a tag, including the ""
        // default, gives null, which blanks both fields.
        BluetoothDeviceTag deviceTag = BluetoothDeviceTag.newInstance(getPersistedString(""));
        if (null != deviceTag) {
            mNameTextView.setText(deviceTag.getName());
            mAddressTextView.setText(deviceTag.getAddress());
        } else {
            mNameTextView.setText("");
            mAddressTextView.setText("");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Cancelled picks and other request codes leave the stored value unchanged.
        if (resultCode == Activity.RESULT_OK) {  // must be OK
            switch (requestCode) {
                case DeviceListActivity.SELECT_BLUETOOTH_DEVICE_REQUEST_FOR_SETTINGS:
                    // When DeviceListActivity returns with an address to connect
                    String deviceName = intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME);
                    String deviceAddress = intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // save settings
                    BluetoothDeviceTag deviceTag = new BluetoothDeviceTag(deviceName, deviceAddress);
                    persistString(deviceTag.getTag());
                    // Triggers a rebind, which runs onBindView and so update() with the newly
                    // stored tag.
                    notifyChanged();
                    break;
            }
        }
    }
}
