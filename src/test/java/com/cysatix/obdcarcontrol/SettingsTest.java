/*
 * Drives the settings screen as a user would and checks that its choices reach main's live data
 * list and the connect flow. openSettings launches the screen from main's menu, builds it with
 * Robolectric and keeps its preference fragment. Every row helper below reads that fragment's
 * list, so openSettings must come first in each round, and each round finishes the settings
 * activity before main is checked again.
 */
package com.cysatix.obdcarcontrol;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.stubs.BluetoothRadio;
import com.cysatix.obdcarcontrol.stubs.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    SettingsActivity settings;
    SettingsActivityFragment prefs;

    void openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Robolectric only records the launch, so the intent is taken from its queue and the
        // activity is built by hand below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Also takes the launch off the for-result queue, if it went there, so a later check of
        // that queue sees only new launches.
        shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        prefs = (SettingsActivityFragment) settings.getFragmentManager().findFragmentById(R.id.fragment);
        // A condition that is never true makes waitFor spend its whole timeout of 50, which gives
        // the fragment's list time to fill.
        StartApp.waitFor(() -> false, 50);
    }

    ListView rows() {
        return prefs.getView().findViewById(android.R.id.list);
    }

    /** The position of the setting's row on the settings screen. */
    int settingRow(int keyId) {
        Preference preference = prefs.findPreference(settings.getString(keyId));
        // Items are compared by identity with the Preference found by key, so rows are found
        // without fixed positions; a key with no row fails at the throw below.
        for (int i = 0; i < rows().getAdapter().getCount(); i++)
            if (rows().getAdapter().getItem(i) == preference) return i;
        throw new AssertionError("no row for " + settings.getString(keyId));
    }

    /** Taps the setting's row on the settings screen. */
    void tap(int keyId) {
        shadowOf(rows()).performItemClick(settingRow(keyId));
    }

    String rowValue(int keyId) {
        int i = settingRow(keyId);
        // Scrolls the row into view, since only laid-out rows have child views; getChildAt counts
        // from the first visible row, so row 12 with row 10 at the top is child 2.
        rows().setSelection(i);
        StartApp.waitFor(() -> false, 50);
        return ((TextView) rows().getChildAt(i - rows().getFirstVisiblePosition()).findViewById(R.id.value)).getText().toString();
    }

    void choose(int keyId, int entry) {
        tap(keyId);
        // The tapped preference shows its choices in a dialog; entry is an index into that
        // dialog's list.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices.getListView()).performItemClick(entry);
        choices.dismiss(); // which the list posts to the dialog's window
    }

    @Test
    public void speedUnitChangeConvertsTheShownValue() {
        start(true);
        BluetoothRadio.car.speedKmh = 50;
        connect();
        openList();
        int speed = position(0x0D);
        await("km/h", () -> "50".equals(rowText(speed, R.id.pid_row_value)));
        assertEquals("km/h", rowText(speed, R.id.pid_row_unit));

        openSettings();
        assertEquals("5 min", rowValue(R.string.reconnect_duration_pref_key));
        choose(R.string.speed_unit_preference, 1);
        assertEquals("mph", rowValue(R.string.speed_unit_preference));
        settings.finish();

        // 50 km/h divided by about 1.609 gives 31.07, shown as 31, once the settings screen is
        // closed.
        await("mph", () -> "31".equals(rowText(speed, R.id.pid_row_value)) && "mph".equals(rowText(speed, R.id.pid_row_unit)));

        // Fahrenheit is stored as "2"; summaries show in the list when set
        openSettings();
        choose(R.string.temperature_unit_preference, 1);
        tap(R.string.show_pid_summary_in_rtd_list_preference_key);
        settings.finish();
        int coolant = position(0x05);
        await("F", () -> "190".equals(rowText(coolant, R.id.pid_row_value)));
        assertEquals(View.VISIBLE, row(coolant).findViewById(R.id.pid_row_summary).getVisibility());
    }

    @Test
    public void defaultDeviceIsChosenThereAndUsedByConnect() {
        start(true);
        openSettings();
        tap(R.string.default_bluetooth_device_preference);
        DeviceListActivity list = follow(settings, DeviceListActivity.class);
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(2, paired.getAdapter().getCount()); // the first row clears the choice
        // Picks the one paired device, since the list holds that device plus the clearing row.
        shadowOf(paired).performItemClick(1);
        returnResult(settings, list);
        StartApp.waitFor(() -> false, 50);
        String shown = ((TextView) prefs.getView().findViewById(R.id.default_device_name_text)).getText() + " "
                + ((TextView) prefs.getView().findViewById(R.id.default_device_address_text)).getText();
        assertEquals(StartApp.ADAPTER_NAME + " " + StartApp.ADAPTER_ADDRESS, shown);
        settings.finish();

        shadowOf(main).clickMenuItem(R.id.action_connect);
        // With a default device set, Connect opens no device picker and connects at once.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        await("connected to the default device", () -> StartApp.service.getState() == ObdService.STATE_CONNECTED_DEVICE);

        // with auto-connect on start, the next start connects by itself
        openSettings();
        tap(R.string.auto_connect_on_start_preference);
        settings.finish();
        // Disconnecting first means connected can only come back through auto-connect on the new
        // start.
        StartApp.service.disconnect();
        start(true);
        await("connected on start", () -> StartApp.service.getState() == ObdService.STATE_CONNECTED_DEVICE);
    }
}
