package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Stand-in for the publisher's content server (not part of the product), answering
 * {@code https://content.publisher.example/api/} from the data files in stubs/data/content (see the README there):
 * {@code publication/{pubId}} (the publication's config and its categories, with every field the app requires,
 * and a Last-Modified header in epoch seconds of the data), {@code publist/{groupId}} (the publications of a
 * group), {@code category/{id}} and {@code category?parent_id={id}} (the items of a category, or of a gallery's
 * parent, newest first, with dates computed from the items' ages) and {@code story/{assetId}} (one item as an
 * RSS document, as a single-story push names it), {@code rss/{id}} (a list category's RSS feed, the category's
 * {@code uri} unless the data give one), {@code search/{word}/{word}…} (the stories holding every word, as RSS)
 * and {@code pages/…} (a plain web page titled by its path); the alert, weather and CCPA feeds are answered by
 * {@link AlertFeeds}, and {@code login} (the publisher's own login: a form POST checked against users.json,
 * answered with the user's products), and {@code media/{name}} (the streams and ad tags of the audio and video
 * items: a generated tone for a .wav name, a VAST document for a .xml name, the tone with a caption track for a .mkv
 * name; media/stations.json is the station
 * directory's data file), {@code account/{pubId}/create} and {@code account/{pubId}/receipt} (the in-app
 * subscription's account API: a new account, or a login, linked to a store receipt of the paper's subscription)
 * and {@code piano/token} (the web login's token exchange: a refresh token that the login page gave a user of
 * users.json, answered with a new access token and the user's products). The Remote Config source in the same
 * folder points the app at it.
 */
public final class ContentServer implements HttpHandler
{
    public static final String HOST = "content.publisher.example";
    /** Category fields that the app requires, with the value sent when the data leave them out. */
    private static final String[][] CATEGORY_DEFAULTS = {{"orderflag", "0"}, {"parent_id", "0"}, {"my_mf", "0"},
            {"use_feature_story", "0"}, {"prod_code", "null"}, {"ipad_label", ""}, {"banner_ad_code", ""},
            {"banner_ad_width", "320"}, {"banner_ad_height", "50"}, {"atype", "list"}, {"parser_type", "json"},
            {"uri", ""}, {"device", "both"}, {"ipad_catorder", "0"}, {"ipadtemplate", "0"},
            {"inline_ad_frequency", "0"}, {"icon_uri", ""}};
    /** Where a list category left without a feed finds its RSS (read when the config turns in-app parsing on). */
    private static final String RSS_FEED = "https://" + HOST + "/api/rss/";

    private final File dataDir;

    private ContentServer(File dataDir)
    {
        this.dataDir = dataDir;
    }

    /** Starts the server (or replaces the running one) with this data directory. */
    public static void start(File dataDir) throws IOException
    {
        LocalServers.register(new ContentServer(dataDir), HOST);
    }

    /** Starts it from the setting stubs.content.data (default stubs/data/content). */
    public static void start() throws IOException
    {
        start(new File(System.getProperty("stubs.content.data", "stubs/data/content")));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api/", "").split("/");
        String query = exchange.getRequestURI().getQuery();
        try
        {
            File file = new File(dataDir, "publications.json");
            JSONArray publications = read(file).getJSONArray("publications");
            String id = path.length > 1 ? path[1] : "";
            if (path[0].equals("publication") && find(publications, "id", id) != null)
            {
                exchange.getResponseHeaders().set("Last-Modified", String.valueOf(file.lastModified() / 1000));
                send(exchange, "application/json", publication(find(publications, "id", id)));
            }
            else if (path[0].equals("publist"))
            {
                send(exchange, "application/json", publist(publications, id));
            }
            else if (path[0].equals("category") && (path.length > 1 || query != null && query.startsWith("parent_id=")))
            {
                String categoryId = path.length > 1 ? id : query.replaceFirst("parent_id=([^&]*).*", "$1");
                send(exchange, "application/json", new JSONObject().put("response",
                        new JSONObject().put("content", items(categoryId))).toString());
            }
            else if (path[0].equals("login") && exchange.getRequestMethod().equals("POST"))
            {
                send(exchange, "application/json", login(exchange));
            }
            else if (path[0].equals("media") && id.equals("stations.json"))
            {
                send(exchange, "application/json", new String(Files.readAllBytes(new File(dataDir, id).toPath()),
                        StandardCharsets.UTF_8));
            }
            else if (path[0].equals("media") && media(id) != null)
            {
                LocalServers.send(exchange, 200, id.endsWith(".xml") ? "application/xml"
                        : id.endsWith(".mkv") ? "video/x-matroska" : "audio/wav", media(id));
            }
            else if (path[0].equals("piano") && id.equals("token") && exchange.getRequestMethod().equals("POST"))
            {
                send(exchange, "application/json", token(body(exchange)));
            }
            else if (path[0].equals("auth0") && id.equals("authorize") && exchange.getRequestMethod().equals("POST"))
            {
                send(exchange, "application/json", auth0(exchange));
            }
            else if (path[0].equals("account") && path.length > 2 && find(publications, "id", id) != null)
            {
                send(exchange, "application/json", account(exchange, find(publications, "id", id), path[2]));
            }
            else if (path[0].equals("story") && story(id) != null)
            {
                send(exchange, "application/rss+xml", rss(story(id)));
            }
            else if (path[0].equals("rss") && path.length > 1)
            {
                send(exchange, "application/rss+xml", rss(categoryStories(id)));
            }
            else if (path[0].equals("search") && path.length > 1)
            {
                send(exchange, "application/rss+xml", rss(search(java.util.Arrays.copyOfRange(path, 1, path.length))));
            }
            else if (path[0].equals("pages") && path.length > 1)
            {
                send(exchange, "text/html", "<html><head><title>" + xml(path[path.length - 1]) + "</title></head><body><h1>"
                        + xml(String.join(" ", java.util.Arrays.copyOfRange(path, 1, path.length))) + "</h1></body></html>");
            }
            else if (path[0].equals("chat")) // a video-chat section's live chat
            {
                ChatServer.handle(exchange, publications, path, query);
            }
            else if (path[0].equals("alerts") || path[0].equals("breakingnews") || path[0].equals("livetv")
                    || path[0].equals("weather") || path[0].equals("ccpa") || path[0].equals("images") || path[0].equals("ticker"))
            {
                AlertFeeds.handle(exchange, dataDir, publications, path, query);
            }
            else
            {
                LocalServers.send(exchange, 404, "text/plain", new byte[0]);
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException("bad content data: " + e.getMessage(), e);
        }
    }

    static void send(HttpExchange exchange, String type, String body) throws IOException
    {
        LocalServers.send(exchange, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject read(File file) throws IOException, JSONException
    {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static JSONObject find(JSONArray list, String key, String value) throws JSONException
    {
        for (int i = 0; i < list.length(); i++)
        {
            if (list.getJSONObject(i).optString(key).equals(value))
            {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The publication's config and its categories, each with all required fields, in menu order. */
    private static String publication(JSONObject publication) throws JSONException
    {
        JSONArray categories = publication.getJSONArray("categories");
        JSONArray filled = new JSONArray();
        for (int i = 0; i < categories.length(); i++)
        {
            JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
            category.put("orderflag", String.valueOf(i + 1));
            if (!category.has("uri") && category.optString("atype", "list").equals("list"))
            {
                category.put("parser_type", "whiz_rss_stories").put("uri", RSS_FEED + category.getInt("id"));
            }
            if (!category.has("label"))
            {
                category.put("label", category.getString("name"));
            }
            for (String[] field : CATEGORY_DEFAULTS)
            {
                if (!category.has(field[0]))
                {
                    category.put(field[0], field[1]);
                }
            }
            filled.put(category);
        }
        JSONObject config = new JSONObject(publication.getJSONObject("config").toString());
        config.put("paper_name", publication.getString("name"));
        return new JSONObject().put("response", new JSONObject().put("config", config).put("categories", filled))
                .toString();
    }

    /** The publications of the group, with the fields the publication list names. */
    private static String publist(JSONArray publications, String groupId) throws JSONException
    {
        JSONArray list = new JSONArray();
        for (int i = 0; i < publications.length(); i++)
        {
            JSONObject publication = publications.getJSONObject(i);
            if (publication.optString("group").equals(groupId))
            {
                JSONObject entry = new JSONObject();
                for (String key : new String[]{"id", "name", "pub_city", "pub_state", "latitude", "longitude",
                        "splash_screen", "logo", "company_icon"})
                {
                    entry.put(key, publication.opt(key) == null ? "" : publication.get(key));
                }
                list.put(entry);
            }
        }
        return new JSONObject().put("response", new JSONObject().put("publications", list)).toString();
    }

    /** The items of a category in the content JSON form; an item's date is its age in minutes before now. */
    private JSONArray items(String categoryId) throws IOException, JSONException
    {
        JSONArray stories = read(new File(dataDir, "stories.json")).getJSONArray("stories");
        JSONArray content = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; i < stories.length(); i++)
        {
            JSONObject story = stories.getJSONObject(i);
            if (!story.optString("category_id").equals(categoryId) && !story.optString("parent_id").equals(categoryId))
            {
                continue;
            }
            JSONObject item = new JSONObject().put("id", i + 1).put("sub_category_id", 0).put("paid", 0)
                    .put("author", "").put("type", "story").put("subtype", "").put("description", "")
                    .put("comments_url", "").put("icon_uri", "").put("caption", "").put("dfxp", "")
                    .put("parent_id", 0).put("sticky", 0).put("priority", 0);
            for (Iterator<String> keys = story.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                item.put(key, story.get(key));
            }
            item.remove("age");
            item.put("category_id", story.getInt("category_id"));
            item.put("pub_date", format.format(pubDate(story)));
            item.put("uri", story.optString("uri", storyUrl(story)));
            item.put("share_url", storyUrl(story));
            content.put(item);
        }
        return content;
    }

    private JSONObject story(String assetId) throws IOException, JSONException
    {
        return find(read(new File(dataDir, "stories.json")).getJSONArray("stories"), "assetid", assetId);
    }

    static Date pubDate(JSONObject story)
    {
        return new Date(System.currentTimeMillis() - story.optLong("age") * 60000L);
    }

    static String storyUrl(JSONObject story) throws JSONException
    {
        return "https://" + HOST + "/stories/" + story.getString("assetid");
    }

    /** One item as an RSS document. */
    private static String rss(JSONObject story) throws JSONException
    {
        return rss(new JSONArray().put(story));
    }

    /** Items as an RSS document. */
    private static String rss(JSONArray stories) throws JSONException
    {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
        for (int i = 0; i < stories.length(); i++)
        {
            rss.append(rssItem(stories.getJSONObject(i)));
        }
        return rss.append("</channel></rss>").toString();
    }

    /** The stories of a category (its RSS feed), as the data hold them. */
    private JSONArray categoryStories(String categoryId) throws IOException, JSONException
    {
        JSONArray stories = read(new File(dataDir, "stories.json")).getJSONArray("stories");
        JSONArray found = new JSONArray();
        for (int i = 0; i < stories.length(); i++)
        {
            if (stories.getJSONObject(i).optString("category_id").equals(categoryId))
            {
                found.put(stories.getJSONObject(i));
            }
        }
        return found;
    }

    /** The stories whose title, description or text hold every word of the term (any case), newest first. */
    private JSONArray search(String[] words) throws IOException, JSONException
    {
        JSONArray stories = read(new File(dataDir, "stories.json")).getJSONArray("stories");
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (int i = 0; i < stories.length(); i++)
        {
            JSONObject story = stories.getJSONObject(i);
            String text = (story.optString("title") + " " + story.optString("description") + " "
                    + story.optString("content")).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words)
            {
                all &= text.contains(java.net.URLDecoder.decode(word, "UTF-8").toLowerCase(Locale.US));
            }
            if (all)
            {
                found.add(story);
            }
        }
        found.sort((a, b) -> Long.compare(a.optLong("age"), b.optLong("age")));
        return new JSONArray(found);
    }

    /** One item of an RSS document (title, link, guid, description, content, dates, author, paid, comments, picture). */
    static String rssItem(JSONObject story) throws JSONException
    {
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(pubDate(story));
        String picture = story.optString("icon_uri");
        return "<item><title>" + xml(story.getString("title")) + "</title><link>" + storyUrl(story) + "</link>"
                + (picture.isEmpty() ? "" : "<enclosure url=\"" + xml(picture) + "\" type=\"image/png\"/>")
                + "<guid>" + xml(story.getString("assetid")) + "</guid>"
                + "<description>" + xml(story.optString("description")) + "</description>"
                + "<content>" + xml(story.optString("content")) + "</content>"
                + "<pubDate>" + date + "</pubDate><createdDate>" + date + "</createdDate>"
                + "<author>" + xml(story.optString("author")) + "</author><paid>" + story.optInt("paid") + "</paid>"
                + "<comments>" + xml(story.optString("comments_url")) + "</comments></item>";
    }

    /**
     * The publisher's login: the form's username and password (and the same pair as Basic auth) must be a user of
     * users.json for the form's pubname; the answer lists the user's products, each expiring its expire_days after
     * now (epoch seconds), with result "1", or result "0" and no products.
     */
    private String login(HttpExchange exchange) throws IOException, JSONException
    {
        java.util.Map<String, String> form = form(body(exchange));
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString(
                (form.get("username") + ":" + form.get("password")).getBytes(StandardCharsets.UTF_8));
        JSONObject user = user("username", form.get("username"));
        JSONArray products = new JSONArray();
        boolean ok = user != null && user.getString("password").equals(form.get("password"))
                && user.getString("pubname").equals(form.get("pubname")) && "android".equals(form.get("device"))
                && basic.equals(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).trim());
        if (ok)
        {
            products = products(user);
        }
        return new JSONObject().put("result", ok ? "1" : "0").put("response", products).toString();
    }

    /** The token exchange of the web login: {"refresh_token"} of a user → result 1, tokens and products. */
    private String token(String body) throws IOException, JSONException
    {
        JSONObject user = user("refresh_token", new JSONObject(body).optString("refresh_token"));
        if (user == null)
        {
            return new JSONObject().put("result", 0).put("access_token", "").put("refresh_token", "")
                    .put("response", new JSONArray().put(new JSONObject())).toString();
        }
        return new JSONObject().put("result", 1).put("access_token", "at-" + user.getString("id") + "-" + System.nanoTime())
                .put("refresh_token", user.getString("refresh_token")).put("response", products(user)).toString();
    }

    /**
     * The Auth0 login's backend exchange: {"access_token","id_token","token_type"}, with "Authorization: Bearer {access
     * token}"; the access token must be the auth0_access_token of a user of users.json → result 1, the user (id, email,
     * name) and the user's products; else result 0 and no products.
     */
    private String auth0(HttpExchange exchange) throws IOException, JSONException
    {
        JSONObject request = new JSONObject(body(exchange));
        String token = request.optString("access_token");
        JSONObject user = user("auth0_access_token", token);
        boolean ok = user != null && request.optString("token_type").equals("Bearer") && !request.optString("id_token").isEmpty()
                && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
        JSONObject answer = new JSONObject().put("result", ok ? 1 : 0).put("response", ok ? products(user) : new JSONArray());
        return (ok ? answer.put("user", new JSONObject().put("id", user.getString("id"))
                .put("email", user.getString("username")).put("name", user.getString("name"))) : answer).toString();
    }

    /** Accounts made through the account API while the server runs: username → account (with its receipt). */
    private static final java.util.Map<String, JSONObject> accounts = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The account API of a paper with in-app subscriptions: the Authorization header must be the paper's auth_token
     * and the receipt a purchased (state 0) subscription of the paper's products; "create" makes an account of the
     * form's names, email and login (a username that is taken is refused), "receipt" links the receipt to an
     * existing account whose password matches.
     */
    private String account(HttpExchange exchange, JSONObject publication, String action) throws IOException, JSONException
    {
        JSONObject iap = publication.getJSONObject("config").getJSONObject("inapp_params");
        java.util.Map<String, String> form = form(body(exchange));
        String answer = null;
        JSONObject receipt = null;
        try
        {
            receipt = new JSONObject(String.valueOf(form.get("receipt")));
        }
        catch (JSONException e)
        {
            answer = "No store receipt was sent.";
        }
        String username = String.valueOf(form.get("username"));
        JSONObject known = accounts.containsKey(username) ? accounts.get(username) : user("username", username);
        if (!iap.getString("auth_token").equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            answer = "Not authorised.";
        }
        else if (receipt != null && (receipt.optInt("purchaseState", -1) != 0
                || !receipt.optString("productId").equals(iap.getString("android_product_id_1m"))
                && !receipt.optString("productId").equals(iap.getString("android_product_id_1y"))))
        {
            answer = "The receipt is not a subscription of this paper.";
        }
        else if (action.equals("create") && answer == null)
        {
            for (String field : new String[]{"firstname", "lastname", "email", "password"})
            {
                answer = answer == null && form.get(field) == null ? "Missing " + field + "." : answer;
            }
            answer = answer == null && known != null ? "The username is taken." : answer;
            if (answer == null)
            {
                accounts.put(username, new JSONObject().put("username", username).put("password", form.get("password"))
                        .put("email", form.get("email")).put("receipt", receipt));
            }
        }
        else if (action.equals("receipt") && answer == null)
        {
            answer = known == null || !known.getString("password").equals(form.get("password"))
                    ? "Incorrect username/password." : null;
            if (answer == null)
            {
                accounts.put(username, new JSONObject(known.toString()).put("receipt", receipt));
            }
        }
        else if (answer == null)
        {
            answer = "Unknown request.";
        }
        return new JSONObject().put("success", answer == null)
                .put("display", answer == null ? "Your subscription is linked to " + username + "." : answer).toString();
    }

    /** The user of users.json whose key holds the value; none for an empty value, which a user without the key would match. */
    private JSONObject user(String key, String value) throws IOException, JSONException
    {
        return value == null || value.isEmpty() ? null : find(read(new File(dataDir, "users.json")).getJSONArray("users"), key, value);
    }

    /** The user's products as the login APIs send them, with expire_date in epoch seconds. */
    private static JSONArray products(JSONObject user) throws JSONException
    {
        JSONArray products = new JSONArray();
        JSONArray owned = user.getJSONArray("products");
        for (int i = 0; i < owned.length(); i++)
        {
            JSONObject product = owned.getJSONObject(i);
            products.put(new JSONObject().put("id", String.valueOf(i + 1)).put("subs_user_id", user.getString("id"))
                    .put("product_code", product.getString("product_code"))
                    .put("expire_date", System.currentTimeMillis() / 1000 + product.getLong("expire_days") * 86400));
        }
        return products;
    }

    static String body(HttpExchange exchange) throws IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static java.util.Map<String, String> form(String body)
    {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        for (String pair : body.split("&"))
        {
            String[] kv = pair.split("=", 2);
            try
            {
                form.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    /**
     * A media file made on request: {@code name.wav} is a mono 8 kHz 16-bit WAV of 2 seconds with a 440 Hz tone,
     * {@code name.xml} a VAST 3.0 document whose one linear ad plays {@code name.wav} for 2 seconds, {@code name.mkv}
     * a Matroska file of that tone (16-bit PCM) with an English SubRip caption track showing the name for 2 seconds;
     * else null.
     */
    static byte[] media(String name)
    {
        if (name.endsWith(".mkv"))
        {
            byte[] wav = media(name.replaceFirst("\\.mkv$", ".wav"));
            byte[] pcm = java.util.Arrays.copyOfRange(wav, 44, wav.length);
            byte[] caption = name.replaceFirst("\\.mkv$", "").getBytes(StandardCharsets.UTF_8);
            byte[] header = ebml(0x1A45DFA3, ebml(0x4282, "matroska".getBytes(StandardCharsets.US_ASCII)));
            byte[] segment = ebml(0x18538067, ebml(0x1549A966, ebml(0x2AD7B1, 1000000), ebml(0x4489, Double.doubleToLongBits(2000))),
                            ebml(0x1654AE6B,
                                    ebml(0xAE, ebml(0xD7, 1), ebml(0x73C5, 1), ebml(0x83, 2),
                                            ebml(0x86, "A_PCM/INT/LIT".getBytes(StandardCharsets.US_ASCII)),
                                            ebml(0xE1, ebml(0xB5, Double.doubleToLongBits(8000)), ebml(0x9F, 1), ebml(0x6264, 16))),
                                    ebml(0xAE, ebml(0xD7, 2), ebml(0x73C5, 2), ebml(0x83, 0x11),
                                            ebml(0x86, "S_TEXT/UTF8".getBytes(StandardCharsets.US_ASCII)),
                                            ebml(0x22B59C, "eng".getBytes(StandardCharsets.US_ASCII)))),
                            ebml(0x1F43B675, ebml(0xE7, 0), ebml(0xA3, block(1, pcm)),
                                    ebml(0xA0, ebml(0xA1, block(2, caption)), ebml(0x9B, 2000))));
            return java.nio.ByteBuffer.allocate(header.length + segment.length).put(header).put(segment).array();
        }
        if (name.endsWith(".xml"))
        {
            String ad = "https://" + HOST + "/api/media/" + name.replaceFirst("\\.xml$", ".wav");
            return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"" + xml(name) + "\">"
                    + "<InLine><AdSystem>content.publisher.example</AdSystem><AdTitle>" + xml(name) + "</AdTitle>"
                    + "<Impression/><Creatives><Creative><Linear><Duration>00:00:02</Duration><MediaFiles>"
                    + "<MediaFile delivery=\"progressive\" type=\"audio/wav\" width=\"0\" height=\"0\">" + ad
                    + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (!name.endsWith(".wav"))
        {
            return null;
        }
        int rate = 8000;
        int samples = rate * 2;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
        {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.array();
    }

    /** An EBML element: its id, its size (as 8 bytes) and its children's bytes one after another. */
    private static byte[] ebml(int id, byte[]... children)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8)
        {
            if ((id >>> shift) != 0)
            {
                out.write(id >>> shift);
            }
        }
        long size = 0;
        for (byte[] child : children)
        {
            size += child.length;
        }
        out.write(1);
        for (int shift = 48; shift >= 0; shift -= 8)
        {
            out.write((int) (size >>> shift));
        }
        for (byte[] child : children)
        {
            out.write(child, 0, child.length);
        }
        return out.toByteArray();
    }

    /** An EBML element holding an unsigned integer (or a float's bits) in 8 bytes. */
    private static byte[] ebml(int id, long value)
    {
        return ebml(id, java.nio.ByteBuffer.allocate(8).putLong(value).array());
    }

    /** A Matroska block of the track at time 0 of its cluster, a key frame. */
    private static byte[] block(int track, byte[] frame)
    {
        return java.nio.ByteBuffer.allocate(4 + frame.length).put((byte) (0x80 | track)).putShort((short) 0)
                .put((byte) 0x80).put(frame).array();
    }

    static String xml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
