/*
 * Replacement, written for this project, for the YouTube Data API's playlistItems list, which
 * cannot be reached from here. It runs on this machine (loopback) and serves the playlists a run
 * gives it, page by page (pageToken, maxResults), in the API's JSON form. Point the app's
 * "youtube_root_url" setting at getRootUrl().
 */
package youtube;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistServer {
    /** One video of a playlist: title, description, thumbnail address and video id. */
    public static class Video {
        final String title, description, thumbnail, videoId;

        public Video(String title, String description, String thumbnail, String videoId) {
            this.title = title;
            this.description = description;
            this.thumbnail = thumbnail;
            this.videoId = videoId;
        }
    }

    private final HttpServer server;

    public PlaylistServer(final Map<String, List<Video>> playlists) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/youtube/v3/playlistItems", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            List<Video> videos = playlists.get(query.get("playlistId"));
            int status = 200;
            String body;
            try {
                if (videos == null) {
                    status = 404;
                    body = new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "playlistNotFound")).toString();
                } else {
                    // The page token is the decimal index of the page's first item, and part and
                    // key are not required; the real API gives opaque tokens and needs part.
                    int start = query.containsKey("pageToken") && !query.get("pageToken").isEmpty() ? Integer.parseInt(query.get("pageToken")) : 0;
                    // Unlike the real API, this does not hold maxResults to its range of 0 to 50.
                    int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5;
                    JSONArray items = new JSONArray();
                    for (int i = start; i < Math.min(videos.size(), start + max); i++) {
                        Video v = videos.get(i);
                        items.put(new JSONObject().put("id", query.get("playlistId") + "-" + i).put("snippet", new JSONObject()
                                .put("title", v.title).put("description", v.description)
                                .put("thumbnails", new JSONObject().put("default", new JSONObject().put("url", v.thumbnail)))
                                .put("resourceId", new JSONObject().put("videoId", v.videoId))));
                    }
                    JSONObject page = new JSONObject().put("items", items);
                    if (start + max < videos.size()) page.put("nextPageToken", String.valueOf(start + max));
                    body = page.toString();
                }
            } catch (JSONException | NumberFormatException e) {
                status = 400;
                body = "{}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
