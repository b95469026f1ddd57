// Stand-in for the weather alerts API server (alerts-v2.velocityweather.com and the access-key call of api.velocityweather.com).
package stubs.servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the weather alerts API (not part of the product): answers
 * {@code https://alerts-v2.velocityweather.com/v2/<access key>/…} (subscriber, its locations and their alert
 * subscriptions, alert types, notices) and the access-key provisioning call
 * {@code https://api.velocityweather.com/v1/<app key>/sharedkey}, which hands out a key and secret to the app key and
 * shared secret it was given. Subscribers live in memory. Every /v2/ request must carry a known access key and a
 * valid {@code sig}/{@code ts} pair (base64url HMAC-SHA1, keyed with the key's secret, of
 * "GET\n/v2/<key>/<endpoint>\nts=<ts>"); an unknown key gets error_code 800103, a subscriber of another key
 * 403101. A subscriber's notices are made from the alerts of stubs/data/alerts/alerts.json whose area holds one of
 * its active locations subscribed to the alert's type (see the README there).
 */
public final class AlertsApiServer implements HttpHandler {
    public static final String[] HOSTS = {"alerts-v2.velocityweather.com", "api.velocityweather.com"};
    /** Error codes of the API: an access key it does not know, and a subscriber of another key. */
    public static final long INVALID_ACCESS_KEY = 800103L;
    public static final long MISMATCH_ACCESS_KEY = 403101L;
    private static final long MAX_CLOCK_SKEW_SECONDS = 600;

    /** An HTTP answer. */
    static final class Response {
        public final int status;
        public final String body;

        Response(int status, JsonObject body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    private static final class Location {
        final String id = UUID.randomUUID().toString();
        String label;
        boolean active = true;
        String type;
        String value;
        final Map<String, Boolean> subscribed = new HashMap<>();
    }

    private static final class Subscriber {
        final String id = UUID.randomUUID().toString();
        String accessKey;
        String status = "inactive";
        String deliveryToken;
        String deliveryType;
        String deviceId;
        String languageCode;
        final Map<String, Location> locations = new LinkedHashMap<>();
    }

    private final String appKey;
    private final String sharedSecret;
    private final JsonArray alertTypes;
    private final JsonArray alerts;
    private final Map<String, String> accessKeys = new HashMap<>();
    private final java.util.Set<String> revokedKeys = new java.util.HashSet<>();
    private final Map<String, Subscriber> subscribers = new HashMap<>();

    /**
     * @param appKey       the app key the provisioning call must name
     * @param sharedSecret the shared secret it must bring
     * @param dataDir      folder of alert_types.json and alerts.json
     */
    private AlertsApiServer(String appKey, String sharedSecret, Path dataDir) throws IOException {
        this.appKey = appKey;
        this.sharedSecret = sharedSecret;
        alertTypes = read(dataDir.resolve("alert_types.json")).getAsJsonArray();
        alerts = read(dataDir.resolve("alerts.json")).getAsJsonArray();
    }

    /**
     * Starts the server (or replaces the running one, with no subscribers) with its data directory and the app
     * key and shared secret that provisioning asks for.
     */
    public static AlertsApiServer start(File dataDir, String appKey, String sharedSecret) throws IOException {
        AlertsApiServer server = new AlertsApiServer(appKey, sharedSecret, dataDir.toPath());
        LocalServers.register(server, HOSTS);
        return server;
    }

    /** Starts it from the settings stubs.alerts.data (default stubs/data/alerts), stubs.alerts.appKey and .sharedSecret. */
    public static AlertsApiServer start() throws IOException {
        return start(new File(System.getProperty("stubs.alerts.data", "stubs/data/alerts")),
                System.getProperty("stubs.alerts.appKey"), System.getProperty("stubs.alerts.sharedSecret"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        Response response = handle(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""),
                exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(),
                new String(body.toByteArray(), StandardCharsets.UTF_8));
        LocalServers.send(exchange, response.status, "application/json", response.body.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonElement read(Path file) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /**
     * Takes an access key out of service, as the API does with an expired key: requests under it get
     * error_code 800103, and its subscribers move to a new key by proving they held this one.
     */
    public synchronized void revokeAccessKey(String key) {
        revokedKeys.add(key);
    }

    /** Answers one request; path without host, query without '?'. */
    synchronized Response handle(String host, String method, String path, String query, String body) {
        try {
            if (host.startsWith("api.")) {
                return provision(method, path, body);
            }
            String[] parts = path.split("/", 4);
            if (parts.length < 4 || !"v2".equals(parts[1])) {
                return error(404, 404, "no such resource");
            }
            String key = parts[2];
            String endpoint = parts[3];
            String secret = accessKeys.get(key);
            if (secret == null || revokedKeys.contains(key)) {
                return error(401, INVALID_ACCESS_KEY, "invalid access key");
            }
            Map<String, String> params = parseQuery(query);
            if (!signatureValid(secret, key, endpoint, params)) {
                return error(403, 403, "bad signature");
            }
            JsonObject json = body == null || body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            return route(key, method, endpoint, json);
        } catch (RuntimeException e) {
            return error(400, 400, "bad request: " + e.getMessage());
        }
    }

    private Response provision(String method, String path, String body) {
        String[] parts = path.split("/");
        if (!"POST".equals(method) || parts.length != 4 || !"sharedkey".equals(parts[3])) {
            return error(404, 404, "no such resource");
        }
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        if (!parts[2].equals(appKey) || !json.has("open_shared_key_secret")
                || !MessageDigest.isEqual(sharedSecret.getBytes(StandardCharsets.UTF_8),
                json.get("open_shared_key_secret").getAsString().getBytes(StandardCharsets.UTF_8))) {
            return error(403, 403, "unknown app key or shared secret");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        accessKeys.put(key, secret);
        JsonObject result = new JsonObject();
        result.addProperty("key", key);
        result.addProperty("secret", secret);
        return new Response(200, result);
    }

    /** The signature is HMAC-SHA1 with the key's secret over "GET\n/v2/<key>/<endpoint>\nts=<ts>", in base64. */
    private static boolean signatureValid(String secret, String key, String endpoint, Map<String, String> params) {
        String ts = params.get("ts");
        String sig = params.get("sig");
        if (ts == null || sig == null || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) > MAX_CLOCK_SKEW_SECONDS) {
            return false;
        }
        byte[] expected = hmac(secret, "GET\n/v2/" + key + "/" + endpoint + "\nts=" + ts);
        byte[] given;
        try {
            given = Base64.getDecoder().decode(sig.replace('-', '+').replace('_', '/'));
        } catch (IllegalArgumentException e) {
            return false;
        }
        return MessageDigest.isEqual(expected, given);
    }

    static byte[] hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return params;
    }

    private Response route(String key, String method, String endpoint, JsonObject body) {
        String[] p = endpoint.split("/");
        if (p.length == 0 || !"subscriber".equals(p[0])) {
            return error(404, 404, "no such resource");
        }
        if (p.length == 1) {
            return "POST".equals(method) ? register(key, body) : error(405, 405, "method not allowed");
        }
        Subscriber subscriber = subscribers.get(p[1]);
        if (subscriber == null) {
            return error(404, 404, "no such subscriber");
        }
        if (p.length == 2 && "PUT".equals(method) && body.has("old_access_key")) {
            return changeAccessKey(key, subscriber, body.get("old_access_key").getAsString());
        }
        if (!subscriber.accessKey.equals(key)) {
            return error(403, MISMATCH_ACCESS_KEY, "subscriber belongs to another access key");
        }
        String rest = endpoint.substring(endpoint.indexOf('/', "subscriber/".length()) + 1);
        if (p.length == 2) {
            return "PUT".equals(method) ? updateSubscriber(subscriber, body) : error(405, 405, "method not allowed");
        }
        if ("alert_types".equals(rest) && "GET".equals(method)) {
            JsonObject result = new JsonObject();
            result.add("alert_types", alertTypes.deepCopy());
            return new Response(200, result);
        }
        if ("notices".equals(rest) && "GET".equals(method)) {
            return notices(subscriber);
        }
        if ("locations".equals(rest)) {
            if ("GET".equals(method)) {
                return locations(subscriber.locations.values());
            }
            if ("POST".equals(method)) {
                List<Location> added = addLocations(subscriber, body.getAsJsonArray("locations"));
                return locations(added);
            }
        }
        if ("locations/subscriptions".equals(rest) && "PUT".equals(method)) {
            return updateSubscriptions(subscriber, body.getAsJsonArray("subscription_profiles"));
        }
        if (rest.startsWith("locations/subscriptions/") && "GET".equals(method)) {
            Location location = subscriber.locations.get(rest.substring("locations/subscriptions/".length()));
            return location == null ? error(404, 404, "no such location") : subscriptionProfile(location);
        }
        if (rest.startsWith("locations/") && p.length == 4) {
            Location location = subscriber.locations.get(p[3]);
            if (location == null) {
                return error(404, 404, "no such location");
            }
            if ("DELETE".equals(method)) {
                subscriber.locations.remove(location.id);
                return new Response(200, new JsonObject());
            }
            if ("PUT".equals(method)) {
                applyLocation(location, body);
                List<Location> one = new ArrayList<>();
                one.add(location);
                return locations(one);
            }
        }
        return error(404, 404, "no such resource");
    }

    private Response register(String key, JsonObject body) {
        Subscriber subscriber = new Subscriber();
        subscriber.accessKey = key;
        subscriber.deliveryToken = string(body, "delivery_token");
        subscriber.deliveryType = string(body, "delivery_type");
        subscriber.deviceId = string(body, "device_id");
        subscriber.languageCode = string(body, "language_code");
        if (body.has("locations")) {
            addLocations(subscriber, body.getAsJsonArray("locations"));
        }
        subscribers.put(subscriber.id, subscriber);
        return subscriberResponse(subscriber);
    }

    /** Moves the subscriber to the new key when it proves it held the old one. */
    private Response changeAccessKey(String newKey, Subscriber subscriber, String proof) {
        String oldSecret = accessKeys.get(subscriber.accessKey);
        byte[] given;
        try {
            given = Base64.getDecoder().decode(proof.replace('-', '+').replace('_', '/'));
        } catch (IllegalArgumentException e) {
            given = new byte[0];
        }
        if (oldSecret == null || !MessageDigest.isEqual(hmac(oldSecret, subscriber.accessKey), given)) {
            return error(403, MISMATCH_ACCESS_KEY, "old access key not proven");
        }
        revokedKeys.add(subscriber.accessKey);
        subscriber.accessKey = newKey;
        return subscriberResponse(subscriber);
    }

    private Response updateSubscriber(Subscriber subscriber, JsonObject body) {
        if (body.has("status")) {
            String status = body.get("status").getAsString();
            if (!"active".equals(status) && !"inactive".equals(status)) {
                return error(400, 400, "bad status");
            }
            subscriber.status = status;
        }
        if (body.has("delivery_token")) {
            subscriber.deliveryToken = string(body, "delivery_token");
            subscriber.deliveryType = string(body, "delivery_type");
        }
        if (body.has("language_code")) {
            subscriber.languageCode = string(body, "language_code");
        }
        return subscriberResponse(subscriber);
    }

    private List<Location> addLocations(Subscriber subscriber, JsonArray list) {
        List<Location> added = new ArrayList<>();
        for (JsonElement element : list) {
            Location location = new Location();
            applyLocation(location, element.getAsJsonObject());
            for (JsonElement type : alertTypes) {
                location.subscribed.put(type.getAsJsonObject().get("alert_type_id").getAsString(), true);
            }
            subscriber.locations.put(location.id, location);
            added.add(location);
        }
        return added;
    }

    private static void applyLocation(Location location, JsonObject data) {
        if (data.has("label")) {
            location.label = data.get("label").getAsString();
        }
        if (data.has("active")) {
            location.active = Boolean.parseBoolean(data.get("active").getAsString());
        }
        if (data.has("location_type")) {
            location.type = data.get("location_type").getAsString();
        }
        if (data.has("location_value")) {
            location.value = data.get("location_value").getAsString();
            point(location);
        }
    }

    /** The [longitude, latitude] of a location's GeoJSON point. */
    private static double[] point(Location location) {
        JsonArray coordinates = JsonParser.parseString(location.value).getAsJsonObject().getAsJsonArray("coordinates");
        return new double[]{coordinates.get(0).getAsDouble(), coordinates.get(1).getAsDouble()};
    }

    private Response updateSubscriptions(Subscriber subscriber, JsonArray profiles) {
        for (JsonElement element : profiles) {
            JsonObject profile = element.getAsJsonObject();
            Location location = subscriber.locations.get(profile.get("location_id").getAsString());
            if (location == null) {
                return error(404, 404, "no such location");
            }
            for (JsonElement sub : profile.getAsJsonArray("subscriptions")) {
                String typeId = sub.getAsJsonObject().get("alert_type_id").getAsString();
                if (location.subscribed.containsKey(typeId)) {
                    location.subscribed.put(typeId, Boolean.parseBoolean(sub.getAsJsonObject().get("is_subscribed").getAsString()));
                }
            }
        }
        return new Response(200, new JsonObject());
    }

    private Response subscriptionProfile(Location location) {
        JsonArray subscriptions = new JsonArray();
        for (JsonElement type : alertTypes) {
            JsonObject entry = type.getAsJsonObject().deepCopy();
            Boolean on = location.subscribed.get(entry.get("alert_type_id").getAsString());
            entry.addProperty("is_subscribed", on != null && on);
            subscriptions.add(entry);
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("location_id", location.id);
        profile.add("subscriptions", subscriptions);
        JsonObject result = new JsonObject();
        result.add("subscription_profile", profile);
        return new Response(200, result);
    }

    /**
     * One notice per alert of the data file that is in force and whose area holds an active
     * location of an active subscriber subscribed to the alert's type; the notice names those
     * locations by label.
     */
    private Response notices(Subscriber subscriber) {
        JsonArray notices = new JsonArray();
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (JsonElement element : alerts) {
            JsonObject alert = element.getAsJsonObject();
            long issued = now - alert.get("issued_minutes_ago").getAsLong() * 60000L;
            long expires = issued + alert.get("lasts_minutes").getAsLong() * 60000L;
            String typeId = typeIdForCode(alert.get("code").getAsString());
            JsonArray labels = new JsonArray();
            if ("active".equals(subscriber.status) && expires > now) {
                for (Location location : subscriber.locations.values()) {
                    Boolean on = location.subscribed.get(typeId);
                    if (location.active && on != null && on && inside(point(location), alert.getAsJsonArray("area"))) {
                        labels.add(location.label);
                    }
                }
            }
            if (labels.size() == 0) {
                continue;
            }
            JsonObject templateValues = new JsonObject();
            templateValues.addProperty("bti", alert.get("bti").getAsDouble());
            templateValues.addProperty("notice_text", alert.get("notice_text").getAsString());
            JsonObject noticeAlert = new JsonObject();
            noticeAlert.addProperty("code", alert.get("code").getAsString());
            noticeAlert.addProperty("type", alert.get("type").getAsString());
            noticeAlert.addProperty("issue_time", format.format(new Date(issued)));
            noticeAlert.addProperty("expire_time", format.format(new Date(expires)));
            noticeAlert.add("locations", labels);
            noticeAlert.add("template_values", templateValues);
            JsonObject notice = new JsonObject();
            notice.addProperty("id", alert.get("id").getAsString() + "-" + subscriber.id);
            notice.addProperty("content", alert.get("type").getAsString() + " for " + String.join(", ", new Gson().fromJson(labels, String[].class)));
            notice.add("alert", noticeAlert);
            notices.add(notice);
        }
        JsonObject result = new JsonObject();
        result.add("notices", notices);
        return new Response(200, result);
    }

    private String typeIdForCode(String code) {
        for (JsonElement type : alertTypes) {
            if (code.equals(type.getAsJsonObject().get("alert_type_xid").getAsString())) {
                return type.getAsJsonObject().get("alert_type_id").getAsString();
            }
        }
        return null;
    }

    /** Whether the [lon, lat] point lies in the polygon of [lon, lat] corners (ray casting). */
    static boolean inside(double[] point, JsonArray polygon) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double xi = polygon.get(i).getAsJsonArray().get(0).getAsDouble(), yi = polygon.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = polygon.get(j).getAsJsonArray().get(0).getAsDouble(), yj = polygon.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > point[1]) != (yj > point[1]) && point[0] < (xj - xi) * (point[1] - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private static Response locations(Iterable<Location> list) {
        JsonArray array = new JsonArray();
        for (Location location : list) {
            JsonObject entry = new JsonObject();
            entry.addProperty("location_id", location.id);
            entry.addProperty("label", location.label);
            entry.addProperty("active", location.active);
            entry.addProperty("location_type", location.type);
            entry.addProperty("location_value", location.value);
            array.add(entry);
        }
        JsonObject result = new JsonObject();
        result.add("locations", array);
        return new Response(200, result);
    }

    private static Response subscriberResponse(Subscriber subscriber) {
        JsonObject json = new JsonObject();
        json.addProperty("subscriber_id", subscriber.id);
        json.addProperty("status", subscriber.status);
        json.add("locations", JsonParser.parseString(locations(subscriber.locations.values()).body).getAsJsonObject().get("locations"));
        JsonObject result = new JsonObject();
        result.add("subscriber", json);
        return new Response(200, result);
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static Response error(int status, long code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error_code", code);
        result.addProperty("message", message);
        return new Response(status, result);
    }
}
