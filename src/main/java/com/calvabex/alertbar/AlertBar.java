/*
 * Coordinates the breaking-news bar and the live TV bar through static calls that follow a
 * screen's lifecycle. createAlerBars builds or reuses both bars and registers one listener on
 * them. update starts their feed timers, updateUI re-shows bars already flagged visible, pause
 * stops the timers and destroy tears the bars down. Either bar may be null when its feed is not
 * configured, so the other calls check for null first.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;

import com.calvabex.alerttable.AlertTable;

public class AlertBar implements BaseAlertBar.OnVisibilityChangedListener {

    private static BreakingNewsAlertBar newsAlertBar;
    private static LiveTVAlertBar tvAlertBar;

    /**
     * getInstance builds a bar only when none exists, so on later calls the activity and ids
     * passed here are ignored. The new coordinator replaces any listener set earlier.
     */
    public static void createAlerBars(Activity parent, int newsBarResId, int tvBarResId) {
        newsAlertBar = BreakingNewsAlertBar.getInstance(parent, newsBarResId);
        tvAlertBar = LiveTVAlertBar.getInstance(parent, tvBarResId);
        // the coordinator hides a bar whose feed reports GONE
        AlertBar coordinator = new AlertBar();
        if (newsAlertBar != null) newsAlertBar.setOnVisibilityChangedListener(coordinator);
        if (tvAlertBar != null) tvAlertBar.setOnVisibilityChangedListener(coordinator);
    }

    public static void update() {
        // Bars the user closed stay stopped. startAlertBar on a bar whose update timer already
        // runs adds no second timer.
        if (newsAlertBar != null && !newsAlertBar.isClosedByUser) {
            newsAlertBar.startAlertBar();
        }

        if (tvAlertBar != null && !tvAlertBar.isClosedByUser) {
            tvAlertBar.startAlertBar();
        }
    }

    public static void updateUI() {
        // Only bars already flagged visible are shown again, which re-applies visibility to their
        // views and, for the news bar, refills its headlines.
        if (newsAlertBar != null && newsAlertBar.isVisible) {
            newsAlertBar.show();
        }

        if (tvAlertBar != null && tvAlertBar.isVisible) {
            tvAlertBar.show();
        }
    }

    public static void pause() {
        if (newsAlertBar != null) {
            newsAlertBar.stopAlertBar();
        }

        if (tvAlertBar != null) {
            tvAlertBar.stopAlertBar();
        }
    }

    /**
     * Closes at most one bar per call, as a user close so update() won't restart it: the TV bar if
     * visible, otherwise the news bar.
     */
    public static void close() {
        // close tv alertbar first
        if (tvAlertBar != null && tvAlertBar.isVisible) {
            // Clearing the container too is only wanted when neither the news bar nor the alert
            // table is showing, or they would vanish with the TV bar.
            final boolean isLastAlertBar = (newsAlertBar == null || !newsAlertBar.isVisible) && (AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible());
            tvAlertBar.hide(true, isLastAlertBar);
        } else if (newsAlertBar != null && newsAlertBar.isVisible) { // close news alertbar
            // The TV bar is known not visible here, so only the alert table decides whether the
            // container is hidden.
            newsAlertBar.hide(true, AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible());
        }
    }

    public static void closeNewsAlertBar() {
        if (newsAlertBar != null && newsAlertBar.isVisible) {
            final boolean isLastAlertBar = (tvAlertBar == null || !tvAlertBar.isVisible) && (AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible());
            newsAlertBar.hide(true, isLastAlertBar);
        }
    }

    public static void closeTVAlertBar() {
        if (tvAlertBar != null && tvAlertBar.isVisible) {
            final boolean isLastAlertBar = (newsAlertBar == null || !newsAlertBar.isVisible) && (AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible());
            tvAlertBar.hide(true, isLastAlertBar);
        }
    }

    /**
     * Each bar's destroy stops its timers and clears its own static instance; nulling the fields
     * here lets the next createAlerBars build new bars.
     */
    public static void destroy() {
        if (newsAlertBar != null) {
            newsAlertBar.destroy();
            newsAlertBar = null;
        }

        if (tvAlertBar != null) {
            tvAlertBar.destroy();
            tvAlertBar = null;
        }
    }

    @Override
    public void onVisibilityChanged(BaseAlertBar alertBar, int visibility) {
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            // An emptied feed is no user's close, so update() restarts the bar. Each bar checks
            // the other bar and the alert table before hiding the container.
            if (alertBar instanceof LiveTVAlertBar && tvAlertBar != null && tvAlertBar.isVisible) {
                final boolean isLastAlertBar = (newsAlertBar == null || !newsAlertBar.isVisible) && (AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible());
                tvAlertBar.hide(false, isLastAlertBar);
            } else if (alertBar instanceof BreakingNewsAlertBar && newsAlertBar != null && newsAlertBar.isVisible) {
                newsAlertBar.hide(false, (tvAlertBar == null || !tvAlertBar.isVisible) && (AlertTable.getAlertTable() == null || !AlertTable.getAlertTable().isVisible()));
            }
        } else if (visibility == View.VISIBLE) {
            // When the news bar reports visible while the TV bar is showing, the TV bar's view is
            // raised above its siblings.
            if (alertBar instanceof BreakingNewsAlertBar && tvAlertBar != null && tvAlertBar.isVisible) {
                tvAlertBar.bringToFront();
            }
        }
    }
}
