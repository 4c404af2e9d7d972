/*
 * Shows the real-time list of OBD parameters in a RecyclerView and keeps each visible row in step
 * with its live value. The parameter list and the change observer both come from DbAdapter when
 * the adapter is built. Drags, swipes and additions edit that same list in place, then the
 * observer is told to update the whole table. Each row binds itself to its parameter through
 * bindObject, and while a row is attached to the window it holds one poll reference on that
 * parameter. Parameter callbacks arrive through a listener registered by startPoll; each update is
 * posted to a Handler and drawn by whichever row the parameter is bound to at that moment. A
 * shared preference switches the summary line on or off in every row.
 */
package com.cysatix.obdcarcontrol;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.database.DbAdapter;
import com.cysatix.obdcarcontrol.obd.CommandTask;
import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.obd.ObdValue;
import com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect.BackgroundSwappingHolder;
import com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect.MultiSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RealTimeDataListAdapter extends RecyclerView.Adapter<RealTimeDataListAdapter.RowHolder>
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Values longer than this many characters get the small font: "1234.56" has 7 characters and
     * is shown small, while "123.45" has 6 and keeps the normal size.
     */
    private static final int LIMIT_VALUE_LENGTH = 6;
    private static final int VISIBLE_THRESHOLD = 5;
    /**
     * Created during construction, so it posts to the Looper of the thread that built the adapter.
     * Every listener callback is routed through it, so row views change only on that thread.
     */
    private final Handler mResponseHandler = new Handler();
    /**
     * Static, so it applies to every adapter. Each RowHolder reads it only once, in its
     * constructor, so a new value affects only rows created afterwards.
     */
    private static long mAnimDuration = 50;
    private OnItemListChangedObserver mItemListChangedObserver;
    /**
     * Read on every bind and on every presence change to decide whether a row's expandable group
     * is shown.
     */
    private boolean mIsExpanded = false;
    /**
     * Set in onAttachedToRecyclerView and cleared on detach. Every loop over the visible rows goes
     * through it.
     */
    private RecyclerView mRecyclerView = null;
    private ItemTouchHelper mItemTouchHelper;
    private OnRealTimeDataListAdapterInteractionListener mRealTimeDataListAdapterListener;
    private MultiSelector mMultiSelector;
    /**
     * These colours and the two font sizes are static but are assigned by each constructor call,
     * so all instances use the values loaded by the most recent adapter.
     */
    private static int mActivePrimaryColor;
    private static int mActiveSecondaryColor;
    private static int mInactivePrimaryColor;
    private Drawable mBorder;
    private ColorStateList mSelectedColor;
    private ColorStateList mUnselectedColor;
    /**
     * Reorders, removals and insertions all edit this list object directly, in place.
     */
    private List<ObdParameter> mParamList;
    /**
     * Pixel sizes taken from dimension resources. They are applied with COMPLEX_UNIT_PX, so no
     * further scaling happens.
     */
    private static float mNormalFontSize;
    private static float mSmallFontSize;
    /**
     * Loaded from preferences at construction and refreshed when the summary preference changes.
     * Each new holder receives it, and every bind applies it again.
     */
    private boolean mShowResume = true;
    /**
     * getMovementFlags reads this, so turning it off stops both dragging and swiping on every row.
     */
    private boolean mEnableSwipeAndMovement = true;

    public static void setAnimDuration(long dur) {
        mAnimDuration = dur;
    }

    public static long getAnimDuration() {
        return mAnimDuration;
    }

    public void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Called by ItemTouchHelperCallback when a row starts being dragged or swiped, and again when
     * that interaction is cleared.
     */
    interface ItemTouchHelperRowSelect {
        void onItemSelected();
        void onItemClear();
    }

    /**
     * The constructor installs DbAdapter here. The adapter never reads the boolean result.
     */
    public interface OnItemListChangedObserver {
        boolean onUpdateWholeRtdTable();
    }

    public interface OnRealTimeDataListAdapterInteractionListener {
        void onParamItemClick(int position);
        boolean onParamItemLongClick(int position);
        void onListUpdated();
    }

    /**
     * Besides loading the list, the constructor caches colours, the border drawable and font
     * sizes, and builds the touch helper. The helper stays unattached until the adapter joins a
     * RecyclerView.
     */
    public RealTimeDataListAdapter(Context context,
                                   @NonNull OnRealTimeDataListAdapterInteractionListener listener,
                                   MultiSelector multiSelector) {
        mMultiSelector = multiSelector;
        mParamList = DbAdapter.get().getRealTimeDataParamList();
        setItemListChangedObserver(DbAdapter.get());
        mRealTimeDataListAdapterListener = listener;

        mActivePrimaryColor = ContextCompat.getColor(context, R.color.color_card_active_pid_primary);
        mActiveSecondaryColor = ContextCompat.getColor(context, R.color.color_card_active_pid_secondary);
        mInactivePrimaryColor = ContextCompat.getColor(context, R.color.color_card_inactive_pid);
        mSelectedColor = AppCompatResources.getColorStateList(context, R.color.accentColor);
        mUnselectedColor = AppCompatResources.getColorStateList(context, R.color.cardview_dark_background);
        mBorder = context.getResources().getDrawable(R.drawable.border);
        mNormalFontSize = context.getResources().getDimensionPixelSize(R.dimen.normal_pid_value_font_size);
        mSmallFontSize = context.getResources().getDimensionPixelSize(R.dimen.small_pid_value_font_size);

        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelperCallback(this));
        // The summary setting is read through the application context rather than the one passed
        // in.
        mShowResume = QueryPreferences.getShowResume(App.getContext());
    }

    public boolean getEnableSwipeAndMovement() {
        return mEnableSwipeAndMovement;
    }

    public void setEnableSwipeAndMovement(boolean enable) {
        mEnableSwipeAndMovement = enable;
    }

    public void setItemListChangedObserver(OnItemListChangedObserver observer) {
        mItemListChangedObserver = observer;
    }

    public List<ObdParameter> getItems() {
        return mParamList;
    }

    /**
     * Sorting in descending order means each removal leaves the lower positions still to be
     * removed where they were. For [1, 3], position 3 goes first and then 1; in ascending order,
     * removing 1 first would shift the old item 4 into index 3. The caller's list is sorted in
     * place. Unboxing to int picks List.remove(int index), not remove(Object).
     */
    public void removeParamsPosList(List<Integer> paramList) {
        Collections.sort(paramList, Collections.reverseOrder());
        for(int pos : paramList) {
            getItems().remove(pos);
            notifyItemRemoved(pos);
        }
        listUpdated();
        mItemListChangedObserver.onUpdateWholeRtdTable();
    }

    /**
     * The list itself is not touched; every row is simply rebound from the current contents.
     */
    public void resetPidsList() {
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        registerPreference();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        unregisterPreference();
        mRecyclerView = null;
        // Passing null to attachToRecyclerView detaches the helper from the list it was on.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pid_list_row, parent, false);
        // The new holder starts with the current summary setting. Rows built earlier are brought
        // up to date in onBindViewHolder.
        return new RowHolder(parent.getContext(), v, mMultiSelector, mShowResume);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // a holder kept aside while the setting changed still has the old summary visibility
        holder.setShowResume(mShowResume);
        holder.bindModel(getItems().get(position));
    }

    @Override
    public int getItemCount() {
        // With no list, the count is 0 and no rows are bound.
        return (getItems() == null) ? 0 : getItems().size();
    }

    @Override
    public void onViewAttachedToWindow(RowHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Attaching the view takes a poll reference on the row's parameter. This relies on the row
        // having been bound already, since startPoll uses mParameter.
        holder.startPoll();
    }

    @Override
    public void onViewDetachedFromWindow(RowHolder holder) {
        // The reference is released before the base class handles the detach. The holder's own
        // flag keeps attach and detach balanced.
        holder.stopPoll();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Moves the item with adjacent swaps, so everything between the two positions shifts by one.
     * Moving from 1 to 4 swaps (1,2), (2,3), then (3,4): the item from index 1 ends at 4 and the
     * old items 2 to 4 each move up one place. If no observer is set, the list is left alone and
     * the method returns false.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (mItemListChangedObserver != null) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(getItems(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(getItems(), i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    public void onItemDismiss(int position) {
        // Positions at or beyond the end are ignored, so a stale swipe position does not remove a
        // row.
        if (position < getItems().size()) {
            getItems().remove(position);
            notifyItemRemoved(position);
            listUpdated();
        }
    }

    private void listUpdated() {
        if (mRealTimeDataListAdapterListener != null) {
            mRealTimeDataListAdapterListener.onListUpdated();
        }
    }

    /**
     * Each id is inserted at index 0, so the last id ends up on top: ids [5, 7, 9] give a list
     * starting 9, 7, 5. After the inserts the list scrolls to the top and the observer is told.
     */
    public void addPidIdsList(ArrayList<Integer> paramsId) {
        for (int id : paramsId) {
            getItems().add(0, ParamCollector.get().getParameterById(id));
            notifyItemInserted(0);
        }
        mRecyclerView.smoothScrollToPosition(0);
        mItemListChangedObserver.onUpdateWholeRtdTable();
    }

    /**
     * Takes a poll reference for each row currently attached, then registers for parameter
     * updates.
     */
    public void startPoll() {
        int count = mRecyclerView.getChildCount();
        for(int i = 0; i < count; i++) {
            RowHolder holder = (RowHolder)mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            holder.startPoll();
        }
        ObdParameter.addParameterUpdateListener(mParameterUpdateListener);
    }

    public void stopPoll() {
        // The listener is removed before the rows release their references, so no new updates are
        // posted for rows that are stopping. Runnables already posted still run.
        ObdParameter.removeParameterUpdateListener(mParameterUpdateListener);
        int count = mRecyclerView.getChildCount();
        for(int i = 0; i < count; i++) {
            RowHolder holder = (RowHolder)mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            holder.stopPoll();
        }
    }

    /**
     * Only parameters that currently have a bound row change right away. Every other row picks up
     * the flag through isExpanded on its next bind.
     */
    public void expandAll() {
        setExpanded(true);
        for (ObdParameter parameter : mParamList) {
            RowHolder holder = (RowHolder) parameter.getBindObject();
            if (holder != null) {
                holder.expand();
            }
        }
    }

    /**
     * Works like expandAll, but collapses the rows and clears the flag.
     */
    public void collapseAll() {
        setExpanded(false);
        for (ObdParameter parameter : mParamList) {
            RowHolder holder = (RowHolder) parameter.getBindObject();
            if (holder != null) {
                holder.collapse();
            }
        }
    }

    /**
     * Redraws every attached row in full from its bound parameter.
     */
    public void updateVisibleViews() {
        if (mRecyclerView != null) {
            final int count = mRecyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                RowHolder holder = (RowHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                holder.updateUi();
            }
        }
    }

    @Override
    public long getItemId (int position) {
        // The parameter's own id serves as the item id.
        return mParamList.get(position).getId();
    }

    /**
     * A row view bound to one ObdParameter. It holds that parameter's poll reference while
     * attached and redraws whenever the adapter's listener forwards an update for it.
     */
    class RowHolder extends BackgroundSwappingHolder implements ItemTouchHelperRowSelect {
        private View mView;
        final ViewGroup rootGroup;
        final ViewGroup expGroup;
        final ViewGroup headerGroup;
        final TextView paramRequest;
        final TextView paramHeader;
        final TextView paramValue;
        final TextView paramUnit;
        final TextView paramError;
        final TextView paramDebug;
        final TextView paramRefCount;
        final TextView paramTime;
        final TextView paramSummary;
        final ImageView dragHandle;
        /**
         * Tracks whether expGroup is showing, so repeated expand or collapse calls do nothing.
         */
        boolean mExpanded = false;
        /**
         * Ensures the parameter's reference count moves exactly once for each start and stop pair,
         * even when both the adapter and the window call startPoll.
         */
        boolean mPollIsRunning = false;
        ObdParameter<RowHolder> mParameter = null;
        private boolean showResume = false;

        @SuppressLint("ClickableViewAccessibility")
        RowHolder(Context context, View itemView, MultiSelector selector, boolean showResume) {
            super(itemView, selector, R.color.color_selected);
            this.showResume = showResume;
            mView = itemView;
            paramRequest = (TextView)mView.findViewById(R.id.pid_row_request);
            paramHeader = (TextView)mView.findViewById(R.id.pid_row_header);
            paramValue = (TextView)mView.findViewById(R.id.pid_row_value);
            paramUnit = (TextView)mView.findViewById(R.id.pid_row_unit);
            paramSummary = (TextView) mView.findViewById(R.id.pid_row_summary);
            paramError = (TextView)mView.findViewById(R.id.pid_row_error);
            paramDebug = (TextView)mView.findViewById(R.id.pid_row_debug);
            paramRefCount = (TextView)mView.findViewById(R.id.pid_row_ref);
            paramTime = (TextView)mView.findViewById(R.id.pid_row_time);
            paramUnit.setTextColor(mActivePrimaryColor);
            paramTime.setTextColor(mActivePrimaryColor);

            rootGroup = (ViewGroup)mView.findViewById(R.id.pid_row_root_group);
            expGroup = (ViewGroup)mView.findViewById(R.id.pid_row_expandable_group);
            headerGroup = (ViewGroup)mView.findViewById(R.id.pid_row_header_group);

            paramSummary.setVisibility(showResume ? View.VISIBLE : View.GONE);

            // Child changes in rootGroup, such as expGroup appearing or going away, animate over
            // mAnimDuration as read when this holder was built.
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setDuration(mAnimDuration);
            rootGroup.setLayoutTransition(layoutTransition);

            // This image view shows the drag icon. Its touch listener starts a drag the moment it
            // is pressed.
            dragHandle = (ImageView)mView.findViewById(R.id.pid_row_favor_star);
            dragHandle.setImageResource(R.drawable.ic_dehaze_black_24dp);
            ColorStateList color = AppCompatResources.getColorStateList(context,
                    R.color.cardview_dark_background);
            ImageViewCompat.setImageTintList(dragHandle, color);
            dragHandle.setOnTouchListener(mDragTouchListener);

            // Both clicks report this row's adapter position to the interaction listener.
            itemView.setOnClickListener(mParamClickListener);
            itemView.setOnLongClickListener(mParamOnLongClickListener);
        }

        void setShowResume(boolean flag) {
            showResume = flag;
            paramSummary.setVisibility(showResume ? View.VISIBLE : View.GONE);
        }

        void startPoll() {
            // mParameter must already be bound; it is null until bindModel runs.
            if (mPollIsRunning) return;
            mPollIsRunning = true;
            mParameter.incrementRefCount();
        }

        void stopPoll() {
            if (!mPollIsRunning) return;
            mPollIsRunning = false;
            mParameter.decrementRefCount();
        }

        private void expand() {
            simpleExpand();
        }

        private void collapse() {
            simpleCollapse();
        }

        void bindModel(ObdParameter<RowHolder> parameter) {
            // The previous parameter is unbound, unless another holder has bound it since, so its
            // later updates no longer reach this recycled holder. The new one, or the same one
            // bound elsewhere since, is unbound first to clear any other holder it was bound to,
            // then bound to this one.
            if (parameter != mParameter) {
                if (mParameter != null && mParameter.getBindObject() == this) {
                    mParameter.unbindObject();
                }
                mParameter = parameter;
            }
            // Runs even when the parameter did not change, so the binding is restored if another
            // holder took it in the meantime.
            mParameter.unbindObject();
            mParameter.bindObject(this);

            // The expanded state and updateUi are re-applied on every bind.
            if (isExpanded()) {
                simpleExpand();
            } else {
                simpleCollapse();
            }
            updateUi();
        }

        private void simpleExpand() {
            if (mExpanded) {
                return;
            }
            mExpanded = true;
            expGroup.setVisibility(View.VISIBLE);
        }

        private void simpleCollapse() {
            if (!mExpanded) return;
            mExpanded = false;
            expGroup.setVisibility(View.GONE);
        }

        /**
         * Entry point for the update listener. After the stale parameter is unbound here, the
         * listener drops its later updates at the null bind check until some holder binds it
         * again.
         */
        private void updateUi(ObdParameter obdParameter) {
            if (mParameter != obdParameter) {
                // This call was destined for some other object
                obdParameter.unbindObject();
                return;
            }
            updateUi();
        }

        private void updateUi() {
            // The request, title and summary are filled in first, so they show whether the
            // parameter is present or not.
            paramRequest.setText(mParameter.getElmCommand().getRequest());
            paramHeader.setText(mParameter.getTitle());
            paramSummary.setText(mParameter.getSummary());
            // Any presence other than ON greys the row out with N/A and returns before the
            // value, unit and reference fields are filled.
            if (mParameter.getPresent() != ObdParameter.PRESENT_STATE_ON) {
                paramHeader.setTextColor(mInactivePrimaryColor);
                paramSummary.setTextColor(mInactivePrimaryColor);
                paramValue.setTextColor(mInactivePrimaryColor);
                paramRequest.setTextColor(mInactivePrimaryColor);
                paramDebug.setTextColor(mInactivePrimaryColor);
                paramRefCount.setTextColor(mInactivePrimaryColor);
                paramError.setTextColor(mInactivePrimaryColor);
                paramTime.setTextColor(mInactivePrimaryColor);

                // The font goes back to normal size because an earlier long value may have left
                // this recycled row on the small font.
                paramValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalFontSize);
                paramValue.setText("N/A");
                paramUnit.setText("");
                paramError.setText("");
                paramTime.setText("");
                dragHandle.setImageResource(R.drawable.ic_dehaze_black_24dp);
                return;
            }

            paramHeader.setTextColor(mActivePrimaryColor);
            paramSummary.setTextColor(mActiveSecondaryColor);
            paramValue.setTextColor(mActivePrimaryColor);
            paramUnit.setTextColor(mActivePrimaryColor);
            paramRequest.setTextColor(mActiveSecondaryColor);
            paramTime.setTextColor(mActiveSecondaryColor);
            paramDebug.setTextColor(mActiveSecondaryColor);
            paramRefCount.setTextColor(mActiveSecondaryColor);

            // This sets the unit before updateUiValue runs, which may clear it again if there is
            // no value yet.
            paramUnit.setText(mParameter.getUnit());

            updateUiValue(mParameter);
            updateUiRef();
        }

        /**
         * Shows this parameter's reference count against the total across all parameters, for
         * example "[2/7]".
         */
        private void updateUiRef() {
            paramRefCount.setText(String.format(Locale.getDefault(),
                    "[%d/%d]", mParameter.readRef(), ObdParameter.readTotalRef()));
        }

        private void updateUiValue(ObdParameter obdParameter) {
            // Ignores values for any parameter other than the one currently bound.
            if (mParameter != obdParameter) return;

            ObdValue value = mParameter.getObdValue();
            // With no value received yet, only the value and unit are reset. The error, time and
            // debug fields keep what they had.
            if (value == null) {
                paramValue.setText("N/A");
                paramUnit.setText("");
                return;
            }
            if (value.getValue().length() > LIMIT_VALUE_LENGTH) {
                paramValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallFontSize);
            } else {
                paramValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalFontSize);
            }

            // Red when the current command state is positive, or when the previous state was
            // positive and the current one is non-zero. With previous 1 and current -1 the text is
            // red; with previous 0 and current -1, or previous 1 and current 0, it is blue.
            if ((mParameter.getPrevCommandState() > 0
                    && mParameter.getCurrentCommandState() != 0)
                    || mParameter.getCurrentCommandState() > 0) {
                paramError.setTextColor(Color.RED);
            } else {
                paramError.setTextColor(Color.BLUE);
            }
            paramValue.setText(mParameter.getValue());
            paramUnit.setText(mParameter.getUnit());
            // A negative current state clears the error text. Zero or higher shows the parameter's
            // error string.
            if (mParameter.getCurrentCommandState() >= 0) {
                paramError.setText(mParameter.getError());
            } else {
                paramError.setText("");
            }

            // The update time comes from the parameter's task. A parameter without a task shows no
            // time.
            CommandTask task = mParameter.getTask();
            if (task != null) {
                paramTime.setText(task.getFormattedUpdateTime());
            } else {
                paramTime.setText("");
            }

            paramDebug.setText(mParameter.getElmCommand().getDebugMessage());
        }

        @Override
        public void onItemSelected() {
            // While a row is being dragged or swiped, it gets the border and the accent tint on
            // its handle.
            itemView.setBackground(mBorder);
            ImageViewCompat.setImageTintList(dragHandle, mSelectedColor);
        }

        @Override
        public void onItemClear() {
            // Runs when the touch interaction ends. The row loses its border, and the observer is
            // asked to update the whole table so it reflects the current list order.
            itemView.setBackground(null);
            ImageViewCompat.setImageTintList(dragHandle, mUnselectedColor);
            mItemListChangedObserver.onUpdateWholeRtdTable();
        }

        final View.OnClickListener mParamClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRealTimeDataListAdapterListener != null) {
                    mRealTimeDataListAdapterListener.onParamItemClick(getAdapterPosition());
                }
            }
        };

        final View.OnLongClickListener mParamOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When no listener is set the long click is not consumed, so the default handling
                // carries on.
                return mRealTimeDataListAdapterListener != null
                        && mRealTimeDataListAdapterListener.onParamItemLongClick(getAdapterPosition());
            }
        };

        @SuppressLint("ClickableViewAccessibility")
        final View.OnTouchListener mDragTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Long-press dragging is turned off in the callback, so a drag starts only when
                // the handle itself is pressed. Returning true consumes the press so the row's own
                // click handling does not start.
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    mItemTouchHelper.startDrag(RowHolder.this);
                    return true;
                }
                return false;
            }
        };

    }

    /**
     * Registered only between the adapter's startPoll and stopPoll. Callbacks can come from any
     * thread, which is why each one posts its work to mResponseHandler.
     */
    private final ObdParameter.ParameterUpdateListener<RowHolder> mParameterUpdateListener
            = new ObdParameter.ParameterUpdateListener<RowHolder>() {
        @Override
        public void onParameterUpdated(final int updateMode, final @Nullable ObdParameter<RowHolder> obdParameter) {
            // A null parameter with UPDATE_UI_REF refreshes only the [own/total] reference counters of
            // the visible rows. Every other call needs a non-null parameter.
            if ((obdParameter == null) && (updateMode == ObdParameter.UPDATE_UI_REF)) {
                mResponseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecyclerView != null) {
                            final int count = mRecyclerView.getChildCount();
                            for (int i = 0; i < count; i++) {
                                RowHolder holder = (RowHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                                holder.updateUiRef();
                            }
                        }
                    }
                });
                return;
            }
            // Parameters with no bound row are skipped before posting. The binding is checked
            // again inside the runnable because rows can be rebound before it runs.
            if (obdParameter.getBindObject() == null) {
                return;
            }
            mResponseHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (obdParameter.getBindObject() != null) {
                        // UPDATE_UI_VALUE refreshes only the value fields; every other mode redraws the
                        // whole row.
                        if (updateMode == ObdParameter.UPDATE_UI_VALUE) {
                            obdParameter.getBindObject().updateUiValue(obdParameter);
                        } else {
                            obdParameter.getBindObject().updateUi(obdParameter);
                        }
                    }
                }
            });
        }

        @Override
        public void onParameterPresentChanged(final ObdParameter<RowHolder> obdParameter) {
            // A parameter whose presence changes gets a full redraw. Afterwards the adapter-wide
            // expanded state is applied again to the holder captured here.
            final RowHolder holder = obdParameter.getBindObject();
            if (holder == null) {
                return;
            }
            mResponseHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (obdParameter.getBindObject() != null) {
                        obdParameter.getBindObject().updateUi(obdParameter);
                        if (isExpanded()) {
                            holder.expand();
                        } else {
                            holder.collapse();
                        }
                    }
                }
            });
        }
    };

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /**
     * An inner class, so it reads the outer adapter's swipe setting. Moves and dismissals go
     * through mAdapter, which is the adapter that created this callback.
     */
    class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final RealTimeDataListAdapter mAdapter;

        public ItemTouchHelperCallback(RealTimeDataListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Turning off long-press drag leaves long clicks to the row listener. Drags start only
            // from the handle.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Even though this returns true, swiping still happens only when getMovementFlags
            // gives swipe directions.
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags, swipeFlags;
            // When enabled, rows can be dragged up or down and swiped toward either side;
            // otherwise both flag sets are zero.
            if (mEnableSwipeAndMovement) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            dragFlags = 0;
            swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            // Returns true whatever onItemMove reports.
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // Only the start of a drag or swipe is handled here. The return to idle is handled by
            // clearView.
            if ((actionState == ItemTouchHelper.ACTION_STATE_DRAG ||
                    actionState == ItemTouchHelper.ACTION_STATE_SWIPE)) {
                if (viewHolder instanceof ItemTouchHelperRowSelect) {
                    ItemTouchHelperRowSelect itemTouchHelperViewHolder =
                            (ItemTouchHelperRowSelect) viewHolder;
                    itemTouchHelperViewHolder.onItemSelected();
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof ItemTouchHelperRowSelect) {
                ItemTouchHelperRowSelect itemTouchHelperViewHolder =
                        (ItemTouchHelperRowSelect) viewHolder;
                itemTouchHelperViewHolder.onItemClear();
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // A swipe in either direction removes the row at its current adapter position.
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Registered on attach and unregistered on detach, so preference changes are heard only while
     * the adapter is attached to a list.
     */
    private void registerPreference() {
        PreferenceManager.getDefaultSharedPreferences(App.getContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterPreference() {
        PreferenceManager.getDefaultSharedPreferences(App.getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the summary preference is handled. Attached rows change at once, and other rows get
        // the new setting when they are next bound.
        if (key.equals(App.getContext().getString(R.string.show_pid_summary_in_rtd_list_preference_key))) {
            mShowResume = QueryPreferences.getShowResume(App.getContext());
            if (mRecyclerView != null) {
                final int count = mRecyclerView.getChildCount();
                for (int i = 0; i < count; i++) {
                    RowHolder holder = (RowHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                    holder.setShowResume(mShowResume);
                }
            }
        }
    }
}
