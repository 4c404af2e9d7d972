package com.cysatix.obdcarcontrol.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.App;
import com.cysatix.obdcarcontrol.MainActivity;
import com.cysatix.obdcarcontrol.ObdService;
import com.cysatix.obdcarcontrol.R;
import com.cysatix.obdcarcontrol.database.DbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the phone that starts the app: the host's part only. Bluetooth is on with the
 * stand-in adapter paired, ObdService is created and its binder registered for binding, the
 * runtime permissions are granted; then MainActivity is launched as the launcher would.
 * Run as a test: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It prints what the main window shows and writes target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static final String ADAPTER_NAME = "OBDII";
    public static final String ADAPTER_ADDRESS = "00:1D:A5:68:98:8B";

    public static ObdService service;

    /** Boots the phone with the radio on or off and launches the app. */
    public static ActivityController<MainActivity> launch(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        // a new process: App's static context is this run's application, the database is opened anew
        ReflectionHelpers.setStaticField(App.class, "mContext", new WeakReference<>(app));
        ReflectionHelpers.setStaticField(DbAdapter.class, "sDbAdapter", null);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        BluetoothRadio.boot(bluetoothOn);
        BluetoothRadio.pair(BluetoothRadio.device(ADAPTER_NAME, ADAPTER_ADDRESS));
        service = Robolectric.buildService(ObdService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObdService.class), service.onBind(null));
        // as on a phone, an ordinary unbind does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper until the condition holds, as time passes for the app's threads. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** What the main window shows, as lines of text. */
    public static String describe(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(toolbar.getTitle()).append('\n');
        out.append("subtitle: ").append(toolbar.getSubtitle()).append('\n');
        out.append("selected tab: ").append(navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle()).append('\n');
        View infoBar = activity.findViewById(R.id.info_bar);
        out.append("info bar: time ").append(text(infoBar, R.id.connection_time))
                .append(", freq ").append(text(infoBar, R.id.connection_freq))
                .append(", items ").append(text(infoBar, R.id.rtd_items_count)).append('\n');
        appendTexts(activity.findViewById(R.id.fragment_container), out);
        return out.toString();
    }

    /** The texts that a view and its children show, a line each. */
    public static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                appendTexts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The window as the screen shows it, at the screen's size and density. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void start() throws Exception {
        MainActivity activity = launch(true).get();
        System.out.println(describe(activity));
        System.out.println("screenshot: " + screenshot(activity, "main").getAbsolutePath());
    }
}
