/*
 * Keeps one static table, shared by all callers, that maps weather codes to image resource ids.
 * load parses the wxcodes XML on an AsyncTask: each wx element's code attribute becomes a key, and
 * each child tag named after a Tags constant gives a drawable name that is resolved to an id. get
 * blocks the calling thread until loading has finished. finishLoad runs in a finally block, so
 * waiters wake even if parsing fails. A code of 0, an unknown code or an interrupted wait gives
 * the shared default entry. A nonzero get made before load is ever called waits with no time
 * limit.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This table allows looking up by weather code to get the images that
 * correspond to the code.
 *
 * The codes and their image names are read from the wxcodes XML resource.
 */
class WeatherImageLookupTable {
    private static final String TAG = "BaronWx:Codes";
    private static WeatherImageTable table = new WeatherImageTable();
    /**
     * The fallback uses the default background and photo drawables and -1 for every icon id.
     */
    private static WeatherImageIds defaultEntry = new WeatherImageIds();

    public static boolean isLoaded() {
        return table.isLoaded();
    }
    public static void load(final Resources res, final String pkgname) {
        AsyncTask<Void, Void, WeatherImageTable> task = new AsyncTask<Void, Void, WeatherImageTable>() {
            @Override protected WeatherImageTable doInBackground(Void... v) {
                table.load(res, pkgname);
                return table;
            }

            // Only logs; get does not use this callback. It waits on the loaded flag instead.
            @Override protected void onPostExecute(WeatherImageTable image_table) {
                Logger.iLog(TAG, "Finished loading table", null);
            }
        };

        Logger.iLog(TAG, "Loading lookup table", null);
        task.execute();
    }

    public static WeatherImageIds get(int code) {
        WeatherImageIds ret = table.get(code);
        return (ret == null) ? defaultEntry : ret;
    }

    static class WeatherImageTable extends SparseArray<WeatherImageIds> {
        private boolean loaded = false;

        /**
         * Readers check the loaded flag while holding this table's lock, and finishLoad sets it
         * there after every put, so a reader sees the entries that were parsed. The while loop
         * waits again after a spurious wakeup.
         */
        @Override public synchronized WeatherImageIds get(int weatherCode) {
            // Code 0 returns at once without waiting, so it gives the default entry even before
            // loading ends.
            if (weatherCode == 0) return null;
            try {
                while (!loaded) wait();
                return super.get(weatherCode);
            } catch (InterruptedException e) {
                return null;
            }
        }

        /**
         * Marks the table loaded and wakes all waiting readers.
         */
        private synchronized void finishLoad() { loaded = true; notifyAll(); }
        public synchronized boolean isLoaded() { return loaded; }

        public void load(Resources res, String pkgname) {
            XmlResourceParser parser = res.getXml(R.xml.wxcodes);
            try {
                // Moves the parser past the start of the document before the loop reads event
                // types.
                parser.next();
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("wx")) {
                        // An element with no code attribute is still parsed, which moves the
                        // parser past it, but the result is dropped.
                        int weatherCode = parser.getAttributeIntValue(null, "code", -1);
                        // parseEntry leaves the parser on this element's wx end tag, so the next
                        // call to next() resumes after the element.
                        Entry entry = parseEntry(parser, res, pkgname);
                        if (weatherCode != -1) put(weatherCode, new WeatherImageIds(entry));
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                Logger.eLog(TAG, "Can't read wxcodes.xml: " + e.toString(), null);
            } finally {
                parser.close();
                finishLoad();
            }
        }

        private Entry parseEntry(XmlResourceParser parser, Resources res, String pkgname)
                throws XmlPullParserException, IOException {
            Entry entry = new Entry();
            int eventType = parser.getEventType();
            // Holds the name of the most recent open child tag; the text of a desc tag is skipped.
            String curTag = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    curTag = parser.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("wx")) break;
                    curTag = "";
                } else if (eventType == XmlPullParser.TEXT && !curTag.equals("desc")) {
                    try {
                        // A tag name that is not a Tags constant makes valueOf throw
                        // IllegalArgumentException, which is logged below and skipped.
                        Tags resourceTag = Tags.valueOf(curTag);
                        String resourceId = parser.getText();
                        // getIdentifier returns 0 when no drawable has that name, and that 0 is
                        // still stored.
                        int id = res.getIdentifier(resourceId, "drawable", pkgname);
                        if (id == 0) Logger.eLog(TAG, String.format("Could not find %1$s", resourceId), null);
                        // If the same tag appears twice in one element, the later id overwrites
                        // the earlier one.
                        entry.resourceIds[resourceTag.ordinal()] = id;
                    } catch (IllegalArgumentException e) {
                        Logger.wLog(TAG,
                                String.format("Unknown tag %1$s", curTag), null);
                    }
                }
                eventType = parser.next();
            }

            return entry;
        }
    }

    private static class Entry {
        /**
         * One slot for each Tags constant, indexed by ordinal; tags missing from the element leave
         * 0.
         */
        public final int[] resourceIds = new int[Tags.values().length];
        public int get(Tags key) { return resourceIds[key.ordinal()]; }
    }

    /**
     * Constant names must match the XML tag names exactly because valueOf looks them up by name,
     * and their order fixes each slot index.
     */
    private enum Tags {
        day, night, dayinv, nightinv, bgday, bgnight, pday, pnight
    }

    public static class WeatherImageIds {
        public final int dayBackground;
        public final int nightBackground;
        public final int dayStandard;
        public final int nightStandard;
        public final int dayInverse;
        public final int nightInverse;
        public final int dayPhoto;
        public final int nightPhoto;

        /**
         * Tags missing from the XML give 0 here, while the default constructor uses -1 for the
         * icon ids.
         */
        public WeatherImageIds(Entry entry) {
            dayBackground = entry.get(Tags.bgday);
            nightBackground = entry.get(Tags.bgnight);
            dayStandard = entry.get(Tags.day);
            nightStandard = entry.get(Tags.night);
            dayInverse = entry.get(Tags.dayinv);
            nightInverse = entry.get(Tags.nightinv);
            dayPhoto = entry.get(Tags.pday);
            nightPhoto = entry.get(Tags.pnight);
        }

        public WeatherImageIds() {
            dayBackground = R.drawable.background_default;
            nightBackground = R.drawable.background_default;
            dayStandard = -1;
            nightStandard = -1;
            dayInverse = -1;
            nightInverse = -1;
            dayPhoto = R.drawable.img_default;
            nightPhoto = R.drawable.img_default;
        }
    }
}
