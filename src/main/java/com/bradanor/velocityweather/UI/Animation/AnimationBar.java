package com.bradanor.velocityweather.UI.Animation;

import java.util.Date;

/**
 * Presenter of an {@link AnimationBarView}: keeps the bar's date, progress and state, shows them on
 * the attached view and passes the user's actions on to the {@link AnimationBarListener}.
 */
public class AnimationBar implements AnimationBarContracts.IAnimationBarPresenter {
    public enum AnimationBarState {PLAYING, PAUSED, STOPPED}

    public interface AnimationBarListener {
        void onAnimationProgressChanged(int progress);

        void onNowButtonClick();

        /**
         * @param state the state the user asks for.
         */
        void onStateButtonClick(AnimationBarState state);
    }

    private AnimationBarContracts.IAnimationBarView view;
    private AnimationBarListener listener;
    private AnimationBarState state = AnimationBarState.STOPPED;
    private int progress;
    private Date date;

    public void setOnAnimationBarListener(AnimationBarListener listener) {
        this.listener = listener;
    }

    public AnimationBarState getAnimationBarState() {
        return state;
    }

    public void setState(AnimationBarState state) {
        this.state = state;
        if (view != null) view.showState(state);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (view != null) view.showProgress(progress);
    }

    public void setDate(Date date) {
        this.date = date;
        if (view != null) view.showDate(date);
    }

    @Override
    public void onViewAttached(AnimationBarContracts.IAnimationBarView view) {
        this.view = view;
        view.showState(state);
        view.showProgress(progress);
        view.showDate(date);
    }

    @Override
    public void onViewDetached() {
        view = null;
    }

    @Override
    public void onNowButtonClick() {
        if (listener != null) listener.onNowButtonClick();
    }

    @Override
    public void onPauseButtonClick() {
        if (listener != null) listener.onStateButtonClick(AnimationBarState.PAUSED);
    }

    @Override
    public void onPlayButtonClick() {
        if (listener != null) listener.onStateButtonClick(AnimationBarState.PLAYING);
    }

    @Override
    public void onProgressChanged(int progress) {
        this.progress = progress;
        if (listener != null) listener.onAnimationProgressChanged(progress);
    }

    /** Dragging the seek bar while playing pauses the animation, so the drag picks the frame. */
    @Override
    public void onStartProgressChanged() {
        if (state == AnimationBarState.PLAYING) onPauseButtonClick();
    }
}
