/*
 * Serves one JPEG file over HTTP on port 8889 at the phone's Wi-Fi address and asks the server at
 * AppSettings.serverAddress to fetch it, recording the outcome in AppSettings.albumName as "Done"
 * or "Fail". onStartCommand stores the request in static fields and waits for
 * AppSettings.isSessionReady. Then serveLogoImage runs on its own thread and binds the socket
 * before starting fetchLogoStatus on a second thread, so the listener exists when the server calls
 * back. The service stays in the foreground with a notification from onCreate until it is
 * destroyed, which closes the sockets.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class StartUpService extends Service {
    private final LocalBinder binder = new LocalBinder();
    /**
     * Static, so the start-command runnable and both worker threads see the same values; a later
     * start command overwrites them.
     */
    private static String option, fileSize, filePath, logoUrl;
    private static int contentLength;
    private static ServerSocket serverSocket;
    private static Socket clientSocket;
    private NotificationManager notificationManager;
    /**
     * Serves as notification ID, PendingIntent request code and channel ID.
     */
    int notificationId = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context context = getApplicationContext();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent activityIntent = new Intent(context, LaunchActivity.class);

            // Tapping the notification opens LaunchActivity; FLAG_IMMUTABLE is required for
            // PendingIntents from API 31.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(context, notificationId, activityIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder;
            notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setColor(getResources().getColor(R.color.black));
            notificationBuilder.setSmallIcon(R.drawable.ic_icon);
            notificationBuilder.setContentIntent(contentIntent);
            Notification notification = notificationBuilder.build();
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name),
                        importance);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            // The activity uses startForegroundService from API 26, which requires this call soon
            // after the start.
            if (Build.VERSION.SDK_INT >= 24)
                startForeground(notificationId, notification);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        // Closing the server socket makes a thread blocked in accept fail, which serveLogoImage
        // records as "Fail".
        closeSockets();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            option = intent.getStringExtra("option");
            fileSize = intent.getStringExtra("size");

            if (option == null)
                option = "";

            if (fileSize == null)
                fileSize = "";

            filePath = intent.getStringExtra("path");

            // Wait until the session is ready before serving the image
            final Handler handler = new Handler();
            // Checks every 500 ms with no limit. Once ready, only "send" with a path starts
            // serving, and any other request closes the sockets. An empty size leaves
            // contentLength at its previous value.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        if (option.equals("send") && filePath != null) {
                            if (!fileSize.equals(""))
                                contentLength = Integer.parseInt(fileSize);

                            startServeThread();
                        } else
                            closeSockets();
                    } else
                        handler.postDelayed(this, 500);
                }
            }, 100);
        } catch (Exception ignored) {
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Tells the server to download the image from this phone's port 8889 and maps its XML reply.
     * The text of an rt element equal to "OK" sets "Done", any other rt text sets "Fail", and a
     * reply with no rt text leaves albumName unchanged. Any exception, including a failed
     * connection, sets "Fail".
     */
    private static void fetchLogoStatus() {
        try {
            // lastSongTitle holds the phone's IPv4 string, written by serveLogoImage before this
            // thread starts.
            String cmdString = logoUrl = "http://" + AppSettings.serverAddress + "/mylogo?url=http://" + AppSettings.lastSongTitle + ":8889/mylogo.jpg";
            URL url = new URL(cmdString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            connection.connect();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null)
                builder.append(line);

            String xml = builder.toString();

            // An INVALID_CMD reply (a radio without start-up pictures) marks the upload as failed.
            if (!xml.contains("INVALID_CMD")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xml));

                String name = null;
                int event = parser.getEventType();
                String parserName = "rt";

                while (event != XmlPullParser.END_DOCUMENT) {

                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            if (name != null && name.equals(parserName)) {
                                String rt = parser.getText();
                                if (rt.equals("OK"))
                                    AppSettings.albumName = "Done";
                                else
                                    AppSettings.albumName = "Fail";
                            }
                            break;
                    }
                    event = parser.next();
                }
            } else
                AppSettings.albumName = "Fail";
        } catch (Exception ignored) {
            AppSettings.albumName = "Fail";
        }
    }

    // Serves the image once over HTTP on port 8889 so the device can fetch it
    private void serveLogoImage() {
        try {
            // Any previous listener is closed first so port 8889 can be bound again.
            closeSockets();
            clientSocket = null;

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            // WifiInfo packs the address low byte first; for example, 0x0A01A8C0 gives
            // 192.168.1.10.
            int ipAsInt = info.getIpAddress();
            InetAddress serverAddress = InetAddress.getByName(AppSettings.lastSongTitle =
                    String.format(Locale.US, "%d.%d.%d.%d", (ipAsInt & 0xff), (ipAsInt >> 8 & 0xff), (ipAsInt >> 16 & 0xff),
                            (ipAsInt >> 24 & 0xff)));

            // Backlog 0 selects the default, and the socket is bound only to the Wi-Fi address.
            serverSocket = new ServerSocket(8889, 0, serverAddress);

            // Started only after binding, so the server's download request finds the port
            // listening.
            startFetchThread();

            // Accepts a single connection; the request is never read, and the file is sent
            // whatever was asked.
            clientSocket = serverSocket.accept();

            DataOutputStream out = new DataOutputStream(clientSocket.getOutputStream());
            String HTTP_200_OK = "HTTP/1.1 200 OK\n";
            String CONTENT_TYPE = "Content-Type: image/jpeg\r\n";
            // Uses contentLength from the size extra, which must match the file for the client to
            // read the body correctly.
            String CONTENT_LENGTH = "Content-Length: " + contentLength + "\r\n\r\n";
            out.writeBytes(HTTP_200_OK);
            out.flush();
            out.writeBytes(CONTENT_TYPE);
            out.flush();
            out.writeBytes(CONTENT_LENGTH);
            out.flush();

            FileInputStream fis = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(fis);
            byte[] byteArray = new byte[2048];
            int count;

            while ((count = bis.read(byteArray)) != -1) {
                out.write(byteArray, 0, count);
                out.flush();
            }

            bis.close();
            fis.close();
        } catch (Exception e) {
            // Bind, accept or file errors all mark the upload as failed.
            AppSettings.albumName = "Fail";
        }
    }

    public void closeSockets() {
        // Acts only once a server socket exists; it closes the server socket before the client
        // socket, and errors from either are ignored.
        try {
            if (serverSocket != null) {
                if (serverSocket.isBound())
                    serverSocket.close();

                if (clientSocket.isBound())
                    clientSocket.close();
            }
        } catch (Exception ignored) {
        }
    }

    public void startFetchThread() {
        Runnable fetchRunnable = StartUpService::fetchLogoStatus;
        new Thread(fetchRunnable).start();
    }

    public void startServeThread() {
        // Runs on a new thread because accept and the file transfer block.
        Runnable serveRunnable = this::serveLogoImage;
        new Thread(serveRunnable).start();
    }

    /**
     * Has no members, so a binding client gets only this empty Binder.
     */
    private static class LocalBinder extends Binder {
    }
}
