/*
 * Plain stand-in for the IMA SDK (interactivemedia 3.x), of the members the app calls. The SDK needs a WebView that
 * the JVM host lacks, so its ad requests never answer here. An ads request reads the VAST document at the ad tag and
 * hands the loaded listeners an ads manager of its first MediaFile; the manager's init() loads that file into the
 * app's own VideoAdPlayer (LOADED), start() has the player play it (STARTED), and the player's callbacks end it
 * (COMPLETED, ALL_ADS_COMPLETED) or report its play error. A VAST that cannot be read or names no media file ends in
 * the ads loader's error. A stream request (dynamic ad insertion) ends in the ads loader's error: there is no
 * stream server here. No tracking, clicks, skipping, wrappers, companions or ad rules.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import org.w3c.dom.Element;

import stubs.Vast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings() {
        };
    }

    public static AdDisplayContainer createAudioAdDisplayContainer(Context context, VideoAdPlayer player) {
        return () -> player;
    }

    public static StreamDisplayContainer createStreamDisplayContainer(ViewGroup container, VideoStreamPlayer player) {
        return new StreamDisplayContainer() {
        };
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        return new Loader(container);
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, StreamDisplayContainer container) {
        return new Loader(null);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest() {
            private String adTagUrl;

            @Override
            public void setAdTagUrl(String adTagUrl) {
                this.adTagUrl = adTagUrl;
            }

            @Override
            public String getAdTagUrl() {
                return adTagUrl;
            }

            // The progress provider is dropped: with no ad rules here nothing asks for content
            // progress, whereas the SDK uses it to time ad-rule breaks.
            @Override
            public void setContentProgressProvider(ContentProgressProvider provider) {
            }
        };
    }

    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey) {
        // The API key is ignored here; the request keeps only the asset key, which the loader uses
        // only to name the stream in its error message.
        return () -> assetKey;
    }

    private static AdErrorEvent errorEvent(String message) {
        AdError error = new AdError(message);
        return () -> error;
    }

    private static final class Loader implements AdsLoader {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final AdDisplayContainer container;
        private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        private boolean released;

        Loader(AdDisplayContainer container) {
            this.container = container;
        }

        @Override
        public void requestAds(AdsRequest request) {
            String adTagUrl = request.getAdTagUrl();
            new Thread(() -> {
                String mediaUrl = null;
                String contentType = null;
                AdErrorEvent error = null;
                try {
                    // No choice is made among media files by MIME type or bitrate, as the SDK
                    // makes; whichever file comes first is played.
                    Element file = Vast.firstMediaFile(adTagUrl);
                    if (file != null) {
                        mediaUrl = file.getTextContent().trim();
                        contentType = file.getAttribute("type");
                    } else {
                        error = errorEvent("No media file in the VAST document at " + adTagUrl);
                    }
                } catch (Exception e) {
                    error = errorEvent("The VAST document at " + adTagUrl + " could not be read: " + e);
                }
                AdErrorEvent loadError = error;
                Manager manager = mediaUrl == null ? null : new Manager(container.getPlayer(), mediaUrl, contentType);
                mainHandler.post(() -> {
                    if (released) {
                        return;
                    }
                    if (manager == null) {
                        for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                            listener.onAdError(loadError);
                        }
                        return;
                    }
                    for (AdsLoadedListener listener : loadedListeners) {
                        listener.onAdsManagerLoaded(new AdsManagerLoadedEvent() {
                            @Override
                            public AdsManager getAdsManager() {
                                return manager;
                            }

                            @Override
                            public StreamManager getStreamManager() {
                                return null;
                            }
                        });
                    }
                });
            }, "IMA stand-in VAST request").start();
        }

        @Override
        public String requestStream(StreamRequest request) {
            AdErrorEvent error = errorEvent("No dynamic ad insertion stream for asset key " + request.getAssetKey());
            mainHandler.post(() -> {
                if (!released) {
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                        listener.onAdError(error);
                    }
                }
            });
            return "";
        }

        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
            loadedListeners.add(listener);
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void release() {
            // Release here only makes answers still queued for the main thread be dropped;
            // listeners stay registered, and a VAST read already running still finishes.
            released = true;
        }
    }

    /** The ads manager of one linear ad, played by the app's VideoAdPlayer. */
    private static final class Manager implements AdsManager, VideoAdPlayer.VideoAdPlayerCallback {
        private final VideoAdPlayer player;
        private final AdMediaInfo media;
        private final Ad ad;
        private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        private boolean done;

        Manager(VideoAdPlayer player, String mediaUrl, String contentType) {
            this.player = player;
            this.media = new AdMediaInfo(mediaUrl);
            this.ad = () -> contentType;
        }

        private void fire(AdEvent.AdEventType type) {
            for (AdEvent.AdEventListener listener : eventListeners) {
                listener.onAdEvent(() -> type);
            }
        }

        @Override
        public void init() {
            player.addCallback(this);
            player.loadAd(media, new AdPodInfo() {
            });
            fire(AdEvent.AdEventType.LOADED);
        }

        @Override
        public void start() {
            player.playAd(media);
        }

        @Override
        public void destroy() {
            done = true;
            player.removeCallback(this);
        }

        @Override
        public Ad getCurrentAd() {
            return done ? null : ad;
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void addAdEventListener(AdEvent.AdEventListener listener) {
            eventListeners.add(listener);
        }

        @Override
        public void onPlay(AdMediaInfo adMediaInfo) {
            if (!done) {
                fire(AdEvent.AdEventType.STARTED);
            }
        }

        @Override
        public void onBuffering(AdMediaInfo adMediaInfo) {
        }

        @Override
        public void onEnded(AdMediaInfo adMediaInfo) {
            if (!done) {
                fire(AdEvent.AdEventType.COMPLETED);
                fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
            }
        }

        @Override
        public void onError(AdMediaInfo adMediaInfo) {
            if (done) {
                return;
            }
            done = true;
            AdErrorEvent error = errorEvent("The ad's media file could not be played: " + media.getUrl());
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(error);
            }
        }
    }
}
