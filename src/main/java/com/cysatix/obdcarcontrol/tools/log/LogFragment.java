/*
 * Shows the Log list in a full-size RecyclerView created in onCreateView. While started, it is
 * registered as Log's listener, so each append refreshes the adapter on the UI thread and scrolls
 * toward the end. onStop and onDetach unregister it. onCreateView runs before onStart, so the
 * adapter and view exist when onStart uses them.
 */
package com.cysatix.obdcarcontrol.tools.log;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LogFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private LogAdapter mLogAdapter;

    public static LogFragment newInstance() {
        return new LogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.detach();
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener runs on the appending thread, so view work is posted with runOnUiThread.
        // The Thread object only serves as a Runnable there: its run is called on the UI thread,
        // and no new thread is started.
        Log.attach(new Log.OnLoggerUpdateListener() {
            @Override public void onLoggerUpdated() {
                getActivity().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mLogAdapter.notifyDataSetChanged();
                        mRecyclerView.smoothScrollToPosition(mLogAdapter.getItemCount());
                        mRecyclerView.invalidate();
                    }
                }));
            }
        });

        // Refreshes and jumps to the last entry on start, since appends made while stopped were
        // not reported.
        mLogAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(mLogAdapter.getItemCount() - 1);
        mRecyclerView.invalidate();
    }

    @Override
    public void onStop() {
        // Unregistering here stops appends from touching views after the fragment stops.
        Log.detach();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        {
            mRecyclerView = new RecyclerView(context);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // LogAdapter.onCreateViewHolder changes these layout params, so they must be set
            // before rows are created.
            mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLogAdapter = new LogAdapter(getActivity());
            mRecyclerView.setAdapter(mLogAdapter);
        }
        return mRecyclerView;
    }

}
