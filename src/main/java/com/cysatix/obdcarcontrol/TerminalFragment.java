/*
 * Shows the OBD service's raw data exchange in a terminal view and keeps the on-screen controls
 * clear of the soft keyboard. The fragment binds to ObdService when attached, registers itself as
 * the raw data listener and turns blocked data exchange on. After that, each raw message only
 * triggers a redraw and a refresh of the line count taken from the DataProcessor's display buffer.
 * The DataProcessor may arrive through setTerminalKeyListener before the view exists, so
 * onCreateView applies it again. The buffered and autoscroll checkboxes write shared preferences,
 * and the preference listener pushes those values into the view and the service.
 */
package com.cysatix.obdcarcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.terminal.AttributesHelper;
import com.cysatix.obdcarcontrol.terminal.TerminalView;

public class TerminalFragment extends
		Fragment implements
		TerminalView.OnVisibleSizeChangedListener,
		ObdService.OnObdServiceRawDataListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String BUNDLE_APPEND_HEIGHT = "BUNDLE_APPEND_HEIGHT";
	private static final String BUNDLE_TERMINAL_KEYBOARD_IS_SHOWN =
			"BUNDLE_TERMINAL_KEYBOARD_IS_SHOWN";
	private static final String BUNDLE_TERMINAL_TOP_ROW =
			"BUNDLE_TERMINAL_TOP_ROW";

	FloatingActionButton kbdHideFab;
	FloatingActionButton kbdShowFab;

	/**
	 * Computed in customizeFabs from the visible area and restored from the saved state bundle;
	 * onResume uses it to reopen or close the keyboard.
	 */
	boolean mSoftKeyboardIsShown = false;
	int mActionBarHeight;

	/**
	 * Extra height added to the shift of the buttons and tools panel when the keyboard is shown.
	 */
	private int mAppendHeight;
	private TerminalView mTerminalView;
	/**
	 * Copied from the view in onDetach and reapplied in onCreateView, so a new view keeps the
	 * scroll row of the old one.
	 */
	float mTopRowOffset = 0.0f;
	ObdService mObdService = null;

	private CheckBox mBufferedCheckBox;
	private CheckBox mAutoscrollCheckBox;
	private DataProcessor mDataProcessor;
	private View mTerminalToolsPanel;
	private TextView mLineCount;

	/**
	 * Fragment factory
	 *
	 * @param appendHeight Additional screen height to shift visible screen
	 */
	public static TerminalFragment newInstance(int appendHeight) {
		// The append height travels in the arguments bundle, so it is still present when the
		// framework re-creates the fragment.
		TerminalFragment fragment = new TerminalFragment();
		Bundle args = new Bundle();
		args.putInt(BUNDLE_APPEND_HEIGHT, appendHeight);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar height is added to the terminal height in customizeFabs to estimate the
		// full height before the keyboard covers part of it.
		mActionBarHeight = AttributesHelper.getDimensionPixelSize(getContext(),
				R.attr.actionBarSize);
		mAppendHeight = getArguments().getInt(BUNDLE_APPEND_HEIGHT);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terminal_view,
				container, false);

		mTerminalView = (TerminalView) view.findViewById(R.id.TermView);
		mTerminalView.setTextPxSize(
				getContext().getResources().getDimensionPixelSize(
						R.dimen.terminal_view_font_size));
		mTerminalView.setOnVisibleSizeChangedListener(this);
		mTerminalView.setTopViewRow(mTopRowOffset);
		// The processor may have been set before this view existed; without this call the new view
		// would have no text buffer or key listener.
		if (mDataProcessor != null) {
			initTerminalData(mDataProcessor);
		}
		if (savedInstanceState != null) {
			mSoftKeyboardIsShown = savedInstanceState.getBoolean(
					BUNDLE_TERMINAL_KEYBOARD_IS_SHOWN, false);
		}
		kbdShowFab =
				(FloatingActionButton) view.findViewById(R.id.fab_kbd_show);
		kbdShowFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTerminalView.showVirtualKeyboard();
			}
		} );
		kbdHideFab =
				(FloatingActionButton) view.findViewById(R.id.fab_kbd_hide);
		kbdHideFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTerminalView.hideVirtualKeyboard();
			}
		} );
		mBufferedCheckBox = (CheckBox) view.findViewById(R.id.check_box_buffered);
		mBufferedCheckBox.setOnClickListener(mCheckBoxesListener);
		mAutoscrollCheckBox = (CheckBox) view.findViewById(R.id.check_box_autoscroll);
		mAutoscrollCheckBox.setOnClickListener(mCheckBoxesListener);
		final boolean terminalBuffered =
				QueryPreferences.getTerminalBuffered(getContext());
		mBufferedCheckBox.setChecked(terminalBuffered);
		// This runs before the service may be bound, so the service side of buffering is set again
		// in onServiceConnected.
		setTerminalBuffered(terminalBuffered);
		final boolean terminalAutoscroll =
				QueryPreferences.getTerminalAutoscroll(getContext());
		mAutoscrollCheckBox.setChecked(terminalAutoscroll);

		mTerminalToolsPanel = view.findViewById(R.id.panel_terminal_tools);
		mLineCount = (TextView) view.findViewById(R.id.line_count);

		return view;
	}

	/**
	 * The listener only stores the new state; the view and service change later through
	 * onSharedPreferenceChanged, which runs only while the fragment is resumed.
	 */
	private final View.OnClickListener mCheckBoxesListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CheckBox checkBox = (CheckBox) v;
			final boolean isChecked = checkBox.isChecked();
			switch (v.getId()) {
				case R.id.check_box_autoscroll:
					QueryPreferences.setTerminalAutoscroll(getContext(),
							isChecked);
					break;
				case R.id.check_box_buffered:
					QueryPreferences.setTerminalBuffered(getContext(),
							isChecked);
					break;
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The flag is read before the keyboard is hidden.
		if (mSoftKeyboardIsShown) {
			mTerminalView.hideVirtualKeyboard();
		}
		mTerminalView.onPause();
		PreferenceManager
				.getDefaultSharedPreferences(getContext())
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mTerminalView.onResume();
		if (mSoftKeyboardIsShown) {
			mTerminalView.showVirtualKeyboard();
		} else {
			mTerminalView.hideVirtualKeyboard();
		}
		PreferenceManager.getDefaultSharedPreferences(getContext())
				.registerOnSharedPreferenceChangeListener(this);
	}

	private ServiceConnection mObdServiceConnection =
			new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ObdService.ObdBinder binder = (ObdService.ObdBinder) service;
			mObdService = binder.getObd();
			if (mObdService != null) {
				mObdService.attachRawDataListener(TerminalFragment.this);
				// Blocked data exchange stays on while this fragment is bound and is switched off
				// again in onDetach.
				mObdService.setBlockedDataExchange(true);
				final boolean terminalBuffered =
						QueryPreferences.getTerminalBuffered(getContext());
				setTerminalBuffered(terminalBuffered);
				final boolean terminalAutoscroll =
						QueryPreferences.getTerminalAutoscroll(getContext());
				if (mTerminalView != null) {
					mTerminalView.setAutoscroll(terminalAutoscroll);
				}
			}
			// A redraw and line count refresh here show data buffered before the connection
			// without waiting for the next message.
			if (mTerminalView != null) {
				mTerminalView.getUpdateCallback().onUpdate();
				if (mDataProcessor != null) {
					mLineCount.setText(String.format("Ln:%5d",
							mDataProcessor.getDisplayBuffer().lineCount()));
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mObdService.attachRawDataListener(null);
			mObdService = null;
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Binding lasts from attach to detach, so raw data keeps arriving while the view itself is
		// destroyed and re-created.
		Intent intent = new Intent(getActivity(), ObdService.class);
		getActivity().bindService(intent, mObdServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		if (mObdService != null) {
			// Release the blocking and the raw listener before unbinding. unbindService does not
			// call onServiceDisconnected.
			mObdService.setBlockedDataExchange(false);
			mObdService.attachRawDataListener(null);
		}
		getActivity().unbindService(mObdServiceConnection);
		// The scroll row is kept in a field, because the view may be gone before the fragment is
		// attached again.
		mTopRowOffset = mTerminalView.getTopViewRow();
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putFloat(BUNDLE_TERMINAL_TOP_ROW,
				mTerminalView.getTopViewRow());
		savedInstanceState.putBoolean(BUNDLE_TERMINAL_KEYBOARD_IS_SHOWN,
				mSoftKeyboardIsShown);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onVisibleSizeChanged() {
		customizeFabs();
	}

	/**
	 * Example: action bar 56 px, terminal 1000 px and visible area 700 px give a real height of
	 * 1056 > 700. The keyboard then counts as shown, with a shift of 356 plus the append height
	 * and the tools panel height, for example 356 + 0 + 48 = 404 px. With no keyboard the shift
	 * stays 0 and everything slides back.
	 */
	private void customizeFabs() {
		int bottomShift = 0;
		final int realHeight = mActionBarHeight + mTerminalView.getHeight();
		final Rect visibleRect = mTerminalView.getVisibleRect();
		final int visibleHeight = visibleRect.height();
		mSoftKeyboardIsShown = realHeight > visibleHeight;
		if (mSoftKeyboardIsShown) {
			bottomShift = realHeight - visibleRect.height();
		}
		if (mSoftKeyboardIsShown) {
			bottomShift += mAppendHeight + mTerminalToolsPanel.getHeight();
		}
		// The same shift is passed to the terminal view and used to raise both buttons and the
		// tools panel, so they move together.
		mTerminalView.setBottomShift(bottomShift);

		kbdShowFab.animate()
				.translationY(-bottomShift)
				.setInterpolator(new LinearInterpolator())
				.start();
		// Only one of the two buttons is visible at a time: show while the keyboard is closed and
		// hide while it is open.
		kbdShowFab.setVisibility(mSoftKeyboardIsShown ?
				View.INVISIBLE : View.VISIBLE);

		kbdHideFab.animate()
				.translationY(-bottomShift)
				.setInterpolator(new LinearInterpolator())
				.start();
		kbdHideFab.setVisibility(mSoftKeyboardIsShown ?
				View.VISIBLE : View.INVISIBLE);

		mTerminalToolsPanel.animate()
				.translationY(-bottomShift)
				.setInterpolator(new LinearInterpolator())
				.start();
	}

	@Override
	public void onObdServiceMessage(char data) {
		// The char payload is not used; the view redraws from the shared display buffer, which
		// already holds the data.
		if (mTerminalView != null) {
			mTerminalView.getUpdateCallback().onUpdate();
			if (mDataProcessor != null) {
				mLineCount.setText(String.format("Ln:%5d",
						mDataProcessor.getDisplayBuffer().lineCount()));
			}
		}
	}

	@Override
	public void onObdServiceMessage(String data) {
		if (mTerminalView != null) {
			mTerminalView.getUpdateCallback().onUpdate();
			if (mDataProcessor != null) {
				mLineCount.setText(String.format("Ln:%5d",
						mDataProcessor.getDisplayBuffer().lineCount()));
			}
		}
	}

	/** Data text handler */
	@Override
	public void setTerminalKeyListener(DataProcessor dataProcessor) {
		mDataProcessor = dataProcessor;
		initTerminalData(mDataProcessor);
	}

	/**
	 * Does nothing while the view is not created; a null processor clears the view's text buffer
	 * rather than leaving the old one.
	 */
	private void initTerminalData(DataProcessor dataProcessor) {
		if (mTerminalView != null) {
			mTerminalView.setTerminalKeyListener(dataProcessor);
			if (dataProcessor != null) {
				mTerminalView.setTextBuffer(
						dataProcessor.getDisplayBuffer());
			} else {
				mTerminalView.setTextBuffer(null);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		// Setting the checkbox here keeps it in sync when the preference is changed elsewhere,
		// such as from the settings screen.
		if (key.equals(getContext().getString(R.string.terminal_buffered))) {
			final boolean terminalBuffered =
					QueryPreferences.getTerminalBuffered(getContext());
			mBufferedCheckBox.setChecked(terminalBuffered);
			setTerminalBuffered(terminalBuffered);
		}
		if (key.equals(getContext().getString(R.string.terminal_autoscroll_is_enabled))) {
			final boolean terminalAutoscroll =
					QueryPreferences.getTerminalAutoscroll(getContext());
			if (mTerminalView != null) {
				mTerminalView.setAutoscroll(terminalAutoscroll);
			}
		}
	}

	/**
	 * The view always takes the setting, and the service takes it only while bound;
	 * onServiceConnected applies it again after binding.
	 */
	private void setTerminalBuffered(boolean doBuffering) {
		mTerminalView.setBuffered(doBuffering);
		if (mObdService != null) {
			mObdService.setBuffered(doBuffering);
		}
	}
}
