/*
 * Hosts a swipeable pager of real-time data pages, one per entry of a long array of parameter
 * indexes passed in the arguments. While the fragment is started, it holds at most one reference
 * count, on the ObdParameter of the page on screen. Page selection flows from the ViewPager
 * listener into setCurrentDisplayPosition, which moves the reference from the old parameter to the
 * new one and then tells the hosting activity with CMD_POS_CHANGED. onStart takes the reference,
 * onStop releases it, and the saved page is restored with counting suspended. The activity must
 * implement the listener interface, which also hears CMD_ATTACHED and CMD_DETACHED.
 */
package com.cysatix.obdcarcontrol;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysatix.obdcarcontrol.database.DbAdapter;
import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.tools.Logger;

/**
 * Hosts the ViewPager with the real-time data pages and keeps the reference count
 * of the currently displayed parameter.
 */

public class RealTimeDataViewPagerHostFragment extends Fragment {

    private ViewPager mViewPager;

    /**
     * Command ids sent as commandId to the activity's listener callback.
     */
    public static final int CMD_ATTACHED = 0;
    public static final int CMD_DETACHED = 1;
    public static final int CMD_POS_CHANGED = 2;
    public static final String ARGS_ITEM_POSITION = "ARGS_ITEM_POSITION";
    public static final String ARGS_ITEM_POSITIONS_LIST = "ARGS_ITEM_POSITIONS_LIST";
    public static final String BUNDLE_CURRENT_ITEM_POSITION = "CUR_POS";
    /**
     * NO_POSITION marks that no page is chosen; getParameter maps it to null rather than indexing
     * the array.
     */
    private static final int NO_POSITION = -1;
    private int mCurrentItemPosition = NO_POSITION;
    private int mSavedItemPosition = NO_POSITION;
    /**
     * Set only around the saved-page restore in onViewStateRestored, so that programmatic page
     * change does not move a reference.
     */
    private boolean mProhibitedRefCounting = false;
    /**
     * True between onStart and onStop; page changes outside that span leave the counts alone,
     * since onStart recomputes the parameter from the current position.
     */
    private boolean mFragmentIsStarted = false;
    /**
     * The parameter currently holding this fragment's reference, or null when none is held.
     */
    private ObdParameter mParameter;
    /**
     * Page index to parameter index table; its length is also the adapter's page count.
     */
    private long[] mItemPositionsList;
    private OnRealTimeDataPagerHolderFragmentInteractionListener mListener;

    public RealTimeDataViewPagerHostFragment() {
        // Required empty public constructor
    }

