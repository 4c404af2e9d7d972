/*
 * Runs as an Android service that holds a Bluetooth link to an ELM327 adapter and drives command
 * sequences over it. Connector and data-processor callbacks are posted as messages to two
 * Handlers. Those handlers update the shared ObdSession and the service state, and broadcast
 * integer events to registered listeners. Once the processor reports a live socket, the service
 * resets and queries the module, then starts the exchange unless it is blocked. The exchange sets
 * up the module, reads the supported PID list, detects the protocol, turns headers on and walks
 * the per-ECU PID lists from 0x00 up to 0xC0 before marking parameters present. Lost links,
 * timeouts and failed connects trigger automatic reconnects, bounded by counters and a time
 * window.
 */
package com.cysatix.obdcarcontrol;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.cysatix.obdcarcontrol.obd.AtDescribeCurProtocolByNumberCommand;
import com.cysatix.obdcarcontrol.obd.AtDescribeCurProtocolCommand;
import com.cysatix.obdcarcontrol.obd.AtDeviceDescriptionCommand;
import com.cysatix.obdcarcontrol.obd.AtEchoOffCommand;
import com.cysatix.obdcarcontrol.obd.AtElmVersionCommand;
import com.cysatix.obdcarcontrol.obd.AtHeadersOnCommand;
import com.cysatix.obdcarcontrol.obd.AtModuleVoltageCommand;
import com.cysatix.obdcarcontrol.obd.AtResetAllCommand;
import com.cysatix.obdcarcontrol.obd.AtSetProtocolCommand;
import com.cysatix.obdcarcontrol.obd.AtSpacesOffCommand;
import com.cysatix.obdcarcontrol.obd.AtWarmStartCommand;
import com.cysatix.obdcarcontrol.obd.CommandTask;
import com.cysatix.obdcarcontrol.obd.Ecu;
import com.cysatix.obdcarcontrol.obd.EcuList;
import com.cysatix.obdcarcontrol.obd.ElmCommand;
import com.cysatix.obdcarcontrol.obd.ElmWaitCommand;
import com.cysatix.obdcarcontrol.obd.ObdBitwiseEncodedCommand;
import com.cysatix.obdcarcontrol.obd.ObdCommand;
import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.obd.ObdProtocol0;
import com.cysatix.obdcarcontrol.obd.ObdProtocol4;
import com.cysatix.obdcarcontrol.obd.ObdProtocol5;
import com.cysatix.obdcarcontrol.obd.ObdProtocol6;
import com.cysatix.obdcarcontrol.obd.UnitsOfMeasurement;
import com.cysatix.obdcarcontrol.tools.BluetoothDeviceTag;
import com.cysatix.obdcarcontrol.tools.Tools;
import com.cysatix.obdcarcontrol.tools.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObdService extends Service
						implements
						BluetoothConnector.OnBluetoothConnectorInteractionListener,
						DataProcessor.OnDataProcessorInteractionListener,
						CommandTask.OnCommandTaskListener,
						ElmCommand.OnDataUpdateListener {
	/**
	 * Stored as a CommandTask specification on the 0x00 request by onExecuteCommandStart, chosen
	 * by headers mode. The data-update callbacks read it back to decide how a PID list 1 reply is
	 * interpreted.
	 */
	private static final int COMMAND_SPEC_ORDINARY 					= 0;
	private static final int COMMAND_SPEC_PIDS_LIST1_WITHOUT_HEADERS= 1;
	private static final int COMMAND_SPEC_PIDS_LIST1_WITH_HEADERS 	= 2;

	/**
	 * Used only below Android O; from O on, the notification goes through startForeground with id
	 * 1, and lowerNotification uses stopForeground instead.
	 */
	public static final int NOTIFICATION_ID 	= 7105;	
	private static final String CHANNEL_WHATEVER= "channel_whatever";
	
	/**
	 * Values of mState. The Bluetooth ones mirror the adapter state, and the connection ones are
	 * set by mSelfServiceHandler. On disconnect or loss, checkBluetoothState moves the state back
	 * to the adapter state.
	 */
	public static final int STATE_UNDEFINED 			= 0;
	public static final int STATE_BLUETOOTH_DISABLED 	= 1;
	public static final int STATE_BLUETOOTH_ENABLED 	= 2;
	public static final int STATE_BLUETOOTH_TURNING_OFF = 3;
	public static final int STATE_BLUETOOTH_TURNING_ON 	= 4;
	public static final int STATE_CONNECTION_TO_DEVICE 	= 5;
	public static final int STATE_CONNECTED_DEVICE 		= 6;
	
	/**
	 * Codes passed to listeners through notifyEvent. Several double as Message.what values posted
	 * to mSelfServiceHandler, whose switch decides which are forwarded unchanged and which also
	 * change state.
	 */
	public static final int EVENT_DEVICE_CONNECTED 		= 0;
	public static final int EVENT_DEVICE_DISCONNECTED 	= 1;
	public static final int EVENT_DEVICE_CONNECTION 	= 2;
	public static final int EVENT_DEVICE_CONNECTION_LOST= 3;    
	public static final int EVENT_MODULE_VERSION_UPDATED= 4;
	public static final int EVENT_MODULE_DESCRIPTION_UPDATED = 5;
	public static final int EVENT_MODULE_IDENTIFIER_UPDATED = 6;
	public static final int EVENT_VEHICLE_PROTOCOL_FOUND= 7;
	public static final int EVENT_VEHICLE_PROTOCOL_LOSS = 8;
	public static final int EVENT_SERVICE_STATE_CHANGE 	= 9;
	public static final int EVENT_DEVICE_CONNECTION_TIME= 10;
	public static final int EVENT_MODULE_VOLTAGE_UPDATED= 11;
	public static final int EVENT_PIDS_LIST_IS_FORMED 	= 12;
	public static final int EVENT_PIDS_LIST_IS_UNFORMED = 13;
	public static final int EVENT_START_DATA_EXCHANGE 	= 14;
	public static final int EVENT_DATA_EXCHANGE_STARTED = 15;
	public static final int EVENT_DATA_EXCHANGE_STOPPED = 16;
	public static final int EVENT_MODULE_TIME_OUT 		= 17;
	public static final int EVENT_CONNECTION_FAILED 	= 18;
	public static final int EVENT_CONNECTION_LIMIT_EXCEED = 19;

	public static boolean mIsBondBonding		= false;
	
	private BluetoothConnector 	mBluetoothConnector;
	private DataProcessor 		mDataProcessor;

	/**
	 * When true, a lost link or a failed connect leads straight to another connect(). disconnect()
	 * clears it, and so does a failure after the reconnect window has passed.
	 */
	private boolean mInternalReconnectFlag 	= false;
	private int		mState 					= STATE_UNDEFINED;

	/**
	 * Last device given to connect(device). The private connect() and every automatic reconnect
	 * reuse it.
	 */
	private BluetoothDevice 	mBluetoothDevice= null;
	/**
	 * Shared with the DataProcessor through setObdSession in the constructor, so both sides read
	 * and write the same session statistics.
	 */
	private ObdSession 			mObdSession 	= new ObdSession();
	/**
	 * Accumulates per-ECU PID support masks from the PID list replies. It is cleared in
	 * setupElmModule and again when a headers-mode PID list 1 read starts.
	 */
	private EcuList 			mEcuList 		= new EcuList();
	/**
	 * A copy-on-write list lets a listener add or remove listeners while notifyEvent is iterating,
	 * without a ConcurrentModificationException. The running loop keeps using its snapshot.
	 */
	private CopyOnWriteArrayList<OnObdServiceStateChangeListener> mStateChangeListeners = 
		new CopyOnWriteArrayList<OnObdServiceStateChangeListener>();
					 	
	/**
	 * A single raw listener. While it is null, raw strings and characters from the processor are
	 * dropped in mDataProcessorHandler.
	 */
	private OnObdServiceRawDataListener mRawDataListener = null;
	
 	/**
 	 * True between a successful startExchange and the next stopExchange or
 	 * stopExchangeAndSetNoPresent. startExchange uses it so the setup sequence is not queued
 	 * twice.
 	 */
 	private boolean mExchangeIsRunning 	= false;
	boolean mPidListFormed 				= false;
	/**
	 * While true, initElmModule does not post EVENT_START_DATA_EXCHANGE. Toggling it through
	 * setBlockedDataExchange starts or stops the exchange immediately.
	 */
	private boolean mBlockedDataExchange= false;
	
	// Handles the messages from the DataProcessor
    @SuppressLint("HandlerLeak")
	private final Handler mDataProcessorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            // Listeners get EVENT_DEVICE_CONNECTION_LOST here at once and again when the
	            // posted message is handled. Both handlers share one looper, so the posted message
	            // runs only after internalDisconnect below has returned, and any reconnect starts
	            // from a torn-down connector.
	            case DataProcessor.DATA_PROC_EVENT_CONNECTION_LOST: // connection lost
	            	mObdSession.connectionClose();
	            	notifyEvent(EVENT_DEVICE_CONNECTION_LOST);
	            	mSelfServiceHandler.obtainMessage(EVENT_DEVICE_CONNECTION_LOST).sendToTarget();
					Log.append("Connection lost");
					internalDisconnect();
	            	break;
                case DataProcessor.DATA_PROC_EVENT_WDT: { // connection time statistics
                	// The duration arrives split into two 32-bit halves. arg2 is masked so a
                	// negative low half does not sign-extend over the high half. For example, arg1
                	// = 1 and arg2 = -1 give (1 << 32) | 0xFFFFFFFF = 8589934591.
                	long duration = ((long) msg.arg1 << 32) | (msg.arg2 & 0xFFFFFFFFL);
	            	mObdSession.setConnectionTime(duration);
	            	mObdSession.setFrequency(CommandTask.getFrequency());
	            	notifyEvent(EVENT_DEVICE_CONNECTION_TIME);
            	}
            	break;
	            case DataProcessor.DATA_PROC_EVENT_RAW_DATA_READ: // raw message
					// With no raw listener attached, the message is dropped.
					if (null == mRawDataListener) {
						break;
					}
					String readMessage = (String)msg.obj;
					mRawDataListener.onObdServiceMessage(readMessage);	                		
	            	break;
	            case DataProcessor.DATA_PROC_EVENT_CALLBACK_CHAR: // raw char
                	if (null == mRawDataListener) {
                		break;
                	}
                	mRawDataListener.onObdServiceMessage((char)msg.arg1);
                	break;
                default:
        			break;
            }
		}
    };
    
    /**
     * Serialises connection events, state changes and the command-chain continuation onto one
     * looper, so none of them interleave with each other.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mSelfServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	           	case EVENT_DEVICE_CONNECTION:
	           		setState(STATE_CONNECTION_TO_DEVICE);
	           		break;
	           	case EVENT_DEVICE_CONNECTED:
	            	// A successful connect resets the timeout counter, so EVENT_MODULE_TIME_OUT
	            	// counts timeouts since the last connect or since the last successfully
	            	// checked command.
	            	mObdSession.connectionStart();
            		mTimeoutReconnectCounter = 0;
	            	notifyEvent(EVENT_DEVICE_CONNECTED);
	           		setState(STATE_CONNECTED_DEVICE);
	            	break;
	            case EVENT_DEVICE_DISCONNECTED:
	            	// Stops the exchange, marks every parameter UNKNOWN and unforms the list.
	            	// checkBluetoothState then replaces STATE_CONNECTED_DEVICE with the adapter's
	            	// state.
	            	stopExchangeAndSetNoPresent();
					changePidsListFormed(false);
					checkBluetoothState();	            			                
	                notifyEvent(EVENT_DEVICE_DISCONNECTED);
	            	break;
	            case EVENT_DEVICE_CONNECTION_LOST:
	            	stopExchangeAndSetNoPresent();
					changePidsListFormed(false);
					checkBluetoothState();	            			                
	                notifyEvent(EVENT_DEVICE_CONNECTION_LOST);
	                if (mInternalReconnectFlag) {
	                	// Restarts the reconnect window, which EVENT_CONNECTION_FAILED compares
	                	// against getReconnectDuration(). An exception from connect() is only
	                	// printed.
	                	mConnectionLostMills = System.currentTimeMillis();
	                	try {
	            			connect();
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	                }
	            	break;
	            case EVENT_MODULE_VERSION_UPDATED:
	            case EVENT_MODULE_DESCRIPTION_UPDATED:
	            case EVENT_MODULE_IDENTIFIER_UPDATED:
	            case EVENT_VEHICLE_PROTOCOL_FOUND:
	            case EVENT_MODULE_VOLTAGE_UPDATED:
            	case EVENT_PIDS_LIST_IS_FORMED:
	            case EVENT_PIDS_LIST_IS_UNFORMED:
                    // Forwarded unchanged to listeners, on the handler thread rather than the
                    // thread that produced them.
                    notifyEvent(msg.what);
                    break;
	            case EVENT_START_DATA_EXCHANGE:
					startExchange();
	            	break;
	            	
	            case EVENT_MODULE_TIME_OUT:
	            	// checkExecuteResult raises the counter before posting. With a limit of 3, the
	            	// first two timeouts (counter 1 and 2) disconnect and reconnect, and the third
	            	// (counter 3) only disconnects, unless a connect or a successfully checked
	            	// command resets the counter in between.
	            	if (mTimeoutReconnectCounter < mTimeoutReconnectLimit) {
	            		Log.append("Timeout error %d, reconnect to device. Please waite...", mTimeoutReconnectCounter);
	    				internalDisconnect();
	    				try {
	            			connect();
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	            	} else {
	            		Log.append("Timeout error %d, reconnect limit exceeded!", mTimeoutReconnectCounter);
	            		internalDisconnect();
	            	}
	            	break;
	            // Each failed connect triggers another attempt only while auto-reconnect is on.
	            // Otherwise the connector and socket are torn down.
	            case EVENT_CONNECTION_FAILED: {
	                if (mInternalReconnectFlag) {
	                	// notify on every mConnectionFailedLimit-th failure
	                	mConnectionFailedCounter++;
	                	// With a limit of 3, listeners hear EVENT_CONNECTION_LIMIT_EXCEED at
	                	// failures 3, 6, 9 and so on, while the retries continue.
	                	if (mConnectionFailedCounter % mConnectionFailedLimit == 0) {
	                		notifyEvent(EVENT_CONNECTION_LIMIT_EXCEED);	                		
	                	}
	                	
		            	Log.append("Reconnect");
			            try {
	            			connect();
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}

			            // stop reconnecting when the reconnect duration has passed since the connection was lost
			            long current = System.currentTimeMillis();
			            // The window is checked after the retry has already been started, so one
			            // more attempt is made past the limit. Example: duration 5 gives a window
			            // of 5 * 60 * 1000 = 300000 ms. With a duration of 0, the first failure
			            // after any elapsed millisecond clears the flag.
			            if (mConnectionLostMills + getReconnectDuration() * 60 * 1000 < current) {
			            	mInternalReconnectFlag = false;	            	
			            }
	                } else {
	                	internalDisconnect();
	                }
	                break;
	            }	            
            }
        }
    };
        
	/**
	 * The execute listener is static on CommandTask, so the latest constructed service owns it
	 * until onDestroy sets it to null. Through it, qualifying tasks reach this instance's
	 * DataProcessor queue.
	 */
	public ObdService() {
		super();
		mBluetoothConnector = new BluetoothConnector();
		mDataProcessor = new DataProcessor();
		
		mDataProcessor.setObdSession(mObdSession);		
		
		CommandTask.setExecuteListener(new CommandTask.CommandTaskExecutionListener() {
			@Override
			public void onCommandTaskPreExecute(CommandTask task) {
			}

			@Override
			public void onCommandTaskPostExecute(CommandTask task) {
			}

			@Override
			public void onCommandTaskExecutionFlagChanged(CommandTask task) {
			}

			@Override
			public void onCommandTaskExecute(CommandTask task) {
				// queue tasks having EF_ACTIVE together with EF_REPEAT or EF_FORCE_ONCE into the data processor
				if ((task.getExecutionFlags() & CommandTask.EF_ACTIVE) == 0) {
					return;
				}
				if (((task.getExecutionFlags() & CommandTask.EF_FORCE_ONCE) == 0) &&
					((task.getExecutionFlags() & CommandTask.EF_REPEAT) == 0)) {
					return;
				}
				mDataProcessor.addTask(task);
			}
		});
	}

    /**
     * Set by the protocol description reply and cleared when a command completes with
     * STATE_COMPLETED_PROTOCOL_LOSS or when the processor reconnects.
     */
    private boolean mProtocolFound = false;
    public boolean getProtocolFound()  { return mProtocolFound; }
    /**
     * Unlike setProtocolFound(false), this posts EVENT_VEHICLE_PROTOCOL_LOSS even when no protocol
     * was found.
     */
    public void cleanProtocolFound()   {
    	mProtocolFound = false;
    	mSelfServiceHandler.obtainMessage(EVENT_VEHICLE_PROTOCOL_LOSS).sendToTarget();
    }

    /**
     * Returns true only when the value actually changes. onExecuteCommandFinish relies on this to
     * clear the session's protocol string once per loss, not on every failing command.
     */
    public boolean setProtocolFound(boolean protocolFound) {
    	if (mProtocolFound != protocolFound) {
    		mProtocolFound = protocolFound;
    		
    		if (mProtocolFound) {
    			mSelfServiceHandler.obtainMessage(EVENT_VEHICLE_PROTOCOL_FOUND).sendToTarget();
    			Log.append("PROTOCOL FOUND");
    		} else {
    			mSelfServiceHandler.obtainMessage(EVENT_VEHICLE_PROTOCOL_LOSS).sendToTarget();
    			Log.append("PROTOCOL LOST");
    		}
    		return true;
    	}
    	return false;
    }

    public void setBlockedDataExchange(boolean blocked) {
    	// The new flag is kept even when startExchange returns false because the connector is not
    	// connected. The exchange then stays stopped until it is started again.
    	if (mBlockedDataExchange != blocked) {
    		mBlockedDataExchange = blocked;
    		
    		if (mBlockedDataExchange) {
    			stopExchange();
    		} else {
    			startExchange();
    		}    		
    	}
    }
    public boolean getBlockedDataExchange() { return mBlockedDataExchange; }

    /**
     * mReconnectDuration is in minutes and defaults to 0. mConnectionLostMills marks the start of
     * the current reconnect window in epoch milliseconds.
     */
    private long mReconnectDuration = 0;	// minutes
    private long mConnectionLostMills = 0;	// mills

    public void setReconnectDuration(long minutes) {
    	mReconnectDuration = minutes;
    }
    public long getReconnectDuration() {
    	return mReconnectDuration;
    }

    /**
     * Timeouts are counted in checkExecuteResult and compared against the limit in
     * EVENT_MODULE_TIME_OUT.
     */
    private int mTimeoutReconnectCounter = 0;
    private int mTimeoutReconnectLimit = 3;

    /**
     * Raised on every failed connect while auto-reconnect is on, used only for the modulo
     * notification, and reset by connect(device) and by STATE_CONNECTED.
     */
    private int mConnectionFailedCounter = 0;
    private int mConnectionFailedLimit = 3;
	
	public boolean getAutoReconnectFlag() { return mInternalReconnectFlag; }
    public void setAutoReconnectFlag(boolean flag) {
    	mInternalReconnectFlag = flag;
    }
    
    public ObdSession getSession() { return mObdSession; }
 	
	private void setState(int state) {
		// Repeated states are ignored, so EVENT_SERVICE_STATE_CHANGE fires only on a real change.
		if (mState == state) {
			return;
		}
		mState = state;		
		notifyEvent(EVENT_SERVICE_STATE_CHANGE);
	}
	public int getState() {
		return mState;
	}

	public void addStateChangeListener(@NonNull OnObdServiceStateChangeListener listener) {
		mStateChangeListeners.add(listener);
	}
	public void removeStateChangeListener(@NonNull OnObdServiceStateChangeListener listener) {
		mStateChangeListeners.remove(listener);
	}

	public void notifyEvent(int event)  {
		// Listeners are called synchronously on the caller's thread. Besides the handler thread,
		// that includes any thread calling startExchange, stopExchange or setState.
		for (OnObdServiceStateChangeListener listener : mStateChangeListeners) {
			listener.onObdServiceEvent(event);
		}
	}

	public void changePidsListFormed(boolean formed) {
		// Only a change goes through. pidsListIsFormed is called directly where the formed event
		// must be posted again even though the flag is already true.
		if (mPidListFormed == formed) {
			return;
		}
		pidsListIsFormed(formed);
	}
	
	private void pidsListIsFormed(boolean formed) {
		mPidListFormed = formed;
		// Posted rather than notified directly, so listeners hear about the list after the current
		// callback returns, on the handler thread.
		mSelfServiceHandler.obtainMessage(mPidListFormed ? EVENT_PIDS_LIST_IS_FORMED : EVENT_PIDS_LIST_IS_UNFORMED).
			sendToTarget();
	}
	
	public boolean isPidListFormed() { return mPidListFormed; }
	
    InputStream mInput = new InputStream() {
		@Override
		public int read() throws IOException {
			return 0;
		}    	
    };
    OutputStream mOutput = new OutputStream() {
		@Override
		public void write(int oneByte) throws IOException {
		}    	
    };
    
	/**
	 * Called by the connector when its state changes. Each case posts to mSelfServiceHandler so
	 * that state changes and reconnects happen on the handler thread.
	 */
	@Override
	public void onBluetoothConnectorInteraction(int tag)  {
		switch (tag) {
	      	case BluetoothConnector.STATE_CONNECTION: { // connecting
	      		Log.append("Connecting to device [%s]. Please wait...", mBluetoothDevice);
	        	mSelfServiceHandler.obtainMessage(EVENT_DEVICE_CONNECTION).sendToTarget();
	        	break;
	      	}
	      	case BluetoothConnector.STATE_CONNECTED: { // connected
	      		Log.append("Device [%s] is connected", mObdSession.getAddressName());
	      		// The socket is bound to the DataProcessor before EVENT_DEVICE_CONNECTED is
	      		// posted, so the processor can report DATA_PROC_STATE_CONNECTED and start the
	      		// module init.
	      		mConnectionFailedCounter = 0;	      		
	      		mDataProcessor.bindSocket(mBluetoothConnector.getSocket());
	        	mSelfServiceHandler.obtainMessage(EVENT_DEVICE_CONNECTED).sendToTarget();
	        	break;
	      	}
	      	case BluetoothConnector.STATE_CONNECTION_FAILED: { // connection failed
	      		Log.append("Connection failed: '%s'", mBluetoothConnector.getConnectionErrorMessage());
	        	mSelfServiceHandler.obtainMessage(EVENT_CONNECTION_FAILED).sendToTarget();
	            break;
	      	}
	      	// A disconnect reported by the connector. The session duration is logged
	      	// before the session is closed.
	      	case BluetoothConnector.STATE_DISCONNECTED: // connection lost
				Log.append("Device [%s] is disconnected, session's duration %s", mObdSession.getAddressName(), Tools.SecondsToTime(mObdSession.getConnectionTime() / 1000));
				mObdSession.connectionClose();
	        	mSelfServiceHandler.obtainMessage(EVENT_DEVICE_DISCONNECTED).sendToTarget();
				break;
      	}					
	}

	/**
	 * Called by the DataProcessor on its connection transitions.
	 */
	@Override
	public void onDataProcessorInteraction(int interaction)  {
		switch (interaction) {
			case DataProcessor.DATA_PROC_STATE_DISCONNECTED: {
				break;
			}
			case DataProcessor.DATA_PROC_STATE_PRE_DISCONNECT: {
				// Drops queued tasks before the processor disconnects, so nothing stale runs on
				// the next connection.
				mDataProcessor.mTasksQueue.clear();
				break;
			}
			case DataProcessor.DATA_PROC_STATE_CONNECTED: {
				// The init commands are queued while the processor is paused and run only once it
				// resumes. The protocol flag is cleared first because a new link may reach a
				// different vehicle.
				mDataProcessor.pause();
				cleanProtocolFound();
				initElmModule();
				mDataProcessor.resume();
				break;
			}
		}
	}

	/**
	 * Queues, in order: a full reset (the only result checked, so a reset timeout can trigger a
	 * reconnect), the description, the version, the module voltage and a wait command. The wait
	 * command's finish posts EVENT_START_DATA_EXCHANGE unless the exchange is blocked.
	 */
	private void initElmModule() {
		new CommandTask(new CommandTask.OnCommandTaskListener() {
			@Override
			public void onExecuteCommandStart(CommandTask task) {
		   		Log.append("Reset ELM module '%s' request. Please wait...", task.getCommand().getRequest());
			}
			@Override
			public void onExecuteCommandFinish(CommandTask task) {    	        		
				if (checkExecuteResult(task.getCommand())) {
					Log.append("Module is reset. Response is: '%s'", task.getCommand().getFormattedValue());
				}
			}
		}, new AtResetAllCommand(), 5).run();
		
		new CommandTask(this, new AtDeviceDescriptionCommand(), 5).run();
		new CommandTask(this, new AtElmVersionCommand(), 5).run();
		new CommandTask(new CommandTask.OnCommandTaskListener() {
			@Override
			public void onExecuteCommandStart(CommandTask task) { }
			@Override
			public void onExecuteCommandFinish(CommandTask task) {
				Log.append("Elm327 module voltage: %sv", task.getCommand().getFormattedValue());
			}
		}, new AtModuleVoltageCommand(), 5).run();
		new CommandTask(new CommandTask.OnCommandTaskListener() {
			@Override
			public void onExecuteCommandStart(CommandTask task) { }
			@Override
			public void onExecuteCommandFinish(CommandTask task) {
	    		if (!getBlockedDataExchange()) {
	    		   	mSelfServiceHandler.obtainMessage(EVENT_START_DATA_EXCHANGE).sendToTarget();
	    		}
			}
		}, new ElmWaitCommand(1), 5).run();
	}

	/**
	 * A clean completion also resets the timeout counter. Any other state is logged and returns
	 * false.
	 */
	private boolean checkExecuteResult(ElmCommand command) {
		int resultState = command.getState();
		if (resultState == ElmCommand.STATE_COMPLETED_NO_ERROR) {
			mTimeoutReconnectCounter = 0;
			return true;
		}
		Log.append("Command execute error: %s", command.getError());
		// Only a timeout triggers the reconnect path. Other errors are only logged.
		if (resultState == ElmCommand.STATE_COMPLETED_TIME_OUT) { // timeout
			// The counter is raised here, before posting, so the handler compares the
			// already-incremented value with the limit.
			mTimeoutReconnectCounter++;
			mSelfServiceHandler.obtainMessage(EVENT_MODULE_TIME_OUT).sendToTarget();
		}
		return false;
	}

	/**
	 * Runs from startExchange on every exchange start. It queues a warm start, echo off, spaces
	 * off and the protocol setting, then resets the ECU and protocol state and queues the PID list
	 * 1 request. onExecuteCommandFinish continues the chain from there.
	 */
	private void setupElmModule() {
		Log.append("Setup Elm Module to EcuList linking...");
		new CommandTask(new CommandTask.OnCommandTaskListener() {
			@Override
			public void onExecuteCommandStart(CommandTask task) {
		   		Log.append("Warm restart ELM327: '%s'. Please wait...", task.getCommand().getRequest());
			}            	        		
			@Override
			public void onExecuteCommandFinish(CommandTask task) {
		   		Log.append("ELM327 is restarted. Response is: '%s'", task.getCommand().getFormattedValue());
			}
		}, new AtWarmStartCommand(), 5).run();

		new CommandTask(new CommandTask.OnCommandTaskListener() {
			@Override
			public void onExecuteCommandStart(CommandTask task) {
		   		Log.append("Set Echo Off: '%s'...", task.getCommand().getRequest());
			}
			@Override
			public void onExecuteCommandFinish(CommandTask task) {
		   		Log.append("Echo is Off. Response is: '%s'", task.getCommand().getFormattedValue());
			}
		}, new AtEchoOffCommand(), 5).run();
		
		new CommandTask(new CommandTask.OnCommandTaskListener() {
			@Override
			public void onExecuteCommandStart(CommandTask task) {
		   		Log.append("Set Spaces Off: '%s'...", task.getCommand().getRequest());
			}
			@Override
			public void onExecuteCommandFinish(CommandTask task) {
		   		Log.append("Spaces are Off. Response is: '%s'", task.getCommand().getFormattedValue());
			}
		}, new AtSpacesOffCommand	(), 5).run();

		new CommandTask(new CommandTask.OnCommandTaskListener() {
			@Override
			public void onExecuteCommandStart(CommandTask task) {
		   		Log.append("Set Autodetect protocol: '%s'...", task.getCommand().getRequest());
			}
			@Override
			public void onExecuteCommandFinish(CommandTask task) {
		   		Log.append("Autodetect protocol is set. Response is: '%s'", task.getCommand().getFormattedValue());
			}
		}, new AtSetProtocolCommand(), 5).run();
		
		// reset the ECU list and the protocol
		mEcuList.clearEcus();
		// Clears the protocol object, so onExecuteCommandFinish must choose one again from the
		// by-number reply of this connection.
		mObdSession.setObdProtocol(null);
		// The module voltage needs no ECU, so it is made present before any PID list is read.
		ParamCollector.get().getParameterByTag(ElmCommand.TAG_AT_MODULE_VOLTAGE).setPresent(ObdParameter.PRESENT_STATE_ON);
		ParamCollector.get().getParameterByTag(ElmCommand.TAG_AT_MODULE_VOLTAGE).checkRef();
		// The list is marked formed early with only the module voltage parameter present.
		// addObdParameters announces it again once the ECUs are known.
		pidsListIsFormed(true);
		// The reply to this request is handled in onExecuteCommandStart and onExecuteCommandFinish
		// under tag 0x00.
		connectToEcu();
	}
	
	private void connectToEcu() {
		// Tag 0x00 is the first of the PID list requests. Its completion drives the protocol
		// detection on the first pass and the per-ECU walk once headers are on.
		new CommandTask(this, new ObdBitwiseEncodedCommand(0x00, 0x08), 3).run();
	}
	
	// Marks only the module voltage parameter as present.
	private void startDebug() {
		// Every other parameter is switched OFF, and the list is announced as formed even if it
		// already was.
		ObdParameter parameters[] = ParamCollector.get().getItems();
		for (ObdParameter p : parameters) {
			if (p.getTag() == ElmCommand.TAG_AT_MODULE_VOLTAGE) {
				p.setPresent(ObdParameter.PRESENT_STATE_ON);
			} else {
				p.setPresent(ObdParameter.PRESENT_STATE_OFF);
			}
		}
		pidsListIsFormed(true);
	}
	
	// Marks the parameters supported by the found ECUs as present.
	private void addObdParameters() {
		// Counts only parameters that end up ON, for the log line at the end.
		int paramCount = 0;	// statistics		
		ObdParameter parameters[] = ParamCollector.get().getItems();
		for (ObdParameter p : parameters) {
			int pid = p.getTag();
			
			switch (pid) {
				// Pid list 1 and the module voltage are always marked present, whatever
				// the ECUs report.
				case 0:
				case ElmCommand.TAG_AT_MODULE_VOLTAGE:
					p.setPresent(ObdParameter.PRESENT_STATE_ON);
					break;
				default:
					if (!mEcuList.pidIsPresent(pid)) {
						// A pid no ECU supports is OFF, a supported one ON.
						// stopExchangeAndSetNoPresent sets UNKNOWN.
						p.setPresent(ObdParameter.PRESENT_STATE_OFF);
						// The ECU count is cleared together with the OFF state, so a PID dropped
						// since the last read shows no ECUs.
						p.setEcuCount(0);
					} else {
						p.setPresent(ObdParameter.PRESENT_STATE_ON);

						// Counts the ECUs whose masks contain this PID. For example, if two ECUs
						// report the PID, ecuCount is 2, while mEcuList.pidIsPresent only says
						// that at least one does.
						int count = 0;
						for (Ecu ecu : mEcuList.values()) {
							if (ecu.pidIsPresent(pid)) {
								count++;
							}
						}
						p.setEcuCount(count);
					}
					break;
			}
			
			// Each present parameter has its command state reset and is counted. checkRef runs for
			// every parameter, whatever its state.
			if (p.getPresent() == ObdParameter.PRESENT_STATE_ON) {
				p.getElmCommand().resetState();
				paramCount++;
			}
			p.checkRef();
		}

		// statistics
		mObdSession.setPidCount(mEcuList.getPidCount());

		// Posts EVENT_PIDS_LIST_IS_FORMED again even though setupElmModule already formed the
		// list, so listeners can pick up the full set.
		pidsListIsFormed(true);

		for (Ecu e : mEcuList.values()) {
			Log.append("Found Ecu: 0x%X [%d pids]", e.getEcuNumber(), e.getPidCount());
		}

		// statistics
		Log.append("Total pids: %d pids", mEcuList.getPidCount());
		
		Log.append("Added %d parameters to the list", paramCount);
	}
	
	public boolean exchangeIsRunning() {
		return mExchangeIsRunning;
	}
	
	// Starts the data exchange when the device is connected.
	public boolean startExchange() {
		// Exchange starts only while the connector is connected. When exchange is already running it
		// returns true without repeating the setup.
		if (mBluetoothConnector.getState() != BluetoothConnector.STATE_CONNECTED) {
			return false;
		}		
		// A second call while running returns without repeating the setup.
		if (mExchangeIsRunning) {
			return true;
		}

		// The flag is set before setupElmModule, and listeners hear EVENT_DATA_EXCHANGE_STARTED
		// before any setup command is queued.
		mExchangeIsRunning = true;
		notifyEvent(EVENT_DATA_EXCHANGE_STARTED);
		mObdSession.setExchangeFlag(true);
		// The queue is emptied and every parameter is stopped, so the setup commands run ahead of
		// any parameter polling left from before.
		mDataProcessor.mTasksQueue.clear();
		
		{
			ObdParameter parameters[] = ParamCollector.get().getItems();
			for (ObdParameter p : parameters) {
				p.stopExecution();
			}
		}
		
		setupElmModule();
		// Resume is needed because stopExchange pauses the processor, and a new start may follow
		// one.
		mDataProcessor.resume();
		
		return true;
	}

	public void stopExchange() {
		// Parameters keep their presence state here. Only stopExchangeAndSetNoPresent resets it.
		if (!mExchangeIsRunning) {
			return;
		}
		mExchangeIsRunning = false;
		notifyEvent(EVENT_DATA_EXCHANGE_STOPPED);
		mObdSession.setExchangeFlag(false);
		Log.append("Stop data acquisition");
		mDataProcessor.pause();

		ObdParameter parameters[] = ParamCollector.get().getItems();
		for (ObdParameter p : parameters) {
			p.stopExecution();
		}
	}
	
	public void stopExchangeAndSetNoPresent() {
		// Runs its cleanup even when no exchange is running and sends no
		// EVENT_DATA_EXCHANGE_STOPPED. It also marks every parameter UNKNOWN with zero ECUs, ready
		// for the next ECU read.
		if (mExchangeIsRunning) {
			mExchangeIsRunning = false;
			mObdSession.setExchangeFlag(false);
			Log.append("Stop data acquisition");
		}
		mDataProcessor.pause();

		ObdParameter parameters[] = ParamCollector.get().getItems();
		for (ObdParameter p : parameters) {
			p.stopExecution();
			p.setPresent(ObdParameter.PRESENT_STATE_UNKNOWN);
			p.setEcuCount(0);
		}
	}
	
	// connection BEGIN
	public void connect(BluetoothDevice device) throws  Exception {
        // The entry point for a user-chosen device. It reloads the auto-reconnect preference,
        // opens a new reconnect window starting now and zeroes both counters before the first
        // attempt.
        mInternalReconnectFlag = QueryPreferences.getAutoReconnectFlag(getApplicationContext());
		mConnectionLostMills = System.currentTimeMillis();

		mTimeoutReconnectCounter = 0;
		mConnectionFailedCounter = 0;

		mBluetoothDevice = device;
		connect();
	}

	private void connect() throws Exception {
		// If the connector throws here, the session is not opened and the exception reaches the
		// caller. The outcome of the attempt itself arrives through
		// onBluetoothConnectorInteraction.
		mBluetoothConnector.connect(mBluetoothDevice);
		mObdSession.connectionOpen();
		mObdSession.setDeviceName(mBluetoothConnector.getDeviceName());
		mObdSession.setAddressName(mBluetoothConnector.getDeviceAddress());
	}
	
	public void disconnect() {
		// The flag is cleared before tearing down, so the resulting disconnect or loss event does
		// not start a reconnect.
		if (mInternalReconnectFlag) {
			Log.append("Connection is cancelled");
		}
		mInternalReconnectFlag = false;
		internalDisconnect();
	}
	
	private void internalDisconnect() {
		// Keeps mInternalReconnectFlag as it is, which lets the timeout and loss paths reconnect
		// after it.
		mBluetoothConnector.disconnect();
		mDataProcessor.unbindSocket();		
	}
	
	public String getBluetoothDeviceName() {
		// Returns an empty string before any device has been chosen.
		return mBluetoothDevice != null ? mBluetoothDevice.getName() : "";
	}
	public String getBluetoothDeviceAddress() {
		return mBluetoothDevice != null ? mBluetoothDevice.getAddress() : "";
	}		
	
	// connection END
	
	private void addPidSetToEcuList(int ecuNumber, int num, int pids) {
		// num is the PID list index: 0 for tag 0x00 up to 6 for tag 0xC0.
		mEcuList.addPidsBitwiseMaskToEcu(ecuNumber, num, pids);
	}
	
	public void onCommandDataUpdateListenerStart(ElmCommand command) {
		// A headers-mode PID list 1 read rebuilds the ECU set from scratch, so masks from an
		// earlier pass do not accumulate.
		if (command.getCommandTag() == 0) {
			switch (command.getTask().getSpecification())	{
				case COMMAND_SPEC_ORDINARY:
					break;
				case COMMAND_SPEC_PIDS_LIST1_WITHOUT_HEADERS:
					break;
				case COMMAND_SPEC_PIDS_LIST1_WITH_HEADERS:
					mEcuList.clearEcus();	
					break;
			}
		}
	}
	
	/**
	 * Receives each decoded reply value while the command is attached. Failed replies are skipped
	 * per case through the getState() check.
	 */
	public void onCommandDataUpdateListener(ElmCommand command, int value) {
		switch (command.getCommandTag()) {
			case 0x00:
				switch (command.getTask().getSpecification())	{
					case COMMAND_SPEC_ORDINARY:
						break;
					case COMMAND_SPEC_PIDS_LIST1_WITHOUT_HEADERS:
						Log.append2("Read COMMAND_SPEC_PIDS_LIST1_WITHOUT_HEADERS");
						if (command.getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
							// Without headers, the reply cannot be split by ECU, so the mask goes
							// straight to the list.
							mEcuList.addPidsBitwiseMaskToList(0, command.getValue());
						}
						break;
					case COMMAND_SPEC_PIDS_LIST1_WITH_HEADERS:
						Log.append2("Read COMMAND_SPEC_PIDS_LIST1_WITH_HEADERS");
						if (command.getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
						    // In headers mode the ECU number comes from the ObdCommand, so each
						    // responding ECU gets its own mask.
						    int ecuNumber = ((ObdCommand)command).getEcuNumber();
							int bitwiseMask = command.getValue();
							addPidSetToEcuList(ecuNumber, 0, bitwiseMask);
							Log.append2("Pid list 1 added: ecuNumber: %X bitwise mask: 0x%8X", ecuNumber, bitwiseMask);
						}
						break;
				}
				break;
				
			// Tags 0x20 to 0xC0 map to list indexes tag / 0x20. For example, 0x60 / 0x20 = 3, and
			// 0xC0 gives 6.
			case 0x20:
				Log.append2("Read COMMAND_SPEC_PIDS_LIST2_WITH_HEADERS");
				if (command.getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
				    int ecuNumber = ((ObdCommand)command).getEcuNumber();
					int bitwiseMask = command.getValue();
					addPidSetToEcuList(ecuNumber, 1, bitwiseMask);
					Log.append2("Pid list 2 added: ecuNumber: %X bitwise mask: 0x%8X", ecuNumber, bitwiseMask);
				}						
				break;
			case 0x40:
				Log.append2("Read COMMAND_SPEC_PIDS_LIST3_WITH_HEADERS");
				if (command.getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
				    int ecuNumber = ((ObdCommand)command).getEcuNumber();
					int bitwiseMask = command.getValue();
					addPidSetToEcuList(ecuNumber, 2, bitwiseMask);
					Log.append2("Pid list 3 added: ecuNumber: %X bitwise mask: 0x%8X", ecuNumber, bitwiseMask);
				}
				break;
			case 0x60:
				Log.append2("Read COMMAND_SPEC_PIDS_LIST4_WITH_HEADERS");
				if (command.getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
				    int ecuNumber = ((ObdCommand)command).getEcuNumber();
					int bitwiseMask = command.getValue();
					addPidSetToEcuList(ecuNumber, 3, bitwiseMask);
					Log.append2("Pid list 4 added: ecuNumber: %X bitwise mask: 0x%8X", ecuNumber, bitwiseMask);
				}
				break;
			case 0x80:
				Log.append2("Read COMMAND_SPEC_PIDS_LIST5_WITH_HEADERS");
				if (command.getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
				    int ecuNumber = ((ObdCommand)command).getEcuNumber();
					int bitwiseMask = command.getValue();
					addPidSetToEcuList(ecuNumber, 4, bitwiseMask);
					Log.append2("Pid list 5 added: ecuNumber: %X bitwise mask: 0x%8X", ecuNumber, bitwiseMask);
				}						
				break;
			case 0xA0:
				Log.append2("Read COMMAND_SPEC_PIDS_LIST6_WITH_HEADERS");
				if (command.getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
				    int ecuNumber = ((ObdCommand)command).getEcuNumber();
					int bitwiseMask = command.getValue();
					addPidSetToEcuList(ecuNumber, 5, bitwiseMask);
					Log.append2("Pid list 6 added: ecuNumber: %X bitwise mask: 0x%8X", ecuNumber, bitwiseMask);
				}
				break;
			case 0xC0:
				Log.append2("Read COMMAND_SPEC_PIDS_LIST7_WITH_HEADERS");
				if (command.getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
				    int ecuNumber = ((ObdCommand)command).getEcuNumber();
					int bitwiseMask = command.getValue();
					addPidSetToEcuList(ecuNumber, 6, bitwiseMask);
					Log.append2("Pid list 7 added: ecuNumber: %X bitwise mask: 0x%8X", ecuNumber, bitwiseMask);
				}
				break;
		}
	}
	
	/**
	 * Only the headers-mode PID list 1 read has a finish step, and it just logs.
	 */
	public void onCommandDataUpdateListenerFinish(ElmCommand command) {
		switch (command.getCommandTag()) {
			case 0x00:
				switch (command.getTask().getSpecification())	{
					case COMMAND_SPEC_ORDINARY:
						break;
					case COMMAND_SPEC_PIDS_LIST1_WITHOUT_HEADERS:
						break;
					case COMMAND_SPEC_PIDS_LIST1_WITH_HEADERS:
						Log.append("All Ecus defined");
						break;
				}
				break;
		}
	}
	
	/**
	 * Returns the ObdBinder, through which bound clients in this package reach the service
	 * instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The intent, which
	 * may then be null, is not read.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

    @Override
	public void onCreate() {
    	Log.append("Service started");
  		raiseNotification();
		// The receiver is registered before the adapter check, so it exists even on devices
		// without Bluetooth, matching the unconditional unregister in onDestroy.
		registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		// Device does not support Bluetooth
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			// Without an adapter, the connector and processor are not attached and no preferences
			// are applied.
			return;
		}
		checkBluetoothState();

		// The connector and processor are attached after the first checkBluetoothState, and the
		// processor gets its handler only after it has been attached.
		mBluetoothConnector.attach(this);	
		mDataProcessor.onAttach(this);
		mDataProcessor.setHandler(mDataProcessorHandler);
	
		updateByLineNumberOptimizationPreference();
		
		String distanceUnit = QueryPreferences.getDistanceUnit(getApplicationContext());
		// Units are passed as 0 or 1. Distance and speed compare against string resources, and
		// temperature unit 1 is chosen only when the stored value equals "2".
		if (distanceUnit.equals(getString(R.string.distance_mils_value))) {
			updateDistanceUnitPreference(1);
		} else {
			updateDistanceUnitPreference(0);
		}

		String speedUnit = QueryPreferences.getSpeedUnit(getApplicationContext());
		if (speedUnit.equals(getString(R.string.speed_mph_value))) {
			updateSpeedUnitPreference(1);
		} else {
			updateSpeedUnitPreference(0);
		}
		
		String temperatureUnit = QueryPreferences.getTemperatureUnit(getApplicationContext());
		if (temperatureUnit.equals("2")) {
			updateTemperatureUnitPreference(1);
		} else {
			updateTemperatureUnitPreference(0);
		}
		
		// Both reconnect settings come from preferences here. connect(device) reads the
		// auto-reconnect flag again on every user connect.
		setReconnectDuration(QueryPreferences.getReconnectDuration(getApplicationContext()));
        setAutoReconnectFlag(QueryPreferences.getAutoReconnectFlag(getApplicationContext()));
	}
	
	@Override
	public void onDestroy() {
		// Tear-down order: stop the exchange and disconnect while the connector is still attached,
		// then detach it, null it and detach the processor.
		lowerNotification();
		
		stopExchange();
		internalDisconnect();
		
		unregisterReceiver(mBluetoothStateReceiver);
		mBluetoothConnector.detach();
		mBluetoothConnector = null;
		mDataProcessor.onDetach();
		// The static listener would keep this service and its processor taking tasks.
		CommandTask.setExecuteListener(null);
		
		// Clears the listener's reference to the processor so the listener does not keep using
		// this service's DataProcessor.
		if (mRawDataListener != null) {
			mRawDataListener.setTerminalKeyListener(null);
		}
		Log.append("Service stopped");
	}
	
	// Shows the notification of the running service.
	private void raiseNotification() {
		// On O and later, the channel is created only once, when it does not exist yet. The
		// pending intent opens MainActivity with its parent back stack.
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (nm.getNotificationChannel(CHANNEL_WHATEVER) == null)) {
		    nm.createNotificationChannel (new NotificationChannel(
		                               CHANNEL_WHATEVER,
		                               "Whatever", NotificationManager.IMPORTANCE_DEFAULT));
		}

		Intent intent = new Intent(this, MainActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(intent);
		// FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with request code
		// 0.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT );        
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_WHATEVER)
                .setSmallIcon(R.drawable.ic_car)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Service started")
                .setContentIntent(contentIntent)
                .build();
		// From O on, the service runs in the foreground under id 1. Earlier versions only post a
		// plain notification under NOTIFICATION_ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(1, notification);
			return;
		}

		nm.notify(NOTIFICATION_ID, notification);
	}
	private void lowerNotification() {
		// Mirrors raiseNotification: stopForeground(true) also removes the notification, and
		// earlier versions cancel NOTIFICATION_ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		} else {
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(NOTIFICATION_ID);
		}
	}	
	
	private void checkBluetoothState() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Adapter states outside these four leave mState unchanged.
		switch (btAdapter.getState()) {
		case BluetoothAdapter.STATE_OFF: 		setState(STATE_BLUETOOTH_DISABLED);		break;
		case BluetoothAdapter.STATE_ON:  		setState(STATE_BLUETOOTH_ENABLED);		break;
		case BluetoothAdapter.STATE_TURNING_OFF:setState(STATE_BLUETOOTH_TURNING_OFF);	break;
		case BluetoothAdapter.STATE_TURNING_ON: setState(STATE_BLUETOOTH_TURNING_ON);	break;
		}
	}

	
	private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, which matches no case, so the state stays as it is.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
				case BluetoothAdapter.STATE_ON:  {
					setState(STATE_BLUETOOTH_ENABLED);
					Log.append("Bluetooth is enabled");
					break;
				}
				case BluetoothAdapter.STATE_OFF: {
					setState(STATE_BLUETOOTH_DISABLED);
					Log.append("Bluetooth is disabled");
					break;
				}
				case BluetoothAdapter.STATE_TURNING_ON: {
					setState(STATE_BLUETOOTH_TURNING_ON);
					Log.append("Bluetooth turning on. Please wait...");
					break;
				}
				case BluetoothAdapter.STATE_TURNING_OFF: {
					setState(STATE_BLUETOOTH_TURNING_OFF);
					Log.append("Bluetooth turning off. Please wait...");
					break;
				}
			}
		}
	};
	
	
	
    private final IBinder binder = new ObdBinder();
	/**
	 * getObd is package-private, so only classes in this package can reach the service through the
	 * binder.
	 */
	public class ObdBinder extends Binder {
		ObdService getObd() {
            // Return this instance of ObdService so clients can call public methods
            return ObdService.this;
        }
	}
	
	
	public boolean connectToDefaultDevice() throws Exception, OBDCCConnectException  { 
    	// Returns false when the stored value does not parse into a tag or its address is not a
    	// valid Bluetooth address. The address check also keeps getRemoteDevice from being called
    	// with a malformed address, which it rejects with an exception.
    	String address = QueryPreferences.getDefaultBluetoothDevice( getApplicationContext() );
		BluetoothDeviceTag tag = BluetoothDeviceTag.newInstance( address );
		if ((tag == null) || !BluetoothAdapter.checkBluetoothAddress(tag.getAddress())) {
			return false;
		}
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice( tag.getAddress() );
		if (btDevice == null ) {
			return false;
		}
		// Goes through connect(device), so the auto-reconnect preference and counters are reset as
		// for a user connect.
		connect( btDevice );
		return true;
	}

	@Override
	public void onExecuteCommandStart(CommandTask task) {
		// Called as each command starts. PID list requests attach this service as their
		// data-update listener, so reply values reach onCommandDataUpdateListener.
		// onExecuteCommandFinish detaches them again.
		ElmCommand command = task.getCommand();
		String request = command.getRequest();
		switch (command.getCommandTag()) {
			case 0x00:
				// The same tag 0x00 request is sent twice per exchange. The first pass runs before
				// headers are on and only links the list, and the second runs after AT headers on
				// and is read per ECU.
				if (ElmCommand.isHeadersModeOn()) {
					command.getTask().setSpecification(COMMAND_SPEC_PIDS_LIST1_WITH_HEADERS);
				} else {
					Log.append("Linking to EcuList. Please wait...");
					command.getTask().setSpecification(COMMAND_SPEC_PIDS_LIST1_WITHOUT_HEADERS);
				}
				command.attach(this);
				break;
			case 0x20:
			case 0x40:
			case 0x60:
			case 0x80:
			case 0xA0:
			case 0xC0:
				command.attach(this);
				break;
			case ElmCommand.TAG_AT_MODULE_VERSION:
				Log.append("Read ELM327 version: '%s' ...", request);
				break;
			case ElmCommand.TAG_AT_MODULE_DESCRIPTION:
				Log.append("Read ELM327 description: '%s'...", request);
				break;
			case ElmCommand.TAG_AT_HEADERS_ON:
				Log.append("Set Headers On: '%s'", request);
				break;
		}
	}

	@Override
	public void onExecuteCommandFinish(CommandTask task) {
		// Any command finishing with a protocol loss clears the protocol flag. The protocol string
		// is emptied only when the flag actually changes.
		if (task.getCommand().getState() == ElmCommand.STATE_COMPLETED_PROTOCOL_LOSS && setProtocolFound(false)) {
			mObdSession.setProtocol("");
		}
		String formattedValue = task.getCommand().getFormattedValue();
		switch (task.getCommand().getCommandTag()) {
			case 0x00:
				task.getCommand().detach();
				if (task.getCommand().getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
					// Clearing EF_REPEAT leaves the task qualifying for the processor queue only
					// through EF_FORCE_ONCE.
					task.setExecutionFlags(task.getExecutionFlags() & ~CommandTask.EF_REPEAT);
					// First pass: the protocol is described by text and by number. The by-number
					// reply decides whether headers are turned on and the second pass runs.
					if (!ElmCommand.isHeadersModeOn()) {
						Log.append2("EcuList is linked");
						new CommandTask(this, new AtDescribeCurProtocolCommand(), 5).run();
						new CommandTask(this, new AtDescribeCurProtocolByNumberCommand(), 5).run();
					} else {
						Log.append2("Pid list 1 was been read");
						// The chain moves to the next list only if some ECU reports the PID that
						// announces it. For example, 0x20 present means list 2 is requested;
						// otherwise the parameters are marked now.
						if (mEcuList.pidIsPresent(0x20)) {
							Log.append2("Pid list 2 was queued");
							new CommandTask(this, new ObdBitwiseEncodedCommand(0x20, 0x08), 5).run();
						} else {
							addObdParameters();
						}
					}
				}
				break;
			case 0x20: {
				task.getCommand().detach();
				int resultState = task.getCommand().getState();
				Log.append2("Pid list 2 was been read");
				// A failed list read ends the chain here without calling addObdParameters, so the
				// list stays as setupElmModule formed it.
				if (resultState == ElmCommand.STATE_COMPLETED_NO_ERROR) {
					if (mEcuList.pidIsPresent(0x40)) {
						Log.append2("Pid list 3 was queued");
						new CommandTask(this, new ObdBitwiseEncodedCommand(0x40, 0x08), 5).run();
					} else {
						addObdParameters();
					}
				}
				break;
			}
			case 0x40: {
				task.getCommand().detach();
				int resultState = task.getCommand().getState();
				Log.append2("Pid list 3 was been read");
				if (resultState == ElmCommand.STATE_COMPLETED_NO_ERROR) {
					if (mEcuList.pidIsPresent(0x60)) {
						Log.append2("Pid list 4 was queued");
						new CommandTask(this, new ObdBitwiseEncodedCommand(0x60, 0x08), 5).run();
					} else {
						addObdParameters();
					}
				}
				break;
			}
			case 0x60:
				task.getCommand().detach();
				if (task.getCommand().getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
					if (mEcuList.pidIsPresent(0x80)) {
						new CommandTask(this, new ObdBitwiseEncodedCommand(0x80, 0x08), 5).run();
					} else {
						addObdParameters();
					}
				}
				break;
			case 0x80:
				task.getCommand().detach();
				if (task.getCommand().getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
					if (mEcuList.pidIsPresent(0xA0)) {
						new CommandTask(this, new ObdBitwiseEncodedCommand(0xA0, 0x08), 5).run();
					} else {
						addObdParameters();
					}
				}
				break;
			case 0xA0:
				task.getCommand().detach();
				if (task.getCommand().getState() == ElmCommand.STATE_COMPLETED_NO_ERROR) {
					if (mEcuList.pidIsPresent(0xC0)) {
						new CommandTask(this, new ObdBitwiseEncodedCommand(0xC0, 0x08), 5).run();
					} else {
						addObdParameters();
					}
				}
				break;
			// 0xC0 is the last list read, so its completion always marks the parameters, whatever
			// its state.
			case 0xC0:
				task.getCommand().detach();
				addObdParameters();
				break;
			case ElmCommand.TAG_AT_DESCRIBE_CURRENT_PROTOCOL:
				// Marks the protocol as found, which posts EVENT_VEHICLE_PROTOCOL_FOUND once per
				// change.
				mObdSession.setProtocol(task.getCommand().getFormattedValue());
				setProtocolFound(true);
				Log.append("Detected protocol: '%s'", task.getCommand().getFormattedValue());
				break;
			case ElmCommand.TAG_AT_DESCRIBE_CURRENT_PROTOCOL_BY_NUMBER:
				mObdSession.setProtocol(task.getCommand().getValue());
				Log.append("Found protocol: %d", mObdSession.getProtocolNo());
				// Only three protocol numbers get their own protocol object. Every other number
				// falls back to ObdProtocol0.
				switch (mObdSession.getProtocolNo()) {
					case DataProcessor.PROTOCOL_ISO_14230_4_KWP:
						mObdSession.setObdProtocol(new ObdProtocol4());
						break;
					case DataProcessor.PROTOCOL_ISO_14230_4_KWP_FAST:
						mObdSession.setObdProtocol(new ObdProtocol5());
						break;
					case DataProcessor.PROTOCOL_ISO_15765_4_CAN:
						mObdSession.setObdProtocol(new ObdProtocol6());
						break;
					default:
						mObdSession.setObdProtocol(new ObdProtocol0());
						break;
				}
				// When the chosen protocol reports number 0, no headers command is sent, and the
				// chain ends with only the module voltage present.
				if (mObdSession.getObdProtocol().getNo() != 0) {
					Log.append("Protocol %d detected. Headers turning on", mObdSession.getProtocolNo());
					new CommandTask(this, new AtHeadersOnCommand(), 5).run();
				} else {
					Log.append("Protocol undetected. Sorry");
				}
				break;
			case ElmCommand.TAG_AT_MODULE_VERSION:
				Log.append("Elm327 version is: '%s'", formattedValue);
				mObdSession.setElmVersion(formattedValue);
				mSelfServiceHandler.obtainMessage(EVENT_MODULE_VERSION_UPDATED).sendToTarget();
				break;
			case ElmCommand.TAG_AT_MODULE_DESCRIPTION:
				Log.append("Elm327 description is: '%s'", formattedValue);
				mObdSession.setModuleDescription(formattedValue);
				mSelfServiceHandler.obtainMessage(EVENT_MODULE_DESCRIPTION_UPDATED).sendToTarget();
				break;
			case ElmCommand.TAG_AT_MODULE_VOLTAGE:
				mObdSession.setModuleVoltage(task.getCommand().getFormattedValue());
				mSelfServiceHandler.obtainMessage(EVENT_MODULE_VOLTAGE_UPDATED).sendToTarget();
				break;
			case ElmCommand.TAG_AT_MODULE_IDENTIFIER:
				Log.append("Elm327 identifier is: '%s'", formattedValue);
				mObdSession.setModuleIdentifier(formattedValue);
				mSelfServiceHandler.obtainMessage(EVENT_MODULE_IDENTIFIER_UPDATED).sendToTarget();
				break;
			case ElmCommand.TAG_AT_HEADERS_ON:
				Log.append("Headers are On. Response is: '%s'", task.getCommand().getFormattedValue());
				// Sends the 0x00 request again. With headers mode now on, onExecuteCommandStart
				// marks it WITH_HEADERS and the replies are stored per ECU.
				new CommandTask(this, new ObdBitwiseEncodedCommand(0x00, 0x08), 5).run();
				break;
			default:
				break;
		}
	}

	/**
	 * Receives raw processor output from mDataProcessorHandler. setTerminalKeyListener hands it
	 * the DataProcessor when the listener is attached and null on destroy.
	 */
	public interface OnObdServiceRawDataListener {
		void setTerminalKeyListener(DataProcessor keyListener);
		void onObdServiceMessage(char data);
		void onObdServiceMessage(String data);
	}

	/**
	 * Receives the EVENT_* codes from notifyEvent.
	 */
	public interface OnObdServiceStateChangeListener {
		 void onObdServiceEvent(int event);
	}
	
	public void setBuffered(boolean buffered) {
		mDataProcessor.setBuffered(buffered);
	}

	public void updateByLineNumberOptimizationPreference() {
		// Copies the preference into the shared session on each call, so a change applies without
		// reconnecting.
		boolean optimizationByNumberOfLines = QueryPreferences.getByLineNumberOptimization(getApplicationContext());
		mObdSession.setOptimizationByNumberOfLines(optimizationByNumberOfLines);
	}

	public void updateDistanceUnitPreference(int unitType) {
		// The unit singleton is updated first, so each parameter's onEnglishUnitChanged sees the
		// new unit.
		UnitsOfMeasurement.getInstance().setDistanceUnit(unitType);
		ObdParameter parameters[] = ParamCollector.get().getItems();
		for (ObdParameter p : parameters) {
			p.onEnglishUnitChanged();
		}
	}
	public void updateSpeedUnitPreference(int unitType) {
		UnitsOfMeasurement.getInstance().setSpeedUnit(unitType);
		ObdParameter parameters[] = ParamCollector.get().getItems();
		for (ObdParameter p : parameters) {
			p.onEnglishUnitChanged();
		}
	}

	public void updateTemperatureUnitPreference(int unitType) {
		UnitsOfMeasurement.getInstance().setTemperatureUnit(unitType);
		ObdParameter parameters[] = ParamCollector.get().getItems();
		for (ObdParameter p : parameters) {
			p.onEnglishUnitChanged();
		}
	}
	
	public void attachRawDataListener(OnObdServiceRawDataListener listener) {
		// Replaces any earlier listener, and null detaches it. The previous listener's terminal
		// key listener is not cleared here.
		mRawDataListener = listener;
		if (mRawDataListener != null) {
			mRawDataListener.setTerminalKeyListener(mDataProcessor);
		}
	}
}
