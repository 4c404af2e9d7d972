/*
 * End-to-end tests of the connection flow: the home screen after start, connecting through the
 * device list, enabling Bluetooth with and without a remembered choice, and disconnecting and
 * cancelling across an activity recreate. They also cover scanning for a new device, pausing
 * polling, reconnecting after a lost link, and exiting. Each test asserts mostly on what a user
 * sees: the toolbar subtitle, the visible menu items and the home screen fields. A few reflective
 * reads reach into the service and the activity where nothing visible shows the state.
 */
package com.cysatix.obdcarcontrol;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.stubs.BluetoothRadio;
import com.cysatix.obdcarcontrol.stubs.Elm327;
import com.cysatix.obdcarcontrol.stubs.StartApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionTest extends AppTest {
    @Test
    public void startShowsHomeScreenWithServiceBound() {
        start(true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConnectFragment);
        // Home is the selected bottom-navigation tab at start.
        assertEquals(R.id.navigation_home, ((android.support.design.widget.BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals(main.getString(R.string.bluetooth_enabled), subtitle());
        assertTrue(menuShows(R.id.action_connect));

        // leaving home and coming back leaves one home screen listening to the service
        main.findViewById(R.id.navigation_real_time_data).performClick();
        StartApp.waitFor(() -> false, 50);
        main.findViewById(R.id.navigation_home).performClick();
        StartApp.waitFor(() -> false, 50);
        // Reads the service's private listener collection by reflection. A home fragment that
        // stayed registered after being replaced would be counted twice.
        Collection<?> listeners = ReflectionHelpers.getField(StartApp.service, "mStateChangeListeners");
        assertEquals(1, listeners.stream().filter(listener -> listener instanceof ConnectFragment).count());
    }

    @Test
    public void connectFromMenuSetsUpAdapterAndPolls() {
        start(true);
        connect();
        // The adapter field shows the name followed by the address in brackets.
        assertEquals(StartApp.ADAPTER_NAME + " [" + StartApp.ADAPTER_ADDRESS + "]", home(R.id.id_bluetooth_adapter));
        assertEquals(Elm327.VERSION, home(R.id.id_elm_version));
        // The voltage arrives through polling, so it is awaited; 12.6 is the value that powerOff
        // restores on the simulated car.
        await("voltage", () -> "12.6".equals(home(R.id.elm_voltage)));
        assertEquals("AUTO, " + Elm327.PROTOCOL, home(R.id.id_car_protocol));
        assertEquals("16", home(R.id.id_pid_count));
        assertTrue(menuShows(R.id.action_disconnect));
        assertTrue(menuShows(R.id.action_stop_poll));
        // supported or not, from the ECUs' masks
        assertEquals(ObdParameter.PRESENT_STATE_ON, param(0x0C).getPresent());
        assertEquals(ObdParameter.PRESENT_STATE_OFF, param(0x10).getPresent());
        // Only the Hz suffix is checked, since the number depends on timing.
        await("frequency shown", () -> ((TextView) main.findViewById(R.id.connection_freq)).getText().toString().endsWith("Hz"));
    }

    @Test
    public void bluetoothOffAsksToEnableThenConnects() {
        start(false);
        assertEquals(main.getString(R.string.bluetooth_disabled), subtitle());
        shadowOf(main).clickMenuItem(R.id.action_connect);
        StartApp.waitFor(() -> false, 50);
        // The dialog is found by its tag. Ticking remember before accepting must store
        // auto-enable, which the assertions below check.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(BluetoothDialog.BLUETOOTH_DIALOG);
        ((CheckBox) dialog.getDialog().findViewById(R.id.check_box_remember_choice)).setChecked(true);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the radio is on, connect goes on to the device list; peeking leaves that request
        // queued.
        await("device list opens once Bluetooth is on", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());
        assertTrue(QueryPreferences.getBluetoothAdapterAutoEnable(main));

        // remembered: the next time the radio is off, connect turns it on without asking
        shadowOf(main).getNextStartedActivityForResult();
        // Turns the simulated radio off; the subtitle follows that change.
        BluetoothRadio.switchTo(false);
        await("off", () -> subtitle().equals(main.getString(R.string.bluetooth_disabled)));
        shadowOf(main).clickMenuItem(R.id.action_connect);
        await("device list opens", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // No dialog this time, because the stored choice enabled the radio directly.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(BluetoothDialog.BLUETOOTH_DIALOG));
    }

    @Test
    public void disconnectAndCancelFromHomeButtonAndMenu() {
        // The controller is kept so the activity can be recreated later.
        ActivityController<MainActivity> controller = StartApp.launch(true);
        main = controller.get();
        connect();
        // While connected, the home button disconnects.
        main.findViewById(R.id.button_connect).performClick();
        await("disconnected", () -> subtitle().equals(main.getString(R.string.bluetooth_enabled)));
        assertEquals("", home(R.id.id_bluetooth_adapter));
        // The stub adapter's link is closed.
        assertFalse(BluetoothRadio.adapter().isAlive());

        // a second connect within 5 s of the first waits: it can be watched and cancelled
        main.findViewById(R.id.button_connect).performClick();
        pickAdapter();
        // While it waits, the subtitle starts with the connecting text.
        await("connecting", () -> subtitle().startsWith(main.getString(R.string.connecting)));
        // turning the phone: the new screen goes on counting, the old one stops
        MainActivity turned = main;
        main = controller.recreate().get();
        // The old activity's timer runnable is no longer queued on its handler.
        assertFalse(turned.mTimerHandler.hasCallbacks(turned.mTimerRunnable));
        assertTrue(menuShows(R.id.action_cancel));
        shadowOf(main).clickMenuItem(R.id.action_cancel);
        await("cancelled", () -> subtitle().equals(main.getString(R.string.bluetooth_enabled)));
        // Waiting past 5 s shows that the cancelled attempt does not connect after its delay.
        StartApp.waitFor(() -> false, 5500);
        assertEquals(main.getString(R.string.bluetooth_enabled), subtitle());
    }

    @Test
    public void scanFindsNewDeviceAndConnectsToIt() {
        start(true);
        BluetoothDevice headset = BluetoothRadio.device("Headset", "00:1D:A5:00:00:02");
        // The headset gets a single service UUID; the default list leaves it out, so only the
        // paired adapter shows at first.
        shadowOf(headset).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        BluetoothRadio.pair(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StartApp.ADAPTER_ADDRESS), headset);
        // Both paired devices are known up front; nearby holds the unpaired device that discovery
        // finds.
        BluetoothRadio.nearby.add(BluetoothRadio.device("OBD-NEW", "00:1D:A5:00:00:01"));
        shadowOf(main).clickMenuItem(R.id.action_connect);
        DeviceListActivity list = follow(main, DeviceListActivity.class);
        // serial-port devices only, unless all are asked for
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        list.findViewById(R.id.radio_all_devices).performClick();
        assertEquals(2, paired.getAdapter().getCount());
        list.findViewById(R.id.fab).performClick();
        NewDeviceListActivity scan = follow(list, NewDeviceListActivity.class);
        StartApp.waitFor(() -> false, 50);
        // Advances the main looper by the radio's discovery time, so the scan ends and lists what
        // it found.
        ShadowLooper.idleMainLooper(BluetoothRadio.DISCOVERY_MILLIS, TimeUnit.MILLISECONDS);
        ListView found = scan.findViewById(R.id.list_view_new_devices);
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        // Results go back in reverse order of the starts: from the scan to the device list, then
        // from the list to main.
        returnResult(list, scan);
        returnResult(main, list);
        await("connected to the new device", () -> ("OBD-NEW [00:1D:A5:00:00:01]").equals(home(R.id.id_bluetooth_adapter)));
        // Cleared so that later tests do not discover this device.
        BluetoothRadio.nearby.clear();
    }

    @Test
    public void stopAndStartPolling() throws Exception {
        start(true);
        connect();
        shadowOf(main).clickMenuItem(R.id.action_stop_poll);
        StartApp.waitFor(() -> false, 300);
        assertTrue(menuShows(R.id.action_start_poll));
        BluetoothRadio.car.batteryV = 13.1f;
        // Polling is paused, so a battery change made now must not reach the screen within 500 ms.
        StartApp.waitFor(() -> false, 500);
        assertEquals("12.6", home(R.id.elm_voltage));

        shadowOf(main).clickMenuItem(R.id.action_start_poll);
        // Restarting polling reads the new battery value.
        await("polled again", () -> "13.1".equals(home(R.id.elm_voltage)));
    }

    @Test
    public void lostLinkIsShownAndReconnectedWhenSet() {
        start(true);
        // Turns on reconnect-on-lost-link before connecting; commit writes the change before
        // returning.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.auto_connect_on_lost_connect_pref_key), true).commit();
        connect();
        // The first stub adapter is kept, to prove that the reconnect used a new one.
        Elm327 first = BluetoothRadio.adapter();
        first.dropLink();
        await("snackbar", () -> {
            // The snackbar text view does not exist until a snackbar is shown, so null is checked
            // first.
            TextView text = main.findViewById(android.support.design.R.id.snackbar_text);
            return text != null && text.getText().toString().endsWith("CONNECTION LOST");
        });
        // A reconnect counts only once there is a new adapter object, the service is connected,
        // and the version is shown again.
        await("reconnected", () -> BluetoothRadio.adapter() != first && StartApp.service.getState() == ObdService.STATE_CONNECTED_DEVICE
                && Elm327.VERSION.equals(home(R.id.id_elm_version)));
    }

    @Test
    public void exitFromMenuOrBackTwiceDisconnectsAndStopsService() {
        start(true);
        connect();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(main).clickMenuItem(R.id.action_exit);
        StartApp.waitFor(() -> false, 100);
        assertTrue(main.isFinishing());
        // Exit must stop ObdService; the stop request is taken off the application's queue.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ObdService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(BluetoothRadio.adapter().isAlive());

        start(true);
        // The first back press only shows a toast; the second finishes the activity and stops the
        // service.
        main.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
