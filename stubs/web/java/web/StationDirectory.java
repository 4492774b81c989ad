/*
 * Stand-in for the station directory's servers (the "Global radio" hosts the app names: sign-in
 * and table sync, genre to countries, search, recommend, station logos). Its data are the plain
 * files in stubs/web/directory: directory.properties (product id, server time, cookie, TOP and
 * HIGHLIGHT ids), the GENRE/LOCATION/PROVINCE/CITY tables, stations.json and logo/<rad_id>.png.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Routes each request by path alone. Logo paths are answered before the other routes, with slashes
 * stripped from the file name. Every other route parses the form and answers from the directory
 * files, which are read again on each call, so edits to them apply at once. The constructor
 * empties the static settings and recommendation list and reloads the properties, so each new
 * handler resets what tests see. Table sync works only when the Cookie header equals the cookie
 * property that sign-in set. A JSONException from a data file becomes a 500 reply.
 */
public class StationDirectory implements HttpHandler {
    /** directory.properties, read at each start; tests may change a value (the product id) before the app signs in. */
    public static final Properties settings = new Properties();
    /** Every recommendation received: its form fields. */
    public static final List<Map<String, String>> recommended = Collections.synchronizedList(new ArrayList<>());
    private static final Path DIR = Paths.get(WebStandIn.DIR, "directory");
    private static final String REFUSED = "{\"status\" : \"NG\"}";

    public StationDirectory() throws IOException {
        recommended.clear();
        settings.clear();
        try (InputStream in = new FileInputStream(DIR.resolve("directory.properties").toFile())) {
            settings.load(in);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/logo/radio/")) {
            WebStandIn.form(exchange);
            Path logo = DIR.resolve("logo").resolve(path.substring("/logo/radio/".length()).replace("/", ""));
            if (Files.exists(logo)) {
                WebStandIn.reply(exchange, 200, "image/png", Files.readAllBytes(logo));
            } else {
                WebStandIn.reply(exchange, 404, "no such logo");
            }
            return;
        }
        Map<String, String> form = WebStandIn.form(exchange);
        try {
            switch (path) {
                case "/dsp/dsplogin_N9XX_RDA.php":
                    signIn(exchange, form, settings);
                    return;
                case "/dsp/dspSyncGZ_App.php":
                    boolean signedIn = settings.getProperty("cookie").equals(exchange.getRequestHeaders().getFirst("Cookie"));
                    WebStandIn.reply(exchange, 200, signedIn ? table(form, settings).toString() : REFUSED);
                    return;
                case "/embedded/Genre_Country_GZ.php":
                    WebStandIn.reply(exchange, 200, countriesOfGenre(form.getOrDefault("id", "")).toString());
                    return;
                case "/embedded/SearchGZ_App.php":
                    WebStandIn.reply(exchange, 200, search(form.getOrDefault("kw", "")).toString());
                    return;
                case "/embedded/Recommend.php":
                    boolean complete = !form.getOrDefault("radio", "").isEmpty() && !form.getOrDefault("web", "").isEmpty();
                    if (complete) {
                        recommended.add(form);
                    }
                    WebStandIn.reply(exchange, 200, complete ? "!{!{OK}!}!" : "!{!{NG}!}!");
                    return;
                default:
                    WebStandIn.reply(exchange, 404, "no such page");
            }
        } catch (JSONException e) {
            WebStandIn.reply(exchange, 500, "bad data file: " + e.getMessage());
        }
    }

    /** Sign-in: the product id must match and the version be a number; first line OK@time and a cookie, else NG. */
    private static void signIn(HttpExchange exchange, Map<String, String> form, Properties settings) throws IOException {
        if (settings.getProperty("pid").equals(form.get("PID")) && form.getOrDefault("version", "").matches("\\d+")) {
            exchange.getResponseHeaders().set("Set-Cookie", settings.getProperty("cookie"));
            WebStandIn.reply(exchange, 200, "OK@" + settings.getProperty("datetime") + "\n");
        } else {
            WebStandIn.reply(exchange, 200, "NG\n");
        }
    }

