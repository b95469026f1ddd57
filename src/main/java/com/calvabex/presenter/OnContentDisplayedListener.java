/*
 * Callbacks for when section content is shown or a live-audio section is picked.
 */
package com.calvabex.presenter;

import com.calvabex.utils.SectionHandler;

public interface OnContentDisplayedListener {
    void onSectionContentDisplayed(boolean isSearching);

    void onLiveAudioSectionSelected(SectionHandler.NewsSection section);
}
