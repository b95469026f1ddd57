package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Part of the publisher's content server stand-in (not part of the product): the feeds under the section fronts,
 * computed from the data files in stubs/data/content. {@code alerts/{pubId}} (the alert table of a publication,
 * alerts.json, every field the app reads filled in), {@code breakingnews/{pubId}} (RSS of the publication's
 * stories marked {@code breaking}, newest first), {@code ticker/{pubId}} (a page scrolling those headlines),
 * {@code livetv/{pubId}} (RSS of the publication's {@code live_tv} stream), {@code weather?zip_code=}
 * (weather.json observations of the place in the weather feed form: Celsius, clock and day names computed from
 * now, icon URLs), {@code images/{name}} (the icons and thumbnails in images/), {@code ccpa/detect}
 * ({@code {"ca":…}}: whether the caller's address lies in a California network of ccpa.json) and
 * {@code ccpa/data} (a POSTed data request, kept in {@link #DATA_REQUESTS}).
 */
public final class AlertFeeds
{
    /** The CCPA data requests received, newest last. */
    public static final List<JSONObject> DATA_REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static final String[] ALERT_FIELDS = {"action", "alertBgColor", "alertTitle", "alertTitleColor", "text",
            "textBgColor", "textColor"};

    private AlertFeeds()
    {
    }

    static void handle(HttpExchange exchange, File dataDir, JSONArray publications, String[] path, String query)
            throws IOException, JSONException
    {
        String id = path.length > 1 ? path[1] : "";
        JSONObject publication = ContentServer.find(publications, "id", id);
        if (path[0].equals("alerts") && publication != null)
        {
            send(exchange, "application/json", alerts(dataDir, id));
        }
        else if (path[0].equals("breakingnews") && publication != null)
        {
            send(exchange, "application/rss+xml", breakingNews(dataDir, publication));
        }
        else if (path[0].equals("ticker") && publication != null)
        {
            send(exchange, "text/html", ticker(dataDir, publication));
        }
        else if (path[0].equals("livetv") && publication != null && publication.has("live_tv"))
        {
            send(exchange, "application/rss+xml", liveTv(publication.getJSONObject("live_tv")));
        }
        else if (path[0].equals("images"))
        {
            File icon = new File(new File(dataDir, "images"), id);
            if (icon.isFile())
            {
                LocalServers.send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
            }
            else
            {
                LocalServers.send(exchange, 404, "text/plain", new byte[0]);
            }
        }
        else if (path[0].equals("weather") && query != null && query.startsWith("zip_code="))
        {
            JSONObject place = ContentServer.read(new File(dataDir, "weather.json"))
                    .optJSONObject(query.replaceFirst("zip_code=([^&]*).*", "$1"));
            if (place == null)
            {
                LocalServers.send(exchange, 404, "text/plain", new byte[0]);
            }
            else
            {
                send(exchange, "application/json", weather(place));
            }
        }
        else if (path[0].equals("ccpa") && id.equals("detect"))
        {
            boolean inCa = inNetworks(exchange.getRemoteAddress().getAddress(),
                    ContentServer.read(new File(dataDir, "ccpa.json")).getJSONArray("ca_networks"));
            send(exchange, "application/json", new JSONObject().put("ca", inCa).toString());
        }
        else if (path[0].equals("ccpa") && id.equals("data") && exchange.getRequestMethod().equals("POST"))
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody())
            {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    body.write(buffer, 0, n);
                }
            }
            DATA_REQUESTS.add(new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)));
            send(exchange, "application/json", new JSONObject().put("success", true)
                    .put("request", DATA_REQUESTS.size()).toString());
        }
        else
        {
            LocalServers.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException
    {
        LocalServers.send(exchange, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The publication's alert table, each alert with every field the app reads. */
    private static String alerts(File dataDir, String pubId) throws IOException, JSONException
    {
        JSONArray alerts = ContentServer.read(new File(dataDir, "alerts.json")).optJSONArray(pubId);
        JSONArray table = new JSONArray();
        for (int i = 0; alerts != null && i < alerts.length(); i++)
        {
            JSONObject alert = new JSONObject();
            for (String field : ALERT_FIELDS)
            {
                alert.put(field, alerts.getJSONObject(i).optString(field));
            }
            table.put(alert);
        }
        return table.toString();
    }

    /** RSS of the publication's breaking stories. */
    private static String breakingNews(File dataDir, JSONObject publication) throws IOException, JSONException
    {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
        for (JSONObject story : breaking(dataDir, publication))
        {
            rss.append(ContentServer.rssItem(story));
        }
        return rss.append("</channel></rss>").toString();
    }

    /** The stories of the publication's categories marked breaking, newest first. */
    private static List<JSONObject> breaking(File dataDir, JSONObject publication) throws IOException, JSONException
    {
        JSONArray categories = publication.getJSONArray("categories");
        JSONArray stories = ContentServer.read(new File(dataDir, "stories.json")).getJSONArray("stories");
        List<JSONObject> breaking = new ArrayList<>();
        for (int i = 0; i < stories.length(); i++)
        {
            JSONObject story = stories.getJSONObject(i);
            if (story.optBoolean("breaking") && ContentServer.find(categories, "id", story.optString("category_id")) != null)
            {
                breaking.add(story);
            }
        }
        breaking.sort((a, b) -> Long.compare(a.optLong("age"), b.optLong("age")));
        return breaking;
    }

    /** A page that scrolls the publication's breaking headlines, newest first. */
    private static String ticker(File dataDir, JSONObject publication) throws IOException, JSONException
    {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body style=\"margin:0;background:#212121;"
                + "color:#FFFFFF;font:16px sans-serif\"><marquee scrollamount=\"4\">");
        for (JSONObject story : breaking(dataDir, publication))
        {
            page.append("<a style=\"color:#FFFFFF\" href=\"").append(ContentServer.storyUrl(story)).append("\">")
                    .append(ContentServer.xml(story.getString("title"))).append("</a> &#8226; ");
        }
        return page.append("</marquee></body></html>").toString();
    }

    /** RSS with the live stream as its one item: the stream URL in description, the share URL in link. */
    private static String liveTv(JSONObject live) throws JSONException
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><item>"
                + "<title>" + ContentServer.xml(live.getString("title")) + "</title>"
                + "<description>" + ContentServer.xml(live.getString("stream")) + "</description>"
                + "<link>" + ContentServer.xml(live.optString("share")) + "</link>"
                + "<paid>" + (live.optBoolean("paid") ? 1 : 0) + "</paid></item></channel></rss>";
    }

    /** The place's observations in the weather feed form. */
    private static String weather(JSONObject place) throws JSONException
    {
        JSONObject now = place.getJSONObject("current");
        JSONObject current = new JSONObject().put("City", place.getString("city"))
                .put("Temperature", String.valueOf(now.getInt("temp_f")))
                .put("temp_C", String.valueOf(celsius(now.getInt("temp_f"))))
                .put("observation_time", new SimpleDateFormat("h:mm a", Locale.US).format(Calendar.getInstance().getTime()))
                .put("WeatherIconURL", icon(now.getString("icon")))
                .put("LowTemperature", String.valueOf(now.getInt("low_f")))
                .put("HighTemperature", String.valueOf(now.getInt("high_f")))
                .put("WeatherDescShort", now.getString("condition"))
                .put("WindSpeedMiles", String.valueOf(now.getInt("wind_mph")))
                .put("WindDirection", now.getString("wind_dir"))
                .put("Humidity", String.valueOf(now.getInt("humidity")))
                .put("RealFeelTemperature", String.valueOf(now.getInt("feels_like_f")))
                .put("Pressure", now.getString("pressure"));
        for (String[] key : new String[][]{{"Sunrise", "sunrise"}, {"Sunset", "sunset"}, {"Moonrise", "moonrise"},
                {"Moonset", "moonset"}, {"MoonPhase", "moon_phase"}})
        {
            current.put(key[0], now.optString(key[1]));
        }
        JSONObject weather = new JSONObject().put("SchemeUrl", place.optString("scheme_url"))
                .put("CurrentCondition", current);
        JSONObject station = place.optJSONObject("station");
        if (station != null)
        {
            weather.put("StationForecast", new JSONObject()
                    .put("LastUpdatedTime", new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(Calendar.getInstance().getTime()))
                    .put("ForecastDetail", station.optString("forecast"))
                    .put("VideoForecastUrl", station.optString("video"))
                    .put("VideoForecastThumbnailUrl", station.optString("video_thumbnail"))
                    .put("AnchorPhoto", station.optString("anchor_photo"))
                    .put("AnchorName", station.optString("anchor")));
        }
        weather.put("Radar", new JSONObject().put("link", place.optString("radar")));
        Calendar clock = Calendar.getInstance();
        clock.set(Calendar.MINUTE, 0);
        JSONArray hours = place.getJSONArray("hourly");
        JSONArray hourly = new JSONArray();
        for (int i = 0; i < hours.length(); i++)
        {
            JSONObject hour = hours.getJSONObject(i);
            clock.add(Calendar.HOUR_OF_DAY, 1);
            hourly.put(new JSONObject().put("Time", new SimpleDateFormat("HH:mm", Locale.US).format(clock.getTime()))
                    .put("Hour_Display", new SimpleDateFormat("h a", Locale.US).format(clock.getTime()))
                    .put("Temperature", String.valueOf(hour.getInt("temp_f")))
                    .put("WeatherIconURL", icon(hour.getString("icon")))
                    .put("PrecipChance", String.valueOf(hour.getInt("precip")))
                    .put("WindSpeed", String.valueOf(hour.getInt("wind_mph")))
                    .put("WindDirection", hour.getString("wind_dir"))
                    .put("WeatherDescShort", hour.getString("condition")));
        }
        weather.put("HourlyForecast", hourly);
        Calendar day = Calendar.getInstance();
        JSONArray days = place.getJSONArray("daily");
        JSONArray weekly = new JSONArray();
        for (int i = 0; i < days.length(); i++)
        {
            JSONObject forecast = days.getJSONObject(i);
            weekly.put(new JSONObject().put("Date", new SimpleDateFormat("EEE", Locale.US).format(day.getTime()))
                    .put("TempMaxF", String.valueOf(forecast.getInt("high_f")))
                    .put("TempMinF", String.valueOf(forecast.getInt("low_f")))
                    .put("WeatherIconURL", icon(forecast.getString("icon")))
                    .put("PrecipChance", String.valueOf(forecast.getInt("precip"))));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return weather.put("WeeklyForecast", weekly).toString();
    }

    private static long celsius(int fahrenheit)
    {
        return Math.round((fahrenheit - 32) * 5 / 9.0);
    }

    private static String icon(String name)
    {
        return "https://" + ContentServer.HOST + "/api/images/" + name + ".png";
    }

    /** Whether the address lies in one of the networks, each written as address/prefix length. */
    private static boolean inNetworks(InetAddress address, JSONArray networks) throws IOException, JSONException
    {
        byte[] bytes = address.getAddress();
        for (int i = 0; i < networks.length(); i++)
        {
            String[] network = networks.getString(i).split("/");
            byte[] base = InetAddress.getByName(network[0]).getAddress();
            int bits = Integer.parseInt(network[1]);
            boolean match = base.length == bytes.length;
            for (int bit = 0; match && bit < bits; bit++)
            {
                int mask = 0x80 >> (bit % 8);
                match = (base[bit / 8] & mask) == (bytes[bit / 8] & mask);
            }
            if (match)
            {
                return true;
            }
        }
        return false;
    }
}
