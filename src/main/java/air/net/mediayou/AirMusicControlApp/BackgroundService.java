/*
 * Runs a foreground Android service that checks a device's background_play_status endpoint once a
 * second, copies the parsed XML into shared AppSettings fields, and decides whether to report the
 * playing URL or move playback to the next item. onStartCommand with option "start" calls
 * startMonitoring, whose repeating Handler loop posts playStatusTask onto the "PlayStu"
 * HandlerThread. When that task sends a message, the thread's handler calls startReporting if
 * retryCount is 1 and startBackgroundPlay otherwise. startBackgroundPlay sends play_background and
 * then hands the reply to processPlayResponse, which picks the next item and then sends an
 * AirableAction or restarts monitoring. Each chained Handler step waits for
 * AppSettings.isSessionReady, and state passes through static AppSettings fields and this class's
 * static fields.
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
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BackgroundService extends Service {

    private NotificationManager notificationManager;
    /**
     * Used as the notification id, the foreground id and the PendingIntent request code, and as
     * text ("1") for the notification channel id.
     */
    int notificationId = 1;
    /**
     * Last play_url text parsed by playStatusTask. It is static, so it outlives a single service
     * instance. In reporting mode it is compared with AppSettings.currentPlayUrl to decide whether
     * to signal.
     */
    private static String playUrl;
    /**
     * albumArtPath captured when playStatusTask decides to advance. startBackgroundPlay restores
     * it instead of nextPlayId when scanStep is 2.
     */
    private static String savedPlayId;
    /**
     * Drives the one-second loop started by startMonitoring. Its callbacks are removed on each
     * restart, so only one loop runs on this handler at a time.
     */
    private Handler monitorHandler;
    /**
     * Bound to the "PlayStu" HandlerThread. It runs playStatusTask and receives its empty
     * messages, whose callback routes to startReporting or startBackgroundPlay.
     */
    private Handler playStatusHandler;
    /**
     * Replaced at every delayed request step, so stopPlayback can only clear callbacks on the most
     * recently created handler.
     */
    private Handler requestHandler;
    /**
     * Count of playStatusTask runs since the last startMonitoring. Failed polls are counted as
     * well, and the count feeds the more-than-eight-polls test.
     */
    private int tickCount;
    private ServiceBinder binder;
    /**
     * Prefix of albumArtPath before its first underscore, or "none". It is set by playStatusTask
     * outside reporting mode and read by processPlayResponse to choose the playlist path.
     */
    private static String currentCategory = "";

    // Polls the device for its background play status and decides whether to move on to the next item
    private final Runnable playStatusTask = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            BufferedReader in = null;
            try {
                // Incremented before any network work, so a poll that later throws still counts
                // toward the threshold of eight.
                tickCount++;
                String command = "background_play_status";
                String requestUrl = "http://" + AppSettings.serverAddress + "/" + command;
                URL url = new URL(requestUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                // The same Authorization header value is sent on every poll. It comes from
                // AppSettings and is not built here.
                urlConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                urlConnection.connect();
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder xmlSb = new StringBuilder();
                String xmlString;
                String inputLine;
                // Lines are joined without separators, so line breaks in the reply are dropped
                // before parsing.
                while ((inputLine = in.readLine()) != null) {
                    xmlSb.append(inputLine);
                }
                xmlString = xmlSb.toString();
                // Escapes bare ampersands and apostrophes so the pull parser accepts them. For
                // example, "A&B" becomes "A&#38;B", which the parser reports back as the text
                // "A&B".
                xmlString = xmlString.replace("&", "&#38;");
                xmlString = xmlString.replace("'", "&#39;");
                xmlString = xmlString.trim();
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlString));
                int eventType = xpp.getEventType();
                String currentTag = null;
                // currentTag holds the most recent start tag and is not cleared at end tags. A
                // parse error or a failed Integer.parseInt jumps to the empty catch, which drops
                // the rest of the document but keeps the fields already set.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        currentTag = xpp.getName();
                    } else if(eventType == XmlPullParser.TEXT) {
                        if (currentTag != null) {
                            switch (currentTag) {
                                // The numeric text of vol goes into shuffleMode, and mute goes
                                // into scanProgress below. Non-numeric text throws and ends the
                                // parse.
                                case "vol":
                                    String value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.shuffleMode = Integer.parseInt(value);
                                    }
                                    break;
                                case "mute":
                                    value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.scanProgress = Integer.parseInt(value);
                                    }
                                    break;
                                case "sid":
                                    value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.userName = value;
                                    }
                                    break;
                                case "playtime_left":
                                    value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.productIdText = value;
                                    }
                                    break;
                                case "name":
                                    value = xpp.getText();
                                    // The name is taken only when cacheKey is non-empty,
                                    // isShuffled is set, or shareUrl is "Y". Otherwise yearFilter
                                    // keeps its earlier value.
                                    if (value != null && (!AppSettings.cacheKey.equals("") || AppSettings.isShuffled || AppSettings.shareUrl.equals("Y"))) {
                                        AppSettings.yearFilter = value;
                                    }
                                    break;
                                case "play_url":
                                    value = xpp.getText();
                                    if (value != null) {
                                        playUrl = value;
                                    }
                                    break;
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (Exception e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // This decision runs in finally, so a failed request still evaluates it, using
                // whatever AppSettings values earlier polls left behind.
                if (AppSettings.retryCount == 1) {
                    AppSettings.isSessionReady = true;
                    // Signal only when play_url is non-null and differs from currentPlayUrl, so an
                    // unchanged URL does not trigger reporting again on every poll.
                    if (!AppSettings.currentPlayUrl.equals(playUrl) && (playUrl != null)) {
                        AppSettings.currentPlayUrl = playUrl;
                        // The message is empty. The PlayStu callback reads retryCount again to
                        // choose between reporting and background play.
                        Message msg = new Message();
                        playStatusHandler.sendMessage(msg);
                    }
                } else {
                    // Example: albumArtPath "12_345" gives category "12". A path with no
                    // underscore, or an empty path, leaves "none".
                    currentCategory = "none";
                    if (!AppSettings.albumArtPath.equals("") && AppSettings.albumArtPath.contains("_")) {
                        String[] checkArray = AppSettings.albumArtPath.split("_");
                        currentCategory = checkArray[0];
                    }
                    // Advance only when sid is 7 or 14, or when playtime_left reads 00:00:00 after
                    // more than eight polls since startMonitoring with a non-empty currentPlayUrl
                    // not containing "mediayou". In both cases the category must be in volumeCodes
                    // or cacheKey must be set.
                    if (((AppSettings.userName.equals("7") || AppSettings.userName.equals("14")) || (AppSettings.productIdText.equals("00:00:00") && tickCount > 8 && !AppSettings.currentPlayUrl.equals("") && !AppSettings.currentPlayUrl.contains("mediayou"))) && (Arrays.asList(AppSettings.volumeCodes).contains(currentCategory) || !AppSettings.cacheKey.equals(""))) {
                        // When nothing is queued, the current name and URL become the next item,
                        // so startBackgroundPlay replays the current stream.
                        if (AppSettings.nextPlayName.equals("") && AppSettings.nextPlayUrl.equals("")) {
                            AppSettings.nextPlayName = AppSettings.yearFilter;
                            AppSettings.nextPlayUrl = AppSettings.currentPlayUrl;
                        }
                        if (!AppSettings.nextPlayUrl.equals("")) {
                            savedPlayId = AppSettings.albumArtPath;
                            AppSettings.isSessionReady = true;
                            // Clearing isSearching stops the monitor loop from posting further
                            // polls until the message callback or startMonitoring sets it again.
                            AppSettings.isSearching = false;
                            // For a listed category at playlist position 0 with scanStep 0, only
                            // isLinkingInProgress is set and no message is sent, so no background
                            // play starts from this poll.
                            if (Arrays.asList(AppSettings.volumeCodes).contains(currentCategory) && AppSettings.minItems == 0 && AppSettings.scanStep == 0) {
                                AppSettings.isLinkingInProgress = true;
                            } else {
                                AppSettings.isAuthorized = true;
                                Message msg = new Message();
                                playStatusHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * URL-encodes yearFilter, shortens it, and passes a Playpointedurl command carrying
     * currentPlayUrl to RemoteCommandSender under the key "multi_play". Any exception is
     * swallowed.
     */
    private static void sendPlayPointedUrl() {
        try {
            String encodedString = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");
            byte[] bytes = encodedString.getBytes();
            // Shorten the name until its encoded form fits in 64 bytes
            if (bytes.length > 64) {
                int newLength = 1;
                // Each pass measures the bytes of the previous encoding, then re-encodes the name
                // with one more character cut from its end.
                while (bytes.length > 64) {
                    bytes = encodedString.getBytes();
                    encodedString = URLEncoder.encode(AppSettings.yearFilter.substring(0,AppSettings.yearFilter.length() - newLength), "UTF-8");
                    newLength++;
                }
            }
            String multiCommand = "http://DDD/Playpointedurl?name=" + encodedString + "&url=" + AppSettings.currentPlayUrl;
            new RemoteCommandSender("multi_play", multiCommand);
        } catch (Exception e) {
        }
    }

    private void startBackgroundPlay() {
        try {
            // StopRequestScheduler is constructed only when cacheKey is empty, before the delayed
            // steps are scheduled.
            if (AppSettings.cacheKey.equals("")) {
                new StopRequestScheduler();
            }
            // Runs on the calling thread's looper, which is PlayStu when called from the message
            // callback. The catch covers only setting up this first post; the posted runnables run
            // later, outside it.
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                public void run() {
                    // Retries every 500 ms until isSessionReady is true, then promotes the next
                    // item to the current one.
                    if (AppSettings.isSessionReady) {
                        AppSettings.isLinkingInProgress = false;
                        // With scanStep 2, only albumArtPath is restored from savedPlayId, and the
                        // current name and URL stay as they are.
                        if (AppSettings.scanStep != 2) {
                            AppSettings.albumArtPath = AppSettings.nextPlayId;
                            AppSettings.yearFilter = AppSettings.nextPlayName;
                            AppSettings.currentPlayUrl = AppSettings.nextPlayUrl;
                        } else {
                            AppSettings.albumArtPath = savedPlayId;
                        }
                        AppSettings.searchText = "";
                        String playCommand;
                        // The menu parameter carrying queueFilter is added only when currentAlbum
                        // is "Y" and cacheKey is empty.
                        if (AppSettings.currentAlbum.equals("Y") && AppSettings.cacheKey.equals("")) {
                            playCommand = "play_background?url=" + AppSettings.currentPlayUrl + "&menu=" + AppSettings.queueFilter;
                        } else {
                            playCommand = "play_background?url=" + AppSettings.currentPlayUrl;
                        }
                        String playAddress = "http://" + AppSettings.serverAddress + "/" + playCommand;
                        new HttpRequest(playAddress, 40000);
                        // The nested runnable re-posts through the requestHandler field, so it
                        // uses whichever handler is current at that moment.
                        requestHandler = new Handler();
                        requestHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Starts checking after 2 s, then once a second, until the session
                                // is ready and serverResponse is non-empty.
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    processPlayResponse();
                                } else {
                                    requestHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 2000);
                    } else {
                        requestHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            // On a setup failure, monitoring restarts from scratch.
            startMonitoring();
        }
    }

    /**
     * Resets the search flags and tickCount, then replaces any earlier monitor loop with one that
     * first runs after 100 ms and then every second, whether or not a poll was posted.
     */
    private void startMonitoring() {
        AppSettings.isSearching = true;
        AppSettings.isAuthorized = false;
        tickCount = 0;
        if (monitorHandler != null) {
            monitorHandler.removeCallbacksAndMessages(null);
        }
        monitorHandler = new Handler();
        monitorHandler.postDelayed(new Runnable() {
            public void run() {
                // A poll is posted only when serverAddress is set, the session is ready, a search
                // is active and artworkUrl is "Y". processPlayResponse sets artworkUrl to "Y" on
                // success.
                if ((AppSettings.serverAddress != null) && AppSettings.isSessionReady && AppSettings.isSearching && AppSettings.artworkUrl.equals("Y")) {
                    // The HandlerThread is created once and reused across restarts. onDestroy
                    // quits its looper.
                    if (playStatusHandler == null) {
                        HandlerThread handlerThread = new HandlerThread("PlayStu");
                        handlerThread.start();
                        playStatusHandler = new Handler(handlerThread.getLooper(), msg -> {
                            // Sets isSearching back to true, so the monitor loop keeps polling
                            // while the reporting or play steps run.
                            AppSettings.isSearching = true;
                            if (AppSettings.retryCount == 1) {
                                startReporting();
                            } else {
                                startBackgroundPlay();
                            }
                            return true;
                        });
                    }
                    // Removing the pending task first keeps at most one playStatusTask queued,
                    // even when a poll takes longer than a second.
                    playStatusHandler.removeCallbacks(playStatusTask);
                    playStatusHandler.post(playStatusTask);
                }
                monitorHandler.postDelayed(this, 1000);
            }
        }, 100);
    }

    /**
     * After 100 ms, waits for isSessionReady and sends AirableAction with airUrl. Two seconds
     * later it waits again and passes serverResponse to checkNotice, which decides whether
     * monitoring resumes.
     */
    private void sendAirableAction(String airUrl) {
        try {
            AppSettings.searchText = "";
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String playCommand = "AirableAction?url=" + airUrl;
                        String playAddress = "http://" + AppSettings.serverAddress + "/" + playCommand;
                        new HttpRequest(playAddress, 40000);
                        requestHandler = new Handler();
                        requestHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    checkNotice(AppSettings.serverResponse);
                                } else {
                                    requestHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 2000);
                    } else {
                        requestHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception e) {
            startMonitoring();
        }
    }

    private void parseUrlFromXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // Reads the play_url reply held in serverResponse. The nextPlayUrl it sets is what
            // startBackgroundPlay later promotes to currentPlayUrl.
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = xpp.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                } else if(eventType == XmlPullParser.TEXT) {
                    if (currentTag != null) {
                        // Every <url> element overwrites nextPlayUrl, so the last one wins.
                        // Parse errors leave the value set so far.
                        if (currentTag.equals("url")) {
                            AppSettings.nextPlayUrl = xpp.getText();
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks for a notice in a JSON reply. If it finds one, it stops searching and keeps the whole
     * reply in searchText; otherwise it restarts monitoring.
     */
    private void checkNotice(String response) {
        String airId = "";
        try {
            if(!response.equals("") && !response.equals("null")) {
                JSONObject jObject  = new JSONObject(response);
                Iterator<String> iteratorList = jObject.keys();
                while(iteratorList.hasNext()) {
                    String key = iteratorList.next();
                    if (key.equals("id")) {
                        // getString gives the id value as text even when it is a JSON array, and
                        // that text is parsed again as an array below.
                        airId = jObject.getString("id");
                    }
                }
                if (!airId.equals("")) {
                    JSONArray url = new JSONArray(airId);
                    // Example: {"id":["a","b","notice"]} has "notice" at index 2, so searching
                    // stops. An array of two or fewer elements never matches.
                    if (url.length() > 2) {
                        String level = url.get(2).toString();
                        if (level.equals("notice")) {
                            AppSettings.isSearching = false;
                            AppSettings.searchText = response;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // searchText was cleared by sendAirableAction, so an empty reply, a reply without a
            // notice, or a parse failure all lead back to startMonitoring.
            if (AppSettings.searchText.equals("")) {
                startMonitoring();
            }
        }
    }

    /**
     * Cancels the notification, clears pending callbacks on all three handlers, and ends the
     * service. The PlayStu thread itself keeps running until onDestroy.
     */
    private void stopPlayback() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        if (monitorHandler != null) {
            monitorHandler.removeCallbacksAndMessages(null);
        }
        if (playStatusHandler != null) {
            playStatusHandler.removeCallbacksAndMessages(null);
        }
        if (requestHandler != null) {
            requestHandler.removeCallbacksAndMessages(null);
        }
        stopForeground(true);
        stopSelf();
    }

    public void startReporting() {
        // Reports only when there are multi-room addresses and loginState is "N". The encoding and
        // sending run on a new thread, off PlayStu.
        if (AppSettings.multiRoomIps.size() > 0) {
            if (AppSettings.loginState.equals("N")) {
                Runnable r = () -> {
                    sendPlayPointedUrl();
                };
                new Thread(r).start();
            }
        }
    }

    /**
     * Works out the next item from the play_background reply in serverResponse, sends any
     * multi-room report, and then chooses between an AirableAction, a delayed monitoring restart,
     * and StopRequestScheduler.
     */
    public void processPlayResponse() {
        String mediaUrl = null;
        String responseString = AppSettings.serverResponse;
        try {
            // The next-item fields are reset first, so a reply without next_play_* tags leaves
            // them empty.
            AppSettings.nextPlayUrl = "";
            AppSettings.nextPlayName = "";
            AppSettings.nextPlayId = "";
            AppSettings.pendingSongs = new JSONArray();
            if (!AppSettings.cacheKey.equals("")) {
                AppSettings.yearFilter = AppSettings.sessionToken;
            }
            // The return still runs finally, which sees "INVALID" and constructs
            // StopRequestScheduler.
            if(responseString.contains("INVALID_CMD")) {
                responseString = "INVALID";
                mediaUrl = null;
                return;
            }
            // Finds the current albumArtPath in playlistItems and steps one place forward,
            // wrapping to the start. With length 5: a match at 4 gives 0, a match at 1 gives 2,
            // and no match gives 1. An empty list makes getJSONObject(0) throw, which ends in the
            // INVALID path.
            if (Arrays.asList(AppSettings.volumeCodes).contains(currentCategory)) {
                int j = 0;
                int index = 0;
                int length = AppSettings.playlistItems.length();
                while (j < length) {
                    JSONObject postFeedItem = AppSettings.playlistItems.getJSONObject(j);
                    if (postFeedItem.getString("id").equals(AppSettings.albumArtPath)) {
                        index = j;
                        break;
                    }
                    j++;
                }
                if (index + 1 > length - 1) {
                    index = 0;
                } else {
                    index = index + 1;
                }
                // playStatusTask reads minItems, so after wrapping to 0 the next advance for a
                // listed category with scanStep 0 only sets isLinkingInProgress.
                AppSettings.minItems = index;
                JSONObject itemObj = AppSettings.playlistItems.getJSONObject(index);
                if (itemObj.getString("status").equals("file")) {
                    AppSettings.nextPlayId = itemObj.getString("id");
                    AppSettings.nextPlayName = itemObj.getString("name");
                } else {
                    // Scans forward but stops before the last item. If no file is found,
                    // nextPlayId stays empty from the reset above and nextPlayName keeps its
                    // previous value.
                    for (int i = index + 1; i < length - 1; i++) {
                        itemObj = AppSettings.playlistItems.getJSONObject(i);
                        if (itemObj.getString("status").equals("file")) {
                            AppSettings.nextPlayId = itemObj.getString("id");
                            AppSettings.nextPlayName = itemObj.getString("name");
                            break;
                        }
                    }
                }
                // After 500 ms, waits for the session, requests play_url for nextPlayId, then
                // after another second waits again and parses the reply into nextPlayUrl.
                requestHandler = new Handler();
                requestHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String playCommand = "play_url?id=" + AppSettings.nextPlayId;
                            String requestUrl = "http://" + AppSettings.serverAddress + "/" + playCommand;
                            new HttpRequest(requestUrl, 30000);
                            requestHandler = new Handler();
                            requestHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        parseUrlFromXml();
                                    } else {
                                        requestHandler.postDelayed(this, 500);
                                    }
                                }
                            }, 1000);
                        } else {
                            requestHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            }
            // nextPlayUrl is still empty from the reset above at this point. The posted
            // play_url callback runs on this same looper only after this method returns, so the
            // next_play_* XML is parsed for listed categories too.
            if (!Arrays.asList(AppSettings.volumeCodes).contains(currentCategory) || AppSettings.nextPlayUrl.equals("")) {
                // Reads next_play_url, next_play_id and next_play_name from the reply, plus the
                // start text, which becomes mediaUrl.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(responseString));
                int eventType = xpp.getEventType();
                String currentTag = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        currentTag = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (currentTag != null) {
                            switch (currentTag) {
                                case "next_play_url":
                                    String value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.nextPlayUrl = value;
                                    }
                                    break;
                                case "next_play_id":
                                    value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.nextPlayId = value;
                                    }
                                    break;
                                case "next_play_name":
                                    value = xpp.getText();
                                    if (value == null) {
                                        // A missing name falls back to the connecting text, so
                                        // nextPlayName is never left null.
                                        value = getResources().getString(R.string.connecting);
                                    }
                                    AppSettings.nextPlayName = value;
                                    break;
                                case "start":
                                    // A start value makes finally send an AirableAction instead of
                                    // restarting monitoring.
                                    mediaUrl = xpp.getText();
                                    break;
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            }
            if (AppSettings.multiRoomIps.size() > 0) {
                // Repeats the sendPlayPointedUrl encoding inline on the current thread. It applies
                // only when alexaLinked is "N" and currentPlayUrl does not contain "airable".
                if (AppSettings.alexaLinked.equals("N") && !AppSettings.currentPlayUrl.contains("airable")) {
                    String encodedString = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");
                    byte[] bytes = encodedString.getBytes();
                    // Shorten the name until its encoded form fits in 64 bytes
                    if (bytes.length > 64) {
                        int newLength = 1;
                        while (bytes.length > 64) {
                            bytes = encodedString.getBytes();
                            encodedString = URLEncoder.encode(AppSettings.yearFilter.substring(0, AppSettings.yearFilter.length() - newLength), "UTF-8");
                            newLength++;
                        }
                    }
                    String multiCommand = "http://DDD/Playpointedurl?name=" + encodedString + "&url=" + AppSettings.currentPlayUrl;
                    new RemoteCommandSender("multi_play", multiCommand);
                }
            }
        } catch (Exception e) {
            // A failed response is handled like an invalid one
            responseString = "INVALID";
        } finally {
            // Any reply not marked INVALID sets artworkUrl to "Y", which the monitor loop needs
            // before it polls again.
            if (!responseString.equals("INVALID")) {
                AppSettings.artworkUrl = "Y";
                if (mediaUrl != null) {
                    sendAirableAction(mediaUrl);
                } else {
                    // Monitoring restarts after 5 s on the current thread's looper.
                    new Handler().postDelayed(() -> startMonitoring(), 5000);
                }
            } else {
                new StopRequestScheduler();
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns the binder created by the latest onStartCommand, which is null if a client binds
        // before any start command.
        return binder;
    }

    @Override
    public void onCreate() {
        // The channel id is the notification id as text, and the same Notification object is both
        // posted and used for startForeground.
        String CHANNEL_ID = String.valueOf(notificationId);
        Context context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, LaunchActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setColor(getResources().getColor(R.color.black));
        builder.setSmallIcon(R.drawable.ic_icon);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
        // The channel is created only on Android O and later, with lights, vibration and sound
        // turned off.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // startForeground is called only on Android N and later. On older versions the
        // notification is posted but the service is not made foreground.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startForeground(notificationId, notification);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        if (playStatusHandler != null) {
            // quitSafely lets messages that are already due run, drops later ones, and then ends
            // the PlayStu looper.
            playStatusHandler.getLooper().quitSafely();
        }
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        try {
            // A new binder is created on every start command.
            binder = new ServiceBinder();
            String option = intent.getStringExtra("option");
            // A missing extra counts as "", so anything other than "start" stops the service. A
            // null intent throws on getStringExtra and is caught, which also stops it.
            if (option == null)
                option = "";
            if (option.equals("start")) {
                startMonitoring();
            } else {
                stopPlayback();
            }
        } catch (Exception e) {
            stopPlayback();
        }
        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * Adds no members, so bound clients receive only a plain Binder.
     */
    private static class ServiceBinder extends Binder {
    }
}
