/*
 * Runs a foreground Android service that searches the local network for media devices and collects
 * them as JSON records in AppSettings.foundDevices, while appending a text log of every received
 * reply to AppSettings.pendingPinInput. An intent whose "option" extra is "scan" clears both,
 * starts two NsdDiscovery receivers, takes a Wi-Fi multicast lock and launches three threads: two
 * SsdpSearchTask instances that send an M-SEARCH to ports 1900 and 1969, and one MulticastScanTask
 * that joins the SSDP group on port 1900. Each thread parses reply headers and, when a reply
 * points at irdevice.xml, also fetches and parses that XML; isListedDevice skips addresses already
 * recorded. Any other start intent, or destruction, interrupts the threads, closes their sockets
 * through closeSearchSocket and ends the service. The thread handles are static so that a failing
 * task can interrupt and replace them.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps the header markers and thread handles in static fields, so every search thread sees the
 * values set in onCreate and any thread can restart the others.
 */
public class ScanService extends Service {

    /**
     * Handed to every client in onBind; LocalBinder declares no methods, so a bound client reaches
     * none of the service's state through it.
     */
    private final LocalBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    private Intent intent;
    private NsdDiscovery ssdpReceiver;
    private NsdDiscovery mdnsReceiver;
    /**
     * Set by MulticastScanTask at each received datagram and printed into the SSDP log headers, so
     * those headers show null until the first multicast reply arrives.
     */
    private static String lastScanTime;
    /**
     * Four-byte payload of the first multicast send, filled once by the static initializer at the
     * end of the class.
     */
    private static final byte[] sendBuffer = new byte[4];
    /**
     * Static so that a failing SsdpSearchTask, which runs in one of these threads, can interrupt
     * both and start replacements from its catch block.
     */
    private static Thread unicastSearchThread;
    private static Thread unicastSearchThread2;
    /**
     * Kept so that restarts and stopScanning reuse the same task objects and can reach their
     * sockets through closeSearchSocket.
     */
    private Runnable unicastSearchTask;
    private Runnable unicastSearchTask2;
    private static Thread multicastThread;
    private Runnable multicastScanTask;
    /**
     * Held while scanning so the Wi-Fi interface passes multicast datagrams up to the sockets;
     * released in stopScanning.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Set in onCreate and matched against each trimmed reply line by both search tasks.
     */
    private static String deviceNamePrefix;
    private static String spGroupMarker;
    private static String spNameKey;
    private static String spIdKey;
    private static String macPrefix;

    /**
     * Sends one M-SEARCH datagram to the SSDP group address on the given port, then loops
     * receiving replies until the thread is interrupted or a receive or parse step throws.
     */
    public class SsdpSearchTask implements Runnable {
        int port;
        /**
         * Written by the worker thread and closed from the service thread by closeSearchSocket;
         * volatile makes the new socket visible there, and closing it is what ends a blocked
         * receive, which Thread.interrupt alone does not.
         */
        volatile DatagramSocket socket;

        public SsdpSearchTask(int port) {
            this.port = port;
        }

