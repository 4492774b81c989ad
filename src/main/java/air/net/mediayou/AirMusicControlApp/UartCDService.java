/*
 * Runs as a foreground service that keeps playback state in AppSettings current by polling a
 * server over HTTP. onStartCommand waits until AppSettings.isSessionReady is true, then starts
 * playback of the given url or goes straight to play info polling. startPlayback clears that flag,
 * posts a media notification and sends the url on a worker thread, where requestUrl restarts
 * polling when done. Polling ticks each second and, while the server address is set and the ready
 * and updating flags hold, queues fetchPlayInfo on a PlayInfo HandlerThread, which parses the
 * /playinfo XML into AppSettings fields.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UartCDService extends Service {
    /**
     * Static and read only when the start runnable fires, so the url of the latest start command
     * is the one used. A missing url becomes an empty string, which selects polling instead of
     * playback.
     */
    private static String streamUrl;
    private LocalBinder binder;
    private MediaSessionCompat mediaSession;
    /**
     * Handler of the one-second tick chain; it is replaced on each startPlayInfoPolling call and
     * bound to whichever thread makes that call.
     */
    private Handler pollHandler;
    /**
     * Created lazily on the first qualifying tick. Its looper belongs to the PlayInfo thread,
     * which runs every fetchPlayInfo and the callback that restarts polling.
     */
    private Handler playInfoHandler;
    /**
     * Built when the service is constructed, so it posts to the main thread. It serves the start
     * wait loop and the restart of polling from requestUrl's worker thread.
     */
    private final Handler startHandler = new Handler();
    private NotificationManager notificationManager;
    /**
     * The same instance is always posted, so removeCallbacks can drop a queued fetch before a new
     * one is added.
     */
    private final Runnable playInfoTask = () -> fetchPlayInfo();

    /**
     * Runs on the thread started by startPlayback. The response is read line by line, and whatever
     * happens the finally block marks the session ready and restarts play info polling.
     */
    private void requestUrl(String string) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(string).openConnection();
            connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line);
            }
            bufferedReader.close();
            inputStream.close();
            stringBuilder.toString().replaceAll("\n", "");
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Set even when the request failed, so the wait in onStartCommand and the polling gate
            // reopen after every playback request.
            AppSettings.isSessionReady = true;
            AppSettings.artworkUrl = "Y";
            AppSettings.shareUrl = "N";
            // Tells the play info handler that the request finished, which restarts polling
            if (playInfoHandler != null) {
                playInfoHandler.sendMessage(new Message());
            } else {
                // startPlayInfoPolling creates a Handler with the calling thread's Looper, which
                // this plain worker thread lacks, so the call is moved to the main thread.
                startHandler.post(() -> {
                    AppSettings.isUpdating = true;
                    startPlayInfoPolling();
                });
            }
        }
    }

    /**
     * Runs on the PlayInfo thread. Fetches /playinfo with 10 s timeouts and the shared
     * Authorization header, makes the text parseable, then copies each known element's text into
     * an AppSettings field. Any exception stops the parse at that point: fields already set keep
     * their new values and the rest keep their old ones.
     */
    private static void fetchPlayInfo() {
        String streamFormat = "";
        try {
            URL url = new URL("http://" + AppSettings.serverAddress + "/playinfo");
            HttpURLConnection openConnection = (HttpURLConnection) url.openConnection();
            openConnection.setConnectTimeout(10000);
            openConnection.setReadTimeout(10000);
            openConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            openConnection.connect();
            InputStream inputStream = openConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line);
            }
            bufferedReader.close();
            inputStream.close();
            // Ampersands and apostrophes become numeric character references and newlines are
            // dropped before parsing; for example "R&B" becomes "R&#38;B".
            String replaceAll = stringBuilder.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n", "");
            // Escape angle brackets inside <title> elements so the XML stays parseable
            if (replaceAll.indexOf("<title>") > 0) {
                StringBuilder stringBuilder2 = new StringBuilder();
                // The text before the first title is segment 0. It has no closing tag, so it is
                // appended as is. Example: "<title>A<B</title>" becomes "<title>A&#60;B</title>".
                for (String split : replaceAll.split("<title>")) {
                    // A segment is rewritten whenever it holds a closing tag. replace()
                    // escapes every occurrence of that title text within the segment.
                    int indexOf = split.indexOf("</title>");
                    if (indexOf >= 0) {
                        String titleText = split.substring(0, indexOf);
                        split = "<title>" + split.replace(titleText, titleText.replace("<", "&#60;").replace(">", "&#62;"));
                    }
                    stringBuilder2.append(split);
                }
                replaceAll = stringBuilder2.toString();
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser newPullParser = factory.newPullParser();
            newPullParser.setInput(new StringReader(replaceAll));
            int eventType = newPullParser.getEventType();
            String name = null;
            // Event 1 is END_DOCUMENT, 2 is START_TAG and 4 is TEXT. name holds the latest start
            // tag, and each text event is routed by it.
            while (eventType != 1) {
                if (eventType == 2) {
                    name = newPullParser.getName();
                } else if (eventType == 4 && name != null) {
                    String nextText;
                    switch (name) {
                        case "vol":
                            nextText = newPullParser.getText();
                            if (nextText != null) {
                                // parseInt throws on non-numeric text, which ends the whole parse
                                // through the outer catch, so later elements and userRegion are
                                // not updated on that poll.
                                AppSettings.shuffleMode = Integer.parseInt(nextText);
                            }
                            break;
                        case "mute":
                            nextText = newPullParser.getText();
                            if (nextText != null) {
                                AppSettings.scanProgress = Integer.parseInt(nextText);
                            }
                            break;
                        case "status":
                            nextText = newPullParser.getText();
                            if (nextText != null) {
                                AppSettings.lastResponse = nextText;
                            }
                            break;
                        case "text":
                            nextText = newPullParser.getText();
                            if (nextText != null) {
                                AppSettings.volumeText = nextText;
                            }
                            break;
                        case "stream_format":
                            streamFormat = newPullParser.getText();
                            break;
                        case "album_img":
                            nextText = newPullParser.getText();
                            // isMuted is set before the download, so the artwork is fetched at
                            // most once while it stays true, even when this download fails.
                            if (nextText != null && !AppSettings.isMuted) {
                                AppSettings.isMuted = true;
                                URL imageUrl = new URL(nextText);
                                HttpURLConnection httpURLConnection = (HttpURLConnection) imageUrl.openConnection();
                                httpURLConnection.setConnectTimeout(10000);
                                httpURLConnection.setReadTimeout(10000);
                                // The Authorization header goes only to the server's own host and
                                // never to artwork on other hosts.
                                if (isServerUrl(imageUrl)) {
                                    httpURLConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                                }
                                httpURLConnection.setDoInput(true);
                                httpURLConnection.connect();
                                Bitmap decodeStream = BitmapFactory.decodeStream(httpURLConnection.getInputStream());
                                if (decodeStream != null) {
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    // The decoded image is stored as Base64 PNG text. A stream
                                    // that doesn't decode leaves accessToken as it was, which
                                    // startPlayback sets to null.
                                    decodeStream.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                    AppSettings.accessToken = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
                                }
                                httpURLConnection.disconnect();
                            }
                            break;
                        case "artist":
                            nextText = newPullParser.getText();
                            // Text the GBK encoder cannot represent is skipped, so the previous
                            // value stays; the same test guards song, lyricist and composer.
                            if (nextText != null && Charset.forName("GBK").newEncoder().canEncode(nextText)) {
                                AppSettings.redirectUri = nextText.trim();
                            }
                            break;
                        case "song":
                            nextText = newPullParser.getText();
                            if (nextText != null && Charset.forName("GBK").newEncoder().canEncode(nextText)) {
                                AppSettings.authCodeText = nextText.trim();
                            }
                            break;
                        case "file_time":
                            nextText = newPullParser.getText();
                            if (nextText != null) {
                                AppSettings.clientIdText = nextText;
                            }
                            break;
                        case "playtime_left":
                            nextText = newPullParser.getText();
                            if (nextText != null) {
                                AppSettings.productIdText = nextText;
                            }
                            break;
                        case "isAudioCD":
                            nextText = newPullParser.getText();
                            if (nextText != null) {
                                AppSettings.isShuffled = nextText.equals("1");
                            }
                            break;
                        case "sid":
                            nextText = newPullParser.getText();
                            if (nextText != null) {
                                AppSettings.userName = nextText;
                                // A sid of 7 or 14 also marks the session ready and, below, stops
                                // title from updating userEmail.
                                if (nextText.equals("7") || nextText.equals("14")) {
                                    AppSettings.isSessionReady = true;
                                }
                            }
                            break;
                        case "lyricist":
                            nextText = newPullParser.getText();
                            if (nextText != null && Charset.forName("GBK").newEncoder().canEncode(nextText)) {
                                AppSettings.deviceSerial = nextText.trim();
                            }
                            break;
                        case "composer":
                            nextText = newPullParser.getText();
                            if (nextText != null && Charset.forName("GBK").newEncoder().canEncode(nextText)) {
                                AppSettings.scopeText = nextText.trim();
                            }
                            break;
                        case "title":
                            nextText = newPullParser.getText();
                            // userName is checked as set so far: from this response when sid came
                            // before title, otherwise from an earlier poll.
                            if (nextText != null && !AppSettings.userName.equals("7") && !AppSettings.userName.equals("14")) {
                                AppSettings.userEmail = nextText.trim();
                            }
                            break;
                        default:
                            break;
                    }
                }
                eventType = newPullParser.next();
            }
            // Only reached after a full parse; with no stream_format element, userRegion becomes
            // an empty string.
            AppSettings.userRegion = streamFormat.trim();
        } catch (Exception e) {
        } finally {
            // Every fetch, failed or not, reopens the ready gate that startPlayInfoPolling checks.
            AppSettings.isSessionReady = true;
        }
    }

    /**
     * Compares hosts case-insensitively, so a port or path in serverAddress makes no difference.
     * An address that doesn't form a valid URL returns false, and the header is withheld.
     */
    private static boolean isServerUrl(URL url) {
        try {
            return url.getHost().equalsIgnoreCase(new URL("http://" + AppSettings.serverAddress).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes a display name and a url. The ready flag is cleared first so the start wait and
     * polling pause until requestUrl finishes. The notification reuses id 1 and channel "1",
     * replacing the one posted in onCreate, and the media session is kept across calls. A failure
     * while building it is swallowed, and the request thread starts anyway.
     */
    public void startPlayback(String string, String str) {
        try {
            AppSettings.isSessionReady = false;
            AppSettings.yearFilter = string;
            AppSettings.nextPlayName = "";
            AppSettings.serviceFilter = "";
            // Clears the Base64 artwork that fetchPlayInfo stores.
            AppSettings.accessToken = null;
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            PendingIntent activity = PendingIntent.getActivity(this, 1, new Intent(this, LaunchActivity.class), 268435456 | PendingIntent.FLAG_IMMUTABLE);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("option", "exit");
            // The exit action opens MainActivity with option "exit". Both intents use request code
            // 1 but stay distinct because they target different activities.
            PendingIntent activity2 = PendingIntent.getActivity(this, 1, intent, 268435456 | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
            builder.setContentTitle(string);
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(activity);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), activity);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), activity2);
            MediaStyle mediaStyle = new MediaStyle();
            if (mediaSession == null)
                mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), "android.intent.action.MEDIA_BUTTON"), null);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // Shows both actions, indexes 0 and 1, in the compact view.
            mediaStyle.setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);
            builder.setOngoing(false);
            Notification b = builder.build();
            if (notificationManager != null) {
                notificationManager.notify(1, b);
            }
            // On API 26 and up the service is also promoted to the foreground with this
            // notification.
            if (Build.VERSION.SDK_INT >= 26) {
                startForeground(1, builder.build());
            }
        } catch (Exception e) {
        }
        new Thread(() -> requestUrl(str)).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // binder is set in onStartCommand, so a bind before any start command gets null.
        return binder;
    }

    @Override
    public void onCreate() {
        // Posts the base notification under id 1, creates channel "1" on API 26 and up with
        // lights, vibration and sound off, and enters the foreground on API 24 and up; exceptions
        // are swallowed.
        super.onCreate();
        try {
            Context applicationContext = getApplicationContext();
            this.notificationManager = (NotificationManager) getSystemService("notification");
            PendingIntent activity = PendingIntent.getActivity(applicationContext, 1, new Intent(applicationContext, LaunchActivity.class), 268435456 | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(activity);
            Notification b = builder.build();
            if (this.notificationManager != null) {
                this.notificationManager.notify(1, b);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(1), getString(R.string.app_name), 3);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                if (this.notificationManager != null) {
                    this.notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            if (Build.VERSION.SDK_INT >= 24) {
                startForeground(1, b);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Releases the media session, removes notification 1 and empties the handlers.
        super.onDestroy();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (this.notificationManager != null) {
            this.notificationManager.cancel(1);
        }
        // The handlers are emptied so that no start, poll or fetch callback runs after destruction.
        this.startHandler.removeCallbacksAndMessages(null);
        if (this.pollHandler != null) {
            this.pollHandler.removeCallbacksAndMessages(null);
        }
        if (this.playInfoHandler != null) {
            this.playInfoHandler.removeCallbacksAndMessages(null);
            // quitSafely lets messages already due finish, then ends the PlayInfo thread.
            this.playInfoHandler.getLooper().quitSafely();
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command gets a new binder, and any earlier one is dropped.
        this.binder = new LocalBinder();
        try {
            // A null intent throws here and is caught, so no wait loop is started.
            final String string = intent.getStringExtra("name");
            streamUrl = intent.getStringExtra("url");
            if (streamUrl == null) {
                streamUrl = "";
            }
            final Handler handler = this.startHandler;
            // The first check comes after 100 ms, then every 500 ms until the session is ready.
            // The url then decides between playback and polling, and the chain ends either way.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        if (!UartCDService.streamUrl.equals("")) {
                            UartCDService.this.startPlayback(string, UartCDService.streamUrl);
                            return;
                        }
                        // isUpdating must be true for polling ticks to queue a fetch.
                        AppSettings.isUpdating = true;
                        UartCDService.this.startPlayInfoPolling();
                        return;
                    }
                    handler.postDelayed(this, 500);
                }
            }, 100);
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Restarts the tick chain. The old pollHandler is emptied so only one chain runs, then a new
     * one ticks after 100 ms and every 1000 ms. When reached through onPlayInfoHandled this runs
     * on the PlayInfo thread, so the new handler and its ticks run there too.
     */
    private void startPlayInfoPolling() {
        try {
            if (this.pollHandler != null) {
                this.pollHandler.removeCallbacksAndMessages(null);
            }
            this.pollHandler = new Handler();
            this.pollHandler.postDelayed(new Runnable() {
                // Called on the play info thread once a request has finished
                private boolean onPlayInfoHandled(Message message) {
                    // Only sent messages reach this callback, namely requestUrl's signal; the
                    // posted playInfoTask runs directly and bypasses it. Returning true marks the
                    // message handled.
                    AppSettings.isUpdating = true;
                    UartCDService.this.startPlayInfoPolling();
                    return true;
                }

                @Override
                public void run() {
                    // A tick that meets the condition runs one fetch on the PlayInfo thread,
                    // starting that thread on first use.
                    if (AppSettings.serverAddress != null && AppSettings.isSessionReady && AppSettings.isUpdating) {
                        if (UartCDService.this.playInfoHandler == null) {
                            HandlerThread thread = new HandlerThread("PlayInfo");
                            thread.start();
                            UartCDService.this.playInfoHandler = new Handler(thread.getLooper(), this::onPlayInfoHandled);
                        }
                        // Dropping a queued fetch first keeps at most one waiting on the PlayInfo
                        // thread; a fetch already running is not affected.
                        UartCDService.this.playInfoHandler.removeCallbacks(UartCDService.this.playInfoTask);
                        UartCDService.this.playInfoHandler.post(UartCDService.this.playInfoTask);
                    }
                    // The next tick is scheduled whether or not a fetch was queued.
                    UartCDService.this.pollHandler.postDelayed(this, 1000);
                }
            }, 100);
        } catch (Exception e) {
        }
    }

    /**
     * Returned by onBind; it adds no methods.
     */
    private static class LocalBinder extends Binder {
    }
}
