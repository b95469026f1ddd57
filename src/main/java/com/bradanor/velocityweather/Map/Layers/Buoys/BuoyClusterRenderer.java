/*
 * Sets the map marker icon for buoy clusters and single buoys from BuoyIcons, using the cluster
 * size for a cluster and a count of 1 for a single buoy, so one buoy looks like a cluster of one.
 */
package com.bradanor.velocityweather.Map.Layers.Buoys;

import android.content.Context;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.clustering.Cluster;
import com.bradanor.velocityweather.Utilities.clustering.ClusterManager;
import com.bradanor.velocityweather.Utilities.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.MarkerOptions;

public class BuoyClusterRenderer extends DefaultClusterRenderer<BuoyClusterItem> {
    private Context context;

    public BuoyClusterRenderer(Context context, Layer layer, ClusterManager<BuoyClusterItem> clusterManager) {
        super(context, layer, clusterManager);

        this.context = context;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<BuoyClusterItem> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(BuoyIcons.getIcon(context, cluster.getSize()));
    }

    @Override
    protected void onBeforeClusterItemRendered(BuoyClusterItem item, MarkerOptions markerOptions) {
        markerOptions.icon(BuoyIcons.getIcon(context, 1));
    }
}
