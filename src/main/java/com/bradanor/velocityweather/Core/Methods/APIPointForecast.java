/*
 * Builds request descriptors for point weather forecasts from four endpoint families under
 * reports/ (bgfs, ndfd, pointforecast and udfd), each in a daily ("basic") and, except udfd, an
 * hourly form. Each builder checks the coordinate, fills an APIParameters with lat/lon fixed to
 * five decimals plus optional utc, days, hours and text_language entries, and returns a
 * TextProductRequest pairing an endpoint path with a DailyForecastParser or HourlyForecastParser.
 * Overloads taking a single Date require it and return one forecast, while overloads taking a
 * count treat the start date as optional and return an array type. Shorter overloads forward to
 * fuller ones, passing null for the omitted start date or language so those parameters are left
 * out. The only shared state is the two static per-thread date formatters.
 */
package com.bradanor.velocityweather.Core.Methods;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecastArray;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecastArray;
import com.bradanor.velocityweather.Core.Parsers.Forecasts.DailyForecastParser;
import com.bradanor.velocityweather.Core.Parsers.Forecasts.HourlyForecastParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class APIPointForecast extends APIBase {

    /**
     * Forwards a null start date and null language, so the request carries only lat, lon and, when
     * days is positive, days.
     */
    public TextProductRequest<DailyForecastArray> getBGFSBasic(LatLng coordinate, int days) {
        return getBGFSBasic(coordinate, null, days, null);
    }

    /**
     * Forwards a null start date, so no utc parameter is sent and only a positive hours count is
     * added.
     */
    public TextProductRequest<HourlyForecastArray> getBGFSHourly(LatLng coordinate, int hours) {
        return getBGFSHourly(coordinate, null, hours);
    }

    /**
     * SimpleDateFormat keeps mutable parse and format state and is not thread-safe, so each thread
     * lazily gets its own instance on its first get() instead of sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> dayFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Pinning the zone to UTC makes the day label independent of the device zone; a local
            // evening west of Greenwich can already be the next day in UTC.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf;
        }
    };

    /**
     * Used by every daily builder to fill utc; only year, month and day are printed, so the time
     * of day of the given Date is discarded.
     */
    protected String getDayDateFormat(Date date) {
        return dayFormat.get().format(date);
    }

    /**
     * Same delegation as the bgfs form, aimed at the ndfd daily builder.
     */
    public TextProductRequest<DailyForecastArray> getNDFDBasic(LatLng coordinate, int days) {
        return getNDFDBasic(coordinate, null, days, null);
    }

    public TextProductRequest<HourlyForecastArray> getNDFDHourly(LatLng coordinate, int hours) {
        return getNDFDHourly(coordinate, null, hours);
    }

    /**
     * Same delegation again, aimed at the pointforecast daily builder.
     */
    public TextProductRequest<DailyForecastArray> getPointForecastBasic(LatLng coordinate, int days) {
        return getPointForecastBasic(coordinate, null, days, null);
    }

    public TextProductRequest<HourlyForecastArray> getPointForecastHourly(LatLng coordinate, int hours) {
        return getPointForecastHourly(coordinate, null, hours);
    }

    /**
     * Hour-precision UTC stamp; the quoted T and Z are printed literally, and minutes and seconds
     * are not printed, so an instant at 10:59 UTC is sent as hour 10.
     */
    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf;
        }
    };

    /**
     * Used by the single-time hourly builders to fill utc.
     */
    protected String getTimeDateFormat(Date date) {
        return timeFormat.get().format(date);
    }

    /**
     * Same delegation, aimed at the udfd daily builder, whose path is
     * reports/udfd/ndfd/basic.json.
     */
    public TextProductRequest<DailyForecastArray> getUDFDBasic(LatLng coordinate, int days) {
        return getUDFDBasic(coordinate, null, days, null);
    }

    /**
     * Single-day form: forwards to the three-argument overload with no language, which rejects a
     * null date.
     */
    public TextProductRequest<DailyForecast> getBGFSBasic(LatLng coordinate, Date date) {
        return getBGFSBasic(coordinate, date, null);
    }

    /**
     * Both arguments are required here, unlike the ranged overload; no hours parameter is added,
     * and the path is the same one the ranged hourly builder uses.
     */
    public TextProductRequest<HourlyForecast> getBGFSHourly(LatLng coordinate, Date time) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "time cannot be null");

        APIParameters parameters = new APIParameters();
        // Locale.US guarantees a dot as decimal separator whatever the device locale, and %.5f
        // rounds to five places, so a longitude of -73.935242 is sent as "-73.93524".
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // The hour-precision stamp is what distinguishes this hourly request from the daily ones,
        // which send day precision.
        parameters.put("utc", getTimeDateFormat(time));

        return new TextProductRequest<>("reports/bgfs/hourly.json", parameters, new HourlyForecastParser());
    }

    public TextProductRequest<DailyForecast> getNDFDBasic(LatLng coordinate, Date date) {
        return getNDFDBasic(coordinate, date, null);
    }

    public TextProductRequest<HourlyForecast> getNDFDHourly(LatLng coordinate, Date time) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "time cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        parameters.put("utc", getTimeDateFormat(time));

        return new TextProductRequest<>("reports/ndfd/hourly.json", parameters, new HourlyForecastParser());
    }

    public TextProductRequest<DailyForecast> getPointForecastBasic(LatLng coordinate, Date date) {
        return getPointForecastBasic(coordinate, date, null);
    }

    public TextProductRequest<HourlyForecast> getPointForecastHourly(LatLng coordinate, Date time) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "time cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        parameters.put("utc", getTimeDateFormat(time));

        return new TextProductRequest<>("reports/pointforecast/hourly.json", parameters, new HourlyForecastParser());
    }

    /**
     * Single-day udfd form, forwarding a null language to the three-argument overload.
     */
    public TextProductRequest<DailyForecast> getUDFDBasic(LatLng coordinate, Date time) {
        return getUDFDBasic(coordinate, time, null);
    }

    /**
     * Single-day daily request: coordinate and date are both mandatory and checked before any
     * parameter is built.
     */
    public TextProductRequest<DailyForecast> getBGFSBasic(LatLng coordinate, Date time, String textLanguage) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "date cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // Day precision only, so two Dates on the same UTC day produce identical requests.
        parameters.put("utc", getDayDateFormat(time));

        // TextUtils.isEmpty is true for both null and "", so either value leaves text_language out
        // entirely.
        if (!TextUtils.isEmpty(textLanguage)) {
            parameters.put("text_language", textLanguage);
        }

        return new TextProductRequest<>("reports/bgfs/basic.json", parameters, new DailyForecastParser());
    }

    public TextProductRequest<DailyForecast> getNDFDBasic(LatLng coordinate, Date time, String textLanguage) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "date cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        parameters.put("utc", getDayDateFormat(time));

        if (!TextUtils.isEmpty(textLanguage)) {
            parameters.put("text_language", textLanguage);
        }

        return new TextProductRequest<>("reports/ndfd/basic.json", parameters, new DailyForecastParser());
    }

    public TextProductRequest<DailyForecast> getPointForecastBasic(LatLng coordinate, Date time, String textLanguage) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "date cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        parameters.put("utc", getDayDateFormat(time));

        if (!TextUtils.isEmpty(textLanguage)) {
            parameters.put("text_language", textLanguage);
        }

        return new TextProductRequest<>("reports/pointforecast/basic.json", parameters, new DailyForecastParser());
    }

    public TextProductRequest<DailyForecast> getUDFDBasic(LatLng coordinate, Date time, String textLanguage) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "date cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        parameters.put("utc", getDayDateFormat(time));

        if (!TextUtils.isEmpty(textLanguage)) {
            parameters.put("text_language", textLanguage);
        }

        // Unlike the other three families, this path nests ndfd under udfd; the ranged udfd
        // overload uses the same path.
        return new TextProductRequest<>("reports/udfd/ndfd/basic.json", parameters, new DailyForecastParser());
    }

    /**
     * Ranged hourly request: only the coordinate is required, and both the start time and the
     * count may be absent.
     */
    public TextProductRequest<HourlyForecastArray> getBGFSHourly(LatLng coordinate, Date from, int hours) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        // Zero or a negative count adds no hours entry at all instead of sending a non-positive
        // value.
        if (hours > 0) {
            parameters.put("hours", hours);
        }

        if (from != null) {
            // Builds a fresh formatter per call with the same pattern and UTC zone as timeFormat,
            // so the utc text matches what getTimeDateFormat would produce.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            parameters.put("utc", sdf.format(from));
        }

        return new TextProductRequest<>("reports/bgfs/hourly.json", parameters, new HourlyForecastParser());
    }

    public TextProductRequest<HourlyForecastArray> getNDFDHourly(LatLng coordinate, Date from, int hours) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        if (hours > 0) {
            parameters.put("hours", hours);
        }

        if (from != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            parameters.put("utc", sdf.format(from));
        }

        return new TextProductRequest<>("reports/ndfd/hourly.json", parameters, new HourlyForecastParser());
    }

    public TextProductRequest<HourlyForecastArray> getPointForecastHourly(LatLng coordinate, Date from, int hours) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        if (hours > 0) {
            parameters.put("hours", hours);
        }

        if (from != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            parameters.put("utc", sdf.format(from));
        }

        return new TextProductRequest<>("reports/pointforecast/hourly.json", parameters, new HourlyForecastParser());
    }

    /**
     * Forwards a null language; a null start date stays null and suppresses utc in the
     * four-argument overload.
     */
    public TextProductRequest<DailyForecastArray> getBGFSBasic(LatLng coordinate, Date from, int days) {
        return getBGFSBasic(coordinate, from, days, null);
    }

    public TextProductRequest<DailyForecastArray> getNDFDBasic(LatLng coordinate, Date from, int days) {
        return getNDFDBasic(coordinate, from, days, null);
    }

    public TextProductRequest<DailyForecastArray> getPointForecastBasic(LatLng coordinate, Date from, int days) {
        return getPointForecastBasic(coordinate, from, days, null);
    }

    public TextProductRequest<DailyForecastArray> getUDFDBasic(LatLng coordinate, Date from, int days) {
        return getUDFDBasic(coordinate, from, days, null);
    }

    /**
     * Ranged daily request: only the coordinate is required; days, start date and language are
     * each added only when present.
     */
    public TextProductRequest<DailyForecastArray> getBGFSBasic(LatLng coordinate, Date from, int days, String textLanguage) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        // A count of zero or less sends no days entry, as the short overloads do when called with
        // 0.
        if (days > 0) {
            parameters.put("days", days);
        }

        // When a start date is given it is truncated to its UTC day; when absent, no utc entry is
        // sent.
        if (from != null) {
            parameters.put("utc", getDayDateFormat(from));
        }

        if (!TextUtils.isEmpty(textLanguage)) {
            parameters.put("text_language", textLanguage);
        }

        return new TextProductRequest<>("reports/bgfs/basic.json", parameters, new DailyForecastParser());
    }

    public TextProductRequest<DailyForecastArray> getNDFDBasic(LatLng coordinate, Date from, int days, String textLanguage) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        if (days > 0) {
            parameters.put("days", days);
        }

        if (from != null) {
            parameters.put("utc", getDayDateFormat(from));
        }

        if (!TextUtils.isEmpty(textLanguage)) {
            parameters.put("text_language", textLanguage);
        }

        return new TextProductRequest<>("reports/ndfd/basic.json", parameters, new DailyForecastParser());
    }

    public TextProductRequest<DailyForecastArray> getPointForecastBasic(LatLng coordinate, Date from, int days, String textLanguage) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        if (days > 0) {
            parameters.put("days", days);
        }

        if (from != null) {
            parameters.put("utc", getDayDateFormat(from));
        }

        if (!TextUtils.isEmpty(textLanguage)) {
            parameters.put("text_language", textLanguage);
        }

        return new TextProductRequest<>("reports/pointforecast/basic.json", parameters, new DailyForecastParser());
    }

    public TextProductRequest<DailyForecastArray> getUDFDBasic(LatLng coordinate, Date from, int days, String textLanguage) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        if (days > 0) {
            parameters.put("days", days);
        }

        if (from != null) {
            parameters.put("utc", getDayDateFormat(from));
        }

        if (!TextUtils.isEmpty(textLanguage)) {
            parameters.put("text_language", textLanguage);
        }

        return new TextProductRequest<>("reports/udfd/ndfd/basic.json", parameters, new DailyForecastParser());
    }

}
