/*
 * Keeps at most one marker on the map for the current point query and stores the query it was
 * shown with. Each showPointQuery call replaces the earlier marker, informs the registered
 * listener and may open the info window. getInfoContents reads the stored query to fill that
 * window's title. The marker is removed when another marker is selected, when hidePointQuery is
 * called, or when the layer is destroyed.
 */
package com.bradanor.velocityweather.Map.Layers.PointQuery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.PointQuery.PointQuery;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A {@linkplain PointQueryLayer} shows a marker that's used to show point query information while
 * it's active.
 */
public class PointQueryLayer extends Layer {

    /**
     * Listener that's called when a point query is shown.
     */
    public interface OnPointQueryClickListener {
        /**
         * Called when a point query is shown.
         */
        void onClick(PointQuery query);
    }

    /**
     * Null before the first showPointQuery and after hidePointQuery; getLocation reports null in
     * that state.
     */
    private Marker marker;
    /**
     * May be null, in which case the info window title reads "No data".
     */
    private PointQuery query;

    private OnPointQueryClickListener clickListener;

    @Override
    protected void onCreate(LayerOptions options) {
    }

    @Override
    protected void onDestroy() {
        if (this.marker != null) {
            removeMarker(this.marker);
        }
        clickListener = null;
    }

    @Override
    protected boolean onSelectMarker(Marker marker) {
        // Selecting any other marker removes the point query marker; true is returned either way,
        // so the selection counts as handled here.
        if (!marker.equals(this.marker)) {
            hidePointQuery();
        }
        return true;
    }

    @Override
    protected View getInfoContents(Context context, Marker marker) {
        View v = null;
        // Markers this layer doesn't own get null, so only the point query marker receives this
        // content.
        if (marker.equals(this.marker)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.wm_info_window_layout, null);

            TextView title = (TextView) v.findViewById(R.id.wm_infoWindow_TextView_title);
            TextView subtitle = (TextView) v.findViewById(R.id.wm_infoWindow_TextView_subtitle);
            ImageView weatherImage = (ImageView) v.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
            ImageView arrowImage = (ImageView) v.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);


            if(query == null){
                title.setText("No data");
            } else {
                title.setText(query.getDescription());
            }

            //No data is shown in these views.
            subtitle.setVisibility(View.GONE);
            weatherImage.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);


        }
        return v;
    }

    public LatLng getLocation() {
        return marker != null ? marker.getPosition() : null;
    }

    public void setOnPointQueryClickListener(OnPointQueryClickListener listener) {
        this.clickListener = listener;
    }

    public void showPointQuery(LatLng location, PointQuery query) {
        // Other markers are deselected and the previous point query marker removed, so only one is
        // ever on the map.
        deselectWeatherMapMarkers();
        if (marker != null) removeMarker(marker);

        // Stored before the marker is added, so the info window opened below already shows this
        // query.
        this.query = query;

        // Anchors place the point 35% across the icon's bottom edge on the location, with the info
        // window at the top edge of that same point.
        marker = addMarker(new MarkerOptions()
                .position(location)
                .icon(PointQueryIcons.getIcon(getContext()))
                .draggable(false)
                .visible(true)
                .infoWindowAnchor(0.35f, 0.0f)
                .anchor(0.35f, 1f)
                .zIndex(getZIndex()));

        // The listener fires on every show, before any info window opens.
        if (clickListener != null) {
            clickListener.onClick(query);
        }

        if (isUseInfoWindow()) {
            marker.showInfoWindow();
        }
    }

    public void hidePointQuery() {
        if (marker != null) {
            removeMarker(marker);
            marker = null;
        }
    }
}
