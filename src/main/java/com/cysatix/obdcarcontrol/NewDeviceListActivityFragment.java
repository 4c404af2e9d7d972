/*
 * Runs Bluetooth discovery for unpaired devices and lists them, optionally keeping only those that
 * advertise the RFCOMM serial UUID. Three broadcast receivers feed events into onDoDiscoveryStage,
 * a small state machine keyed by mDiscoveryStage. Without the filter, each found device is listed
 * at once. With it, found devices are collected as candidates during discovery; after discovery
 * finishes they are queried one at a time by SDP, and each UUID reply adds a match and triggers
 * the next query. A retained instance keeps the sets and adapter across view recreation, and a
 * tapped row is handed to the host activity through NewDeviceSelectListener.
 */
package com.cysatix.obdcarcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.tools.BluetoothDeviceWrapper;
import com.cysatix.obdcarcontrol.tools.Logger;

import java.util.HashSet;
import java.util.Set;

public class NewDeviceListActivityFragment extends Fragment {

    /**
     * Implemented by the host activity; onAttach casts the activity to this type, so a host
     * without it fails there with ClassCastException.
     */
    interface NewDeviceSelectListener {
        void newDeviceItemClicked(BluetoothDevice aDevice);
    }

    private final static String BUNDLE_SERIAL_DEVICES_ONLY_FILTER = "SERIAL_DEVICES_ONLY_FILTER";
    private final static String BUNDLE_NEW_DEVICE_DISCOVERY_MILLISECONDS = "NEW_DEVICE_DISCOVERY_MILLIS";
    private final static String BUNDLE_NEW_DEVICE_DISCOVERY_TIMER_IS_RUNNING = "NEW_DEVICE_DISCOVERY_TIMER_IS_RUNNING";
    private final static String BUNDLE_NEW_DEVICE_DISCOVERY_STATUS = "NEW_DEVICE_DISCOVERY_STATUS";
    private final static String BUNDLE_NEW_DEVICE_DISCOVERY_STAGE = "NEW_DEVICE_DISCOVERY_STAGE";

    /**
     * ZERO is idle or done, DISCOVERING lists each found device directly, FILTERING only collects
     * candidates, and APPLYING_FILTERING queries candidates one by one; the start/stop receiver
     * moves between them.
     */
    private final static int STAGE_DISCOVERY_ZERO = 0;
    private final static int STAGE_DISCOVERY_DISCOVERING = 1;
    private final static int STAGE_DISCOVERY_FILTERING = 2;
    private final static int STAGE_APPLYING_FILTERING = 3;

    private TextView mDialogStatusTextView;
    private Button mCancelCloseButton;
    /**
     * Kept as a field so the caption survives view recreation; onDoDiscoveryStage and onCreateView
     * write it to the button.
     */
    private int mCancelCloseButtonCaption = android.R.string.cancel;
    private int mDiscoveryStage = STAGE_DISCOVERY_ZERO;
    private long mStartDiscoveryMillis;
    private boolean mTimerIsRunning;

    private NewDeviceSelectListener mNewDeviceSelectListener;
    private boolean mSerialDevicesOnlyFilter;

    DeviceItemAdapter mNewDeviceArrayAdapter;
    /**
     * Devices seen during discovery; in the applying stage it shrinks as each one is popped for a
     * UUID query.
     */
    private Set<BluetoothDevice> mCandidateDeviceSet;
    /**
     * Total candidates seen, not reduced as the set drains, so the status reads matched/seen, e.g.
     * "Found: 2/5 devices".
     */
    private int mCandidateDeviceCount = 0;
    /**
     * Devices whose UUID reply matched; it only grows in the applying stage.
     */
    private Set<BluetoothDevice> mFilteredDeviceSet;
    /**
     * Last status text, kept so a recreated view can show it.
     */
    private String mStatusText;

