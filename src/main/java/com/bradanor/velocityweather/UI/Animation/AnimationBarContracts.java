package com.bradanor.velocityweather.UI.Animation;

import java.util.Date;

/**
 * The animation bar's view and presenter: the view reports its buttons and seek bar to the
 * presenter, and the presenter pushes date, progress and state to the view.
 */
public interface AnimationBarContracts {
    interface IAnimationBarPresenter {
        void onViewAttached(IAnimationBarView view);

        void onViewDetached();

        void onNowButtonClick();

        void onPauseButtonClick();

        void onPlayButtonClick();

        void onProgressChanged(int progress);

        void onStartProgressChanged();
    }

    interface IAnimationBarView {
        void showDate(Date date);

        void showProgress(int progress);

        void showState(AnimationBar.AnimationBarState state);
    }
}
