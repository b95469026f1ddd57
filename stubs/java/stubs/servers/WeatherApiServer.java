/*
 * Answers requests passed on by LocalServers with JSON reports and PNG images built from the JSON
 * files of a data directory, which load reads once per name and caches. Hosts starting with
 * "static." get legend palettes. Every other request needs the configured key right after /v1/ in
 * its path, and a sig equal to the URL-safe base64 HMAC-SHA1 of "key:ts" with ts within 3600
 * seconds of now; otherwise it gets 401. route picks a builder from the rest of the path; builders
 * choose the nearest city or station by great-circle distance and wrap results with envelope or
 * the paged list. A null result becomes 404, and a JSON or runtime exception becomes 400.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the weather API (not part of the product): answers {@code https://adn*.velocityweather.com/v1/} and
 * {@code cdn.…/v1/} (forecasts, observations, alerts, astronomy, geocoding, product instances, TMS tiles and WMS
 * frames as plain images) and {@code static.velocityweather.com/legends/…}, from the data files in
 * stubs/data/weather (see the README there), choosing the records nearest to the asked coordinates. Every /v1/
 * request must carry the access key it was given in its path and a valid {@code sig}/{@code ts} pair
 * (base64url HMAC-SHA1 of "key:ts" keyed with the secret, ts within an hour of now); others get 401.
 */
public final class WeatherApiServer implements HttpHandler
{
    public static final String[] HOSTS = {"adn.velocityweather.com", "adn1.velocityweather.com",
            "adn2.velocityweather.com", "adn3.velocityweather.com", "adn4.velocityweather.com",
            "adn5.velocityweather.com", "cdn.velocityweather.com", "static.velocityweather.com"};
    /** Items per page of a list report; longer lists are paged ("meta": pages, page, from). */
    static final int PAGE_SIZE = 100;
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final File dataDir;
    private final String key;
    private final String secret;
    private final Map<String, Object> data = new HashMap<>();

    private WeatherApiServer(File dataDir, String key, String secret)
    {
        this.dataDir = dataDir;
        this.key = key;
        this.secret = secret;
    }

    /**
     * Starts the server (or replaces the running one) with the data directory and the key and secret that
     * requests must be signed with.
     */
    public static void start(File dataDir, String key, String secret) throws IOException
    {
        LocalServers.register(new WeatherApiServer(dataDir, key, secret), HOSTS);
    }

