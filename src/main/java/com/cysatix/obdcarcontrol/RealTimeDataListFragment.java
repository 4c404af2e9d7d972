/*
 * Shows a list of OBD parameters whose live values are polled while the fragment is started and
 * not hidden, with a multi-select action mode for removing rows, selecting all rows or selecting
 * unsupported ones. On attach it binds to ObdService, takes the session and registers for PID-list
 * events, which refresh the visible rows and recompute the action-mode menu. Tapping a row opens a
 * pager fragment on top of the list. The add button opens a picker with the ids not yet listed and
 * merges the ids it returns. Expansion, selection and action-mode state go through the
 * saved-instance bundle, while scroll position goes through the host's persistent-state callbacks
 * on pause and resume.
 */
package com.cysatix.obdcarcontrol;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect.MultiSelectActionModeCallback;
import com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect.MultiSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RealTimeDataListFragment extends PersistentStateFragment implements ObdService.OnObdServiceStateChangeListener {

	/**
	 * Request code for the parameter picker; onActivityResult accepts a result only when it
	 * carries this code.
	 */
	public static final int REQUEST_CODE_GET_ADDED_PID_IDS = 0;
	/**
	 * Values passed as the state argument of onRealTimeDataListActionMode when the action mode is
	 * prepared or destroyed.
	 */
	public static final int ACTION_MODE_PREPARE = 0;
	public static final int ACTION_MODE_DESTROY = 1;
	/**
	 * Keys under which onSaveInstanceState stores the selected positions, whether action mode was
	 * active and whether rows are expanded.
	 */
	private static final String BUNDLE_MULTI_SELECT_POS_LIST = "bundle_multu_select_pos_list";
	private static final String BUNDLE_MULTI_SELECT_SELECTABLE_MODE = "bundle_multi_select_selectable_mode";
	private static final String BUNDLE_PARAM_LIST_IS_EXPANDED = "bundle_param_list_is_expanded";
	private static final String BUNDLE_POLL_IS_RUNNING = "bundle_poll_is_running";
	private RecyclerView mRecyclerView = null;
	private FloatingActionButton mExpandFab;
	private RealTimeDataListAdapter mAdapter;
	private OnRealTimeDataListFragment mRealTimeDataListFragmentListener;
	/**
	 * Taken from the saved bundle or from preferences in createAdapter, flipped by the expand
	 * button and written back to preferences on each flip.
	 */
	private boolean mListIsExpanded = false;
	private ObdSession mObdSession = null;
	/**
	 * Stays null until the binding connects, so updateActionModeTitle and onObdServiceEvent check
	 * it before use.
	 */
	ObdService mObdService = null;
	/**
	 * Lets startPoll and stopPoll reach the adapter only on a real change, so repeated lifecycle
	 * calls do not start or stop polling twice.
	 */
	private boolean mPollIsRunning = false;
	private OnPersistentStateInteractionListener mPersistentStateInteractionListener;
	/**
	 * Owns the MultiSelector that the adapter shares; it is created in onCreate before the adapter
	 * because the adapter is given its selector.
	 */
	private MultiSelectActionModeCallback mActionModeCallback;

	/**
	 * Connection callbacks arrive after bindService returns, so any code that runs before them
	 * sees no service.
	 */
	private ServiceConnection mObdServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ObdService.ObdBinder binder = (ObdService.ObdBinder) service;
			mObdService = binder.getObd();
			if (mObdService != null) {
				setSession(mObdService.getSession());
				mObdService.addStateChangeListener(RealTimeDataListFragment.this);
				// Rerun now that a service exists, because the unsupported-items check in
				// updateActionModeTitle is skipped while mObdService is null.
				updateActionModeTitle();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mObdService.removeStateChangeListener(RealTimeDataListFragment.this);
			mObdService = null;
		};
	};

	public int getItemCount() {
		return mAdapter.getItemCount();
	}

	public void setSession(ObdSession session) {
		if (mObdSession != session) {
			mObdSession = session;
		}
	}

	public static RealTimeDataListFragment newInstance() {
		RealTimeDataListFragment fragment = new RealTimeDataListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSavePersistentState(Bundle outState) {
		// Requires the view to exist, since it reads the RecyclerView's layout manager; the state
		// is stored under the class name string.
		Parcelable state = mRecyclerView.getLayoutManager().onSaveInstanceState();
		outState.putParcelable(getClass().toString(), state);
	}

	@Override
	public void onRestorePersistentState(Bundle inState) {
		if (inState != null) {
			// Uses the same class-name key as onSavePersistentState, so only state saved by this
			// class is applied.
			Parcelable state = inState.getParcelable(getClass().toString());
			if (state != null)
				mRecyclerView.getLayoutManager().onRestoreInstanceState(state);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the adapter, because createAdapter hands its selector to the adapter and
		// the item listeners read it.
		mActionModeCallback = new ActionModeCallback(null);

		// The adapter is built once per fragment instance and kept if it already exists.
		if (mAdapter == null) {
			createAdapter(savedInstanceState, mActionModeCallback.getMultiSelector());
		}

		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(BUNDLE_MULTI_SELECT_SELECTABLE_MODE)) {
				ArrayList<Integer> list = savedInstanceState.getIntegerArrayList(BUNDLE_MULTI_SELECT_POS_LIST);
				// Restored selection replaces whatever the selector held: it is cleared first,
				// then the saved positions are added.
				mActionModeCallback.getMultiSelector().clearSelections();
				mActionModeCallback.getMultiSelector().addSelectedPositionsAsIntList(list);
				// Clearing on prepare is switched off only while the restored action mode starts
				// and is switched back on below, so later action modes behave as usual.
				mActionModeCallback.setClearOnPrepare(false);
				((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
			}
		}
		mActionModeCallback.setClearOnPrepare(true);

	}

	/**
	 * Takes the expanded flag from the bundle, or from preferences on a fresh start, then builds
	 * the adapter with listeners that route taps and long presses through the shared selector.
	 */
	private void createAdapter(Bundle savedInstanceState, MultiSelector multiSelector) {
		if (savedInstanceState != null) {
			mListIsExpanded = savedInstanceState.getBoolean(BUNDLE_PARAM_LIST_IS_EXPANDED, false);
		} else {
			mListIsExpanded = QueryPreferences.getPidsListExpanded(getContext());
		}
		mAdapter = new RealTimeDataListAdapter(getContext(),
				new RealTimeDataListAdapter.OnRealTimeDataListAdapterInteractionListener() {
					@Override
					public void onParamItemClick(int position) {
						// In selection mode a tap only toggles that row's selection; otherwise it
						// opens the detail pager.
						if (mActionModeCallback.isSelectedMode()) {
							if (mActionModeCallback.getMultiSelector().isSelected(position)) {
								mActionModeCallback.getMultiSelector().setSelected(position, false);
							} else {
								mActionModeCallback.getMultiSelector().setSelected(position, true);
							}
							updateActionModeTitle();
						} else {
							// Ids are gathered in list order so that position indexes into the
							// same array; for rows with ids 5, 2 and 9 a tap on position 1 passes
							// 1 and {5, 2, 9}.
							final long[] ids = new long[mAdapter.getItemCount()];
							for (int i = 0; i < ids.length; i++) {
								ObdParameter item = mAdapter.getItems().get(i);
								ids[i] = item.getId();
							}
							FragmentManager fm = getActivity().getSupportFragmentManager();
							RealTimeDataViewPagerHostFragment viewPagerHostFragment = RealTimeDataViewPagerHostFragment.newInstance(position, ids);
							// Hides the list by its tag and puts the pager on the back stack, so
							// Back pops the pager, shows the list again and onHiddenChanged
							// restarts polling.
							fm.beginTransaction()
									.hide(fm.findFragmentByTag(RealTimeDataListFragment.class.getName()))
									.add(R.id.fragment_container, viewPagerHostFragment,
											RealTimeDataViewPagerHostFragment.class.getName())
									.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
									.addToBackStack(RealTimeDataViewPagerHostFragment.class.getName())
									.commit();
						}
					}

					@Override
					public boolean onParamItemLongClick(int position) {
						// A long press starts action mode if it is not already active, then
						// selects the pressed row; a position of -1 only starts the mode.
						if (!mActionModeCallback.isSelectedMode()) {
							((AppCompatActivity) getActivity())
									.startSupportActionMode(mActionModeCallback);
						}
						if (position != -1) {
							mActionModeCallback.getMultiSelector().setSelected(position, true);
						}
						updateActionModeTitle();
						// Returning true consumes the long press.
						return true;
					}

					@Override
					public void onListUpdated() {
						// Passes adapter list changes on to the host.
						mRealTimeDataListFragmentListener.onRealTimeDataListUpdated(RealTimeDataListFragment.this);
					}
				}, multiSelector);

		if (mPollIsRunning) {
			startPoll();
		} else {
			stopPoll();
		}
	}

	/**
	 * Sets the subtitle to the selection count and enables the selected-items group only for a
	 * non-empty selection; for 3 of 5 rows selected the subtitle is "3", the group is on and
	 * select-all stays on. The host is notified even when no action mode is active.
	 */
	private void updateActionModeTitle() {
		if (mActionModeCallback.getActionMode() != null) {
			int selectedItemsCount = mActionModeCallback.getMultiSelector().getSelectedPositions().size();
			String countText = String.format(Locale.getDefault(), "%d", selectedItemsCount);
			mActionModeCallback.getActionMode().setSubtitle(countText);
			mActionModeCallback.getActionMode()
					.getMenu()
					.setGroupEnabled(R.id.selected_items_group, (selectedItemsCount > 0) ? true : false);
			mActionModeCallback
					.getActionMode()
					.getMenu()
					.findItem(R.id.select_all_items)
					.setEnabled((selectedItemsCount != mAdapter.getItemCount()) ? true : false);

			// enabled while the selection differs from the set of unsupported items
			boolean bNonSupportedItemsIsSelected = false;
			if ((mObdService != null) && (mObdService.isPidListFormed())) {
				int i = 0;
				for (ObdParameter item : mAdapter.getItems()) {
					// An item counts as a mismatch when its selection equals its presence being ON,
					// that is, when it differs from the state select_nonsupport_items would give
					// it. One mismatch enables that menu item. The check runs only while the
					// service is connected and its PID list is formed; otherwise the item stays
					// disabled.
					if (mActionModeCallback.getMultiSelector().isSelected(i) == (item.getPresent() == ObdParameter.PRESENT_STATE_ON)) {
						bNonSupportedItemsIsSelected = true;
						break;
					}
					i++;
				}
			}
			mActionModeCallback.getActionMode().getMenu().findItem(R.id.select_nonsupport_items)
					.setEnabled(bNonSupportedItemsIsSelected);
		}
		if (mRealTimeDataListFragmentListener != null) {
			mRealTimeDataListFragmentListener.onRealTimeDataListUpdated(RealTimeDataListFragment.this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the expanded flag, the selected positions and whether action mode is on; onCreate
		// and createAdapter read them back.
		outState.putBoolean(BUNDLE_PARAM_LIST_IS_EXPANDED, mListIsExpanded);
		long[] list = new long[mAdapter.getItemCount()];
		for (int i = 0; i < mAdapter.getItemCount(); i++) {
			list[i] = mAdapter.getItemId(i);
		}
		outState.putIntegerArrayList(BUNDLE_MULTI_SELECT_POS_LIST,
				mActionModeCallback.getMultiSelector().getSelectedPositions());
		outState.putBoolean(BUNDLE_MULTI_SELECT_SELECTABLE_MODE, mActionModeCallback.isSelectedMode());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds a vertical list with dividers around the adapter created in onCreate, so onCreate
		// must run first.
		View v = inflater.inflate(R.layout.fragment_pids_list, container, false);
		if (v != null) {
			mRecyclerView = (RecyclerView) v.findViewById(R.id.pids_list);
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
			mRecyclerView.setLayoutManager(mLayoutManager);
			mRecyclerView.setAdapter(mAdapter);
			mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

			final Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.expand_fab_rotate);
			// Hands the rotation's duration to the adapter's static setting.
			RealTimeDataListAdapter.setAnimDuration(rotation.getDuration());
			// mListIsExpanded is flipped before the animation starts, so the start icon shows the
			// previous state and the end icon shows the new one.
			rotation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (mListIsExpanded) {
						mExpandFab.setImageResource(R.drawable.ic_expand_more_black_24dp);
					} else {
						mExpandFab.setImageResource(R.drawable.ic_expand_less_black_24dp);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (mListIsExpanded) {
						mExpandFab.setImageResource(R.drawable.ic_expand_less_black_24dp);
					} else {
						mExpandFab.setImageResource(R.drawable.ic_expand_more_black_24dp);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			mExpandFab = (FloatingActionButton) v.findViewById(R.id.fab_exp_item);
			mExpandFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the rows, saves the new flag to preferences, then rotates the
					// button.
					if (!mListIsExpanded) {
						mListIsExpanded = true;
						expandAll();
					} else {
						mListIsExpanded = false;
						collapseAll();
					}
					QueryPreferences.setPidsListExpanded(getContext(), mListIsExpanded);
					mExpandFab.startAnimation(rotation);
				}
			});
			// Sets the initial icon and row state without animation, to match the flag.
			if (mListIsExpanded) {
				mExpandFab.setImageResource(R.drawable.ic_expand_less_black_24dp);
				expandAll();
			} else {
				mExpandFab.setImageResource(R.drawable.ic_expand_more_black_24dp);
				collapseAll();
			}

			FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab_add_item);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker receives the ids not yet in the list, or null when every
					// parameter is already listed.
					Intent i = ParamIdListActivity.newIntent(getActivity(), buildUnusedPidIdsList());
					startActivityForResult(i, REQUEST_CODE_GET_ADDED_PID_IDS);
				}
			});
			updateActionModeTitle();
		}
		return v;
	}

	/**
	 * Marks every collector index as unused, clears the indexes of listed parameter ids, then
	 * collects the rest in ascending order; with 5 collector items and listed ids 1 and 3 it
	 * returns {0, 2, 4}. It relies on each listed id being a distinct index below the collector's
	 * item count.
	 */
	private long[] buildUnusedPidIdsList() {
		int unusedCount = ParamCollector.get().getItems().length - mAdapter.getItemCount();
		if (unusedCount < 1) {
			return null;
		}
		boolean list[] = new boolean[ParamCollector.get().getItems().length];
		for (int i = 0; i < list.length; i++) {
			list[i] = true;
		}
		for (ObdParameter param : mAdapter.getItems()) {
			list[param.getId()] = false;
		}
		long[] res = new long[unusedCount];
		int j = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i]) {
				res[j++] = i;
			}
		}
		return res;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the picker is applied; its id list extra is appended to the
		// adapter, and the host is told the list changed.
		if (requestCode == REQUEST_CODE_GET_ADDED_PID_IDS && resultCode == Activity.RESULT_OK) {
			ArrayList<Integer> selectedPidIds = data
					.getIntegerArrayListExtra("com.cysatix.obdcarcontrol.selected_pid_id_list");
			mAdapter.addPidIdsList(selectedPidIds);
			if (mRealTimeDataListFragmentListener != null) {
				mRealTimeDataListFragmentListener.onRealTimeDataListUpdated(RealTimeDataListFragment.this);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Both scroll methods do nothing until onCreateView has set mRecyclerView.
	 */
	public void setSmoothPosition(int position) {
		if (mRecyclerView != null) {
			mRecyclerView.smoothScrollToPosition(position);
		}
	}

	public void setPosition(int position) {
		if (mRecyclerView != null) {
			mRecyclerView.scrollToPosition(position);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Bound here and unbound in onDetach; BIND_AUTO_CREATE creates the service if it is not
		// already running.
		Intent obdServiceIntent = new Intent(getActivity(), ObdService.class);
		getActivity().bindService(obdServiceIntent, mObdServiceConnection, Context.BIND_AUTO_CREATE);

		// The host activity must implement both listener interfaces, otherwise attaching throws a
		// RuntimeException.
		if (context instanceof OnPersistentStateInteractionListener) {
			mPersistentStateInteractionListener = (OnPersistentStateInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnPersistentStateInteractionListener");
		}
		if (context instanceof OnRealTimeDataListFragment) {
			mRealTimeDataListFragmentListener = (OnRealTimeDataListFragment) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnRealTimeDataListFragment");
		}
	}

	@Override
	public void onDetach() {
		// The listener is removed here because an explicit unbind does not trigger
		// onServiceDisconnected.
		if (mObdService != null) {
			mObdService.removeStateChangeListener(this);
		}
		getActivity().unbindService(mObdServiceConnection);
		mPersistentStateInteractionListener = null;
		mRealTimeDataListFragmentListener = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks the host to restore the persistent state on resume; onPause asks it to save that
		// state.
		if (mPersistentStateInteractionListener != null) {
			mPersistentStateInteractionListener
					.onPersistentStateInteraction(RealTimeDataListFragment.this, CMD_RESTORE_PERSISTENT_STATE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mPersistentStateInteractionListener != null) {
			mPersistentStateInteractionListener
					.onPersistentStateInteraction(RealTimeDataListFragment.this, CMD_SAVE_PERSISTENT_STATE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Polling follows the started state and, through onHiddenChanged, the hidden state.
		startPoll();
	}

	@Override
	public void onStop() {
		stopPoll();
		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			stopPoll();
		} else {
			startPoll();
		}
	}

	private void startPoll() {
		// A hidden list never starts polling, even when onStart runs while the pager covers it.
		if (this.isHidden()) {
			return;
		}
		if (mPollIsRunning) {
			return;
		}
		mPollIsRunning = true;
		mAdapter.startPoll();
	}

	private void stopPoll() {
		if (!mPollIsRunning) {
			return;
		}
		mPollIsRunning = false;
		mAdapter.stopPoll();
	}

	/**
	 * Null-checked because these public methods can be called before onCreate has built the
	 * adapter.
	 */
	public void expandAll() {
		if (mAdapter != null) {
			mAdapter.expandAll();
		}
	}

	public void collapseAll() {
		if (mAdapter != null) {
			mAdapter.collapseAll();
		}
	}

	public void setItemListChangedObserver(RealTimeDataListAdapter.OnItemListChangedObserver observer) {
	}

	/**
	 * Host callbacks: list content or selection changed, and action mode prepared or destroyed.
	 */
	public interface OnRealTimeDataListFragment {
		void onRealTimeDataListUpdated(RealTimeDataListFragment fragment);

		void onRealTimeDataListActionMode(RealTimeDataListFragment fragment, int state);
	}

	/**
	 * Inflates the contextual menu, turns off swipe and move in the adapter while the mode is
	 * active, and handles delete, clear, select-all and select-unsupported.
	 */
	private class ActionModeCallback extends MultiSelectActionModeCallback {

		public ActionModeCallback(MultiSelector multiSelector) {
			super(multiSelector);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.menu_rtd_list_context, menu);
			mode.setTitle(R.string.remove_parameters);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The host is told the mode is being prepared before swipe and move are turned off.
			mRealTimeDataListFragmentListener.onRealTimeDataListActionMode(RealTimeDataListFragment.this,
					ACTION_MODE_PREPARE);
			mAdapter.setEnableSwipeAndMovement(false);
			return super.onPrepareActionMode(mode, menu);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mAdapter.setEnableSwipeAndMovement(true);
			// Turns swipe and move back on and rebinds every row once the mode ends, then informs
			// the host.
			mAdapter.notifyDataSetChanged();
			mRealTimeDataListFragmentListener.onRealTimeDataListActionMode(RealTimeDataListFragment.this,
					ACTION_MODE_DESTROY);
			super.onDestroyActionMode(mode);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.delete_items: {
					// Removes every selected row, refreshes the menu state, then ends the mode.
					ArrayList<Integer> selectedItemsPositionList = mActionModeCallback.getMultiSelector()
							.getSelectedPositions();
					mAdapter.removeParamsPosList(selectedItemsPositionList);
					updateActionModeTitle();
					mode.finish();
					return true;
				}
				case R.id.clear_all_items: {
					mActionModeCallback.getMultiSelector().clearSelections();
					updateActionModeTitle();
					return true;
				}
				case R.id.select_all_items: {
					List<Long> list = new ArrayList<>();
					// Adds positions 0 through itemCount-1 as longs, which selects every row.
					for (long i = 0; i < mAdapter.getItemCount(); i++) {
						list.add(i);
					}
					mActionModeCallback.getMultiSelector().addSelectedPositionsAsLongList(list);

					updateActionModeTitle();
					return true;
				}
				case R.id.select_nonsupport_items: {
					// Sets the selection exactly to rows whose presence is not ON; present states
					// ON, OFF and ON select only position 1, after which updateActionModeTitle
					// finds no mismatch and disables this item.
					int i = 0;
					for (ObdParameter parameter : mAdapter.getItems()) {
						mActionModeCallback.getMultiSelector().setSelected(i,
								parameter.getPresent() != ObdParameter.PRESENT_STATE_ON);
						i++;
					}
					updateActionModeTitle();
					return true;
				}
				default:
					return false;
			}

		}

	}

	/**
	 * Called by ObdService once onServiceConnected has registered this fragment as a listener.
	 */
	@Override
	public void onObdServiceEvent(int event) {
		switch (event) {
			// For these two events the visible rows are refreshed, but only with a connected
			// service and an existing adapter. The menu state is recomputed in both cases. All
			// other codes are ignored.
			case ObdService.EVENT_PIDS_LIST_IS_FORMED:
			case ObdService.EVENT_PIDS_LIST_IS_UNFORMED: {
				if (mObdService != null) {
					if (mAdapter != null) {
						mAdapter.updateVisibleViews();
					}
				}
				updateActionModeTitle();
				break;
			}
		}
	}
}
