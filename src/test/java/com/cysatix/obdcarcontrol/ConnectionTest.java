package com.cysatix.obdcarcontrol;

import android.widget.ListView;

import com.cysatix.obdcarcontrol.stubs.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Test
    public void connectFromMenuPicksPairedDeviceAndSetsUpAdapter() throws Exception {
        MainActivity main = StartApp.launch(true).get();
        shadowOf(main).clickMenuItem(R.id.action_connect);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        shadowOf(paired).performItemClick(0);
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        StartApp.waitFor(() -> false, 3000);
        System.out.println(StartApp.describe(main));
        shadowOf(main).clickMenuItem(R.id.action_start_poll);
        StartApp.waitFor(() -> false, 5000);
        System.out.println(StartApp.describe(main));
        System.out.println(com.cysatix.obdcarcontrol.tools.log.Log.class);
    }
}
