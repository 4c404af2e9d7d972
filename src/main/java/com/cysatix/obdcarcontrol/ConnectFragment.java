/*
 * Shows a connect button and the details of the current OBD session, driven by ObdService. On
 * attach it binds the service and registers for parameter updates. Once bound, it subscribes to
 * service events, sets the button icon from the service state and, if connected, fills the session
 * fields. Later service events refresh the icon and update single fields or clear them all, while
 * voltage updates come through the parameter listener and are posted to the handler's thread. A
 * press either disconnects through the service or asks the host activity to connect, and onDetach
 * undoes each registration.
 */
package com.cysatix.obdcarcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.tools.Tools;

public class ConnectFragment extends Fragment implements ObdService.OnObdServiceStateChangeListener,
        ObdParameter.ParameterUpdateListener {

    private OnFragmentInteractionListener mListener;

    /**
     * Codes sent to the host activity; of these, the shown code sends only MSG_CONNECT.
     */
    public static final int MSG_CONNECT = 0;
    public static final int MSG_CANCEL = 1;
    public static final int MSG_DISCONNECT = 2;

    private ImageButton mConnectButton;
    private TextView mBluetoothAdapterId;
    private TextView mElmVersion;
    private TextView mElmVoltage;
    private TextView mConnectionTime;
    private TextView mObdProtocol;
    private TextView mPidCount;
    /**
     * Null until the binding completes and again after onServiceDisconnected; the click handler
     * checks it before use.
     */
    private ObdService mObdService;
    /**
     * Looked up once at construction by its tag. Its reference count is raised in onAttach and
     * lowered in onDetach, and only its updates reach the voltage field.
     */
    private ObdParameter mElmVoltagePresenter = ParamCollector.get().getParameterByTag(1000007L);
    /**
     * Bound to the thread that constructs the fragment, so posted runnables touch views on that
     * thread.
     */
    private Handler mGuiUpdate = new Handler();

    private ServiceConnection mObdServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires ObdService's onBind to return an ObdBinder.
            ObdService.ObdBinder binder = (ObdService.ObdBinder) service;
            mObdService = binder.getObd();
            if (mObdService != null) {
                // Registering before reading the state means any event after this point still
                // reaches onObdServiceEvent.
                mObdService.addStateChangeListener(ConnectFragment.this);
                int state = mObdService.getState();
                changeButtonAction(state);
                // Session details are filled only when connected, the state that
                // changeButtonAction shows with the connected icon.
                if (state == ObdService.STATE_CONNECTED_DEVICE) {
                    updateBluetoothAdapterInfo();
                    ObdSession session = mObdService.getSession();
                    if (session != null) {
                        mElmVersion.setText(session.getModuleVersion());
                        mObdProtocol.setText(session.getProtocol());
                        mElmVoltage.setText(mElmVoltagePresenter.getValue());
                        // Treats getConnectionTime as milliseconds: 125,000 becomes 125 seconds
                        // before Tools.SecondsToTime formats it.
                        mConnectionTime.setText(Tools.SecondsToTime(session.getConnectionTime() / 1000L));
                        mPidCount.setText(String.format("%d", mObdService.getSession().getPidCount()));
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mObdService.removeStateChangeListener(ConnectFragment.this);
            mObdService = null;
        }
    };

    private void updateBluetoothAdapterInfo() {
        String name = mObdService.getBluetoothDeviceName();
        String address = mObdService.getBluetoothDeviceAddress();
        // Null values from the service appear as the text "null".
        mBluetoothAdapterId.setText(name + " [" + address +"]");
    }

    /**
     * Icon by state: connected shows connected, connecting shows cancel, and any other state
     * shows the plain car.
     */
    private void changeButtonAction(int state) {
        switch (state) {
            case ObdService.STATE_CONNECTED_DEVICE:
                mConnectButton.setImageResource(R.drawable.car_connected_white_48dp);
                break;
            case ObdService.STATE_CONNECTION_TO_DEVICE:
                mConnectButton.setImageResource(R.drawable.ic_cancel_white_48dp);
                break;
            default:
                mConnectButton.setImageResource(R.drawable.car_white_48dp);
                break;
        }
    }

    public static ConnectFragment newInstance() {
        ConnectFragment fragment = new ConnectFragment();
        return fragment;
    }

    public ConnectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        mConnectButton = view.findViewById(R.id.button_connect);
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mObdService != null) {
                    // While connecting or connected a press disconnects. Otherwise the activity is
                    // asked to connect. Presses before the service is bound do nothing.
                    switch (mObdService.getState()) {
                        case ObdService.STATE_CONNECTION_TO_DEVICE:
                        case ObdService.STATE_CONNECTED_DEVICE:
                            mObdService.disconnect();
                            break;
                        default:
                            onButtonPressed(ConnectFragment.MSG_CONNECT);
                            break;
                    }
                }
            }
        });

        mBluetoothAdapterId = view.findViewById(R.id.id_bluetooth_adapter);
        mElmVersion = view.findViewById(R.id.id_elm_version);
        mObdProtocol = view.findViewById(R.id.id_car_protocol);
        mElmVoltage = view.findViewById(R.id.elm_voltage);
        mConnectionTime = view.findViewById(R.id.connection_time);
        mPidCount = view.findViewById(R.id.id_pid_count);

        return view;
    }

    /**
     * Forwards one of the MSG_ codes to the host activity; does nothing after onDetach clears
     * mListener.
     */
    public void onButtonPressed(int what) {
        if (mListener != null) {
            mListener.onConnectFragmentInteraction(what);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails immediately with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        Intent intent = new Intent(getActivity(), ObdService.class);
        // BIND_AUTO_CREATE starts the service if needed; the fragment only acts on the service
        // after onServiceConnected has run.
        getActivity().bindService(intent, mObdServiceConnection, Context.BIND_AUTO_CREATE);

        // Paired with the calls at the start of onDetach, which undo them in reverse order.
        ObdParameter.addParameterUpdateListener(this);
        mElmVoltagePresenter.incrementRefCount();
    }

    @Override
    public void onDetach() {
        mElmVoltagePresenter.decrementRefCount();
        ObdParameter.removeParameterUpdateListener(this);
        // unbindService does not call onServiceDisconnected, so the listener is removed here.
        if (mObdService != null)
            mObdService.removeStateChangeListener(this);
        getActivity().unbindService(mObdServiceConnection);
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onObdServiceEvent(int what) {
        // The icon is refreshed from the service's current state on every event, before any field
        // changes for that event.
        changeButtonAction(mObdService.getState());
        switch (what) {
            case ObdService.EVENT_DEVICE_CONNECTED:
                if (mObdService != null) updateBluetoothAdapterInfo();
                break;
            case ObdService.EVENT_DEVICE_DISCONNECTED:
            case ObdService.EVENT_DEVICE_CONNECTION_LOST:
                // A disconnect or a lost connection clears every field.
                mBluetoothAdapterId.setText("");
                mElmVersion.setText("");
                mObdProtocol.setText("");
                mElmVoltage.setText("");
                mConnectionTime.setText("");
                mPidCount.setText("");
                break;
            // Session-backed updates are skipped while there is no session, which leaves the field
            // as it was.
            case ObdService.EVENT_MODULE_VERSION_UPDATED:
                if (mObdService != null && mObdService.getSession() != null) {
                    mElmVersion.setText(mObdService.getSession().getModuleVersion());
                }
                break;
            case ObdService.EVENT_VEHICLE_PROTOCOL_FOUND:
                if (mObdService != null && mObdService.getSession() != null) {
                    mObdProtocol.setText(mObdService.getSession().getProtocol());
                }
                break;
            case ObdService.EVENT_DEVICE_CONNECTION_TIME:
                if (mObdService != null && mObdService.getSession() != null) {
                    mConnectionTime.setText(mObdService.getSession().getFormattedConnectionTime());
                }
                break;
            case ObdService.EVENT_PIDS_LIST_IS_FORMED:
                if (mObdService != null && mObdService.getSession() != null)
                    mPidCount.setText(String.format("%d", mObdService.getSession().getPidCount()));
                break;
            // Only the PID count is cleared; the other fields keep their values.
            case ObdService.EVENT_PIDS_LIST_IS_UNFORMED:
                mPidCount.setText("");
                break;
        }
    }

    @Override
    public void onParameterPresentChanged(ObdParameter presenter) {

    }

    @Override
    public void onParameterUpdated(int mode, ObdParameter presenter) {
        // The identity check drops updates for any other parameter. The text is set through
        // mGuiUpdate, so it changes on the handler's thread rather than the caller's.
        if (presenter == mElmVoltagePresenter) {
            mGuiUpdate.post(new Runnable() {
                @Override
                public void run() {
                    mElmVoltage.setText(mElmVoltagePresenter.getValue());
                }
            });
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * what is one of the MSG_ codes, which so far is always MSG_CONNECT.
         */
        void onConnectFragmentInteraction(int what);
    }
}
