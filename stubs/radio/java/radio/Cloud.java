/*
 * Stand-in for the radio's cloud-music part: playing, rating and stepping through the cloud service's
 * tracks.
 */
package radio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in radio's part for cloud music played through the radio: the cloud folder (node with
 * "cloud" in menu.json), /AirablePlay and /AirableAction, which the radio, signed in to the cloud
 * service with the AirableUrl/AirableSecret it hands on in /init, asks of that service and hands on;
 * /AirableGetPrevNextSong (the entries around the one that plays, in the listing the service names
 * as the track's parent) and /init's cloud_music. State: cloud.list and cloud.song_N (the listing
 * and number of what plays); a test may set cloud.play (a track's url) and cloud.song_N before the
 * app connects: the radio plays that track when switched on.
 */
final class Cloud {
    /** The track that plays now (its /AirablePlay reply), for /back_play_airable. */
    private static String track = "";

    private Cloud() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        switch (command) {
            case "gochild":
                JSONObject node = RadioStandIn.nodes.get(params.getOrDefault("id", ""));
                if (node == null || !node.has("cloud")) {
                    return null;
                }
                Lists.path.push(node.optString("id")); // the radio is in the cloud folder: /back leaves it
                return "<result>" + RadioStandIn.tag("id", node.optString("id")) + "</result>";
            case "AirablePlay":
                return play(params.getOrDefault("url", ""), params.getOrDefault("song_N", "0"));
            case "AirableGetPrevNextSong":
                return prevNext();
            case "back_play_airable":
                return track;
            case "AirableAction":
                return fetch(params.getOrDefault("url", ""));
            default:
                return null;
        }
    }

    /** For /init: cloud_music with the service whose track plays, "" when none does; starts the power-on track (cloud.play) once. */
    static String current() {
        String url = RadioStandIn.state.getProperty("cloud.play", "");
        if (!url.isEmpty()) {
            RadioStandIn.state.remove("cloud.play");
            play(url, RadioStandIn.state.getProperty("cloud.song_N", "1"));
        }
        try {
            String service = new JSONArray(new JSONObject(track).getJSONObject("content").getString("id")).getString(0);
            return RadioStandIn.playing.containsKey("airable_logo_img") ? RadioStandIn.tag("cloud_music", service) : "";
        } catch (JSONException e) {
            return "";
        }
    }

    /** /AirableGetPrevNextSong: name, url and number of the entries before and after the one that plays; none past either end. */
    private static String prevNext() {
        StringBuilder xml = new StringBuilder("<result>");
        int number = Integer.parseInt(RadioStandIn.state.getProperty("cloud.song_N", "0"));
        try {
            for (String side : new String[] {"prev", "next"}) {
                int n = side.equals("prev") ? number - 1 : number + 1;
                JSONObject entry = entry(RadioStandIn.state.getProperty("cloud.list", ""), n);
                if (entry != null) {
                    xml.append(RadioStandIn.tag(side + "_name", entry.getString("title")))
                            .append(RadioStandIn.tag(side + "_url", entry.getJSONArray("streams").getJSONObject(0).getString("url")))
                            .append(RadioStandIn.tag(side + "_songN", String.valueOf(n)));
                }
            }
        } catch (JSONException e) {
            return "Error";
        }
        return xml.append("</result>").toString();
    }

    /** The n-th entry (from 1) of the service's listing at url, through its next pages; null when there is none. */
    private static JSONObject entry(String url, int n) throws JSONException {
        for (int first = 1; n >= first && !url.isEmpty(); ) {
            JSONObject content = new JSONObject(fetch(url)).getJSONObject("content");
            JSONArray entries = content.getJSONArray("entries");
            if (n < first + entries.length()) {
                return entries.getJSONObject(n - first);
            }
            first += entries.length();
            JSONObject pages = content.optJSONObject("pagination");
            url = pages == null || entries.length() == 0 ? "" : pages.optString("next");
        }
        return null;
    }

    /** Asks the service for the track, plays it for its length (ended: sid 7) and replies the service's answer. */
    private static String play(String url, String number) {
        String reply = fetch(url);
        try {
            JSONObject content = new JSONObject(reply).getJSONObject("content");
            Map<String, String> tags = new LinkedHashMap<>();
            tags.put("status", "Playing");
            tags.put("sid", "3");
            JSONArray streams = content.getJSONArray("streams");
            tags.put("stream_format", streams.getJSONObject(0).optString("title"));
            for (int i = 0; i < streams.length(); i++) {
                if (streams.getJSONObject(i).optString("url").equals(url)) {
                    tags.put("stream_format", streams.getJSONObject(i).optString("title")); // the quality asked for
                }
            }
            tags.put("airable_logo_img", content.getJSONArray("images").getJSONObject(0).optString("url"));
            tags.put("artist", content.getJSONObject("artist").optString("title"));
            tags.put("title", content.optString("title"));
            tags.put("song", content.getJSONObject("album").optString("title"));
            RadioStandIn.play(tags, content.optInt("length", 0), Map.of("status", "Stopped", "sid", "7"));
            track = reply;
            RadioStandIn.state.setProperty("cloud.list", content.optString("parent"));
            RadioStandIn.state.setProperty("cloud.song_N", number);
        } catch (JSONException | RuntimeException e) {
            return "Error";
        }
        return reply;
    }

    /** GET url from the cloud service, signed in as this radio. */
    static String fetch(String url) {
        try {
            String secret = RadioStandIn.state.getProperty("init.AirableSecret");
            String host = "https://" + RadioStandIn.state.getProperty("init.AirableUrl");
            String device = RadioStandIn.state.getProperty("mac");
            String salt = Long.toHexString(System.nanoTime());
            JSONObject session = new JSONObject(get(host + "/authentication?device=" + URLEncoder.encode(device, StandardCharsets.UTF_8)
                    + "&name=radio&version=1.0&locale=en&salt=" + salt + "&signature=" + md5(device + "en" + salt + secret), null));
            String token = session.getString("token");
            String sign = token + ":" + md5(token + secret + session.getString("time"));
            return get(url, "Basic " + Base64.getEncoder().encodeToString(sign.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | JSONException | RuntimeException e) {
            return "Error";
        }
    }

    private static String get(String url, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
