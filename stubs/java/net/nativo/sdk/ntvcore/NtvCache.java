// Stand-in for the Nativo SDK (vendor repository only, not served). Sponsored-content ads are a remote
// service that is not rebuilt: no ad is ever placed, and no landing page or cached ad exists.
package net.nativo.sdk.ntvcore;

public class NtvCache {
    private static final NtvCache INSTANCE = new NtvCache();

    public static NtvCache getInstance() {
        return INSTANCE;
    }

    /** The cached ads of a section URL: none, since no ad is ever received. */
    public NtvSection getSectionForUrl(String sectionUrl) {
        return null;
    }
}
