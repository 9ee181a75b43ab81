/*
 * A CheckBoxPreference that keeps the checkbox's checked-state handling but draws with a
 * radio-style widget layout inside a reversed preference layout.
 */
package com.zallalio.qa.appkey;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import com.zallalio.qa.R;

/**
 * The "Radio" preference widget.
 */
public class RadioPreference<T> extends CheckBoxPreference {

    public RadioPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioPreference, 0, 0);

        a.getString(0);
        a.recycle();

        // Set after super, these replace whatever layouts the inherited constructor chose.
        setWidgetLayoutResource(R.layout.radio_preference_widget);
        setLayoutResource(R.layout.preference_reversed_widget);
    }
}
