/*
 * Stand-in for the cloud music service (https://<AirableUrl from the radio's /init>): the device
 * sign-in /authentication (signature md5(device + locale + salt + secret)) that hands out a token,
 * and the service's pages, asked for with the header Basic base64(token:md5(token + secret + time)).
 * Pages are the plain files stubs/web/cloud/<path>.json (id, title, entries; a sign-in page has
 * fields, buttons and accounts), served in slices of "limit" entries with a next-page link.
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
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Each request is routed by its path: files under art/ are sent as images, "authentication" checks
 * the signature and issues a token, and every other path needs a valid Authorization header before
 * a page is built. The tokens and the set of passed sign-in pages live only in this instance and
 * are kept across requests.
 */
public class CloudSite implements HttpHandler {
    /**
     * Root of the data files; read and the art branch both refuse any normalized path that ends up
     * outside it.
     */
    private static final Path DIR = Paths.get(WebStandIn.DIR, "cloud");
    private final Properties site = new Properties();
    /** Tokens handed out, with the time they were given. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Services signed in to with a user name and password (by their sign-in page). */
    private final Set<String> signedIn = new HashSet<>();

    /**
     * Loads site.properties, whose "secret" is used both for the sign-in signature and for the
     * per-request hash; a missing file fails construction with the IOException.
     */
    public CloudSite() throws IOException {
        try (InputStream in = new FileInputStream(DIR.resolve("site.properties").toFile())) {
            site.load(in);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // JSONException from building a reply is wrapped because handle may only throw
            // IOException.
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = WebStandIn.form(exchange);
        String path = exchange.getRequestURI().getPath().substring(1);
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + "/";
        String secret = site.getProperty("secret");
        JSONObject reply;
        if (path.startsWith("art/")) {
            Path image = DIR.resolve(path).normalize();
            // A path such as "art/../site.properties" normalizes outside DIR/art and gets a 404
            // with an empty body.
            boolean found = image.startsWith(DIR.resolve("art")) && Files.isRegularFile(image);
            WebStandIn.reply(exchange, found ? 200 : 404, "image/png", found ? Files.readAllBytes(image) : new byte[0]);
            return;
        }
        if (path.equals("authentication")) {
            String expected = md5(form.get("device") + form.get("locale") + form.get("salt") + secret);
            if (!expected.equals(form.get("signature"))) {
                WebStandIn.reply(exchange, 403, "application/json", "{\"error\":\"bad signature\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The client must later hash the token with this exact seconds string, which is stored
            // per token and never refreshed.
            String token = "t" + Long.toHexString(System.nanoTime());
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            tokens.put(token, time);
            reply = new JSONObject().put("token", token).put("time", time);
        } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), secret)) {
            reply = new JSONObject().put("id", "[\"cloud\", \"error\", \"unauthorized\"]").put("title", "Not signed in")
                    .put("message", "The device is not signed in.");
        } else {
            reply = page(path, form, base);
        }
        WebStandIn.reply(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(String header, String secret) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        // Splitting at the first colon only gives [token, hash]; a header with no colon gives one
        // part, and the length check then makes it fail.
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        String time = tokens.get(pair[0]);
        return time != null && pair.length == 2 && md5(pair[0] + secret + time).equals(pair[1]);
    }

    /** The page of the data file for path: its sign-in page first when it needs one, a slice of its entries, a link to the next. */
    private JSONObject page(String path, Map<String, String> form, String base) throws IOException, JSONException {
        String[] parts = path.split("/");
        // Paths of three or more parts whose second part is not "play" are only acknowledged:
        // "svc/event/abc/start" gives title "start", message "Done: event abc start" and action
        // "event.start".
        if (parts.length >= 3 && !parts[1].equals("play")) {
            // an event or action on a track (start, pause, rate/positive ...): acknowledged
            return new JSONObject().put("id", new JSONArray().put(parts[0]).put(parts[1]).put("success").toString())
                    .put("title", parts[parts.length - 1]).put("message", "Done: " + String.join(" ", parts).substring(parts[0].length() + 1))
                    .put("action", parts[1] + "." + parts[parts.length - 1]).put("perform", new JSONArray());
        }
        // Only "<service>/play/<id>" reaches here with exactly three parts.
        if (parts.length == 3) {
            return track(parts[0], parts[2], base);
        }
        JSONObject data = read(path);
        if (data == null) {
            return new JSONObject().put("id", "[\"cloud\", \"message\", \"error\"]").put("title", "Not found").put("message", "No such page.");
        }
        if (data.has("accounts")) {
            // a sign-in page: the fields sent with it are checked against its accounts
            String password = data.getJSONObject("accounts").optString(form.getOrDefault("username", ""), null);
            if (password != null && password.equals(form.get("password"))) {
                // The sign-in page's path is recorded, and the page it names as "next" is served
                // at once with the same form.
                signedIn.add(path);
                return page(data.getString("next"), form, base);
            }
            if (form.containsKey("username")) {
                // The loaded id array has its third element replaced by "error"; the array is
                // freshly read from the file, so the file is not changed.
                return new JSONObject().put("id", data.getJSONArray("id").put(2, "error").toString()).put("title", data.getString("title"))
                        .put("message", data.getString("wrong")).put("buttons", new JSONArray().put(new JSONObject()
                                .put("id", "[\"" + parts[0] + "\", \"button\", \"back\"]").put("title", "Try again").put("url", base + path)));
            }
        } else if (data.has("signin") && !signedIn.contains(data.getString("signin"))) {
            return page(data.getString("signin"), form, base);
        }
        // The id goes out as the text of its JSON array, not as an array.
        JSONObject reply = new JSONObject().put("id", data.getJSONArray("id").toString()).put("title", data.getString("title")).put("url", base + path);
        for (String key : new String[] {"description", "fields", "buttons"}) {
            if (data.has(key)) {
                reply.put(key, data.get(key));
            }
        }
        JSONArray entries = data.optJSONArray("entries");
        if (entries != null) {
            int limit = data.optInt("limit", 20);
            int number = Integer.parseInt(form.getOrDefault("page", "1"));
            JSONArray slice = new JSONArray();
            // Page N covers indices (N-1)*limit up to N*limit, clipped to the list: with limit 20
            // and 45 entries, page 3 is 40..44, and any later page is empty.
            for (int i = (number - 1) * limit; i < Math.min(entries.length(), number * limit); i++) {
                slice.put(entries.get(i));
            }
            JSONObject content = new JSONObject().put("entries", slice)
                    .put("collection", new JSONObject().put("size", entries.length()).put("limit", limit));
            // A next link appears only while entries remain past this page: with 45 entries, page
            // 2 (40 < 45) gets one and page 3 (60) does not.
            if (number * limit < entries.length()) {
                content.put("pagination", new JSONObject().put("next", base + path + "?page=" + (number + 1)));
            }
            // When there is more than one page, a template URL with PAGE to replace is added,
            // inside the pagination object if one exists, or in a new one.
            if (limit < entries.length()) {
                JSONObject pages = new JSONObject().put("url", base + path + "?page=PAGE").put("replace", "PAGE");
                content.put("pagination", content.optJSONObject("pagination") == null ? new JSONObject() : content.getJSONObject("pagination"));
                content.getJSONObject("pagination").put("pages", pages);
            }
            reply.put("content", content);
        }
        return reply;
    }

    /** /<service>/play/<id>: the track's entry (from the service's pages), the listing it is in, its events and rate actions. */
    private JSONObject track(String service, String id, String base) throws IOException, JSONException {
        // Every data file of the service is read until the first entry whose id has the track id
        // as its third element.
        try (var files = Files.walk(DIR.resolve(service))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                JSONArray entries = new JSONObject(Files.readString(file)).optJSONArray("entries");
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (entry.getJSONArray("id").getString(2).equals(id)) {
                        String url = base + service + "/";
                        // Turns, say, the file svc/rock/top.json into "svc/rock/top", with
                        // backslashes changed to slashes so it works as a URL path.
                        String listing = DIR.relativize(file).toString().replace('\\', '/').replaceFirst("\\.json$", "");
                        entry.put("id", entry.getJSONArray("id").toString()).put("url", url + "play/" + id)
                                .put("parent", base + listing).put("actions", new JSONArray()); // parent: the listing the track is in
                        for (String rate : new String[] {"positive", "neutral", "negative"}) {
                            // Three rate actions are offered, with only neutral marked active;
                            // their URLs have four parts and so get the acknowledgment branch of
                            // page.
                            entry.getJSONArray("actions").put(new JSONObject().put("title", "amazon://action.rate." + rate)
                                    .put("url", url + "rate/" + id + "/" + rate).put("active", rate.equals("neutral")));
                        }
                        // The start and pause event URLs, like the rate URLs, are answered only by
                        // that acknowledgment.
                        return new JSONObject().put("content", entry).put("events", new JSONObject()
                                .put("start", url + "event/" + id + "/start").put("pause", url + "event/" + id + "/pause"));
                    }
                }
            }
        }
        return new JSONObject().put("id", "[\"" + service + "\", \"message\", \"error\"]").put("title", "Not found").put("message", "No such track.");
    }

    private static JSONObject read(String path) throws IOException, JSONException {
        // A path that normalizes outside DIR, or that names no regular file, gives null, which
        // page shows as "Not found".
        Path file = DIR.resolve(path + ".json").normalize();
        return file.startsWith(DIR) && Files.isRegularFile(file) ? new JSONObject(Files.readString(file)) : null;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The signum 1 keeps the digest positive, and %032x pads leading zeros, so the result
            // is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
