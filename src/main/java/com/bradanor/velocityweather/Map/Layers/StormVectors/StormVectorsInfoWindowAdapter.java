/*
 * Builds the contents of a storm vector marker's info window from the shared info window layout.
 * It hides both image views and fills only the title and subtitle text.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradanor.velocityweather.R;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;

/**
 * A storm vector's info window: its title, and its heading and speed.
 */
public class StormVectorsInfoWindowAdapter implements StormVectorsLayerContract.InfoWindowAdapter {
    private final Context context;

    public StormVectorsInfoWindowAdapter(Context context) {
        this.context = context;
    }

    /**
     * The map's own frame is kept; only the contents are given.
     */
    @Override
    public View getInfoWindow(StormVector vector) {
        return null;
    }

    @Override
    public View getInfoContents(StormVector vector) {
        // Inflating with no parent gives a new, unattached view on each call, so each marker's
        // contents are built afresh.
        View view = LayoutInflater.from(context).inflate(R.layout.wm_info_window_layout, null);
        view.findViewById(R.id.wm_infoWindow_ImageView_weatherImage).setVisibility(View.GONE);
        // With the images gone, only the text remains. The subtitle below shows the wind direction
        // and speed when speed is set, and falls back to the vector's type when it is null.
        view.findViewById(R.id.wm_infoWindow_ImageView_arrowImage).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.wm_infoWindow_TextView_title)).setText(vector.getTitle());
        ((TextView) view.findViewById(R.id.wm_infoWindow_TextView_subtitle)).setText(vector.speed != null ? vector.getWindDirectionDescription() + " " + vector.speed.getDescription() : vector.type);
        return view;
    }
}
