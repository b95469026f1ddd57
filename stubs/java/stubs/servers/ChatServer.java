package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the publisher's content server stand-in (not part of the product): the live chat of a video-chat section
 * (a category of publications.json with a {@code video_chat} object naming these two addresses).
 * {@code chat/page?id={installation id}&pubId=&categoryId=} is the section's chat page: the messages posted to it,
 * oldest first, reloading itself every few seconds as a live page does. {@code chat/messages/{pubId}/{categoryId}/{id}}
 * takes a POSTed message {@code {"user","message"}} whose Authorization is "Bearer " and the SHA-1 (hex) of the video
 * API secret that the app is built with; a message without its user or text, or from a viewer without an
 * installation id, is refused. The messages are kept while the server runs.
 */
public final class ChatServer
{
    /** The video API secret that the app is built with. */
    static final String SECRET = "YOUR_VIDEO_API_SECRET";
    /** The messages posted, by "pubId/categoryId", oldest first, each {user, text}. */
    public static final Map<String, List<String[]>> MESSAGES = new ConcurrentHashMap<>();

    private ChatServer()
    {
    }

    static void handle(HttpExchange exchange, JSONArray publications, String[] path, String query)
            throws IOException, JSONException
    {
        if (path.length == 2 && path[1].equals("page") && exchange.getRequestMethod().equals("GET"))
        {
            Map<String, String> params = ContentServer.form(query == null ? "" : query);
            String refused = refused(publications, params.get("pubId"), params.get("categoryId"), params.get("id"));
            if (refused != null)
            {
                LocalServers.send(exchange, 400, "text/plain; charset=utf-8", refused.getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder page = new StringBuilder("<html><head><meta http-equiv='refresh' content='5'>"
                    + "<title>Live chat</title></head><body><div id='messages'>");
            for (String[] message : messages(params.get("pubId") + "/" + params.get("categoryId")))
            {
                page.append("<p class='message'><b>").append(ContentServer.xml(message[0])).append("</b>: ")
                        .append(ContentServer.xml(message[1])).append("</p>");
            }
            ContentServer.send(exchange, "text/html", page.append("</div></body></html>").toString());
        }
        else if (path.length == 5 && path[1].equals("messages") && exchange.getRequestMethod().equals("POST"))
        {
            JSONObject message;
            try
            {
                message = new JSONObject(ContentServer.body(exchange));
            }
            catch (JSONException e)
            {
                message = new JSONObject();
            }
            String refused = refused(publications, path[2], path[3], path[4]);
            int status = refused == null ? 200 : 400;
            if (refused == null && !("Bearer " + sha1(SECRET)).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                refused = "Not authorised.";
                status = 401;
            }
            else if (refused == null && message.optString("user").trim().isEmpty())
            {
                refused = "A message needs its user.";
            }
            else if (refused == null && message.optString("message").trim().isEmpty())
            {
                refused = "A message needs its text.";
            }
            else if (refused == null)
            {
                messages(path[2] + "/" + path[3]).add(new String[]{message.getString("user"), message.getString("message")});
            }
            status = refused == null ? 200 : status;
            LocalServers.send(exchange, status, "application/json; charset=utf-8", new JSONObject()
                    .put("success", refused == null).put("message", refused == null ? "Message sent." : refused)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        else
        {
            LocalServers.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Why the chat of this section refuses this viewer, or null: the section must have a chat, the viewer an id. */
    private static String refused(JSONArray publications, String pubId, String categoryId, String id) throws JSONException
    {
        JSONObject publication = ContentServer.find(publications, "id", String.valueOf(pubId));
        JSONObject category = publication == null ? null
                : ContentServer.find(publication.getJSONArray("categories"), "id", String.valueOf(categoryId));
        if (category == null || !category.has("video_chat"))
        {
            return "No chat in this section.";
        }
        return id == null || id.isEmpty() || id.equals("null") ? "No installation id." : null;
    }

    private static List<String[]> messages(String section)
    {
        return MESSAGES.computeIfAbsent(section, key -> Collections.synchronizedList(new ArrayList<>()));
    }

    static String sha1(String text)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
