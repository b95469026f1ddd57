/*
 * Builds the contents of a tropical cyclone point's info window from the shared info window
 * layout. It hides both image views, shows the cyclone's name as the title and puts the point's
 * details in the subtitle. The frame is left to the map, since getInfoWindow gives null.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradanor.velocityweather.R;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;

import java.text.DateFormat;

/**
 * A tropical cyclone point's info window: the storm's name, and the point's classification, sustained wind and time.
 */
public class TropicalCycloneInfoWindowAdapter implements TropicalCyclonesContract.InfoWindowAdapter {
    private final Context context;

    public TropicalCycloneInfoWindowAdapter(Context context) {
        this.context = context;
    }

    /**
     * The map's own frame is kept; only the contents are given.
     */
    @Override
    public View getInfoWindow(TropicalCyclone cyclone, TropicalCyclonePoint point) {
        return null;
    }

    @Override
    public View getInfoContents(TropicalCyclone cyclone, TropicalCyclonePoint point) {
        View view = LayoutInflater.from(context).inflate(R.layout.wm_info_window_layout, null);
        view.findViewById(R.id.wm_infoWindow_ImageView_weatherImage).setVisibility(View.GONE);
        // The subtitle starts with the classification text. The sustained wind and the time each
        // add a new line only when not null, so a point with both shows three lines. The time uses
        // the locale's short date and time style.
        view.findViewById(R.id.wm_infoWindow_ImageView_arrowImage).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.wm_infoWindow_TextView_title)).setText(cyclone.name);
        ((TextView) view.findViewById(R.id.wm_infoWindow_TextView_subtitle)).setText(point.classificationText + (point.windMaxSustained != null ? "\n" + point.windMaxSustained.getDescription() : "")
                + (point.time != null ? "\n" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(point.time) : ""));
        return view;
    }
}
