package com.bradanor.velocityweather.Map.Animation;

import java.util.Date;
import java.util.List;

/**
 * Shared base for animating map data. Its operations are driven by the {@link AnimationController}.
 */
public abstract class Animation {

    /**
     * Fetches frames for the animation {@link Animation}.
     * @param listener The {@link FramesLoadedListener} callback.
     */
    abstract void fetchFrames(FramesLoadedListener listener);

    /**
     * Asks the {@link Animation} to cancel and stop it's animation.
     */
    abstract void cancelAnimation();

    /**
     * Returns whether the frame described by the given {@link Date} exists.
     * @param time The time to check.
     * @return Whether or not the frame exists.
     */
    abstract boolean isFrameExist(Date time);

    /**
     * Tells the {@link Animation} that it should prepare animation.
     */
    abstract void prepareAnimation();

    /**
     * Tells the {@link Animation} that its frames are about to be loaded.
     */
    abstract void startAnimation();

    /**
     * Signals the animation to load the given frames, notifying the {@link ProgressListener}.
     * @param timeline A {@link List} of {@link Date} to load.
     * @param listener A {@link ProgressListener}.
     * @return The number of frames to be loaded.
     */
    abstract int loadFrames(List<Date> timeline, ProgressListener listener);

    /**
     * Updates the animation frame to be shown.
     * @param timeInstant The {@link Date} of the frame to show.
     */
    abstract void updateFrame(Date timeInstant);

    /**
     * Returns the timestep between frames for the animation.
     * @return A {@link float} representing the time step.
     */
    abstract float getTimestep();

    /**
     * Listener interface to signal that the animation's frames have been loaded.
     */
    interface FramesLoadedListener {
        /**
         * Called when the frames have been loaded.
         * @param animation The {@link Animation} the listener was for.
         * @param framesTime The {@link List} of {@link Date}s whose frame have been loaded.
         */
        void onFramesLoaded(Animation animation, List<Date> framesTime);

        /**
         * Called when the frames in the animation aren't available.
         */
        void onDataNotAvailable();
    }

    /**
     * Listener interface to signal that progress has been made loading frames.
     */
    interface ProgressListener {
        /**
         * Called to notify how many frames have been loaded out of the total.
         * @param animation The {@link Animation} being loaded.
         * @param framesLoaded The number of frames loaded up until now.
         * @param framesCount The total number of frames to be loaded.
         */
        void onProgress(Animation animation, int framesLoaded, int framesCount);
    }
}
