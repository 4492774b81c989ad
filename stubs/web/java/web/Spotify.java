/*
 * Stand-in for the Spotify accounts and Web API hosts the FM screen calls:
 * accounts.spotify.com POST /api/token (client-credentials form, Basic auth with the app's client
 * id and secret, here the same placeholders the app holds) gives a bearer token;
 * api.spotify.com GET /v1/search?q=...&type=track with that token answers the tracks of
 * stubs/web/spotify/tracks.json whose name holds the query ({tracks: {items: [{name, uri, artists: [{name}]}]}}).
 * Wrong credentials or form: 400/401; a search without a token this stand-in gave: 401.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Spotify implements HttpHandler {
    private static final String CLIENT = "YOUR_CLIENT_KEY:YOUR_API_KEY";
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebStandIn.form(exchange);
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String path = exchange.getRequestURI().getPath();
        try {
            if (host.equals("accounts.spotify.com") && path.equals("/api/token") && "POST".equals(exchange.getRequestMethod())) {
                if (!auth.equals("Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes(StandardCharsets.UTF_8)))) {
                    json(exchange, 401, new JSONObject().put("error", "invalid_client"));
                } else if (!"client_credentials".equals(form.get("grant_type"))) {
                    json(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    // Tokens stay valid for the whole run in this stub, unlike Spotify, where they
                    // expire after the expires_in of 3600 seconds.
                    tokens.add(token);
                    json(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
                }
            } else if (host.equals("api.spotify.com") && path.equals("/v1/search")) {
                if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    json(exchange, 401, new JSONObject().put("error", new JSONObject().put("status", 401).put("message", "Invalid access token")));
                    return;
                }
                String query = form.getOrDefault("q", "").toLowerCase().trim();
                JSONArray tracks = new JSONArray(new String(Files.readAllBytes(Paths.get(WebStandIn.DIR, "spotify", "tracks.json")), StandardCharsets.UTF_8));
                JSONArray items = new JSONArray();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Only track names are matched here, type is ignored and an empty q gives no
                    // items, unlike Spotify, which also matches artists and albums and answers 400
                    // without q.
                    if (!query.isEmpty() && track.getString("name").toLowerCase().contains(query)) {
                        items.put(new JSONObject().put("name", track.getString("name")).put("uri", track.getString("uri"))
                                .put("artists", new JSONArray().put(new JSONObject().put("name", track.getString("artist")))));
                    }
                }
                // All matches come back at once here, unlike Spotify, which pages them, 20 by
                // default.
                json(exchange, 200, new JSONObject().put("tracks", new JSONObject().put("items", items).put("total", items.length())));
            } else {
                json(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            WebStandIn.reply(exchange, 500, "server error");
        }
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        WebStandIn.reply(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
