/*
 * Stand-in for the radio's list screens: going into lists and back, station search, added stations.
 */
package radio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * The stand-in radio's part for the list screens: /gochild, /back, search and added stations
 * (/list itself is the core's, from the nodes kept here too). The radio keeps the path of the
 * lists the user went into; a folder with a "file" takes its stations from that data file
 * (lines "name|url"); list 75 (favourites) shows the preset slots, then the stations added
 * with /AddRadioStation (kept as state added.1, added.2 ... = "name|url"); list 100 holds the last
 * /searchstn results.
 */
final class Lists {
    static final Deque<String> path = new ArrayDeque<>(); // part Cloud goes into its folder too

    private Lists() {
    }

    /** Fills the folders with a station file, and forgets the path. */
    static void start() throws IOException {
        path.clear();
        String dir = System.getProperty("radio.dir", "stubs/radio");
        for (JSONObject node : RadioStandIn.nodes.values().toArray(new JSONObject[0])) {
            if (node.has("file") && node.optJSONArray("items").length() == 0) {
                int n = 0;
                for (String line : Files.readAllLines(Paths.get(dir, node.optString("file")), StandardCharsets.UTF_8)) {
                    String[] station = line.split("\\|");
                    if (!line.startsWith("#") && station.length == 2) {
                        put(node, node.optString("list") + "_" + ++n, station[0], station[1]);
                    }
                }
            }
        }
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        switch (command) {
            case "gochild":
                return goChild(params.getOrDefault("id", ""));
            case "back":
                path.poll();
                return "<result>" + RadioStandIn.tag("id", path.isEmpty() ? "1" : path.peek()) + "</result>";
            case "searchstn":
                return search(params.getOrDefault("str", "").replace("@SPACE@", " ").trim().toLowerCase());
            case "AddRadioStation":
                return addStation(params.getOrDefault("name", ""), params.getOrDefault("url", ""));
            default:
                return null;
        }
    }

    /** /gochild?id=X: the radio goes into folder X and replies the id of the list it shows; not a folder: another part's. */
    private static String goChild(String id) {
        if (id.equals("1")) {
            path.clear();
            return "<result>" + RadioStandIn.tag("id", "1") + "</result>";
        }
        if (id.equals("75")) {
            favourites();
        }
        JSONObject node = RadioStandIn.nodes.get(id);
        if (node == null || !node.has("items")) {
            return null;
        }
        String list = node.optString("list", id);
        path.push(list);
        return "<result>" + RadioStandIn.tag("id", list) + "</result>";
    }

    /** List 75: the preset slots (75_slot, found by slot; an empty one "Empty", emptyfile, as /hotkeylist), then the added ones (75_5 on, found by id). */
    private static void favourites() {
        JSONObject node = node("75", "My favourites");
        JSONArray presets = RadioStandIn.menu.optJSONArray("presets");
        for (int i = 0; i < presets.length(); i++) {
            JSONObject station = RadioStandIn.nodes.get(presets.optString(i, ""));
            boolean empty = station == null || !station.has("url");
            try {
                node.optJSONArray("items").put(new JSONObject().put("id", "75_" + i).put("name", empty ? "Empty" : station.optString("name"))
                        .put(empty ? "status" : "url", empty ? "emptyfile" : station.optString("url")));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 1; RadioStandIn.state.containsKey("added." + i); i++) {
            String[] station = RadioStandIn.state.getProperty("added." + i).split("\\|", 2);
            put(node, "75_" + (presets.length() + i - 1), station[0], station[1]);
        }
    }

    /** /searchstn?str=words: the stations of the menu tree whose name holds the words, kept as list 100. */
    private static String search(String words) {
        JSONObject results = node("100", "Search");
        if (!words.isEmpty()) {
            find(RadioStandIn.menu, words, results);
        }
        return "<result>" + RadioStandIn.tag("rt", "OK") + RadioStandIn.tag("item_total", String.valueOf(results.optJSONArray("items").length()))
                + "</result>";
    }

    private static void find(JSONObject node, String words, JSONObject results) {
        if (node.has("url") && node.optString("name").toLowerCase().contains(words)) {
            put(results, "100_" + (results.optJSONArray("items").length() + 1), node.optString("name"), node.optString("url"));
        }
        JSONArray items = node.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            find(items.optJSONObject(i), words, results);
        }
    }

    /** /AddRadioStation?name=&url=: kept with the favourites (list 75); a name or URL missing is refused. */
    private static String addStation(String name, String url) {
        if (name.isEmpty() || url.isEmpty()) {
            return "<result>" + RadioStandIn.tag("rt", "FAIL") + "</result>";
        }
        int n = 1;
        while (RadioStandIn.state.containsKey("added." + n)) {
            n++;
        }
        RadioStandIn.state.setProperty("added." + n, name + "|" + url);
        favourites();
        return "<result>" + RadioStandIn.tag("rt", "OK") + "</result>";
    }

    /** A list node made anew (its old items forgotten) and kept under its id. */
    private static JSONObject node(String id, String name) {
        JSONObject old = RadioStandIn.nodes.get(id);
        JSONArray items = old == null ? null : old.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            RadioStandIn.nodes.remove(items.optJSONObject(i).optString("id"));
        }
        try {
            JSONObject node = new JSONObject().put("id", id).put("name", name).put("items", new JSONArray());
            RadioStandIn.nodes.put(id, node);
            return node;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a station to a list node and keeps it under its id (so playing it by id finds it). */
    private static void put(JSONObject node, String id, String name, String url) {
        try {
            JSONObject station = new JSONObject().put("id", id).put("name", name).put("url", url);
            node.optJSONArray("items").put(station);
            RadioStandIn.nodes.put(id, station);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
