/*
 * Shows one OBD parameter, chosen by its index in the ParamCollector items, inside a frame. The
 * frame hosts a child content fragment and fills summary, update-time, execute-time and debug text
 * views around it. Between onStart and onStop it listens for parameter updates. It posts each one
 * to a Handler and refreshes only when the update is about its own parameter. The request-started
 * flag survives recreation through the saved-state bundle, and startRequest and stopRequest do
 * nothing but flip it.
 */
package com.cysatix.obdcarcontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.obd.CommandTask;
import com.cysatix.obdcarcontrol.obd.ObdParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class RealTimeDataFrameFragment extends Fragment {
    public static final String BUNDLE_REQUEST_STARTED = "BUNDLE_REQUEST_STARTED";
    public static final String ARGS_PARAMETER_ID = "ARGS_PARAMETER_ID";
    public static final String ARGS_PARAMETER_POS = "ARGS_REQUEST_STARTED";
    public static final String ARGS_PARAMETERS_COUNT = "ARGS_PARAMETERS_COUNT";
    int mParamItemId;
    ObdParameter<RealTimeDataFrameFragment> mParameter;
    /**
     * Bound to the looper of the thread that creates the fragment, so listener callbacks posted
     * here touch the views on that thread.
     */
    private final Handler mResponseHandler = new Handler();
    /**
     * Restored in onCreate and written in onSaveInstanceState, so a recreated frame keeps its
     * started state.
     */
    private boolean mRequestStarted = false;
    RealTimeDataContentFragment mContentFragment;
    TextView mParameterSummary;
    TextView mParameterUpdateTime;
    TextView mParameterExecTime;
    TextView mParameterDebug;

    public static RealTimeDataFrameFragment newInstance( int paramId, int requestStarted, int parametersCount ) {
        RealTimeDataFrameFragment fragment = new RealTimeDataFrameFragment();
        Bundle args = new Bundle();
        args.putInt( ARGS_PARAMETER_ID, paramId );
        args.putInt( ARGS_PARAMETER_POS, requestStarted );
        args.putInt( ARGS_PARAMETERS_COUNT, parametersCount );
        fragment.setArguments( args );
        return fragment;
    }

    public RealTimeDataFrameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if( savedInstanceState != null ) {
            mRequestStarted = savedInstanceState.getBoolean( BUNDLE_REQUEST_STARTED );
        }
        if( getArguments() != null ) {
            mParamItemId = getArguments().getInt( ARGS_PARAMETER_ID );
            // The id is used directly as an array index, so it must lie within the bounds of the
            // collector's items array.
            mParameter = ParamCollector.get().getItems()[mParamItemId];
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate( R.layout.fragment_rtd_frame, container, false );
        FragmentManager manager = getChildFragmentManager();
        // On recreation the child is looked up under the decimal id string that
        // onSaveInstanceState used, for example id 5 gives key "5"; a fresh one is built only if
        // none was saved.
        if( savedInstanceState != null )
            mContentFragment = (RealTimeDataContentFragment) manager.getFragment( savedInstanceState, Integer.toString( mParamItemId ) );
        if( mContentFragment == null ) {
            mContentFragment = getContentFragment( mParameter );
        }
        // Replace, rather than add, leaves the container holding just this one content fragment,
        // whether it is new or restored.
        manager.beginTransaction().replace( R.id.content_container, mContentFragment ).commit();
        mParameterSummary = (TextView) v.findViewById( R.id.pid_summary );
        mParameterUpdateTime = (TextView) v.findViewById( R.id.update_time );
        mParameterExecTime = (TextView) v.findViewById( R.id.exec_time );
        mParameterDebug = (TextView) v.findViewById( R.id.detail_pid_debug );
        return v;
    }

    @Override
    public void onSaveInstanceState( @NonNull Bundle outState ) {
        // putFragment needs mContentFragment to be registered with the child manager, which the
        // commit in onCreateView arranges.
        getChildFragmentManager().putFragment( outState, Integer.toString( mParamItemId ), mContentFragment );
        outState.putBoolean( BUNDLE_REQUEST_STARTED, mRequestStarted );
        super.onSaveInstanceState( outState );
    }

    /**
     * Calls the public static no-argument newInstance of the parameter's present-fragment class by
     * reflection; if the method is missing or the call fails, the trace is printed and the default
     * content fragment is used.
     */
    private RealTimeDataContentFragment getContentFragment( ObdParameter parameter ) {
        RealTimeDataContentFragment fragment = null;
        if( parameter != null && parameter.getPresentFragmentClass() != null ) {
            Class clazz = parameter.getPresentFragmentClass();
            try {
                Method method;
                try {
                    method = clazz.getMethod( "newInstance", (Class<?>[]) null );
                    try {
                        fragment = (RealTimeDataContentFragment) method.invoke( null );
                    } catch( IllegalAccessException e ) {
                        e.printStackTrace();
                    } catch( InvocationTargetException e ) {
                        e.printStackTrace();
                    }
                } catch( NoSuchMethodException e ) {
                    e.printStackTrace();
                }
            } finally {
                // Runs after every caught reflection failure, so those paths still return a usable
                // fragment.
                if( fragment == null )
                    fragment = RealTimeDataContentFragment.newInstance();
            }
        } else {
            fragment = RealTimeDataContentFragment.newInstance();
        }

        return fragment;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Updates arrive only while started, so the immediate updateUi catches up on any changes
        // missed while stopped.
        ObdParameter.addParameterUpdateListener( mParameterUpdateListener );
        updateUi();
    }

    @Override
    public void onStop() {
        ObdParameter.removeParameterUpdateListener( mParameterUpdateListener );
        super.onStop();
    }

    /**
     * Sets the flag only when a parameter is bound; a repeated call returns early and changes
     * nothing.
     */
    public void startRequest() {
        if( mRequestStarted )
            return;
        if( mParameter != null ) {
            mRequestStarted = true;
        }
    }

    public void stopRequest() {
        if( !mRequestStarted )
            return;
        if( mParameter != null ) {
            mRequestStarted = false;
        }
    }

    /**
     * Callbacks may arrive on any thread, so each one is posted to mResponseHandler instead of
     * touching views directly.
     */
    private final ObdParameter.ParameterUpdateListener mParameterUpdateListener = new ObdParameter.ParameterUpdateListener<RealTimeDataFrameFragment>() {
        @Override
        public void onParameterUpdated( final int updateMode, final ObdParameter<RealTimeDataFrameFragment> parameter ) {
            mResponseHandler.post( new Runnable() {
                @Override
                public void run() {
                    // UPDATE_UI_VALUE refreshes only the value part of the frame
                    if( updateMode == ObdParameter.UPDATE_UI_VALUE ){
                        updateUiValue();
                    } else {
                        // Any other mode redraws summary and value, but only if the update is
                        // about this frame's parameter.
                        updateUi( parameter );
                    }
                }
            } );
        }
        @Override
        public void onParameterPresentChanged( final ObdParameter<RealTimeDataFrameFragment> parameter ) {
            mResponseHandler.post( new Runnable() {
                @Override
                public void run() {
                    // A change of presence state alters what updateUiValue shows, so the full
                    // refresh path is used.
                    updateUi( parameter );
                }
            } );
        }
    };

    /**
     * A null parameter always refreshes; a non-null one is compared by identity, and any other
     * parameter's update is ignored.
     */
    private void updateUi( ObdParameter parameter ) {
        if( parameter != null ) {
            if( mParameter != parameter )
                return;
        }
        updateUi();
    }

    public void updateUi() {
        mParameterSummary.setText( mParameter.getSummary() );
        updateUiValue();
    }

    public void updateUiValue() {
        // Times and the command debug message are shown only when the presence is ON and the
        // error code is 0; otherwise the times are cleared.
        if( mParameter.getPresent() == ObdParameter.PRESENT_STATE_ON && mParameter.getErrorCode() == 0 ) {
            CommandTask task = mParameter.getTask();
            mParameterUpdateTime.setText( task.getFormattedUpdateTime() );
            mParameterExecTime.setText( task.getFormattedExecuteTime() );
            // With readRef 3 and a total of 10, the text reads "[3/10] " followed by the command's
            // debug message.
            mParameterDebug.setText( String.format( Locale.getDefault(), "[%d/%d] %s", mParameter.readRef(), ObdParameter.readTotalRef(), mParameter.getElmCommand().getDebugMessage() ) );
        } else {
            mParameterUpdateTime.setText( "" );
            mParameterExecTime.setText( "" );
            mParameterDebug.setText( String.format( Locale.getDefault(), "[%d/%d]", mParameter.readRef(), ObdParameter.readTotalRef() ) );
        }
        // The content fragment is told after the frame's own views are set, so both show the same
        // parameter state.
        if( mContentFragment != null )
            mContentFragment.onParameterUpdate( mParameter );
    }

}
