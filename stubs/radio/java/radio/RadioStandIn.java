/*
 * Stand-in for the network radio (a device, not rebuilt here): a small HTTP server on 127.0.0.2,
 * ports 80 and 3388, that answers the URLs the app sends, computed from its data files
 * (stubs/radio/radio.properties, menu.json, cloud.json) and the state the requests change, and an
 * SSDP responder on UDP 1900 and 1969 that answers M-SEARCH. Tests and the start example run it
 * in-process with start() and stop(); main() runs it alone. The answers of each part of the radio
 * (setup, browsing, directory, cloud, sources, phone music, monitor) live in the classes of AREAS.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class RadioStandIn {
    public static final String ADDRESS = System.getProperty("standin.radio", "127.0.0.2");
    /** The radio's settings and state; tests may change them (a PIN, a flag) before they connect. */
    public static final Properties state = new Properties();
    /** Every request received, path and query, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Other stand-in radios on this machine (addresses) that an M-SEARCH is passed on to, as multicast reaches every radio. */
    public static final List<String> peers = Collections.synchronizedList(new ArrayList<>());

    private static final List<HttpServer> servers = new ArrayList<>();
    private static final List<DatagramSocket> ssdpSockets = new ArrayList<>();
    /** The menu tree (menu.json): nodes {id, name, items | url}, a folder's list id "list", and the preset slots. */
    static JSONObject menu;
    static final Map<String, JSONObject> nodes = new HashMap<>();
    /** What plays now: the /playinfo tags of the item, set by the part that started it; empty when stopped. */
    static final Map<String, String> playing = new LinkedHashMap<>();
    /** When the item began (System.currentTimeMillis()) and its length in seconds; 0 for a stream without end. */
    static long playStarted;
    static int playSeconds;
    /** The tags that replace the item's once its length has run out (how the radio reports an end). */
    static final Map<String, String> playingEnded = new LinkedHashMap<>();
    /** When the item was paused (its clock stands still), 0 while it plays. */
    static long pausedAt;

    public static synchronized void start() throws IOException {
        stop();
        state.clear();
        requests.clear();
        peers.clear();
        String dir = System.getProperty("radio.dir", "stubs/radio");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dir + "/radio.properties"), StandardCharsets.UTF_8)) {
            state.load(in);
        }
        try {
            menu = new JSONObject(new String(Files.readAllBytes(Paths.get(dir, "menu.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("menu.json: " + e.getMessage(), e);
        }
        nodes.clear();
        index(menu);
        playing.clear();
        Setup.start();
        Lists.start();
        Browse.start();
        Sources.start();
        for (int port : new int[] {1900, 1969}) {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), port));
            ssdpSockets.add(socket);
            Thread thread = new Thread(() -> answerSearches(socket), "ssdp-" + port);
            thread.setDaemon(true);
            thread.start();
        }
        for (int port : new int[] {80, 3388}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), port), 16);
            server.createContext("/", RadioStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.add(server);
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        for (DatagramSocket socket : ssdpSockets) {
            socket.close();
        }
        ssdpSockets.clear();
        Setup.stop();
    }

    /** Starts an item: its /playinfo tags, its length in seconds (0: no end) and the tags reported once it ended. */
    static void play(Map<String, String> tags, int seconds, Map<String, String> endTags) {
        playing.clear();
        playing.putAll(tags);
        playingEnded.clear();
        playingEnded.putAll(endTags);
        playStarted = System.currentTimeMillis();
        playSeconds = seconds;
        pausedAt = 0;
    }

    /** Pauses (true) or resumes (false) the item: its time played stands still while paused. */
    static void pause(boolean paused) {
        long now = System.currentTimeMillis();
        if (paused && pausedAt == 0) {
            pausedAt = now;
        } else if (!paused && pausedAt != 0) {
            playStarted += now - pausedAt;
            pausedAt = 0;
        }
    }

    /** The clock of the item: now, or when it was paused. */
    private static long now() {
        return pausedAt != 0 ? pausedAt : System.currentTimeMillis();
    }

    static boolean ended() {
        return playSeconds > 0 && now() - playStarted >= playSeconds * 1000L;
    }

    /** /playinfo: the item's tags (with its end tags once ended), time played and length (hh:mm:ss), recording, volume and mute. */
    static String playinfo() {
        Drives.moveOn(); // newer firmware goes on to the next file by itself
        Map<String, String> tags = new LinkedHashMap<>(playing);
        if (ended()) {
            tags.putAll(playingEnded);
        }
        if (!playing.isEmpty()) {
            long played = Math.min((now() - playStarted) / 1000, playSeconds > 0 ? playSeconds : Long.MAX_VALUE);
            tags.putIfAbsent("playtime_left", clock(played));
            if (playSeconds > 0) {
                tags.putIfAbsent("file_time", clock(playSeconds));
            }
        }
        StringBuilder xml = new StringBuilder("<result>");
        tags.forEach((name, value) -> xml.append(tag(name, value)));
        xml.append(tag("rec_sts", state.getProperty("recording", "0"))); // recording: 0 idle, 1 on, 2 failed
        return xml.append(tag("vol", state.getProperty("vol"))).append(tag("mute", state.getProperty("mute"))).append("</result>").toString();
    }

    static String clock(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Answers each M-SEARCH with the responses of a UPnP media renderer (root device, its uuid and
     * its device type), each naming the radio ("Server: DMR_<name> UPnP...") and its MAC.
     */
    private static void answerSearches(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH") || state.getProperty("wifi_ssid", "").isEmpty()) {
                    continue; // a radio not yet on a Wi-Fi network is not found
                }
                java.net.SocketAddress replyTo = packet.getSocketAddress();
                java.util.regex.Matcher relayed = java.util.regex.Pattern.compile("X-Reply-To: ([\\d.]+):(\\d+)").matcher(request);
                boolean passedOn = relayed.find();
                if (passedOn) {
                    replyTo = new InetSocketAddress(relayed.group(1), Integer.parseInt(relayed.group(2))); // a search another radio passed on
                }
                String name = URLEncoder.encode(state.getProperty("name"), StandardCharsets.UTF_8).replace("+", "%20");
                String uuid = "uuid:" + state.getProperty("mac").replace(":", "").toLowerCase();
                for (String type : new String[] {"upnp:rootdevice", uuid, "urn:schemas-upnp-org:device:MediaRenderer:1"}) {
                    String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: http://" + ADDRESS + "/description.xml\r\n"
                            + "Server: DMR_" + name + " UPnP/1.0 DLNADOC/1.50\r\n"
                            + "MAC: " + state.getProperty("mac") + "\r\n"
                            + "ST: " + type + "\r\nUSN: " + uuid + (type.equals(uuid) ? "" : "::" + type) + "\r\n\r\n";
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, replyTo));
                }
                // multicast reaches every radio on a real network: pass the phone's search on to the other stand-ins
                byte[] relay = (request.trim() + "\r\nX-Reply-To: " + packet.getAddress().getHostAddress() + ":" + packet.getPort() + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                for (String peer : passedOn ? new String[0] : peers.toArray(new String[0])) {
                    socket.send(new DatagramPacket(relay, relay.length, InetAddress.getByName(peer), socket.getLocalPort()));
                }
            } catch (IOException e) {
                // closed by stop(), or one packet lost: go on while open
            }
        }
    }

    private static void index(JSONObject node) {
        nodes.put(node.optString("id"), node);
        if (node.has("list")) {
            nodes.put(node.optString("list"), node); // a folder's own list: its items are "<list>_<n>"
        }
        JSONArray items = node.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            index(items.optJSONObject(i));
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in radio on " + ADDRESS + " ports 80 and 3388");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Map<String, String> params = parse(query);
        String reply;
        synchronized (state) {
            reply = answer(path.substring(1), params);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        String type = "text/xml; charset=utf-8";
        if (path.equals("/list_airable") || reply.startsWith("{")) {
            // The radio hands cloud-service listings on gzip-compressed, typed application/zip.
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            type = "application/zip";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String command, Map<String, String> params) {
        switch (command) {
            case "init":
                return init(params);
            case "setvol":
                return setVolume(params);
            case "getdlnaname":
                return "<result>" + tag("name", state.getProperty("name")) + "</result>";
            case "setdlnaname":
                state.setProperty("name", params.get("name"));
                return "<result>OK</result>";
            case "list_airable":
                return cloudPage(params.get("url"));
            case "list":
                return list(params);
            case "hotkeylist":
                return hotkeys();
            case "GetVinylRecord":
                return "<result>" + tag("rt", state.getProperty("recording", "0")) + tag("vol", state.getProperty("vol"))
                        + tag("mute", state.getProperty("mute")) + "</result>";
            case "playinfo":
                return playinfo();
            case "checknewsw":
                return "<result>" + state.getProperty("new_firmware") + "</result>";
            default:
                for (Area area : AREAS) {
                    String reply = area.answer(command, params);
                    if (reply != null) {
                        return reply;
                    }
                }
                return "INVALID_CMD";
        }
    }

    /** A part of the radio: answers the commands it knows, null for the others. */
    interface Area {
        String answer(String command, Map<String, String> params);
    }

    // Drives and Sources come before the general parts: they answer /gochild and /play_stn only for their own sources.
    // Podcasts comes after Drives (its /UARTCD_PlayOP while the CD plays) and before Browse (/play_stn of an episode).
    static final Area[] AREAS = {Setup::answer, Drives::answer, Sources::answer, Podcasts::answer, Browse::answer, Lists::answer, Directory::answer,
        Cloud::answer, PhoneMusic::answer, Monitor::answer};

    /** /init?language=xx[&PIN=p]: the radio's version and flags, or PIN_Result 1 (no PIN) / 2 (wrong PIN). */
    private static String init(Map<String, String> params) {
        String pin = state.getProperty("pin", "");
        if (!pin.isEmpty() && !pin.equals(params.get("PIN"))) {
            return "<result><PIN_Result>" + (params.containsKey("PIN") ? 2 : 1) + "</PIN_Result></result>";
        }
        StringBuilder xml = new StringBuilder("<result>");
        xml.append(tag("ptver", state.getProperty("ptver")));
        xml.append(tag("version", state.getProperty("version")));
        xml.append(tag("MAC", state.getProperty("mac")));
        xml.append(tag("BRAND", state.getProperty("brand")));
        xml.append(tag("MaxVol", state.getProperty("max_vol")));
        xml.append(tag("lang", params.getOrDefault("language", "en")));
        String current = Browse.current();
        if (current != null) {
            // what the radio plays when the app connects: the menu it was played from (75, 87, 100; a folder's list: the source above it, 52), its name
            JSONObject from = nodes.get(current.substring(0, current.lastIndexOf('_')));
            xml.append(tag("cur_play_menu_id", (from == null ? current : from.optString("id")).split("_")[0])).append(tag("cur_play_name", playing.get("name")));
        }
        xml.append(Cloud.current()); // a cloud track that plays: its service
        for (String key : state.stringPropertyNames()) {
            if (key.startsWith("init.")) {
                xml.append(tag(key.substring(5), state.getProperty(key)));
            }
        }
        return xml.append("</result>").toString();
    }

    /** /setvol?vol=N&mute=0|1: keeps the volume (within 0..max_vol) and mute, replies both. */
    private static String setVolume(Map<String, String> params) {
        if (params.containsKey("vol")) {
            int max = Integer.parseInt(state.getProperty("max_vol"));
            int vol = Math.max(0, Math.min(max, Integer.parseInt(params.get("vol"))));
            state.setProperty("vol", String.valueOf(vol));
        }
        if (params.containsKey("mute")) {
            state.setProperty("mute", params.get("mute").equals("1") ? "1" : "0");
        }
        return "<result>" + tag("vol", state.getProperty("vol")) + tag("mute", state.getProperty("mute")) + "</result>";
    }

    /** /list?id=X&start=S&count=C: up to C items of menu node X from the S-th (1-based). */
    private static String list(Map<String, String> params) {
        JSONObject node = nodes.get(params.get("id"));
        JSONArray items = node == null ? null : node.optJSONArray("items");
        if (node != null && node.has("cloud")) {
            return cloudPage(node.optString("cloud")); // the cloud root: the radio hands on the service's page
        }
        if (items == null) {
            return "<menu><error>NO_SUCH_LIST</error></menu>";
        }
        int start = Math.max(1, Integer.parseInt(params.getOrDefault("start", "1")));
        int count = Integer.parseInt(params.getOrDefault("count", String.valueOf(items.length())));
        StringBuilder xml = new StringBuilder();
        int returned = 0;
        for (int i = start - 1; i < items.length() && returned < count; i++, returned++) {
            JSONObject item = items.optJSONObject(i);
            xml.append("<item>").append(tag("id", item.optString("id"))).append(tag("name", item.optString("name")))
                    .append(tag("status", item.optString("status", item.has("url") ? "file" : "content"))).append(Podcasts.tags(item)).append("</item>");
        }
        return "<menu>" + tag("item_total", String.valueOf(items.length())) + tag("item_return", String.valueOf(returned))
                + xml + "</menu>";
    }

    /** /hotkeylist: the preset slots, 75_0 to 75_4; an empty slot is an "emptyfile" named "Empty" (the app cannot read an empty name). */
    private static String hotkeys() {
        JSONArray presets = menu.optJSONArray("presets");
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < presets.length(); i++) {
            JSONObject station = nodes.get(presets.optString(i, ""));
            xml.append("<item>").append(tag("id", "75_" + i))
                    .append(tag("name", station == null ? "Empty" : station.optString("name")))
                    .append(tag("status", station == null ? "emptyfile" : "file")).append("</item>");
        }
        return "<menu>" + tag("item_total", String.valueOf(presets.length())) + tag("item_return", String.valueOf(presets.length()))
                + xml + "</menu>";
    }

    /** /list_airable?url=U: the cloud page U of stubs/radio/cloud.json (or of the cloud service), as JSON, with its url. */
    private static String cloudPage(String url) {
        if (url.startsWith("https://")) {
            return Cloud.fetch(url); // a page of the cloud service: the radio asks the service
        }
        try {
            String dir = System.getProperty("radio.dir", "stubs/radio");
            String text = new String(Files.readAllBytes(Paths.get(dir, "cloud.json")), StandardCharsets.UTF_8);
            JSONObject page = new JSONObject(text).optJSONObject(url);
            if (page == null) {
                return new JSONObject().put("error", "no such page").put("url", url).toString();
            }
            return page.put("url", url).toString();
        } catch (IOException | JSONException e) {
            return "Error";
        }
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
