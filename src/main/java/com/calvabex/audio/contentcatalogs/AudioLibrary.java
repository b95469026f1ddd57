/*
 * Keeps an in-memory, ordered catalog of playable audio entries as MediaMetadataCompat records
 * keyed by media id, shared through one lazily created instance. Callers fill it from a live
 * section, a station, or a section's content items, and each path ends in a metadata build and a
 * map put, so a repeated id replaces the earlier record. getMediaItems and getMetadata read the
 * catalog back for browsing and playback, and updateDownloadStatus rewrites an entry's media URI
 * once a local copy exists. addLiveAudioSection and addSectionAudioItems empty the catalog first,
 * while the other add methods accumulate entries.
 */
package com.calvabex.audio.contentcatalogs;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioLibrary {
    /**
     * Custom keys stored beside the standard MediaMetadataCompat keys: the section id and preroll
     * flag are longs (preroll 1 means suppress, 0 or absent means allow), while the live flag is
     * the text "true" or "false".
     */
    public  static final String KEY_SECTION_ID  	         = "SECTION_ID";
    public  static final String KEY_NO_PREROLL               = "NO_PREROLL";
    public  static final String KEY_IS_LIVE_STREAM           = "IS_LIVE";

    /**
     * Extra keys written only for stations that carry a Triton record, holding its broadcaster id,
     * mount and station id.
     */
    public  static final String KEY_BROADCASTER              = "BROADCASTER";
    public  static final String KEY_MOUNT  	                 = "MOUNT";
    public  static final String KEY_STATION  	             = "STATION";

    private static AudioLibrary audioLibrary                 = null;
    /**
     * A LinkedHashMap, so iteration follows insertion order; re-putting an existing id replaces
     * its record but keeps its original position.
     */
    private final Map<String, MediaMetadataCompat> audioItems= Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Id handed out by getRoot; it starts as "root" and changes only through setRoot.
     */
    private String root                                      = "root";

    private AudioLibrary() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, so catalog
     * contents persist across callers until cleared.
     */
    public static AudioLibrary getInstance() {
        if (audioLibrary == null) {
            audioLibrary = new AudioLibrary();
        }
        return audioLibrary;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    /**
     * Builds a fresh list on each call, one playable MediaItem per entry in catalog order; no
     * entry is marked browsable, so the catalog is flat, and an empty catalog gives an empty list.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result           = new ArrayList<>();

        audioItems.forEach( (id, metadata) -> {
            result.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        });
        return result;
    }

    /**
     * Returns null for an id that was never added or that clear has removed.
     */
    public MediaMetadataCompat getMetadata(String mediaId) {
        return audioItems.get(mediaId);
    }

    /**
     * Replaces the whole catalog with a single live entry keyed by the section URL, so
     * getMediaItems then returns exactly one item; no preroll key is written, so reading it later
     * yields 0.
     */
    public void addLiveAudioSection(SectionHandler.NewsSection section) {
        audioItems.clear();
        audioItems.put(section.mUrl, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,                    section.mUrl)
                .putLong  (KEY_SECTION_ID,                                               section.mSectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,                       section.mLabel)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,            "")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,                       "")
                .putLong  (MediaMetadataCompat.METADATA_KEY_DURATION,                    0L)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,                   section.mUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,               section.mIconUrl)
                .putString(KEY_IS_LIVE_STREAM,                                           String.valueOf(true))
                .build());
    }

    /**
     * Section id and album come from the section currently held by StationsModel, not from the
     * station, and the catalog is not cleared, so stations accumulate, each keyed by its Android
     * stream URL.
     */
    public void addAudioItem(Station station, boolean noPreroll) {
        SectionHandler.NewsSection section = StationsModel.getInstance().getSection();

        // Without a Triton record the shared builder is used with an empty album; with one, the
        // entry is built here so the broadcaster, mount and station keys can be added, and the
        // section label becomes the album.
        if (station.getTriton() == null) {
            addAudioItem( station.getStreamUrlAndroid(),    section.mSectionId,
                          station.getDisplayName(),         station.getDescription(),
                          "",                               0L,
                          station.getStreamUrlAndroid(),    station.getIconUrl(),
                          noPreroll,                        true);
        } else {
            audioItems.put( station.getStreamUrlAndroid(),
                            new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,            station.getStreamUrlAndroid())
                                .putLong  (KEY_SECTION_ID,                                       section.mSectionId)
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,               station.getDisplayName())
                                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,    station.getDescription())
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,               section.mLabel)
                                .putLong  (MediaMetadataCompat.METADATA_KEY_DURATION,            0L)
                                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,           station.getStreamUrlAndroid())
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,       station.getIconUrl())
                                .putLong  (KEY_NO_PREROLL,                                       noPreroll ? 1L: 0L)
                                .putString(KEY_IS_LIVE_STREAM,                                   String.valueOf(true))
                                .putString(KEY_BROADCASTER,                                      station.getTriton().getBroadcasterId())
                                .putString(KEY_MOUNT,                                            station.getTriton().getMount())
                                .putString(KEY_STATION,                                          station.getTriton().getStationId())
                                .build());
        }
    }

    /**
     * Adds one content item without clearing the catalog, following the same rules as each loop
     * pass in addSectionAudioItems.
     */
    public void addAudioItem(SectionHandler.NewsSection section, ContentTable.ContentItem item) {
        try {
            // An item with attached media becomes one entry per JSON object in its media list,
            // each keyed by its own "media" URL. An item without media becomes a single entry
            // keyed by its URI. optString gives "" for a missing field, so an object lacking
            // "media" is dropped by the empty-id check in the shared builder.
            if (item.getMediaCount() > 0) {
                JSONArray mediaList = new JSONArray(item.getMediaList());
                for (int i = 0; i < mediaList.length(); i++) {
                    JSONObject mediaObj = mediaList.getJSONObject(i);
                    if (mediaObj != null) {
                        String title = item.getTitle();
                        String imageUrl = mediaObj.optString("thumbnail");
                        String url = mediaObj.optString("media");
                        String caption = mediaObj.optString("caption");
                        // A missing thumbnail falls back to the section icon; the caption becomes
                        // the subtitle, and every entry from this item shares the item's title.
                        if (imageUrl.length() == 0) {
                            imageUrl = section.mIconUrl;
                        }
                        addAudioItem(url, section.mSectionId, title, caption, section.mLabel,
                                0L, url, imageUrl, false, false);
                    }
                }
            } else {
                String title, url, iconUrl;
                title = item.getTitle();
                url = item.getUri();
                iconUrl = item.getIconPath();
                if (iconUrl == null || iconUrl.length() == 0) {
                    iconUrl = section.mIconUrl;
                }
                addAudioItem(url,              section.mSectionId, title, null, section.mLabel,
                        0L, url, iconUrl, false, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a prebuilt record under its own media id, replacing any record that has the same id.
     */
    public void addAudioItem(MediaMetadataCompat metadata) {
        audioItems.put(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), metadata);
    }

    /**
     * Shared builder for the non-Triton station path and both content-item paths. A null or empty
     * id adds nothing, and a repeated id replaces the stored record.
     */
    public void addAudioItem(String mediaId, long sectionId, String title, String subTitle, String album, long duration, String mediaUrl, String iconUrl, boolean suppressPreroll, boolean isLiveStream) {

        if(TextUtils.isEmpty(mediaId))
            return;

        audioItems.put( mediaId,
                        new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,           mediaId)
                            .putLong  (KEY_SECTION_ID,                                      sectionId)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE,              title)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,   subTitle)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,              album)
                            .putLong  (MediaMetadataCompat.METADATA_KEY_DURATION,           duration)
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,          mediaUrl)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,      iconUrl)
                            .putLong  (KEY_NO_PREROLL,                                      suppressPreroll ? 1L: 0L)
                            .putString(KEY_IS_LIVE_STREAM,                                  String.valueOf(isLiveStream))
                            .build());
    }

    /**
     * A null list leaves the catalog untouched; otherwise the catalog is emptied first, so it then
     * holds only this section's entries, in list order. For example, two items, one with a
     * three-object media list and one without media, yield up to four entries.
     */
    public void addSectionAudioItems(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList) {
        if(contentList == null)
            return;

        clear();
        for (ContentTable.ContentItem item : contentList) {
            try {
                if (item.getMediaCount() > 0) {
                    JSONArray mediaList = new JSONArray(item.getMediaList());
                    for (int i = 0; i < mediaList.length(); i++) {
                        JSONObject mediaObj = mediaList.getJSONObject(i);
                        if (mediaObj != null) {
                            String title = item.getTitle();
                            String imageUrl = mediaObj.optString("thumbnail");
                            String url = mediaObj.optString("media");
                            String caption = mediaObj.optString("caption");
                            if (imageUrl.length() == 0) {
                                imageUrl = section.mIconUrl;
                            }
                            addAudioItem(url, section.mSectionId, title, caption, section.mLabel,
                                    0L, url, imageUrl, false, false);
                        }
                    }
                } else {
                    String title, url, iconUrl;
                    title = item.getTitle();
                    url = item.getUri();
                    iconUrl = item.getIconPath();
                    if (iconUrl == null || iconUrl.length() == 0) {
                        iconUrl = section.mIconUrl;
                    }
                    addAudioItem(url, section.mSectionId, title, null, section.mLabel,
                            0L, url, iconUrl, false, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds an existing entry so it points either at a downloaded file or back at its media id;
     * unknown ids are ignored.
     */
    public void updateDownloadStatus(String mediaId, String localUri) {
        MediaMetadataCompat metadata = audioItems.get(mediaId);
        if (metadata == null)
            return;

        long status = 0L;
        // An empty or null localUri puts the media id back as the URI with status 0, the
        // MediaDescriptionCompat not-downloaded value. A non-empty one keeps the given URI and
        // sets status 2, the downloaded value.
        if (localUri == null || localUri.length() == 0) {
            localUri = mediaId;
        } else {
            status = 2L;
        }

        // Only the keys listed here are copied, so the preroll flag and the broadcaster, mount and
        // station keys are not carried into the new record. A missing live flag becomes the text
        // "null" through String.valueOf.
        audioItems.put(mediaId, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                .putLong(KEY_SECTION_ID, metadata.getLong(KEY_SECTION_ID))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, localUri)
                .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, status)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .putString(KEY_IS_LIVE_STREAM, String.valueOf(metadata.getString(KEY_IS_LIVE_STREAM)))
                .build());
    }

    /**
     * Empties the catalog; the value returned by getRoot is unaffected.
     */
    public void clear() {
        audioItems.clear();
    }
}
