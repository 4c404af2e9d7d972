/*
 * Shows a parameter's value and unit in two text views and scales the value's font by its text
 * length. onCreate copies pixel sizes from a dimension array once; each onParameterUpdate sets
 * both texts, then picks one of four sizes by length bucket and applies it only when it differs
 * from the current size. onParameterUpdate writes to the views, so onCreateView must have run
 * first.
 */
package com.cysatix.obdcarcontrol;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.obd.ObdParameter;

public class RealTimeDataDefaultContentFragment extends RealTimeDataContentFragment {

    //text size dependency
    public static final int LESS_OR_EQUAL_4 = 4;
    public static final int LESS_OR_EQUAL_6 = 6;
    public static final int LESS_OR_EQUAL_8 = 8;

    /**
     * Indexes into mTextFontSizeInPx, one per length bucket; the dimension array needs at least
     * four entries, or the higher buckets throw ArrayIndexOutOfBoundsException.
     */
    private static final int INDEX_SIZE_LESS_OR_EQUAL_4 = 0;
    private static final int INDEX_SIZE_LESS_OR_EQUAL_6 = 1;
    private static final int INDEX_SIZE_LESS_OR_EQUAL_8 = 2;
    private static final int INDEX_SIZE_DEFAULT = 3;


    /**
     * Fallback size for array entries that are missing or not a dimension.
     */
    private int mDefaultFontSizeInPx;
    float[] mTextFontSizeInPx;


    TextView mParameterValue, mParameterUnit;

    public RealTimeDataDefaultContentFragment() {
        // Required empty public constructor
    }

    public static RealTimeDataDefaultContentFragment newInstance() {
        RealTimeDataDefaultContentFragment fragment = new RealTimeDataDefaultContentFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        // The sizes are copied into plain floats so the TypedArray can be recycled right away and
        // every later update reads the copy.
        TypedArray textSizeArray = resources.obtainTypedArray(R.array.pid_value_font_dimens);
        mDefaultFontSizeInPx = resources.getDimensionPixelSize(R.dimen.detail_pid_value_font_size_default);
        mTextFontSizeInPx = new float[textSizeArray.length()];
        for (int i = 0; i < textSizeArray.length(); ++i) {
            mTextFontSizeInPx[i] = textSizeArray.getDimensionPixelSize(i, mDefaultFontSizeInPx);
        }
        textSizeArray.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rtd_default_content, container, false);

        mParameterValue = (TextView) view.findViewById(R.id.detail_pid_value);
        mParameterUnit = (TextView) view.findViewById(R.id.detail_pid_unit);

        return view;
    }

    @Override
    public void onParameterUpdate(ObdParameter parameter) {
        // The value is only shown when the presence is ON and the error code is 0; otherwise the
        // view shows "n/a" and an empty unit.
        if (parameter.getPresent() == ObdParameter.PRESENT_STATE_ON && parameter.getErrorCode() == 0) {
            String value = parameter.getValue();
            if (value.isEmpty()) {
                mParameterValue.setText(R.string.n_a);
            } else {
                mParameterValue.setText(value);
            }
            mParameterUnit.setText(parameter.getUnit());
        } else {
            mParameterValue.setText(R.string.n_a);
            mParameterUnit.setText("");
        }

        // Buckets on the text just set, e.g. 1234.5 has 6 characters and takes index 1, while
        // 12345678.9 has 10 and takes the default index 3.
        float currentSize;
        if (mParameterValue.getText().length() <= LESS_OR_EQUAL_4) {
            currentSize = mTextFontSizeInPx[INDEX_SIZE_LESS_OR_EQUAL_4];
        } else if (mParameterValue.getText().length() <= LESS_OR_EQUAL_6) {
            currentSize = mTextFontSizeInPx[INDEX_SIZE_LESS_OR_EQUAL_6];
        } else if (mParameterValue.getText().length() <= LESS_OR_EQUAL_8) {
            currentSize = mTextFontSizeInPx[INDEX_SIZE_LESS_OR_EQUAL_8];
        } else {
            currentSize = mTextFontSizeInPx[INDEX_SIZE_DEFAULT];
        }

        // getTextSize returns pixels, the same unit passed to setTextSize, so an unchanged size is
        // skipped and causes no new layout pass.
        if (currentSize != mParameterValue.getTextSize()) {
            mParameterValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        }
    }
}
