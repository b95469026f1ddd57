package com.sybemex.forecastsdk.ui.forecast;

/**
 * Told of the shared scroll offset of the forecast pages.
 */
public interface BSScrollListener {
    void scrollValueChanged(float offset);
}
