package com.bradanor.velocityweather.Map;

import com.bradanor.velocityweather.Map.Animation.Animation;

/**
 * A layer whose content can be animated over time; the {@link WeatherMap} plays the animations of
 * all its animation layers together.
 */
public abstract class AnimationLayer extends Layer {
    protected boolean animated = true;
    /** Minutes between frames. */
    protected float timestep;

    /**
     * @return the layer's animation, or null when it has none.
     */
    public abstract Animation getAnimation();
}
