package com.bradanor.velocityweather.Map.Animation;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Duration;
import com.bradanor.velocityweather.Utilities.Log;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@code AnimationController} manages the map's animation. It receives a
 * {@link List} of {@link Animation}s from an {@link AnimationControllerDataSource}, and will
 * call back to it's {@link AnimationControllerListener} instance.
 *
 * To start or stop animation, users can use the controller's {@link #startAnimation()} and {@link #stopAnimation()}
 * methods, which will internally manage the {@link Animation}s.
 */
public class AnimationController {
    /**
     * Animation states; PREPARE is transient and always moves on to PLAYING.
     */
    public static final int PLAYING = 0;
    public static final int PAUSED = 1;
    public static final int STOPPED = 2;
    public static final int PREPARE = 3;

    private final AnimationControllerDataSource dataSource;
    private final AnimationControllerListener listener;

    private Runnable tickRunnable;

    public long animationStep = 100;
    public long dwellPeriod = 1000;

    private List<Date> timeline = new ArrayList<Date>();
    /**
     * Range 0..100; it maps onto the timeline by getFrameIndex.
     */
    private int progress = 0; // in percents
    private AsyncTask timelineTask;
    private Handler handler = new Handler();
    private LoadFramesTask loadTask;
    /**
     * One thread, so only one LoadFramesTask runs at a time.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private int state = STOPPED;
    private List<Animation> animations = new ArrayList<Animation>();

    /**
     * Asynchronous task to build the animation timeline. Prevents app hanging by invoking heavy load
     * to the background. Will update the animator's timeline with the freshly generated.
     */
    private class BuildTimelineTask extends AsyncTask<Object, Void, List<Date>> {
        @Override
        protected List<Date> doInBackground(Object... params) {
            // The latch counts one per animation; each listener must call back exactly once or
            // this wait never ends.
            final CountDownLatch latch = new CountDownLatch(animations.size());
            final List<Date> timeInstances = new ArrayList<Date>();

            for (final Animation animation : animations) {
                animation.fetchFrames(new Animation.FramesLoadedListener() {
                    @Override
                    public void onFramesLoaded(Animation source, List<Date> framesTime) {
                        // timeInstances is a plain ArrayList, so callbacks coming from several
                        // threads at once could conflict.
                        timeInstances.addAll(framesTime);
                        latch.countDown();
                    }

                    @Override
                    public void onDataNotAvailable() {
                        latch.countDown();
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A cancelled task returns null, which onPostExecute treats as empty and stops the
            // animation.
            return isCancelled() ? null : timeInstances;
        }

        @Override
        protected void onPostExecute(List<Date> dates) {
            super.onPostExecute(dates);

            timelineTask = null;
            // A null or empty result stops the animation; buildTimeline would reject an empty
            // list.
            if (state == STOPPED || CollectionUtils.isEmpty(dates)) {
                // The animation was stopped during building of timeline, or there are no dates to show:
                // halt the animation
                stopAnimation();
                return;
            }
            float timeStepMinutes = getMaxTimestep();
            timeline = buildTimeline(dates, timeStepMinutes);

            if (!timeline.isEmpty())
                loadFrames(timeline);
        }
    }

    /**
     * Asynchronous task to load animation frames. Prevents app hanging by invoking heavy load
     * to the background.
     */
    private class LoadFramesTask extends AsyncTask<Object, Integer, Void> {
        AtomicInteger completedCount = new AtomicInteger(0);
        AtomicInteger totalCount = new AtomicInteger(0);
        AtomicInteger registeredCount = new AtomicInteger(0);

        private void countDownIfLoaded(CountDownLatch latch, int animationCount) {
            if (registeredCount.get() == animationCount && completedCount.get() == totalCount.get())
                latch.countDown();
        }

        @Override
        protected Void doInBackground(Object... params) {
            final CountDownLatch latch = new CountDownLatch(1);
            final int animationCount = animations.size();

            for (final Animation a : animations) {
                // loadFrames is run on the main thread; totalCount grows only after each call
                // returns.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int frames = a.loadFrames(timeline, (source, framesLoaded, framesTotal) -> {
                            if (!isCancelled()) {
                                publishProgress(completedCount.incrementAndGet(), totalCount.get());

                                // Completion is reached when every animation has announced its
                                // frames and every announced frame has reported once.
                                countDownIfLoaded(latch, animationCount);
                            } else {
                                latch.countDown();
                            }
                        });

                        totalCount.addAndGet(frames);
                        registeredCount.incrementAndGet();
                        countDownIfLoaded(latch, animationCount);
                    }
                });
            }

