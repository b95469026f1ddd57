/*
 * Supplies map marker icons for storm-report clustering, and ClusterIconFactory builds every icon
 * from the stored context, a label and a count.
 */
package com.bradanor.velocityweather.Map.Layers.LSR;

import android.content.Context;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.clustering.Cluster;
import com.bradanor.velocityweather.Utilities.clustering.ClusterManager;
import com.bradanor.velocityweather.Utilities.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.MarkerOptions;

public class LSRClusterRenderer extends DefaultClusterRenderer<ReportItem> {

   /**
    * Kept for the icon factory calls in both render hooks.
    */
   private Context context;

   public LSRClusterRenderer(Context context, Layer layer, ClusterManager<ReportItem> clusterManager) {
      super(context, layer, clusterManager);
      this.context = context;
   }

   /**
    * A cluster of several reports gets an unlabeled icon carrying the number of reports, e.g. five
    * reports give an empty label and a count of 5.
    */
   @Override
   protected void onBeforeClusterRendered(Cluster<ReportItem> cluster, MarkerOptions markerOptions) {
      markerOptions.icon(
            ClusterIconFactory.create(context, "", cluster.getSize()));
   }

   /**
    * A lone report is drawn with its own text as the label and a fixed count of one.
    */
   @Override
   protected void onBeforeClusterItemRendered(ReportItem item, MarkerOptions markerOptions) {
      markerOptions.icon(
            ClusterIconFactory.create(context,
                  item.getText(),
                  1));
   }
}
