/*
 * Runs the app's main screen: it swaps the screens shown under a bottom navigation bar, binds to
 * ObdService and mirrors the service's state in the toolbar subtitle, the options menu and three
 * status icons (Bluetooth, module, car). Service events arrive through onObdServiceEvent; a
 * state-change event re-reads the service state and drives updateSubtitle, updateMenu and
 * processConnectionStatus. A connect request runs doConnect, then requestConnectToDevice, and then
 * either the service's default device or a device picked in DeviceListActivity, which comes back
 * through onActivityResult and connectDevice. If the service is not yet bound, the picked device
 * is held until onServiceConnected. A Handler loop rewrites the subtitle with the elapsed
 * connecting time, and its start time and running flag are saved across activity recreation.
 */
package com.cysatix.obdcarcontrol;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysatix.obdcarcontrol.database.DbAdapter;
import com.cysatix.obdcarcontrol.tools.log.Log;
import com.cysatix.obdcarcontrol.tools.log.LogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("JniMissingFunction")
public class MainActivity extends AppCompatActivity
                          implements ObdService.OnObdServiceStateChangeListener, BluetoothDialog.BluetoothDialogListener, PersistentStateFragment.OnPersistentStateInteractionListener, RealTimeDataViewPagerHostFragment.OnRealTimeDataPagerHolderFragmentInteractionListener, ConnectFragment.OnFragmentInteractionListener, RealTimeDataListFragment.OnRealTimeDataListFragment {
    static {
        // Runs once, when the class is first initialized, so the library is loaded before any
        // MainActivity instance exists.
        System.loadLibrary("native-lib");
    }

    public final static int START_NAVIGATION_FRAGMENT = R.id.navigation_home;
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. Each key must
     * match on both sides; a missing key reads back as 0 or false.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    final String BUNDLE_MILLISECONDS = "START_DISCOVERY_MILLIS";
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    final String BUNDLE_TIMER_IS_RUNNING = "TIMER_IS_RUNNING";
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    final String BUNDLE_NAVIGATION_VIEW_ITEM_ID = "NAVIGATION_VIEW_ITEM";
    /**
     * Length in milliseconds of the fade used when the bottom navigation is hidden or shown.
     */
    private final static long NAVIGATION_VIEW_DURATION = 350;
    /**
     * Codes passed only to processConnectionStatus to choose the look of the status icons. They
     * are separate from the ObdService state constants and must not be mixed with them.
     */
    private static final int BLUETOOTH_STATE_IMAGE_BT_DISABLED = 0;
    private static final int BLUETOOTH_STATE_IMAGE_BT_ENABLED = 1;
    private static final int BLUETOOTH_STATE_IMAGE_BT_BLINK_ON = 2;
    private static final int BLUETOOTH_STATE_IMAGE_BT_CONNECTED = 3;
    /**
     * Static, so it outlives a recreated activity within the same process. It holds the
     * System.currentTimeMillis() value of the last Back press that reached the exit check.
     */
    private static long back_pressed;
    /**
     * True while the connecting timer loop should keep rescheduling itself. Clearing it stops the
     * loop at its next run. It is saved and restored together with mStartConnectingMillis, so a
     * recreated activity keeps counting from the same start.
     */
    private boolean mConnectingTimerIsRunning = false;
    private long mStartConnectingMillis;
    /**
     * Set to this in onCreate. The anonymous listeners and the receiver use it as context and as
     * the state-change listener, so it must be set before the service is bound or the receiver is
     * registered.
     */
    private MainActivity mInstance = null;
    private TextView mConnectionTime;
    private TextView mConnectionFreq;
    private Toolbar mToolbar;
    private BottomNavigationView mNavigationView;
    private CoordinatorLayout mCoordLayout;
    private Menu mMainMenu;
    private ColorStateList mInactiveTint;
    private ColorStateList mActiveTint;
    private Animation mBlinkAnimation;
    private ImageView mBluetoothStateImage;
    private ImageView mModuleStateImage;
    private ImageView mCarStateImage;
    private TextView mRtdListCount;
    /**
     * Stays null until onServiceConnected runs. Most methods that touch the service check it
     * first, because the binding completes asynchronously after onCreate.
     */
    private ObdService mObdService = null;
    /**
     * Set by doConnect while the adapter is off. When the service later reports Bluetooth enabled, the
     * connect request continues and this flag is cleared.
     */
    boolean mRequestForConnect = false;
    /**
     * Non-null only when a device was picked before the service was bound. It serves as a marker:
     * onServiceConnected connects mCurrentDevice, which holds the same device.
     */
    private BluetoothDevice mDeferredDevice = null;
    /**
     * Bridges the asynchronous binding. On connect it registers this activity for service events
     * and brings the subtitle, icons and timer in line with whatever state the service is already
     * in. It then runs any connect request that was held back.
     */
    private ServiceConnection mObdServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mObdService = ((ObdService.ObdBinder)service).getObd();
            mObdService.addStateChangeListener(mInstance);

            // Pushes the terminal-buffering preference into the service at every bind, so a
            // setting changed while the activity was gone takes effect.
            mObdService.setBuffered(QueryPreferences.getTerminalBuffered(mInstance));
            // The state is read once and replayed into the UI, because the service may already be
            // connecting or connected when a recreated activity binds.
            int state = mObdService.getState();
            updateSubtitle(state);
            if (state == ObdService.STATE_CONNECTED_DEVICE) {
                mConnectionTime.setTextColor(getResources().getColor(R.color.windowBackground));
                mConnectionFreq.setTextColor(getResources().getColor(R.color.windowBackground));
                // When connected, the module-found event is replayed so the
                // module icon matches a session that already exists.
                onObdServiceEvent(ObdService.EVENT_MODULE_VERSION_UPDATED);
                processConnectionStatus(BLUETOOTH_STATE_IMAGE_BT_CONNECTED);
            }
            // Any state other than connecting clears the timer flag, so a loop restored from the
            // Bundle stops at its next run instead of rewriting the subtitle.
            if (state == ObdService.STATE_CONNECTION_TO_DEVICE) {
                processConnectionStatus(BLUETOOTH_STATE_IMAGE_BT_BLINK_ON);
                mConnectingTimerIsRunning = true;
                runTimer();
            }
            else {
                mConnectingTimerIsRunning = false;
            }
            // Bluetooth turning on only makes the Bluetooth icon blink; the module and car icons
            // keep their current look.
            if (state == ObdService.STATE_BLUETOOTH_TURNING_ON) {
                processConnectionStatus(BLUETOOTH_STATE_IMAGE_BT_BLINK_ON);
            }

            // The marker is cleared before connecting, so a later rebind does not connect the same
            // device a second time.
            if (mDeferredDevice != null) {
                mDeferredDevice = null;
                connectServiceToDevice();
            }

            // mRelaunch is true only after a fresh creation (no saved state), so auto-connect on
            // start runs once per launch and not on rotation.
            if (mRelaunch) {
                if (QueryPreferences.getAutoconnectionOnStart(getApplicationContext()))
                    doConnect();
                mRelaunch = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Stops event delivery to this activity once the service connection is gone.
            mObdService.removeStateChangeListener(mInstance);
        }
    };
    /**
     * Reports pairing progress from the system's bond-state broadcast. It is registered in
     * onCreate and unregistered in onDestroy, and it shares the pairing-in-progress flag with
     * ObdService through a static field.
     */
    private final BroadcastReceiver mBluetoothBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default covers a broadcast without the extra. It matches no case, so nothing
            // is shown and the flag stays as it was.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            switch(bondState){
                case BluetoothDevice.BOND_BONDING:
                    // Setting the flag during bonding lets the service see that pairing is in
                    // progress; BONDED and NONE both clear it.
                    ObdService.mIsBondBonding = true;
                    Toast.makeText(mInstance, "device BOND BONDING", Toast.LENGTH_LONG).show();
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Toast.makeText(mInstance, "device BOND BONDED", Toast.LENGTH_LONG).show();
                    ObdService.mIsBondBonding = false;
                    break;
                case BluetoothDevice.BOND_NONE:
                    if (ObdService.mIsBondBonding) {
                        ObdService.mIsBondBonding = false;
                    }

                    Toast.makeText(mInstance, "device BOND NONE", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Clears the pending-connect flag first, so a later Bluetooth-enabled state does not connect
     * again.
     * Without a bound service nothing happens and the flag stays set.
     */
    private void requestConnectToDevice() {
        if (mObdService != null) {
            mRequestForConnect = false;
            try {
                // False means there is no default device. The user then picks one in
                // DeviceListActivity, whose result comes back through onActivityResult.
                if (!mObdService.connectToDefaultDevice()) {
                    Intent intent = new Intent(mInstance, DeviceListActivity.class);
                    startActivityForResult(intent, DeviceListActivity.SELECT_BLUETOOTH_DEVICE_REQUEST_FOR_CONNECT);
                }
            }
            catch(OBDCCConnectException e) {
                // OBDCCConnectException carries the device name and address for the message. Any
                // other exception falls back to the dialog that reads the device from the service.
                AlertConnectionError1(e);
            }
            catch (Exception e) {
                AlertConnectionError2();
            }
        }
    }
    /**
     * Shows a modal dialog that cannot be dismissed by Back or an outside tap, because
     * setCancelable(false) is set. It fills the connection_error1 template with the name and
     * address taken from the exception, and its only button closes it.
     */
    private void AlertConnectionError1(OBDCCConnectException e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String lAlertMessage = String.format(getString(R.string.connection_error1), e.getDeviceName(), e.getDeviceAddress());
        builder.setTitle("Bluetooth Connection Error").setMessage(lAlertMessage)
                .setIcon(R.drawable.ic_error_outline_red_24dp)
                .setCancelable(false)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Read by visibilityNavigationView during onCreate and set by hideNavigationView and
     * showNavigationView. It is not saved in the Bundle, so a new instance starts with the bar
     * visible.
     */
    private boolean mHideNavigationView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A null adapter only brings up the toast here. Later Bluetooth calls in this class check
        // getDefaultAdapter() again before they use it.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }

        // Must come before bindService and registerReceiver below, because their callbacks use
        // mInstance.
        mInstance = this;

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                getSupportFragmentManager().getBackStackEntryCount();
            }
        });

        // The layout has to be inflated before any findViewById call below, or those lookups
        // return null.
        setContentView(R.layout.activity_main);

        // The two tints are shared by every icon helper: active means found or connected, inactive
        // means idle or searching.
        mInactiveTint = AppCompatResources.getColorStateList(this, R.color.color_inactive_tint);
        mActiveTint = AppCompatResources.getColorStateList(this, R.color.color_active_tint);
        // One blink Animation instance is reused by the Bluetooth, module and car icons.
        mBlinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);

        mBluetoothStateImage = (ImageView)findViewById(R.id.bluetooth_state);
        mModuleStateImage = (ImageView)findViewById(R.id.module_state);
        mCarStateImage = (ImageView)findViewById(R.id.car_state);
        mConnectionTime = (TextView)findViewById(R.id.connection_time);
        mConnectionFreq = (TextView)findViewById(R.id.connection_freq);
        mRtdListCount = (TextView)findViewById(R.id.rtd_items_count);
        mCoordLayout = (CoordinatorLayout)findViewById(R.id.container);
        mInfoBar = findViewById(R.id.info_bar);
        mNavigationView = (BottomNavigationView)findViewById(R.id.navigation);
        visibilityNavigationView();
        // The home item is selected before the listener is attached, so this selection does not
        // trigger newFragment. The home screen is added separately, for a fresh start only.
        mNavigationView.setSelectedItemId(R.id.navigation_home);
        mNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        // The initial icon looks only at the adapter. A missing adapter, or any state other than
        // STATE_ON (for example STATE_TURNING_ON), shows the disabled icon until the service
        // reports otherwise.
        int lState = ((mBluetoothAdapter != null)&&(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON))?BLUETOOTH_STATE_IMAGE_BT_ENABLED:BLUETOOTH_STATE_IMAGE_BT_DISABLED;

        processConnectionStatus(lState);

        registerReceiver(mBluetoothBondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // The list size fills the real-time data counter at once. Later changes arrive through
        // onRealTimeDataListUpdated.
        mDbAdapter = DbAdapter.get();
        updateRtdCountField(mDbAdapter.getRealTimeDataParamList().size());

        // The service is started as well as bound, so it keeps running when this activity unbinds
        // in onDestroy. It stops only through closeService. On Android O and later, starting a
        // background app's service needs startForegroundService.
        Intent intent = new Intent(this, ObdService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, mObdServiceConnection, Context.BIND_AUTO_CREATE);

        // No saved state means a fresh launch: the log is cleared, a build banner is written, and
        // the home screen is added. With saved state, the fragment manager has already restored
        // the screens.
        if(savedInstanceState==null) {
            Log.clear();
            mRelaunch = true;
            // The banner's time is formatted in UTC from a fixed constant, so it is the same on
            // every launch and does not depend on the device clock.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = 1547468603693L;
            String dateString = formatter.format(new Date(now));
            Log.append("OBD-CC version %s build %d on %s(utc)", "1.1.10-r17", 3535, dateString);
            // mNavigationViewItemId is still 0 here, so the id check in newFragment passes and the
            // home screen is committed.
            newFragment(R.id.navigation_home);
        }
        else {
            mRelaunch = false;
            // These restore the counterparts of onSaveInstanceState. The timer loop itself is
            // restarted only when the service reports a connecting state.
            mStartConnectingMillis = savedInstanceState.getLong(BUNDLE_MILLISECONDS);
            mConnectingTimerIsRunning = savedInstanceState.getBoolean(BUNDLE_TIMER_IS_RUNNING);
            mNavigationViewItemId = savedInstanceState.getInt(BUNDLE_NAVIGATION_VIEW_ITEM_ID);

            // The first attached fragment stands for the visible screen. Its tag, set to the class
            // name by newFragment, tells which screen was restored.
            Fragment fragment = getSupportFragmentManager().getFragments().get(0);

            String fragmentTag = fragment.getTag();
            if (fragmentTag != null) {
                // Terminal and log are opened from the options menu and have no bottom-navigation
                // item, so the bar is left with nothing checked.
                if (fragmentTag.equals(TerminalFragment.class.getName())||fragmentTag.equals(LogFragment.class.getName())) {
                    uncheckedNavigationView();
                }
                // A restored list fragment is rebuilt by the fragment manager and not by
                // newFragment, so its DbAdapter observer has to be attached again here.
                if(fragmentTag.equals(RealTimeDataListFragment.class.getName())) {
                    ((RealTimeDataListFragment)fragment).setItemListChangedObserver(mDbAdapter);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate. The receiver is unregistered, the listener removed while the
        // service reference is still known, the binding released, and pending timer runs dropped
        // so they cannot touch destroyed views.
        unregisterReceiver(mBluetoothBondStateReceiver);

        if(mObdService!=null)
            mObdService.removeStateChangeListener(mInstance);
        unbindService(mObdServiceConnection);
        // A recreated activity restarts the connecting timer from its saved state.
        mTimerHandler.removeCallbacks(mTimerRunnable);

        super.onDestroy();
    }

    /**
     * Id of the screen last chosen through newFragment. It is saved in the Bundle so that
     * reselecting the current screen is skipped after recreation as well.
     */
    int mNavigationViewItemId;

    /**
     * Does nothing when viewId is already current. Otherwise it reuses a fragment found by its
     * class-name tag, or creates one, and replaces the container contents with it. The class name
     * is used as the tag so the next lookup and the restore logic in onCreate can find it.
     */
    private void newFragment(int viewId) {
        if (viewId != mNavigationViewItemId) {
            mNavigationViewItemId = viewId;

            FragmentManager manager = getSupportFragmentManager();
            // Leaving the real-time data screen clears the pager host's adapter. The host itself
            // stays registered so it can be shown again later.
            RealTimeDataViewPagerHostFragment holdVpHolderFragment = (RealTimeDataViewPagerHostFragment) manager.findFragmentByTag(RealTimeDataViewPagerHostFragment.class.getName());
            if (holdVpHolderFragment != null) {
                if (viewId!=R.id.navigation_real_time_data)
                    holdVpHolderFragment.clearAdapter();
            }

            switch (viewId) {
                case R.id.navigation_home: {
                    Fragment fragment = manager.findFragmentByTag(ConnectFragment.class.getName());
                    if (fragment == null) {
                        fragment = ConnectFragment.newInstance();
                    }
                    manager.beginTransaction().replace(R.id.fragment_container, fragment, ConnectFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    break;
                }
                case R.id.navigation_log: {
                    Fragment fragment = manager.findFragmentByTag(LogFragment.class.getName());
                    if (fragment == null) {
                        fragment = LogFragment.newInstance();
                    }
                    manager.beginTransaction().replace(R.id.fragment_container, fragment, LogFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    uncheckedNavigationView();
                    break;
                }
                case R.id.navigation_real_time_data: {
                    // The list may still be held by the fragment manager from an earlier visit, in
                    // which case its observer is already attached.
                    RealTimeDataListFragment fragmentRtdl = (RealTimeDataListFragment) manager.findFragmentByTag(RealTimeDataListFragment.class.getName());
                    if (fragmentRtdl == null) {
                        fragmentRtdl = RealTimeDataListFragment.newInstance();

                        // A new list gets the DbAdapter observer before it is committed, so it
                        // reports count changes from its first update.
                        fragmentRtdl.setItemListChangedObserver(mDbAdapter);
                        manager.beginTransaction().replace(R.id.fragment_container, fragmentRtdl, RealTimeDataListFragment.class.getName()).show(fragmentRtdl).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    } else {
                        manager.beginTransaction().replace(R.id.fragment_container, fragmentRtdl, RealTimeDataListFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                        // restore the pager host on top of the list if it was open
                        RealTimeDataViewPagerHostFragment fragmentRtdvh = (RealTimeDataViewPagerHostFragment) manager.findFragmentByTag(RealTimeDataViewPagerHostFragment.class.getName());
                        if (fragmentRtdvh != null) {
                            // If the pager host still exists it is added back on top of the list.
                            // It gets a named back-stack entry, so Back removes it before the exit
                            // check runs.
                            manager.beginTransaction().add(R.id.fragment_container, fragmentRtdvh, RealTimeDataViewPagerHostFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(RealTimeDataViewPagerHostFragment.class.getName()).commit();
                        }
                    }
                    break;
                }
                case R.id.navigation_terminal: {
                    Fragment fragment = manager.findFragmentByTag(TerminalFragment.class.getName());
                    if (fragment == null) {
                        // The terminal receives the info bar's current height when it is created;
                        // a reused terminal fragment keeps the height it was created with.
                        fragment = TerminalFragment.newInstance(mInfoBar.getHeight());
                    }
                    manager.beginTransaction().replace(R.id.fragment_container, fragment, TerminalFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    uncheckedNavigationView();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first lets the pager host shrink the fragment stack. Only when that returns false
        // does the double-press check run. Example: a press at 10000 ms stores 10000; a second
        // press at 11500 ms gives 10000 + 2000 > 11500 and exits, while one at 12500 ms shows the
        // toast again.
        if(!RealTimeDataViewPagerHostFragment.reduceFragmentStack(getSupportFragmentManager())) {
            // press twice within two seconds to exit
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
                // Exiting also disconnects and stops the started service. Otherwise it would keep
                // running after the activity finishes.
                closeService();
            } else {
                Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
            }
            back_pressed = System.currentTimeMillis();
        }
    }
    /**
     * Disconnects before stopping, so exchange and link are shut down through the service's own
     * calls rather than only by the stop.
     */
    private void closeService() {
        doDisconnect();
        Intent intent = new Intent(this, ObdService.class);
        stopService(intent);
    }
    /**
     * Removes the check mark from the current item and makes group 0 non-checkable, so no bottom
     * item looks selected while terminal or log is shown. The navigation listener makes the group
     * checkable again.
     */
    private void uncheckedNavigationView() {
        int selectedItemId = mNavigationView.getSelectedItemId();
        MenuItem item = mNavigationView.getMenu().findItem(selectedItemId);
        if (item != null) {
            item.setCheckable(false);
            item.setChecked(false);
        }
        mNavigationView.getMenu().setGroupCheckable(0,  false, true);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the timer start time, the timer flag and the current screen id under the keys
        // that onCreate reads back.
        outState.putLong(BUNDLE_MILLISECONDS, mStartConnectingMillis);
        outState.putBoolean(BUNDLE_TIMER_IS_RUNNING, mConnectingTimerIsRunning);
        outState.putInt(BUNDLE_NAVIGATION_VIEW_ITEM_ID, mNavigationViewItemId);
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Keeps the screen on only while the activity is visible. The flag is added before
        // super.onStart and cleared after super.onStop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The menu is kept so later service events can update it. Before the service binds, the
        // menu keeps its inflated defaults until the first state change.
        mMainMenu = menu;
        if(mObdService != null)
            updateMenu(mObdService.getState());
        return true;
    }

    /**
     * The poll items are set from exchangeIsRunning first. The state switch runs afterwards and
     * overrides them, so the order matters. With Bluetooth disabled or
     * enabled, start poll is visible but disabled.
     */
    private void updateMenu(int state) {
        if (mMainMenu == null)
            return;

        if((mObdService!=null)&&(mObdService.exchangeIsRunning())) {
            MenuItem item = mMainMenu.findItem(R.id.action_start_poll);
            item.setVisible(false);
            item.setEnabled(false);

            item = mMainMenu.findItem(R.id.action_stop_poll);
            item.setVisible(true);
            item.setEnabled(true);
        }
        else {
            MenuItem item = mMainMenu.findItem(R.id.action_start_poll);
            item.setVisible(true);
            item.setEnabled(true);

            item = mMainMenu.findItem(R.id.action_stop_poll);
            item.setVisible(false);
            item.setEnabled(false);
        }

        // The states not listed here, turning on or off, keep the poll items from the block above
        // and leave connect, disconnect and cancel unchanged.
        switch(state){
            case ObdService.STATE_CONNECTION_TO_DEVICE: {
                MenuItem item = mMainMenu.findItem(R.id.action_connect);
                item.setEnabled(false);
                item.setVisible(false);
                item = mMainMenu.findItem(R.id.action_disconnect);
                item.setEnabled(false);
                item.setVisible(false);

                item = mMainMenu.findItem(R.id.action_cancel);
                item.setEnabled(true);
                item.setVisible(true);
                break;
            }
            case ObdService.STATE_CONNECTED_DEVICE: {
                MenuItem item = mMainMenu.findItem(R.id.action_connect);
                item.setEnabled(false);
                item.setVisible(false);
                item = mMainMenu.findItem(R.id.action_disconnect);
                item.setEnabled(true);
                item.setVisible(true);

                item = mMainMenu.findItem(R.id.action_cancel);
                item.setEnabled(false);
                item.setVisible(false);
                // Connected only enables start poll and keeps the visibility chosen above.
                // Example: connected while the exchange runs leaves start poll hidden but enabled,
                // and stop poll visible.
                item = mMainMenu.findItem(R.id.action_start_poll);
                item.setEnabled(true);
                break;
            }
            case ObdService.STATE_BLUETOOTH_DISABLED:
            case ObdService.STATE_BLUETOOTH_ENABLED: {
                MenuItem item = mMainMenu.findItem(R.id.action_connect);
                item.setEnabled(true);
                item.setVisible(true);
                item = mMainMenu.findItem(R.id.action_disconnect);
                item.setEnabled(false);
                item.setVisible(false);

                item = mMainMenu.findItem(R.id.action_cancel);
                item.setEnabled(false);
                item.setVisible(false);

                item = mMainMenu.findItem(R.id.action_start_poll);
                item.setVisible(true);
                item.setEnabled(false);
                item = mMainMenu.findItem(R.id.action_stop_poll);
                item.setVisible(false);
                item.setEnabled(false);
                break;
            }
        }
    }
    /**
     * Sets the toolbar subtitle for each service state. States not listed leave the current
     * subtitle in place.
     */
    private void updateSubtitle(int state) {
        switch(state){
            case ObdService.STATE_CONNECTED_DEVICE:
                // Connecting leaves the subtitle alone, because the connecting timer writes it.
                if(mObdService!=null)
                    mToolbar.setSubtitle(R.string.connected);
                break;
            case ObdService.STATE_CONNECTION_TO_DEVICE:
                break;
            case ObdService.STATE_BLUETOOTH_DISABLED:
                mToolbar.setSubtitle(R.string.bluetooth_disabled);
                break;
            case ObdService.STATE_BLUETOOTH_ENABLED:
                mToolbar.setSubtitle(R.string.bluetooth_enabled);
                break;
            case ObdService.STATE_BLUETOOTH_TURNING_OFF:
                mToolbar.setSubtitle(R.string.bluetooth_turning_off);
                break;
            case ObdService.STATE_BLUETOOTH_TURNING_ON:
                mToolbar.setSubtitle(R.string.bluetooth_turning_on);
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            // The menu framework receives doConnect's result, so a connect from STATE_ON reports
            // false even though a connection was requested.
            case R.id.action_connect:
                return doConnect();
            case R.id.action_disconnect:
                doDisconnect();
                return true;
            // Cancelling a connection attempt uses the same stop-and-disconnect path as
            // disconnecting an open link.
            case R.id.action_cancel:
                doDisconnect();
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            // Start and stop poll do nothing before the service is bound. The menu changes later,
            // through the exchange-started and exchange-stopped events.
            case R.id.action_start_poll:
                if(mObdService!=null)
                    mObdService.startExchange();
                return true;
            case R.id.action_stop_poll:
                if(mObdService!=null)
                    mObdService.stopExchange();
                return true;
            case R.id.action_exit:
                closeApplication();
                return true;
            // Terminal and log are opened from the options menu, but they go through the same
            // newFragment path as the bottom items.
            case R.id.navigation_terminal:
            case R.id.navigation_log:
                newFragment(id);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Stops the service first, then finishes the activity, so onDestroy unbinds from a service
     * that has already been asked to stop.
     */
    private void closeApplication() {
        closeService();
        finish();
    }

    /**
     * Returns false when there is no adapter, and also from STATE_ON even after
     * requestConnectToDevice has run. It returns true only for the Bluetooth-off path.
     * ConnectFragment ignores the result, and the options menu passes it on.
     */
    private boolean doConnect() {
        if (BluetoothAdapter.getDefaultAdapter() == null)
            return false;
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        // With Bluetooth off, the request is remembered and the adapter is turned on, either
        // directly or after the dialog. The connection continues when the service reports Bluetooth
        // enabled.
        // In any other adapter state, such as turning on or off, nothing is done.
        if(state == BluetoothAdapter.STATE_OFF){
            mRequestForConnect = true;
            if(QueryPreferences.getBluetoothAdapterAutoEnable(getApplicationContext())) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
            else {
                FragmentManager fm = getSupportFragmentManager();
                BluetoothDialog dialog = BluetoothDialog.newInstance();
                dialog.show(fm, "BLUETOOTH_DIALOG");
            }
            return true;
        }
        else if(state == BluetoothAdapter.STATE_ON) {
            // With the adapter already on, the connect request is handled at once, and the
            // service-bound check inside requestConnectToDevice applies.
            requestConnectToDevice();
        }
        return false;
    }
    /**
     * Polling is stopped before the link is closed, and nothing happens before the service is
     * bound.
     */
    private void doDisconnect() {
        if(mObdService==null)
            return;
        mObdService.stopExchange();
        mObdService.disconnect();
    }

    boolean mDeviceListActivityStart;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the device-picker result is handled. A cancelled picker (any code other than
        // RESULT_OK) leaves everything unchanged, and mRequestForConnect is already false by then.
        switch (requestCode) {
            case DeviceListActivity.SELECT_BLUETOOTH_DEVICE_REQUEST_FOR_CONNECT:
                if (resultCode == RESULT_OK)
                    connectDevice(data);
                break;
        }
    }

    /**
     * Device chosen in the picker. connectServiceToDevice always connects this field, including
     * the deferred call made from onServiceConnected.
     */
    BluetoothDevice mCurrentDevice;
    boolean newDevice = false;
    /**
     * Establish connection with other device
     */
    private void connectDevice(Intent data) {
        if (BluetoothAdapter.getDefaultAdapter() == null)
            return;

        // The picker returns the address and a new-device flag in the extras; the flag is stored
        // in newDevice.
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        newDevice = data.getExtras().getBoolean(DeviceListActivity.EXTRA_NEW_DEVICE_ADDRESS);
        mCurrentDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // If the picker returns before the service is bound, the device is held back and connected
        // from onServiceConnected.
        if(mObdService==null)
            deferredConnectionRequest(mCurrentDevice);
        else
            connectServiceToDevice();
    }
    /**
     * Expects mObdService to be bound: connectDevice checks this, and onServiceConnected calls it
     * only after the binding. Failures are shown through the same two dialogs as
     * requestConnectToDevice.
     */
    private void connectServiceToDevice() {
        try {
            mObdService.connect(mCurrentDevice);
        }
        catch(OBDCCConnectException e) {
            AlertConnectionError1(e);
        }
        catch (Exception e) {
            AlertConnectionError2();
        }
    }
    /**
     * Generic failure dialog. It cannot be dismissed by Back, and its only button is the
     * platform's cancel label.
     */
    private void AlertConnectionError2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The service holds the device it was asked to connect, the default one included.
        String lAlertMessage = String.format(getString(R.string.connection_error2), mObdService.getBluetoothDeviceName(), mObdService.getBluetoothDeviceAddress());
        builder.setTitle("Bluetooth Connection Error").setMessage(lAlertMessage)
                .setIcon(R.drawable.ic_error_outline_red_24dp)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    private void deferredConnectionRequest(BluetoothDevice newdevice) {
        mDeferredDevice = newdevice;
    }
    /**
     * Created while the activity is constructed on the main thread, so the timer runnable runs on
     * the main looper and can touch views.
     */
    final Handler mTimerHandler = new Handler();
    float passedTime;
    final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if(mConnectingTimerIsRunning) {
                // Elapsed seconds since the connect started, clamped at zero if the clock reads
                // earlier than the stored start. Example: 1500 ms gives 1.5, shown as "1.5 sec" by
                // the %3.1f pattern.
                passedTime =((System.currentTimeMillis() - mStartConnectingMillis) / 1000f);
                passedTime = (passedTime > 0)?passedTime:0;
                String passedTimeString = String.format("%3.1f sec", passedTime);
                // Without a session the subtitle is left alone, but the loop still reschedules as
                // long as the flag is set.
                if((mObdService!=null)&&(mObdService.getSession()!=null))
                    mToolbar.setSubtitle(getString(R.string.connecting) + mObdService.getSession().getDeviceName() + "  " + passedTimeString);
                // Reschedules itself every 250 ms. The loop ends at the first run that finds the
                // flag false.
                mTimerHandler.postDelayed(this, 250);
            }
        }
    };
    /**
     * A timer restored as running keeps its saved start time; otherwise the count starts now.
     * Removing pending callbacks before posting keeps a single loop running even when this is
     * called twice.
     */
    private void runTimer() {
        if(!mConnectingTimerIsRunning) {
            mConnectingTimerIsRunning = true;
            mStartConnectingMillis = System.currentTimeMillis();
        }
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mTimerHandler.post(mTimerRunnable);
    }
    /**
     * The dialog path of doConnect: agreeing turns the adapter on.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (BluetoothAdapter.getDefaultAdapter() == null)
            return;

        // The adapter turns on asynchronously. mRequestForConnect, already set by doConnect, makes
        // the later Bluetooth-enabled state continue the connection.
        BluetoothAdapter.getDefaultAdapter().enable();
        mDeviceListActivityStart = true;
    }
    /**
     * Declining leaves mRequestForConnect set, so if Bluetooth is later turned on by other means,
     * the enabled state still continues the connection.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }
    @Override
    public void onRealTimeDataPagerHolderFragmentInteraction(RealTimeDataViewPagerHostFragment fragment, int action) {

    }
    /**
     * Called from a fragment to save or restore its persistent state
     *
     * @param callingFragment The Fragment whose state values are saved or restored
     */
    @Override
    public void onPersistentStateInteraction(PersistentStateFragment callingFragment, int action) {
        // Saves the fragment's values into mPermanentBundle, or restores them from it.
        switch (action) {
            case PersistentStateFragment.CMD_SAVE_PERSISTENT_STATE:
                // mPermanentBundle belongs to this activity instance, so saved values survive
                // fragment re-creation but not activity re-creation.
                callingFragment.onSavePersistentState(mPermanentBundle);
                break;
            case PersistentStateFragment.CMD_RESTORE_PERSISTENT_STATE:
                callingFragment.onRestorePersistentState(mPermanentBundle);
                break;
        }
    }
    /**
     * Called from controlled objects when the object state is changed
     *
     * @param event event from stateful object
     */
    @Override
    public void onObdServiceEvent(int event) {
        // Events that arrive before the binding completes are dropped. The state is synced in
        // onServiceConnected instead.
        if(mObdService==null)
            return;
        switch(event) {
            // A connected device shows the time and frequency fields in the window-background
            // color. Disconnecting switches them to the light primary color and resets their text.
            case ObdService.EVENT_DEVICE_CONNECTED:
                mConnectionTime.setTextColor(getResources().getColor(R.color.windowBackground));
                mConnectionFreq.setTextColor(getResources().getColor(R.color.windowBackground));
                break;
            case ObdService.EVENT_DEVICE_DISCONNECTED:
                mConnectionTime.setTextColor(getResources().getColor(R.color.primaryLightColor));
                mConnectionTime.setText(R.string.zero_time);
                mConnectionFreq.setTextColor(getResources().getColor(R.color.primaryLightColor));
                mConnectionFreq.setText("");
                break;
            case ObdService.EVENT_DEVICE_CONNECTION_LOST: {
                // Both snackbars read the device name from the session, and the connection-failed
                // one offers STOP, which runs doDisconnect.
                Snackbar.make(mCoordLayout, mObdService.getSession().getDeviceName() + " - CONNECTION LOST", Snackbar.LENGTH_LONG).show();
                break;
            }
            case ObdService.EVENT_CONNECTION_LIMIT_EXCEED: {
                Snackbar.make(mCoordLayout, mObdService.getSession().getDeviceName() + " - CONNECTION FAILED ", Snackbar.LENGTH_LONG).
                        setAction("STOP", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doDisconnect(); }
                        }).
                        setActionTextColor((getResources().getColor(R.color.accentColor))).
                        show();
                break;
            }
            // Shows the module version and lights the module icon.
            case ObdService.EVENT_MODULE_VERSION_UPDATED: {
                // Replaying this event from onServiceConnected, when already connected, also shows
                // the module version in the subtitle.
                mToolbar.setSubtitle(mObdService.getSession().getModuleVersion());
                moduleFound();
                break;
            }
            case ObdService.EVENT_MODULE_DESCRIPTION_UPDATED: {
                mToolbar.setSubtitle(mObdService.getSession().getModuleDescription());
                break;
            }
            case ObdService.EVENT_VEHICLE_PROTOCOL_FOUND: {
                mToolbar.setSubtitle(mObdService.getSession().getProtocol());
                carProtocolFound();
                break;
            }
            // Exchange start and stop toggle the poll menu items. Searching for the car protocol starts
            // blinking only if no protocol is known yet.
            case ObdService.EVENT_DATA_EXCHANGE_STARTED: {
                if(mMainMenu!=null) {
                    MenuItem item = mMainMenu.findItem(R.id.action_start_poll);
                    item.setVisible(false);
                    item.setEnabled(false);

                    item = mMainMenu.findItem(R.id.action_stop_poll);
                    item.setVisible(true);
                    item.setEnabled(true);
                    if(!mObdService.getProtocolFound())
                        carProtocolStartSearching();
                }
                break;
            }
            case ObdService.EVENT_DATA_EXCHANGE_STOPPED: {
                if(mMainMenu!=null) {
                    MenuItem item = mMainMenu.findItem(R.id.action_stop_poll);
                    item.setVisible(false);
                    item.setEnabled(false);

                    item = mMainMenu.findItem(R.id.action_start_poll);
                    item.setVisible(true);
                    item.setEnabled(true);
                    carProtocolStopSearching();
                }
                break;
            }
            // Frequency uses no decimals from 1 Hz up and one decimal below. Example: 12.4 gives "
            // 12Hz" and 0.5 gives "0.5Hz". Without an exchange the field is emptied.
            case ObdService.EVENT_DEVICE_CONNECTION_TIME: {
                //pseudorealtime data
                if(mObdService.getSession()!=null) {
                    mConnectionTime.setText(mObdService.getSession().getFormattedConnectionTime());
                    if(mObdService.getSession().exchangeIsRunning()) {
                        float frequency =(mObdService.getSession().getFrequency());
                        String lFrequencyString = String.format((frequency>=1)?"%3.0fHz":"%3.1fHz", frequency);
                        mConnectionFreq.setText(lFrequencyString);
                    }
                    else {
                        mConnectionFreq.setText("");
                    }
                }
                break;
            }
            // The state is re-read, then the subtitle,
            // menu, icons and timer are updated. Only connecting keeps the timer running.
            case ObdService.EVENT_SERVICE_STATE_CHANGE: {
                int state = mObdService.getState();
                updateSubtitle(state);
                updateMenu(state);
                switch(state){
                    case ObdService.STATE_BLUETOOTH_ENABLED: {
                        mConnectingTimerIsRunning = false;
                        processConnectionStatus(BLUETOOTH_STATE_IMAGE_BT_ENABLED);
                        // Continues a connect request that was held while Bluetooth was off.
                        // requestConnectToDevice clears the flag, so this runs once.
                        if (mRequestForConnect)
                            requestConnectToDevice();
                        break;
                    }
                    case ObdService.STATE_BLUETOOTH_DISABLED: {
                        mConnectingTimerIsRunning = false;
                        processConnectionStatus(BLUETOOTH_STATE_IMAGE_BT_DISABLED);
                        break;
                    }
                    case ObdService.STATE_BLUETOOTH_TURNING_ON: {
                        mConnectingTimerIsRunning = false;
                        processConnectionStatus(BLUETOOTH_STATE_IMAGE_BT_BLINK_ON);
                        break;
                    }
                    // Entering the connecting state starts the loop only if it is not already
                    // running, so a timer restored from the Bundle keeps its original start time.
                    case ObdService.STATE_CONNECTION_TO_DEVICE: {
                        if(!mConnectingTimerIsRunning)
                            runTimer();
                        processConnectionStatus(BLUETOOTH_STATE_IMAGE_BT_BLINK_ON);
                        break;
                    }
                    case ObdService.STATE_CONNECTED_DEVICE: {
                        mConnectingTimerIsRunning = false;
                        processConnectionStatus(BLUETOOTH_STATE_IMAGE_BT_CONNECTED);
                        break;
                    }
                    case ObdService.STATE_BLUETOOTH_TURNING_OFF: {
                        mConnectingTimerIsRunning = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case ObdService.EVENT_VEHICLE_PROTOCOL_LOSS: {
                carProtocolStartSearching();
                break;
            }
            default:
                break;
        }
    }
    /**
     * The flag changes at once, but the view becomes GONE only when the fade-out ends, so the bar
     * stays in the layout during the animation.
     */
    private void hideNavigationView() {
        mHideNavigationView = true;
        if (mNavigationView != null)  {
            ObjectAnimator animatorOut = (ObjectAnimator) AnimatorInflater.loadAnimator(this, android.R.animator.fade_out);
            animatorOut.setDuration(NAVIGATION_VIEW_DURATION);
            animatorOut.setTarget(mNavigationView);
            animatorOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    mNavigationView.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animatorOut.start();
        }
    }
    /**
     * VISIBLE is set as the fade-in starts, so the bar can be seen while its alpha rises.
     */
    private void showNavigationView() {
        mHideNavigationView = false;
        if (mNavigationView != null)  {
            ObjectAnimator animatorOut = (ObjectAnimator) AnimatorInflater.loadAnimator(this, android.R.animator.fade_in);
            animatorOut.setDuration(NAVIGATION_VIEW_DURATION);
            animatorOut.setTarget(mNavigationView);
            animatorOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mNavigationView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animatorOut.start();
        }
    }
    /**
     * Applies the flag without animation; it is used during onCreate, before the bar has been
     * drawn.
     */
    private void visibilityNavigationView() {
        mNavigationView.setVisibility((mHideNavigationView)? View.GONE:View.VISIBLE);
    }
    @Override
    public void onConnectFragmentInteraction(int event) {
        switch (event) {
            case ConnectFragment.MSG_CONNECT:
                doConnect();
                break;
        }
    }
    /**
     * Selecting a bottom item opens its screen and makes group 0 checkable again, undoing
     * uncheckedNavigationView.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            newFragment(item.getItemId());
            mNavigationView.getMenu().setGroupCheckable(0,  true, true);
            return true;
        }
    };
    /**
     * Disabled and enabled also reset the module and car icons. Blink changes only the Bluetooth
     * icon. Connected sets the Bluetooth icon and picks the module and car looks from the session.
     */
    private void processConnectionStatus(int state) {
        switch(state) {
            case BLUETOOTH_STATE_IMAGE_BT_DISABLED: {

                bluetoothDisabled();
                clearModule();
                clearCarProtocol();
                break;
            }
            case BLUETOOTH_STATE_IMAGE_BT_ENABLED: {

                bluetoothEnabled();
                clearModule();
                clearCarProtocol();
                break;
            }
            case BLUETOOTH_STATE_IMAGE_BT_BLINK_ON: {

                bluetoothBlinkOn();
                break;
            }
            case BLUETOOTH_STATE_IMAGE_BT_CONNECTED: {

                bluetoothConnected();
                if(mObdService!=null) {
                    // No session, or an empty module version, means the module is not identified
                    // yet, so the module icon blinks while the car icon keeps its current look.
                    if((mObdService.getSession()==null)||((mObdService.getSession()!=null)&&(mObdService.getSession().getModuleVersion().isEmpty()))) {
                        moduleStartConnection();
                    }
                    else {
                        // The car icon is chosen in this order: a known protocol lights it, a
                        // running exchange makes it blink as it searches, and otherwise it is
                        // reset to idle.
                        if(mObdService.getProtocolFound())
                            carProtocolFound();
                        else if(mObdService.exchangeIsRunning())
                            carProtocolStartSearching();
                        else
                            clearCarProtocol();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    /**
     * Blinking keeps the current image and tint; the icon only starts to animate.
     */
    private void bluetoothBlinkOn() {
        mBluetoothStateImage.startAnimation(mBlinkAnimation);
    }
    /**
     * The three Bluetooth setters each replace the image, set the tint and stop any blink, so one
     * call fully sets the icon whatever its look was before.
     */
    private void bluetoothConnected() {
        mBluetoothStateImage.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
        ImageViewCompat.setImageTintList(mBluetoothStateImage, mActiveTint);
        mBluetoothStateImage.clearAnimation();
    }
    private void bluetoothEnabled() {
        mBluetoothStateImage.setImageResource(R.drawable.ic_bluetooth_white_24dp);
        ImageViewCompat.setImageTintList(mBluetoothStateImage, mInactiveTint);
        mBluetoothStateImage.clearAnimation();
    }
    private void bluetoothDisabled() {
        mBluetoothStateImage.setImageResource(R.drawable.ic_bluetooth_disabled_white_24dp);
        ImageViewCompat.setImageTintList(mBluetoothStateImage, mInactiveTint);
        mBluetoothStateImage.clearAnimation();
    }
    private void moduleFound() {
        activateImage(mModuleStateImage);
    }
    private void clearModule() {
        inactivateImage(mModuleStateImage);
    }
    private void moduleStartConnection() {
        imageBlinkOn(mModuleStateImage);
    }
    @SuppressWarnings("unused")
    private void moduleStopConnection() {
        imageBlinkOff(mModuleStateImage);
    }
    private void carProtocolFound() {
        activateImageWithResource(mCarStateImage, R.drawable.car_connected_white_24dp);
    }
    private void clearCarProtocol() {
        inactivateImageWithResource(mCarStateImage, R.drawable.car_white_24dp);
    }
    /**
     * Searching first resets the car image and the inactive tint, so a car icon that was lit does
     * not blink in its connected form.
     */
    private void carProtocolStartSearching() {
        inactivateImageWithResource(mCarStateImage, R.drawable.car_white_24dp);
        imageBlinkOn(mCarStateImage);
    }
    private void carProtocolStopSearching() {
        imageBlinkOff(mCarStateImage);
    }
    /**
     * The module helpers keep the image and change only the tint; the ...WithResource variants
     * also replace the image.
     */
    private void activateImage(ImageView image) {
        ImageViewCompat.setImageTintList(image, mActiveTint);
        image.clearAnimation();
    }
    private void activateImageWithResource(ImageView image, int resourceId) {
        image.setImageResource(resourceId);
        ImageViewCompat.setImageTintList(image, mActiveTint);
        image.clearAnimation();
    }
    private void inactivateImage(ImageView image) {
        ImageViewCompat.setImageTintList(image, mInactiveTint);
        image.clearAnimation();
    }
    private void inactivateImageWithResource(ImageView image, int resourceId) {
        image.setImageResource(resourceId);
        ImageViewCompat.setImageTintList(image, mInactiveTint);
        image.clearAnimation();
    }
    /**
     * Clearing before starting restarts the blink from its beginning, even when the view was
     * already blinking.
     */
    private void imageBlinkOn(ImageView image) {
        ImageViewCompat.setImageTintList(image, mInactiveTint);
        image.clearAnimation();
        image.startAnimation(mBlinkAnimation);
    }
    private void imageBlinkOff(ImageView image) {
        image.clearAnimation();
    }
    /**
     * Set in onCreate and attached as the item-list observer of every list fragment, both new and
     * restored.
     */
    private DbAdapter mDbAdapter;
    @Override
    public void onRealTimeDataListUpdated(RealTimeDataListFragment fragment) {
        // Refreshes the info-bar counter from the list fragment's item count.
        updateRtdCountField(fragment.getItemCount());
    }

    @Override
    public void onRealTimeDataListActionMode(RealTimeDataListFragment fragment, int action) {
        // Hides the bottom navigation while the list is in action mode, and shows it again after.
        if (action == RealTimeDataListFragment.ACTION_MODE_PREPARE)
            hideNavigationView();
        else
            showNavigationView();
    }

    /**
     * The info bar view, found in onCreate; its height is handed to a new terminal fragment.
     */
    View mInfoBar;
    /**
     * Storage shared by every PersistentStateFragment through onPersistentStateInteraction.
     */
    Bundle mPermanentBundle = new Bundle();
    /**
     * Set true only on a fresh onCreate. It is consumed by onServiceConnected to run auto-connect
     * once.
     */
    private boolean mRelaunch = false;

    /**
     * Formats with the default locale, so the digits follow the device's number format.
     */
    private void updateRtdCountField(int count) {
        mRtdListCount.setText(String.format(Locale.getDefault(), "%d", count));
    }
}
