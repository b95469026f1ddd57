package com.bradanor.velocityweather.Map;

/**
 * Options every layer is created with: the age of the data it shows (hours, 0 for no limit), its
 * opacity and its z-index (layers are ordered by it).
 */
public abstract class LayerOptions<T extends LayerOptions> {
    private int maxAge = 0;
    private float opacity = 1.0f;
    private float zIndex = 0.5f;

    @SuppressWarnings("unchecked")
    public T maxAge(int maxAge) {
        this.maxAge = maxAge;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T opacity(float opacity) {
        this.opacity = opacity;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T zIndex(float zIndex) {
        this.zIndex = zIndex;
        return (T) this;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public float getOpacity() {
        return opacity;
    }

    public float getZIndex() {
        return zIndex;
    }
}
