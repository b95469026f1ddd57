package com.bradanor.velocityweather.UI.LegendsBar.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The bubble shown over the legends bar while the user holds a finger on it: the value of the
 * legend entry under the finger, on that entry's colour.
 */
public class LegendEntryInfoView extends TextView {
    public LegendEntryInfoView(Context context) {
        this(context, null);
    }

    public LegendEntryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
    }

    public void setParams(String value, int color) {
        setText(value);
        setBackgroundColor(color);
        // Dark text on light colours, light text on dark ones.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        setTextColor(luminance > 140 ? Color.BLACK : Color.WHITE);
    }
}
