/*
 * Maps weather condition codes and moon phase names to drawable and string resource IDs, and
 * builds background image URLs for the forecast screen. The icon lookups are plain switches or
 * string comparisons that fall back to an unknown resource when nothing matches. The string
 * overload of the icon lookup parses its argument and delegates to the integer overload.
 * getBackgroundURLForCondition turns the condition into a background code through a lookup table,
 * asks getRotation for a portrait or landscape tag, and then picks a URL pattern from the bucket
 * ID of the forecast controller singleton.
 */
package com.sybemex.forecastsdk.utils;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods and no fields, so each result depends on the arguments, the bundled
 * resources and, for backgrounds, the controller singleton and the window manager.
 */
public class ImageUtil
{

    /**
     * Get the right drawable for the given conditions code.
     * @param code int for the code for the condition.
     * @param isNight boolean for if the image should be drawn assuming it's after dark.
     * @return the Integer resource ID for the right image.
     */
    public static int getSybeMexIcon(int code, boolean isNight)
    {

        // Several codes share results: 9000, 9001, 9106 and 9107 all return the clear_night/sunny
        // pair. Any code without a case goes to default.
        switch (code)
        {
            // Where a case tests isNight, the flag alone chooses between a night and a day
            // drawable; cases without the test return the same drawable at any hour.
            case 9000:
                if (isNight)
                {
                    return R.drawable.clear_night;
                }
                else
                {
                    return R.drawable.sunny;
                }
            case 9001:
                if (isNight)
                {
                    return R.drawable.clear_night;
                }
                else
                {
                    return R.drawable.sunny;
                }
            case 9002:
                if (isNight)
                {
                    return R.drawable.mostly_clear_night;
                }
                else
                {
                    return R.drawable.mostly_clear;
                }
            // Unlike 9002, the day form here is partly_cloudy, while the night form reuses
            // mostly_clear_night.
            case 9003:
                if (isNight)
                {
                    return R.drawable.mostly_clear_night;
                }
                else
                {
                    return R.drawable.partly_cloudy;
                }
            // 9004 and 9005 ignore isNight and return one drawable either way.
            case 9004:
                return R.drawable.mostly_cloudy;
            case 9005:
                return R.drawable.cloudy;
            // The low codes are not in ascending order; case order in a switch does not change
            // which case matches.
            case 3:
                return R.drawable.fog;
            case 2:
                return R.drawable.haze;
            case 5:
                return R.drawable.smoke_fire;
            case 4:
                return R.drawable.dust;
            case 6:
                return R.drawable.frost;
            case 12:
                return R.drawable.drizzle;
            case 13:
                return R.drawable.rain_showers;
            case 14:
                if (isNight)
                {
                    return R.drawable.rain_night;
                }
                else
                {
                    return R.drawable.rain;
                }
            case 16:
                return R.drawable.snow_shower;
            case 17:
                if (isNight)
                {
                    return R.drawable.snow_night;
                }
                else
                {
                    return R.drawable.snow;
                }
            case 18:
                if (isNight)
                {
                    return R.drawable.sleet_night;
                }
                else
                {
                    return R.drawable.sleet;
                }
            // 19 and 28 both return freezing_drizzle, just as 20 and 29 both return freezing_rain
            // below.
            case 19:
                return R.drawable.freezing_drizzle;
            case 20:
                return R.drawable.freezing_rain;
            case 28:
                return R.drawable.freezing_drizzle;
            case 29:
                return R.drawable.freezing_rain;
            case 30:
                return R.drawable.freezing_rain_sleet;
            case 21:
                if (isNight)
                {
                    return R.drawable.thunderstorm_night;
                }
                else
                {
                    return R.drawable.thunderstorm;
                }
            case 22:
                return R.drawable.rain_thunderstorm;
            case 23:
                return R.drawable.showers_thunderstorms;
            case 24:
                return R.drawable.rain_snow;
            case 25:
                return R.drawable.rain_snow_shower;
            case 26:
                return R.drawable.rain_sleet;
            case 27:
                return R.drawable.snow_sleet;
            case 11:
                return R.drawable.blowing_snow;
            // 9200 reuses the rain_snow drawable that code 24 returns.
            case 9200:
                return R.drawable.rain_snow;
            case 9201:
                return R.drawable.thunderstorm_frozen_precip;

            // Each 20xx code in this block picks a chance_ drawable whose day form follows the
            // drawable of code xx, e.g. 2014 gives chance_rain where 14 gives rain, and most of
            // them also have a night variant.
            case 2012:
                if (isNight)
                {
                    return R.drawable.chance_drizzle_night;
                }
                else
                {
                    return R.drawable.chance_of_drizzle;
                }
            case 2013:
                if (isNight)
                {
                    return R.drawable.chance_rain_showers_night;
                }
                else
                {
                    return R.drawable.chance_rain_showers;
                }
            case 2014:
                if (isNight)
                {
                    return R.drawable.chance_rain_night;
                }
                else
                {
                    return R.drawable.chance_rain;
                }
            case 2016:
                if (isNight)
                {
                    return R.drawable.chance_snow_showers_night;
                }
                else
                {
                    return R.drawable.chance_snow_showers;
                }
            case 2017:
                if (isNight)
                {
                    return R.drawable.chance_snow_night;
                }
                else
                {
                    return R.drawable.chance_snow;
                }
            case 2018:
                if (isNight)
                {
                    return R.drawable.chance_sleet_night;
                }
                else
                {
                    return R.drawable.chance_sleet;
                }
            case 2019:
                if (isNight)
                {
                    return R.drawable.chance_freeze_rain_night;
                }
                else
                {
                    return R.drawable.chance_freezing_rain;
                }
            // 2020 returns exactly what 2019 returns, and 2028 and 2029 below do the same.
            case 2020:
                if (isNight)
                {
                    return R.drawable.chance_freeze_rain_night;
                }
                else
                {
                    return R.drawable.chance_freezing_rain;
                }
            case 2021:
                if (isNight)
                {
                    return R.drawable.chance_thunderstorm_night;
                }
                else
                {
                    return R.drawable.chance_thunderstorm;
                }
            case 2022:
                if (isNight)
                {
                    return R.drawable.chance_rain_thunderstorm_night;
                }
                else
                {
                    return R.drawable.chance_rain_thunderstorm;
                }
            case 2023:
                if (isNight)
                {
                    return R.drawable.chance_showers_thunderstorms_night;
                }
                else
                {
                    return R.drawable.chance_showers_thunderstorms;
                }
            case 2024:
                if (isNight)
                {
                    return R.drawable.chance_rain_snow_night;
                }
                else
                {
                    return R.drawable.chance_rain_snow;
                }
            case 2025:
                if (isNight)
                {
                    return R.drawable.chance_rain_snow_showers_night;
                }
                else
                {
                    return R.drawable.chance_rain_snow_showers;
                }
            case 2026:
                if (isNight)
                {
                    return R.drawable.chance_rain_sleet_night;
                }
                else
                {
                    return R.drawable.chance_of_rain_sleet;
                }
            // 2027 is the only 20xx code here that ignores isNight.
            case 2027:
                return R.drawable.chance_snow_sleet;
            case 2028:
                if (isNight)
                {
                    return R.drawable.chance_freeze_rain_night;
                }
                else
                {
                    return R.drawable.chance_freezing_rain;
                }
            case 2029:
                if (isNight)
                {
                    return R.drawable.chance_freeze_rain_night;
                }
                else
                {
                    return R.drawable.chance_freezing_rain;
                }
            case 2030:
                if (isNight)
                {
                    return R.drawable.chance_freeze_rain_sleet_night;
                }
                else
                {
                    return R.drawable.chance_freezing_rain_sleet;
                }

            // 9100 has a night variant; 9101 to 9105 each return a single drawable.
            case 9100:
                if (isNight)
                {
                    return R.drawable.windy_night;
                }
                else
                {
                    return R.drawable.windy;
                }
            case 9101:
                return R.drawable.humid;
            case 9102:
                return R.drawable.dry;
            case 9103:
                return R.drawable.freezing;
            case 9104:
                return R.drawable.very_hot;
            case 9105:
                return R.drawable.very_cold;
            case 9106:
                if (isNight)
                {
                    return R.drawable.clear_night;
                }
                else
                {
                    return R.drawable.sunny;
                }
            case 9107:
                if (isNight)
                {
                    return R.drawable.clear_night;
                }
                else
                {
                    return R.drawable.sunny;
                }
            // Zero, negative numbers and any unlisted code all land here.
            default:
                // default, we don't know
                return R.drawable.na;
        }
    }

