/*
 * Builds an alert dialog from the dialog_bluetooth layout. Its OK button saves the checkbox state
 * through QueryPreferences.setBluetoothAdapterAutoEnable, and both buttons are forwarded to the
 * host activity, which must implement BluetoothDialogListener. A static instance slot allows only
 * one dialog at a time until that dialog is detached.
 */
package com.cysatix.obdcarcontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class BluetoothDialog extends DialogFragment {
    public static final String BLUETOOTH_DIALOG = "BLUETOOTH_DIALOG";

    public interface BluetoothDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }
    private BluetoothDialogListener mListener;

    public BluetoothDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the listener; a host lacking the interface fails here at attach
            // time with a ClassCastException naming it.
            mListener = (BluetoothDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement BluetoothDialogListener");
        }
    }

    @Override
    public void onDetach() {
        // Freeing the single-instance slot lets newInstance build a fresh dialog once this one
        // leaves its activity.
        mInstance = null;
        super.onDetach();
    }

    private static BluetoothDialog mInstance;
    /**
     * Returns a new dialog only while none is held, otherwise null, so callers must check before
     * showing. Example: two quick calls give a dialog and then null until onDetach runs.
     */
    public static BluetoothDialog newInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothDialog();
            return mInstance;
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_bluetooth, null);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.check_box_remember_choice);
        AlertDialog builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.bluetooth_dialog_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference is saved before the listener runs, so
                        // onDialogPositiveClick already sees the new value; Cancel saves nothing.
                        QueryPreferences.setBluetoothAdapterAutoEnable(getActivity().getApplicationContext(), cb.isChecked());
                        mListener.onDialogPositiveClick(BluetoothDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogNegativeClick(BluetoothDialog.this);
                    }
                })
                .create();

        return builder;
    }
}
