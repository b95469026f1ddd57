/*
 * Groups items into clusters by snapping each item's projected position to a square grid whose
 * cell side is a pixel distance at the given zoom. Items live in a synchronized set, and
 * getClusters holds that set's lock while it iterates. Each occupied cell gets one StaticCluster
 * placed at the cell's center, and each call returns a newly built set.
 */
package com.bradanor.velocityweather.Utilities.clustering.algo;

import androidx.collection.LongSparseArray;

import com.bradanor.velocityweather.Utilities.clustering.Cluster;
import com.bradanor.velocityweather.Utilities.clustering.ClusterItem;
import com.bradanor.velocityweather.Utilities.clustering.Point;
import com.bradanor.velocityweather.Utilities.clustering.SphericalMercatorProjection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GridBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final int TILE_SIZE = 256;

    /**
     * Iteration over the items should be synchronized on this set.
     */
    private final Set<T> items = Collections.synchronizedSet(new HashSet<>());

    /**
     * Cell side in pixels at a 256-pixel tile scale, which sets how coarse the grid is.
     */
    private int maxDistance = 100;

    private static long cellIndex(long gridSize, double pointX, double pointY) {
        // Flattens a cell to x*gridSize+y, which keeps cells distinct while floor(y) stays below
        // gridSize.
        return (long) (gridSize * Math.floor(pointX) + Math.floor(pointY));
    }

    @Override
    public void addItem(T item) {

        items.add(item);
    }

    @Override
    public void addItems(Collection<T> items) {

        this.items.addAll(items);
    }

    @Override
    public void clearItems() {

        items.clear();
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {

        // At zoom 2 with maxDistance 100, 256*4/100 = 10.24 rounds up to 11 cells per side.
        long gridSize = (long) Math.ceil(TILE_SIZE * Math.pow(2, zoom) / maxDistance);

        SphericalMercatorProjection proj = new SphericalMercatorProjection(gridSize);

        Set<StaticCluster<T>> clusters = new HashSet<>();
        LongSparseArray<StaticCluster<T>> sparseArray = new LongSparseArray<>();

        synchronized (items) {

            for (T item : items) {

                Point p = proj.toPoint(item.getPosition());
                long coordinate = cellIndex(gridSize, p.x, p.y);
                StaticCluster<T> cluster = sparseArray.get(coordinate);
                if (cluster == null) {

                    // Takes the midpoint of the item's cell, so every item in a cell shares one
                    // cluster position.
                    cluster = new StaticCluster<>(proj.toLatLng(new Point((Math.floor(p.x) + .5), (Math.floor(p.y) + .5))));
                    sparseArray.put(coordinate, cluster);
                    clusters.add(cluster);
                }

                cluster.add(item);
            }

            return clusters;
        }
    }

    @Override
    public Collection<T> getItems() {
        return items;
    }

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return maxDistance;
    }

    @Override
    public void removeItem(T item) {

        items.remove(item);
    }

    @Override
    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {

        this.maxDistance = maxDistance;
    }
}
