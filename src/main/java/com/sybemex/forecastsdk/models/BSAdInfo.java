/*
 * Holds an ad unit's key together with a network and a size, mapping free-text server and size
 * names onto small enums without regard to case. Anything it does not recognize becomes UNKNOWN,
 * and the size can be read back as a lowercase word.
 */
package com.sybemex.forecastsdk.models;

public class BSAdInfo {
    private String adNetworkKey;
    private BSAdInfo.BSAdNetwork adNetwork;
    private BSAdInfo.BSAdSize adSize;

    /**
     * Defaults to the dfp server and the banner size.
     */
    public BSAdInfo(String adNetworkId) {
        this("dfp", adNetworkId, "banner");
    }

    public BSAdInfo(String adNetworkId, String adSize) {
        this("dfp", adNetworkId, adSize);
    }

    /**
     * adServer and adSize are compared with equalsIgnoreCase, so a null for either throws
     * NullPointerException; e.g. ("AdMob", id, "SQUARE") gives ADMOB and SQUARE.
     */
    public BSAdInfo(String adServer, String adNetworkId, String adSize) {
        this.adNetworkKey = adNetworkId;
        if(adServer.equalsIgnoreCase("dfp")) {
            this.adNetwork = BSAdNetwork.DFP;
        } else if (adServer.equalsIgnoreCase("admob")) {
            this.adNetwork = BSAdNetwork.ADMOB;
        } else {
            this.adNetwork = BSAdNetwork.UNKNOWN;
        }

        if(adSize.equalsIgnoreCase("banner")) {
            this.adSize = BSAdSize.BANNER;
        } else if (adSize.equalsIgnoreCase("square")) {
            this.adSize = BSAdSize.SQUARE;
        } else {
            this.adSize = BSAdSize.UNKNOWN;
        }
    }

    public String getAdNetworkKey() {
        return this.adNetworkKey;
    }

    public String getAdSizeAsString() {
        return this.adSizeToString();
    }

    /**
     * Maps back to the lowercase words the constructor accepts, so a size built from "Banner"
     * reads as "banner"; UNKNOWN and null both give "unknown".
     */
    private String adSizeToString() {
        if(this.adSize == null) {
            return "unknown";
        } else if(this.adSize == BSAdInfo.BSAdSize.BANNER) {
            return "banner";
        } else {
            return this.adSize == BSAdInfo.BSAdSize.SQUARE?"square":"unknown";
        }
    }

    public static enum BSAdNetwork {
        DFP,
        ADMOB,
        UNKNOWN;

        private BSAdNetwork() {
        }
    }

    public static enum BSAdSize {
        BANNER,
        SQUARE,
        UNKNOWN;

        private BSAdSize() {
        }
    }
}
