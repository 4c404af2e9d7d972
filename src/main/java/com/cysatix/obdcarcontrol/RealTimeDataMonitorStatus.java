/*
 * Shows, for eleven monitors, whether each is disabled, completed or uncompleted, decoded from one
 * integer bitmask carried by an ObdParameter. onCreateView inflates the layout and caches one
 * TextView per monitor. onParameterUpdate then rewrites all eleven rows on every call, so it must
 * run only after the view exists. Each monitor is read from two bits: a support bit chooses
 * between disabled and a status, and a second bit chooses between uncompleted and completed. A row
 * turns blue only when its monitor is supported and complete, and red otherwise.
 */
package com.cysatix.obdcarcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.tools.BitsArithm;

public class RealTimeDataMonitorStatus extends RealTimeDataContentFragment {
    /**
     * One row per monitor; all are null until onCreateView assigns them, and onParameterUpdate
     * dereferences every one without a null check.
     */
    private TextView statusComponents;
    private TextView statusFuelSystem;
    private TextView statusMisfire;
    private TextView statusEgrSystem;
    private TextView statusO2SensorHeater;
    private TextView statusO2Sensor;
    private TextView statusAcRefrigerant;
    private TextView statusSecondaryAirSystem;
    private TextView statusEvaporativeSystem;
    private TextView statusHeatedCatalyst;
    private TextView statusCatalyst;

    public static RealTimeDataMonitorStatus newInstance() {
        return new RealTimeDataMonitorStatus();
    }

