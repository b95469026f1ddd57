package com.bradanor.velocityweather.Map.Layers.Ships;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Observation.Ship;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.ClusterLayer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.clustering.ClusterManager;
import com.bradanor.velocityweather.Utilities.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ships markers layer
 */

public final class ShipsLayer extends ClusterLayer<ShipClusterItem> implements ShipsLayerContract.LoadShipsCallback {

    /**
     * Fixed US locale keeps day names and AM/PM in English regardless of device settings; gives
     * e.g. "Mon, 3:05 PM".
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, h:mm aa", Locale.US);

    public ShipsLoader loader;
    private ShipsLayer.OnShipClickListener clickListener;

    /**
     * The loader exists from construction, so onCreate can use it straight away.
     */
    public ShipsLayer() {
        this.loader = new ShipsLoader();
    }

    /**
     * Each item's id is its index in the loaded list.
     */
    private void addShips(List<Ship> ships) {
        List<ShipClusterItem> clusterItems = new ArrayList<>();
        for (int i = 0; i < ships.size(); i++) {
            ShipClusterItem item = new ShipClusterItem(i, ships.get(i));
            clusterItems.add(item);
        }
        addClusterItems(clusterItems);
    }

    @Override
    protected DefaultClusterRenderer<ShipClusterItem> getClusterRenderer(ClusterManager<ShipClusterItem> clusterManager) {
        return new ShipClusterRenderer(getContext(), this, clusterManager);
    }

    /**
     * Set the info contents for this marker.
     *
     * @param context The context for the marker
     */
    @Override
    public View getInfoContents(Context context, Marker marker) {
        // Inflated fresh for every info window request; nothing is cached between calls.
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = inflater.inflate(R.layout.wm_info_window_layout, null);

        TextView title = view.findViewById(R.id.wm_infoWindow_TextView_title);
        TextView subtitle = view.findViewById(R.id.wm_infoWindow_TextView_subtitle);
        ImageView weatherImage = view.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
        ImageView windImage = view.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);

        // Default values. Set values will override these
        title.setText("Ship");
        // Defaults stay visible if the ship is missing; weather and wind images are always hidden
        // here.
        subtitle.setText("No data");
        weatherImage.setVisibility(View.GONE);
        windImage.setVisibility(View.GONE);

        ShipClusterItem clusterItem = getClusterItem(marker);
        Ship ship = clusterItem.getShip();
        if (ship == null) return view;

        // Each present field is appended on its own line; absent fields are omitted, and if only
        // later fields exist the text starts with a newline.
        String message = "";

        if (ship.coordinate != null) {
            // Two decimals, e.g. [29.95, -90.07].
            message = "Coordinate " + String.format(Locale.US, "[%.2f, %.2f]", ship.coordinate.latitude, ship.coordinate.longitude);
        }

        if (ship.temperature != null) {
            // Temperature, wind, wave height and water temperature each show two unit systems;
            // period and pressure use their default description.
            message = message + "\nTemperature " + ship.temperature.getDescription(Units.Celsius, Units.Fahrenheit);
        }
        if (ship.windSpeed != null) {
            message = message + "\nWind " + ship.windSpeed.getDescription(Units.MeterPerSecond, Units.MilePerHour);
        }
        if (ship.waveHeight != null) {
            message = message + "\nWaves height " + ship.waveHeight.getDescription(Units.Meter, Units.Foot);
        }
        if (ship.waveDomPeriod != null) {
            message = message + "\nWawe Dom Period " + ship.waveDomPeriod.getDescription();
        }
        if (ship.waterTemperature != null) {
            message = message + "\nWater Temperature " + ship.waterTemperature.getDescription(Units.Celsius, Units.Fahrenheit);
        }
        if (ship.pressure != null) {
            message = message + "\nPressure " + ship.pressure.getDescription();
        }
        if (ship.issueTime != null) {
            message = message + "\nIssue time " + dateFormat.format(ship.issueTime);
        }

        subtitle.setText(message);

        return view;
    }

    @Override
    protected void onCreate(LayerOptions layerOptions) {
        // Base setup must run before loading, since the loaded items are added through the cluster
        // machinery.
        super.onCreate(layerOptions);
        this.loader.getShips(this);
    }

    @Override
    protected void onDestroy() {
        // Releases references only; the loader is not told to stop.
        this.clickListener = null;
        this.loader = null;
    }

    /**
     * Set a ship click listener. This listener allows you to handle
     * custom actions with ship data.
     *
     * @param listener The listener to set
     */
    public void setOnShipClickListener(OnShipClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Handle item click in cluster manager
     *
     * @param marker      clicked marker
     * @param clusterItem clicked clusterItem
     */
    @Override
    protected void onClusterItemClick(Marker marker, ShipClusterItem clusterItem) {
        // allow default action if set
        if (isUseInfoWindow()) {
            marker.showInfoWindow();
        }

        if (this.clickListener != null) {
            this.clickListener.onClick(clusterItem.getShip());
        }
    }

    /**
     * Called when ships data was loaded
     *
     * @param ships List<Ship> ships markers
     */
    @Override
    public void onShipsLoaded(List<Ship> ships) {
        // Adds to existing items; nothing is cleared first.
        addShips(ships);
    }

    /**
     * Handle case where there was en error or data is empty.
     */
    @Override
    public void onDataNotAvailable() {
    }

    /**
     * Define a listener to handle clicks on ships markers.
     * This is optional, and an alternative to handling the map onMarkerClick listener.
     */
    public interface OnShipClickListener {
        /**
         * Handle marker clicks.
         *
         * @param ship The ship for the selected marker
         */
        void onClick(Ship ship);
    }
}
