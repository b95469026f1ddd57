/*
 * Groups items into map clusters through a ClusterManager and a subclass-supplied renderer,
 * created in onCreate and released in onDestroy. Camera changes re-run clustering and marker
 * selections go to the manager, which calls back either the item handler or the cluster handler.
 * The item handler looks up the item's marker and passes both to the subclass, while the cluster
 * handler zooms in on the cluster. Methods that touch the manager or renderer only work between
 * onCreate and onDestroy, since both fields are null outside that span.
 */
package com.bradanor.velocityweather.Map;

import com.bradanor.velocityweather.Utilities.clustering.Cluster;
import com.bradanor.velocityweather.Utilities.clustering.ClusterItem;
import com.bradanor.velocityweather.Utilities.clustering.ClusterManager;
import com.bradanor.velocityweather.Utilities.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public abstract class ClusterLayer<T extends ClusterItem> extends Layer {
    private ClusterManager<T> clusterManager;
    private DefaultClusterRenderer<T> renderer;

    private boolean handleItemClick(ClusterItem clusterItem) {
        T item = (T)clusterItem;
        // The renderer maps the item back to the marker currently drawn for it.
        Marker marker = renderer.getMarker(item);

        onClusterItemClick(marker, item);
        return true;
    }

    /**
     * Centers on the cluster and zooms two levels past the current zoom, for example from 10 to
     * 12, so its members begin to separate.
     */
    private void zoomToCluster(Cluster<T> cluster) {
        animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(),
                getCameraPosition().zoom + 2));
    }

    private boolean handleClusterClick(Cluster cluster) {
        zoomToCluster(cluster);
        return true;
    }

    /**
     * Clustering is re-run by reusing the manager's camera-idle handling.
     */
    private void recluster() {
        clusterManager.onCameraIdle();
    }

    public void addClusterItems(List<T> items) {
        // Clustering runs right after adding, so new items show up without waiting for a camera
        // move.
        clusterManager.addItems(items);
        clusterManager.cluster();
    }

    public T getClusterItem(Marker marker) {
        return (T) renderer.getClusterItem(marker);
    }

    @Override
    protected void onCameraChange(CameraPosition position, Projection projection) {
        recluster();
    }

    @Override
    protected void onCreate(LayerOptions options) {
        // The renderer is built by the subclass from this manager and then installed, before the
        // click listeners are set.
        clusterManager = new ClusterManager<>(getContext(), this);
        renderer = getClusterRenderer(clusterManager);
        clusterManager.setRenderer(renderer);
        clusterManager.setOnClusterItemClickListener(this::handleItemClick);
        clusterManager.setOnClusterClickListener(cluster -> handleClusterClick((Cluster<T>) cluster));
    }

    @Override
    protected void onDestroy() {
        // Clears the manager's items before the references are dropped.
        clusterManager.clear();
        clusterManager = null;
        renderer = null;
    }

    @Override
    protected boolean onSelectMarker(Marker marker) {
        // Every selected marker is forwarded to the manager and reported as handled, whether or
        // not it came from this layer.
        clusterManager.onMarkerClick(marker);
        return true;
    }

    protected abstract void onClusterItemClick(Marker marker, T item);

    protected abstract DefaultClusterRenderer<T> getClusterRenderer(ClusterManager<T> clusterManager);

}
