/*
 * Fills the shared info window layout for a spaghetti plot point. It hides both image views, sets
 * the title to the point's time in short date and time format, or empty when there is no time, and
 * sets the subtitle to the coordinates.
 */
package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradanor.velocityweather.R;

import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;

import java.text.DateFormat;
import java.util.Locale;

/**
 * A spaghetti plot point's info window: the forecast time and position of the point.
 */
public class SpaghettiPlotInfoWindowAdapter implements SpaghettiPlotsContract.InfoWindowAdapter {
    private final Context context;

    public SpaghettiPlotInfoWindowAdapter(Context context) {
        this.context = context;
    }

    /**
     * The map's own frame is kept; only the contents are given.
     */
    @Override
    public View getInfoWindow(SpaghettiPlotPoint point) {
        // A null frame makes the map keep its default frame and ask getInfoContents for the inner
        // view.
        return null;
    }

    @Override
    public View getInfoContents(SpaghettiPlotPoint point) {
        // A new view is inflated without a parent on every call, since the map takes the returned
        // view.
        View view = LayoutInflater.from(context).inflate(R.layout.wm_info_window_layout, null);
        view.findViewById(R.id.wm_infoWindow_ImageView_weatherImage).setVisibility(View.GONE);
        view.findViewById(R.id.wm_infoWindow_ImageView_arrowImage).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.wm_infoWindow_TextView_title)).setText(point.time != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(point.time) : "");
        ((TextView) view.findViewById(R.id.wm_infoWindow_TextView_subtitle)).setText(String.format(Locale.US, "%.2f, %.2f", point.coordinate.latitude, point.coordinate.longitude));
        // With Locale.US the decimal mark is always a dot. For example, 29.761, -95.3698 shows as
        // "29.76, -95.37".
        return view;
    }
}
