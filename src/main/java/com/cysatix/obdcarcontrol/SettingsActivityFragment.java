/*
 * Lets the user edit the app's preferences and forwards relevant changes to the running
 * ObdService. The fragment binds to the service in onCreate and unbinds in onDestroy. It listens
 * for shared preference changes only while resumed. Each change to a watched key is turned into a
 * call on the service, so the service picks up new settings without restarting.
 */
package com.cysatix.obdcarcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsActivityFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set only while the service is bound; null before the connection completes and after a
	 * disconnect.
	 */
	ObdService mObdService;
	DefaultDevicePreference mDefaultDevicePreference;

	/**
	 * The binder is cast to ObdService.ObdBinder, so this connection works only with the binder
	 * type ObdService returns.
	 */
	private ServiceConnection mObdServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ObdService.ObdBinder binder = (ObdService.ObdBinder) service;
			mObdService = binder.getObd();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mObdService = null;
		}
	};

	public SettingsActivityFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getActivity(), ObdService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; this binding is released in
		// onDestroy.
		getActivity().bindService(intent, mObdServiceConnection,
				Context.BIND_AUTO_CREATE);
		// parse our root preference XML and load it into the Preference previously
		// declared
		addPreferencesFromResource(R.xml.preferences);
		// The resource lookup must come after addPreferencesFromResource, or findPreference
		// returns nothing to cast.
		mDefaultDevicePreference = (DefaultDevicePreference)
				findPreference(getString(R.string.default_bluetooth_device_preference));
	}
	
	@Override
	public void onDestroy() {
		getActivity().unbindService(mObdServiceConnection);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Registration is paired with onPause, so changes made while the fragment is hidden are
		// not forwarded.
		super.onResume();
		// register listener to handle changes
		PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext())
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// unregister listener
		PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * A change that arrives before the service is bound is not forwarded to it; the service reads
	 * the stored value by its own means.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// handle changes to shared preferences here
		if (key.equals(getString(R.string.enable_line_count_optimization_preference))) {
			if (mObdService != null) {
				mObdService.updateByLineNumberOptimizationPreference();
			}
		}
		if (key.equals(getString(R.string.distance_unit_preference))) {
			if (mObdService != null) {
				// The unit becomes a flag: the miles value maps to 1 and any other stored value,
				// including a default, maps to 0.
				if (QueryPreferences.getDistanceUnit(getActivity()).equals(
						getString(R.string.distance_mils_value))) {
					mObdService.updateDistanceUnitPreference(1);
				} else {
					mObdService.updateDistanceUnitPreference(0);
				}
			}
		}
		if (key.equals(getString(R.string.speed_unit_preference))) {
			if (mObdService != null) {
				if (QueryPreferences.getSpeedUnit(getActivity()).equals(
						getString(R.string.speed_mph_value))) {
					mObdService.updateSpeedUnitPreference(1);
				} else {
					mObdService.updateSpeedUnitPreference(0);
				}
			}
		}
		if (key.equals(getString(R.string.temperature_unit_preference))) {
			if (mObdService != null) {
				// The temperature setting maps to 1 only when the stored string equals "2"; every
				// other value maps to 0.
				if (QueryPreferences.getTemperatureUnit(getActivity()).equals(
						"2")) {
					mObdService.updateTemperatureUnitPreference(1);
				} else {
					mObdService.updateTemperatureUnitPreference(0);
				}
			}
		}
		if (key.equals(getString(R.string.reconnect_duration_pref_key))) {
			if (mObdService != null) {
				// The value is read back through QueryPreferences rather than from the
				// sharedPreferences argument.
				int value = QueryPreferences.getReconnectDuration(getActivity());
				mObdService.setReconnectDuration(value);
			}
		}
		if (key.equals(getString(R.string.auto_connect_on_lost_connect_pref_key))) {
			if (mObdService != null) {
				boolean value = QueryPreferences.getAutoReconnectFlag(getActivity());
				mObdService.setAutoReconnectFlag(value);
			}
		}
	}

	/**
	 * The default device preference has no activity of its own, so results of activities it
	 * started are routed to it from here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mDefaultDevicePreference.onActivityResult(requestCode, resultCode,
				data);
	}
}
