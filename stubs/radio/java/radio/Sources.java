/*
 * Stand-in for the radio's FM tuner, DAB receiver and AUX input (part of the stand-in radio): the
 * FM band (stations with signal and RDS text), frequency, mode, presets and auto search from
 * stubs/radio/fm.json; the DAB stations (list 91, whose items /list shows), hot keys, rescan and
 * what a station plays from stubs/radio/dab.json; the AUX input. The DAB antenna is state
 * dab.antenna (0: no signal, a rescan finds nothing). What the tuners hold is shown in the state
 * too: fm.freq, fm.mode, fm.presets and dab.hotkeys (slots joined by ",", "null" when empty),
 * dab.stations (how many were found).
 */
package radio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in radio's part for FM, DAB and AUX. */
final class Sources {
    private static final long SEARCH_MILLIS = 2000;
    private static JSONObject fm;
    private static JSONObject dab;
    private static String freq;
    private static String mode;
    private static final String[] fmPresets = new String[5];
    /** When the FM auto search or the DAB scan ends (System.currentTimeMillis()); 0: none runs. */
    private static long fmSearchEnds;
    private static long dabScanEnds;
    /** When the tuner last changed station: a station's track changes song_seconds later. */
    private static long tunedAt;
    /** The DAB stations found (the items of list 91) and the hot key slots (station names). */
    private static JSONArray dabFound;
    private static final String[] hotkeys = new String[5];

    private Sources() {
    }

    /** Reads fm.json and dab.json anew: the tuner, the stations found before and the presets. */
    static void start() throws IOException {
        try {
            String dir = System.getProperty("radio.dir", "stubs/radio");
            fm = new JSONObject(new String(Files.readAllBytes(Paths.get(dir, "fm.json")), StandardCharsets.UTF_8));
            dab = new JSONObject(new String(Files.readAllBytes(Paths.get(dir, "dab.json")), StandardCharsets.UTF_8));
            freq = fm.getString("freq");
            mode = "stereo";
            for (int i = 0; i < 5; i++) {
                fmPresets[i] = fm.getJSONArray("presets").isNull(i) ? null : fm.getJSONArray("presets").getString(i);
                hotkeys[i] = dab.getJSONArray("hotkeys").isNull(i) ? null : dab.getJSONArray("hotkeys").getString(i);
            }
            fmSearchEnds = 0;
            dabScanEnds = 0;
            found(dab.getJSONArray("stations"));
        } catch (JSONException e) {
            throw new IOException("fm.json/dab.json: " + e.getMessage(), e);
        }
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        settle();
        String reply = reply(command, params);
        // what the tuner now holds, for whoever looks at the radio's state
        RadioStandIn.state.setProperty("fm.freq", freq);
        RadioStandIn.state.setProperty("fm.mode", mode);
        RadioStandIn.state.setProperty("fm.presets", String.join(",", fmPresets));
        RadioStandIn.state.setProperty("dab.hotkeys", String.join(",", hotkeys));
        RadioStandIn.state.setProperty("dab.stations", String.valueOf(dabFound.length()));
        return reply;
    }

    private static String reply(String command, Map<String, String> params) {
        String id = params.getOrDefault("id", "");
        switch (command) {
            case "gochild":
                return enter(id);
            case "GetFMStatus":
                return fmStatus();
            case "SetFMFreq":
                return tune(params.get("freqhigh") + "." + params.get("freqlow"));
            case "SetFMManualsearch":
                return seek(!"backword".equals(params.get("direction")));
            case "SetFMAutosearch":
                fmSearchEnds = System.currentTimeMillis() + SEARCH_MILLIS;
                return ok();
            case "SetFMMode":
                mode = params.getOrDefault("mode", "stereo");
                return ok();
            case "GetFMFAVlist":
                return fmPresetList();
            case "SetFMFAV":
                return setSlot(fmPresets, params.get("fav"), String.format("%s.%s", params.get("freqhigh"), params.get("freqlow")));
            case "GotoFMfav": {
                int slot = slot(params.get("fav"));
                return slot < 0 || fmPresets[slot] == null ? fail() : tune(fmPresets[slot]);
            }
            case "delFMpreset":
                return setSlot(fmPresets, params.get("item"), null);
            case "SearchDABList":
                return dabScan(params);
            case "DABhotkeylist":
                return hotkeyList();
            case "play_stn":
                return id.startsWith("91_") ? playDab(station(id.substring(3))) : null;
            case "playDABhotkey": {
                int slot = slot(params.get("key"));
                return slot < 0 || hotkeys[slot] == null ? fail() : playDab(byName(hotkeys[slot]));
            }
            case "setDABpreset":
                return addHotkey(station(params.getOrDefault("item", "")), params.getOrDefault("pos", "0"));
            case "delDABpreset":
                return setSlot(hotkeys, params.get("item"), null);
            default:
                return null;
        }
    }