    /**
     * Lets callers pass the code as text, e.g. from parsed weather data, and reuses the integer
     * switch for the lookup.
     */
    public static int getSybeMexIcon(String code, boolean isNight) {

        try
        {
            // Leading zeros are accepted: "0014" parses to 14 and returns rain or rain_night.
            return getSybeMexIcon(Integer.parseInt(code), isNight);
        }

        catch (Exception e)
        {
            // A null, empty, non-numeric or out-of-range string makes parseInt throw, so the
            // caller gets the unknown icon instead of an exception.
            return R.drawable.na;
        }

    }

    /**
     * Get the right image for the given Moon Phase
     * @param data MoonPhase for the data.
     * @return the Integer resource ID for the right image.
     */
    public static int getBaronMoonIcon(MoonPhase data)
    {
        // Matching is exact and case-sensitive on the phase text, so "new" or "Full Moon" would
        // not match and would reach the na fallback.
        if (data.type.equals("New")) {
            return R.drawable.new_moon;
        }
        else if (data.type.equals("Waxing Crescent"))
        {
            return R.drawable.waxing_crescent;
        }
        else if (data.type.equals("First Quarter"))
        {
            return R.drawable.first_quarter;
        }
        else if (data.type.equals("Waxing Gibbous"))
        {
            return R.drawable.waxing_gibbous;
        }
        else if (data.type.equals("Full"))
        {
            return R.drawable.full_moon;
        }
        else if (data.type.equals("Waning Gibbous"))
        {
            return R.drawable.waning_gibbous;
        }
        else if (data.type.equals("Last Quarter"))
        {
            return R.drawable.last_quarter;
        }
        else if (data.type.equals("Waning Crescent"))
        {
            return R.drawable.waning_crescent;
        }

        // default, we don't know
        return R.drawable.na;
    }

