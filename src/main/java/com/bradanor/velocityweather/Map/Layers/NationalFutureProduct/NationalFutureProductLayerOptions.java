/*
 * Builder-style options for the national future product layer. The constructor fixes the product
 * name and animation timestep, and it sets the defaults of 20 instances with animation on.
 */
package com.bradanor.velocityweather.Map.Layers.NationalFutureProduct;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * This class is used to specify the initial configuration options for a new {@link NationalFutureProductLayer}.
 *
 * @see {@link LayerOptions}
 */
public final class NationalFutureProductLayerOptions extends LayerOptions<NationalFutureProductLayerOptions> {

    public boolean animated;
    public int instancesLimit; // default:20
    public final String productName;
    /**
     * Used by the layer as the animation timestep.
     */
    public float productTimestep;

    public NationalFutureProductLayerOptions(String productName, float productTimestep) {
        this.productName = productName;
        this.productTimestep = productTimestep;

        instancesLimit = 20;
        animated = true;
    }

    public NationalFutureProductLayerOptions animated(boolean animated) {
        this.animated = animated;
        return this;
    }

    /**
     * Applied to each of the layer's two instance loaders.
     */
    public NationalFutureProductLayerOptions instancesLimit(int instancesLimit) {
        this.instancesLimit = instancesLimit;
        return this;
    }

    /**
     * These overrides only narrow the return type so that chains keep this type, e.g. new
     * NationalFutureProductLayerOptions(name, step).maxAge(30).animated(false).
     */
    @Override
    public NationalFutureProductLayerOptions maxAge(int maxAge) {
        super.maxAge(maxAge);
        return this;
    }

    @Override
    public NationalFutureProductLayerOptions opacity(float opacity) {
        super.opacity(opacity);
        return this;
    }

    @Override
    public NationalFutureProductLayerOptions zIndex(float zIndex) {
        super.zIndex(zIndex);
        return this;
    }
}
