/*
 * Base LinearLayout for forecast data views, with empty onDestroy, onPause and onResume hooks that
 * subclasses may override.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class BaseDataView extends LinearLayout {
	
	public BaseDataView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}
	
    public BaseDataView(Context context) {
    	super(context);
    }

    public void onDestroy() {}

    public void onPause() {}

    public void onResume() {}
    
}
