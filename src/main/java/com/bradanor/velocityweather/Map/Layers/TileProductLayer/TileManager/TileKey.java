package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * A tile by zoom and TMS column and row; keys order by zoom, then y, then x.
 */
class TileKey implements Comparable<TileKey> {
    final int zoom;
    final int x;
    final int y;

    TileKey(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    @Override
    public int compareTo(TileKey other) {
        if (zoom != other.zoom) return Integer.compare(zoom, other.zoom);
        if (y != other.y) return Integer.compare(y, other.y);
        return Integer.compare(x, other.x);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TileKey && compareTo((TileKey) o) == 0;
    }

    @Override
    public int hashCode() {
        return (zoom * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        return zoom + "/" + x + "/" + y;
    }
}