    /** tb=GENRE|LOCATION|PROVINCE|CITY: the table's file; TOP, HIGHLIGHT: their stations; RADIO&type=Country|USA|Genre&id=. */
    private static JSONArray table(Map<String, String> form, Properties settings) throws IOException, JSONException {
        String tb = form.getOrDefault("tb", "");
        switch (tb) {
            case "GENRE":
            case "LOCATION":
            case "PROVINCE":
            case "CITY":
                return read(tb + ".json");
            case "TOP":
            case "HIGHLIGHT":
                JSONArray stations = new JSONArray();
                for (String id : settings.getProperty(tb.toLowerCase()).split(",")) {
                    stations.put(station(id));
                }
                return stations;
            case "RADIO":
                String id = form.getOrDefault("id", "");
                String type = form.getOrDefault("type", "");
                JSONArray all = read("stations.json");
                JSONArray found = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject s = all.getJSONObject(i);
                    boolean match = type.equals("Country") && s.optString("loc_id").equals(id)
                            || type.equals("USA") && s.optString("prov_id").equals(id)
                            || type.equals("Genre") && Arrays.asList(s.optString("gen_list").split(",")).contains(id);
                    if (match) {
                        found.put(s);
                    }
                }
                return found;
            default:
                return new JSONArray().put(new JSONObject().put("status", "NG"));
        }
    }

    /** The countries ({id, name}) that have stations of the genre. */
    private static JSONArray countriesOfGenre(String genre) throws IOException, JSONException {
        JSONArray all = read("stations.json");
        List<String> countries = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (Arrays.asList(s.optString("gen_list").split(",")).contains(genre) && !countries.contains(s.optString("loc_id"))) {
                countries.add(s.optString("loc_id"));
            }
        }
        JSONArray locations = read("LOCATION.json");
        JSONArray reply = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject loc = locations.getJSONObject(i);
            if (countries.contains(loc.optString("loc_id"))) {
                reply.put(new JSONObject().put("id", loc.optString("loc_id")).put("name", loc.optString("name")));
            }
        }
        return reply;
    }

    /**
     * The stations whose name or English name contains the keyword (any case), each with its genres'
     * names (gen_list, "Pop / Rock") and its place (locate: city, province, country, a repeated name once).
     */
    private static JSONArray search(String keyword) throws IOException, JSONException {
        JSONArray all = read("stations.json");
        JSONArray found = new JSONArray();
        String kw = keyword.trim().toLowerCase();
        for (int i = 0; i < all.length() && !kw.isEmpty(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.optString("rad_name").toLowerCase().contains(kw) || s.optString("rad_ename").toLowerCase().contains(kw)) {
                List<String> genres = new ArrayList<>();
                for (String genre : s.optString("gen_list").split(",")) {
                    genres.add(name("GENRE.json", "gen_id", genre));
                }
                String city = name("CITY.json", "city_id", s.optString("city_id"));
                String province = name("PROVINCE.json", "prov_id", s.optString("prov_id"));
                String country = name("LOCATION.json", "loc_id", s.optString("loc_id"));
                found.put(s.put("gen_list", String.join(" / ", genres)).put("locate", (city.equals(province) ? "" : city + ", ")
                        + (province.equals(country) ? "" : province + ", ") + country));
            }
        }
        return found;
    }

    /** The name of the row of a table (GENRE, CITY ... .json) whose key holds the id. */
    private static String name(String table, String key, String id) throws IOException, JSONException {
        JSONArray rows = read(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(id)) {
                return rows.getJSONObject(i).optString("name");
            }
        }
        return "";
    }

    private static JSONObject station(String id) throws IOException, JSONException {
        JSONArray all = read("stations.json");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("rad_id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new JSONException("no station " + id);
    }

    private static JSONArray read(String file) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(DIR.resolve(file)), StandardCharsets.UTF_8));
    }
}
