/*
 * Holds the data for playing one video: its URL and title, plus optional captions, thumbnail, ad
 * tag, asset key and API key. The optional setters return the same object so calls can be chained;
 * the URL and title setters return nothing. Only the ad tag setter changes its input.
 */
package com.calvabex.exoplayer;

import com.calvabex.utils.CCPAHelper;

public class VideoInfo {
    private String mVideoUrl;
    private String mVideoTitle;

    private String mCaptionsUrl;
    private String mThumbnailUrl;
    private String mAdTagUrl;
    private String mAssetKey;
    private String mApiKey;

    /**
     * Leaves every field null until the setters fill them.
     */
    public VideoInfo() {
        // no - op
    }

    public VideoInfo(String videoUrl, String videoTitle) {
        this.mVideoUrl = videoUrl;
        this.mVideoTitle = videoTitle;
    }

    public void setVideoUrl(String videoUrl) {
        this.mVideoUrl = videoUrl;
    }

    public void setVideoTitle(String videoTitle) {
        this.mVideoTitle = videoTitle;
    }

    public String getVideoUrl() {
        return this.mVideoUrl;
    }

    public String getVideoTitle() {
        return this.mVideoTitle;
    }

    public String getCaptionsUrl() {
        return mCaptionsUrl;
    }

    public VideoInfo setCaptionsUrl(String captionsUrl) {
        this.mCaptionsUrl = captionsUrl;
        return this;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public VideoInfo setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
        return this;
    }

    public String getAdTagUrl() {
        return mAdTagUrl;
    }

    /**
     * When CCPAHelper returns settings and the tag has no "&rdp=" yet, appends "&rdp=" plus
     * settings.rdpValue, so "...?a=1" becomes "...?a=1&rdp=" followed by that value. The check
     * stops a repeated call from appending it twice, and a null tag is stored as null.
     */
    public VideoInfo setAdTagUrl(String adTagUrl) {
        if (adTagUrl != null) {
            CCPAHelper.Settings settings = CCPAHelper.getSettings();
            if (settings != null && !adTagUrl.contains("&rdp=")) {
                adTagUrl += "&rdp=" + settings.rdpValue;
            }
        }
        this.mAdTagUrl = adTagUrl;
        return this;
    }

    public String getAssetKey() {
        return mAssetKey;
    }

    public VideoInfo setAssetKey(String assetKey) {
        mAssetKey = assetKey;
        return this;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public VideoInfo setApiKey(String apiKey) {
        mApiKey = apiKey;
        return this;
    }
}
