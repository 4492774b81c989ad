/*
 * Stand-in for the radio's Bluetooth, UART CD, USB/CD/UPnP files and vinyl recording.
 */
package radio;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The stand-in radio's part for Bluetooth, UART CD, USB/CD/UPnP files and vinyl recording.
 * Bluetooth: bt.status 1 idle, 2 pairing, 3 paired, 4 playing; /StartBTMatch pairs the phone named
 * bt.phone after bt.pair_seconds; /BTCMD 1 play/pause, 3 next, 4 previous (only while paired).
 * UART CD (source 171, or 146 when /init says UART_CD=1): the disc of menu.json's "uart_cd"
 * (folders of tracks) plays from /gochild; /UARTCD_PlayOP?cmd=n works on it while it is the source
 * (state drives.source "cd"; podcasts use the same command). USB/CD/UPnP: /play_stn of a file node
 * under 122, 146 or 8 plays it for its "seconds" (its album_img is state drives.cover, when set),
 * then reports sid 7 (ended); firmware from 20200717
 * reports its play_url and, once it ended, plays the next file itself (moveOn). Vinyl: /gochild?id=181,
 * /SetVinylRecord?start=1|0 (FAIL and state 2 when rec.storage is 0); /GetVinylRecord is the core's.
 */
final class Drives {
    private Drives() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        String id = params.getOrDefault("id", "");
        Properties state = RadioStandIn.state;
        if (command.equals("gochild") || command.equals("play_stn") || command.equals("play_url") || command.equals("LocalPlay")) {
            state.remove("drives.source"); // another source or item: the CD commands are no longer this part's
        }
        switch (command) {
            case "gochild":
                if (id.equals("104")) {
                    return bluetooth();
                }
                if (id.equals("181")) {
                    RadioStandIn.playing.clear();
                    return "<result>" + RadioStandIn.tag("id", "181") + "</result>";
                }
                if (id.equals("171") || id.equals("146") && "1".equals(state.getProperty("init.UART_CD"))) {
                    state.setProperty("drives.source", "cd");
                    state.setProperty("cd.disc", "1");
                    playDisc(0, 0);
                    return "<result>" + RadioStandIn.tag("id", id) + "</result>";
                }
                return null;
            case "UARTCD_PlayOP":
                return "cd".equals(state.getProperty("drives.source")) ? cdCommand(params.getOrDefault("cmd", "")) : null;
            case "play_stn":
                return playFile(id);
            case "SetVinylRecord":
                return record(params.get("start"));
            case "GetBTStatus":
                return btStatus();
            case "StartBTMatch":
                state.setProperty("bt.status", "2");
                state.setProperty("bt.name", "");
                state.setProperty("bt.pairing_since", String.valueOf(System.currentTimeMillis()));
                return "<result>OK</result>";
            case "BTCMD":
                return btCommand(params.get("cmd"));
            default:
                return null;
        }
    }

    /** /gochild?id=104: the radio turns to Bluetooth; its reply lists the paired devices' node 188 when a device was paired. */
    private static String bluetooth() {
        RadioStandIn.playing.clear();
        String paired = RadioStandIn.state.getProperty("bt.paired", "");
        return "<result>" + RadioStandIn.tag("BTList", RadioStandIn.state.getProperty("bt.list", "0"))
                + (paired.isEmpty() ? "" : "<item>" + RadioStandIn.tag("id", "188") + RadioStandIn.tag("name", "Paired devices") + "</item>")
                + "</result>";
    }

    /** /GetBTStatus: volume, mute, Status and the paired device's name; a pairing ends after bt.pair_seconds. */
    private static String btStatus() {
        Properties state = RadioStandIn.state;
        long since = Long.parseLong(state.getProperty("bt.pairing_since", "0"));
        if (since > 0 && System.currentTimeMillis() - since >= 1000L * Integer.parseInt(state.getProperty("bt.pair_seconds", "2"))) {
            state.remove("bt.pairing_since");
            state.setProperty("bt.status", "3");
            state.setProperty("bt.name", state.getProperty("bt.phone"));
            state.setProperty("bt.paired", state.getProperty("bt.phone"));
        }
        return "<result>" + RadioStandIn.tag("vol", state.getProperty("vol")) + RadioStandIn.tag("mute", state.getProperty("mute"))
                + RadioStandIn.tag("Status", state.getProperty("bt.status", "1")) + RadioStandIn.tag("name", state.getProperty("bt.name", ""))
                + "</result>";
    }

    /** /BTCMD?cmd=1|3|4: play/pause toggles 3 and 4; next and previous step bt.track; refused unless paired. */
    private static String btCommand(String cmd) {
        Properties state = RadioStandIn.state;
        String status = state.getProperty("bt.status", "1");
        if (!status.equals("3") && !status.equals("4")) {
            return "<result>FAIL</result>";
        }
        int track = Integer.parseInt(state.getProperty("bt.track", "1"));
        switch (String.valueOf(cmd)) {
            case "1":
                state.setProperty("bt.status", status.equals("4") ? "3" : "4");
                break;
            case "3":
                state.setProperty("bt.track", String.valueOf(track + 1));
                break;
            case "4":
                state.setProperty("bt.track", String.valueOf(Math.max(1, track - 1)));
                break;
            default:
                return "INVALID_CMD";
        }
        return "<result>OK</result>";
    }

    /** The folders of the UART CD disc (menu.json "uart_cd"). */
    private static JSONArray disc() {
        return RadioStandIn.menu.optJSONArray("uart_cd");
    }

    /** Plays track t of folder f of the disc: sid 6 (media), folder and track as status; sid 7 once it ended. */
    private static void playDisc(int folder, int track) {
        JSONArray folders = disc();
        folder = (folder % folders.length() + folders.length()) % folders.length();
        JSONArray tracks = folders.optJSONObject(folder).optJSONArray("tracks");
        track = Math.max(0, Math.min(track, tracks.length() - 1));
        RadioStandIn.state.setProperty("cd.folder", String.valueOf(folder));
        RadioStandIn.state.setProperty("cd.track", String.valueOf(track));
        JSONObject song = tracks.optJSONObject(track);
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("sid", "6"); // before the title: the player reads the title by the sid it last got
        tags.put("status", folders.optJSONObject(folder).optString("name") + " " + (track + 1) + "/" + tracks.length());
        tags.put("title", song.optString("name"));
        tags.put("artist", song.optString("artist"));
        tags.put("isAudioCD", "0");
        Map<String, String> end = new LinkedHashMap<>();
        end.put("sid", "7");
        end.put("status", "Stopped");
        RadioStandIn.pause(false);
        RadioStandIn.play(tags, song.optInt("seconds"), end);
    }

    /**
     * /UARTCD_PlayOP?cmd=n: 1 eject (again: the disc goes in), 3 next, 4 previous, 5 pause, 8 play,
     * 9-12 play mode 0-3, 13 next folder, 14 previous folder, 17 forward 10 s, 18 back 10 s, 19 end of seek.
     */
    private static String cdCommand(String cmd) {
        Properties state = RadioStandIn.state;
        int folder = Integer.parseInt(state.getProperty("cd.folder", "0"));
        int track = Integer.parseInt(state.getProperty("cd.track", "0"));
        boolean in = "1".equals(state.getProperty("cd.disc"));
        if (!in && !cmd.equals("1")) {
            return "<result>NO_DISC</result>";
        }
        int tracks = disc().optJSONObject(folder).optJSONArray("tracks").length();
        switch (cmd) {
            case "1":
                state.setProperty("cd.disc", in ? "0" : "1");
                if (in) {
                    Map<String, String> tags = new LinkedHashMap<>();
                    tags.put("sid", "17");
                    tags.put("status", "No disc");
                    RadioStandIn.play(tags, 0, new LinkedHashMap<>());
                } else {
                    playDisc(0, 0);
                }
                break;
            case "3":
                if (track + 1 < tracks) {
                    playDisc(folder, track + 1);
                } else {
                    playDisc(folder + 1, 0);
                }
                break;
            case "4":
                if (track > 0) {
                    playDisc(folder, track - 1);
                } else {
                    int previous = ((folder - 1) % disc().length() + disc().length()) % disc().length();
                    playDisc(previous, disc().optJSONObject(previous).optJSONArray("tracks").length() - 1);
                }
                break;
            case "5":
            case "8":
                RadioStandIn.playing.put("sid", cmd.equals("5") ? "9" : "6");
                RadioStandIn.pause(cmd.equals("5"));
                break;
            case "9":
            case "10":
            case "11":
            case "12":
                state.setProperty("cd.mode", String.valueOf(Integer.parseInt(cmd) - 9));
                break;
            case "13":
                playDisc(folder + 1, 0);
                break;
            case "14":
                playDisc(folder - 1, 0);
                break;
            case "17":
            case "18":
                long shift = cmd.equals("17") ? 10000 : -10000;
                RadioStandIn.playStarted = Math.min(System.currentTimeMillis(), RadioStandIn.playStarted - shift);
                break;
            case "19":
                break;
            default:
                return "INVALID_CMD";
        }
        return "<result>OK</result>";
    }

    /** /play_stn?id=F for a file F under 122 (USB), 146 (CD) or 8 (UPnP): plays it for its seconds; null for other ids. */
    private static String playFile(String id) {
        JSONObject file = RadioStandIn.nodes.get(id);
        String source = id.split("_")[0];
        if (file == null || !file.has("seconds") || !(source.equals("122") || source.equals("146") || source.equals("8"))) {
            return null;
        }
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("sid", "6"); // before the title: the player reads the title by the sid it last got
        tags.put("title", file.optString("name"));
        tags.put("name", file.optString("name")); // what the main screen's monitor reads (/background_play_status)
        if (RadioStandIn.state.getProperty("drives.cover") != null) {
            tags.put("album_img", RadioStandIn.state.getProperty("drives.cover"));
        }
        tags.put("artist", file.optString("artist"));
        tags.put("stream_format", file.optString("format"));
        tags.put("status", "Playing");
        if (newer()) {
            tags.put("play_url", file.optString("url")); // newer firmware reports what plays (moveOn)
        }
        Map<String, String> end = new LinkedHashMap<>();
        end.put("sid", "7");
        end.put("status", "Stopped");
        RadioStandIn.pause(false);
        RadioStandIn.play(tags, file.optInt("seconds"), end);
        RadioStandIn.state.setProperty("drives.file", id);
        return "<result>" + RadioStandIn.tag("rt", "OK") + RadioStandIn.tag("isfav", "0") + "</result>";
    }

    /** Firmware dated 2020-07-17 or later: the radio goes on to the next file by itself and reports its play_url. */
    private static boolean newer() {
        return Integer.parseInt(RadioStandIn.state.getProperty("ptver", "0")) >= 20200717;
    }

    /** Newer firmware, when a file it plays ended: the next file of its folder plays (past folders, round to the first). */
    static void moveOn() {
        String id = RadioStandIn.state.getProperty("drives.file", "");
        JSONObject folder = id.isEmpty() ? null : RadioStandIn.nodes.get(id.substring(0, id.lastIndexOf('_')));
        if (folder == null || !newer() || !RadioStandIn.ended() || !RadioStandIn.nodes.get(id).optString("url").equals(RadioStandIn.playing.get("play_url"))) {
            return;
        }
        JSONArray items = folder.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optString("id").equals(id)) {
                for (int j = 1; j <= items.length(); j++) {
                    JSONObject item = items.optJSONObject((i + j) % items.length());
                    if (item.has("url")) {
                        playFile(item.optString("id"));
                        return;
                    }
                }
            }
        }
    }

    /** /SetVinylRecord?start=1|0: recording starts onto the storage (rec.storage 1) or stops; state "recording" 0, 1, 2 (failed). */
    private static String record(String start) {
        Properties state = RadioStandIn.state;
        if ("1".equals(start)) {
            boolean storage = "1".equals(state.getProperty("rec.storage"));
            state.setProperty("recording", storage ? "1" : "2");
            return "<result>" + RadioStandIn.tag("rt", storage ? "OK" : "FAIL") + "</result>";
        }
        state.setProperty("recording", "0");
        return "<result>" + RadioStandIn.tag("rt", "OK") + "</result>";
    }
}