    /**
     * paramPosition is the initial page, and pidArray maps each page to an index into
     * ParamCollector's items.
     */
    public static RealTimeDataViewPagerHostFragment newInstance(int paramPosition, long[] pidArray) {
        RealTimeDataViewPagerHostFragment instance = new RealTimeDataViewPagerHostFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_ITEM_POSITION, paramPosition);
        args.putLongArray(ARGS_ITEM_POSITIONS_LIST, pidArray);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentItemPosition = getArguments().getInt(ARGS_ITEM_POSITION);
            mSavedItemPosition = mCurrentItemPosition;
            mItemPositionsList = getArguments().getLongArray(ARGS_ITEM_POSITIONS_LIST);
        }
        // A saved position from a recreated fragment wins over the argument position for the page
        // restore, while mCurrentItemPosition keeps the argument value until a page is selected.
        if (savedInstanceState != null) {
            mSavedItemPosition = savedInstanceState.getInt(BUNDLE_CURRENT_ITEM_POSITION);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View linearLayout = inflater.inflate(R.layout.fragment_detail_pid_viewpager, container, false);

        mViewPager = (ViewPager) linearLayout.findViewById(R.id.pid_detail_view_pager);
        // true asks the ViewPager to draw pages from last to first while the transformer scales
        // them.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentDisplayPosition(position);
            }
        });
        // The adapter uses the child fragment manager, so page fragments belong to this host;
        // FragmentStatePagerAdapter may destroy off-screen pages and keep only their saved state.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The long entry is narrowed to int as the parameter index; the page index and
                // total count go along too.
                return RealTimeDataFrameFragment.newInstance((int) mItemPositionsList[position],
                        position, mItemPositionsList.length);
            }

            @Override
            public int getCount() {
                return mItemPositionsList.length;
            }

            @Override
            public String getPageTitle(int position) {
                // The title is taken from the DbAdapter real-time parameter list at the page
                // position itself, not through mItemPositionsList.
                return ((ObdParameter) DbAdapter.get().getRealTimeDataParamList().get(position)).getTitle();
            }
        });
        return linearLayout;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restore the saved page without touching the parameter reference counts.
        mProhibitedRefCounting = true;
        mViewPager.setCurrentItem(mSavedItemPosition);
        // The flag covers only this call, so selection callbacks fired during it update
        // mCurrentItemPosition without touching ref counts.
        mProhibitedRefCounting = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRealTimeDataPagerHolderFragmentInteractionListener) {
            mListener = (OnRealTimeDataPagerHolderFragmentInteractionListener) context;
        } else {
            // Attaching to a context without the listener fails here instead of at the first
            // callback.
            throw new RuntimeException(context.toString()
                    + " must implement OnRealTimeDataPagerHolderFragmentInteractionListener");
        }
        mListener.onRealTimeDataPagerHolderFragmentInteraction(RealTimeDataViewPagerHostFragment.this,
                CMD_ATTACHED);
    }

    @Override
    public void onDetach() {
        // The detach notice goes out before the listener is cleared; after that, page changes
        // notify nobody.
        if (mListener != null) {
            mListener.onRealTimeDataPagerHolderFragmentInteraction(RealTimeDataViewPagerHostFragment.this,
                    CMD_DETACHED);
        }
        mListener = null;
        super.onDetach();
    }

    private void setCurrentDisplayPosition(int position) {
        mCurrentItemPosition = position;
        // Counts are adjusted before the listener is notified, so when the fragment is started the
        // new page's parameter already holds the reference by the time CMD_POS_CHANGED arrives.
        onDisplayPositionChanged(mCurrentItemPosition);
        if (mListener != null)
            mListener.onRealTimeDataPagerHolderFragmentInteraction(RealTimeDataViewPagerHostFragment.this,
                    CMD_POS_CHANGED);
    }

    public int getDisplayPosition() {
        return mCurrentItemPosition;
    }

    private void onDisplayPositionChanged(int position) {
        // References are reassigned only while the fragment is started
        // and the position is not being restored.
        if (mProhibitedRefCounting || !mFragmentIsStarted) return;
        // The old reference is released before the new one is taken. For example, swiping from
        // page 2 to page 3 decrements the parameter at mItemPositionsList[2] and increments the
        // one at mItemPositionsList[3].
        if (mParameter != null) {
            mParameter.decrementRefCount();
        }
        mParameter = getParameter(position);
        if (mParameter != null) {
            mParameter.incrementRefCount();
        }
    }

    private ObdParameter getParameter(int position) {
        if (position == NO_POSITION) return null;
        // Any position other than NO_POSITION must be inside mItemPositionsList, and its entry
        // must be inside ParamCollector's item array, or an ArrayIndexOutOfBoundsException
        // follows; a null element yields null.
        return ParamCollector.get().getItems()[(int) mItemPositionsList[position]];
    }

    public void clearAdapter() {
        // Saving the position first lets a later onViewStateRestored return to the same page after
        // the adapter is dropped.
        mSavedItemPosition = mCurrentItemPosition;
        mViewPager.setAdapter(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        mFragmentIsStarted = true;
        // The reference is taken from mCurrentItemPosition here, so a page restored while counting
        // was suspended still gets its reference.
        mParameter = getParameter(getDisplayPosition());
        if (mParameter != null) {
            mParameter.incrementRefCount();
        } else {
            // the current position doesn't map to a parameter,
            // so go back to the previous fragment
            reduceFragmentStack(getFragmentManager());
            Logger.d("Mismatch parameter. Fragment stack reduced");
        }
    }

    @Override
    public void onStop() {
        // Nulling the field after the decrement keeps onDisplayPositionChanged and a later onStop
        // from releasing the same reference twice.
        if (mParameter != null) {
            mParameter.decrementRefCount();
            mParameter = null;
        }
        mFragmentIsStarted = false;
        super.onStop();
    }

    /**
     * @param manager
     * @return true, if fragmentManager has been reduced on RealTimeDataViewPagerHostFragment,
     * false when nothing to do
     */
    public static boolean reduceFragmentStack(FragmentManager manager) {
        if (manager != null) {
            // The host is looked up by its class name as tag, and the back stack entry popped
            // below uses that same name.
            RealTimeDataViewPagerHostFragment parentFragment
                    = (RealTimeDataViewPagerHostFragment)
                    manager.findFragmentByTag(RealTimeDataViewPagerHostFragment.class.getName());
            if (parentFragment != null) {
                // Clearing the adapter first records the current page in mSavedItemPosition before
                // the pop.
                parentFragment.clearAdapter();

                // the RealTimeDataListFragment may not exist yet
                RealTimeDataListFragment listFragment
                        = (RealTimeDataListFragment) manager.findFragmentByTag(
                        RealTimeDataListFragment.class.getName());
                (listFragment == null ? RealTimeDataListFragment.newInstance() : listFragment)
                        .setPosition(parentFragment.getDisplayPosition());
                // POP_BACK_STACK_INCLUSIVE also removes the entry named after this class, not just
                // the entries above it.
                manager.popBackStack(RealTimeDataViewPagerHostFragment.class.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate into mSavedItemPosition, which onViewStateRestored then applies.
        outState.putInt(BUNDLE_CURRENT_ITEM_POSITION, mCurrentItemPosition);
    }

    /**
     * Scales pages between MIN_SCALE and 1 and fades them between MIN_ALPHA and 1 as they slide;
     * position is the page's offset from centre in page widths.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.95f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // scaleFactor stays at MIN_SCALE once the absolute position reaches 0.05, so
                // shrinking happens only near centre. At that floor a 1000 by 2000 page gives
                // vertMargin 50 and horzMargin 25, so the translation 25 - 50/2 is zero.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // The fade below maps scale linearly onto alpha: 0.95 gives 0.5 and 1 gives 1,
                // e.g. 0.975 gives 0.5 + 0.5 * 0.5 = 0.75.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Implemented by the hosting activity; obj is the sending fragment and commandId is one of
     * CMD_ATTACHED, CMD_DETACHED or CMD_POS_CHANGED.
     */
    public interface OnRealTimeDataPagerHolderFragmentInteractionListener {
        void onRealTimeDataPagerHolderFragmentInteraction(RealTimeDataViewPagerHostFragment obj, int commandId);
    }
}
