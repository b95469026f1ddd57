/*
 * Shows local storm reports as clustered map markers. On creation it asks the loader for reports
 * from the last maxAge hours and passes itself as the callback. onLSRLoaded wraps each report in a
 * ReportItem and hands the items to the cluster machinery, which draws them with
 * LSRClusterRenderer. A marker tap opens the info window when enabled and passes the report to an
 * optional listener, and getInfoContents fills that window from the same ReportItem. onDestroy
 * cancels the pending load and drops the loader and listener.
 */
package com.bradanor.velocityweather.Map.Layers.LSR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Observation.LocalStormReport;
import com.bradanor.velocityweather.Map.ClusterLayer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.bradanor.velocityweather.Utilities.clustering.ClusterManager;
import com.bradanor.velocityweather.Utilities.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * LSR Layer
 */
public final class LSRLayer extends ClusterLayer<ReportItem>
      implements LSRLayerContract.LoadLSRCallback {

   private OnLSRClickListener clickListener;
   /**
    * Public and created up front, so it can be swapped for another Loader before onCreate runs the
    * load.
    */
   public  LSRLayerContract.Loader loader = new LSRLoader();

   @Override
   protected DefaultClusterRenderer<ReportItem> getClusterRenderer(ClusterManager clusterManager) {
      return new LSRClusterRenderer(getContext(), this, clusterManager);
   }

   @Override
   protected View getInfoContents(Context context, Marker marker) {
      // Inflated without a parent, so each call builds a fresh view for the tapped marker.
      View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.wm_info_window_layout, null);

      // Views
      TextView    tvTitle        = v.findViewById(R.id.wm_infoWindow_TextView_title);
      TextView    tvSubtitle     = v.findViewById(R.id.wm_infoWindow_TextView_subtitle);
      ImageView   ivWeatherImage = v.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
      ImageView   ivArrow        = v.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);

      // Default
      tvTitle.setText("LSR");
      // Placeholder text stays when the marker's item carries no report.
      tvSubtitle.setText("No data");
      ivWeatherImage.setVisibility(View.GONE);
      ivArrow.setVisibility(View.GONE);

      // Actual
      ReportItem clusterItem = getClusterItem(marker);
      LocalStormReport localStormReport = clusterItem.getReport();
      if (localStormReport != null) {
         tvTitle.setText(localStormReport.city);
         tvSubtitle.setText(localStormReport.type);
      }

      return v;
   }

   @Override
   protected void onCreate(LayerOptions options) {
      // Checked before super.onCreate, so a wrong options type fails before any layer setup.
      Preconditions.checkInstanceOf(options, LSRLayerOptions.class);
      super.onCreate(options);

      // Load
      Date maxDate = new Date();
      // Goes back maxAge hours from now, e.g. a maxAge of 24 gives now minus 86,400,000 ms.
      Date minDate = new Date(maxDate.getTime() - options.getMaxAge() * 60L * 60 * 1000);
      this.loader.getLSRs(minDate, maxDate, this);
   }

   @Override
   protected void onDestroy() {
      // Stop executing request
      this.loader.cancel();
      this.loader = null;

      // Deallocate data
      this.clickListener = null;

      super.onDestroy();
   }

   // LSRLayerContract.LoadLSRCallback

   @Override
   public void onLSRLoaded(List<LocalStormReport> lsrs) {
      addReports(lsrs);
   }

   @Override
   public void onDataNotAvailable() {

   }

   // Map API

   /**
    * Sets a callback that's invoked when a report marker is clicked.
    */
   public void setOnLSRClickListener(OnLSRClickListener clickListener) {
      this.clickListener = clickListener;
   }

   @Override
   protected void onClusterItemClick(Marker marker, ReportItem clusterItem) {
      // The info window opens first and the listener runs after it; a null listener just skips the
      // callback.
      if (isUseInfoWindow()) {
         marker.showInfoWindow();
      }
      if (clickListener != null) {
         clickListener.onClick(clusterItem.getReport());
      }
   }

   private void addReports(List<LocalStormReport> localStormReports) {
      List<ReportItem> reportItems = new ArrayList<>();
      for (int i = 0; i < localStormReports.size(); i++) {
         // The list index becomes the item id, so ids run from 0 to size-1 for each loaded batch,
         // and the report's coordinate places the marker.
         reportItems.add(new ReportItem(i, localStormReports.get(i).coordinate, localStormReports.get(i)));
      }

      addClusterItems(reportItems);
   }

   public interface OnLSRClickListener {
      /**
       * Called when a user clicks a report marker in the layer.
       *
       * @param localStormReport The {@link LocalStormReport} that was clicked
       */
      void onClick(LocalStormReport localStormReport);
   }
}
