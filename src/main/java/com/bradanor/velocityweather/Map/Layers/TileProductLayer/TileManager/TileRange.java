package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * The tiles, inclusive, that cover the visible region at one zoom; minX may be negative across the
 * antimeridian.
 */
class TileRange {
    final int minX;
    final int minY;
    final int maxX;
    final int maxY;
    final int zoom;

    TileRange(int minX, int minY, int maxX, int maxY, int zoom) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileRange)) return false;
        TileRange other = (TileRange) o;
        return minX == other.minX && minY == other.minY && maxX == other.maxX && maxY == other.maxY && zoom == other.zoom;
    }

    @Override
    public int hashCode() {
        return (((minX * 31 + minY) * 31 + maxX) * 31 + maxY) * 31 + zoom;
    }
}
