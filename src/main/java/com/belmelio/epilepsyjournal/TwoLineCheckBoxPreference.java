/*
 * A checkbox preference whose row text can wrap instead of being cut off. After the platform binds
 * the row, wrapTextViews walks the view tree recursively and turns off single-line mode and
 * ellipsizing on every TextView it finds.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TwoLineCheckBoxPreference extends CheckBoxPreference {

    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void wrapTextViews(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                wrapTextViews(child);
            }
        }
        else if (v instanceof TextView) {
            TextView tv = (TextView)v;
            tv.setSingleLine(false);
            tv.setEllipsize(null);
        }
    }

    @Override
    protected void onBindView(View view) {
        // Runs after super so it changes the text views the platform has just set up for this row.
        super.onBindView(view);
        wrapTextViews(view);
    }
}
