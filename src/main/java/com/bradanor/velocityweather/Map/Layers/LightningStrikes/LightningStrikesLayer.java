/*
 * Keeps a loader that fetches the strikes in the visible region between now minus the window and
 * now, and a presenter that draws them. The layer is itself the loader's callback and passes each
 * result to the presenter. Loading starts in onCreate and repeats on every camera change. For
 * animation it wraps a LightningStrikesAnimation in a DependedAnimation whose delegate forwards
 * each call. On stop it reloads the latest strikes if the layer is still attached.
 */
package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import com.bradanor.velocityweather.Core.Models.Observation.LightningStrike;
import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.DependedAnimation;
import com.bradanor.velocityweather.Map.AnimationLayer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Date;
import java.util.List;

/**
 * Lightning strikes of the last {@link #WINDOW_MINUTES} minutes in the visible region, reloaded as
 * the camera moves. While the map animates, each frame shows the strikes of the window before it:
 * the animation follows the frames of the other layers.
 */
public class LightningStrikesLayer extends AnimationLayer implements LightningStrikesContract.LoadLightningStrikesCallback {
    /**
     * The window is 15 minutes, so a query spans 15 * 60 * 1000 = 900000 ms before now. The
     * animation is given the same window.
     */
    static final float WINDOW_MINUTES = 15;

    private LightningStrikesContract.Loader loader;
    private LightningStrikesPresenter presenter;

    @Override
    protected void onCreate(LayerOptions options) {
        // Options of any other class are rejected before the loader or presenter exist.
        Preconditions.checkInstanceOf(options, LightningStrikesLayerOptions.class);
        loader = new LightningStrikesLoader();
        // onCreate runs inside attach after the z-index is taken from the options, so the
        // presenter gets the option's value.
        presenter = new LightningStrikesPresenter(getContext(), this, getZIndex());
        loadStrikes();
    }

    @Override
    protected void onDestroy() {
        loader.cancel();
        // With the loader nulled, a stopAnimation arriving after detach skips the reload.
        loader = null;
        presenter.removeLightningStrikes();
    }

    @Override
    protected void onCameraChange(CameraPosition position, Projection projection) {
        super.onCameraChange(position, projection);
        loadStrikes();
    }

    @Override
    public Animation getAnimation() {
        // Each call builds a new animation over the region visible at the time of the call.
        final LightningStrikesAnimation animation = new LightningStrikesAnimation(presenter, getVisibleRegion(), WINDOW_MINUTES);
        return new DependedAnimation(animation, new DependedAnimation.DependendAnimationDelegate() {
            @Override
            public void updateFrame(Animation source, Date timeInstant) {
                animation.updateFrame(source, timeInstant);
            }

            @Override
            public void prepareAnimation() {
                animation.prepareAnimation();
            }

            @Override
            public void startAnimation() {
                animation.startAnimation();
            }

            /**
             * The frames' strikes give way to the latest ones again.
             */
            @Override
            public void stopAnimation() {
                animation.stopAnimation();
                if (loader != null) loadStrikes();
            }
        });
    }

    @Override
    public void onLightningStrikesLoaded(List<LightningStrike> lightningStrikes) {
        presenter.presentLightningStrikes(lightningStrikes);
    }

    @Override
    public void onDataNotAvailable() {
    }

    private void loadStrikes() {
        // Both ends of the window come from one Date, so the span is exactly WINDOW_MINUTES long.
        Date now = new Date();
        loader.getLightningStrikes(getVisibleRegion(), new Date(now.getTime() - (long) (WINDOW_MINUTES * 60 * 1000)), now, this);
    }
}
