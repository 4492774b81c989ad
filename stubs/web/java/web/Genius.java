/*
 * Stand-in for the Genius API's search (https://api.genius.com/search?q=..., bearer token): the
 * songs of stubs/web/genius/songs.json whose title or artist the query names, as search hits
 * ({meta, response: {hits: [{type, result: {id, title, url, lyrics_state, primary_artist}}]}}).
 * A request without the app's token gets 401.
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
import java.util.Map;

public class Genius implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebStandIn.form(exchange);
        if (!("Bearer YOUR_GENIUS_ACCESS_TOKEN").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            WebStandIn.reply(exchange, 401, "application/json", "{\"meta\":{\"status\":401}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!exchange.getRequestURI().getPath().equals("/search")) {
            WebStandIn.reply(exchange, 404, "application/json", "{\"meta\":{\"status\":404}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String query = form.getOrDefault("q", "").toLowerCase();
        try {
            JSONArray songs = new JSONArray(new String(Files.readAllBytes(Paths.get(WebStandIn.DIR, "genius", "songs.json")), StandardCharsets.UTF_8));
            JSONArray hits = new JSONArray();
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                String title = song.getString("title").toLowerCase();
                String artist = song.getString("artist").toLowerCase();
                // A hit needs the lowercased query to contain a song's whole title or artist, so a
                // query of title plus artist finds the song but part of a title finds nothing, and
                // hits come in file order; Genius's own search also matches partial queries and
                // ranks its hits.
                if (!query.isBlank() && (query.contains(title) || query.contains(artist))) {
                    // Each hit carries only these few fields, while Genius's own hits hold many
                    // more, such as highlights and the artist's id and URL.
                    JSONObject result = new JSONObject().put("id", song.getInt("id")).put("title", song.getString("title"))
                            .put("url", song.getString("url")).put("lyrics_state", song.getString("lyrics_state"))
                            .put("primary_artist", new JSONObject().put("name", song.getString("artist")));
                    hits.put(new JSONObject().put("type", "song").put("result", result));
                }
            }
            JSONObject body = new JSONObject().put("meta", new JSONObject().put("status", 200))
                    .put("response", new JSONObject().put("hits", hits));
            WebStandIn.reply(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            WebStandIn.reply(exchange, 500, "application/json", "{\"meta\":{\"status\":500}}".getBytes(StandardCharsets.UTF_8));
        }
    }
}
