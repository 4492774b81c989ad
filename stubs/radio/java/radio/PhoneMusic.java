/*
 * Stand-in for the radio playing music, intercom and multi-room streams fetched from the phone.
 */
package radio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in radio's part for music, intercom and multi-room streams played from the phone:
 * /LocalPlay?url=&name=[&save=1] and /Playpointedurl?url=&name= make the radio fetch the URL (the
 * phone's file server). It keeps what it got in its state (phone.url, phone.name, phone.bytes,
 * phone.wav: the seconds a WAV holds or "invalid", message.bytes for a saved message) and plays
 * the track for as long as its WAV header says, then reports it stopped.
 */
final class PhoneMusic {
    private PhoneMusic() {
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        if (!command.equals("LocalPlay") && !command.equals("Playpointedurl")) {
            return null;
        }
        String url = params.get("url");
        if (url == null || !url.startsWith("http://")) {
            return "<result><rt>FAIL</rt></result>";
        }
        String name = params.getOrDefault("name", "");
        RadioStandIn.state.setProperty("phone.url", url);
        RadioStandIn.state.setProperty("phone.name", name);
        RadioStandIn.state.setProperty("phone.bytes", "0");
        RadioStandIn.play(tags("1", "Connecting", name), 0, new LinkedHashMap<>());
        Thread fetch = new Thread(() -> fetch(url, name, "1".equals(params.get("save"))), "fetch-" + name);
        fetch.setDaemon(true);
        fetch.start();
        return "<result><rt>OK</rt></result>";
    }

    private static Map<String, String> tags(String sid, String status, String name) {
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("sid", sid);
        tags.put("status", status);
        tags.put("name", name);
        return tags;
    }

    /** Fetches the phone's URL (its server may open a moment after the request), then plays what it got. */
    private static void fetch(String url, String name, boolean save) {
        byte[] got = null;
        for (int attempt = 0; attempt < 50 && got == null; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    got = bytes.toByteArray();
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
        synchronized (RadioStandIn.state) {
            if (!url.equals(RadioStandIn.state.getProperty("phone.url"))) {
                return;
            }
            if (got == null) {
                RadioStandIn.play(tags("7", "Failed", name), 0, new LinkedHashMap<>());
                return;
            }
            int seconds = wavSeconds(got);
            RadioStandIn.state.setProperty("phone.bytes", String.valueOf(got.length));
            RadioStandIn.state.setProperty("phone.wav", seconds < 0 ? "invalid" : String.valueOf(seconds));
            if (save) {
                RadioStandIn.state.setProperty("message.bytes", String.valueOf(got.length));
            }
            RadioStandIn.play(tags("6", "Playing", name), Math.max(seconds, 1), tags("7", "Stopped", name));
            System.out.println("Stand-in radio " + RadioStandIn.ADDRESS + " got " + got.length + " bytes from " + url + " (" + name + ")");
        }
    }

    /** The whole seconds a RIFF/WAVE file holds (its data chunk's size over its byte rate; bytes after it are not played), or -1 if it is not a valid WAV. */
    static int wavSeconds(byte[] file) {
        if (file.length < 44 || !new String(file, 0, 4).equals("RIFF") || !new String(file, 8, 4).equals("WAVE")) {
            return -1;
        }
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = header.getInt(28);
        int dataSize = header.getInt(40);
        if (byteRate <= 0 || !new String(file, 36, 4).equals("data") || dataSize < 0 || dataSize > file.length - 44) {
            return -1;
        }
        return (int) Math.round((double) dataSize / byteRate);
    }
}
