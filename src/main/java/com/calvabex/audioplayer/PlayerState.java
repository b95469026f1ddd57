/*
 * Integer codes for player states; notification code treats any value above UNKNOWN's zero as a
 * known state.
 */
package com.calvabex.audioplayer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The list of media player state
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PlayerState {
    int UNKNOWN = 0;
    int UNINITIALIZED = 1;
    int PREPARING = 2;
    int PLAYING = 3;
    int PAUSED = 4;
    int STOPPED = 5;
    int ERROR = 6;
}