    /**
     * Get the right name for the given Moon Phase
     * @param data MoonPhase for the data.
     * @return the Integer resource ID for the name string.
     */
    public static int getBaronMoonName(MoonPhase data)
    {
        // Uses the same eight phase strings, in the same order, as getBaronMoonIcon; a phase added
        // to one chain needs adding to the other to keep icon and name in step.
        if (data.type.equals("New")) {
            return R.string.moon_new;
        }
        else if (data.type.equals("Waxing Crescent"))
        {
            return R.string.moon_waxing_crescent;
        }
        else if (data.type.equals("First Quarter"))
        {
            return R.string.moon_first_quarter;
        }
        else if (data.type.equals("Waxing Gibbous"))
        {
            return R.string.moon_waxing_gibbous;
        }
        else if (data.type.equals("Full"))
        {
            return R.string.moon_full;
        }
        else if (data.type.equals("Waning Gibbous"))
        {
            return R.string.moon_waning_gibbous;
        }
        else if (data.type.equals("Last Quarter"))
        {
            return R.string.moon_last_quarter;
        }
        else if (data.type.equals("Waning Crescent"))
        {
            return R.string.moon_waning_crescent;
        }

        // default, we don't know
        return R.string.moon_unknown;
    }

    /**
     * Reduces the display rotation to the tag used in background file names: "PRT" for 0 and 180
     * degrees, "LND" for 90 and 270.
     */
    @SuppressWarnings("deprecation")
    public static String getRotation(Context context){
        // The context must be able to supply WINDOW_SERVICE, since the rotation is read from its
        // default display.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        //get the current rotation of the screen
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Starts as landscape so that any rotation other than the two portrait values keeps "LND".
        String lookupPlacement = "LND";

        //if the rotation is rotated 180 or 0, portrait is the image we want
        if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
            lookupPlacement = "PRT";
        }

