/*
 * Shared observable holder for the stories of one news section. getContent uses the section's
 * stored timestamp and the connection state to choose a path. It either fetches the stories on a
 * background thread or reads them from the local content table. Both paths replace mContentList
 * and notify observers, which then read the data through the getters. setData pushes content in
 * directly, and destroy clears all state and drops the observers.
 */
package com.calvabex.model;

import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

public class SectionContentModel extends Observable {
    public ArrayList<ContentTable.ContentItem> mContentList = null;
    /**
     * Raised by the worker threads. While it is set, getRemoteContent and the list form of
     * getContent return at once without starting another thread.
     */
    private boolean isDownloading = false;
    private long lastUpdated;

    private static SectionContentModel sectionContentModel;

    private SectionContentModel() {

    }

    public static SectionContentModel getInstance() {
        if (sectionContentModel == null) {
            sectionContentModel = new SectionContentModel();
        }
        return sectionContentModel;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    private SectionHandler.NewsSection mSection;

    public SectionHandler.NewsSection getSection() {
        return mSection;
    }

    public ArrayList<ContentTable.ContentItem> getContentList() {
        return mContentList;
    }

    /**
     * Makes this section, its stories and their time the current content, and tells observers.
     */
    public void setData(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList, long lastUpdated) {
        mSection = section;
        mContentList = contentList;
        this.lastUpdated = lastUpdated;
        setChanged();
        notifyObservers();
    }

    /**
     * Forgets the current section, its stories and the observers.
     */
    public void destroy() {
        mSection = null;
        mContentList = null;
        lastUpdated = 0;
        deleteObservers();
    }

    /**
     * Returns this at once. Observers are told about new content through notifyObservers, which
     * runs on the worker thread when the remote path is taken.
     */
    public SectionContentModel getContent(final Context context, final SectionHandler.NewsSection section) {

        // The timestamp comes from the section table, not from the last download, so it is read
        // again on every call.
        lastUpdated = new SectionTable().getLastUpdated(section.mSectionId);
        // When no update is due or the device is offline, the local stories are loaded and
        // observers are notified before this method returns.
        if (Utils.isUpdateNeeded(lastUpdated) && NetworkHelper.isNetworkConnected(context, false)) {
            getRemoteContent(context, section);
        } else {
            getLocalContent(section);
        }

        return this;
    }

    public SectionContentModel getRemoteContent(final Context context, final SectionHandler.NewsSection section) {
        if (isDownloading) {
            return this;
        }
        // Clears any pending change flag, so only a setChanged made by the worker leads to a
        // notification.
        clearChanged();
        Thread t = new Thread(getClass().getName()) {
            public void run() {
                isDownloading = true;
                try {
                    ArrayList<ContentTable.ContentItem> contentList =
                            NetworkHelper.getSectionContents(context, section, false);

                    if (contentList != null && contentList.size() > 0) {
                        mContentList = contentList;

                        lastUpdated = new Date().getTime();

                        setChanged();
                        notifyObservers();
                    } else {
                        // When there are no stories or no stories have been updated,
                        // load stories locally
                        getLocalContent(section);
                    }
                } catch (Exception e) {
                    // An exception is printed and swallowed, so the old list stays and no
                    // notification is sent.
                    e.printStackTrace();
                } finally {
                    isDownloading = false;
                }
            }
        };
        t.start();
        return this;
    }

    /**
     * Fetches each section in order on one background thread. Every success or local fallback
     * replaces mContentList and notifies observers, so the list ends up holding the last section's
     * stories. mSection is left unchanged here.
     */
    public SectionContentModel getContent(final Context context, final ArrayList<SectionHandler.NewsSection> sectionList) {
        if (isDownloading) {
            return this;
        }

        clearChanged();

        Thread t = new Thread(getClass().getName()) {
            public void run() {
                isDownloading = true;
                try {
                    for (SectionHandler.NewsSection section: sectionList) {
                        ArrayList<ContentTable.ContentItem> contentList =
                                NetworkHelper.getSectionContents(context, section, false);
                        if (contentList != null && contentList.size() > 0) {
                            mContentList = contentList;

                            lastUpdated = new Date().getTime();

                            setChanged();
                            notifyObservers();
                        } else {
                            getLocalContent(section);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isDownloading = false;
                }
            }
        };
        t.start();

        return this;
    }

    /**
     * Loads every stored story of the section from the content table and notifies observers
     * whatever the table returns.
     */
    private void getLocalContent(SectionHandler.NewsSection section) {
        mContentList = new ContentTable().getAllContentList(section.mSectionId, false);
        setChanged();
        notifyObservers();
    }
}
