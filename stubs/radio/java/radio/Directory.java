/*
 * Stand-in for the radio's station-directory part: playing a directory station and keeping it in a
 * preset slot.
 */
package radio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in radio's part for the station directory's stations: /PlayGlobeIR?sid=&name= plays
 * one (what /playinfo then reports, and /init's cur_play_rda_id), /SaveGlobeIR?sid=&name=&pos=
 * keeps one in a preset slot (pos 1 to 5; 0: the first empty one) as a station node "rda_<sid>",
 * so /hotkeylist lists it and /play_stn?id=75_n plays it like any preset.
 */
final class Directory {
    private Directory() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        String sid = params.getOrDefault("sid", "");
        String name = params.getOrDefault("name", "");
        switch (command) {
            case "PlayGlobeIR":
                if (sid.isEmpty() || name.isEmpty()) {
                    return "<result>" + RadioStandIn.tag("rt", "FAIL") + "</result>";
                }
                Map<String, String> tags = new LinkedHashMap<>();
                tags.put("sid", "2");
                tags.put("title", name);
                tags.put("station_id", sid);
                tags.put("station_name", name);
                tags.put("stream_format", "MP3 128kbps");
                tags.put("status", "Playing");
                RadioStandIn.play(tags, 0, new LinkedHashMap<>());
                RadioStandIn.state.setProperty("init.cur_play_rda_id", sid);
                return "<result>" + RadioStandIn.tag("rt", "OK") + "</result>";
            case "SaveGlobeIR":
                return save(sid, name, params.getOrDefault("pos", "0"));
            default:
                return null;
        }
    }

    /** OK once kept; EXIST when a slot holds the station already; FAIL for no station, a wrong or no free slot. */
    private static String save(String sid, String name, String pos) {
        JSONArray presets = RadioStandIn.menu.optJSONArray("presets");
        String id = "rda_" + sid;
        int slot;
        try {
            slot = Integer.parseInt(pos) - 1;
        } catch (NumberFormatException e) {
            slot = presets.length();
        }
        for (int i = 0; slot < 0 && i < presets.length(); i++) {
            slot = RadioStandIn.nodes.containsKey(presets.optString(i, "")) ? -1 : i;
        }
        for (int i = 0; i < presets.length(); i++) {
            if (presets.optString(i, "").equals(id)) {
                return "<result>" + RadioStandIn.tag("rt", "EXIST") + "</result>";
            }
        }
        if (sid.isEmpty() || name.isEmpty() || slot < 0 || slot >= presets.length()) {
            return "<result>" + RadioStandIn.tag("rt", "FAIL") + "</result>";
        }
        try {
            RadioStandIn.nodes.put(id, new JSONObject().put("id", id).put("name", name).put("rad_id", sid)
                    .put("url", "http://127.0.0.1/directory/" + sid).put("format", "MP3 128kbps"));
            presets.put(slot, id);
        } catch (JSONException e) {
            return "<result>" + RadioStandIn.tag("rt", "FAIL") + "</result>";
        }
        return "<result>" + RadioStandIn.tag("rt", "OK") + "</result>";
    }
}
