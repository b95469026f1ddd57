package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;

/**
 * The {@code TileProductLayerOptions} is used to define how a {@link TileProductLayer
 * TileProductLayer} should display a product on the {@link com.google.android.gms.maps.GoogleMap GoogleMap}.
 */
public class TileProductLayerOptions extends LayerOptions<TileProductLayerOptions> {
    public final String productName;

    /**
     * @see #TileProductLayerOptions(String, String, String)
     */
    public final String productCode;

    /**
     * @see #TileProductLayerOptions(String, String, String)
     */
    public final String productConfig;

    /**
     * @see #TileProductLayerOptions(String, String, float)
     */
    public float productTimestep;

    public int instancesLimit;

    public boolean animated;

    /**
     * Creates a new {@code TileProductLayerOptions} for the specified {@code productName},
     * {@code productConfig}, and {@code productTimestep}. The product name is used as the product code.
     * <p>
     * <strong>Default options.</strong>
     * <pre>
     * - animated: true
     * </pre>
     * </p>
     * @param productName the name of the product to show tiles for.
     * @param productConfig the config name of the product to show tiles for.
     * @param productTimestep the timestep between frames for animation.
     *
     * @throws IllegalArgumentException if productTimestep is < {@code 1.f}.
     */
    public TileProductLayerOptions(String productName, String productConfig, float productTimestep) {
        // In this constructor the product name also serves as the product code, so both share one
        // null check.
        Preconditions.checkNotNull(productName, "productCode cannot be null");
        Preconditions.checkNotNull(productConfig, "productConfig cannot be null");

        // A timestep below 1 is rejected; frame timing assumes at least 1.
        if (productTimestep < 1.0f) {
            throw new IllegalArgumentException("productTimestep can't be < 1");
        }

        this.productName = productName;
        // productCode is copied from productName, so the two are always equal for options built
        // this way.
        this.productCode = productName;
        this.productConfig = productConfig;
        this.productTimestep = productTimestep;

        this.animated = true;
    }

    /**
     * Creates a new {@code TileProductLayerOptions} for the specified {@code productName},
     * {@code productCode}, {@code productConfig}, and {@code productTimestep}.
     * <p>
     * <strong>Default options.</strong>
     * <pre>
     * - animated: true
     * </pre>
     * </p>
     * @param productName the name of the product to show.
     * @param productCode the code of the base product to show tiles for.
     * @param productConfig the config name of the product to show tiles for.
     * @param productTimestep the timestep between frames for animation.
     *
     * @throws IllegalArgumentException if productTimestep is < {@code 1.f}.
     */
    public TileProductLayerOptions(String productName,
                                   String productCode,
                                   String productConfig,
                                   float productTimestep) {
        Preconditions.checkNotNull(productName, "productName cannot be null");
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(productConfig, "productConfig cannot be null");

        // Same timestep rule as the three-argument animated constructor.
        if (productTimestep < 1.0f) {
            throw new IllegalArgumentException("productTimestep can't be < 1");
        }

        this.productName = productName;
        this.productCode = productCode;
        this.productConfig = productConfig;
        this.productTimestep = productTimestep;

        this.animated = true;
    }

    /**
     * Creates a new {@code TileProductLayerOptions} for the specified {@code productName},
     * {@code productCode}, and {@code productConfig}.
     * <p>
     * <strong>Default options.</strong>
     * <pre>
     * - animated: false
     * </pre>
     * </p>
     * @param productName the name of the base product to show.
     * @param productCode the code of the base product to show tiles for.
     * @param productConfig the config name of the product to show tiles for.
     */
    public TileProductLayerOptions(String productName, String productCode, String productConfig) {
        Preconditions.checkNotNull(productName, "productName cannot be null");
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(productConfig, "productConfig cannot be null");

        this.productName = productName;
        this.productCode = productCode;
        this.productConfig = productConfig;

        // No timestep is set here, so productTimestep stays 0; animation is off by default to
        // match.
        this.animated = false;
    }

    /**
     * Sets whether or not this layer is animated.
     *
     * @param animated true enables the layer to be animated.
     * @return this {@code TileProductLayerOptions} object.
     */
    public TileProductLayerOptions animated(boolean animated) {
        this.animated = animated;
        return this;
    }

    /**
     * Sets the limit of animation frames the {@link TileProductLayer} should attempt to load when {@link TileProductLayer#getAnimation() getAnimation} is called.
     * @param limit the number of frames to load during animation.
     * @return this {@code TileProductLayerOptions} object.
     */
    public TileProductLayerOptions instancesLimit(int limit) {
        // No range check; the value is passed as is to the instances request.
        this.instancesLimit = limit;
        return this;
    }

    /**
     * @see LayerOptions#maxAge(int)
     *
     * @param maxAge the maximum age of a product to be fetched.
     * @return this {@code TileProductLayerOptions} object.
     */
    @Override
    public TileProductLayerOptions maxAge(int maxAge) {
        super.maxAge(maxAge);
        return this;
    }

    /**
     * @see LayerOptions#opacity(float)
     *
     * @param opacity the layer opacity.
     * @return this {@code TileProductLayerOptions} object.
     */
    @Override
    public TileProductLayerOptions opacity(float opacity) {
        super.opacity(opacity);
        return this;
    }

    /**
     * @see LayerOptions#zIndex(float)
     *
     * @param zIndex this specifies the order in which this layer should be displayed relative to other layers.
     *
     * @return this {@code TileProductLayerOptions} object.
     */
    @Override
    public TileProductLayerOptions zIndex(float zIndex) {
        super.zIndex(zIndex);
        return this;
    }
}