    /** Starts it from the settings stubs.weather.data (default stubs/data/weather), stubs.weather.key and .secret. */
    public static void start() throws IOException
    {
        start(new File(System.getProperty("stubs.weather.data", "stubs/data/weather")),
                System.getProperty("stubs.weather.key"), System.getProperty("stubs.weather.secret"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try
        {
            if (host.startsWith("static."))
            {
                legend(exchange, path);
                return;
            }
            if (!path.startsWith("/v1/" + key + "/") || key == null || !validSignature(query))
            {
                error(exchange, 401, "bad key or signature");
                return;
            }
            String method = path.substring(("/v1/" + key + "/").length()).replaceFirst("^/+", "");
            Object answer = route(exchange, method, query);
            if (answer == null)
            {
                error(exchange, 404, "no data for " + method);
            }
            else if (answer instanceof byte[])
            {
                LocalServers.send(exchange, 200, "image/png", (byte[]) answer);
            }
            else
            {
                LocalServers.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (JSONException | RuntimeException e)
        {
            error(exchange, 400, String.valueOf(e));
        }
    }

    private boolean validSignature(Map<String, String> query)
    {
        String ts = query.get("ts");
        String sig = query.get("sig");
        if (ts == null || sig == null || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) > 3600)
        {
            return false;
        }
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal((key + ":" + ts).getBytes(StandardCharsets.UTF_8)))
                    .replace('+', '-').replace('/', '_');
            return expected.equals(sig);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private Object route(HttpExchange exchange, String method, Map<String, String> q) throws IOException, JSONException
    {
        String[] parts = method.split("/");
        if (method.matches("reports/(pointforecast|udfd/ndfd|ndfd|bgfs)/basic\\.json"))
            return dailyForecast(q);
        if (method.matches("reports/(pointforecast|ndfd|bgfs)/hourly\\.json"))
            return hourlyForecast(q);
        if (method.equals("reports/astronomy/sun/events.json"))
            return envelope("sun_events", new JSONObject().put("sun", sunEvents(parseDate(q.get("date")), num(q, "lat"), num(q, "lon"))));
        if (method.equals("reports/astronomy/moon/phase.json"))
            return envelope("moon_phase", new JSONObject().put("moon", moonPhase(parseDate(q.get("date")))));
        if (method.equals("reports/utcoffset/datetime"))
            return utcOffset(q);
        if (method.startsWith("reports/city/"))
            return cities(parts[2], q);
        if (method.startsWith("reports/alert/"))
            return alerts(parts[2], q);
        if (method.startsWith("reports/metar/"))
            return metar(parts[2], parts.length > 3 ? parts[3] : null, q);
        if (method.startsWith("reports/earthquake/"))
            return list("earthquake", filter(timed(array("earthquakes.json")), q, "issuetime", HOUR, "magnitude"), q);
        if (method.startsWith("reports/lightning/"))
            return list("lightning", lightning(q), q);
        if (method.startsWith("reports/stormvector/"))
            return list("stormvector", timed(((JSONObject) load("stormvectors.json")).getJSONArray(parts[2])), q);
        if (method.startsWith("reports/tropical/"))
            return list(parts[2], filter(timed(((JSONObject) load("tropical.json")).getJSONArray(parts[2])), q, "issuetime", HOUR, null), q);
        if (method.startsWith("meta/tiles/product-instances/"))
            return productInstances(parts[3] + "/" + parts[4], q);
        if (method.startsWith("tms/1.0.0/"))
            return image(parts[2].split("\\+")[0], 256, 256);
        if (method.startsWith("wms/"))
            return image(parts[1], (int) num(q, "width"), (int) num(q, "height"));
        return null;
    }

    // region forecasts

    private JSONObject dailyForecast(Map<String, String> q) throws IOException, JSONException
    {
        JSONObject city = nearestCity(num(q, "lat"), num(q, "lon"));
        TimeZone zone = TimeZone.getTimeZone(city.getString("zoneinfo"));
        Calendar day = localMidnight(q.containsKey("utc") ? parseDay(q.get("utc")) : new Date(), zone);
        if (!q.containsKey("days"))
        {
            return envelope("point_forecast", dailyItem(city, day, zone));
        }
        JSONArray days = new JSONArray();
        for (int i = 0; i < num(q, "days"); i++, day.add(Calendar.DATE, 1))
        {
            days.put(dailyItem(city, day, zone));
        }
        return list("point_forecast", days, q);
    }

    private JSONObject dailyItem(JSONObject city, Calendar localDay, TimeZone zone) throws JSONException
    {
        JSONArray d = dayOf(city, localDay.getTimeInMillis());
        long midnight = localDay.getTimeInMillis();
        return new JSONObject()
                .put("temperature", new JSONObject().put("max", d.getDouble(0)).put("min", d.getDouble(1)).put("units", "C"))
                .put("description", d.getString(3))
                .put("daytime", period(d, d.getDouble(0), midnight + 7 * HOUR, midnight + 19 * HOUR, "High"))
                .put("nighttime", period(d, d.getDouble(1), midnight + 19 * HOUR, midnight + 31 * HOUR, "Low"));
    }

    private JSONObject period(JSONArray d, double temperature, long begin, long end, String word) throws JSONException
    {
        double wind = d.getDouble(5);
        String text = String.format(Locale.US, "%s. %s near %.0f C. Wind %s at %.0f m/s. Chance of precipitation %d%%.",
                d.getString(3), word, temperature, compass(d.getDouble(6)), wind, d.getInt(4));
        JSONObject item = weather(temperature, temperature - 6, 50 + d.getInt(4) / 2.0, wind, d.getDouble(6), d.getString(2), d.getString(3));
        item.put("description", d.getString(3)).put("text", text).put("valid_begin", iso(begin)).put("valid_end", iso(end))
                .put("cloud_cover", new JSONObject().put("value", cloudCover(d.getString(2))).put("units", "%").put("text", d.getString(3)))
                .put("precipitation", new JSONObject().put("probability", new JSONObject().put("value", d.getInt(4)).put("units", "%")))
                .put("pressure", new JSONObject().put("avg", 1015).put("max", 1018).put("min", 1012).put("units", "hPa"));
        return item;
    }

    private JSONObject hourlyForecast(Map<String, String> q) throws IOException, JSONException
    {
        double lat = num(q, "lat");
        double lon = num(q, "lon");
        JSONObject city = nearestCity(lat, lon);
        TimeZone zone = TimeZone.getTimeZone(city.getString("zoneinfo"));
        long start = q.containsKey("utc") ? parseHour(q.get("utc")) : System.currentTimeMillis() / HOUR * HOUR;
        if (!q.containsKey("hours"))
        {
            return envelope("point_forecast", hourlyItem(city, zone, start, lat, lon));
        }
        JSONArray hours = new JSONArray();
        for (int i = 0; i < num(q, "hours"); i++)
        {
            hours.put(hourlyItem(city, zone, start + i * HOUR, lat, lon));
        }
        return list("point_forecast", hours, q);
    }

    /** The day's low at 05:00 and high at 15:00 local time, joined by a cosine curve. */
    private JSONObject hourlyItem(JSONObject city, TimeZone zone, long time, double lat, double lon) throws JSONException
    {
        JSONArray d = dayOf(city, localMidnight(new Date(time), zone).getTimeInMillis());
        double hour = ((time + zone.getOffset(time)) % DAY) / (double) HOUR;
        double rise = hour >= 5 && hour <= 15 ? (hour - 5) / 10 : 1 - ((hour - 15 + 24) % 24) / 14;
        double temperature = d.getDouble(1) + (d.getDouble(0) - d.getDouble(1)) * (1 - Math.cos(Math.PI * rise)) / 2;
        JSONObject item = weather(round1(temperature), round1(d.getDouble(1) - 4), 50 + d.getInt(4) / 2.0, d.getDouble(5), d.getDouble(6), d.getString(2), d.getString(3));
        return item.put("valid_begin", iso(time)).put("daylight", isDaylight(time, lat, lon))
                .put("cloud_cover", new JSONObject().put("value", cloudCover(d.getString(2))).put("units", "%").put("text", d.getString(3)))
                .put("precipitation", new JSONObject().put("probability", new JSONObject().put("value", d.getInt(4)).put("units", "%")))
                .put("pressure", new JSONObject().put("value", 1015).put("units", "hPa"));
    }

    /** The forecast of the city's cycle for the day that holds the time. */
    private JSONArray dayOf(JSONObject city, long time) throws JSONException
    {
        JSONArray days = city.getJSONArray("days");
        return days.getJSONArray((int) Math.floorMod(Math.floorDiv(time + 12 * HOUR, DAY), (long) days.length()));
    }

    /** Temperature (with dew point, heat index and wind chill), humidity, wind and weather code. */
    private static JSONObject weather(double t, double dewPoint, double humidity, double wind, double dir, String code, String text) throws JSONException
    {
        JSONObject temperature = new JSONObject().put("value", t).put("units", "C").put("dew_point", dewPoint);
        double kmh = wind * 3.6;
        if (t <= 10 && kmh > 4.8)
        {
            double v = Math.pow(kmh, 0.16);
            temperature.put("wind_chill", round1(13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v));
        }
        if (t >= 27)
        {
            double f = t * 9 / 5 + 32;
            temperature.put("heat_index", round1((0.5 * (f + 61 + (f - 68) * 1.2 + humidity * 0.094) - 32) * 5 / 9));
        }
        JSONObject windJson = new JSONObject().put("speed", wind).put("speed_units", "m/s").put("dir", dir).put("dir_units", "degrees");
        return new JSONObject().put("temperature", temperature)
                .put("relative_humidity", new JSONObject().put("value", Math.round(humidity)).put("units", "%"))
                .put("weather_code", new JSONObject().put("value", code).put("text", text)).put("wind", windJson);
    }

    private static int cloudCover(String code)
    {
        switch (code)
        {
            case "9000": return 0;
            case "9001": case "9002": return 20;
            case "9003": return 50;
            case "9004": return 75;
            default: return 100;
        }
    }

    // endregion

    // region astronomy

    /** Sunrise equation: rise and set at -0.833°, dawn and dusk at -6° (civil twilight). */
    static JSONObject sunEvents(Date date, double lat, double lon) throws JSONException
    {
        double julianDay = Math.floor(date.getTime() / (double) DAY) + 2440587.5;
        double n = Math.ceil(julianDay - 2451545.0 + 0.0008);
        double meanNoon = n - lon / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * meanNoon) % 360);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double transit = 2451545.0 + meanNoon + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double declination = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.4397)));
        double cosRise = hourAngleCosine(-0.833, lat, declination);
        double cosDawn = hourAngleCosine(-6, lat, declination);
        JSONObject sun = new JSONObject().put("noon", iso(julianToMillis(transit)));
        String type = cosRise < -1 ? "polar_day" : cosRise > 1 ? (cosDawn > 1 ? "polar_night" : "polar_twilight") : "regular";
        sun.put("type", type);
        if (Math.abs(cosRise) <= 1)
        {
            double w = Math.toDegrees(Math.acos(cosRise)) / 360;
            sun.put("rise", iso(julianToMillis(transit - w))).put("set", iso(julianToMillis(transit + w)));
        }
        if (Math.abs(cosDawn) <= 1)
        {
            double w = Math.toDegrees(Math.acos(cosDawn)) / 360;
            sun.put("dawn", iso(julianToMillis(transit - w))).put("dusk", iso(julianToMillis(transit + w)));
        }
        return sun;
    }

    private static double hourAngleCosine(double altitude, double lat, double declination)
    {
        double phi = Math.toRadians(lat);
        return (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(declination)) / (Math.cos(phi) * Math.cos(declination));
    }

    private static long julianToMillis(double julianDay)
    {
        return Math.round((julianDay - 2440587.5) * DAY);
    }

    private static boolean isDaylight(long time, double lat, double lon) throws JSONException
    {
        JSONObject sun = sunEvents(new Date(time), lat, lon);
        if (!sun.has("rise"))
        {
            return sun.getString("type").equals("polar_day");
        }
        long rise = parseDate(sun.getString("rise")).getTime();
        long set = parseDate(sun.getString("set")).getTime();
        // The events are those of the solar day around the time: compare within that day.
        long t = time + Math.round(lon / 360 * DAY);
        long r = rise + Math.round(lon / 360 * DAY);
        long s = set + Math.round(lon / 360 * DAY);
        return Math.floorMod(t - r, DAY) < Math.floorMod(s - r, DAY);
    }

    /** The phase from the moon's age since a known new moon (2000-01-06 18:14 UTC), synodic month 29.530589 days. */
    static JSONObject moonPhase(Date date) throws JSONException
    {
        double synodic = 29.530588853;
        double age = Math.floorMod(date.getTime() - 947182440000L, Math.round(synodic * DAY)) / (double) DAY;
        String[] names = {"New", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full", "Waning Gibbous", "Last Quarter", "Waning Crescent", "New"};
        String phase = names[(int) Math.floor(age / synodic * 8 + 0.5)];
        double illuminated = (1 - Math.cos(2 * Math.PI * age / synodic)) / 2 * 100;
        return new JSONObject().put("phase", phase)
                .put("illuminated", new JSONObject().put("value", round1(illuminated)).put("units", "%"))
                .put("new_moon", iso(date.getTime() - Math.round(age * DAY)));
    }

    // endregion

    // region places, alerts, observations

    private JSONObject utcOffset(Map<String, String> q) throws IOException, JSONException
    {
        TimeZone zone = TimeZone.getTimeZone(nearestCity(num(q, "lat"), num(q, "lon")).getString("zoneinfo"));
        Date time = q.containsKey("utc") ? parseDate(q.get("utc")) : new Date();
        int minutes = zone.getOffset(time.getTime()) / 60000;
        boolean dst = zone.inDaylightTime(time);
        return envelope("utc_offset", new JSONObject()
                .put("timezone", zone.getDisplayName(dst, TimeZone.SHORT, Locale.US))
                .put("utc_offset", String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60))
                .put("zoneinfo_name", zone.getID()).put("is_dst", dst));
    }

    private JSONObject cities(String kind, Map<String, String> q) throws IOException, JSONException
    {
        JSONArray all = array("cities.json");
        List<JSONObject> found = new ArrayList<>();
        if (kind.equals("nearest"))
        {
            double lat = num(q, "lat");
            double lon = num(q, "lon");
            for (JSONObject city : sortedByDistance(all, lat, lon))
            {
                if (found.size() < 5 && distance(city.getJSONArray("coordinates"), lat, lon) < 300000)
                    found.add(city);
            }
        }
        else
        {
            String[] shape = kind.equals("shape") ? URLDecoder.decode(q.get("shape"), "UTF-8").split("\\|") : new String[0];
            for (int i = 0; i < all.length(); i++)
            {
                JSONObject city = all.getJSONObject(i);
                boolean match = kind.equals("name") && city.getString("city").toLowerCase(Locale.US)
                        .startsWith(URLDecoder.decode(q.get("name"), "UTF-8").toLowerCase(Locale.US));
                for (String point : shape)
                {
                    String[] lonLat = point.split(",");
                    match |= distance(city.getJSONArray("coordinates"), Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])) < 50000;
                }
                if (match)
                    found.add(city);
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject city : found)
        {
            JSONObject copy = new JSONObject(city.toString());
            copy.remove("days");
            copy.remove("zoneinfo");
            result.put(copy);
        }
        return list("cities", result, q);
    }

    private JSONObject alerts(String kind, Map<String, String> q) throws IOException, JSONException
    {
        JSONArray all = timed(array("alerts.json"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++)
        {
            JSONObject alert = all.getJSONObject(i);
            JSONArray polygon = alert.getJSONArray("polygon");
            JSONObject item = new JSONObject().put("code", alert.getString("code")).put("type", alert.getString("type"))
                    .put("text", alert.getString("text")).put("valid_end", alert.getString("valid_end"));
            if (kind.equals("poly") && inRegion(polygon, q))
            {
                result.put(item.put("geometry", new JSONObject().put("coordinates", polygon)));
            }
            else if (!kind.equals("poly") && contains(polygon, num(q, "lat"), num(q, "lon")))
            {
                result.put(item);
            }
        }
        return list("alerts", result, q);
    }

    private JSONObject metar(String kind, String stationId, Map<String, String> q) throws IOException, JSONException
    {
        JSONArray stations = array("stations.json");
        if (kind.equals("station"))
        {
            for (int i = 0; i < stations.length(); i++)
            {
                if (stations.getJSONObject(i).getString("id").equals(stationId))
                    return envelope("metar", condition(stations.getJSONObject(i)));
            }
            return null;
        }
        double lat = num(q, "lat");
        double lon = num(q, "lon");
        double maxMeters = kind.equals("radius") ? num(q, "radius") * 1000 : q.containsKey("within_radius") ? num(q, "within_radius") * 1000 : Double.MAX_VALUE;
        JSONArray found = new JSONArray();
        for (JSONObject station : sortedByDistance(stations, lat, lon))
        {
            boolean fresh = !q.containsKey("max_age") || station.getInt("age") <= num(q, "max_age");
            if (fresh && distance(station.getJSONArray("coordinates"), lat, lon) <= maxMeters)
                found.put(condition(station));
        }
        if (kind.equals("nearest"))
        {
            return found.length() == 0 ? list("metar", found, q) : envelope("metar", found.getJSONObject(0));
        }
        return list("metar", found, q);
    }

    private static JSONObject condition(JSONObject s) throws JSONException
    {
        double t = s.getDouble("temperature");
        double dewPoint = s.getDouble("dew_point");
        // Magnus formula
        double humidity = 100 * Math.exp(17.625 * dewPoint / (243.04 + dewPoint)) / Math.exp(17.625 * t / (243.04 + t));
        JSONArray wind = s.getJSONArray("wind");
        JSONObject item = weather(t, dewPoint, humidity, wind.getDouble(0), wind.getDouble(1), s.getString("code"), s.getString("text"));
        if (!wind.isNull(2))
            item.getJSONObject("wind").put("gust", wind.getDouble(2));
        long issued = System.currentTimeMillis() - s.getInt("age") * MINUTE;
        JSONArray coordinates = s.getJSONArray("coordinates");
        item.put("station", new JSONObject().put("id", s.getString("id")).put("name", s.getString("name"))
                        .put("coordinates", coordinates).put("priority", s.getInt("priority"))
                        .put("elev", new JSONObject().put("value", s.getDouble("elev")).put("units", "m")))
                .put("issuetime", iso(issued)).put("raw_metar", s.getString("raw"))
                .put("daylight", isDaylight(issued, coordinates.getDouble(1), coordinates.getDouble(0)))
                .put("pressure", new JSONObject().put("value", s.getDouble("pressure")).put("units", "hPa"))
                .put("visibility", new JSONObject().put("value", s.getDouble("visibility")).put("units", "m"))
                .put("cloud_cover", new JSONObject().put("value", s.getJSONArray("cloud").getInt(0)).put("units", "%").put("text", s.getJSONArray("cloud").getString(1)));
        if (!s.isNull("ceiling"))
            item.put("cloud_ceiling", new JSONObject().put("value", s.getDouble("ceiling")).put("units", "m"));
        return item;
    }

    /** Strikes around each storm cell: for every minute of the range, a seeded random draws the cell's strikes. */
    private JSONArray lightning(Map<String, String> q) throws IOException, JSONException
    {
        long end = q.containsKey("time_end") ? parseMillisDate(q.get("time_end")) : System.currentTimeMillis();
        long start = Math.max(q.containsKey("time_start") ? parseMillisDate(q.get("time_start")) : end - 15 * MINUTE, end - 2 * HOUR);
        JSONArray cells = array("lightning.json");
        SimpleDateFormat format = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        JSONArray strikes = new JSONArray();
        for (long minute = start / MINUTE; minute <= end / MINUTE; minute++)
        {
            for (int c = 0; c < cells.length(); c++)
            {
                JSONObject cell = cells.getJSONObject(c);
                Random random = new Random(minute * 31 + c);
                for (int i = 0; i < cell.getInt("per_minute"); i++)
                {
                    double bearing = random.nextDouble() * 2 * Math.PI;
                    double km = random.nextDouble() * cell.getDouble("radius_km");
                    double lat = cell.getJSONArray("center").getDouble(1) + km / 111.2 * Math.cos(bearing);
                    double lon = cell.getJSONArray("center").getDouble(0) + km / (111.2 * Math.cos(Math.toRadians(lat))) * Math.sin(bearing);
                    long time = minute * MINUTE + random.nextInt(60000);
                    JSONArray point = new JSONArray().put(round4(lon)).put(round4(lat));
                    if (time >= start && time <= end && inRegion(new JSONArray().put(point), q))
                        strikes.put(new JSONObject().put("coordinates", point).put("intensity", random.nextInt(200) - 100).put("time", format.format(new Date(time))));
                }
            }
        }
        return strikes;
    }

    // endregion

    // region products

    private JSONArray productInstances(String product, Map<String, String> q) throws IOException, JSONException
    {
        JSONObject products = (JSONObject) load("products.json");
        JSONObject forecast = products.getJSONObject("forecast").optJSONObject(product);
        int limit = q.containsKey("limit") ? (int) num(q, "limit") : 12;
        long now = System.currentTimeMillis();
        if (forecast != null)
        {
            long step = forecast.getInt("step") * MINUTE;
            long issued = now / step * step - step;
            JSONArray validTimes = new JSONArray();
            for (long t = issued + step; t <= issued + forecast.getInt("hours") * HOUR; t += step)
                validTimes.put(iso(t));
            return new JSONArray().put(new JSONObject().put("time", iso(issued)).put("created", iso(issued + 20 * MINUTE)).put("valid_times", validTimes));
        }
        long step = products.getInt("observed_step") * MINUTE;
        JSONArray instances = new JSONArray();
        for (int i = 0; i < limit; i++)
        {
            long t = (now - 2 * MINUTE) / step * step - i * step;
            instances.put(new JSONObject().put("time", iso(t)).put("created", iso(t + 2 * MINUTE)));
        }
        return instances;
    }

    /** A PNG of the size filled with the product's colour. */
    private byte[] image(String productCode, int width, int height) throws IOException, JSONException
    {
        String color = ((JSONObject) load("products.json")).getJSONObject("colors").optString(productCode, "#80808080");
        long rgba = Long.parseLong(color.substring(1), 16);
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color((int) (rgba >> 24) & 0xFF, (int) (rgba >> 16) & 0xFF, (int) (rgba >> 8) & 0xFF, (int) rgba & 0xFF));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void legend(HttpExchange exchange, String path) throws IOException, JSONException
    {
        String[] parts = path.split("/");
        JSONArray rows = parts.length == 5 ? ((JSONObject) load("legends.json")).optJSONArray(parts[2] + "/" + parts[3]) : null;
        if (rows == null)
        {
            error(exchange, 404, "no legend");
            return;
        }
        JSONArray entries = new JSONArray();
        for (int i = 0; i < rows.length(); i++)
            entries.put(new JSONObject().put("color", rows.getJSONArray(i).getString(0)).put("value", rows.getJSONArray(i).getString(1)));
        json(exchange, 200, new JSONObject().put("palettes", new JSONArray().put(new JSONObject().put("entries", entries))));
    }

    // endregion

    // region envelope, data and geometry helpers

    private static JSONObject envelope(String group, JSONObject item) throws JSONException
    {
        return new JSONObject().put(group, new JSONObject().put("data", item));
    }

    /** A list report, paged by PAGE_SIZE; page 1 unless the query asks for another. */
    private static JSONObject list(String group, JSONArray items, Map<String, String> q) throws JSONException
    {
        int pages = Math.max(1, (items.length() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = q.containsKey("page") ? (int) num(q, "page") : 1;
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.length(), page * PAGE_SIZE); i++)
            data.put(items.get(i));
        JSONObject meta = new JSONObject().put("pages", pages).put("page", page)
                .put("from", q.containsKey("from") ? q.get("from") : iso(System.currentTimeMillis()));
        return new JSONObject().put(group, new JSONObject().put("meta", meta).put("data", data));
    }

    private synchronized Object load(String name) throws IOException, JSONException
    {
        Object value = data.get(name);
        if (value == null)
        {
            String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8).trim();
            value = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            data.put(name, value);
        }
        return value;
    }

    private JSONArray array(String name) throws IOException, JSONException
    {
        return (JSONArray) load(name);
    }

    /** A copy in which every "key@ago": minutes becomes "key": the time that many minutes before now. */
    private static JSONArray timed(JSONArray items) throws JSONException
    {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < items.length(); i++)
            copy.put(timedValue(items.get(i)));
        return copy;
    }

    private static Object timedValue(Object value) throws JSONException
    {
        if (value instanceof JSONArray)
            return timed((JSONArray) value);
        if (!(value instanceof JSONObject))
            return value;
        JSONObject object = (JSONObject) value;
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            if (key.endsWith("@ago"))
                copy.put(key.substring(0, key.length() - 4), iso(System.currentTimeMillis() - object.getLong(key) * MINUTE));
            else
                copy.put(key, timedValue(object.get(key)));
        }
        return copy;
    }

    /** Keeps items not older than max_age (in the given unit) by their time key, and at least min_magnitude. */
    private static JSONArray filter(JSONArray items, Map<String, String> q, String timeKey, long unit, String magnitudeKey) throws JSONException
    {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            boolean fresh = !q.containsKey("max_age") || System.currentTimeMillis() - parseDate(item.getString(timeKey)).getTime() <= num(q, "max_age") * unit;
            boolean strong = magnitudeKey == null || !q.containsKey("min_magnitude")
                    || item.getJSONObject(magnitudeKey).getDouble("value") >= num(q, "min_magnitude");
            boolean inside = !item.has("coordinates") || inRegion(new JSONArray().put(item.getJSONArray("coordinates")), q);
            if (fresh && strong && inside)
                kept.put(item);
        }
        return kept;
    }

    private JSONObject nearestCity(double lat, double lon) throws IOException, JSONException
    {
        return sortedByDistance(array("cities.json"), lat, lon).get(0);
    }

    private static List<JSONObject> sortedByDistance(JSONArray items, double lat, double lon) throws JSONException
    {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            list.add(items.getJSONObject(i));
        list.sort((a, b) -> Double.compare(distance(a.optJSONArray("coordinates"), lat, lon), distance(b.optJSONArray("coordinates"), lat, lon)));
        return list;
    }

    /** Metres between a [lon, lat] pair and a point. */
    private static double distance(JSONArray lonLat, double lat, double lon)
    {
        double lat1 = Math.toRadians(lonLat.optDouble(1));
        double lat2 = Math.toRadians(lat);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(lon - lonLat.optDouble(0)) / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Ray casting over a ring of [lon, lat] pairs. */
    private static boolean contains(JSONArray ring, double lat, double lon) throws JSONException
    {
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++)
        {
            double xi = ring.getJSONArray(i).getDouble(0), yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }

    /** True without a region in the query, else when any [lon, lat] pair lies in w_lon..e_lon, s_lat..n_lat. */
    private static boolean inRegion(JSONArray points, Map<String, String> q) throws JSONException
    {
        if (!q.containsKey("w_lon"))
            return true;
        for (int i = 0; i < points.length(); i++)
        {
            double lon = points.getJSONArray(i).getDouble(0);
            double lat = points.getJSONArray(i).getDouble(1);
            double west = num(q, "w_lon"), east = num(q, "e_lon");
            boolean lonInside = west <= east ? lon >= west && lon <= east : lon >= west || lon <= east;
            if (lonInside && lat >= num(q, "s_lat") && lat <= num(q, "n_lat"))
                return true;
        }
        return false;
    }

    private static Map<String, String> parseQuery(String query)
    {
        Map<String, String> map = new HashMap<>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static double num(Map<String, String> q, String name)
    {
        return Double.parseDouble(q.get(name));
    }

    private static SimpleDateFormat format(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static String iso(long time)
    {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(time));
    }

    private static Date parseDate(String text)
    {
        try
        {
            return format("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(URLDecoder.decode(text, "UTF-8"));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("bad date " + text);
        }
    }

    private static long parseMillisDate(String text)
    {
        try
        {
            return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(URLDecoder.decode(text, "UTF-8")).getTime();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("bad date " + text);
        }
    }

    private static Date parseDay(String text)
    {
        try
        {
            // Noon of the asked day, so that its local day is that day in every time zone from -12 to +11.
            return new Date(format("yyyy-MM-dd").parse(text).getTime() + 12 * HOUR);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("bad day " + text);
        }
    }

    private static long parseHour(String text)
    {
        try
        {
            return format("yyyy-MM-dd'T'HH'Z'").parse(text).getTime();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("bad hour " + text);
        }
    }

    private static Calendar localMidnight(Date time, TimeZone zone)
    {
        Calendar calendar = Calendar.getInstance(zone, Locale.US);
        calendar.setTime(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static String compass(double degrees)
    {
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return names[(int) Math.round(Math.floorMod(Math.round(degrees), 360) / 45.0) % 8];
    }

    private static double round1(double value)
    {
        return Math.round(value * 10) / 10.0;
    }

    private static double round4(double value)
    {
        return Math.round(value * 10000) / 10000.0;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException
    {
        LocalServers.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException
    {
        LocalServers.send(exchange, status, "application/json", ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    // endregion
}
