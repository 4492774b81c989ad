/*
 * Stand-in for the radio's internet-radio part: playing stations, presets and favourites, the
 * location setup of Local Radio.
 */
package radio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in radio's part for the main screen and internet radio: playing a station (/play_url
 * resolves its stream, /play_stn plays it, /back from its player returns to its list),
 * /PlayOP?cmd=PlayPause, /stop, the preset slots (/setfav, /delfav; /hotkeylist is the core's) and
 * the favourites after them. A station is a menu node with a url, by its id "list_item"; "75_n" is
 * the station in preset slot n. State property "playing" (a station id) makes the radio play that
 * station from power-on, as when it was started on the radio itself. Local Radio (87) asks for its
 * location setup (LocalSetup Y) while state "location" is empty; /LocalSetup?sid= adds to it.
 */
final class Browse {
    /** The id of the station that plays (as the app asked for it), null when none does. */
    private static String current;
    /** The list whose station the radio's player shows (where /back returns), null when it shows a list. */
    private static String playerOf;

    private Browse() {
    }

    static void start() {
        current = null;
        playerOf = null;
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        String id = params.getOrDefault("id", "");
        switch (command) {
            case "play_url": {
                JSONObject station = station(id);
                return station == null ? "<result>" + RadioStandIn.tag("error", "NO_SUCH_STATION") + "</result>"
                        : "<result>" + RadioStandIn.tag("url", station.optString("url")) + "</result>";
            }
            case "play_stn":
                if (!play(id)) {
                    return "<result>" + RadioStandIn.tag("rt", "NO_SUCH_STATION") + "</result>";
                }
                return "<result>" + RadioStandIn.tag("rt", "OK") + RadioStandIn.tag("isfav", favourite(station(id)) ? "1" : "0")
                        + "</result>";
            case "PlayOP":
                return "PlayPause".equals(params.get("cmd")) ? playPause() : null;
            case "gochild":
                playerOf = null; // the radio leaves its player for a list (part Lists answers)
                if (id.equals("87") && RadioStandIn.state.getProperty("location", "").isEmpty()) {
                    // Local Radio before its location is set: the radio asks for the location setup
                    return "<result>" + RadioStandIn.tag("id", "87") + RadioStandIn.tag("LocalSetup", "Y") + "</result>";
                }
                return null;
            case "LocalSetup": {
                // /LocalSetup?sid=N: the place picked at a step of the setup (its position in that step's list), kept in order
                String location = RadioStandIn.state.getProperty("location", "");
                RadioStandIn.state.setProperty("location", (location.isEmpty() ? "" : location + ",") + params.getOrDefault("sid", ""));
                return "<result>OK</result>";
            }
            case "back_stop":
                RadioStandIn.playing.clear();
                current = null;
                // fall through: back from the player, stopped
            case "back":
                if (playerOf == null) {
                    return command.equals("back") ? null : Lists.answer("back", params);
                }
                String list = playerOf;
                playerOf = null;
                return "<result>" + RadioStandIn.tag("id", list) + "</result>";
            case "stop":
                // whatever plays stops (also used with phone music)
                RadioStandIn.playing.clear();
                current = null;
                return "<result>OK</result>";
            case "setfav":
                return setFavourite(params.getOrDefault("id", "") + "_" + params.getOrDefault("item", ""), params.getOrDefault("favpos", "0"));
            case "delfav":
                return deleteFavourite(params.getOrDefault("item", ""));
            default:
                return null;
        }
    }

    /** The id of the station that plays, null when none does (for /init's cur_play_id); starts the power-on station once. */
    static String current() {
        String id = RadioStandIn.state.getProperty("playing", "");
        if (!id.isEmpty()) {
            RadioStandIn.state.remove("playing");
            play(id);
        }
        // another part may have started its own item since
        return current != null && RadioStandIn.playing.containsKey("station") ? current : null;
    }

    /** The station node with this id ("75_n": the one in preset slot n), null when there is none. */
    private static JSONObject station(String id) {
        if (id.startsWith("75_")) {
            JSONArray presets = RadioStandIn.menu.optJSONArray("presets");
            try {
                // past the slots (75_5 on): a station added to list 75, kept by its id (part Lists)
                id = presets.optString(Integer.parseInt(id.substring(3)), id);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        JSONObject node = RadioStandIn.nodes.get(id);
        return node != null && node.has("url") ? node : null;
    }

    /** The preset slot that holds the station (0 to 4), -1 when none does. */
    private static int slot(String stationId) {
        JSONArray presets = RadioStandIn.menu.optJSONArray("presets");
        for (int i = 0; i < presets.length(); i++) {
            if (presets.optString(i, "").equals(stationId)) {
                return i;
            }
        }
        return -1;
    }

    /** Plays the station: its name as title, artist and song of the stream, its format; a stream has no end. */
    private static boolean play(String id) {
        JSONObject station = station(id);
        if (station == null) {
            return false;
        }
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("sid", "2"); // before the title: the player reads the title by the sid it last got
        tags.put("name", station.optString("name"));
        tags.put("title", station.optString("name"));
        tags.put("artist", station.optString("artist"));
        tags.put("song", station.optString("song"));
        tags.put("stream_format", station.optString("format"));
        tags.put("status", "Playing");
        tags.put("station", station.optString("id"));
        RadioStandIn.play(tags, 0, new LinkedHashMap<>());
        current = id;
        playerOf = id.substring(0, id.lastIndexOf('_'));
        return true;
    }

    /** /PlayOP?cmd=PlayPause: what plays pauses (sid 9, the clock stands), a paused item goes on. */
    private static String playPause() {
        Map<String, String> playing = RadioStandIn.playing;
        if (playing.isEmpty()) {
            return "<result>FAIL</result>";
        }
        boolean pause = !"9".equals(playing.get("sid"));
        if (pause) {
            playing.put("resume_sid", playing.getOrDefault("sid", "2"));
        }
        playing.put("sid", pause ? "9" : playing.getOrDefault("resume_sid", "2"));
        playing.put("status", pause ? "Paused" : "Playing");
        RadioStandIn.pause(pause);
        return "<result>OK</result>";
    }

    /**
     * /setfav?id=L&item=I&favpos=P: station L_I into preset slot P (1 to 5), or with favpos 0 into
     * the favourites after the slots (list 75 from 75_5 on, kept as state "added.n" = "name|url"
     * like the stations added by hand). EXIST when a slot or the favourites hold it already,
     * NO_SUCH_STATION when L_I is no station.
     */
    private static String setFavourite(String id, String favpos) {
        JSONObject station = station(id);
        if (station == null) {
            return "<result>" + RadioStandIn.tag("rt", "NO_SUCH_STATION") + "</result>";
        }
        if (favourite(station)) {
            return "<result>" + RadioStandIn.tag("rt", "EXIST") + "</result>";
        }
        JSONArray presets = RadioStandIn.menu.optJSONArray("presets");
        int position;
        try {
            position = Integer.parseInt(favpos) - 1;
        } catch (NumberFormatException e) {
            return "<result>" + RadioStandIn.tag("rt", "FAIL") + "</result>";
        }
        if (position < 0) {
            RadioStandIn.state.setProperty("added." + (added() + 1), station.optString("name") + "|" + station.optString("url"));
        } else if (position < presets.length()) {
            try {
                presets.put(position, station.optString("id"));
            } catch (JSONException e) {
                return "<result>" + RadioStandIn.tag("rt", "FAIL") + "</result>";
            }
        } else {
            return "<result>" + RadioStandIn.tag("rt", "FAIL") + "</result>";
        }
        return "<result>" + RadioStandIn.tag("rt", "OK") + "</result>";
    }

    /** Whether a preset slot or the favourites after them hold the station. */
    private static boolean favourite(JSONObject station) {
        if (slot(station.optString("id")) >= 0) {
            return true;
        }
        for (int n = 1; n <= added(); n++) {
            if (RadioStandIn.state.getProperty("added." + n).equals(station.optString("name") + "|" + station.optString("url"))) {
                return true;
            }
        }
        return false;
    }

    /** How many favourites follow the slots (state added.1 to added.n). */
    private static int added() {
        int n = 0;
        while (RadioStandIn.state.containsKey("added." + (n + 1))) {
            n++;
        }
        return n;
    }

    /** /delfav?item=N: empties preset slot N, or removes favourite N (75_N, N from 5 on); FAIL when there is none. */
    private static String deleteFavourite(String item) {
        JSONArray presets = RadioStandIn.menu.optJSONArray("presets");
        int position;
        try {
            position = Integer.parseInt(item);
        } catch (NumberFormatException e) {
            return "<result>FAIL</result>";
        }
        if (position >= presets.length() && position - presets.length() < added()) {
            int n = position - presets.length() + 1;
            for (; n < added(); n++) {
                RadioStandIn.state.setProperty("added." + n, RadioStandIn.state.getProperty("added." + (n + 1)));
            }
            RadioStandIn.state.remove("added." + n);
            return "<result>OK</result>";
        }
        if (position < 0 || position >= presets.length() || presets.isNull(position)) {
            return "<result>FAIL</result>";
        }
        try {
            presets.put(position, JSONObject.NULL);
        } catch (JSONException e) {
            return "<result>FAIL</result>";
        }
        return "<result>OK</result>";
    }
}
