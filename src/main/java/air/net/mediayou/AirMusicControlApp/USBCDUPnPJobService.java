/*
 * Starts playback on the device at AppSettings.serverAddress for a job, then keeps AppSettings in
 * step with that device. onStartJob waits for AppSettings.isSessionReady, then startPlayback posts
 * the notification and runs playRunnable on a "PlayMusic" thread. Its finally block sends an empty
 * message to onPollMessage, which either starts the one-second poll loop in schedulePoll or first
 * has advanceToNext look up the neighbouring playlist items. Each poll runs playInfoRunnable on a
 * "PlayInfo" thread. When a new URL or the end of a track is seen, it messages playInfoHandler,
 * which calls showForegroundNotification or schedulePlaybackCheck, and the second one calls
 * startPlayback again. isSessionReady acts as the gate between steps, and onStopJob cancels every
 * handler chain.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Job service that starts playback on the device at AppSettings.serverAddress, then polls its
 * /playinfo reply into AppSettings. The firmwareVersion thresholds 20191224 and 20200717 and
 * retryCount pick which flow runs. The static fields are shared by every instance.
 */
public class USBCDUPnPJobService extends JobService {
    /**
     * Id of the station passed to the latest startPlayback. schedulePlaybackCheck replays it when
     * scanStep is 2.
     */
    private static String currentStationId;
    /**
     * Taken from the job's "from" extra, or set to "D" by schedulePlaybackCheck. "BPM" makes
     * startPlayback fetch back_play_menu and stops playRunnable from sending multi_play. It must
     * be set before startPlayback runs, because it is read there without a null check.
     */
    private static String sourceMode;
    /**
     * URL fetched by playRunnable. startPlayback writes it just before posting that runnable.
     */
    private static String requestUrl;
    /**
     * Last play_url text read from a playinfo reply. It is kept across polls, and the finally
     * block of playInfoRunnable compares it with AppSettings.currentPlayUrl.
     */
    private static String nextUrl;

