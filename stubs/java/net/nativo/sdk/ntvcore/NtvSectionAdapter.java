// Stand-in for the Nativo SDK (vendor repository only, not served). Sponsored-content ads are a remote
// service that is not rebuilt: no ad is ever placed, and no landing page or cached ad exists.
package net.nativo.sdk.ntvcore;

import android.view.View;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

public interface NtvSectionAdapter {
    boolean shouldPlaceAdAtIndex(String sectionUrl, int index);

    void needsDisplayLandingPage(String sectionUrl, int campaignId);

    void needsDisplayClickOutURL(String sectionUrl, String clickOutUrl);

    void hasbuiltView(View view, NtvBaseInterface ntvBaseInterface, NtvAdData ntvAdData);

    void onReceiveAd(String sectionUrl, NtvAdData ntvAdData);

    void onFail(String errorMessage);

    Class<?> registerLayoutClassForIndex(int index, NtvAdData.NtvAdTemplateType templateType);
}
