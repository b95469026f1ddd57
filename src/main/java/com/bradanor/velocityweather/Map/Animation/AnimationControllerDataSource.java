package com.bradanor.velocityweather.Map.Animation;

import java.util.List;

/**
 * Supplies the animations an {@link AnimationController} plays.
 */
public interface AnimationControllerDataSource {
    List<Animation> getAnimations(AnimationController controller);
}
