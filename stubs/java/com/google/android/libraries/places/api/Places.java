// Stand-in for the Google Places SDK autocomplete (not served by Maven Central): only the members this app calls.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sets up place search. The places come from the data file places.csv in the app's assets, one
 * place a line: name|address|latitude|longitude.
 */
public final class Places {
    private static List<Place> places;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        List<Place> loaded = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("places.csv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\|");
                if (parts.length == 4) {
                    loaded.add(new Place("place-" + loaded.size(), parts[0], parts[1],
                            new LatLng(Double.parseDouble(parts[2]), Double.parseDouble(parts[3]))));
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new IllegalStateException("place list unreadable", e);
        }
        places = loaded;
    }

    public static boolean isInitialized() {
        return places != null;
    }

    /** Places whose name or address holds the query, those whose name starts with it first. */
    public static List<Place> search(String query, int limit) {
        List<Place> starts = new ArrayList<>();
        List<Place> contains = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.US);
        if (places == null || q.isEmpty()) {
            return starts;
        }
        for (Place place : places) {
            if (place.getName().toLowerCase(Locale.US).startsWith(q)) {
                starts.add(place);
            } else if (place.getAddress().toLowerCase(Locale.US).contains(q)) {
                contains.add(place);
            }
        }
        starts.addAll(contains);
        return starts.size() > limit ? starts.subList(0, limit) : starts;
    }
}
