/*
 * Colors the rain, snow and mixed legend views found in the given layout, each with a
 * left-to-right gradient built from the colors passed in.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.sybemex.forecastsdk.R;

class TrioLegendHandler {
    private LinearLayout mapTrioLegendLayout;
    private View rainLegend;
    private View snowLegend;
    private View mixedLegend;

    public TrioLegendHandler(LinearLayout layout) {
        mapTrioLegendLayout = layout;
        rainLegend = layout.findViewById(R.id.rainLegend);
        snowLegend = layout.findViewById(R.id.snowLegend);
        mixedLegend = layout.findViewById(R.id.mixedLegend);
    }

    public void setRainColors(int[] colors) {
        colorView(rainLegend, colors);
    }

    public void setSnowColors(int[] colors) {
        colorView(snowLegend, colors);
    }

    public void setMixedColors(int[] colors) {
        colorView(mixedLegend, colors);
    }

    private void colorView(View v, int[] colors) {
        // Each call builds a new drawable that replaces the view's earlier background; the first
        // color sits at the left edge.
        final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        v.setBackground(gradientDrawable);
    }
}