    /**
     * Stores the filter flag in the arguments bundle, which onCreate reads back.
     */
    public static Fragment newInstance(final boolean aSerialDevicesOnlyFilter) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_SERIAL_DEVICES_ONLY_FILTER, aSerialDevicesOnlyFilter);
        final Fragment fragment = new NewDeviceListActivityFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Handles one event for the current stage. aDevice is a found device, a matching device from a
     * UUID reply, or null when discovery finishes or a reply did not match. Every path ends by
     * pushing the caption and status to the views, so the views must exist when a receiver calls
     * this.
     */
    private void onDoDiscoveryStage(final BluetoothDevice aDevice) {
        switch (mDiscoveryStage) {
        // Final state: the count shown is whatever the adapter holds.
        case STAGE_DISCOVERY_ZERO:
            getActivity().setTitle("Available New Devices");
            mStatusText  = "Found: " + mNewDeviceArrayAdapter.getCount() + " devices";
            mCancelCloseButtonCaption = R.string.close;
            break;
        case STAGE_DISCOVERY_DISCOVERING:
            // Set.add returns false for a device already seen, so repeated ACTION_FOUND broadcasts
            // for one device add only one row.
            if (mCandidateDeviceSet.add(aDevice)) {
                mCandidateDeviceCount =  mCandidateDeviceSet.size();
                mNewDeviceArrayAdapter.add(new BluetoothDeviceWrapper(aDevice));
                mNewDeviceArrayAdapter.notifyDataSetChanged();

                mStatusText = "Found: " + mCandidateDeviceCount + " devices. Name: "
                        + aDevice.getName() + ", address: " + aDevice.getAddress();
            }
            break;
        case STAGE_DISCOVERY_FILTERING:
            // Only collects; nothing enters the list until its UUIDs are checked. With three
            // candidates seen and none checked yet, the status reads "Found: 0/3 devices. Name:
            // ...".
            if (mCandidateDeviceSet.add(aDevice)) {
                mCandidateDeviceCount =  mCandidateDeviceSet.size();

                mStatusText = "Found: " + mFilteredDeviceSet.size() + "/"
                        + mCandidateDeviceCount
                        + " devices. Name: "
                        + aDevice.getName() + ", address: " + aDevice.getAddress();
            }
            break;
        case STAGE_APPLYING_FILTERING:
            // Non-null only when a UUID reply matched RFCOMM. Null on the first entry after
            // discovery finishes and after a reply without it.
            if (aDevice != null) {
                // Keeps a second reply for the same device from adding a duplicate row.
                if (mFilteredDeviceSet.add(aDevice)) {
                    mNewDeviceArrayAdapter.add(new BluetoothDeviceWrapper(aDevice));
                    mNewDeviceArrayAdapter.notifyDataSetChanged();

                    mStatusText = "Found: " + mFilteredDeviceSet.size() + "/"
                            + mCandidateDeviceCount + " devices";
                }
            }

            // Empty once every candidate has been queried, or when discovery found none; this ends
            // the run.
            if (mCandidateDeviceSet.isEmpty()) {
                mDiscoveryStage = STAGE_DISCOVERY_ZERO;
                getActivity().setTitle("Available New Devices");
                mStatusText  = "Found: " + mNewDeviceArrayAdapter.getCount() + " devices";
                mCancelCloseButtonCaption = R.string.close;
            } else {
                getActivity().setTitle("Applying filter...");
                // fetch one device.
                final BluetoothDevice device0 = (BluetoothDevice) mCandidateDeviceSet.toArray()[0];
                mCandidateDeviceSet.remove(device0);
                // Asynchronous. The answer arrives as ACTION_UUID, and that receiver calls back
                // into this method with the device on an RFCOMM match, else with null.
                device0.fetchUuidsWithSdp();
            }
            break;
        }

        mCancelCloseButton.setText(mCancelCloseButtonCaption);
        mDialogStatusTextView.setText(mStatusText);
    }

    @Override
    public void onAttach(final Context aContext) {
        super.onAttach(aContext);
        // Stored once per attach and used only by the item click listener.
        mNewDeviceSelectListener = (NewDeviceSelectListener) getActivity();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        mSerialDevicesOnlyFilter = arguments.getBoolean(BUNDLE_SERIAL_DEVICES_ONLY_FILTER, false);

        // Keeps this instance, with its sets, adapter and stage, across configuration changes;
        // onCreate then runs once, while onCreateView runs for each new view.
        setRetainInstance(true);

        mCandidateDeviceSet = new HashSet<>();
        mFilteredDeviceSet = new HashSet<>();
        // Created once here so the list contents outlive any single view.
        mNewDeviceArrayAdapter = new DeviceItemAdapter(getActivity(), R.layout.device_item);
    }

    @Override
    public void onDestroy() {
        mTimerIsRunning = false;
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        // Registered before startDiscovery below, so the started broadcast is not missed; each
        // registration is undone in onDestroyView.
        getActivity().registerReceiver(mDiscoveryStartStopReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        getActivity().registerReceiver(mDiscoveryStartStopReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        getActivity().registerReceiver(mDiscoveryFoundReceiver,
                new IntentFilter(BluetoothDevice.ACTION_FOUND));
        getActivity().registerReceiver(mDiscoveryUuidFetchedReceiver,
                new IntentFilter(BluetoothDevice.ACTION_UUID));

        if (savedInstanceState != null) {
            mStartDiscoveryMillis = savedInstanceState.getLong(BUNDLE_NEW_DEVICE_DISCOVERY_MILLISECONDS);
            mTimerIsRunning = savedInstanceState.getBoolean(BUNDLE_NEW_DEVICE_DISCOVERY_TIMER_IS_RUNNING);
            if (mDialogStatusTextView != null) {
                mDialogStatusTextView.setText(savedInstanceState.getString(BUNDLE_NEW_DEVICE_DISCOVERY_STATUS));
            }

            // Discovery ended while no view existed, so the timer is treated as stopped and the
            // caption falls to Close.
            if (mTimerIsRunning && !BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                mTimerIsRunning = false;
            }

            if (mTimerIsRunning) {
                mCancelCloseButtonCaption = android.R.string.cancel;
            } else {
                mStatusText = "Found: " + mNewDeviceArrayAdapter.getCount() + " devices";
                mCancelCloseButtonCaption = R.string.close;
            }

            // Restores the stage, defaulting to ZERO when the key is absent.
            mDiscoveryStage = savedInstanceState.getInt(BUNDLE_NEW_DEVICE_DISCOVERY_STAGE, STAGE_DISCOVERY_ZERO);
        } else {
            // Restart discovery from scratch
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                Logger.d("Cancel discovery");
                // Cancelling first makes the following startDiscovery begin a fresh scan, which
                // delivers a new ACTION_DISCOVERY_STARTED.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }

            // startDiscovery returns false when the scan cannot start; then only the log records
            // it and no receiver changes the stage.
            if(!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
                Logger.d("Fail start discovery");
            }
        }

        final View rootView = inflater.inflate(R.layout.content_new_device_list, container, false);

        if (rootView != null) {
            mCancelCloseButton = rootView.findViewById(R.id.button_new_device_cancel_close);
            mCancelCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops the title countdown loop before closing the host activity.
                    mTimerIsRunning = false;
                    if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    }

                    getActivity().finish();
                }
            });
            mCancelCloseButton.setText(mCancelCloseButtonCaption);

            mDialogStatusTextView = rootView.findViewById(R.id.text_device_found);
            // Shows the status kept in the field, so a recreated view resumes the last text.
            mDialogStatusTextView.setText(mStatusText);

            final ListView newDevicesListView = rootView.findViewById(R.id.list_view_new_devices);
            newDevicesListView.setAdapter(mNewDeviceArrayAdapter);
            newDevicesListView.setOnItemClickListener(mNewDeviceClickListener);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putLong(BUNDLE_NEW_DEVICE_DISCOVERY_MILLISECONDS, mStartDiscoveryMillis);
        savedInstanceState.putBoolean(BUNDLE_NEW_DEVICE_DISCOVERY_TIMER_IS_RUNNING, mTimerIsRunning);
        // Reads the on-screen text, so this needs the view to have been created.
        savedInstanceState.putString(BUNDLE_NEW_DEVICE_DISCOVERY_STATUS, mDialogStatusTextView.getText().toString());
        savedInstanceState.putInt(BUNDLE_NEW_DEVICE_DISCOVERY_STAGE, mDiscoveryStage);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registrations in onCreateView; each receiver updates views of this
        // fragment.
        getActivity().unregisterReceiver(mDiscoveryStartStopReceiver);
        getActivity().unregisterReceiver(mDiscoveryFoundReceiver);
        getActivity().unregisterReceiver(mDiscoveryUuidFetchedReceiver);

        super.onDestroyView();
    }

    /**
     * Posts a runnable that reposts itself every 1000 ms while mTimerIsRunning is true; clearing
     * the flag ends the loop at the next tick. The Handler binds to the calling thread's looper,
     * the main thread when called from a receiver.
     */
    private void runTimer() {
        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mTimerIsRunning) {
                    // Seconds left out of 12, clamped at 0 below: 4500 ms elapsed gives 12 - 4 =
                    // 8; after 12 s or more the title shows 0.
                    final long seconds = 12 - (System.currentTimeMillis() - mStartDiscoveryMillis) / 1000;

                    final String msg = String.format(
                            "Search for new devices: %d s remain",
                            seconds <= 0 ? 0 : seconds);
                    getActivity().setTitle(msg);

                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Handles SDP replies requested by fetchUuidsWithSdp and checks them for the RFCOMM UUID.
     */
    private final BroadcastReceiver mDiscoveryUuidFetchedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_UUID.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Can be null, as for a device without the serial UUID.
                Parcelable[] uuidsExtra
                        = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                Logger.d("Name: %s, address: %s", device.getName(), device.getAddress());

                boolean serial = false;
                if (uuidsExtra != null) {
                    for (final Parcelable uuidParcelable : uuidsExtra) {
                        if (uuidParcelable != null) {
                            Logger.d("     uuid: %s", uuidParcelable);

                            final ParcelUuid uuid = (ParcelUuid) uuidParcelable;
                            // A device that lists the serial UUID more than once is one match.
                            if (uuid.getUuid().equals(BluetoothConnector.RFCOMM_UUID)) {
                                serial = true;
                            }
                        }
                    }
                } else {
                    Logger.d("uuidExtra is still null");
                }
                // Each reply is one step: a serial device joins the list, and while filtering
                // the next candidate is queried either way.
                if (serial) {
                    onDoDiscoveryStage(device);
                } else if (mDiscoveryStage == STAGE_APPLYING_FILTERING) {
                    onDoDiscoveryStage(null);
                }
            }
        }
    };


    /**
     * The BroadcastReceiver that listens for discovery start and finish
     */
    private final BroadcastReceiver mDiscoveryStartStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // When discovery is started
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // The filter flag decides whether found devices are listed directly or only
                // collected for later UUID checks.
                if (mSerialDevicesOnlyFilter) {
                    mDiscoveryStage = STAGE_DISCOVERY_FILTERING;
                } else {
                    mDiscoveryStage = STAGE_DISCOVERY_DISCOVERING;
                }
                Logger.d("Start discovering");

                mDialogStatusTextView.setText("Found: 0 devices");
                mTimerIsRunning = true;
                // Start time for the countdown in runTimer.
                mStartDiscoveryMillis = System.currentTimeMillis();
                mStatusText = "Found: 0 devices";
                mCancelCloseButtonCaption = android.R.string.cancel;
                runTimer();
            }
            // When discovery is finished
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.d("Finish discovering");

                mTimerIsRunning = false;

                if (mSerialDevicesOnlyFilter) {
                    mDiscoveryStage = STAGE_APPLYING_FILTERING;
                } else {
                    mDiscoveryStage = STAGE_DISCOVERY_ZERO;
                }

                // With the filter, null starts the query chain; without it, null just shows the
                // final count.
                onDoDiscoveryStage(null);
            }
        }
    };

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * updates the status text
     */
    private final BroadcastReceiver mDiscoveryFoundReceiver = new BroadcastReceiver() {
        @SuppressWarnings("RedundantCast")
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only unpaired devices are offered; bonded ones are skipped.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    onDoDiscoveryStage(device);
                }
            }

            // Runs for every broadcast, so the status view is refreshed even when a device was
            // skipped.
            mDialogStatusTextView.setText(mStatusText);
        }
    };

    /**
     * The on-click listener for new device selection
     */
    private AdapterView.OnItemClickListener mNewDeviceClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
            // Rows are BluetoothDeviceWrapper objects as added by onDoDiscoveryStage; the wrapped
            // device goes to the host.
            final BluetoothDeviceWrapper itemWrapper =
                    (BluetoothDeviceWrapper) parent.getItemAtPosition(position);

            if (mNewDeviceSelectListener != null) {
                mNewDeviceSelectListener.newDeviceItemClicked(itemWrapper.getBluetoothDevice());
            }
        }
    };
}
