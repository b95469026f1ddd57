/*
 * Splits the Animation contract between two collaborators: frame loading and frame-existence
 * checks go to the data source, while preparing, starting, stopping and drawing go to the
 * delegate. Its fetchFrames reports an empty list at once, so the AnimationController's timeline
 * latch counts down for it without adding instants, and getMaxTimestep skips it. It then loads and
 * draws frames for whatever timeline the other animations produced.
 */
package com.bradanor.velocityweather.Map.Animation;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DependedAnimation is an animation whose frames are provided by a data source and shown by a
 * delegate. It has no time step of its own and contributes no time instants to the timeline.
 */
public class DependedAnimation extends Animation {
    private final DependendAnimationDataSource dataSource;
    private final DependendAnimationDelegate delegate;

    /**
     * prepareFrames loads frames for the given instants and reports progress through the listener.
     * The controller's tick asks isFrameExist before drawing each frame.
     */
    public interface DependendAnimationDataSource {
        void prepareFrames(List<Date> instants, OnFrameLoadedListener listener);

        boolean isFrameExist(Date frameTime);

        interface OnFrameLoadedListener {
            void onFrameLoaded(int framesLoaded, int framesTotal);
        }
    }

    public interface DependendAnimationDelegate {
        void updateFrame(Animation animation, Date timeInstant);

        void prepareAnimation();

        void startAnimation();

        void stopAnimation();
    }

    public DependedAnimation(DependendAnimationDataSource dataSource, DependendAnimationDelegate delegate) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(delegate);

        this.dataSource = dataSource;
        this.delegate = delegate;
    }

    @Override
    void fetchFrames(FramesLoadedListener listener) {
        // The listener is called synchronously with an empty list, so no instants ever come from
        // this animation.
        List<Date> dates = new ArrayList<Date>();
        listener.onFramesLoaded(this, dates);
    }

    @Override
    public float getTimestep() {
        return 0;
    }

    @Override
    void cancelAnimation() {
        delegate.stopAnimation();
    }

    @Override
    boolean isFrameExist(Date time) {
        return dataSource.isFrameExist(time);
    }

    @Override
    void updateFrame(Date timeInstant) {
        delegate.updateFrame(this, timeInstant);
    }

    /**
     * The returned count is what the controller matches against progress calls: a 12-instant
     * timeline adds 12 to its total, so loading only completes after 12 onFrameLoaded calls reach
     * this listener.
     */
    @Override
    int loadFrames(List<Date> timeline, ProgressListener listener) {
        dataSource.prepareFrames(timeline, new DependendAnimationDataSource.OnFrameLoadedListener() {
            @Override
            public void onFrameLoaded(int framesLoaded, int framesTotal) {
                // The data source's framesLoaded and framesTotal are forwarded, but the
                // controller's listener ignores them and counts the calls itself.
                listener.onProgress(DependedAnimation.this, framesLoaded, framesTotal);
            }
        });

        return timeline.size();
    }

    @Override
    void prepareAnimation() {
        delegate.prepareAnimation();
    }

    @Override
    void startAnimation() {
        delegate.startAnimation();
    }
}
