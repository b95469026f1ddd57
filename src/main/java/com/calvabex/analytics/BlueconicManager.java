package com.calvabex.analytics;

/**
 * Holds the BlueConic SDK client when one is set up. The BlueConic service is not part of this
 * build, so there is no instance: getInstance() answers null, which callers read as "BlueConic
 * disabled".
 */
public class BlueconicManager {

    private static BlueconicManager sInstance;

    private BlueconicManager() {
    }

    public static BlueconicManager getInstance() {
        return sInstance;
    }
}
