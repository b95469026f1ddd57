// Stand-in for MPAndroidChart (not served by Maven Central): only the members this app calls.
package com.github.mikephil.charting.utils;

/** The chart's drawing area, handed to value formatters; this chart keeps no state in it. */
public class ViewPortHandler {
}