            try {
                latch.await();
            } catch (InterruptedException e) {
                // Do nothing
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            listener.onAnimationLoadingProgressChanged(AnimationController.this,
                    values[0], values[1]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadTask = null;
            listener.onAnimationLoadingFinish(AnimationController.this);
            // When paused, the current frame is redrawn now that its data is loaded.
            if (state == PAUSED)
                updateFrame(timeline.get(getFrameIndex()));
        }
    }

    /**
     * Constructor for the {@code AnimationController}.
     * @param dataSource The {@link AnimationControllerDataSource} for the controller.
     * @param listener The {@link AnimationControllerListener} for the controller.
     */
    public AnimationController(AnimationControllerDataSource dataSource,
                               AnimationControllerListener listener) {
        this.dataSource = Preconditions.checkNotNull(dataSource, "mDataSource cannot be null");
        this.listener = Preconditions.checkNotNull(listener, "mListener cannot be null");
        this.tickRunnable = new Runnable() {
            public void run() {
                tick();
            }
        };
    }

    /**
     * Returns the {@link AnimationController} state.
     * @return The state as an {@link int}.
     */
    public int getAnimationState() {
        return state;
    }

    /**
     * Pauses the animation.
     */
    public void pauseAnimation() {
        Log.v("pauseAnimation");
        if (state == PLAYING) {
            setAnimationState(PAUSED);
        }
    }

    /**
     * Sets the animation progress within it's timeline.
     * @param value The progress to set, represented as a {@link int}.
     */
    public void setAnimationProgress(int value) {
        // Seeking always pauses, so ticking does not overwrite the chosen progress.
        pauseAnimation();
        this.progress = value;

        int frameIdx = getFrameIndex();
        try {
            Date timeInstance = timeline.get(frameIdx);
            updateFrame(timeInstance);
            // A bad index, for example an empty timeline, is logged and ignored.
            listener.onAnimationProgressChanged(this, timeInstance, progress);
        } catch (IndexOutOfBoundsException exception) {
            // Log exception, but don't bother user with it
            Log.e(exception.getMessage());
        }
    }

    /**
     * Starts the animation, preparing it if necessary.
     */
    public void startAnimation() {
        Log.v("startAnimation");
        setAnimationState(state == STOPPED ? PREPARE : PLAYING);
    }

    /**
     * Stops the {@link AnimationController}, stopping any previously started animation.
     */
    public void stopAnimation() {
        Log.v("stopAnimation");
        if (state != STOPPED)
            setAnimationState(STOPPED);
    }

    /**
     * Advances the frame.
     */
    private void tick() {
        // Waits without delay until a timeline and animations exist and no build is running; this
        // re-posts repeatedly while waiting.
        if (CollectionUtils.isEmpty(timeline) || CollectionUtils.isEmpty(animations)
                || timelineTask != null) {
            handler.post(tickRunnable);
            return;
        }

        int frameIndex = getFrameIndex();
        Date frameTime = timeline.get(frameIndex);
        boolean isFrameLoaded = true;

        for (Animation animation : animations) {
            if (animation.isFrameExist(frameTime)) {
                animation.updateFrame(frameTime);
            } else {
                isFrameLoaded = false;
            }
        }

        // The frame advances only when every animation has it; otherwise the same frame is retried
        // after animationStep.
        if (isFrameLoaded) {
            ++frameIndex;
            listener.onAnimationProgressChanged(this, frameTime, progress);
        }

        if (frameIndex > timeline.size() - 1) {
            // Past the last frame it wraps to 0 and holds for dwellPeriod before looping. Example:
            // 11 frames, index 5 gives progress 50.
            progress = 0;
            handler.postDelayed(tickRunnable, dwellPeriod);
        } else {
            // A one-frame timeline divides by zero here; float division gives NaN and Math.round
            // turns it into 0.
            progress = Math.round((float) frameIndex * 100 / (timeline.size() - 1));
            handler.postDelayed(tickRunnable, animationStep);
        }
    }

