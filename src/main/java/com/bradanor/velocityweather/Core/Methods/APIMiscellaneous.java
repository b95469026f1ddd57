/*
 * Loads NEXRAD radar sites and sensor stations from local JSON files, and fetches colour legends
 * for a product from a remote JSON URL. requestLegend trims the product code, builds the legend
 * URL and sends it through performRequestURL. Its inner callback turns the "palettes" array into a
 * Legend using parseLegend and parseLegendEntries, then reports to the caller through APIBase.
 * Each parser skips a malformed row by printing its stack trace, so a bad row never fails the
 * whole list. The class declares no fields, so calls share no state here.
 */
package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Client.Operations.JSONObjectOperation;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Radar;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.RadarArray;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.SensorArray;
import com.bradanor.velocityweather.Utilities.ColorHelper;
import com.bradanor.velocityweather.Utilities.FileHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIMiscellaneous is a class that handles different requests that are not supported by any of the other Api Methods.
 * All requests using this class interface use {@link com.bradanor.velocityweather.Core.APICallback} interface.
 *
 *
 * @see com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend
 * @see com.bradanor.velocityweather.Core.Models.Miscellaneous.Radar
 * @see com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor
 */
public class APIMiscellaneous extends APIBase {

    /**
     * Method used to parse local nexrad radars from the Nexrad.json file stored locally on the device
     *
     * @return An array of {@link com.bradanor.velocityweather.Core.Models.Miscellaneous.Radar} places
     */
    public RadarArray getNexradRadars() {
        // parseRadars calls length() on the array it is given, so Nexrad.json needs a "NEXRAD"
        // key; optJSONArray returns null when the key is absent.
        return parseRadars(FileHelper.getJSONDataFromFile("Nexrad.json").optJSONArray("NEXRAD"));
    }

    /**
     * Method used to parse sensor places stored locally on the device
     *
     * @return An array of {@link com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor} places
     */
    public SensorArray getSensors() {
        // Like getNexradRadars, this needs a "stations" array in Sensors.json, because
        // parseSensors reads its length directly.
        return parseSensors(FileHelper.getJSONDataFromFile("Sensors.json").optJSONArray("stations"));
    }

    /**
     * A public execution method for requesting a {@link org.json.JSONObject} from a URL.
     *
     * @param url the url location containing a {@link org.json.JSONObject}
     * @param completionHandler the completion block which returns a response (or error).
     */
    public void performRequestURL(String url, final APICallback<JSONObject> completionHandler) {
        Preconditions.checkNotNull(url, "url cannot be null");
        Preconditions.checkNotNull(completionHandler, "callback cannot be null");

        // The request runs asynchronously; the result or the error reaches completionHandler
        // later, not as a return value.
        new JSONObjectOperation().executeAsync(url, completionHandler);
    }

    public void requestLegend(final String productCode, final String productConfig, final APICallback<Legend> callback) {
        Preconditions.checkNotNull(callback, "callback cannot be null");
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(productConfig, "productConfig cannot be null");

        String finalProductCode = productCode;

        // Matches three alphanumerics, a dash, one alphanumeric, a literal x, four alphanumerics,
        // a dash and one alphanumeric, followed by any suffix. For example, "abc-1x2345-6suffix"
        // is cut to "abc-1x2345-6". A code that does not match is used unchanged.
        String formatedProductCodePattern = "([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)";

        if (productCode.matches(formatedProductCodePattern)) {
            finalProductCode = productCode.replaceAll(formatedProductCodePattern, "$1");
        }
        // finalProductCode may be reassigned above, so it is copied into a final local that the
        // anonymous callback can capture.
        final String legendProductCode = finalProductCode;

        // Both codes go into the path as they are, with no URL encoding.
        String jsonUrl = String.format("https://static.velocityweather.com/legends/%s/%s/legend.json", finalProductCode, productConfig);
        APICallback<JSONObject> urlCallback = new APICallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // getJSONArray throws when "palettes" is missing; that exception is caught
                    // below and passed to the caller as an Error.
                    Legend legend = parseLegend(jsonObject.getJSONArray("palettes"), legendProductCode, productConfig);
                    if (legend != null) {
                        APIBase.onResponse(callback, legend);
                    } else {
                        // A null legend means no palette produced even one valid entry.
                        APIBase.onError(callback, new Error("parserLegends returns empty arrray"));
                    }
                } catch (JSONException ex) {
                    APIBase.onError(callback, new Error(ex.getMessage()));
                }
            }

            @Override
            public void onError(Error error) {
                APIBase.onError(callback, error);
            }
        };
        performRequestURL(jsonUrl, urlCallback);
    }

    /**
     * Skips a palette whose object or "entries" array cannot be read, and drops a palette whose
     * entries all failed to parse. It returns null rather than an empty Legend when no palette is
     * left.
     */
    private static Legend parseLegend(JSONArray json, String productCode, String productConfig) {
        Preconditions.checkNotNull(json, "json cannot be null");
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(productConfig, "productConfig cannot be null");

        List<Legend.LegendPalette> palettes = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject paletteObject = json.getJSONObject(i);
                JSONArray entries = paletteObject.getJSONArray("entries");
                List<Legend.LegendEntry> parsedEntries = parseLegendEntries(entries);
                if (!parsedEntries.isEmpty()) {
                    Legend.LegendPalette legendPalette = new Legend.LegendPalette(parsedEntries);
                    palettes.add(legendPalette);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (palettes.size() == 0) {
            return null;
        } else {
            return new Legend(productCode, productConfig, palettes);
        }
    }

    /**
     * Each entry needs string "color" and "value" fields. The catch is broad, so a failure inside
     * ColorHelper also just skips that entry. The list can be empty but is never null.
     */
    private static List<Legend.LegendEntry> parseLegendEntries(JSONArray array) {
        List<Legend.LegendEntry> entries = new ArrayList<Legend.LegendEntry>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject entryObject = array.getJSONObject(i);
                String colorString = entryObject.getString("color");
                String valueString = entryObject.getString("value");
                int color = ColorHelper.colorFromRGBA(colorString);
                Legend.LegendEntry legendEntry = new Legend.LegendEntry(color, valueString);
                entries.add(legendEntry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entries;
    }

    private static RadarArray parseRadars(JSONArray json) {
        RadarArray results = new RadarArray();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONArray radarDataArray = json.getJSONArray(i);
                // Each radar row is read as [site, longitude, latitude], so index 2 goes to the
                // latitude argument of LatLng and index 1 to the longitude.
                LatLng coordinate = new LatLng(radarDataArray.getDouble(2), radarDataArray.getDouble(1));
                String radarSite = radarDataArray.getString(0);
                Radar radar = new Radar(coordinate, radarSite);

                results.add(radar);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return results;
    }

    private static SensorArray parseSensors(JSONArray json) {
        SensorArray results = new SensorArray();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONArray sensorObjects = json.getJSONArray(i);
                // Sensor rows use the opposite order from radar rows: [identifier, latitude,
                // longitude, optional priority].
                LatLng coordinate = new LatLng(sensorObjects.getDouble(1), sensorObjects.getDouble(2));
                String identifier = sensorObjects.getString(0);

                Sensor sensor = new Sensor(coordinate, identifier);
                // optInt yields 0 when index 3 is absent or not numeric, so a row without a
                // priority still produces a sensor.
                sensor.priority = sensorObjects.optInt(3);

                results.add(sensor);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return results;
    }
}
