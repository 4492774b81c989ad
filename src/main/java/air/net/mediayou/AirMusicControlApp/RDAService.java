/*
 * Runs a foreground service that polls a playback server and copies its XML reply into static
 * AppSettings fields. A start command with option "get" begins a Handler loop that ticks every
 * second. On each tick, if a server address is set and polling, isSessionReady and isUpdating are
 * all true, it launches a PlayInfoThread. That thread clears polling and isSessionReady for one
 * HTTP request, cleans and pull-parses the reply, and writes each recognised element's text to its
 * AppSettings field. It then restores both flags in finally so the next tick can fetch again.
 * onDestroy stops the loop and removes the notification.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RDAService extends Service {

    /**
     * Created in onStartCommand, so onBind returns null if the service is bound before its first
     * start; the binder declares no methods.
     */
    private LocalBinder binder;
    /**
     * Shared between the loop and PlayInfoThread: false while a request is in flight so ticks skip
     * starting another, and set back to true in that thread's finally block.
     */
    private boolean polling;

    /**
     * Runs the tick on the thread that called startPolling; onDestroy clears its queue to end the
     * loop.
     */
    private Handler handler;

    private NotificationManager notificationManager;

    /**
     * Used as the notification id, the PendingIntent request code and, as the string "1", the
     * channel id, so all three stay tied together.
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
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent intent = new Intent(context, LaunchActivity.class);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code
            // before creating this one, and FLAG_IMMUTABLE is required by Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }

            // Notification channels exist only from API 26; the builder's channel id "1" must
            // match the id of the channel created here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On versions below API 24 this is skipped, so the notification is only posted and
                // the service does not enter the foreground.
                startForeground(notificationId, notification);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling with the same notificationId removes the notification posted in onCreate.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }

        if (handler != null) {
            // Removing every callback stops the self-reposting tick; a PlayInfoThread already
            // started still runs to its end.
            handler.removeCallbacksAndMessages(null);
        }

        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new binder is made on each start command, replacing the previous one.
        binder = new LocalBinder();

        try {
            // A null intent throws here and the exception is swallowed, so that command does
            // nothing; any option other than "get", including a missing one, stops the service.
            String extra = intent.getStringExtra("option");
            String flag = extra == null ? "" : extra;
            if (flag.equals("get")) {
                startPolling();
            } else {
                stopSelf();
            }
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startPolling() {
        try {
            polling = true;
            // Ticks fetch only while isUpdating is true, so setting it here resumes fetching.
            AppSettings.isUpdating = true;
            // Clearing the old handler before replacing it keeps a single loop alive when
            // startPolling runs again.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            handler = new Handler();
            // Fetch play info once a second while no request is running
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.serverAddress != null) {
                        if (polling && AppSettings.isSessionReady && AppSettings.isUpdating) {
                            new PlayInfoThread().start();
                        }
                    }
                    // Reposts unconditionally, so the loop keeps ticking while no address is set
                    // or a request is running: the first tick comes after 500 ms, then one every
                    // 1000 ms.
                    handler.postDelayed(this, 1000);

                }
            }, 500);
        } catch (Exception e) {
        }
    }


    /**
     * Each instance does one request on its own thread, because Android does not allow network I/O
     * on the main thread.
     */
    private class PlayInfoThread extends Thread {

        @Override
        public void run() {
            super.run();

            try {
                // Cleared at the start so ticks during this request do not launch a second one.
                polling = false;
                AppSettings.isSessionReady = false;

                String urlString = "http://" + AppSettings.serverAddress + "/playinfo";
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 10 s; the exception is swallowed and
                // finally re-enables polling.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                // Decoded with the default charset; readLine strips line breaks, so the lines are
                // joined with nothing between them.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                reader.close();
                inputStream.close();

                // Raw & and ' become numeric entities so the pull parser accepts them. For
                // example, "Rock & Roll" is sent as "Rock &#38; Roll" and parsed back to "Rock &
                // Roll".
                String response = stringBuilder.toString()
                        .replaceAll("&", "&#38;")
                        .replaceAll("'", "&#39;")
                        .replaceAll("\n", "");

                // Escape angle brackets inside <title> contents so the response parses as XML
                if (response.indexOf("<title>") > 0) {
                    StringBuilder responseBuilder = new StringBuilder();
                    String pattern = "<title>";
                    String pattern2 = "</title>";
                    // Splitting drops every "<title>", so it is re-added only to pieces holding
                    // "</title>". For example, "<a><title>x<y</title>"
                    // becomes "<a><title>x&#60;y</title>". A "<title>" at position 0 is left
                    // as is.
                    String[] lines = response.split(pattern);

                    for (String titleLine : lines) {
                        if (titleLine.indexOf(pattern2) >= 0) {
                            String origin = titleLine.substring(0, titleLine.indexOf(pattern2));
                            titleLine = pattern + titleLine.replace(origin, origin.replace("<", "&#60;").replace(">", "&#62;"));
                        }
                        responseBuilder.append(titleLine);
                    }

                    response = responseBuilder.toString();
                }

                // With namespace awareness on, getName returns the local name that the switch
                // below matches.
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);

                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new StringReader(response));

                // Holds the most recent start tag; end tags do not clear it, so text after a
                // closing tag is matched to that tag.
                String tagName = null;
                int event = parser.getEventType();
                // These two are kept locally and combined only once the whole document has parsed.
                String albumStationInfo = "";
                String albumStreamFormat = "";

                while (true) {
                    if (event == XmlPullParser.END_DOCUMENT) {
                        // station_info wins when not empty. For example, station_info " FM 1 "
                        // gives "FM 1", and with no station_info a stream_format of "MP3 " gives
                        // "MP3".
                        AppSettings.userRegion = !albumStationInfo.equals("") ? albumStationInfo.trim() : albumStreamFormat.trim();

                        break;
                    } else if (event == XmlPullParser.START_TAG) {
                        tagName = parser.getName();

                    } else if (event == XmlPullParser.TEXT && tagName != null) {
                        switch (tagName) {
                            case "status":
                                String albumStatus = parser.getText();
                                if (albumStatus != null) {
                                    AppSettings.statusText = albumStatus;
                                }
                                break;
                            case "title":
                                String albumUserEmail = parser.getText();
                                if (albumUserEmail != null) {
                                    // title text is not stored while userName, taken from the sid
                                    // element, equals "7" or "14"; a sid earlier in the same reply
                                    // already counts.
                                    if (!AppSettings.userName.equals("7") && !AppSettings.userName.equals("14")) {
                                        AppSettings.userEmail = albumUserEmail.trim();
                                    }
                                }
                                break;
                            case "stream_format":
                                albumStreamFormat = parser.getText();
                                break;
                            case "station_info":
                                albumStationInfo = parser.getText();
                                break;
                            case "text":
                                String albumVolumeText = parser.getText();
                                if (albumVolumeText != null) {
                                    AppSettings.volumeText = albumVolumeText;
                                }
                                break;
                            case "Signal":
                                String albumTimeText = parser.getText();
                                if (albumTimeText != null) {
                                    AppSettings.timeText = albumTimeText;
                                }
                                break;
                            case "artist":
                                String albumAuthor = parser.getText();
                                // Stored only if every character can be encoded in GBK; otherwise
                                // the previous value stays.
                                if (albumAuthor != null && Charset.forName("GBK").newEncoder().canEncode(albumAuthor)) {
                                    AppSettings.redirectUri = albumAuthor.trim();
                                }
                                break;
                            case "song":
                                String albumSongName = parser.getText();
                                if (albumSongName != null && Charset.forName("GBK").newEncoder().canEncode(albumSongName)) {
                                    AppSettings.authCodeText = albumSongName.trim();
                                }
                                break;
                            case "file_time":
                                String albumDuration = parser.getText();
                                if (albumDuration != null) {
                                    AppSettings.clientIdText = albumDuration;
                                }
                                break;
                            case "playtime_left":
                                String albumPlayTime = parser.getText();
                                if (albumPlayTime != null) {
                                    AppSettings.productIdText = albumPlayTime;
                                }
                                break;
                            case "isAudioCD":
                                String albumShuffle = parser.getText();
                                if (albumShuffle != null) {
                                    // Any text other than exactly "1", such as "0" or " 1", sets
                                    // false.
                                    if (albumShuffle.equals("1")) {
                                        AppSettings.isShuffled = true;
                                    } else {
                                        AppSettings.isShuffled = false;
                                    }
                                }
                                break;
                            case "sid":
                                String albumUserName = parser.getText();

                                if (albumUserName != null) {
                                    AppSettings.userName = albumUserName;
                                }
                                break;
                            case "StnUnavailable":
                                String albumErrorCode = parser.getText();
                                if (albumErrorCode != null) {
                                    // Non-numeric text throws NumberFormatException and ends
                                    // parsing of this reply: later elements and userRegion are not
                                    // updated, while fields already set keep their new values.
                                    AppSettings.errorCode = Integer.parseInt(albumErrorCode);
                                }
                                break;
                            case "lyricist":
                                String albumServarDeviceSerial = parser.getText();
                                if (albumServarDeviceSerial != null && Charset.forName("GBK").newEncoder().canEncode(albumServarDeviceSerial)) {
                                    AppSettings.deviceSerial = albumServarDeviceSerial;
                                }

                                break;
                            case "composer":
                                String albumScope = parser.getText();
                                if (albumScope != null && Charset.forName("GBK").newEncoder().canEncode(albumScope)) {
                                    AppSettings.scopeText = albumScope;
                                }
                                break;
                            case "SF_Exist":
                                String albumListening = parser.getText();
                                if (albumListening != null) {
                                    if (albumListening.equals("1")) {
                                        AppSettings.isListening = true;
                                    } else {
                                        AppSettings.isListening = false;
                                    }
                                }
                                break;
                            case "station_id":
                                String albumDurationText = parser.getText();
                                if (albumDurationText != null) {
                                    AppSettings.durationText = albumDurationText;
                                }
                                break;
                            case "station_name":
                                String albumPositionText = parser.getText();
                                if (albumPositionText != null) {
                                    AppSettings.positionText = albumPositionText;
                                }
                                break;
                            case "rec_sts":
                                String albumErrorCount = parser.getText();
                                if (albumErrorCount != null) {
                                    AppSettings.recordStatus = Integer.parseInt(albumErrorCount);
                                }
                                break;
                            case "mute":
                                String albumScanProgress = parser.getText();
                                if (albumScanProgress != null) {
                                    AppSettings.scanProgress = Integer.parseInt(albumScanProgress);
                                }
                                break;
                            case "vol":
                                String albumShuffleMode = parser.getText();
                                if (albumShuffleMode != null) {
                                    AppSettings.shuffleMode = Integer.parseInt(albumShuffleMode);
                                }
                                break;
                        }
                    }
                    event = parser.next();
                }
            } catch (Exception e) {
            } finally {
                // Runs on success and failure alike, so a failed request never blocks later ticks
                // from fetching.
                polling = true;
                AppSettings.isSessionReady = true;
            }
        }
    }

    /**
     * Only returned from onBind and exposes no members, so binding gives clients no handle on the
     * service.
     */
    private static class LocalBinder extends Binder {
    }
}
