/* Part of the plain stand-in for the IMA SDK: see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

/** The app's own player of a dynamic ad insertion stream. */
public interface VideoStreamPlayer extends ContentProgressProvider {
    void loadUrl(String url, List<HashMap<String, String>> subtitles);

    void pause();

    void resume();

    void addCallback(VideoStreamPlayerCallback callback);

    void removeCallback(VideoStreamPlayerCallback callback);

    void onAdBreakStarted();

    void onAdBreakEnded();

    void onAdPeriodStarted();

    void onAdPeriodEnded();

    void seek(long timeMs);

    int getVolume();

    interface VideoStreamPlayerCallback {
        void onUserTextReceived(String text);
    }
}
