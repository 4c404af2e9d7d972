/*
 * Shows a list of OBD parameter ids passed in through the arguments bundle, colors each row by the
 * parameter's presence state, and reports picked ids to the host activity. A plain tap reports one
 * id at once. A long tap starts a contextual action mode in which taps toggle rows in a shared
 * MultiSelector, and its menu can add the selected ids, select all, clear, or select exactly the
 * present parameters. The fragment binds ObdService from onAttach to onDetach and listens for its
 * pid list events, which redraw rows and recompute menu enablement through updateActionModeTitle.
 * The selection and whether the mode was active are saved in the instance state and restored in
 * onCreateView.
 */
package com.cysatix.obdcarcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import android.widget.TextView;

import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect.BackgroundSwappingHolder;
import com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect.MultiSelectActionModeCallback;
import com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect.MultiSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Activities that contain this fragment must implement the
 * {@link OnParamIdListFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ParamIdListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ParamIdListFragment extends Fragment implements ObdService.OnObdServiceStateChangeListener {

    /**
     * Keys for the saved instance state: whether the action mode was active, and the selected row
     * positions.
     */
    private static final String BUNDLE_MULTI_SELECT_SELECTABLE_MODE = "multi_select_selectable_mode";
    private static final String BUNDLE_MULTI_SELECT_POS_LIST = "multi_select_pos_list";
    /**
     * Argument key for the ids handed to newInstance.
     */
    private static final String BUNDLE_IDS_LIST = "ids_list";
    /**
     * Row text colors, resolved once in onCreateView; rows whose parameter has presence ON use
     * the active color.
     */
    int activePrimaryColor;
    int inactivePrimaryColor;
    /**
     * Row model built in onCreateView from mIdsList in the same order, so row positions, saved
     * selection positions and ids line up; the adapter holds the same list by reference.
     */
    private List<Long> mParamList;
    /**
     * Ids from the arguments; stays null when no arguments were set, which leaves the list empty.
     */
    private long[] mIdsList;
    private OnParamIdListFragmentInteractionListener mListener;
    private PidListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Owns the MultiSelector that the rows, the click handlers and updateActionModeTitle all read;
     * it is created in onCreateView before any RowHolder, whose constructor takes this selector.
     */
    private MultiSelectActionModeCallback mActionModeCallback;

    //ObdService
    ObdService mObdService = null;
    /**
     * On connect the fragment registers for state events and refreshes the menu, because whether
     * the pid list is formed decides if select_support_items can be enabled.
     */
    private ServiceConnection mObdServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ObdService.ObdBinder binder = (ObdService.ObdBinder) service;
            mObdService = binder.getObd();
            if (mObdService != null) {
                mObdService.addStateChangeListener(ParamIdListFragment.this);
            }

            updateActionModeTitle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mObdService.removeStateChangeListener(ParamIdListFragment.this);
            mObdService = null;
        }
    };

    public ParamIdListFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters. In this case, a list of ids.
     *
     * @param ids the list of ids
     * @return A new instance of fragment ParamIdListFragment.
     */
    public static ParamIdListFragment newInstance(long[] ids) {
        // The ids travel in the arguments bundle, so they are there again when the system
        // recreates the fragment through the empty constructor.
        ParamIdListFragment fragment = new ParamIdListFragment();
        Bundle args = new Bundle();
        args.putLongArray(BUNDLE_IDS_LIST, ids);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIdsList = getArguments().getLongArray(BUNDLE_IDS_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reduced_pid_list, container, false);

        // The callback is built with a null selector argument; everything below reads the selector
        // back through getMultiSelector.
        mActionModeCallback = new ActionModeCallback(null);
        if (savedInstanceState != null) {
            // The selection is restored only when the mode was active at save time: the saved
            // positions go into a cleared selector and the mode is started again.
            boolean selectionModeState = savedInstanceState.getBoolean(BUNDLE_MULTI_SELECT_SELECTABLE_MODE);
            if (selectionModeState) {
                ArrayList<Integer> selectedPositions = savedInstanceState.getIntegerArrayList(BUNDLE_MULTI_SELECT_POS_LIST);
                mActionModeCallback.getMultiSelector().clearSelections();
                mActionModeCallback.getMultiSelector().addSelectedPositionsAsIntList(selectedPositions);
                // The clear-on-prepare flag is off only while the mode is restarted here, so the
                // restored positions are kept; it is set back to true right after for every later
                // start.
                mActionModeCallback.setClearOnPrepare(false);
                ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }
        }
        mActionModeCallback.setClearOnPrepare(true);

        activePrimaryColor = ContextCompat.getColor(getContext(), R.color.color_card_active_pid_primary);
        inactivePrimaryColor = ContextCompat.getColor(getContext(), R.color.color_card_inactive_pid);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.reduced_pid_list_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        // Copy the primitive array into a boxed list for the adapter; each position equals the
        // index in mIdsList.
        mParamList = new ArrayList<>();
        if (mIdsList != null) {
            for (long id : mIdsList) {
                mParamList.add(id);
            }
        }

        mAdapter = new PidListAdapter(mParamList);
        mRecyclerView.setAdapter(mAdapter);

        // Refreshes subtitle and menu for a mode restarted above; it does nothing when no mode is
        // active.
        updateActionModeTitle();

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Positions are saved even when the mode is off; onCreateView reads them back only if the
        // saved mode flag is true.
        outState.putIntegerArrayList(BUNDLE_MULTI_SELECT_POS_LIST, mActionModeCallback.getMultiSelector().getSelectedPositions());
        outState.putBoolean(BUNDLE_MULTI_SELECT_SELECTABLE_MODE, mActionModeCallback.isSelectedMode());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Connect to the OBD Service
        Intent bindIntent = new Intent(getActivity(), ObdService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection is released in
        // onDetach.
        getActivity().bindService(bindIntent, mObdServiceConnection, Context.BIND_AUTO_CREATE);

        // The host activity must implement the listener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnParamIdListFragmentInteractionListener) {
            mListener = (OnParamIdListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Unregister before unbinding, since onServiceDisconnected is not called when the client
        // itself unbinds.
        if (mObdService != null)
            mObdService.removeStateChangeListener(this);
        getActivity().unbindService(mObdServiceConnection);
        super.onDetach();
        mListener = null;
    }


    // OnObdServiceStateChangeListener interface
    @Override
    public void onObdServiceEvent(int event) {
        // Both pid list events are handled the same way: redraw the visible rows and recompute the
        // menu states. All other events are ignored.
        switch (event) {
            case ObdService.EVENT_PIDS_LIST_IS_FORMED:
                // Only rows currently attached to the RecyclerView are rebound so their colors
                // pick up the new presence states; off-screen rows get bound anyway when they
                // scroll in.
                if (mObdService != null && mAdapter != null) mAdapter.updateVisibleViews();
                updateActionModeTitle();
                break;
            case ObdService.EVENT_PIDS_LIST_IS_UNFORMED:
                if (mObdService != null && mAdapter != null) mAdapter.updateVisibleViews();
                updateActionModeTitle();
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the action mode subtitle and menu from the current selection and returns at once
     * when no mode is active. The subtitle is the selected count, the selected-items group is
     * enabled when at least one row is selected, and select all is enabled unless every row is
     * selected, e.g. with 5 rows and 5 selected it is disabled.
     */
    private void updateActionModeTitle() {
        if (mActionModeCallback.getActionMode() != null) {
            int itemsSelected = mActionModeCallback.getMultiSelector().getSelectedPositions().size();
            mActionModeCallback.getActionMode().setSubtitle(String.format(Locale.getDefault(), "%d", itemsSelected));
            mActionModeCallback.getActionMode().getMenu().setGroupEnabled(R.id.selected_items_group, itemsSelected > 0);
            mActionModeCallback.getActionMode().getMenu().findItem(R.id.select_all_items).setEnabled(itemsSelected != mParamList.size());

            // enabled only when the selection differs from the set of supported parameters
            boolean validForSupport = false;
            // The comparison runs only while the service is bound and reports the pid list as
            // formed; otherwise the item stays disabled.
            if (mObdService != null && mObdService.isPidListFormed()) {
                // The loop walks row positions, not parameter ids; each position is cast to int to
                // index both the list and the selector.
                for (long id = 0; id < mParamList.size(); ++id) {
                    ObdParameter parameter = ParamCollector.get().getParameterById(mParamList.get((int) id));
                    // One mismatch is enough. E.g. row A has presence ON and row B another one: with
                    // only A selected the item stays disabled; selecting B as well enables it.
                    if ((mActionModeCallback.getMultiSelector().isSelected((int) id)) != (parameter.getPresent() == ObdParameter.PRESENT_STATE_ON)) {
                        validForSupport = true;
                        break;
                    }
                }
            }
            mActionModeCallback.getActionMode().getMenu().findItem(R.id.select_support_items).setEnabled(validForSupport);
        }
    }

    /**
     * Inflates the context menu and handles its items; each item that changes the selection calls
     * updateActionModeTitle so the count and enablement stay current.
     */
    private class ActionModeCallback extends MultiSelectActionModeCallback {

        public ActionModeCallback(MultiSelector multiSelector) {
            super(multiSelector);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.menu_pid_list_context, menu);
            mode.setTitle(R.string.add_unused_parameters);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Rebinds every row when the mode ends so each row redraws with the selection state
            // the mode leaves behind.
            mAdapter.notifyDataSetChanged();
            super.onDestroyActionMode(mode);
        }


        @SuppressWarnings("ConstantConditions")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.add_items:
                    // Ids are collected before mode.finish(), so the list comes from the selection
                    // as it stood when the item was tapped.
                    ArrayList<Integer> selectedItems = new ArrayList<>();
                    List<Integer> selectedModels = mActionModeCallback.getMultiSelector().getSelectedPositions();
                    for (int i = 0; i < selectedModels.size(); ++i) {
                        int pos = selectedModels.get(i);
                        // Unbox the Long id, then narrow it to int for the listener's Integer
                        // list.
                        selectedItems.add((int) ((long) mParamList.get(pos)));
                    }
                    // The ids reach the listener in the reverse of the order getSelectedPositions
                    // returned; if it gave [1, 4, 7], the ids of rows 7, 4, 1 are passed.
                    Collections.reverse(selectedItems);
                    mode.finish();
                    mListener.onParamIdListFragmentSelectedParams(selectedItems);
                    return true;
                case R.id.select_support_items:
                    // The selection becomes exactly the rows with presence ON; all other rows
                    // are deselected.
                    for (long id = 0; id < mParamList.size(); ++id) {
                        ObdParameter parameter = ParamCollector.get().getParameterById(mParamList.get((int) id));
                        mActionModeCallback.getMultiSelector().setSelected((int) id, (parameter.getPresent() == ObdParameter.PRESENT_STATE_ON));
                    }
                    updateActionModeTitle();
                    return true;
                case R.id.clear_all_items:
                    // Clears the selection but keeps the mode open.
                    mActionModeCallback.getMultiSelector().clearSelections();
                    updateActionModeTitle();
                    return true;
                case R.id.select_all_items:
                    List<Long> allItems = new ArrayList<>();
                    // Builds positions 0 to getItemCount() - 1, e.g. 0, 1, 2 for three rows, and
                    // adds them all to the selection.
                    for (long id = 0; id < mAdapter.getItemCount(); ++id) {
                        allItems.add(id);
                    }
                    mActionModeCallback.getMultiSelector().addSelectedPositionsAsLongList(allItems);
                    updateActionModeTitle();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Each bind looks the parameter up in ParamCollector by id, so a row shows the presence, tag
     * and summary current at bind time.
     */
    private class PidListAdapter extends RecyclerView.Adapter<RowHolder> {
        List<Long> mParamList;

        public PidListAdapter(List<Long> paramList) {
            mParamList = paramList;
        }


        @Override
        @NonNull
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // Listeners are set once per holder and read the holder's adapter position on each
            // event, so a recycled holder acts on the row it shows now.
            final RowHolder h = new RowHolder(layoutInflater, parent);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = h.getAdapterPosition();
                    // NO_POSITION means the row has no current adapter position; the tap is then
                    // ignored except for the menu refresh.
                    if (i != RecyclerView.NO_POSITION) {
                        // In selection mode a tap toggles the row; outside it the tap reports that
                        // single id.
                        if (mActionModeCallback.isSelectedMode()) {
                            if (mActionModeCallback.getMultiSelector().isSelected(i)) {
                                mActionModeCallback.getMultiSelector().setSelected(i, false);
                            } else {
                                mActionModeCallback.getMultiSelector().setSelected(i, true);
                            }
                        } else {
                            if (mListener != null) {
                                ArrayList<Integer> params = new ArrayList<>();
                                params.add((int) ((long) mParamList.get(i)));
                                mListener.onParamIdListFragmentSelectedParams(params);
                            }
                        }
                    }
                    updateActionModeTitle();
                }
            });
            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long tap starts the mode only if it is not already active, then always
                    // selects the row, so a long tap never deselects.
                    if (!mActionModeCallback.isSelectedMode()) {
                        ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    }
                    int i = h.getAdapterPosition();
                    if (i != RecyclerView.NO_POSITION) {
                        mActionModeCallback.getMultiSelector().setSelected(i, true);
                    }
                    updateActionModeTitle();
                    // Returning true consumes the long tap so no plain click follows it.
                    return true;
                }
            });
            h.itemView.setLongClickable(true);
            return h;
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            ObdParameter parameter = ParamCollector.get().getParameterById(mParamList.get(position));
            holder.bind(parameter);
        }

        @Override
        public int getItemCount() {
            return mParamList == null ? 0 : mParamList.size();
        }

        /**
         * Requests a rebind of each row currently attached to the RecyclerView, leaving off-screen
         * rows alone.
         */
        public void updateVisibleViews() {
            if (mRecyclerView != null) {
                int childCount = mRecyclerView.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    View childView = mRecyclerView.getChildAt(i);
                    RowHolder holder = (RowHolder) mRecyclerView.getChildViewHolder(childView);
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }
        }
    }

    /**
     * Row holder for the tag and title texts; it hands the shared selector and the selected color
     * to BackgroundSwappingHolder.
     */
    private class RowHolder extends BackgroundSwappingHolder {
        private TextView mTagTextView, mTitleTextView;

        public RowHolder(LayoutInflater inflater, ViewGroup container) {
            // Reads mActionModeCallback, so holders can only be created after onCreateView has set
            // it.
            super(inflater.inflate(R.layout.list_item_reduced_pid, container, false), mActionModeCallback.getMultiSelector(), R.color.color_selected);
            mTagTextView = (TextView) itemView.findViewById(R.id.pid_header);
            mTitleTextView = (TextView) itemView.findViewById(R.id.pid_title);
        }

        public void bind(ObdParameter parameter) {
            // Presence ON draws both texts in the active color; any other state uses the
            // inactive one.
            if (parameter.getPresent() == ObdParameter.PRESENT_STATE_ON) {
                mTagTextView.setTextColor(activePrimaryColor);
                mTitleTextView.setTextColor(activePrimaryColor);
            } else {
                mTagTextView.setTextColor(inactivePrimaryColor);
                mTitleTextView.setTextColor(inactivePrimaryColor);
            }
            // The tag prints as uppercase hex with at least two digits, e.g. 12 gives 0x0C and 300
            // gives 0x12C.
            mTagTextView.setText(String.format(Locale.getDefault(), "0x%02X", parameter.getTag()));
            mTitleTextView.setText(parameter.getSummary());
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnParamIdListFragmentInteractionListener {
        /**
         * Receives ids as ints: one id for a plain tap, or every selected id in reverse position
         * order from the add item.
         */
        void onParamIdListFragmentSelectedParams(ArrayList<Integer> paramIdList);
    }
}
