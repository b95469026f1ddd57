/*
 * Map layer that shows buoy observations as clustered markers. On creation it asks its loader for
 * buoys and, through the load callback, wraps each buoy in a cluster item. The info window shows
 * the buoy's coordinate and whichever readings it carries. A click on a single buoy opens that
 * window when info windows are in use and passes the buoy to the optional click listener.
 */
package com.bradanor.velocityweather.Map.Layers.Buoys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Observation.Buoy;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.ClusterLayer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.clustering.ClusterManager;
import com.bradanor.velocityweather.Utilities.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BuoysLayer extends ClusterLayer<BuoyClusterItem> implements BuoysLayerContract.LoadBuoysCallback {
    /**
     * Null until set and cleared again in onDestroy, so clicks are forwarded only while a listener
     * is set.
     */
    private OnBuoyClickListener clickListener;

    public interface OnBuoyClickListener {
        void onClick(Buoy buoy, boolean isClusters);
    }

    public void setOnBuoyClickListener(OnBuoyClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Starts loading in onCreate and is set to null in onDestroy.
     */
    public BuoysLoader loader = new BuoysLoader();

    private void addBuoyItems(List<Buoy> buoys) {
        List<BuoyClusterItem> items = new ArrayList<>();
        for (int i = 0; i < buoys.size(); i++) {
            // The id given to each item is its position in this delivered list.
            items.add(new BuoyClusterItem(i, buoys.get(i)));
        }

        addClusterItems(items);
    }

    @Override
    protected DefaultClusterRenderer<BuoyClusterItem> getClusterRenderer(ClusterManager<BuoyClusterItem> clusterManager) {
        return new BuoyClusterRenderer(getContext(), this, clusterManager);
    }

    @Override
    protected View getInfoContents(Context context, Marker marker) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.wm_info_window_layout, null);

        TextView tvTitle = (TextView) rootView.findViewById(R.id.wm_infoWindow_TextView_title);
        TextView tvSubTitle = (TextView) rootView.findViewById(R.id.wm_infoWindow_TextView_subtitle);
        ImageView weatherImageView = (ImageView) rootView.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
        ImageView directionImageView = (ImageView) rootView.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);

        // These defaults stay in place when the clicked item has no buoy, and the image views are
        // hidden in every case.
        tvTitle.setText("Buoy");
        tvSubTitle.setText("No data");
        weatherImageView.setVisibility(View.GONE);
        directionImageView.setVisibility(View.GONE);

        BuoyClusterItem item = this.getClusterItem(marker);
        Buoy buoy = item.getBuoy();

        if(buoy == null) return rootView;

        // Locale.US keeps a dot as the decimal separator whatever the device locale; for example,
        // 12.3456 and -67.8912 give "Coordinate [12.35, -67.89]".
        String str = "Coordinate "+ String.format(Locale.US,"[%.2f, %.2f]", buoy.coordinate.latitude, buoy.coordinate.longitude);

        // Each reading adds its own line only when it is present, so a buoy without readings shows
        // just the coordinate.
        if (buoy.temperature != null) {
            str += "\nTemperature "+buoy.temperature.getDescription(Units.Celsius, Units.Fahrenheit);
        }

        if (buoy.windSpeed != null) {
            str += "\nWind "+buoy.windSpeed.getDescription(Units.MeterPerSecond, Units.MilePerHour);
        }

        if (buoy.waveHeight != null) {
            str += "\nWaves height "+buoy.waveHeight.getDescription(Units.Meter, Units.Foot);
        }

        if (buoy.waveDomPeriod != null) {
            str += "\nWawe Dom Period "+buoy.waveDomPeriod.getDescription();
        }

        if (buoy.waterTemperature != null) {
            str += "\nWater Temperature "+buoy.waterTemperature.getDescription(Units.Celsius, Units.Fahrenheit);
        }

        if (buoy.pressure != null) {
            str += "\nPressure "+buoy.pressure.getDescription();
        }

        tvSubTitle.setText(str);
        return rootView;
    }

    @Override
    public void onBuoysLoaded(List<Buoy> buoys) {
        addBuoyItems(buoys);
    }

    @Override
    public void onDataNotAvailable() {
    }

    @Override
    protected void onCreate(LayerOptions options) {
        // The base layer is set up first, then the loader is started, whose callback adds the
        // items to it.
        super.onCreate(options);
        loader.getBuoys(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clickListener = null;
        loader = null;
    }

    @Override
    protected void onClusterItemClick(Marker marker, BuoyClusterItem buoyItem) {
        if (isUseInfoWindow()) marker.showInfoWindow();

        if (clickListener != null) {
            // False tells the listener that a single buoy was clicked, not a cluster.
            clickListener.onClick(buoyItem.getBuoy(), false);
        }
    }
}