    /**
     * Prepares the frames for it's datasource's {@link Animation}s.
     */
    private void prepareFrames() {
        Log.v("prepareFrames");
        timeline.clear();
        if (timelineTask != null) {
            // A pending build is cancelled so an older timeline cannot replace the new one.
            timelineTask.cancel(true);
        }
        animations = dataSource.getAnimations(this);
        for (Animation a : animations) {
            a.prepareAnimation();
        }

        timelineTask = new BuildTimelineTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts ticking the animation controller.
     */
    private void startTicking() {
        handler.post(tickRunnable);
    }

    /**
     * Stops the animation controller.
     */
    private void stopTicking() {
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Returns the index of the current frame being shown.
     * @return An {@link int} representing the frame index.
     */
    private int getFrameIndex() {
        // Example: progress 50 on 11 frames gives round(0.5*10) = 5.
        return Math.round(((float) progress / 100) * (timeline.size() - 1));
    }

    /**
     * Rounds the given {@link Date} to the nearest interval given by {@code roundPeriod}.
     * @param date The {@link Date} to round.
     * @param roundPeriod The interval, in minutes, to round to.
     * @return A new {@link Date}, rounded to the nearest interval given by {@code roundPeriod}.
     */
    Date roundToInterval(Date date, int roundPeriod) {
        if (roundPeriod == 0) {
            return date;
        }

        // Example: 5 minutes gives 300000 ms, and 07:02:30 rounds up to 07:05.
        long roundRange = roundPeriod * 60 * 1000;
        long milliseconds = date.getTime();
        long remainder = milliseconds % roundRange;

        if (remainder >= (roundRange * 0.5)) {
            milliseconds += roundRange - remainder;
        } else {
            milliseconds -= remainder;
        }

        return new Date(milliseconds);
    }

    /**
     * Sets the state of the {@link AnimationController} to the given state. Will create a ticker
     * if {@code state} is {@code PLAYING}, remove the ticker if {@code state} is {@code PAUSED},
     * and remove all ticking if {@code state} is {@code STOPPED}.
     * @param state
     */
    private void setAnimationState(int state) {
        // Setting the same state again does nothing, so repeated calls fire no listener events.
        if (state == this.state) {
            return;
        }
        Log.v("setAnimationState = " + state);

        this.state = state;

        switch (state) {
            case PLAYING:
                startTicking();
                listener.onAnimationStart(this);
                break;
            case PAUSED:
                stopTicking();
                break;
            case STOPPED:
                stopTicking();
                progress = 0;
                timeline.clear();
                for (Animation a : animations) {
                    a.cancelAnimation();
                }
                listener.onAnimationProgressChanged(this, new Date(), 0);
                listener.onAnimationStop(this);
                break;
            case PREPARE:
                listener.onAnimationPrepare(this);
                prepareFrames();
                // Playing starts at once; tick waits until the timeline exists.
                setAnimationState(PLAYING);
                break;
        }
    }

    /**
     * Updates the frame displayed by the {@link AnimationController} represented by the time
     * {@link Date} {@code frameTime}.
     * @param frameTime The {@link Date} time of the frame to show in the animation frame.
     */
    private void updateFrame(Date frameTime) {
        for (Animation a : animations) {
            a.updateFrame(frameTime);
        }
    }

    /**
     * Gets the maximum time spacing between subsequent frames, in minutes, of the animations managed
     * by the {@link AnimationController}.
     * @return The maximum timestep spacing, in minutes.
     */
    private float getMaxTimestep() {
        float result = 1;
        for (Animation a : animations) {
            // Depended animations report a timestep of 0 and are left out; the result is at least
            // 1 minute.
            if (a instanceof DependedAnimation)
                continue;

            if (a.getTimestep() > result)
                result = a.getTimestep();
        }

        return result;
    }

    /**
     * Loads all of the animation frames for the {@link AnimationController}'s managed {@link Animation}.
     * @param instants a {@link List} of {@link Date}s representing the unique time instants for
     *                 which to load animation frames for.
     */
    private void loadFrames(List<Date> instants) {
        // Loading is skipped while a timeline build is running.
        if (timelineTask != null || instants == null || instants.isEmpty()) {
            return;
        }

        Log.v("loadFrames");

        // Loads still queued are dropped and the running one is cancelled, so only the latest
        // timeline loads.
        executor.getQueue().clear();
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        listener.onAnimationLoadingStart(this);

        for (Animation a : animations) {
            a.startAnimation();
        }

        loadTask = new LoadFramesTask();
        loadTask.executeOnExecutor(executor);
    }

    /**
     * Builds the timeline between unique time instants {@code timeInstances} at intervals of
     * {@code timeStep}. The output timeline will never exceed the max time and min time among
     * the given {@link List} of unique time instants.
     *
     * @param timeInstances A {@link List} of {@link Date}s representing unique time instances.
     * @param timeStep A {@link float} represening the time difference between subsequent frames.
     * @return The generated timeline.
     */
    List<Date> buildTimeline(List<Date> timeInstances, float timeStep) {
        Preconditions.checkNotNullOrEmpty(timeInstances, "timeInstances cannot be empty");

        Collections.sort(timeInstances, (a, b) -> a.compareTo(b));

        // This never runs from the controller, because getMaxTimestep returns at least 1.
        if (timeStep == 0) return timeInstances;

        Date minValue = timeInstances.get(0);
        Date maxValue = timeInstances.get(timeInstances.size() - 1);
        // Fractional minutes are truncated for rounding but kept for stepping.
        int timeStepMinutes = (int) timeStep;
        minValue = roundToInterval(minValue, timeStepMinutes);
        maxValue = floorToInterval(maxValue, timeStepMinutes);

        int i = 0;
        List<Date> result = new ArrayList<Date>();
        // The newest real instant is kept when it is more than a minute from the floored end,
        // given that Duration.between gives milliseconds.
        if (Duration.between(timeInstances.get(timeInstances.size() - 1), maxValue) > 60000)
            result.add(timeInstances.get(timeInstances.size() - 1));
        Date frameDate;
        do {
            // Steps backward from maxValue down to the rounded minValue; reverse then puts the
            // list in ascending order.
            frameDate = new Date(maxValue.getTime() - (long) (i * timeStep * 60 * 1000));
            if (frameDate.compareTo(minValue) >= 0) {
                result.add(frameDate);
            } else {
                break;
            }
            ++i;
        } while (true);

        Collections.reverse(result);
        Log.v("rebuildTimeline - " + result.toString());

        return result;
    }

    /**
     * Rounds a given {@link Date} down to the nearest {@code roundPeriod} minutes.
     * @param date The {@link Date} to round down.
     * @param roundPeriod The {@link int} representing the round period in minutes.
     * @return The rounded {@link Date}.
     */
    Date floorToInterval(Date date, int roundPeriod) {
        if (roundPeriod == 0) {
            return date;
        }

        // Example: 10 minutes gives 600000 ms, and 07:17 floors to 07:10.
        long roundRange = roundPeriod * 60 * 1000;
        long milliseconds = date.getTime();
        milliseconds -= milliseconds % roundRange;

        return new Date(milliseconds);
    }
}
