/*
 * Groups static helpers that share no state except the read-only abbreviation table, which the
 * static block builds once for getStateAbr. showPlacesButton and hidePlacesButton set and clear
 * the same action-bar custom view. ProgressBarManager owns one spinner per instance and attaches
 * it to the active fragment's content view only while it is shown. Json reads typed values out of
 * a Gson object; only the required string reader throws when its key is absent.
 */
package com.sybemex.forecastsdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers of the SDK: distances, encoding, ids, US state abbreviations, views.
 */
public class Util {

    /**
     * Names and abbreviations alternate in pairs, so the array length must stay even: the static
     * block reads index i and i + 1 for each even i.
     */
    private static final String[] STATES = {
            "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA", "Colorado", "CO",
            "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC", "Florida", "FL", "Georgia", "GA",
            "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL", "Indiana", "IN", "Iowa", "IA", "Kansas", "KS",
            "Kentucky", "KY", "Louisiana", "LA", "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA",
            "Michigan", "MI", "Minnesota", "MN", "Mississippi", "MS", "Missouri", "MO", "Montana", "MT",
            "Nebraska", "NE", "Nevada", "NV", "New Hampshire", "NH", "New Jersey", "NJ", "New Mexico", "NM",
            "New York", "NY", "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH", "Oklahoma", "OK",
            "Oregon", "OR", "Pennsylvania", "PA", "Puerto Rico", "PR", "Rhode Island", "RI", "South Carolina", "SC",
            "South Dakota", "SD", "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA",
            "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"};
    /**
     * Keys are lower-cased names and lower-cased abbreviations, and each maps to the upper-case
     * abbreviation; for example, "new york" and "ny" both map to "NY".
     */
    private static final Map<String, String> STATE_ABBREVIATIONS = new HashMap<>();

    static {
        // Steps by two over the pairs; an odd array length would throw
        // ArrayIndexOutOfBoundsException while the class loads.
        for (int i = 0; i < STATES.length; i += 2) {
            // Locale.US keeps lower-casing free of locale rules such as the Turkish dotless i, so
            // these keys match the lookup in getStateAbr, which uses the same locale.
            STATE_ABBREVIATIONS.put(STATES[i].toLowerCase(Locale.US), STATES[i + 1]);
            // Also keys the abbreviation itself, so a caller passing "tx" or "TX" gets "TX" back.
            STATE_ABBREVIATIONS.put(STATES[i + 1].toLowerCase(Locale.US), STATES[i + 1]);
        }
    }

    /** Metres between two points on the earth. */
    public static double distanceBetweenLatLon(double lat1, double lon1, double lat2, double lon2) {
        // Location.distanceBetween writes into the array; with length one it fills only the
        // distance, not the bearings.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public static String getLanguageCodeFromDevice() {
        // Only the language part of the default locale, such as "en", without any region.
        return Locale.getDefault().getLanguage();
    }

    /** Base64 without line breaks; with urlEncode, in the URL-safe alphabet and without padding. */
    public static String base64encode(byte[] data, boolean urlEncode) {
        // NO_WRAP alone gives standard Base64 on one line. URL_SAFE swaps + and / for - and _, and
        // NO_PADDING drops the trailing '=' signs, so two bytes encode to three characters instead
        // of four.
        int flags = Base64.NO_WRAP | (urlEncode ? Base64.URL_SAFE | Base64.NO_PADDING : 0);
        return Base64.encodeToString(data, flags);
    }

