package com.cysatix.obdcarcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.tools.BluetoothDeviceWrapper;

public class DeviceItemAdapter extends ArrayAdapter<BluetoothDeviceWrapper> {

    /**
     * The layout must contain device_name and device_address.
     */
    int resource;

    public DeviceItemAdapter(Context context,
                            int resource) {
        super(context, resource);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // New rows wrap the inflated layout in a fresh LinearLayout. A recycled convertView is
            // cast to LinearLayout, so it must come from this adapter.
            layout = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(inflater);
            vi.inflate(resource, layout, true);
        } else {
            layout = (LinearLayout) convertView;
        }
        // Lookup view for data population
        TextView tvName = (TextView) layout.findViewById(R.id.device_name);
        TextView tvAddress = (TextView) layout.findViewById(R.id.device_address);
        // Populate the data into the template view using the data object
        BluetoothDeviceWrapper deviceData = getItem(position);
        // Empty wrappers show placeholder strings instead of a name and address.
        if (deviceData.isEmpty()) {
            tvName.setText(R.string.label_empty_device_name);
            tvAddress.setText(R.string.label_empty_device_address);
        } else {
            tvName.setText(deviceData.getName());
            tvAddress.setText(deviceData.getAddress());
        }
        // Return the completed view to render on screen
        return layout;
    }
}
