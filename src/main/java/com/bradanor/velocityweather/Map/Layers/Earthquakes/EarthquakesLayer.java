/*
 * Fetches recent earthquakes once through a loader when the layer is created, keeps the full list,
 * and places a magnitude icon marker for each event that passes the minimum magnitude and maximum
 * age filters. A marker-to-earthquake map links each marker back to its event, so the info window
 * and click handling can find the right data. Changing either filter removes every marker and
 * refilters the cached list without fetching again. The fetch uses the maxAge set at creation, so
 * a later, larger maxAge can only show events from that first load.
 */
package com.bradanor.velocityweather.Map.Layers.Earthquakes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EarthquakesLayer extends Layer implements EarthquakesLayerContract.LoadEarthquakesCallback {
    private OnEarthquakeClickListener clickListener;
    private EarthquakesLayerContract.Loader loader;

    /**
     * Default filters: magnitude 4.0 or above, issued within the last 72 hours.
     */
    private float minMagnitude = 4.0f;
    private int maxAge = 72;

    private List<Earthquake> earthquakes;
    /**
     * Lookup from a map marker to the earthquake it shows, used by getInfoContents and
     * onSelectMarker.
     */
    private Map<Marker, Earthquake> earthquakeMarkers = new ConcurrentHashMap<>();

    /**
     * Locale.US keeps day and AM/PM names in English on every device, producing text such as "Mon,
     * 3:05 PM".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, h:mm aa", Locale.US);

    private void addQualifyingEarthquakes(List<Earthquake> earthquakes) {
        // The 60L makes the product a long, so large hour counts do not overflow an int; for 72
        // hours the cutoff is 259,200,000 ms before now.
        Date date = new Date(new Date().getTime() - maxAge * 60L * 60 * 1000);
        // Add all the earthquakes considered 'quality'
        for (Earthquake earthquake : earthquakes) {
            // Ensure that the earthquake meets the criteria based on properties
            if (earthquake.magnitude.getSourceValue() >= minMagnitude
                    && earthquake.issueTime.after(date)) {
                this.addEarthquakeMarker(earthquake);
            }
        }
    }

    private void clearMarkers() {
        // Remove existing earthquake markers from the map
        for (Marker marker : earthquakeMarkers.keySet()) {
            this.removeMarker(marker);
        }
        // The markers are removed from the map first, then the lookup is emptied so stale markers
        // cannot resolve to earthquakes.
        this.earthquakeMarkers.clear();
    }

    public List<Earthquake> getEarthquakes() {
        // Callers get a read-only view, or an empty list before any data has loaded.
        return earthquakes != null ? Collections.unmodifiableList(earthquakes) : Collections.<Earthquake>emptyList();
    }

    @Override
    protected View getInfoContents(Context context, Marker marker) {
        View infoView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wm_info_window_layout, null);
        TextView title = infoView.findViewById(R.id.wm_infoWindow_TextView_title);
        TextView subtitle = infoView.findViewById(R.id.wm_infoWindow_TextView_subtitle);
        ImageView weatherImage = infoView.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
        ImageView arrowImage = infoView.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);

        // Hide the image views that aren't being used in the layout.
        title.setText("Earthquake");
        subtitle.setText("No data");
        weatherImage.setVisibility(View.GONE);
        arrowImage.setVisibility(View.GONE);

        // A marker not found in the lookup keeps the "No data" subtitle.
        Earthquake earthquake = this.earthquakeMarkers.get(marker);
        if (earthquake != null) {
            // Assemble in the info text
            String info = "ID: " + earthquake.identifier;
            // Locale.US forces a dot decimal, so a coordinate shows as [37.77, -122.42] on every
            // device.
            info += "\nCoordinate " + String.format(Locale.US, "[%.2f, %.2f]", earthquake.coordinate.latitude, earthquake.coordinate.longitude);
            // Depth is optional; when it is null the line is left out instead of printing a blank
            // value.
            info += earthquake.depth != null ? "\nDepth " + earthquake.depth.getDescription(Units.Meter, Units.Foot) : "";
            info += "\nMagnitude " + earthquake.magnitude.getSourceValue() + " " + earthquake.magnitude.getUnits();
            info += "\nIssue time " + this.dateFormat.format(earthquake.issueTime);
            subtitle.setText(info);
        }

        return infoView;
    }

    public int getMaxAge() {
        return this.maxAge;
    }

    public float getMinMagnintude() {
        return this.minMagnitude;
    }

    @Override
    protected void onCreate(LayerOptions layerOptions) {
        Preconditions.checkInstanceOf(layerOptions, EarthquakesLayerOptions.class);

        this.loader = new EarthquakesLoader();
        this.loader.getEarthquakes(this.maxAge, this);
    }

    @Override
    protected void onDestroy() {
        this.loader.cancel();
        this.loader = null;

        this.clearMarkers();
        this.clickListener = null;
    }

    /**
     * A failed load leaves earthquakes null, so the filter setters return early and no markers
     * appear.
     */
    @Override
    public void onDataNotAvailable() {
    }

    @Override
    public void onEarthquakesLoaded(List<Earthquake> earthquakes) {
        // The full unfiltered list is kept so later filter changes can be reapplied without
        // another request.
        this.earthquakes = earthquakes;
        this.addQualifyingEarthquakes(earthquakes);
    }

    @Override
    protected boolean onSelectMarker(Marker marker) {
        // Returns true in every case; the listener receives false for isAutoSelect because this
        // path comes from a marker selection.
        Earthquake earthquake = this.earthquakeMarkers.get(marker);
        if (this.isUseInfoWindow()) marker.showInfoWindow();
        if (this.clickListener != null) this.clickListener.onClick(earthquake, false);
        return true;
    }

    public void setMaxAge(int hours) {
        this.maxAge = hours;
        // Markers are cleared even before data arrives, and then rebuilt from the cached list with
        // the new age window.
        this.clearMarkers();

        // if there aren't any previous earthquakes, nothing needs updating.
        if (this.earthquakes == null) return;
        this.addQualifyingEarthquakes(this.earthquakes);
    }

    public void setMinMagnintude(float minMag) {
        this.minMagnitude = minMag;
        this.clearMarkers();

        // if there aren't any previous earthquakes, nothing needs updating.
        if (this.earthquakes == null) return;
        this.addQualifyingEarthquakes(this.earthquakes);
    }

    public void setOnEarthquakeClickListener(OnEarthquakeClickListener listener) {
        this.clickListener = listener;
    }

    private void addEarthquakeMarker(Earthquake earthquake) {
        // The magnitude is truncated to an int to pick the icon, so a 4.9 uses the same icon as a
        // 4.0.
        BitmapDescriptor icon = EarthquakeIcons.getMagnitudeIcon(this.getContext(), (int)earthquake.magnitude.getSourceValue());
        Marker marker = this.addMarker(new MarkerOptions()
            .position(earthquake.coordinate)
            .visible(true)
            .anchor(0.5f, 0.5f)
            .icon(icon)
            .zIndex(this.getZIndex()));

        this.earthquakeMarkers.put(marker, earthquake);
    }

    public interface OnEarthquakeClickListener {
        void onClick(Earthquake earthquake, boolean isAutoSelect);
    }
}
