/*
 * Keeps an int preference that is picked on a SeekBar in a dialog and shown, formatted, in the
 * preference row. Range, default and format string come from XML attributes at construction. The
 * dialog maps the bar's zero-based progress onto the min to max range. Only a positive close
 * persists the new value and refreshes the row, and onCreateView caches the row's value TextView
 * so update can redraw it after each bind.
 */
package com.cysatix.obdcarcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference {
    private SeekBar mSeekBar;
    /**
     * Row value text, null until onCreateView; update draws nothing while it is null.
     */
    TextView mValueText;
    TextView mDialogValue;
    private String mValueFormat;
    private int mMax;
    private int mMin;
    /**
     * Fallback used when neither the XML attribute nor the typed array supplies a default.
     */
    private static final int DEFAULT_VALUE = 15;
    private int mCurrentValue;
    private int mDefaultValue;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View myView = super.onCreateView(parent);
        mValueText = (TextView) myView.findViewById(R.id.value);
        return myView;
    }

    private void initialize(AttributeSet attrs) {
        String attributeSpace = "http://schemas.android.com/apk/res/android";
        // min, max and defaultValue are read from the android namespace, defaulting to 0, 100 and
        // 15.
        mDefaultValue = attrs.getAttributeIntValue(attributeSpace, "defaultValue", DEFAULT_VALUE);
        mMin = attrs.getAttributeIntValue(attributeSpace, "min", 0);
        mMax = attrs.getAttributeIntValue(attributeSpace, "max", 100);
        // valueFormat is a string resource in the app's own namespace; an id of 0 means the
        // attribute is absent.
        int id = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/com.cysatix.obdcarcontrol", "valueFormat", 0);
        if (id != 0) {
            mValueFormat = getContext().getResources().getString(id);
        } else {
            // no format given, show the plain number
            mValueFormat = "%d";
        }
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        update();
    }

    public void update() {
        if (mValueText != null) {
            mValueText.setText(String.format(mValueFormat, mCurrentValue));
        }
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.preference_seek_bar, null);

        mSeekBar = (SeekBar) layout.findViewById(R.id.selector);
        // The bar's range is 0 to mMax - mMin; its progress is the value less mMin.
        mSeekBar.setMax(mMax - mMin);
        // Example: min 5, max 60 and value 20 give a bar max of 55 and progress 15; a value below
        // mMin gives negative progress, which SeekBar clamps to 0.
        mSeekBar.setProgress(mCurrentValue - mMin);
        mDialogValue = (TextView) layout.findViewById(R.id.value);
        mDialogValue.setText(String.format(mValueFormat, mCurrentValue));

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Adds mMin back so the dialog text shows the real value while dragging, before
                // anything is persisted.
                mDialogValue.setText(String.format(mValueFormat, mSeekBar.getProgress() + mMin));
            }
        });

        builder.setView(layout);
        super.onPrepareDialogBuilder(builder);
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // A cancelled dialog leaves the stored value untouched.
            setCurrentValue(mSeekBar.getProgress() + mMin);
        }
    }


    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        return ta.getInteger(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted value is read back, falling back to mDefaultValue from the
        // attributes; otherwise the default from onGetDefaultValue is stored.
        setCurrentValue(restoreValue ? getPersistedInt(mDefaultValue) : (Integer) defaultValue);
    }

    private void setCurrentValue(int value) {
        mCurrentValue = value;
        // The value is persisted before the notifications, so dependents and the row, redrawn
        // through onBindView and update, see it.
        persistInt(value);
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }
}
