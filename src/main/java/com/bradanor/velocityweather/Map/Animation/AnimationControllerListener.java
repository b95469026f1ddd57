/*
 * Callbacks from an AnimationController as its animation is prepared, started and stopped, as
 * playback reaches each date with its progress, and as its frames load, with a progress count and
 * a total.
 */
package com.bradanor.velocityweather.Map.Animation;

import java.util.Date;

/**
 * Receives the state changes, progress and frame loading of an {@link AnimationController}.
 */
public interface AnimationControllerListener {
    void onAnimationPrepare(AnimationController controller);

    void onAnimationStart(AnimationController controller);

    void onAnimationStop(AnimationController controller);

    void onAnimationProgressChanged(AnimationController controller, Date date, int progress);

    void onAnimationLoadingStart(AnimationController controller);

    void onAnimationLoadingProgressChanged(AnimationController controller, int progress, int total);

    void onAnimationLoadingFinish(AnimationController controller);
}
