/*
 * Serves one local audio file over a minimal HTTP server and asks the device at
 * AppSettings.serverAddress to play it. onStartCommand stores the start intent, and handleIntent
 * either stops everything or runs streamFile on a new thread. streamFile binds port 8889 on the
 * phone's Wi-Fi address and starts requestPlayback on a second thread, which tells the device to
 * fetch msg.wav from that socket. It then answers a single connection with headers and the file
 * bytes. The static fields carry the path, type, size and sockets between these threads and
 * stopServer.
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

public class BroadcastService extends Service {

    /**
     * Static, so the stream thread that opens it and closeSockets on the service thread see the
     * same socket.
     */
    private static ServerSocket serverSocket;
    private static Socket clientSocket;
    /**
     * Starts as an empty Intent so handleIntent can read extras before any start request;
     * onStartCommand replaces it each time.
     */
    private Intent intent = new Intent();
    private final LocalBinder binder = new LocalBinder();
    int notificationId;
    private NotificationManager notificationManager;
    /**
     * Set by handleIntent from the "size" extra and left unchanged when that extra is absent, so a
     * later request can reuse an earlier size or the default 0.
     */
    private static int fileSize;
    private static String filePath;
    private static String mediaType;
    private static String playbackUrl;

    @Override
    public IBinder onBind(Intent boundIntent) {
        return binder;
    }

    private void handleIntent() {
        // A missing option becomes "" so the equals check below cannot throw.
        String option = intent.getStringExtra("option") != null ? intent.getStringExtra("option") : "";
        filePath = intent.getStringExtra("path");
        mediaType = intent.getStringExtra("type");
        String size = intent.getStringExtra("size");
        // Any option other than "send", or a "send" without a path, shuts the server and the
        // service down instead of streaming.
        if ((!option.equals("send")) || (filePath == null)) {
            stopServer();
        } else {
            startStreamThread();
            if (size != null) {
                // A non-numeric size throws NumberFormatException, which this method does not
                // catch.
                fileSize = Integer.parseInt(size);
            }
        }
    }

    /**
     * Cancels notification 1, the id that onCreate posts under, after closing the sockets; any
     * exception ends the method silently.
     */
    private void stopServer() {
        try {
            closeSockets();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            stopSelf();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on its own thread once the server socket is bound. It points the device back at this
     * phone's address on port 8889, and the "message" type adds save=1 while every other type adds
     * name=Intercom. Only the first reply line is read, which waits for the server to answer. A
     * null mediaType or any network error is swallowed by the catch.
     */
    private static void requestPlayback() {
        try {
            if (mediaType.equals("message")) {
                playbackUrl = "http://" + AppSettings.serverAddress + "/LocalPlay?url=http://" + AppSettings.lastSongTitle + ":8889/msg.wav&save=1";
            } else {
                playbackUrl = "http://" + AppSettings.serverAddress + "/LocalPlay?url=http://" + AppSettings.lastSongTitle + ":8889/msg.wav&name=Intercom";
            }
            URL url = new URL(playbackUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            connection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            reader.readLine();
        } catch (Exception ignored) {
        }
    }

    /**
     * Every outcome that reaches the headers or fails with an exception ends with
     * AppSettings.artistName set to "Done", which other code can poll as a completion flag.
     */
    private void streamFile() {
        FileInputStream fis;
        int i = 0;
        clientSocket = null;
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                int ip = wm.getConnectionInfo().getIpAddress();
                // The Wi-Fi address is stored with its lowest byte first
                AppSettings.lastSongTitle = String.format(Locale.US, "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            }
            // If there is no WifiManager, the address from an earlier run is used; if none was
            // ever stored, nothing is served and "Done" is not set.
            if (AppSettings.lastSongTitle != null) {
                InetAddress inetAddress = InetAddress.getByName(AppSettings.lastSongTitle);
                // A backlog of 0 makes the platform pick its default. Binding to this address
                // rather than all interfaces matches the URL sent to the device.
                serverSocket = new ServerSocket(8889, 0, inetAddress);
                // The playback request starts only after the bind, so the device's connection
                // finds a listening socket. accept then blocks until one client connects, and the
                // request line is never read, so any requested path gets this file.
                startPlaybackThread();
                clientSocket = serverSocket.accept();
                DataOutputStream outStream = new DataOutputStream(clientSocket.getOutputStream());
                outStream.writeBytes("HTTP/1.1 " + "200 OK" + "\r\n");
                outStream.flush();
                String mimeType = "audio/wav";
                outStream.writeBytes("Content-Type: " + mimeType + "\r\n");
                outStream.flush();
                // The length comes from the intent's size extra, not from the file, so the two
                // must agree.
                outStream.writeBytes("Content-Length: " + fileSize + "\r\n\r\n");
                outStream.flush();
                // The first buffer holds min(fileSize, 65536) bytes: a 10000-byte size gives a
                // 10000-byte buffer and a 200000-byte size gives 65536.
                if (fileSize < 65536) {
                    i = fileSize;
                } else {
                    i = 65536;
                }
                byte[] buffer = new byte[i];
                fis = new FileInputStream(filePath);
                BufferedInputStream fileIn = new BufferedInputStream(fis);
                int bytesRead = fileIn.read(buffer);
                while (bytesRead != -1) {
                    outStream.write(buffer, 0, bytesRead);
                    outStream.flush();
                    // Only a full 64 KiB first read switches to 2 KiB chunks. A 200000-byte file
                    // goes out as 65536 bytes and then pieces of 2048 bytes, while a shorter first
                    // read keeps the original buffer.
                    if (bytesRead == 65536) {
                        buffer = new byte[0x800]; // 2K
                    }
                    bytesRead = fileIn.read(buffer);
                }
                fileIn.close();
                fis.close();
                AppSettings.artistName = "Done";
            }
        } catch (Exception ignored) {
            // Closing the server socket from stopServer while accept is blocked throws here, so a
            // stopped stream is also marked "Done".
            AppSettings.artistName = "Done";
        }
    }

    /**
     * The server socket is closed before the client check. A still-null clientSocket only throws
     * into the ignored catch after the server has been closed.
     */
    public void closeSockets() {
        try {
            if ((serverSocket != null) && (serverSocket.isBound())) {
                serverSocket.close();
            }
            if (clientSocket.isBound()) {
                clientSocket.close();
            }
        } catch (Exception ignored) {
        }
    }

    public void startPlaybackThread() {
        Runnable runnable = BroadcastService::requestPlayback;
        new Thread(runnable).start();
    }

    public void startStreamThread() {
        Runnable runnable = this::streamFile;
        new Thread(runnable).start();
    }

    /**
     * Builds a notification that opens LaunchActivity, posts it, creates channel "1" on API 26+
     * with lights, vibration and sound off, and promotes the service to the foreground on API 24+.
     * Any exception leaves the service running without these steps.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context context = getApplicationContext();
            notificationId = 1;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent launchIntent = new Intent(context, LaunchActivity.class);
            // The request code reuses notificationId. FLAG_CANCEL_CURRENT replaces any earlier
            // pending intent, and FLAG_IMMUTABLE stops receivers from changing it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setColor(getResources().getColor(R.color.black));
            mBuilder.setSmallIcon(R.drawable.ic_icon);
            mBuilder.setContentIntent(pendingIntent);
            Notification notification = mBuilder.build();
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(notificationId, notification);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs stopServer, so sockets are closed and the notification is cancelled even when the
     * system destroys the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServer();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.intent = intent;
        handleIntent();
        // START_NOT_STICKY stops the system from recreating the service after killing it unless
        // further start requests are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returned from onBind but exposes no methods, so binding gives clients nothing to call.
     */
    private static class LocalBinder extends Binder {
    }
}
