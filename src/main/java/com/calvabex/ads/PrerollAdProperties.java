package com.calvabex.ads;

import android.text.TextUtils;

import com.calvabex.utils.AppConfig;

/**
 * The preroll ad played before a video: the section's own ad tag (category preroll_url_phone/ipad)
 * or, for a section without one and for videos outside a section, the app-wide one (config video_ads).
 */
public class PrerollAdProperties {
    private final String videoAdCode;

    private PrerollAdProperties(String videoAdCode) {
        this.videoAdCode = videoAdCode;
    }

    /** The app-wide preroll; null when none is configured. */
    public static PrerollAdProperties getDefaultProperties() {
        String adCode = AppConfig.getPrerollUrl();
        return TextUtils.isEmpty(adCode) ? null : new PrerollAdProperties(adCode);
    }

    public static PrerollAdProperties forSection(String sectionPrerollUrl) {
        return TextUtils.isEmpty(sectionPrerollUrl) ? getDefaultProperties() : new PrerollAdProperties(sectionPrerollUrl);
    }

    /** The VAST ad tag URL. */
    public String getVideoAdCode() {
        return videoAdCode;
    }
}