    /**
     * True when the character occurs at least count times, not exactly count times. A count of
     * zero or less is true even for empty text, and a null text throws.
     */
    public static boolean stringContainsNCharacters(String text, char character, int count) {
        int found = 0;
        // Scans the whole string even after count has been reached.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == character) {
                found++;
            }
        }
        return found >= count;
    }

    public static String generatedRandomUUID() {
        // A random version 4 UUID in its 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /** The postal abbreviation of a US state (name or abbreviation, any case), or null. */
    public static String getStateAbr(String stateName) {
        // Trims and lower-cases before the lookup, so " Texas " gives "TX". Unknown names, empty
        // strings and places missing from the table give null.
        return stateName == null ? null : STATE_ABBREVIATIONS.get(stateName.trim().toLowerCase(Locale.US));
    }

    /** The bitmap centred on a transparent square as wide as its longer side. */
    public static Bitmap makeSquare(Bitmap bitmap) {
        // For example, a 100x60 bitmap yields a 100x100 square with the image drawn at (0, 20),
        // leaving 20-pixel transparent bands above and below.
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A new ARGB_8888 bitmap starts fully transparent, which gives the padding its
        // transparency.
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // The offsets use float division, so an odd difference centres on a half pixel; a 100x61
        // bitmap is drawn at y = 19.5.
        new android.graphics.Canvas(square).drawBitmap(bitmap, (side - bitmap.getWidth()) / 2f, (side - bitmap.getHeight()) / 2f, null);
        return square;
    }

    public static void yankFromParent(View view) {
        // Does nothing for a null view, a detached view or a parent that is not a ViewGroup.
        // Detaching lets the view be added to a new parent, which would otherwise throw
        // IllegalStateException.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Puts the location and product names in the action bar; returns that view. */
    public static View showPlacesButton(AppCompatActivity activity) {
        // Builds a new two-line view on every call. Callers find its lines by the ids set below
        // and fill in their text.
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView location = new TextView(activity);
        location.setId(R.id.locationManagerButton);
        TextView product = new TextView(activity);
        product.setId(R.id.productName);
        view.addView(location);
        view.addView(product);
        // Without a support action bar, the view is still built and returned but never shown.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        return view;
    }

    public static void hidePlacesButton(AppCompatActivity activity) {
        // Does nothing when the activity has no support action bar.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setCustomView(null);
        }
    }

    /**
     * A spinner over the screen of the one fragment that is active; it shows while that fragment
     * asks for it.
     */
    public static class ProgressBarManager {
        /**
         * The fragment whose screen the spinner covers. A later activate replaces it without any
         * call to deactivate.
         */
        private Fragment active;
        /**
         * One flag for all fragments. setVisible from an inactive fragment still stores its value,
         * and the next show() for the active fragment uses that value.
         */
        private boolean visible;
        /**
         * Non-null only while a spinner is attached; show() creates it lazily and drops it when
         * hidden.
         */
        private ProgressBar bar;

        public void activate(Fragment fragment) {
            active = fragment;
            // Shows or hides at once, according to the stored visible flag.
            show();
        }

        public void deactivate(Fragment fragment) {
            // Compares by identity, so only the active fragment can clear itself; a deactivate
            // from any other fragment is ignored.
            if (active == fragment) {
                active = null;
                show();
            }
        }

        public void setVisible(Fragment fragment, boolean visible) {
            this.visible = visible;
            // Only the active fragment triggers a redraw; the others just record the flag.
            if (active == fragment) {
                show();
            }
        }

        private void show() {
            // For example, activate(A) followed by setVisible(A, true) shows the spinner.
            // deactivate(A) then sets active to null, so shown is false and the bar is removed.
            boolean shown = active != null && visible;
            Activity activity = active == null ? null : active.getActivity();
            // A bar is created only when none exists and the fragment is attached; getActivity()
            // returns null for a detached fragment.
            if (shown && bar == null && activity != null) {
                // The bar goes into the activity's android.R.id.content frame, centred at its
                // natural size.
                bar = new ProgressBar(activity);
                bar.setIndeterminate(true);
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            if (bar != null) {
                bar.setVisibility(shown ? View.VISIBLE : View.GONE);
                // A hidden bar is detached and discarded, not kept, so the next show() builds a
                // new one in whichever activity is then active.
                if (!shown) {
                    yankFromParent(bar);
                    bar = null;
                }
            }
        }
    }

    /** Reading values of a Gson object, with defaults for the optional ones. */
    public static class Json {
        /**
         * A primitive of any kind (string, number or boolean) is returned in string form. A
         * missing key, JSON null, an object or an array throws IllegalArgumentException naming the
         * key.
         */
        public static String get_required_string(JsonObject object, String key) {
            JsonElement value = object.get(key);
            if (value == null || !value.isJsonPrimitive()) {
                throw new IllegalArgumentException("missing " + key);
            }
            return value.getAsString();
        }

        /**
         * Applies the same test as the required reader, but returns the fallback where that reader
         * would throw.
         */
        public static String get_optional_string(JsonObject object, String key, String fallback) {
            JsonElement value = object.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
        }

        public static float get_optional_float(JsonObject object, String key, float fallback) {
            JsonElement value = object.get(key);
            // A string primitive that is not a number still throws NumberFormatException; only
            // absence or a non-primitive value falls back.
            return value != null && value.isJsonPrimitive() ? value.getAsFloat() : fallback;
        }

        public static boolean get_optional_boolean(JsonObject object, String key, boolean fallback) {
            JsonElement value = object.get(key);
            // A string primitive counts as true only when it reads "true" in any case. Any other
            // primitive, such as the number 1, gives false rather than the fallback.
            return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
        }

        public static int get_optional_int(JsonObject object, String key, int fallback) {
            JsonElement value = object.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        }
    }
}