        return lookupPlacement;
    }

    /**
     * Returns a URL string for the screen background; which of condition, isDay and the screen
     * rotation matter depends entirely on the bucket ID.
     */
    public static String getBackgroundURLForCondition(String condition, boolean isDay, Context context)
    {
        // maps condition codes to the code of the background image to use
        Map<String, String> map = new HashMap<String, String>() {{
            // Keys are four-digit zero-padded codes, and several keys share one background, e.g.
            // 2013, 2014, 0013 and 0014 all map to 0012.
            put("9107","9103");
            put("9106","9104");
            put("0011","0011");
            put("2012","0012");
            put("2019","0018");
            put("2028","0026");
            put("2020","0018");
            put("2029","0026");
            put("2030","0026");
            put("2014","0012");
            put("2026","0026");
            put("2024","0024");
            put("2025","0024");
            put("2022","0021");
            put("2013","0012");
            put("2023","0021");
            put("2018","0018");
            put("2017","0011");
            put("2027","0027");
            put("2016","0011");
            put("2021","0021");
            put("9000","9000");
            put("9005","9004");
            put("0012","0012");
            put("9102","9102");
            put("0004","0004");
            put("0003","0003");
            put("9103","9103");
            put("0019","0018");
            put("0028","0026");
            put("0020","0018");
            put("0029","0026");
            put("0030","0026");
            put("0006","0006");
            put("0002","0002");
            put("9101","9101");
            put("9200","0024");
            put("9002","9002");
            put("9004","9004");
            put("9003","9002");
            put("0014","0012");
            put("0026","0026");
            put("0024","0024");
            put("0025","0024");
            put("0022","0021");
            put("0013","0012");
            put("0023","0021");
            put("0018","0018");
            put("0005","0005");
            put("0017","0011");
            put("0027","0027");
            put("0016","0011");
            put("9001","9000");
            put("0021","0021");
            put("9201","9201");
            put("9105","9103");
            put("9104","9104");
            put("9100","9100");
        }};

        // The day/night tag becomes part of the file name for the buckets that use it.
        String dayNightLookup = "NIGHT";

        if (isDay) {
            dayNightLookup = "DAY";
        }

        // Read once into a local for building paths; the final branch may overwrite this local,
        // but not the controller's value.
        String bucketID = BaronForecast.getInstance().getBucketID();
        String rotation = getRotation(context);
        String url;

        // String concatenation turns a null condition into "null", so the map lookup below still
        // runs and finds nothing.
        String conditionLookup = condition + "";

        // Codes missing from the table, such as "14" without padding, pass through unchanged and
        // are used as-is in the file name.
        if ( map.get(conditionLookup) != null ) {

            conditionLookup = map.get(conditionLookup);

        }

        // Bucket comparisons ignore case, and each of the first five branches returns one fixed
        // image regardless of condition, rotation or day flag.
        if (BaronForecast.getInstance().getBucketID().equalsIgnoreCase("WRCB")) {

            url = "https://tiles.example/WRCB/blue3.png";

        }

        else if (BaronForecast.getInstance().getBucketID().equalsIgnoreCase("WJBF")) {

            url = "https://tiles.example/WJBF/blue.png";

        }

        else if (BaronForecast.getInstance().getBucketID().equalsIgnoreCase("KETK")) {
            url = "https://tiles.example/KETK/blue.png";
        }

        else if (BaronForecast.getInstance().getBucketID().equalsIgnoreCase("UF")) {
            url = "https://tiles.example/UF/blue.png";
        }

        else if (BaronForecast.getInstance().getBucketID().equalsIgnoreCase("KTMF")) {

            url = "https://tiles.example/KTMF/blue.png";

        }

        else if (BaronForecast.getInstance().getBucketID().equalsIgnoreCase("KTAL")) {

            // This bucket also ignores condition, rotation and day flag, but uses a JPEG under the
            // backgrounds host.
            url = "https://backgrounds.example/KTAL/background_image.jpg";

        }

        else if (BaronForecast.getInstance().getBucketID().equalsIgnoreCase("KTVN")) {

            // The only fixed-image bucket with separate day and night images, chosen from the
            // day/night tag built above.
            if (dayNightLookup.equalsIgnoreCase("DAY")) {

                url = "https://tiles.example/KTVN/day_blue.png";

            } else {

                url = "https://tiles.example/KTVN/night_blue.jpg";

            }
        }

        else if (      BaronForecast.getInstance().getBucketID().equalsIgnoreCase("WBBH")
                ||  BaronForecast.getInstance().getBucketID().equalsIgnoreCase("WHNT")
                ||  BaronForecast.getInstance().getBucketID().equalsIgnoreCase("WFLA")    ) {

            // these use the unmapped condition code and always the portrait image
            url = "https://backgrounds.example/" +
                    bucketID + "/" + "background-" +
                    condition +
                    "_PRT_" + dayNightLookup +
                    "_iPhone.png";

        }

        else if (BaronForecast.getInstance().getBucketID().equalsIgnoreCase("KARD")) {

            // This bucket varies only with rotation, e.g. portrait gives background-PRT_iPhone.jpg
            // under the bucket folder.
            url = "https://backgrounds.example/" +
                    bucketID + "/" + "background-" + rotation + "_iPhone.jpg";

        }

        else {

            // One bucket's images are stored under a different folder name, so the local bucket ID
            // is swapped before the path is built.
            if ( bucketID.equalsIgnoreCase("Foothills")) {

                bucketID = "iOS";

            }

            // Example: condition "2014", isDay true, rotation 0 gives conditionLookup "0012",
            // rotation "PRT" and file background-0012_PRT_DAY_iPhone.png under the bucket folder.
            url = "https://backgrounds.example/" +
                    bucketID + "/" + "background-" +
                    conditionLookup + "_" +
                    rotation + "_" + dayNightLookup +
                    "_iPhone.png";

        }

        // Every branch above assigns url, so the result is never null.
        return url;

    }

}
