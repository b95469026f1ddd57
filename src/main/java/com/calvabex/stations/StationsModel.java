package com.calvabex.stations;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The station directory: the stations listed by the feed of the stations section (JSON array of
 * Station), loaded in the background. The favourite stations are those of the current
 * publication and those the user added (kept by handle id).
 */
public class StationsModel {
    private static final String TAG = StationsModel.class.getSimpleName();

    private static StationsModel instance;

    private volatile StationsList stationsList = new StationsList(new ArrayList<>());
    private volatile boolean loadStarted = false;

    public static class StationsList {
        private final ArrayList<Station> stations;

        StationsList(ArrayList<Station> stations) {
            this.stations = stations;
        }

        public ArrayList<Station> getFavoriteStationsList() {
            int pubId = Utils.getCurrentPubId();
            Set<String> added = addedFavorites();
            ArrayList<Station> favorites = new ArrayList<>();
            for (Station station : stations) {
                if (station.getWhizId() == pubId) {
                    favorites.add(station);
                }
            }
            // the publication's own stations come first: the radio starts with the first favourite
            for (Station station : stations) {
                if (station.getWhizId() != pubId && added.contains(station.getHandleId())) {
                    favorites.add(station);
                }
            }
            return favorites;
        }

        /** The stations the user can add to the favourites. */
        public ArrayList<Station> getOtherStationsList() {
            ArrayList<Station> others = new ArrayList<>(stations);
            others.removeAll(getFavoriteStationsList());
            return others;
        }

        Station find(String stationId) {
            for (Station station : stations) {
                if (TextUtils.equals(stationId, station.getHandleId()) || TextUtils.equals(stationId, String.valueOf(station.getWhizId()))) {
                    return station;
                }
            }
            return null;
        }
    }

    public static synchronized StationsModel getInstance() {
        if (instance == null) {
            instance = new StationsModel();
        }
        // The feed is loaded once, as soon as the sections (with the stations section) are known.
        instance.load();
        return instance;
    }

    /**
     * The stations section (type 14, as SectionFrontActivity names it), null when the app has none.
     */
    public SectionHandler.NewsSection getSection() {
        return SectionHandler.findSectionByType(14);
    }

    private void load() {
        SectionHandler.NewsSection section = getSection();
        if (loadStarted || section == null || TextUtils.isEmpty(section.mUrl)) {
            return;
        }
        loadStarted = true;
        new Thread(() -> {
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(section.mUrl).build()).execute()) {
                Station[] stations = new Gson().fromJson(response.body().string(), Station[].class);
                if (stations != null) {
                    stationsList = new StationsList(new ArrayList<>(Arrays.asList(stations)));
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "stations feed not loaded: " + e);
            }
            loadStarted = false;
        }, "StationsModel").start();
    }

    /**
     * The stations as loaded so far, without waiting for the feed.
     */
    public StationsList getStationsListImmediate() {
        return stationsList;
    }

    public ArrayList<Station> getFavoriteStationsList() {
        return stationsList.getFavoriteStationsList();
    }

    /**
     * Adds the station to the user's favourites or removes it (the publication's own stations stay).
     */
    public void setFavorite(Station station, boolean favorite) {
        Set<String> added = addedFavorites();
        if (favorite) {
            added.add(station.getHandleId());
        } else {
            added.remove(station.getHandleId());
        }
        preferences().edit().putStringSet("ADDED_FAVORITES", added).apply();
    }

    private static Set<String> addedFavorites() {
        return new HashSet<>(preferences().getStringSet("ADDED_FAVORITES", new HashSet<>()));
    }

    private static SharedPreferences preferences() {
        return MFApp.getContext().getSharedPreferences("WHIZ_STATIONS_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * The station with this handle or publication id, or null.
     */
    public Station getStation(String stationId) {
        return stationsList.find(stationId);
    }

    /**
     * True when the item now playing is a station that streams through the Triton player.
     */
    public boolean canUseTritonPlayer() {
        MediaMetadataCompat metadata = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
        return metadata != null && !TextUtils.isEmpty(metadata.getString(AudioLibrary.KEY_MOUNT));
    }
}
