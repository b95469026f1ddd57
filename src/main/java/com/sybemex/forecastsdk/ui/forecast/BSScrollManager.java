/*
 * Holds one vertical scroll offset shared by every forecast fragment and pushes each new value to
 * all registered listeners, so the fragments scroll together. The listener that set the value is
 * called back too, which is why the fragment's scrollViewTo detaches its own scroll listener
 * before scrolling.
 */
package com.sybemex.forecastsdk.ui.forecast;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles scrolling behaviour for all forecast fragments.
 *
 */
class BSScrollManager {

  private static volatile BSScrollManager instance;

  /**
   * Double-checked locking: the lock is taken only while no instance exists, and the volatile
   * field makes the new instance visible to other threads.
   */
  public static BSScrollManager getInstance() {
    if (instance == null) {
      synchronized (BSScrollManager.class) {
        if (instance == null) {

          instance = new BSScrollManager();

        }
      }
    }
    return instance;
  }

  private final ArrayList<BSScrollListener> listeners;
  private float activeY;

  private BSScrollManager() {
    this.listeners = new ArrayList<>();
    this.activeY = 0;
  }

  public void addScrollListener(BSScrollListener listener) {
    this.listeners.add(listener);
  }

  public void removeScrollListener(BSScrollListener listener) {
    this.listeners.remove(listener);
  }

  public void setScrollYOffset(float f) {
    // Reporting the current value again fires no callbacks.
    if (f != this.activeY) {
      this.activeY = f;

      Iterator<BSScrollListener> iter = this.listeners.iterator();

      while (iter.hasNext()) {
        iter.next().scrollValueChanged(this.activeY);
      }
    }
  }

  public float getScrollYOffset() {
    return this.activeY;
  }
}
