/*
 * Stand-in for the radio's setup part: the Wi-Fi provisioning a new radio listens for on UDP 10000
 * (the network name and password carried by datagram lengths), the radio's own Wi-Fi (network
 * list from stubs/radio/networks.txt, /setwifi), system info, firmware update, SMS, start-up logo.
 */
package radio;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The stand-in radio's part for setup: Wi-Fi provisioning on UDP 10000, the radio's own Wi-Fi, system info, firmware update, SMS, start-up logo. */
final class Setup {
    private static DatagramSocket provisioning;

    private Setup() {
    }

    static void start() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(RadioStandIn.ADDRESS), 10000));
        provisioning = socket;
        Thread thread = new Thread(() -> listen(socket), "provisioning");
        thread.setDaemon(true);
        thread.start();
    }

    static void stop() {
        if (provisioning != null) {
            provisioning.close();
            provisioning = null;
        }
    }

    /** The reply to a command of this part, or null when the command is another part's. */
    static String answer(String command, Map<String, String> params) {
        switch (command) {
            case "wifilist":
                return wifiList();
            case "setwifi":
                return setWifi(params.getOrDefault("ssid", ""), params.getOrDefault("pw", ""));
            case "GetSystemInfo":
                return systemInfo();
            case "updatenewsw":
                return update();
            case "GetSMSMsg":
                return "<result>" + RadioStandIn.tag("SMSMsg", RadioStandIn.state.getProperty("sms_msg", "")) + "</result>";
            case "SetSMSMsg":
                RadioStandIn.state.setProperty("sms_msg", params.getOrDefault("msg", ""));
                return "<result>OK</result>";
            case "mylogo":
                return RadioStandIn.state.getProperty("logo").equals("1") ? logo(params.getOrDefault("url", "")) : null;
            default:
                return null;
        }
    }

    /** /mylogo?url=: fetches the start-up picture from the URL (the phone) and keeps it (state logo_jpeg, Base64) when it is a JPEG. */
    private static String logo(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            byte[] jpeg;
            try (InputStream in = connection.getInputStream()) {
                jpeg = in.readAllBytes();
            }
            if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
                return "<result><rt>FAIL</rt></result>";
            }
            RadioStandIn.state.setProperty("logo_jpeg", Base64.getEncoder().encodeToString(jpeg));
            return "<result><rt>OK</rt></result>";
        } catch (IOException | IllegalArgumentException e) {
            return "<result><rt>FAIL</rt></result>";
        }
    }

    /** /GetSystemInfo: firmware version, MAC, the joined network (its lock and signal from networks.txt) and the network settings. */
    private static String systemInfo() {
        Properties state = RadioStandIn.state;
        String ssid = state.getProperty("wifi_ssid", "");
        String[] joined = {ssid, "N", "0"};
        for (String[] network : networks()) {
            if (network[0].equals(ssid)) {
                joined = network;
            }
        }
        String[][] tags = {{"SW_Ver", state.getProperty("version")}, {"status", ssid.isEmpty() ? "Not connected" : "Connected"},
            {"MAC", state.getProperty("mac")}, {"SSID", ssid}, {"IP", RadioStandIn.ADDRESS}, {"Subnet", state.getProperty("net.subnet")},
            {"Gateway", state.getProperty("net.gateway")}, {"DNS1", state.getProperty("net.dns1")}, {"DNS2", state.getProperty("net.dns2")},
            {"Signal", joined[2]}, {"Encryption", joined[1].equals("Y") ? "WPA2" : "None"}};
        StringBuilder xml = new StringBuilder("<result>");
        for (String[] tag : tags) {
            xml.append(RadioStandIn.tag(tag[0], tag[1]));
        }
        return xml.append("</result>").toString();
    }

    /**
     * /updatenewsw: with a newer firmware offered, the first call starts installing it; PROCESSING
     * until update_seconds have passed, then the radio runs new_version and answers OK.
     */
    private static String update() {
        Properties state = RadioStandIn.state;
        long now = System.currentTimeMillis();
        if (!state.containsKey("update_until")) {
            if (!state.getProperty("new_firmware").equals("YES")) {
                return "<result>FAIL</result>";
            }
            state.setProperty("update_until", String.valueOf(now + 1000L * Integer.parseInt(state.getProperty("update_seconds"))));
        }
        if (now < Long.parseLong(state.getProperty("update_until"))) {
            return "<result>PROCESSING</result>";
        }
        state.remove("update_until");
        state.setProperty("version", state.getProperty("new_version"));
        state.setProperty("new_firmware", "NO");
        return "<result>OK</result>";
    }

    /** The networks the radio sees (stubs/radio/networks.txt): name, locked Y/N, signal 0-3. */
    private static List<String[]> networks() {
        List<String[]> list = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("radio.dir", "stubs/radio"), "networks.txt"), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && line.contains("|")) {
                    list.add(line.split("\\|"));
                }
            }
        } catch (IOException e) {
            // no networks seen
        }
        return list;
    }

    private static String wifiList() {
        StringBuilder xml = new StringBuilder("<wifilist>");
        for (String[] network : networks()) {
            xml.append("<item>").append(RadioStandIn.tag("ssid", network[0])).append(RadioStandIn.tag("encryption", network[1]))
                    .append(RadioStandIn.tag("signal", network[2])).append("</item>");
        }
        return xml.append("</wifilist>").toString();
    }

    /**
     * /setwifi?ssid=&pw=: joins a network it sees (a locked one needs a password of 8 or more
     * characters): keeps it and leaves setup mode (no wifi_set_url in /init any more).
     */
    private static String setWifi(String ssid, String password) {
        for (String[] network : networks()) {
            if (network[0].equals(ssid) && (network[1].equals("N") || password.length() >= 8)) {
                RadioStandIn.state.setProperty("wifi_ssid", ssid);
                RadioStandIn.state.setProperty("wifi_pw", password);
                RadioStandIn.state.remove("init.wifi_set_url");
                return "<result>OK</result>";
            }
        }
        return "<result>FAIL</result>";
    }

    /**
     * Reads the lengths of the datagrams as the radio does; once the network name and password are
     * read, the radio keeps them (state wifi_ssid, wifi_pw: it joins that network) and answers the
     * sender's port 10000 with the salt the sender put between them.
     */
    private static void listen(DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        LengthDecoder decoder = new LengthDecoder();
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String payload = decoder.add(packet.getLength());
                if (payload == null) {
                    continue;
                }
                String password = payload.substring(0, decoder.codeLength);
                char salt = payload.charAt(decoder.codeLength);
                String ssid = payload.substring(decoder.codeLength + 1);
                synchronized (RadioStandIn.state) {
                    RadioStandIn.state.setProperty("wifi_ssid", plain(ssid));
                    RadioStandIn.state.setProperty("wifi_pw", plain(password));
                }
                byte[] reply = new byte[16];
                Arrays.fill(reply, (byte) salt);
                socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 10000));
                decoder = new LengthDecoder();
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or a packet that fits nothing: go on while open
            }
        }
    }

    /** A value under 16 bytes travels AES-encrypted (key and IV: the app's placeholder strings) in Base64. */
    private static String plain(String value) {
        if (value.length() != 24 || !value.endsWith("==")) {
            return value;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_PLACEHOLDER".substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("AES_IV_PLACEHOLDER".substring(0, 16).getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8).replaceAll("\u0000+$", "");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The lengths, in groups: preamble 1,2,3,4; header (total length high nibble, 0x10|low,
     * 0x20|crc high, 0x30|crc low of the name); password length (0x40|high, 0x50|low,
     * 0x60|crc high, 0x70|crc low); chunks (0x80|crc, 0x80|index, 0x100|byte ...) of
     * password + salt + name, four bytes a chunk.
     */
    private static final class LengthDecoder {
        private final int[] last = new int[4];
        private int total = -1;
        private int nameCrc;
        int codeLength = -1;
        private int chunkCrc;
        private int chunkIndex = -1;
        private final StringBuilder chunk = new StringBuilder();
        private final Map<Integer, String> chunks = new TreeMap<>();

        /** Takes one length; returns the payload once all of it was read, else null. */
        String add(int value) {
            if (value >= 0x100) {
                if (chunk.length() == 0 && last[3] >= 0x80 && last[3] < 0x100 && last[2] >= 0x80 && last[2] < 0x100) {
                    chunkCrc = last[2];
                    chunkIndex = last[3] & 0x7F;
                }
                chunk.append((char) (value & 0xFF));
            } else if (chunk.length() > 0) {
                endChunk();
            }
            System.arraycopy(last, 1, last, 0, 3);
            last[3] = value;
            if (value >= 0x30 && value < 0x40 && last[0] < 0x10 && last[1] >= 0x10 && last[1] < 0x20 && last[2] >= 0x20 && last[2] < 0x30) {
                total = ((last[0] == 8 ? 0 : last[0]) << 4) | (last[1] & 0xF);
                nameCrc = ((last[2] & 0xF) << 4) | (value & 0xF);
            } else if (value >= 0x70 && value < 0x80 && (last[0] & 0xF0) == 0x40 && (last[1] & 0xF0) == 0x50 && (last[2] & 0xF0) == 0x60) {
                int length = ((last[0] & 0xF) << 4) | (last[1] & 0xF);
                if (crc8(new byte[] {(byte) length}) == (((last[2] & 0xF) << 4) | (value & 0xF))) {
                    codeLength = length;
                }
            }
            return payload();
        }

        private void endChunk() {
            byte[] signed = new byte[chunk.length() + 1];
            signed[0] = (byte) chunkIndex;
            for (int i = 0; i < chunk.length(); i++) {
                signed[i + 1] = (byte) chunk.charAt(i);
            }
            if (chunkIndex >= 0 && (crc8(signed) | 0x80) == chunkCrc) {
                chunks.put(chunkIndex, chunk.toString());
            }
            chunk.setLength(0);
            chunkIndex = -1;
        }

        private String payload() {
            if (total <= 0 || codeLength < 0) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i * 4 < total; i++) {
                String part = chunks.get(i);
                if (part == null) {
                    return null;
                }
                text.append(part);
            }
            if (text.length() != total || codeLength >= total) {
                return null;
            }
            String name = text.substring(codeLength + 1);
            return crc8(name.getBytes(StandardCharsets.ISO_8859_1)) == nameCrc ? text.toString() : null;
        }
    }

    /** CRC-8, reflected polynomial 0x8C, as the sender computes it. */
    static int crc8(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            int b = value & 0xFF;
            for (int i = 0; i < 8; i++) {
                boolean mix = ((b ^ crc) & 1) != 0;
                crc >>>= 1;
                if (mix) {
                    crc ^= 0x8C;
                }
                b >>>= 1;
            }
        }
        return crc & 0xFF;
    }
}