        @Override
        public void run() {
            StringBuilder builder = new StringBuilder();
            DatagramSocket socket = null;
            try {
                InetAddress group = InetAddress.getByName(AppSettings.ssdpAddress);
                // Created unbound so that address reuse can be switched on before bind, since
                // changing it after binding has no defined effect; both search tasks bind the same
                // local port 9999.
                socket = new DatagramSocket(null);
                this.socket = socket;
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.bind(new InetSocketAddress(9999));
                String request = "M-SEARCH * HTTP/1.1\nHOST: 239.255.255.250:" + this.port + "\nMAN: \"ssdp:discover\"\nMX: 3\nST: urn:schemas-upnp-org:device:ssdp:all\n\n";
                byte[] bytes = request.getBytes();
                DatagramPacket requestPacket = new DatagramPacket(bytes, bytes.length, group, this.port);
                socket.send(requestPacket);
                byte[] buffer = new byte[1024];
                DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);
                while (!Thread.currentThread().isInterrupted()) {
                    // receive shrinks the packet length to the size of the last datagram, so it is
                    // reset to the full 1024 bytes before each receive; longer datagrams are cut
                    // to that size.
                    responsePacket.setLength(buffer.length);
                    socket.receive(responsePacket);
                    // InetAddress.toString() yields "host/address"; removing the slash leaves the
                    // literal address when no host name is attached.
                    String ip = responsePacket.getAddress().toString().replace("/", "").trim();
                    String response = new String(responsePacket.getData(), 0, responsePacket.getLength()).trim();
                    builder.append("\n\nDatagram_Socket Receive ==============================================" + lastScanTime + "\n" + response);
                    // Replies from an address already recorded are logged but not parsed again.
                    if (!isListedDevice(ip)) {
                        JSONObject device = new JSONObject();
                        device.put("ip", ip);
                        String sp = "N";
                        for (String rawLine : response.split("\n")) {
                            String line = rawLine.trim();
                            // Assumes the prefix starts the trimmed line; when " UPnP" is absent
                            // indexOf gives -1, substring throws, and the catch block below ends
                            // this round and restarts both searches.
                            if (line.contains(deviceNamePrefix)) {
                                int nameEnd = line.indexOf(" UPnP");
                                // Worked example: the line "Server: DMR_A+B%20C UPnP/1.0" gives
                                // rawName "A+B%20C"; turning + into %2B first makes the decoded
                                // name "A+B C" rather than "A B C".
                                String rawName = line.substring(deviceNamePrefix.length(), nameEnd);
                                String name = URLDecoder.decode(rawName.replace("+", "%2B"), "UTF-8");
                                builder.append("\n------------------\nGet IP:" + ip + "\nGet Name:" + nameEnd + " | " + name);
                                // A record without a name is never stored, so replies lacking the
                                // prefix line can only be recorded through the XML step.
                                if (!name.equals("")) {
                                    device.put("name", name);
                                    device.put("status", "NONE");
                                }
                            }
                            // The marker is tested on the whole reply, not on this line, so once
                            // it appears sp is "Y" and every line is checked for the two group
                            // keys.
                            if (response.contains(spGroupMarker)) {
                                if (line.contains(spNameKey)) {
                                    // Only a single "=" is accepted: "SPGrpName=Kitchen" yields
                                    // "Kitchen", while a value that itself holds "=" splits into
                                    // three parts and is dropped.
                                    String[] parts = line.split("=");
                                    if (parts.length == 2) {
                                        device.put("sp_name", parts[1]);
                                    }
                                }
                                if (line.contains(spIdKey)) {
                                    String[] parts = line.split("=");
                                    if (parts.length == 2) {
                                        device.put("sp_id", parts[1]);
                                    }
                                }
                                sp = "Y";
                            }
                            if (line.contains(macPrefix)) {
                                // Keeps only what follows the prefix; replace removes the prefix
                                // wherever it occurs in the line.
                                device.put("mac_address", line.replace(macPrefix, "").trim());
                            }
                        }
                        device.put("sp", sp);
                        // Tested again because the other two search threads add to the same array
                        // while this reply is parsed.
                        if (!isListedDevice(ip) && device.has("name")) {
                            AppSettings.foundDevices.put(device);
                        }
                        builder.append("\n------------------\n" + ip + "\nCheck Device : " + isListedDevice(ip));
                        // Either location string leads to a fetch of /irdevice.xml on port 80 of
                        // the sender, whichever of the two the reply named.
                        if (response.contains("/irdevice.xml") || response.contains(":52525/root_XXYY.xml")) {
                            if (!isListedDevice(ip)) {
                                JSONObject xmlDevice = new JSONObject();
                                xmlDevice.put("ip", ip);
                                URL url = new URL("http://" + ip + "/irdevice.xml");
                                builder.append("\nParsing URL : " + url.toString());
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                // Sends the shared Authorization header; only the connect step is
                                // bounded, at three seconds.
                                connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                                connection.setConnectTimeout(3000);
                                // getInputStream throws on a failed connection or an HTTP error
                                // status, which ends the round through the catch block.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                while (true) {
                                    String readLine = reader.readLine();
                                    if (readLine == null) {
                                        break;
                                    }
                                    // Lines are joined without separators, so line breaks inside
                                    // text content are lost.
                                    sb.append(readLine);
                                }
                                String xml = sb.toString();
                                reader.close();
                                builder.append("\nParsing Result:\n" + xml);
                                // Every % is escaped so that the later URLDecoder.decode calls
                                // give back the original text: "50%" becomes "50%25" and decodes
                                // to "50%". SPGrpID and MAC are stored without decoding, so a % in
                                // them stays as %25.
                                String escapedXml = xml.replace("%", "%25");
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                factory.setNamespaceAware(true);
                                XmlPullParser parser = factory.newPullParser();
                                parser.setInput(new StringReader(escapedXml));
                                // Event codes are the XmlPullParser constants: 1 END_DOCUMENT, 2
                                // START_TAG, 3 END_TAG, 4 TEXT; the loop runs until the document
                                // ends.
                                int eventType = parser.getEventType();
                                String xmlSp = "N";
                                String tagName = null;
                                while (eventType != 1) {
                                    if (eventType == 2) {
                                        // Remembers the open element so the next TEXT event can be
                                        // assigned to it.
                                        tagName = parser.getName();
                                    } else if (eventType == 4) {
                                        if (tagName != null) {
                                            switch (tagName) {
                                                case "friendlyName":
                                                    String text = parser.getText();
                                                    if (text != null) {
                                                        xmlDevice.put("name", URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"));
                                                        xmlDevice.put("status", "NONE");
                                                        break;
                                                    } else {
                                                        break;
                                                    }
                                                case "SPGrp":
                                                    String text2 = parser.getText();
                                                    // Only the exact text "1" marks the device as
                                                    // grouped; the flag is written into the record when
                                                    // root closes.
                                                    if (text2 != null && text2.equals("1")) {
                                                        xmlSp = "Y";
                                                        break;
                                                    }
                                                    break;
                                                case "SPGrpName":
                                                    String text3 = parser.getText();
                                                    if (text3 != null) {
                                                        xmlDevice.put("sp_name", URLDecoder.decode(text3.replace("+", "%2B"), "UTF-8"));
                                                        break;
                                                    } else {
                                                        break;
                                                    }
                                                case "SPGrpID":
                                                    String text4 = parser.getText();
                                                    if (text4 != null) {
                                                        xmlDevice.put("sp_id", text4);
                                                        break;
                                                    } else {
                                                        break;
                                                    }
                                                case "MAC":
                                                    String text5 = parser.getText();
                                                    if (text5 != null) {
                                                        xmlDevice.put("mac_address", text5);
                                                        break;
                                                    }
                                                    break;
                                            }
                                        }
                                    } else if (eventType == 3 && parser.getName().equals("root") && !isListedDevice(ip) && xmlDevice.has("name")) {
                                        xmlDevice.put("sp", xmlSp);
                                        AppSettings.foundDevices.put(xmlDevice);
                                    }
                                    // Clearing the name at every end tag keeps whitespace between
                                    // elements from being read as the value of the element just
                                    // closed.
                                    if (eventType == 3) {
                                        tagName = null;
                                    }
                                    eventType = parser.next();
                                }
                                connection.disconnect();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure lands here, including the SocketException raised when stopScanning
                // closes the socket under a blocked receive.
                if (socket != null) {
                    socket.close();
                }
                try {
                    // When the stop came through stopScanning the thread is already interrupted,
                    // so sleep throws at once and the task ends instead of restarting; the finally
                    // block still appends the log.
                    Thread.sleep(1000);
                } catch (InterruptedException stopped) {
                    return;
                }
                // Otherwise both search threads are replaced. Interrupting before closing makes
                // the other task's failed receive reach a sleep that returns at once, so only this
                // task starts the new pair; this thread, past its sleep, only finishes its finally
                // block.
                if (unicastSearchThread != null) {
                    unicastSearchThread.interrupt();
                }
                if (unicastSearchThread2 != null) {
                    unicastSearchThread2.interrupt();
                }
                closeSearchSocket(unicastSearchTask);
                closeSearchSocket(unicastSearchTask2);
                // The new threads reuse the same task objects, so each run stores a fresh socket
                // in its task's field for closeSearchSocket.
                unicastSearchThread = new Thread(unicastSearchTask);
                unicastSearchThread.start();
                unicastSearchThread2 = new Thread(unicastSearchTask2);
                unicastSearchThread2.start();
            } finally {
                // Closing a DatagramSocket that the catch already closed has no further effect.
                if (socket != null) {
                    socket.close();
                }
                try {
                    // The whole round's log is appended at once when the task ends, not after each
                    // datagram.
                    AppSettings.pendingPinInput = AppSettings.pendingPinInput + builder.toString();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Joins the SSDP multicast group on the given port, both sending to the group and receiving
     * from it; replies are parsed into device records the same way as in SsdpSearchTask.
     */
    public class MulticastScanTask implements Runnable {
        int port;
        /**
         * Volatile for the same reason as in SsdpSearchTask: closeSearchSocket closes it from the
         * service thread to end a blocked receive.
         */
        volatile DatagramSocket socket;

        public MulticastScanTask(int port) {
            this.port = port;
        }

        @Override
        public void run() {
            StringBuilder builder = new StringBuilder();
            MulticastSocket multicastSocket = null;
            try {
                // Bound to the group port itself, so it receives any datagram sent to the group on
                // that port, not only answers to its own sends.
                multicastSocket = new MulticastSocket(this.port);
                this.socket = multicastSocket;
                // In Java, setLoopbackMode(true) asks to disable loopback, so the socket normally
                // does not receive its own sends.
                multicastSocket.setLoopbackMode(true);
                InetAddress byName = InetAddress.getByName(AppSettings.ssdpAddress);
                multicastSocket.joinGroup(byName);
                // The first round sends the four static bytes to the group; in later rounds packet
                // is the last received datagram, whose address is its sender.
                DatagramPacket packet = new DatagramPacket(sendBuffer, sendBuffer.length, byName, this.port);
                while (!Thread.currentThread().isInterrupted()) {
                    // From the second round on, the last received packet is sent back to its sender
                    multicastSocket.send(packet);
                    // A new zeroed buffer each round lets the byte scan below stop at the first
                    // zero past the data.
                    byte[] buffer = new byte[1024];
                    packet = new DatagramPacket(buffer, buffer.length);
                    multicastSocket.receive(packet);
                    String ip = packet.getAddress().toString().substring(1).trim();
                    StringBuilder sb = new StringBuilder();
                    // Each byte becomes one char up to the first zero, so only single-byte text
                    // keeps its form and a datagram holding a zero byte is cut there.
                    for (byte b : buffer) {
                        if (b == 0) {
                            break;
                        }
                        sb.append((char) b);
                    }
                    String response = sb.toString().trim();
                    // Updated per datagram; SsdpSearchTask reads this static value for its own log
                    // headers.
                    lastScanTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    builder.append("\n\nMultiCastSocket Receive ==============================================" + lastScanTime + "\n" + response);
                    if (!isListedDevice(ip)) {
                        JSONObject device = new JSONObject();
                        device.put("ip", ip);
                        String sp = "N";
                        for (String rawLine : response.split("\n")) {
                            String line = rawLine.trim();
                            if (line.contains(deviceNamePrefix)) {
                                int nameEnd = line.indexOf(" UPnP");
                                String rawName = line.substring(deviceNamePrefix.length(), nameEnd);
                                String name = URLDecoder.decode(rawName.replace("+", "%2B"), "UTF-8");
                                builder.append("\n------------------\nGet IP:" + ip + "\nGet Name:" + nameEnd + " | " + name);
                                if (!name.equals("")) {
                                    device.put("name", name);
                                    device.put("status", "NONE");
                                }
                            }
                            if (response.contains(spGroupMarker)) {
                                if (line.contains(spNameKey)) {
                                    String[] parts = line.split("=");
                                    if (parts.length == 2) {
                                        device.put("sp_name", parts[1]);
                                    }
                                }
                                if (line.contains(spIdKey)) {
                                    String[] parts = line.split("=");
                                    if (parts.length == 2) {
                                        device.put("sp_id", parts[1]);
                                    }
                                }
                                sp = "Y";
                            }
                            if (line.contains(macPrefix)) {
                                device.put("mac_address", line.replace(macPrefix, "").trim());
                            }
                        }
                        device.put("sp", sp);
                        if (!isListedDevice(ip) && device.has("name")) {
                            AppSettings.foundDevices.put(device);
                        }
                        builder.append("\n------------------\n" + ip + "\nCheck Device : " + isListedDevice(ip));
                        // Same fetch and parse as in SsdpSearchTask: the XML is always requested
                        // from /irdevice.xml on port 80 of the sender.
                        if ((response.contains("/irdevice.xml") || response.contains(":52525/root_XXYY.xml")) && !isListedDevice(ip)) {
                            JSONObject xmlDevice = new JSONObject();
                            xmlDevice.put("ip", ip);
                            URL url = new URL("http://" + ip + "/irdevice.xml");
                            builder.append("\nParsing URL : " + url.toString());
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                            connection.setConnectTimeout(3000);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            StringBuilder sb2 = new StringBuilder();
                            while (true) {
                                String readLine = reader.readLine();
                                if (readLine == null) {
                                    break;
                                } else {
                                    sb2.append(readLine);
                                }
                            }
                            String xml = sb2.toString();
                            reader.close();
                            builder.append("\nParsing Result:\n" + xml);
                            String escapedXml = xml.replace("%", "%25");
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser parser = factory.newPullParser();
                            parser.setInput(new StringReader(escapedXml));
                            int eventType = parser.getEventType();
                            String xmlSp = "N";
                            String name = null;
                            while (eventType != 1) {
                                if (eventType == 2) {
                                    name = parser.getName();
                                } else if (eventType == 4) {
                                    if (name != null) {
                                        switch (name) {
                                            case "friendlyName":
                                                String text = parser.getText();
                                                if (text != null) {
                                                    xmlDevice.put("name", URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"));
                                                    xmlDevice.put("status", "NONE");
                                                    break;
                                                } else {
                                                    break;
                                                }
                                            case "SPGrp":
                                                String text2 = parser.getText();
                                                if (text2 != null && text2.equals("1")) {
                                                    xmlSp = "Y";
                                                    break;
                                                }
                                                break;
                                            case "SPGrpName":
                                                String text3 = parser.getText();
                                                if (text3 != null) {
                                                    xmlDevice.put("sp_name", URLDecoder.decode(text3.replace("+", "%2B"), "UTF-8"));
                                                    break;
                                                } else {
                                                    break;
                                                }
                                            case "SPGrpID":
                                                String text4 = parser.getText();
                                                if (text4 != null) {
                                                    xmlDevice.put("sp_id", text4);
                                                    break;
                                                } else {
                                                    break;
                                                }
                                            case "MAC":
                                                String text5 = parser.getText();
                                                if (text5 != null) {
                                                    xmlDevice.put("mac_address", text5);
                                                    break;
                                                }
                                                break;
                                        }
                                    }
                                } else if (eventType == 3 && parser.getName().equals("root")) {
                                    if (!isListedDevice(ip) && xmlDevice.has("name")) {
                                        xmlDevice.put("sp", xmlSp);
                                        AppSettings.foundDevices.put(xmlDevice);
                                    }
                                }
                                if (eventType == 3) {
                                    name = null;
                                }
                                eventType = parser.next();
                            }
                        }
                    }
                }
                // Reached only after an interrupt ends the loop between rounds.
                multicastSocket.leaveGroup(byName);
                multicastSocket.close();
            } catch (Exception e) {
                // The socket of the failed round is closed before the search starts over.
                if (multicastSocket != null) {
                    multicastSocket.close();
                }
                // After a second's pause (a group that cannot be joined fails at once, round after
                // round), and only while the search was not stopped or started anew (interrupted).
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stopped) {
                    return;
                }
                // Only the multicast thread is replaced here; the two unicast searches keep
                // running. Interrupting this thread, which is past its sleep, does not keep it
                // from starting the replacement.
                if (multicastThread != null) {
                    multicastThread.interrupt();
                }
                multicastThread = new Thread(multicastScanTask);
                multicastThread.start();
            } catch (Throwable th) {
                try {
                    AppSettings.pendingPinInput = AppSettings.pendingPinInput + builder.toString();
                } catch (Exception ignored) {
                }
                throw th;
            }
            // Runs after the loop ends or after the catch has started a replacement; the return on
            // interruption in the catch skips it.
            try {
                AppSettings.pendingPinInput = AppSettings.pendingPinInput + builder.toString();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every bind returns the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets the header markers before any scan can start, since onCreate runs before the first
     * onStartCommand, then posts notification 1 and makes the service foreground. Any exception is
     * swallowed, which leaves the service without its foreground notification.
     */
    @Override
    public void onCreate() {
        Notification notification;
        super.onCreate();
        this.intent = new Intent();
        deviceNamePrefix = "Server: DMR_";
        spGroupMarker = "SPGrp=1";
        spNameKey = "SPGrpName";
        spIdKey = "SPGrpID";
        macPrefix = "MAC: ";
        try {
            Context applicationContext = getApplicationContext();
            this.notificationManager = (NotificationManager) getSystemService("notification");
            Intent intent = new Intent(applicationContext, LaunchActivity.class);
            // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the
            // same activity; newer Android releases require a mutability flag such as
            // FLAG_IMMUTABLE.
            PendingIntent activity = PendingIntent.getActivity(applicationContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Uses channel id "1", the id the channel created below gets on API 26 and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(activity);
            notification = builder.build();
            NotificationManager notificationManager = this.notificationManager;
            if (notificationManager != null) {
                // startForeground below posts this notification again under the same id 1, so a
                // single notification shows.
                notificationManager.notify(1, notification);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT; lights, vibration and
                // sound are turned off so the notification stays silent.
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(1), getString(R.string.app_name), 3);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                NotificationManager notificationManager2 = this.notificationManager;
                if (notificationManager2 != null) {
                    notificationManager2.createNotificationChannel(notificationChannel);
                }
            }
            // On API 23 and lower startForeground is not called, so the service does not run in
            // the foreground there.
            if (Build.VERSION.SDK_INT >= 24) {
                startForeground(1, notification);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels the notification and shuts down both receivers, then clears the log and runs
     * stopScanning, which stops the threads; a failure in any step skips the rest, but
     * stopForeground and stopSelf still run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            this.notificationManager = notificationManager;
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            if (this.ssdpReceiver != null) {
                this.ssdpReceiver.shutdown();
            }
            if (this.mdnsReceiver != null) {
                this.mdnsReceiver.shutdown();
            }
            // stopScanning runs after this, so the logs that the ending threads append land in the
            // cleared string.
            AppSettings.pendingPinInput = "";
            stopScanning();
        } catch (Exception ignored) {
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Each start intent replaces the stored intent and is acted on at once; START_NOT_STICKY tells
     * the system not to recreate the service after its process is killed unless new start requests
     * are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.intent = intent;
        dispatchCommand();
        return Service.START_NOT_STICKY;
    }

    /**
     * Only the "option" value "scan" starts a search; a missing extra or any other value stops all
     * searches and the service itself.
     */
    private void dispatchCommand() {
        String stringExtra = this.intent.getStringExtra("option");
        if (stringExtra != null && stringExtra.equals("scan")) {
            startScanning();
        } else {
            stopScanning();
        }
    }

    /**
     * Interrupts each thread before closing its socket, so the receive that the close ends throws
     * into a catch block whose sleep fails at once and returns instead of restarting. Any
     * exception still ends the foreground state and the service.
     */
    private void stopScanning() {
        try {
            Thread thread = unicastSearchThread;
            if (thread != null) {
                thread.interrupt();
            }
            Thread thread2 = unicastSearchThread2;
            if (thread2 != null) {
                thread2.interrupt();
            }
            closeSearchSocket(this.unicastSearchTask);
            closeSearchSocket(this.unicastSearchTask2);
            Thread thread3 = multicastThread;
            if (thread3 != null) {
                thread3.interrupt();
            }
            closeSearchSocket(this.multicastScanTask);
            // release() on a lock that is not held throws, so isHeld() is checked first.
            if (this.multicastLock != null && this.multicastLock.isHeld()) {
                this.multicastLock.release();
            }
            if (this.ssdpReceiver != null) {
                this.ssdpReceiver.shutdown();
            }
            if (this.mdnsReceiver != null) {
                this.mdnsReceiver.shutdown();
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            this.notificationManager = notificationManager;
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            stopForeground(true);
            // The service stops itself on every stop, so a later scan needs a new start intent.
            stopSelf();
        } catch (Exception e) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Resets the log and the device list, replaces both NsdDiscovery receivers on API 22 and
     * later, takes the multicast lock and starts three fresh search threads. An exception at any
     * step skips the remaining ones and is swallowed.
     */
    private void startScanning() {
        try {
            AppSettings.pendingPinInput = "";
            AppSettings.foundDevices = new JSONArray();
            if (Build.VERSION.SDK_INT > 21) {
                if (this.ssdpReceiver != null) {
                    this.ssdpReceiver.shutdown();
                }
                // Any receiver from an earlier scan is shut down before its replacement is made;
                // the two receivers differ only in the port passed to registerService, 1900 and
                // 5353.
                this.ssdpReceiver = new NsdDiscovery(this);
                this.ssdpReceiver.initListeners();
                this.ssdpReceiver.registerService(1900);
                if (this.mdnsReceiver != null) {
                    this.mdnsReceiver.shutdown();
                }
                this.mdnsReceiver = new NsdDiscovery(this);
                this.mdnsReceiver.initListeners();
                this.mdnsReceiver.registerService(5353);
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            if (wifiManager != null) {
                // Holding the lock lets the Wi-Fi interface deliver the multicast datagrams
                // MulticastScanTask waits for; stopScanning releases it.
                this.multicastLock = wifiManager.createMulticastLock("AirMusic_MultiCast");
                this.multicastLock.acquire();
            }
            // A thread left from an earlier scan is interrupted before its handle is replaced.
            Thread thread = unicastSearchThread;
            if (thread != null) {
                thread.interrupt();
            }
            // Two SSDP searches run at once, one to port 1900 and one to port 1969, each in its
            // own thread.
            this.unicastSearchTask = new SsdpSearchTask(1900);
            unicastSearchThread = new Thread(this.unicastSearchTask);
            unicastSearchThread.start();
            this.unicastSearchTask2 = new SsdpSearchTask(1969);
            unicastSearchThread2 = new Thread(this.unicastSearchTask2);
            unicastSearchThread2.start();
            Thread thread2 = multicastThread;
            if (thread2 != null) {
                thread2.interrupt();
            }
            // The multicast task listens on port 1900, the same group port the first SSDP search
            // targets.
            this.multicastScanTask = new MulticastScanTask(1900);
            multicastThread = new Thread(this.multicastScanTask);
            multicastThread.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Has no members; it only gives onBind an IBinder to return.
     */
    private static class LocalBinder extends Binder {
    }

    /**
     * Accepts either task type and closes the socket its current run stored; null, other Runnable
     * types and tasks whose run has not yet made a socket are ignored.
     */
    private void closeSearchSocket(Runnable task) {
        DatagramSocket socket = task instanceof SsdpSearchTask ? ((SsdpSearchTask) task).socket
                : task instanceof MulticastScanTask ? ((MulticastScanTask) task).socket : null;
        if (socket != null) {
            socket.close();
        }
    }

    // Whether the address already appears in the list of found devices
    private boolean isListedDevice(String ip) {
        try {
            if (AppSettings.foundDevices.length() <= 0) {
                return false;
            }
            if (ip.equals("")) {
                return false;
            }
            return AppSettings.foundDevices.toString().contains("\"" + ip.trim() + "\"");
        } catch (Exception e) {
            return false;
        }
    }

    static {
        // Fills the payload that MulticastScanTask sends in its first round; a static initializer
        // runs once per class load, before any task can read the buffer.
        sendBuffer[3] = -18;
        sendBuffer[2] = 120;
        sendBuffer[1] = -15;
        sendBuffer[0] = -5;
    }
}
