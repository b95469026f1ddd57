/*
 * Integer codes naming player commands; with source retention, the annotation is discarded at
 * compile time.
 */
package com.calvabex.audioplayer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Commands for the audio player.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PlayerCommand {
    int PLAY = 1;
    int PAUSE = 2;
    int STOP = 3;
    int FORWARD = 5;
    int REWIND = 4;
    int SEEKTO = 6;
}
