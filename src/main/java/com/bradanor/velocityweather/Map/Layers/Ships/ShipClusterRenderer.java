/*
 * Picks the icons for ship markers on the map, using one icon lookup both for groups of ships and
 * for single ships.
 */
package com.bradanor.velocityweather.Map.Layers.Ships;

import android.content.Context;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.clustering.Cluster;
import com.bradanor.velocityweather.Utilities.clustering.ClusterManager;
import com.bradanor.velocityweather.Utilities.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Ship renderer
 */

public class ShipClusterRenderer extends DefaultClusterRenderer<ShipClusterItem> {

    /**
     * The context is kept because icons are built later, in the render callbacks, not in the
     * constructor.
     */
    private Context context;

    public ShipClusterRenderer(Context context, final Layer layer, ClusterManager<ShipClusterItem> clusterManager) {
        super(context, layer, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<ShipClusterItem> cluster, MarkerOptions markerOptions) {
        // The icon depends on how many ships the cluster holds; for example, a cluster of 12 ships
        // asks ShipIcons for the icon for 12.
        int quantity = cluster.getSize();
        BitmapDescriptor icon = ShipIcons.getClusterIcon(this.context, quantity);
        markerOptions.icon(icon);
    }

    @Override
    protected void onBeforeClusterItemRendered(ShipClusterItem shipClusterItem, MarkerOptions markerOptions) {
        // A single ship is drawn with the cluster icon for a count of 1.
        BitmapDescriptor descriptor = ShipIcons.getClusterIcon(this.context, 1);
        markerOptions.icon(descriptor);
    }
}
