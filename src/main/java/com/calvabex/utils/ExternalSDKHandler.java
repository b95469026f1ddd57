package com.calvabex.utils;

/**
 * An interface to handle external SDK events: the sections provided by
 *  the external SDK and the default activity lifecycle callbacks.
 */
public interface ExternalSDKHandler {

    /* ExternalSDKHandler - External News Sections */

    /**
     * A callback made when an external content section
     *  was selected/clicked on.
     * @param section the selected section
     */
    void onSectionSelected(SectionHandler.NewsSection section);

    /**
     * Creates the sections provided by the respective SDK.
     * @return the sections to show in the section front view.
     */
    SectionHandler.NewsSection[] createSections();

    /* ExternalSDKHandler - App Activity/Service lifecycle events */
    void onCreateDefaultActivity();

    /**
     * Pause, resume and destroy mirror the default activity, so implementations should release in
     * onDestroy what they acquire in onCreate.
     */
    void onDestroyDefaultActivity();

    void onPauseDefaultActivity();

    void onResumeDefaultActivity();
}
