/* Part of the plain stand-in for the IMA SDK: see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    /** The MIME type of the ad's media file, as its VAST names it. */
    String getContentType();
}
