/*
 * Holds the state and lifecycle shared by one alert bar: its view inside a shared container,
 * visibility and user-close flags, and a repeating Timer that runs a subclass-supplied updater
 * task. setUpdaterTask must be called before startAlertBar, which then schedules the timer once.
 * stopAlertBar cancels it, and hide calls stopAlertBar before hiding the views.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvabex.mflib_common.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAlertBar {
    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(BaseAlertBar alertBar, int visibility);
    }

    protected final Activity parent;
    protected final int alertBarResId;
    /**
     * Records what show and hide last did; the coordinator and updateUI read this flag rather than
     * the view.
     */
    protected boolean isVisible = false;
    /**
     * Set only by hide; true keeps update() from restarting the bar.
     */
    protected boolean isClosedByUser = false;
    protected OnVisibilityChangedListener onVisibilityChangedListener;
    private boolean isStopped = true;
    /**
     * Zero until the first successful fetch, so the first tick never skips on time.
     */
    protected long lastUpdatedTimestamp = 0;
    /**
     * When the running tick was due; its fetch counts from then, or the next tick could find it
     * too young.
     */
    protected long tickTimestamp = 0;
    /**
     * Set by the fetch worker while it runs, so a tick arriving during a fetch returns at once.
     */
    protected boolean isUpdating = false;
    /**
     * Both the timer period and the minimum gap between fetches: 120000 ms.
     */
    protected static final int UPDATE_INTERVAL = 2 * 60 * 1000; // 2 minutes
    private TimerTask updaterTask = null;
    private Timer updateTimer = null;

    protected BaseAlertBar(Activity parent, int alertBarResId) {
        this.parent = parent;
        this.alertBarResId = alertBarResId;
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        onVisibilityChangedListener = listener;
    }

    public Activity getParent() {
        return parent;
    }

    public void hide(boolean isUserClickedCloseToHide, boolean hideAlertBarContainer) {
        // Stopping first means no further tick is scheduled for a hidden bar.
        stopAlertBar();
        View alertBar = parent.findViewById(alertBarResId);
        alertBar.setVisibility(View.GONE);
        isVisible = false;
        isClosedByUser = isUserClickedCloseToHide;
        View abDivider = parent.findViewById(R.id.abDivider);
        abDivider.setVisibility(View.GONE);

        // Hiding the parent container also hides everything else in it, so callers pass true only
        // when no other bar or alert table is visible.
        if (hideAlertBarContainer) {
            View alertBarContainer = (ViewGroup) alertBar.getParent();
            alertBarContainer.setVisibility(View.GONE);
        }
    }

    public void show() {
        View alertBar = parent.findViewById(alertBarResId);
        alertBar.setVisibility(View.VISIBLE);
        // Showing any bar makes the shared container visible again, undoing a hide that cleared
        // it.
        View alertBarContainer = (ViewGroup) alertBar.getParent();
        alertBarContainer.setVisibility(View.VISIBLE);
        isVisible = true;
    }

    public void bringToFront() {
        parent.findViewById(alertBarResId).bringToFront();
    }

    public void startAlertBar() {
        isStopped = false;

        // A missing updater task is printed and swallowed; the bar then counts as started but has
        // no timer.
        try {
            scheduleAutoUpdate();
        } catch (Exception e ){
            e.printStackTrace();
        }
    }

    public void stopAlertBar() {
        disableAutoUpdate();
        isStopped = true;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setUpdaterTask(TimerTask updaterTask) {
        this.updaterTask = updaterTask;
    }

    private void scheduleAutoUpdate() throws Exception{
       // A running timer is kept, so repeated starts never stack timers.
       if (updateTimer == null) {
           if (updaterTask == null) {
               throw new Exception("Updater task not initialized. setUpdaterTask() must be called before scheduleAutoUpdate().");
           }

           updateTimer = new Timer();
           // Delay 0 runs the first update immediately.
           // a task runs on one timer only: each new timer gets a new task that runs the updater
           updateTimer.schedule(new TimerTask() {
               @Override
               public void run() {
                   tickTimestamp = scheduledExecutionTime();
                   updaterTask.run();
               }
           }, 0, UPDATE_INTERVAL);
       }
    }

    /**
     * Cancels the timer and the task it runs; a later startAlertBar schedules a new task on a new
     * timer. Failures, such as nothing scheduled yet, are swallowed.
     */
    private void disableAutoUpdate() {
        try {
            updaterTask.cancel();
            updateTimer.cancel();
            updateTimer = null;
        } catch (Exception ignored) {
        }
    }

    public abstract void destroy();
}
