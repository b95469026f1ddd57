/* Part of the plain stand-in for the IMA SDK: see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public interface AdDisplayContainer {
    VideoAdPlayer getPlayer();
}
