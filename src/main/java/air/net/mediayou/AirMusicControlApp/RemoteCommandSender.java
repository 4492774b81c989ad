/*
 * Sends HTTP commands to playback devices on background threads, picking one of five thread types
 * by the command name given to the constructor; an unknown name starts none. Apart from the single
 * stop, each thread walks AppSettings.foundDevices and contacts only devices whose IP appears in
 * AppSettings.multiRoomIps. Requests carry AppSettings.authorizationHeader and allow 500 ms to
 * connect. Both play threads parse an "rt" element from the XML reply into per-device status
 * objects. They set AppSettings.isDebugMode to true when done, the multi-stop thread sets it to
 * false, and failures are swallowed.
 */
package air.net.mediayou.AirMusicControlApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app2.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class RemoteCommandSender {
    private String marker = "##MR";
    /**
     * Holds the constructor's param: a full URL for play and stop, and for multi_play and vol a
     * template whose "DDD" is replaced by each device IP.
     */
    private final String urlTemplate;
    RemoteCommandSender(String cmd, String param) {
        // Assigned before any thread starts, since every thread except MultiStopThread reads it.
        this.urlTemplate = param;

        switch (cmd) {
            case "play": (new PlayThread()).start(); break;
            case "multi_play": (new MultiPlayThread()).start(); break;
            case "stop": (new StopThread()).start(); break;
            case "multi_stop": (new MultiStopThread()).start(); break;
            case "vol": (new VolumeThread()).start(); break;
        }
    }

    // Sends the play command to the device addressed by the URL
    private class PlayThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {

                // Collects one object per device holding its ip, its name, and either the fresh or
                // the stored status.
                JSONArray res = new JSONArray();
                // Walks the devices in AppSettings.foundDevices, each read for "ip", "name" and
                // "status".
                for (int i = 0; i < AppSettings.foundDevices.length(); i++) {

                    JSONObject obj = AppSettings.foundDevices.getJSONObject(i);
                    String ip = obj.optString("ip");
                    String name = obj.optString("name");
                    String status = obj.optString("status");
                    String result = "NONE";   // status

                    JSONObject item = new JSONObject();
                    item.put("ip", ip);
                    item.put("name", name);

                    // A device counts as online only if its IP occurs in AppSettings.multiRoomIps.
                    int isIpOnline = AppSettings.multiRoomIps.indexOf(ip);

                    // Only the device whose IP is the URL's host is contacted. The others keep
                    // their stored status.
                    if (urlTemplate.contains("//" + ip + "/") && isIpOnline > -1) {

                        URL url = new URL(urlTemplate);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                        // Only the connect timeout is set; reading the reply runs under the
                        // connection's default.
                        conn.setConnectTimeout(500);

                        InputStream in = conn.getInputStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder builder = new StringBuilder();
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                        } finally {
                            // Closing in finally releases the streams even when readLine throws.
                            reader.close();
                            in.close();
                        }

                        String response = builder.toString();
                        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                        pullParserFactory.setNamespaceAware(true);
                        XmlPullParser parser = pullParserFactory.newPullParser();

                        parser.setInput(new StringReader(response));
                        int eventType = parser.getEventType();

                        String xmlTagName = null;
                        // xmlTagName holds the latest start tag's name, so result takes text that
                        // follows an <rt> tag; without such text it stays "NONE".
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                xmlTagName = parser.getName();
                            } else if (eventType == XmlPullParser.TEXT) {
                                if (xmlTagName != null) {
                                    if (xmlTagName.equals("rt")) {
                                        result = parser.getText();
                                    }
                                }
                            }
                            eventType = parser.next();
                        }
                        conn.disconnect();
                        // Only the contacted device gets the parsed result; the others keep their
                        // stored status.
                        status = result;
                    }
                    item.put("status", status);
                    res.put(item);
                }
                // Reached only if no device throws, since the single try around the loop lets one
                // failed request end the whole walk.
                AppSettings.isDebugMode = true;
            } catch (Exception e) { }
        }
    }

    private class MultiPlayThread extends Thread {
        @Override
        public void run() {
            super.run();

            try {

                JSONArray res = new JSONArray();
                for (int i = 0; i < AppSettings.foundDevices.length(); i++) {
                    // Unlike PlayThread, each device has its own try, so an unreachable device is
                    // skipped and the loop goes on.
                    try {

                        JSONObject obj = AppSettings.foundDevices.getJSONObject(i);
                        String ip = obj.optString("ip");
                        String name = obj.optString("name");
                        String status = obj.optString("status");
                        String result = "NONE";   // status

                        JSONObject item = new JSONObject();
                        item.put("ip", ip);
                        item.put("name", name);

                        // indexOf gives -1 when the IP is absent from multiRoomIps, which excludes
                        // that device.
                        int isIpOnline = AppSettings.multiRoomIps.indexOf(ip);

                        // Every listed device whose stored status is "OK" or "NONE" gets the
                        // command; any other status skips it.
                        if ((status.equals("OK") || status.equals("NONE")) && isIpOnline > -1) {

                            String ipUrl = urlTemplate.replace("DDD", ip);
                            URL url = new URL(ipUrl);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                            conn.setConnectTimeout(500);

                            InputStream in = conn.getInputStream();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            StringBuilder builder = new StringBuilder();
                            try {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    builder.append(line);
                                }
                            } finally {
                                reader.close();
                                in.close();
                            }

                            String response = builder.toString();
                            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                            pullParserFactory.setNamespaceAware(true);
                            XmlPullParser parser = pullParserFactory.newPullParser();

                            parser.setInput(new StringReader(response));
                            int eventType = parser.getEventType();

                            String xmlTagName = null;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    xmlTagName = parser.getName();
                                } else if (eventType == XmlPullParser.TEXT) {
                                    if (xmlTagName != null) {
                                        if (xmlTagName.equals("rt")) {
                                            result = parser.getText();

                                        }
                                    }
                                }
                                eventType = parser.next();
                            }
                            conn.disconnect();
                        }
                        // Skipped devices are recorded here as "NONE" rather than with their
                        // stored status, unlike in PlayThread.
                        item.put("status", result);
                        res.put(item);
                    } catch (Exception e) { }
                }
                // Set even when some devices failed, because their exceptions were caught inside
                // the loop.
                AppSettings.isDebugMode = true;
            } catch (Exception e) { }

        }
    }

    private class StopThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {

                URL url = new URL(urlTemplate);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                conn.setConnectTimeout(500);

                InputStream in = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // Only the first line of the reply is read, and its content is ignored.
                reader.readLine();

            } catch (Exception e) { }
        }
    }

    /**
     * Static, so it cannot reach urlTemplate and builds its own URL for each device.
     */
    private static class MultiStopThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {

                for (int i = 0; i < AppSettings.foundDevices.length(); i++) {
                    try {

                        JSONObject obj = AppSettings.foundDevices.getJSONObject(i);
                        String ip = obj.optString("ip");
                        String status = obj.optString("status");

                        int isIpOnline = AppSettings.multiRoomIps.indexOf(ip);

                        if ((status.equals("OK") || status.equals("NONE")) && isIpOnline > -1) {

                            String ipUrl = "http://DDD/stop";
                            ipUrl = ipUrl.replace("DDD", ip);

                            URL url = new URL(ipUrl);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                            conn.setConnectTimeout(500);

                            InputStream in = conn.getInputStream();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            reader.readLine();

                        }
                    } catch (Exception e) { }
                }
                // Cleared after the walk, the opposite of the value the play threads set.
                AppSettings.isDebugMode = false;
            } catch (Exception e) { }
        }
    }

    /**
     * Works like MultiStopThread, but the URL comes from urlTemplate with "DDD" replaced by each
     * IP, and isDebugMode is left unchanged.
     */
    private class VolumeThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {

                for (int i = 0; i < AppSettings.foundDevices.length(); i++) {
                    try {

                        JSONObject obj = AppSettings.foundDevices.getJSONObject(i);
                        String ip = obj.optString("ip");
                        String status = obj.optString("status");

                        int isIpOnline = AppSettings.multiRoomIps.indexOf(ip);

                        if ((status.equals("OK") || status.equals("NONE")) && isIpOnline > -1) {

                            String ipUrl = urlTemplate.replace("DDD", ip);

                            URL url = new URL(ipUrl);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                            conn.setConnectTimeout(500);

                            InputStream in = conn.getInputStream();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            reader.readLine();
                        }
                    } catch (Exception e) { }
                }
            } catch (Exception e) { }
        }
    }
}
