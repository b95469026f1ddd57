package com.bradanor.velocityweather.Map.Animation;

import android.graphics.Bitmap;

import com.bradanor.velocityweather.Utilities.MapHelper;

/**
 * Shows the frames of a {@link WMSAnimation} on the map.
 */
public interface WMSAnimationDelegate {
    void prepareAnimation(MapHelper.WMSMapRect mapRect);

    void startAnimation();

    void stopAnimation();

    void updateFrame(Animation animation, Bitmap bitmap);
}
