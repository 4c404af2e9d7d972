/*
 * Base for Robolectric tests that launch MainActivity through StartApp with a simulated Bluetooth
 * radio and drive it with clicks and menu items. The helpers share the fields main, list and
 * recycler, so start must run before openList, and openList before the row helpers.
 * StartApp.waitFor serves two purposes: it polls a condition, and with a condition that never
 * holds it simply lets the given time pass. After each test the service is disconnected and the
 * simulated car's battery voltage is reset to 12.6.
 */
package com.cysatix.obdcarcontrol;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.obd.ObdParameter;

import com.cysatix.obdcarcontrol.stubs.BluetoothRadio;
import com.cysatix.obdcarcontrol.stubs.StartApp;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app from the start command's phone, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity main;

    MainActivity start(boolean bluetoothOn) {
        // The activity is kept in main for the helpers; bluetoothOn sets whether the radio starts
        // on, which the subtitle then shows.
        main = StartApp.launch(bluetoothOn).get();
        return main;
    }

    @After
    public void powerOff() {
        // Disconnects only when a service exists, and the wait gives the disconnect time to
        // finish. The voltage is reset because stopAndStartPolling raises it.
        if (StartApp.service != null) StartApp.service.disconnect();
        StartApp.waitFor(() -> false, 100);
        BluetoothRadio.car.batteryV = 12.6f;
    }

    RealTimeDataListFragment list;
    RecyclerView recycler;

    void openList() {
        main.findViewById(R.id.navigation_real_time_data).performClick();
        // The wait lets the tab switch run before the fragment is looked up by its class-name tag.
        StartApp.waitFor(() -> false, 50);
        list = (RealTimeDataListFragment) main.getSupportFragmentManager().findFragmentByTag(RealTimeDataListFragment.class.getName());
        recycler = main.findViewById(R.id.pids_list);
    }

    List<ObdParameter> items() {
        return ((RealTimeDataListAdapter) recycler.getAdapter()).getItems();
    }

    int position(int tag) {
        // A linear search that gives -1 when the tag is not listed.
        for (int i = 0; i < items().size(); i++) if (items().get(i).getTag() == tag) return i;
        return -1;
    }

    /** The row at a position, scrolled into sight. */
    View row(int position) {
        recycler.scrollToPosition(position);
        // The wait lets the recycler lay out and bind the row; for a row it has not bound,
        // findViewHolderForAdapterPosition returns null and this line throws.
        StartApp.waitFor(() -> false, 30);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    static ObdParameter param(int tag) {
        return ParamCollector.get().getParameterByTag(tag);
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls for up to 20 s; on timeout the assertion fails with the given message.
        assertTrue(what, StartApp.waitFor(condition, 20000));
    }

    /** A home screen field, or a text in the shown fragment. */
    String home(int id) {
        return StartApp.text(main.findViewById(R.id.fragment_container), id);
    }

    /** The device list that Connect opened: pick the paired adapter. */
    void pickAdapter() {
        // follow checks that Connect started DeviceListActivity. The click on the first paired
        // entry makes the list finish, and returnResult delivers its result to main.
        DeviceListActivity list = follow(main, DeviceListActivity.class);
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        returnResult(main, list);
    }

    boolean menuShows(int id) {
        return ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    String subtitle() {
        CharSequence subtitle = ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getSubtitle();
        // A toolbar with no subtitle reads as "", so callers can compare without a null check.
        return subtitle == null ? "" : subtitle.toString();
    }

    /** The activity that `from` started for a result, created as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Peeking leaves the request queued, so returnResult can take it off later.
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /** `finished` returns its result to `to`, which started it. */
    static void returnResult(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // Taking the request off the queue means each started activity's result is delivered once.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Connect from the menu, pick the paired adapter, and wait until polling has found the PIDs. */
    void connect() {
        shadowOf(main).clickMenuItem(R.id.action_connect);
        pickAdapter();
        // Waits until tag 0x0C is marked present, and then gives the screens 100 ms more to catch
        // up.
        await("polling", () -> param(0x0C).getPresent() == ObdParameter.PRESENT_STATE_ON);
        StartApp.waitFor(() -> false, 100);
    }
}
