/*
 * Stand-in for the radio's podcast part: episodes, seeking, downloads and podcast presets.
 */
package radio;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The stand-in radio's part for podcasts played through the radio. Menu node 191 (menu.json) holds
 * the podcasts (each with its podcast_id, its episodes in its own list); an episode has a url, its
 * length in seconds and its pub_date_ms. /play_stn of an episode plays it (sid 6, then 7 once its
 * length ran out); while one plays, /UARTCD_PlayOP?cmd=3|4 plays the next/previous episode of its
 * list and /UARTCD_PlayOP?seek=S&abs=0|1 moves by S seconds (abs=0) or to S (abs=1). State
 * "podcast.playing" is the episode's id. /PodDownload?id=&action=start|cancel downloads an episode
 * (its "mb") onto the radio's free space (podcast.free_mb) in podcast.download_seconds; the radio
 * shows its download screen until /back. /PodDownloadSts: status 1 (with percentage) while it runs,
 * 2 done (the episode's list says download 1), 3 failed (the space ran out). Podcast presets: five
 * slots (state "podcast.preset.n" = the podcast's menu id, n 0 to 4); /setfav?id=191&item=I&favpos=P
 * saves podcast 191_I into slot P (1 to 5; 0: the first free one); /PodHotKeyList lists the slots
 * (192_n); list 192 (/gochild?id=192, /list) holds the five slots, a saved podcast opening its episodes;
 * /delfav?item=n while the radio shows list 192 empties slot n.
 */
final class Podcasts {
    private Podcasts() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        String id = params.getOrDefault("id", "");
        switch (command) {
            case "play_stn":
                return episode(id) == null ? null : play(id);
            case "UARTCD_PlayOP":
                return playingEpisode() == null ? null : steer(params);
            case "PodDownload":
                return download(id, params.getOrDefault("action", ""));
            case "PodDownloadSts":
                return downloadStatus();
            case "setfav":
                return RadioStandIn.nodes.containsKey(id + "_" + params.get("item")) && RadioStandIn.nodes.get(id + "_" + params.get("item")).has("podcast_id")
                        ? savePreset(id + "_" + params.get("item"), params.getOrDefault("favpos", "0")) : null;
            case "PodHotKeyList":
                return presets();
            case "delfav": // while the radio shows the podcast presets: empties slot item (then another part's, the station presets')
                return !"192".equals(Lists.path.peek()) ? null
                        : "<result>" + (RadioStandIn.state.remove("podcast.preset." + params.get("item")) == null ? "FAIL" : "OK") + "</result>";
            case "gochild":
                if (id.equals("192") || id.startsWith("192_")) {
                    presets(); // the list of saved podcasts as the radio holds it now (part Lists goes into it)
                }
                return null;
            case "back": {
                // back from the download screen: to the list it was opened from; otherwise another part's
                String list = (String) RadioStandIn.state.remove("podcast.view");
                return list == null ? null : "<result>" + RadioStandIn.tag("id", list) + "</result>";
            }
            default:
                return null;
        }
    }

    /** The extra /list tags of a menu item: a podcast's podcast_id, an episode's pub_date_ms and download (1 when on the radio). */
    static String tags(JSONObject item) {
        StringBuilder xml = new StringBuilder();
        if (item.has("podcast_id")) {
            xml.append(RadioStandIn.tag("podcast_id", item.optString("podcast_id")));
        }
        if (item.has("pub_date_ms")) {
            xml.append(RadioStandIn.tag("pub_date_ms", item.optString("pub_date_ms")));
            xml.append(RadioStandIn.tag("download", RadioStandIn.state.getProperty("podcast.downloaded." + item.optString("id"), "0")));
        }
        return xml.toString();
    }

    /** The episode node with this id ("list_n" of a podcast's list), null when it is none. */
    private static JSONObject episode(String id) {
        int cut = id.lastIndexOf('_');
        JSONObject podcast = cut < 0 ? null : RadioStandIn.nodes.get(id.substring(0, cut));
        if (podcast == null || !podcast.has("podcast_id")) {
            return null;
        }
        JSONObject node = RadioStandIn.nodes.get(id);
        return node != null && node.has("pub_date_ms") ? node : null;
    }

    /** The id of the episode that plays now, null when none does. */
    private static String playingEpisode() {
        String id = RadioStandIn.state.getProperty("podcast.playing", "");
        JSONObject node = episode(id);
        return node != null && node.optString("pub_date_ms").equals(RadioStandIn.playing.get("pub_date_ms")) ? id : null;
    }

    /** Plays the episode from its start: its title, dates and length. */
    private static String play(String id) {
        JSONObject node = episode(id);
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("sid", "6"); // playing; 9 paused, 7 ended
        tags.put("status", "Playing");
        tags.put("title", node.optString("name"));
        tags.put("name", node.optString("name")); // what the main screen's monitor reads (/background_play_status)
        tags.put("epi_date", node.optString("pub_date_ms"));
        tags.put("pub_date_ms", node.optString("pub_date_ms"));
        Map<String, String> end = new LinkedHashMap<>();
        end.put("sid", "7");
        end.put("status", "Stopped");
        RadioStandIn.pause(false);
        RadioStandIn.play(tags, node.optInt("seconds"), end);
        RadioStandIn.state.setProperty("podcast.playing", id);
        return "<result>" + RadioStandIn.tag("rt", "OK") + RadioStandIn.tag("isfav", "0") + "</result>";
    }

    /** /UARTCD_PlayOP while an episode plays: cmd 3 next, 4 previous episode of its list; seek by or to seconds. */
    private static String steer(Map<String, String> params) {
        String id = playingEpisode();
        String cmd = params.getOrDefault("cmd", "");
        if (cmd.equals("3") || cmd.equals("4")) {
            int cut = id.lastIndexOf('_');
            String other = id.substring(0, cut + 1) + (Integer.parseInt(id.substring(cut + 1)) + (cmd.equals("3") ? 1 : -1));
            return episode(other) == null ? "<result>FAIL</result>" : play(other);
        }
        if (params.containsKey("seek")) {
            long now = RadioStandIn.pausedAt != 0 ? RadioStandIn.pausedAt : System.currentTimeMillis();
            long played = (now - RadioStandIn.playStarted) / 1000;
            long seek = Long.parseLong(params.get("seek"));
            long to = Math.max(0, Math.min(RadioStandIn.playSeconds, "1".equals(params.get("abs")) ? seek : played + seek));
            RadioStandIn.playStarted = now - to * 1000;
            return "<result>OK</result>";
        }
        return "INVALID_CMD";
    }

    /** /PodDownload?id=E&action=start|cancel: starts the episode's download (one at a time) or cancels the running one. */
    private static String download(String id, String action) {
        Properties state = RadioStandIn.state;
        if (action.equals("cancel")) {
            boolean running = state.remove("podcast.dl.id") != null;
            return "<result>" + (running ? "OK" : "FAIL") + "</result>";
        }
        if (!action.equals("start") || episode(id) == null) {
            return "<result>NO_SUCH_EPISODE</result>";
        }
        if (state.containsKey("podcast.dl.id")) {
            return "<result>BUSY</result>";
        }
        state.setProperty("podcast.dl.id", id);
        state.setProperty("podcast.dl.since", String.valueOf(System.currentTimeMillis()));
        state.setProperty("podcast.dl.status", "1");
        state.setProperty("podcast.view", id.substring(0, id.lastIndexOf('_')));
        return "<result>OK</result>";
    }

    /** /PodDownloadSts: the running download's status and percentage from the clock; at its end it is kept (2) or fails (3) by the free space. */
    private static String downloadStatus() {
        Properties state = RadioStandIn.state;
        String id = state.getProperty("podcast.dl.id");
        int percentage = 0;
        if (id != null) {
            long took = System.currentTimeMillis() - Long.parseLong(state.getProperty("podcast.dl.since"));
            percentage = (int) Math.min(100, took / (10L * Integer.parseInt(state.getProperty("podcast.download_seconds"))));
            int mb = episode(id).optInt("mb");
            int free = Integer.parseInt(state.getProperty("podcast.free_mb"));
            if (mb * percentage / 100 > free) {
                state.setProperty("podcast.dl.status", "3"); // the space ran out: what was written is dropped
                state.remove("podcast.dl.id");
            } else if (percentage == 100) {
                state.setProperty("podcast.dl.status", "2");
                state.setProperty("podcast.downloaded." + id, "1");
                state.setProperty("podcast.free_mb", String.valueOf(free - mb));
                state.remove("podcast.dl.id");
            }
        }
        return "<result>" + RadioStandIn.tag("status", state.getProperty("podcast.dl.status", "0"))
                + RadioStandIn.tag("percentage", String.valueOf(percentage)) + "</result>";
    }

    /** /setfav of a podcast: into slot favpos (1 to 5; 0: the first free one); EXIST when a slot holds it already. */
    private static String savePreset(String podcast, String favpos) {
        Properties state = RadioStandIn.state;
        int slot = Integer.parseInt(favpos) - 1;
        for (int i = 0; i < 5; i++) {
            if (podcast.equals(state.getProperty("podcast.preset." + i))) {
                return "<result>" + RadioStandIn.tag("rt", "EXIST") + "</result>";
            }
            if (slot < 0 && !state.containsKey("podcast.preset." + i)) {
                slot = i;
            }
        }
        if (slot < 0 || slot > 4) {
            return "<result>" + RadioStandIn.tag("rt", "FAIL") + "</result>";
        }
        state.setProperty("podcast.preset." + slot, podcast);
        return "<result>" + RadioStandIn.tag("rt", "OK") + "</result>";
    }

    /**
     * /PodHotKeyList: the five slots 192_n, a saved podcast's name, status content and podcast_id, an
     * empty slot "Empty" (emptyfile); also remakes menu node 192, the five slots, a saved podcast's 192_n with its episodes.
     */
    private static String presets() {
        StringBuilder xml = new StringBuilder();
        JSONArray saved = new JSONArray();
        for (int i = 0; i < 5; i++) {
            JSONObject podcast = RadioStandIn.nodes.get(RadioStandIn.state.getProperty("podcast.preset." + i, ""));
            xml.append("<item>").append(RadioStandIn.tag("id", "192_" + i))
                    .append(RadioStandIn.tag("name", podcast == null ? "Empty" : podcast.optString("name")))
                    .append(RadioStandIn.tag("status", podcast == null ? "emptyfile" : "content"))
                    .append(podcast == null ? "" : RadioStandIn.tag("podcast_id", podcast.optString("podcast_id"))).append("</item>");
            try {
                JSONObject slot = podcast == null ? new JSONObject().put("name", "Empty").put("status", "emptyfile") : new JSONObject(podcast.toString());
                saved.put(slot.put("id", "192_" + i));
                RadioStandIn.nodes.put(slot.getString("id"), slot);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            RadioStandIn.nodes.put("192", new JSONObject().put("id", "192").put("name", "Podcast presets").put("items", saved));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return "<menu>" + RadioStandIn.tag("item_total", "5") + RadioStandIn.tag("item_return", "5") + xml + "</menu>";
    }
}
