package com.sybemex.forecastsdk.interfaces;

import com.sybemex.forecastsdk.ui.forecast.RadarView;

/**
 * A screen that opens the map when a forecast page's radar button is pressed; the same role as
 * {@link RadarView.RadarViewDelegate}, so a delegate serves both.
 */
public interface BSLocationDelegate extends RadarView.RadarViewDelegate {
}
