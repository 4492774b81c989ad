/*
 * Stand-in for the podcast directory (primary, backup and backup2 .podcast.example): /podcast/login.php
 * signs a device in with its product id and MAC (POST prodid=&MAC=, checked against
 * stubs/web/podcast/site.properties) and answers OK with a session cookie, or NG;
 * /podcast/api_json.php (POST op=podcasts&id=&date=, with that cookie) answers the podcast's plain
 * file stubs/web/podcast/<id>.json (title, thumbnail, publisher, language, country, description,
 * episodes), with only the episodes published before date when a date is given, or "NG^" when the
 * session is unknown or older than session_seconds (a session holds on all three hosts; a restart of
 * the stand-in drops them); /podcast/art/<file> serves the covers.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class PodcastSite implements HttpHandler {
    private static final Path DIR = Paths.get(WebStandIn.DIR, "podcast");
    private final Properties site = new Properties();
    /** Sessions handed out, with the time (ms) they began: one directory behind its three hosts, so a session holds on each. */
    private static final Map<String, Long> sessions = new ConcurrentHashMap<>();

    public PodcastSite() throws IOException {
        sessions.clear(); // the stand-in (re)started: no device is signed in
        try (InputStream in = new FileInputStream(DIR.resolve("site.properties").toFile())) {
            site.load(in);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebStandIn.form(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/podcast/art/")) {
            Path image = DIR.resolve(path.substring("/podcast/".length())).normalize();
            boolean found = image.startsWith(DIR.resolve("art")) && Files.isRegularFile(image);
            WebStandIn.reply(exchange, found ? 200 : 404, "image/png", found ? Files.readAllBytes(image) : new byte[0]);
        } else if (path.equals("/podcast/login.php")) {
            if (site.getProperty("prodid").equals(form.get("prodid")) && site.getProperty("MAC").equals(form.get("MAC"))) {
                String session = Long.toHexString(System.nanoTime());
                sessions.put(session, System.currentTimeMillis());
                exchange.getResponseHeaders().set("Set-Cookie", "session=" + session + "; path=/podcast");
                WebStandIn.reply(exchange, 200, "OK");
            } else {
                WebStandIn.reply(exchange, 200, "NG");
            }
        } else if (path.equals("/podcast/api_json.php")) {
            if (!signedIn(exchange.getRequestHeaders().getFirst("Cookie"))) {
                WebStandIn.reply(exchange, 200, "NG^session expired");
            } else if ("podcasts".equals(form.get("op"))) {
                WebStandIn.reply(exchange, 200, "application/json", podcast(form.getOrDefault("id", ""), form.getOrDefault("date", ""))
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                WebStandIn.reply(exchange, 200, "NG");
            }
        } else {
            WebStandIn.reply(exchange, 404, "no such page");
        }
    }

    /** A live session named by the cookie "session=..." (with or without its attributes). */
    private boolean signedIn(String cookie) {
        if (cookie == null || !cookie.startsWith("session=")) {
            return false;
        }
        Long since = sessions.get(cookie.substring(8).split(";")[0]);
        long lifetime = Long.parseLong(site.getProperty("session_seconds", "600")) * 1000;
        return since != null && System.currentTimeMillis() - since < lifetime;
    }

    /** The podcast's file, its episodes only those published before date (ms) when one is given. */
    private String podcast(String id, String date) throws IOException {
        Path file = DIR.resolve(id + ".json").normalize();
        try {
            if (!file.getParent().equals(DIR) || !Files.isRegularFile(file)) {
                return new JSONObject().put("error", "no such podcast").put("id", id).toString();
            }
            JSONObject podcast = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            if (!date.isEmpty()) {
                JSONArray older = new JSONArray();
                JSONArray episodes = podcast.getJSONArray("episodes");
                for (int i = 0; i < episodes.length(); i++) {
                    if (Long.parseLong(episodes.getJSONObject(i).getString("pub_date_ms")) < Long.parseLong(date)) {
                        older.put(episodes.getJSONObject(i));
                    }
                }
                podcast.put("episodes", older);
            }
            return podcast.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