    /** /gochild into FM (5), DAB (91, its presets 137) or AUX (47): the radio switches to that source. */
    private static String enter(String id) {
        switch (id) {
            case "5":
                playFm();
                break;
            case "91":
            case "137":
                RadioStandIn.playing.clear();
                break;
            case "47":
                RadioStandIn.play(Map.of("title", "AUX", "status", "AUX"), 0, Map.of());
                break;
            default:
                return null;
        }
        return "<result>" + RadioStandIn.tag("id", id) + "</result>";
    }

    /** Ends a search or scan whose time ran out: the FM presets filled from the band, the DAB stations found. */
    private static void settle() {
        long now = System.currentTimeMillis();
        try {
            if (fmSearchEnds > 0 && now >= fmSearchEnds) {
                fmSearchEnds = 0;
                JSONArray band = fm.getJSONArray("band");
                for (int i = 0; i < 5; i++) {
                    fmPresets[i] = i < band.length() ? band.getJSONObject(i).getString("freq") : null;
                }
                freq = fmPresets[0];
                playFm();
            }
            if (dabScanEnds > 0 && now >= dabScanEnds) {
                dabScanEnds = 0;
                found("0".equals(RadioStandIn.state.getProperty("dab.antenna", "1")) ? new JSONArray() : dab.getJSONArray("stations"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject fmStation() {
        JSONArray band = fm.optJSONArray("band");
        for (int i = 0; i < band.length(); i++) {
            if (band.optJSONObject(i).optString("freq").equals(freq)) {
                return band.optJSONObject(i);
            }
        }
        return null;
    }

    private static void playFm() {
        tunedAt = System.currentTimeMillis();
        JSONObject station = fmStation();
        RadioStandIn.play(Map.of("title", station == null ? "FM " + freq : station.optString("rds"), "status", "FM"), 0, Map.of());
    }

    /** /GetFMStatus: frequency, signal, stereo or mono, search running, the station's RDS text and track; volume and mute. */
    private static String fmStatus() {
        JSONObject station = fmStation();
        int signal = station == null ? 0 : station.optInt("signal");
        StringBuilder xml = new StringBuilder("<result>");
        xml.append(RadioStandIn.tag("vol", RadioStandIn.state.getProperty("vol")))
                .append(RadioStandIn.tag("mute", RadioStandIn.state.getProperty("mute")))
                .append(RadioStandIn.tag("Freq", freq))
                .append(RadioStandIn.tag("Signal", String.valueOf(signal)))
                .append(RadioStandIn.tag("Sound", mode.equals("stereo") && signal >= 2 ? "STEREO" : "MONO"))
                .append(RadioStandIn.tag("Search", fmSearchEnds > 0 ? "TRUE" : "FALSE"));
        if (station != null) {
            // the station's track, and its next one once the track's seconds since tuning ran out
            boolean next = station.has("next") && System.currentTimeMillis() - tunedAt >= fm.optInt("song_seconds") * 1000L;
            for (String[] tag : new String[][] {{"RDS", "rds"}, {"station_info", "station_info"}, {"artist", "artist"}, {"song", "song"}, {"composer", "composer"}}) {
                JSONObject from = next && !tag[0].equals("RDS") && !tag[0].equals("station_info") ? station.optJSONObject("next") : station;
                if (from.has(tag[1])) {
                    xml.append(RadioStandIn.tag(tag[0], from.optString(tag[1])));
                }
            }
        }
        return xml.append(RadioStandIn.tag("SF_Exist", "0")).append("</result>").toString();
    }

    /** Tunes to a frequency of the FM band (87.50 to 108.00 MHz), kept as "98.10". */
    private static String tune(String text) {
        try {
            double mhz = Double.parseDouble(text);
            if (mhz < 87.5 || mhz > 108.0) {
                return fail();
            }
            freq = String.format(java.util.Locale.ROOT, "%.2f", mhz);
            playFm();
            return ok();
        } catch (NumberFormatException e) {
            return fail();
        }
    }

    /** /SetFMManualsearch: the next station of the band above (forword) or below (backword), round the band's end. */
    private static String seek(boolean up) {
        JSONArray band = fm.optJSONArray("band");
        double now = Double.parseDouble(freq);
        String next = null;
        for (int i = 0; i < band.length(); i++) {
            String f = band.optJSONObject(up ? i : band.length() - 1 - i).optString("freq");
            if (up ? Double.parseDouble(f) > now : Double.parseDouble(f) < now) {
                next = f;
                break;
            }
        }
        if (next == null) {
            next = band.optJSONObject(up ? 0 : band.length() - 1).optString("freq");
        }
        return tune(next);
    }

    /** /GetFMFAVlist: the five slots; an empty one reads "Empty" with status emptyfile. */
    private static String fmPresetList() {
        StringBuilder xml = new StringBuilder("<menu>" + RadioStandIn.tag("item_total", "5"));
        for (int i = 0; i < 5; i++) {
            xml.append("<item>").append(RadioStandIn.tag("id", String.valueOf(i + 1)))
                    .append(RadioStandIn.tag("Freq", fmPresets[i] == null ? "Empty" : fmPresets[i]))
                    .append(RadioStandIn.tag("status", fmPresets[i] == null ? "emptyfile" : "file")).append("</item>");
        }
        return xml.append("</menu>").toString();
    }

    /** Slot N (1 to 5) as an index, -1 for any other value. */
    private static int slot(String n) {
        try {
            int slot = Integer.parseInt(n) - 1;
            return slot >= 0 && slot < 5 ? slot : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String setSlot(String[] slots, String n, String value) {
        int slot = slot(n);
        if (slot < 0) {
            return fail();
        }
        slots[slot] = value;
        return ok();
    }

    /** The DAB stations found become the items of list 91 (91_1, 91_2 ...). */
    private static void found(JSONArray stations) {
        try {
            dabFound = new JSONArray();
            for (int i = 0; i < stations.length(); i++) {
                JSONObject station = stations.getJSONObject(i);
                dabFound.put(new JSONObject().put("id", "91_" + (i + 1)).put("name", station.getString("name"))
                        .put("url", "dab://" + station.getString("ensemble") + "/" + station.getString("name")));
            }
            RadioStandIn.nodes.get("91").put("items", dabFound);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * /SearchDABList?delDB=0|1&newsearch=1|0: newsearch=1 starts a scan (delDB=1 forgets the
     * stations found before); then SCANNING until it ends, OK with stations found, NO_SIGNAL without.
     */
    private static String dabScan(Map<String, String> params) {
        if ("1".equals(params.get("newsearch"))) {
            if ("1".equals(params.get("delDB"))) {
                found(new JSONArray());
            }
            dabScanEnds = System.currentTimeMillis() + SEARCH_MILLIS;
        }
        if (dabScanEnds > 0) {
            return "<result>SCANNING</result>";
        }
        return dabFound.length() > 0 ? "<result>OK</result>" : "<result>NO_SIGNAL</result>";
    }

    /** A station found by its number (the part of its id after "91_"), null when there is none. */
    private static JSONObject station(String number) {
        try {
            JSONObject item = dabFound.optJSONObject(Integer.parseInt(number) - 1);
            return item == null ? null : byName(item.optString("name"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject byName(String name) {
        JSONArray stations = dab.optJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            if (stations.optJSONObject(i).optString("name").equals(name)) {
                return stations.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean isHotkey(String name) {
        for (String hotkey : hotkeys) {
            if (name.equals(hotkey)) {
                return true;
            }
        }
        return false;
    }

    /** Plays a DAB station: its name, signal, DLS text, ensemble, format and track; the next track once this one's seconds ran out. */
    private static String playDab(JSONObject station) {
        if (station == null) {
            return fail();
        }
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("title", station.optString("name"));
        tags.put("Signal", station.optString("signal"));
        tags.put("text", station.optString("text"));
        tags.put("station_info", station.optString("ensemble"));
        tags.put("stream_format", station.optString("format"));
        tags.put("artist", station.optString("artist"));
        tags.put("song", station.optString("song"));
        tags.put("status", "Playing");
        Map<String, String> next = new LinkedHashMap<>();
        JSONObject after = station.optJSONObject("next");
        for (java.util.Iterator<String> keys = after.keys(); keys.hasNext(); ) {
            String key = keys.next();
            next.put(key, after.optString(key));
        }
        RadioStandIn.play(tags, dab.optInt("song_seconds"), next);
        return "<result>" + RadioStandIn.tag("rt", "OK") + RadioStandIn.tag("isfav", isHotkey(station.optString("name")) ? "1" : "0") + "</result>";
    }

    /** /DABhotkeylist: the five hot key slots; an empty one reads "Empty" with status emptyfile. */
    private static String hotkeyList() {
        StringBuilder xml = new StringBuilder("<menu>" + RadioStandIn.tag("item_total", "5") + RadioStandIn.tag("item_return", "5"));
        for (int i = 0; i < 5; i++) {
            xml.append("<item>").append(RadioStandIn.tag("id", String.valueOf(i + 1)))
                    .append(RadioStandIn.tag("name", hotkeys[i] == null ? "Empty" : hotkeys[i]))
                    .append(RadioStandIn.tag("status", hotkeys[i] == null ? "emptyfile" : "file")).append("</item>");
        }
        return xml.append("</menu>").toString();
    }

    /** /setDABpreset?item=N&pos=P: station N into slot P (0: the first empty one); EXIST when it is a hot key already. */
    private static String addHotkey(JSONObject station, String pos) {
        if (station == null) {
            return "<result>" + RadioStandIn.tag("rt", "FAIL") + RadioStandIn.tag("reson", "NO_STATION") + "</result>";
        }
        String name = station.optString("name");
        if (isHotkey(name)) {
            return "<result>" + RadioStandIn.tag("rt", "EXIST") + "</result>";
        }
        int slot = pos.equals("0") ? java.util.Arrays.asList(hotkeys).indexOf(null) : slot(pos);
        if (slot < 0) {
            return "<result>" + RadioStandIn.tag("rt", "FAIL") + RadioStandIn.tag("reson", "FULL") + "</result>";
        }
        hotkeys[slot] = name;
        return "<result>" + RadioStandIn.tag("rt", "OK") + "</result>";
    }

    private static String ok() {
        return "<result>OK</result>";
    }

    private static String fail() {
        return "<result>FAIL</result>";
    }
}
