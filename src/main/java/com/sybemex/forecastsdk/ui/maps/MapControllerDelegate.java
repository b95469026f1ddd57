package com.sybemex.forecastsdk.ui.maps;

import com.bradanor.velocityweather.UI.Animation.AnimationBar;

import java.util.Date;

/**
 * The screen of a map: told when the map and its legend load or change, and of the animation.
 */
public interface MapControllerDelegate {
    void mapLoaded();

    void mapUpdated();

    void legendLoaded();

    void updateProductIndicators();

    void centerMapOnCurrentLocation();

    void setAnimationBarProgress(Date date, int progress);

    void setAnimationBarState(AnimationBar.AnimationBarState state);
}