    /**
     * Bound to the latest "PlayMusic" thread. It runs playRunnable and hands that runnable's
     * message to onPollMessage on the same thread.
     */
    private Handler pollHandler;
    /**
     * Bound to the looper of whichever thread called schedulePoll. It carries the self-reposting
     * poll loop, so removing its callbacks is the only way that loop stops.
     */
    private Handler delayHandler;
    /**
     * Bound to the single "PlayInfo" thread that schedulePoll creates on first use. It runs each
     * playinfo fetch and receives the hand-off messages from that fetch.
     */
    private Handler playInfoHandler;
    /**
     * Created lazily and shared by both notification builders, so one session token backs every
     * notification this service posts. onDestroy releases it.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Releases the media session and nulls it, so a later notification would build a fresh one.
     */
    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }
    /**
     * Holds the latest step of the chains in advanceToNext and schedulePlaybackCheck. Each step
     * replaces it with a new Handler, so onStopJob can cancel only the step currently pending.
     */
    private Handler stepHandler;

    /**
     * Number of playinfo fetches since schedulePoll last reset it. The end-of-track test needs
     * more than 8.
     */
    private int pollCount;
    /**
     * False while a playinfo fetch is in flight. The poll loop posts a new fetch only when it is
     * true, so fetches never overlap.
     */
    private boolean infoReceived;

    /**
     * Resets the track state, posts the notification, then starts the request on a new "PlayMusic"
     * thread. isSessionReady stays false until playRunnable's finally block sets it.
     */
    public void startPlayback(String id, String name, String url) {
        try {
            // Cleared first, so waiters in onStartJob and schedulePlaybackCheck hold off until
            // this request finishes.
            AppSettings.isSessionReady = false;
            currentStationId = id;
            AppSettings.albumArtPath = currentStationId;
            AppSettings.yearFilter = name;
            AppSettings.nextPlayName = "";
            AppSettings.serviceFilter = "";
            // accessToken holds the Base64 album art of the last track, so the old image is
            // dropped here.
            AppSettings.accessToken = null;
            AppSettings.isLinkingInProgress = false;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(this, LaunchActivity.class);
            // Both PendingIntents use request code 1 but target different activities, so each
            // keeps its own intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent notificationExitIntent = new Intent(this, MainActivity.class);
            notificationExitIntent.putExtra("option", "exit");
            PendingIntent pendingExitIntent = PendingIntent.getActivity(this, 1, notificationExitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Channel id "1" and notification id 1 are shared with showForegroundNotification, so
            // each call replaces the same notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
            builder.setContentTitle(name);
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pendingIntent);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pendingExitIntent);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            if (mediaSession == null)
                mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // Shows both added actions, index 0 (app) and index 1 (quit), in the compact view.
            mediaStyle.setShowActionsInCompactView(0,1);
            builder.setStyle(mediaStyle);
            builder.setOngoing(false);

            Notification notification = builder.build();
            if (notificationManager != null) {
                notificationManager.notify(1, notification);
            }

            // On Android O and later the service is moved to the foreground with the same
            // notification. On older versions it is only posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, builder.build());
            }
        } catch (Exception ex) {
        }

        // Any exception above is swallowed, so playback still starts even if the notification
        // failed.
        if(sourceMode.equals("BPM")) {
            requestUrl = "http://" + AppSettings.serverAddress + "/back_play_menu";
        } else {
            requestUrl = url;
        }
        // A new thread is created on each call. pollHandler then points at the newest one.
        HandlerThread handlerThread = new HandlerThread("PlayMusic");
        handlerThread.start();
        pollHandler = new Handler(handlerThread.getLooper(), this::onPollMessage);
        // The fetch runs off the caller's thread, because startPlayback may be called from the
        // main thread or from a handler thread.
        pollHandler.post(playRunnable);
    }

    /**
     * Sends multi_play with the current track title (userEmail) as the name. It runs on its own
     * thread from showForegroundNotification because it does network work.
     */
    private static void sendMultiPlayRequest() {
        try {
            // Shorten the name until its encoded form fits in 64 bytes
            String jobName = URLEncoder.encode(AppSettings.userEmail, "UTF-8");
            byte[] bytes = jobName.getBytes();
            if(bytes.length > 64) {
                int i = 1;
                while(bytes.length > 64) {
                    bytes = jobName.getBytes();
                    jobName = URLEncoder.encode(AppSettings.userEmail.substring(0, AppSettings.userEmail.length() - i), "UTF-8");
                    i++;
                }
            }

            // The name goes in URL-encoded. AppSettings.currentPlayUrl is appended as it stands.
            String requestUrl = "http://DDD/Playpointedurl?name=" + jobName + "&url=" + AppSettings.currentPlayUrl;
            new RemoteCommandSender("multi_play", requestUrl);
        } catch(Exception ex) { }
    }

    /**
     * Fetches requestUrl once and discards the body except for the INVALID_CMD check. Whatever the
     * result, it then marks the session ready and wakes onPollMessage.
     */
    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(requestUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // The same Authorization header from AppSettings is sent on every device request
                // in this class.
                httpURLConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                httpURLConnection.connect();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();
                String line;
                // readLine drops line ends, so the reply is joined into one line.
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }

                bufferedReader.close();
                inputStream.close();

                String result = buffer.toString().replaceAll("\n", "");
                // multi_play is sent only when the reply has no INVALID_CMD, the mode is not BPM,
                // multiRoomIps is non-empty and loginState is "N".
                if(!result.contains("INVALID_CMD") && !sourceMode.equals("BPM") && AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N")) {
                    // Uses the station name that startPlayback stored in yearFilter, trimmed so
                    // its encoded form fits in 64 bytes.
                    String jobName = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");
                    byte[] bytes = jobName.getBytes();
                    if (bytes.length > 64) {
                        int i = 1;
                        while (bytes.length > 64) {
                            bytes = jobName.getBytes();
                            jobName = URLEncoder.encode(AppSettings.yearFilter.substring(0, AppSettings.yearFilter.length() - i), "UTF-8");
                            i++;
                        }
                    }

                    // This local shadows the static requestUrl, so the field keeps the URL that
                    // was just fetched.
                    String requestUrl = "http://DDD/Playpointedurl?name=" + jobName + "&url=" + AppSettings.currentPlayUrl;
                    new RemoteCommandSender("multi_play", requestUrl);
                }
            } catch (Exception e) {
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                // These run even when the connection or read failed. A failed request therefore
                // still moves the flow on to polling.
                AppSettings.isSessionReady = true;
                AppSettings.artworkUrl = "Y";
                AppSettings.shareUrl = "N";
                AppSettings.cacheKey = "";
                // The message is empty. Its arrival alone triggers onPollMessage on the PlayMusic
                // thread.
                Message message = new Message();
                pollHandler.sendMessage(message);
            }
        }
    };

    /**
     * Fetches /playinfo, copies its tag texts into AppSettings fields, then decides in finally
     * whether the track changed or ended and whether to hand off through playInfoHandler.
     */
    private final Runnable playInfoRunnable = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection httpURLConnection = null;
            try {
                // Counted before the request, so failed fetches also count toward the pollCount >
                // 8 test.
                pollCount++;
                // Blocks the poll loop from posting another fetch until the finally block sets it
                // back.
                infoReceived = false;
                String stringUrl;
                // Port 3388 is used when firmwareVersion is at least 20191224 and retryCount is 0.
                // Otherwise the session is marked not ready until the finally block.
                if(AppSettings.firmwareVersion >= 20191224 && AppSettings.retryCount == 0) {
                    // On this path isSessionReady is left untouched, so the poll loop keeps
                    // qualifying through its firmware check instead of the ready flag.
                    stringUrl = "http://" + AppSettings.serverAddress + ":3388/playinfo";
                } else {
                    AppSettings.isSessionReady = false;
                    stringUrl = "http://" + AppSettings.serverAddress + "/playinfo";
                }

                URL url = new URL(stringUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Each wait is capped at 10 seconds. A slow device therefore stretches the
                // interval between polls beyond one second.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                httpURLConnection.connect();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }

                bufferedReader.close();
                inputStream.close();

                // Every ampersand becomes a numeric reference, so bare ampersands parse. An entity
                // already in the reply, such as &amp;, comes out as literal text.
                String xml = buffer.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n", "");
                // Escape markup inside <title> so the XML parser accepts it
                if(xml.indexOf("<title>") > 0) {
                    StringBuilder sb = new StringBuilder();
                    // The text before the first <title> has no </title> after it, so it is copied
                    // as is. For example, "<a><title>x<y</title>" becomes
                    // "<a><title>x&#60;y</title>". The replace call changes every copy of the
                    // title text within that piece.
                    String[] items = xml.split("<title>");
                    // Splitting on <title> drops the tag itself, and it is added back before every
                    // piece that has a closing tag. A reply that begins with <title> fails the
                    // indexOf > 0 test, so it is parsed unescaped.
                    for (String value : items) {
                        int i = value.indexOf("</title>");
                        if (i >= 0) {
                            String orgStr = value.substring(0, i);
                            String newStr = orgStr.replace("<", "&#60;");
                            newStr = newStr.replace(">", "&#62;");
                            // The inner replace works on the whole piece, so tag text equal to the
                            // title elsewhere in that piece is escaped as well.
                            sb.append("<title>").append(value.replace(orgStr, newStr));
                        } else {
                            sb.append(value);
                        }
                    }

                    xml = sb.toString();
                }

                // If the reply still isn't well formed, next() throws. The catch then skips the
                // remaining tags and the userRegion update, but finally still runs.
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = parserFactory.newPullParser();
                xmlPullParser.setInput(new StringReader(xml));
                int eventType = xmlPullParser.getEventType();
                String currentTag = null;
                String station_info = "";
                String stream_format = "";

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // currentTag is not cleared at end tags, so any text after a closing tag
                        // is read under the last opened tag.
                        currentTag = xmlPullParser.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        String value;
                        // Only the listed tags are stored. Others are ignored.
                        switch (currentTag != null ? currentTag : "") {
                            case "vol":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    // parseInt throws on non-numeric text, which ends the parse as
                                    // described above. The same holds for mute and rec_sts.
                                    AppSettings.shuffleMode = Integer.parseInt(value);
                                }
                                break;
                            case "mute":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    AppSettings.scanProgress = Integer.parseInt(value);
                                }
                                break;
                            case "status":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    AppSettings.lastResponse = value;
                                }
                                break;
                            case "title":
                                value = xmlPullParser.getText();
                                // userName comes from sid. If sid appears later in this reply, the
                                // check uses the sid from the previous poll.
                                if (value != null && !AppSettings.userName.equals("7") && !AppSettings.userName.equals("14")) {
                                    AppSettings.userEmail = value.trim();
                                }
                                break;
                            case "stream_format":
                                stream_format = xmlPullParser.getText();
                                break;
                            case "station_info":
                                station_info = xmlPullParser.getText();
                                break;
                            case "text":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    AppSettings.volumeText = value;
                                }
                                break;
                            case "album_img":
                                value = xmlPullParser.getText();
                                // Only one image is fetched per track, even when that fails.
                                // Setting isMuted first stops further fetches until
                                // schedulePlaybackCheck or showForegroundNotification clears it.
                                // Flag 0 is Base64.DEFAULT, which wraps the output with line
                                // breaks.
                                if (value != null && !AppSettings.isMuted) {
                                    AppSettings.isMuted = true;
                                    URL artworkUrl = new URL(value);
                                    HttpURLConnection connection = (HttpURLConnection) artworkUrl.openConnection();
                                    connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                                    connection.setDoInput(true);
                                    connection.connect();
                                    Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                                    if (bitmap != null) {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                        byte[] imageBytes = stream.toByteArray();
                                        AppSettings.accessToken = Base64.encodeToString(imageBytes, 0);
                                    }
                                    connection.disconnect();
                                }
                                break;
                            case "artist":
                                value = xmlPullParser.getText();
                                // The value is stored only if every character can be encoded in
                                // GBK. Otherwise the previous value stays. composer, lyricist and
                                // song follow the same rule.
                                if (value != null && Charset.forName("GBK").newEncoder().canEncode(value)) {
                                    AppSettings.redirectUri = value.trim();
                                }
                                break;
                            case "song":
                                value = xmlPullParser.getText();
                                if (value != null && Charset.forName("GBK").newEncoder().canEncode(value)) {
                                    AppSettings.authCodeText = value.trim();
                                }
                                break;
                            case "file_time":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    AppSettings.clientIdText = value;
                                }
                                break;
                            case "playtime_left":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    AppSettings.productIdText = value;
                                }
                                break;
                            case "isAudioCD":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    AppSettings.isShuffled = value.equals("1");
                                }
                                break;
                            case "sid":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    AppSettings.userName = value;
                                    // sid 7 or 14 marks the session ready at once, and the finally
                                    // block treats it as the end of the track.
                                    if(value.equals("7") || value.equals("14")) {
                                        AppSettings.isSessionReady = true;
                                    }
                                }
                                break;
                            case "composer":
                                value = xmlPullParser.getText();
                                if (value != null && Charset.forName("GBK").newEncoder().canEncode(value)) {
                                    AppSettings.scopeText = value;
                                }
                                break;
                            case "lyricist":
                                value = xmlPullParser.getText();
                                if (value != null && Charset.forName("GBK").newEncoder().canEncode(value)) {
                                    AppSettings.deviceSerial = value;
                                }
                                break;
                            case "rec_sts":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    AppSettings.recordStatus = Integer.parseInt(value);
                                }
                                break;
                            case "play_url":
                                value = xmlPullParser.getText();
                                if (value != null) {
                                    nextUrl = value;
                                }
                                break;
                        }
                    }

                    eventType = xmlPullParser.next();
                }

                // station_info wins whenever it is non-empty. Otherwise stream_format is used, and
                // an empty reply clears userRegion.
                if (!station_info.equals("")) {
                    AppSettings.userRegion = station_info.trim();
                } else {
                    AppSettings.userRegion = stream_format.trim();
                }
            } catch (Exception ex) {
            } finally {
                // Setting this first lets the poll loop send the next fetch even when the hand-off
                // below is skipped.
                infoReceived = true;
                // Same firmware and retryCount test as onPollMessage and handleMessage. This
                // branch only reacts to a changed play_url, and handleMessage then shows a
                // notification.
                if (AppSettings.firmwareVersion >= 20200717 || AppSettings.retryCount == 1) {
                    if (AppSettings.retryCount == 1) {
                        AppSettings.isSessionReady = true;
                    }
                    // A new play_url becomes currentPlayUrl. The message makes handleMessage call
                    // showForegroundNotification, and the poll loop keeps running.
                    if (!AppSettings.currentPlayUrl.equals(nextUrl) && nextUrl != null) {
                        AppSettings.currentPlayUrl = nextUrl;
                        Message message = new Message();
                        playInfoHandler.sendMessage(message);
                    }
                } else {
                    // Firmware below 20191224 polls without the 3388 path, so the session is
                    // released after every fetch.
                    if (AppSettings.firmwareVersion < 20191224) {
                        AppSettings.isSessionReady = true;
                    }
                    // End of track: sid 7 or 14, or a sid other than 6 with playtime_left at
                    // "00:00:00" after at least nine fetches since schedulePoll reset pollCount.
                    if (AppSettings.userName.equals("7") || AppSettings.userName.equals("14") ||
                            (!AppSettings.userName.equals("6") && AppSettings.productIdText.equals("00:00:00") && pollCount > 8)) {
                        // Stops the poll loop before the hand-off, so no further fetch runs while
                        // schedulePlaybackCheck restarts playback.
                        if (delayHandler != null) {
                            delayHandler.removeCallbacksAndMessages(null);
                        }
                        // If no next item has been chosen, the current station is copied in as the
                        // next one. scanStep 2 in schedulePlaybackCheck then replays it.
                        if (AppSettings.nextPlayName.equals("") && AppSettings.nextPlayUrl.equals("")) {
                            AppSettings.nextPlayId = AppSettings.albumArtPath;
                            AppSettings.nextPlayName = AppSettings.yearFilter;
                            AppSettings.nextPlayUrl = AppSettings.currentPlayUrl;
                        }

                        // An empty nextPlayId stops the hand-off. The delay loop is already
                        // cancelled, so polling ends here.
                        if (!AppSettings.nextPlayId.equals("")) {
                            AppSettings.isSessionReady = true;
                            Message message = new Message();
                            playInfoHandler.sendMessage(message);
                        }
                    }
                }
            }
        }
    };

    /**
     * Receives playRunnable's message on the PlayMusic thread. It returns true, so the message
     * counts as handled.
     */
    private boolean onPollMessage(Message message) {
        // Newer firmware or retryCount 1 polls right away. Older firmware first prepares the
        // neighbouring items, and advanceToNext calls schedulePoll itself when done.
        if (AppSettings.firmwareVersion >= 20200717 || AppSettings.retryCount == 1) {
            schedulePoll();
        } else {
            // albumArtPath holds the station id set by startPlayback, so the neighbours are found
            // relative to the current item.
            advanceToNext(AppSettings.albumArtPath);
        }

        return true;
    }

    /**
     * Resets the poll state and starts a loop that first runs after 500 ms and then every 1000 ms
     * until its callbacks are removed.
     */
    private void schedulePoll() {
        try {
            // isAuthorized is set to true again by schedulePlaybackCheck, so it is false only
            // while this loop polls.
            AppSettings.isAuthorized = false;
            AppSettings.isUpdating = true;
            // Set true so the first tick may fetch, and pollCount restarts the end-of-track count.
            infoReceived = true;
            pollCount = 0;

            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
            }
            // A plain Handler binds to the caller's looper. The caller is the PlayMusic thread
            // from onPollMessage, or whichever looper thread ran advanceToNext's last step.
            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                // Gets the hand-off message from playInfoRunnable on the PlayInfo thread. The same
                // firmware test picks the branch, so each branch matches the one in the fetch's
                // finally block.
                private boolean handleMessage(Message message) {
                    if (AppSettings.firmwareVersion >= 20200717 || AppSettings.retryCount == 1) {
                        showForegroundNotification();
                    } else {
                        schedulePlaybackCheck();
                    }

                    return true;
                }

                @Override
                public void run() {
                    // infoReceived false means a fetch is still running, so this tick only reposts
                    // itself.
                    if (AppSettings.serverAddress != null && infoReceived) {
                        // Older firmware needs isSessionReady, which the fetch clears on that
                        // path. The 3388 path only needs the previous fetch to have ended.
                        if ((AppSettings.isSessionReady && AppSettings.isUpdating) ||
                                (AppSettings.firmwareVersion >= 20191224 && AppSettings.retryCount == 0)) {
                            // The first fetch starts the PlayInfo thread, and later fetches reuse
                            // it through playInfoHandler. The message from the fetch's finally
                            // block goes to this handler.
                            if (playInfoHandler == null) {
                                HandlerThread handlerThread = new HandlerThread("PlayInfo");
                                handlerThread.start();
                                playInfoHandler = new Handler(handlerThread.getLooper(), this::handleMessage);
                            }
                            playInfoHandler.post(playInfoRunnable);
                        }
                    }

                    // Poll again every second
                    delayHandler.postDelayed(this, 1000);
                }
            }, 500);
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the text of <url> from serverResponse: "prev" goes to lastCommandSent, and any other
     * mode to nextPlayUrl. When there are several, the last <url> wins.
     */
    private void updatePlayUrl(String mode) {
        // Any exception ends the parse, and fields already set keep their values.
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = parserFactory.newPullParser();
            xmlPullParser.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = xmlPullParser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xmlPullParser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    switch (currentTag != null ? currentTag : "") {
                        // Each <url> text overwrites the last one, which gives the behaviour
                        // described above.
                        case "url":
                            String value = xmlPullParser.getText();
                            if (mode.equals("prev")) {
                                AppSettings.lastCommandSent = value;
                            } else {
                                AppSettings.nextPlayUrl = value;
                            }
                            break;
                    }
                }

                eventType = xmlPullParser.next();
            }
        } catch (Exception ex) { }
    }

    /**
     * Clears the shown track details. After one second it waits in 500 ms steps for
     * isSessionReady, then restarts either the current station (scanStep 2) or the next item.
     */
    private void schedulePlaybackCheck() {
        // Runs on the PlayInfo thread from handleMessage, so stepHandler and the later
        // startPlayback call use that thread's looper.
        try {
            // isAuthorized goes back to true while no poll loop runs. schedulePoll clears it
            // again.
            AppSettings.isAuthorized = true;
            // Clearing isMuted lets the next track's album_img be fetched.
            AppSettings.isMuted = false;
            AppSettings.productIdText = "--:--:--";
            AppSettings.clientIdText = "--:--:--";
            AppSettings.scopeText = "";
            AppSettings.deviceSerial = "";
            AppSettings.redirectUri = "";
            AppSettings.authCodeText = "";
            AppSettings.userEmail = "";
            // It is created before the one-second wait and before isSessionReady is checked.
            new StopRequestScheduler();

            stepHandler = new Handler();
            stepHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked every 500 ms after the first second, with no limit on the number of
                    // retries.
                    if (AppSettings.isSessionReady) {
                        String id;
                        String name;
                        String url;
                        if(AppSettings.scanStep == 2) {
                            id = currentStationId;
                            name = AppSettings.yearFilter;
                        } else {
                            id = AppSettings.nextPlayId;
                            name = AppSettings.nextPlayName;
                        }
                        // Both cases start the item through play_stn with the chosen id.
                        // startPlayback stores that id and name as the new current station.
                        url = "http://" + AppSettings.serverAddress + "/play_stn?id=" + id;
                        // "D" is not "BPM", so startPlayback uses this url as requestUrl and
                        // playRunnable may send multi_play.
                        sourceMode = "D";
                        // minItems is 0 when advanceToNext wrapped to the first item. With
                        // scanStep 0, playback stops there instead of restarting.
                        if(AppSettings.minItems == 0 && AppSettings.scanStep == 0) {
                            AppSettings.isLinkingInProgress = true;
                        } else {
                            // Starting again resets the flags and runs playRunnable, and from
                            // there the whole cycle repeats.
                            startPlayback(id, name, url);
                        }
                    } else {
                        stepHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch (Exception ex) { }
    }

    /**
     * Finds id in playlistItems and stores the previous file item in deviceFilter and
     * serviceFilter and the next one in nextPlayId and nextPlayName, with wraparound. It then
     * fetches their play URLs or goes straight to schedulePoll.
     */
    private void advanceToNext(String id) {
        try {
            // An empty list makes getJSONObject(-1) below throw. The catch then falls back to
            // schedulePoll.
            int mediaCount = AppSettings.playlistItems.length();
            int currentIndex = 0;
            // If id is not found, currentIndex stays 0, so the previous item is the last one and
            // the next is index 1.
            for(int i = 0; i < mediaCount; i++) {
                JSONObject jsonObject = AppSettings.playlistItems.getJSONObject(i);
                if(jsonObject.getString("id").equals(id)) {
                    currentIndex = i;
                    break;
                }
            }

            // Example: with 5 items and the current item at index 0, index becomes 4.
            int index = currentIndex - 1;
            if(index < 0) {
                index = mediaCount - 1;
            }
            // Each item needs "id", "name" and "status". A missing key throws and ends in
            // schedulePoll.
            JSONObject jsonObject = AppSettings.playlistItems.getJSONObject(index);
            if(jsonObject.getString("status").equals("file")) {
                AppSettings.deviceFilter = jsonObject.getString("id");
                AppSettings.serviceFilter = jsonObject.getString("name");
            } else {
                // The backward scan stops at index 1, so index 0 is never picked here. If nothing
                // is found, deviceFilter keeps its old value.
                for(int i = index - 1; i > 0; i--) {
                    jsonObject = AppSettings.playlistItems.getJSONObject(i);
                    if(jsonObject.getString("status").equals("file")) {
                        AppSettings.deviceFilter = jsonObject.getString("id");
                        AppSettings.serviceFilter = jsonObject.getString("name");
                        break;
                    }
                }
            }

            // Example: with 5 items, index 3 moves to 4 and index 4 wraps to 0.
            if(currentIndex + 1 <= mediaCount - 1) {
                currentIndex += 1;
            } else {
                currentIndex = 0;
            }
            // The stored index is 0 only after a wrap, and schedulePlaybackCheck reads that.
            AppSettings.minItems = currentIndex;
            jsonObject = AppSettings.playlistItems.getJSONObject(currentIndex);
            if(jsonObject.getString("status").equals("file")) {
                AppSettings.nextPlayId = jsonObject.getString("id");
                AppSettings.nextPlayName = jsonObject.getString("name");
            } else {
                // Scans forward and stops before the last index. If no file is found, nextPlayId
                // and nextPlayName keep their values.
                for(int i = currentIndex + 1; i < mediaCount - 1; i++) {
                    // Example: with 5 items and currentIndex 2 not a file, only index 3 is
                    // checked.
                    jsonObject = AppSettings.playlistItems.getJSONObject(i);
                    if(jsonObject.getString("status").equals("file")) {
                        AppSettings.nextPlayId = jsonObject.getString("id");
                        AppSettings.nextPlayName = jsonObject.getString("name");
                        break;
                    }
                }
            }

            // The steps are chained, and each one waits for isSessionReady. updatePlayUrl reads
            // the single shared serverResponse, so the "prev" reply has to be parsed before the
            // fetch for the next item starts. Otherwise that second fetch could overwrite it.
            if((AppSettings.lastCommand.equals("Y") || AppSettings.macAddress.equals("Y")) &&
                    AppSettings.loginState.equals("N") &&
                    AppSettings.deviceFilter != null && AppSettings.nextPlayId != null) {
                // This chain runs on the looper of the thread that called advanceToNext, which is
                // the PlayMusic thread when it comes from onPollMessage.
                stepHandler = new Handler();
                stepHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Waits for isSessionReady in 500 ms steps before requesting the previous
                        // item's play URL.
                        if (AppSettings.isSessionReady) {
                            String url = "http://" + AppSettings.serverAddress + "/play_url?id=" + AppSettings.deviceFilter;
                            // The reply is parsed 500 ms later, after isSessionReady is true
                            // again.
                            new HttpRequest(url, 30000);

                            stepHandler = new Handler();
                            stepHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        // Copies the <url> of the previous item's reply into
                                        // lastCommandSent.
                                        updatePlayUrl("prev");
                                    } else {
                                        // The return keeps the next request from being sent until
                                        // the previous reply has been parsed.
                                        stepHandler.postDelayed(this, 500);
                                        return;
                                    }

                                    // Requests the next item's play URL once the previous one is
                                    // stored.
                                    String url = "http://" + AppSettings.serverAddress + "/play_url?id=" + AppSettings.nextPlayId;
                                    new HttpRequest(url,30000);

                                    stepHandler = new Handler();
                                    stepHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppSettings.isSessionReady) {
                                                // Stores the next item's <url> in nextPlayUrl before
                                                // polling starts.
                                                updatePlayUrl("next");
                                                // Polling starts only after both URLs are stored,
                                                // and its handler binds to this step's looper.
                                                schedulePoll();
                                            } else {
                                                stepHandler.postDelayed(this, 500);
                                            }
                                        }
                                    }, 1000);
                                }
                            }, 500);
                        } else {
                            stepHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            } else {
                // Without the login or flag conditions, no play URLs are fetched and polling
                // starts at once.
                schedulePoll();
            }
        } catch (Exception ex) {
            // Any failure in the lookup or the chain setup still starts polling, so the flow
            // doesn't stall.
            schedulePoll();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // A missing extra makes toString throw. The catch then skips playback, yet the method
            // still returns true.
            sourceMode = params.getExtras().get("from").toString();
            String idText = params.getExtras().get("id").toString();
            String nameText = params.getExtras().get("name").toString();
            String playUrl = params.getExtras().get("url").toString();

            // This local shadows the pollHandler field. It binds to the looper of the thread
            // running onStartJob, which JobService uses for its callbacks.
            final Handler pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // First checked after 100 ms, then every 500 ms with no limit, until the
                    // previous session marks itself ready.
                    if (AppSettings.isSessionReady) {
                        USBCDUPnPJobService.this.startPlayback(idText, nameText, playUrl);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ex) { }

        // true tells JobScheduler the work goes on after this method returns.
        return true;
    }

    /**
     * Cancels pending delay, play-info and step callbacks, and ends the PlayMusic and PlayInfo
     * threads, so a request still under way cannot start polling again. A multi_stop is sent only
     * under the same login conditions as multi_play.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Stops the poll loop, so no new playinfo fetch is posted.
        if(delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        // Quitting the looper drops any work still queued on the PlayMusic thread, and
        // onPollMessage can then no longer run.
        if(pollHandler != null) {
            pollHandler.getLooper().quit();
        }
        if(playInfoHandler != null) {
            playInfoHandler.removeCallbacksAndMessages(null);
            playInfoHandler.getLooper().quit();
        }
        // Only the latest step is held here, and earlier steps have already run.
        if(stepHandler != null) {
            stepHandler.removeCallbacksAndMessages(null);
        }
        // artworkUrl is set to "Y" in playRunnable's finally block, so a stop after a finished
        // request depends on lastCommand.
        if(AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N") &&
                (AppSettings.lastCommand.equals("N") || AppSettings.artworkUrl.equals("N"))) {
            new RemoteCommandSender("multi_stop", "");
        }
        // false asks JobScheduler not to reschedule the job.
        return false;
    }

    /**
     * Called from handleMessage on the PlayInfo thread when play_url changed. It reposts
     * notification id 1 with the track title read from <title>.
     */
    public void showForegroundNotification() {
        try {
            // Clearing isMuted lets the new track's album_img be fetched on the next poll.
            AppSettings.isMuted = false;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(this, LaunchActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent notificationExitIntent = new Intent(this, MainActivity.class);
            notificationExitIntent.putExtra("option", "exit");
            PendingIntent pendingExitIntent = PendingIntent.getActivity(this, 1, notificationExitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
            // userEmail holds the trimmed <title> text, or "" after schedulePlaybackCheck cleared
            // it.
            builder.setContentTitle(AppSettings.userEmail);
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pendingIntent);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pendingExitIntent);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            if (mediaSession == null)
                mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            mediaStyle.setShowActionsInCompactView(0,1);
            builder.setStyle(mediaStyle);
            builder.setOngoing(false);

            Notification notification = builder.build();
            if (notificationManager != null) {
                notificationManager.notify(1, notification);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, builder.build());
            }
        } catch (Exception ex) {
        }

        // Same login condition as in playRunnable, but without the INVALID_CMD and BPM checks.
        if(AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N")) {
            Runnable multiPlay = () -> sendMultiPlayRequest();
            // Runs on a new thread so the request doesn't hold up the PlayInfo thread and its
            // polls.
            new Thread(multiPlay).start();
        }
    }
}
