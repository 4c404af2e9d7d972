package com.cysatix.obdcarcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysatix.obdcarcontrol.obd.ObdParameter;

/**
 * Base content fragment: it shows an empty layout and ignores updates, and subclasses override
 * onParameterUpdate.
 */
public class RealTimeDataContentFragment extends Fragment {

    public RealTimeDataContentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RealTimeDataContentFragment.
     */
    public static RealTimeDataContentFragment newInstance() {
        RealTimeDataContentFragment fragment = new RealTimeDataContentFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rtd_emprty_content, container, false);
    }

    /**
     * Called when the displayed parameter is updated.
     *
     * @param parameter ObdParameter instance
     */
    public void onParameterUpdate(ObdParameter parameter) {
    }
}
