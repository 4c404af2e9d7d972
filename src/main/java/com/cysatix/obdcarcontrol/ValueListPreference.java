/*
 * A list preference that also shows the chosen entry's text in its widget area. The constructor
 * picks a widget layout from the widgetLayout attribute in the Android namespace, or from a layout
 * resource looked up by name. onCreateView finds the value text view, and each bind copies the
 * current entry into it.
 */
package com.cysatix.obdcarcontrol;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ValueListPreference extends ListPreference {
	TextView valueText;

	public ValueListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		valueText = (TextView) view.findViewById(R.id.value);
		return view;
	}

	private void initialize(AttributeSet attrs) {
		// A result of 0 means the attribute is absent, which triggers the lookup by name below.
		int layoutResId = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android",
				"widgetLayout", 0);
		if (layoutResId == 0) {
			layoutResId = getContext().getResources()
					.getIdentifier(
							"default_preference_widget_layout",
							"layout",
							getContext().getPackageName());
		}
		if (layoutResId != 0) {
			this.setWidgetLayoutResource(layoutResId);
		} else {
			// Neither the attribute nor the named layout resolved, so construction fails instead
			// of producing a preference with no value view.
			throw new RuntimeException("Can't find value layout");
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		update();
	}

	/**
	 * Does nothing until onCreateView has found the value view; callers can use it to refresh the
	 * text after the value changes.
	 */
	public void update() {
		if (valueText != null) {
			valueText.setText(this.getEntry());
		}
	}
}
