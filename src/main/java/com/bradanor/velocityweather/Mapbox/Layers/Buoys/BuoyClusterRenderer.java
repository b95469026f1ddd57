package com.bradanor.velocityweather.Mapbox.Layers.Buoys;

import android.content.Context;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.clustering.Cluster;
import com.bradanor.velocityweather.Utilities.clustering.ClusterManager;
import com.bradanor.velocityweather.Utilities.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Renders buoy clusters as a marker with the cluster size drawn on it, and single buoys as a plain
 * marker.
 */
public class BuoyClusterRenderer extends DefaultClusterRenderer<BuoyClusterItem> {
    private Context context;

    /**
     * Creates a new cluster renderer.
     *
     * @param context        The context used to build the icons.
     * @param mapLayer       The layer the clusters are rendered on.
     * @param clusterManager The cluster manager to which this renderer is attached.
     */
    public BuoyClusterRenderer(Context context, Layer mapLayer, ClusterManager<BuoyClusterItem> clusterManager) {
        super(context, mapLayer, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<BuoyClusterItem> cluster, MarkerOptions markerOptions) {
        // Sizes above one get the larger 40 dp marker with a count overlay; a size of one gets the
        // plain 25 dp marker.
        markerOptions.icon(BuoyIconFactory.createBuoyIcon(context, cluster.getSize()));
    }

    @Override
    protected void onBeforeClusterItemRendered(BuoyClusterItem item, MarkerOptions markerOptions) {
        // A count of one means no overlay is drawn.
        markerOptions.icon(BuoyIconFactory.createBuoyIcon(context, 1));
    }
}