    public RealTimeDataMonitorStatus() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(
                R.layout.fragment_rtd_monitor_status_content2, container, false);
        statusComponents = v.findViewById(R.id.status_components);
        statusFuelSystem = v.findViewById(R.id.status_fuel_system);
        statusMisfire = v.findViewById(R.id.status_misfire);
        statusEgrSystem = v.findViewById(R.id.status_egr_system);
        statusO2SensorHeater = v.findViewById(R.id.status_o2_sensor_heater);
        statusO2Sensor = v.findViewById(R.id.status_o2_sensor);
        statusAcRefrigerant = v.findViewById(R.id.status_ac_refrigerant);
        statusSecondaryAirSystem = v.findViewById(R.id.status_secondary_air_system);
        statusEvaporativeSystem = v.findViewById(R.id.status_evaporative_system);
        statusHeatedCatalyst = v.findViewById(R.id.status_heated_catalyst);
        statusCatalyst = v.findViewById(R.id.status_catalyst);
        return v;
    }

    @Override
    public void onParameterUpdate(ObdParameter param) {
        // Only a parameter with presence ON and no error is decoded; anything else resets every
        // row to n/a in grey, so values from an earlier update are not left on screen.
        if (param.getPresent() == ObdParameter.PRESENT_STATE_ON && param.getErrorCode() == 0) {
            // value is the raw bitmask; every row below tests two single-bit masks of it with
            // BitsArithm.checkBit, first the support bit and then the incomplete bit.
            int value = param.getIntValue();

            // For the first three rows the incomplete bit is the support bit shifted left by four
            // places, e.g. support 0x00040000 pairs with 0x00400000. A value of 0x00040000 gives
            // completed, 0x00440000 gives uncompleted, and any value with 0x00040000 clear gives
            // disabled whatever the other bit holds.
            statusComponents.setText(BitsArithm.checkBit(value, 0x00040000) ?
                    (BitsArithm.checkBit(value, 0x00400000) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            // Colors are ARGB ints: opaque blue 0xFF0000FF only for supported and complete, while
            // both uncompleted and disabled fall to opaque red 0xFFFF0000.
            statusComponents.setTextColor(BitsArithm.checkBit(value, 0x00040000) && !BitsArithm.checkBit(value, 0x00400000) ? 0xFF0000FF :
                    0xFFFF0000);

            statusFuelSystem.setText(BitsArithm.checkBit(value, 0x00020000) ?
                    (BitsArithm.checkBit(value, 0x00200000) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusFuelSystem.setTextColor(BitsArithm.checkBit(value, 0x00020000) && !BitsArithm.checkBit(value, 0x00200000) ? 0xFF0000FF :
                    0xFFFF0000);

            statusMisfire.setText(BitsArithm.checkBit(value, 0x00010000) ?
                    (BitsArithm.checkBit(value, 0x00100000) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusMisfire.setTextColor(BitsArithm.checkBit(value, 0x00010000) && !BitsArithm.checkBit(value, 0x00100000) ? 0xFF0000FF :
                    0xFFFF0000);

            // From here on the pairing changes: the support bit lies in bits 8 to 15 and the
            // incomplete bit is it shifted right by eight, so 0x00008000 pairs with 0x00000080,
            // down to 0x00000100 with 0x00000001 in the last row.
            statusEgrSystem.setText(BitsArithm.checkBit(value, 0x00008000) ?
                    (BitsArithm.checkBit(value, 0x00000080) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusEgrSystem.setTextColor(
                    BitsArithm.checkBit(value, 0x00008000) && !BitsArithm.checkBit(value, 0x00000080) ? 0xFF0000FF : 0xFFFF0000);

            statusO2SensorHeater.setText(BitsArithm.checkBit(value, 0x00004000) ?
                    (BitsArithm.checkBit(value, 0x00000040) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusO2SensorHeater.setTextColor(
                    BitsArithm.checkBit(value, 0x00004000) && !BitsArithm.checkBit(value, 0x00000040) ? 0xFF0000FF : 0xFFFF0000);

            statusO2Sensor.setText(BitsArithm.checkBit(value, 0x00002000) ?
                    (BitsArithm.checkBit(value, 0x00000020) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusO2Sensor.setTextColor(
                    BitsArithm.checkBit(value, 0x00002000) && !BitsArithm.checkBit(value, 0x00000020) ? 0xFF0000FF : 0xFFFF0000);

            statusAcRefrigerant.setText(BitsArithm.checkBit(value, 0x00001000) ?
                    (BitsArithm.checkBit(value, 0x00000010) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusAcRefrigerant.setTextColor(
                    BitsArithm.checkBit(value, 0x00001000) && !BitsArithm.checkBit(value, 0x00000010) ? 0xFF0000FF : 0xFFFF0000);

            statusSecondaryAirSystem.setText(BitsArithm.checkBit(value, 0x00000800) ?
                    (BitsArithm.checkBit(value, 0x00000008) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusSecondaryAirSystem.setTextColor(
                    BitsArithm.checkBit(value, 0x00000800) && !BitsArithm.checkBit(value, 0x00000008) ? 0xFF0000FF : 0xFFFF0000);

            statusEvaporativeSystem.setText(BitsArithm.checkBit(value, 0x00000400) ?
                    (BitsArithm.checkBit(value, 0x00000004) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusEvaporativeSystem.setTextColor(
                    BitsArithm.checkBit(value, 0x00000400) && !BitsArithm.checkBit(value, 0x00000004) ? 0xFF0000FF : 0xFFFF0000);

            statusHeatedCatalyst.setText(BitsArithm.checkBit(value, 0x00000200) ?
                    (BitsArithm.checkBit(value, 0x00000002) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusHeatedCatalyst.setTextColor(
                    BitsArithm.checkBit(value, 0x00000200) && !BitsArithm.checkBit(value, 0x00000002) ? 0xFF0000FF : 0xFFFF0000);

            statusCatalyst.setText(BitsArithm.checkBit(value, 0x00000100) ?
                    (BitsArithm.checkBit(value, 0x00000001) ? R.string.uncompleted : R.string.completed) : R.string.disabled);
            statusCatalyst.setTextColor(
                    BitsArithm.checkBit(value, 0x00000100) && !BitsArithm.checkBit(value, 0x00000001) ? 0xFF0000FF : 0xFFFF0000);
        } else {
            // 0xFFCCCCCC is an opaque light grey, distinct from the blue and red used for decoded
            // rows.
            statusComponents.setText(R.string.n_a);
            statusComponents.setTextColor(0xFFCCCCCC);
            statusFuelSystem.setText(R.string.n_a);
            statusFuelSystem.setTextColor(0xFFCCCCCC);
            statusMisfire.setText(R.string.n_a);
            statusMisfire.setTextColor(0xFFCCCCCC);
            statusEgrSystem.setText(R.string.n_a);
            statusEgrSystem.setTextColor(0xFFCCCCCC);
            statusO2SensorHeater.setText(R.string.n_a);
            statusO2SensorHeater.setTextColor(0xFFCCCCCC);
            statusO2Sensor.setText(R.string.n_a);
            statusO2Sensor.setTextColor(0xFFCCCCCC);
            statusAcRefrigerant.setText(R.string.n_a);
            statusAcRefrigerant.setTextColor(0xFFCCCCCC);
            statusSecondaryAirSystem.setText(R.string.n_a);
            statusSecondaryAirSystem.setTextColor(0xFFCCCCCC);
            statusEvaporativeSystem.setText(R.string.n_a);
            statusEvaporativeSystem.setTextColor(0xFFCCCCCC);
            statusHeatedCatalyst.setText(R.string.n_a);
            statusHeatedCatalyst.setTextColor(0xFFCCCCCC);
            statusCatalyst.setText(R.string.n_a);
            statusCatalyst.setTextColor(0xFFCCCCCC);
        }
    }
}
