/*
 * Polls a networked player's /playinfo endpoint about once a second, copies the parsed XML fields
 * into static AppSettings fields, and drives Airable playback from a foreground Android service.
 * schedulePoll runs a loop on the calling thread's Looper; whenever no fetch is running it starts
 * a fresh PlayInfo HandlerThread that runs playInfoTask. If the player reports sid 7 or 14 while
 * updating, the task stops polling and signals playInfoHandler, which either reloads a list or
 * calls playNext. A play request then chains requestPlay, parseContent, requestPrevNext,
 * parseNextPrev, requestAirableAction and checkNotice. Each step re-posts itself on actionHandler
 * until AppSettings.isSessionReady, then reads AppSettings.serverResponse, and most failures fall
 * back to schedulePoll.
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
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class CloudMusicService extends Service {

    /**
     * Replaced by a new LocalBinder on every onStartCommand and returned by onBind, so it is null
     * until the first start command arrives.
     */
    private LocalBinder binder;
    private MediaSessionCompat mediaSession;
    private NotificationManager notificationManager;
    /**
     * Set to 1 in onCreate and reused as the notification id, as the channel id text and as the
     * request code of every PendingIntent built here.
     */
    private int notificationId;
    /**
     * Drives the one-second poll loop. schedulePoll replaces it, and requestPlay and the sid check
     * in playInfoTask clear its queue to pause polling.
     */
    private Handler pollHandler;
    /**
     * Left package-visible so PlayPauseFollowUp can re-post through it. Each request step assigns
     * a new Handler bound to the Looper of the thread that calls it.
     */
    Handler actionHandler;
    /**
     * Bound to the newest PlayInfo HandlerThread; it runs playInfoTask and also receives the empty
     * next-track message handled in schedulePoll's handleMessage.
     */
    private Handler playInfoHandler;
    /**
     * Counts poll ticks that found a fetch still running while the session was ready and updating;
     * reset whenever a new fetch starts.
     */
    private int idleCount;
    /**
     * True means no fetch is in flight: playInfoTask clears it on entry and sets it again in its
     * finally, and the poll loop starts a fetch only while it is true.
     */
    private static boolean playInfoFailed;
    /**
     * Static, so it outlives a service instance; onDestroy sets it and onStartCommand clears it
     * when it starts polling.
     */
    private static boolean destroyed;
    /**
     * URL of the last cover whose download was started, so the same logo URL in later playinfo
     * replies does not start another download.
     */
    private static String lastCoverUrl;

    // Fetches the player state from /playinfo and updates AppSettings
    private final Runnable playInfoTask = new Runnable() {
        // Runs on a PlayInfo HandlerThread. Every exit, including early return and exceptions,
        // passes through the finally block, which marks the fetch finished and may signal the next
        // track.
        public void run() { try {

            // Marks the fetch as running, so poll ticks in the meantime only count idleCount
            // instead of starting a second fetch.
            playInfoFailed = false;

            // versions from 20191224 on serve playinfo on port 3388
            String urlText = "http://" +(AppSettings.firmwareVersion >= 20191224
                ? AppSettings.serverAddress + ":" + 3388 + "/playinfo"
                : (AppSettings.isSessionReady = false) || true
                ? AppSettings.serverAddress + "/playinfo"
                : "");
            // For firmwareVersion below the threshold, the conditional also assigns false to
            // AppSettings.isSessionReady before choosing the address without a port. The finally
            // block sets it back to true, so action chains waiting on isSessionReady pause while
            // such a fetch runs.
            URL url = new URL(urlText);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each get up to 10 seconds; a timeout throws into the catch, and the
            // finally still releases the poll loop.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            urlConnection.connect();
            InputStream input = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder xml = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                xml.append(line);
            }
            reader.close();
            input.close();
            // Every & is escaped, including ones that already start an entity, so such entities
            // reach the fields as literal text: "&amp;" stays "&amp;". Newlines are already gone
            // because readLine drops them.
            String fixed = xml.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;")
                    .replaceAll("\n", "");
            // Text inside title elements may carry raw angle brackets that would break the pull
            // parser, so each title body is escaped. Example: "<a><title>R<B</title></a>" splits
            // into "<a>" and "R<B</title></a>"; the second becomes "<title>R&#60;B</title></a>".
            // The check needs "<title>" past position 0.
            if (fixed.indexOf("<title>") > 0) {
                String[] res = fixed.split("<title>");
                xml.setLength(0);
                for (String str : res) {
                    int end = str.indexOf("</title>");
                    if (end >= 0) {
                        String tag = str.substring(0, end);
                        tag = tag.replace("<", "&#60;").replace(">", "&#62;");
                        str = "<title>" + str.replace(str.substring(0, end), tag);
                    }
                    xml.append(str);
                }
                fixed = xml.toString();
            }
            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(fixed));
            int eventType = parser.getEventType();

            // Checked after the network work so a fetch that outlives onDestroy writes nothing
            // into AppSettings; the finally block still runs.
            if (destroyed) return;

            // currentTag is not cleared at end tags, so any text that follows a closing tag is
            // handled under the last opened tag name.
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    String text = (currentTag != null) ? parser.getText() : null;
                    if (text != null) switch (currentTag) {

                        case "status": AppSettings.lastResponse = text.trim();
                            break;

                        case "sid": AppSettings.userName = text;
                            // sid arrives before later tags in the same reply, so the title case
                            // below sees the updated userName when sid precedes title.
                            if (text.equals("7") || text.equals("14")) AppSettings.isSessionReady = true;
                            break;

                        case "stream_format": AppSettings.userRegion = text.trim();
                            break;

                        case "composer": AppSettings.scopeText = text;
                            break;

                        case "lyricist": AppSettings.deviceSerial = text;
                            break;

                        // vol and mute go through Integer.parseInt; non-numeric text throws, and
                        // every tag after it in the reply is left unread.
                        case "vol": AppSettings.shuffleMode = Integer.parseInt(text);
                            break;

                        case "mute": AppSettings.scanProgress = Integer.parseInt(text);
                            break;

                        case "airable_logo_img":
                            // The cover download starts only when the URL differs from the last
                            // one started; startCoverLoad records the new URL on its own thread.
                            if (!text.equals(lastCoverUrl)) startCoverLoad(text); // cover
                            break;

                        case "artist": AppSettings.redirectUri = text.trim(); // artist
                            break;

                        case "title":
                            // Titles are copied only while sid is neither 7 nor 14. yearFilter,
                            // which showNotification uses as its title, takes the new title only
                            // when it is non-empty and changed.
                            if (text != null && !AppSettings.userName.equals("7") && !AppSettings.userName.equals("14")) {
                                AppSettings.userEmail = text.trim();
                                if (!(AppSettings.yearFilter.equals(AppSettings.userEmail)) && !(AppSettings.userEmail.equals(""))) {
                                    AppSettings.yearFilter = AppSettings.userEmail;
                                }
                            }
                            break;

                        case "song": AppSettings.authCodeText = text.trim();
                            break;

                        case "file_time": AppSettings.clientIdText = text;
                            break;

                        case "playtime_left": AppSettings.productIdText = text;
                            break;

                        default: break;

                    }
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            // an unreachable or malformed playinfo is skipped
        } finally {

            // Set even after a failed or skipped fetch, so the next poll tick can start a new one.
            playInfoFailed = true;

            // Restores the session flag that the URL selection cleared for older firmware.
            if (AppSettings.firmwareVersion < 20191224) AppSettings.isSessionReady = true;

            // When sid is 7 or 14 during polling, polling stops and an empty message goes to
            // playInfoHandler. Its handleMessage then either reloads the list or calls playNext.
            // When no next track is known, yearFilter and currentPlayUrl are used instead.
            if (AppSettings.isUpdating && (AppSettings.userName.equals("7") || AppSettings.userName.equals("14"))) {

                // Called from the PlayInfo thread; clearing pollHandler's queue stops the loop
                // until a later step calls schedulePoll again.
                if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
                if (AppSettings.nextPlayName.equals("") && AppSettings.nextPlayUrl.equals("")) {
                    AppSettings.nextPlayName = AppSettings.yearFilter;
                    AppSettings.nextPlayUrl = AppSettings.currentPlayUrl;
                }
                AppSettings.isSessionReady = true; AppSettings.isAuthorized = true;

                // An empty Message is enough: handleMessage ignores its contents and decides
                // between a list reload and playNext from AppSettings alone.
                Message msg = new Message();
                playInfoHandler.sendMessage(msg);

            }

        } }
    };

    // Downloads the cover image on a background thread and scales it
    private void startCoverLoad(String url) {

        // Runs off the PlayInfo thread so a slow image does not delay the next playinfo fetch. Any
        // exception is dropped and thumbnailBitmap keeps its previous value.
        new Thread(() -> {
            try {
                // Recorded before the download, so a URL whose download fails is not retried by
                // later playinfo replies that carry the same URL.
                lastCoverUrl = url;
                URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                conn.setDoInput(true);
                conn.connect();
                // decodeStream returns null for data it cannot decode, and then thumbnailBitmap is
                // left unchanged.
                Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                if (bitmap != null) {
                    // The bundled img_cloud_music drawable sets the target size. For a 300x200
                    // drawable, any cover is scaled to 300 wide by 200 high.
                    Bitmap old = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud_music);
                    int wOld = old.getWidth();
                    int hOld = old.getHeight();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    int wNew = wOld;
                    if (bitmap.getWidth() != bitmap.getWidth()) wNew = wOld / 3 * 4;
                    Bitmap cover = Bitmap.createScaledBitmap(bitmap, wNew, hOld, true);
                    if (cover != null) AppSettings.thumbnailBitmap = cover;
                }
                conn.disconnect();
            } catch (Exception e) {}

        }).start();

    }

    // Starts (or restarts) the 1-second polling loop that runs playInfoTask
    final void schedulePoll(int delay) {

        // Setting the flag lets the first tick start a fetch at once instead of waiting for a
        // fetch that is not running.
        playInfoFailed = true;
        // isUpdating arms the sid 7/14 check in playInfoTask. isAuthorized is cleared while
        // polling, and the play steps set it again.
        AppSettings.isUpdating = true;
        AppSettings.isAuthorized = false;
        idleCount = 0;
        // Only one poll loop may run, so any queued tick is dropped before a new Handler is bound
        // to the calling thread's Looper; the caller's thread must have one.
        if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {

            // Runs on the PlayInfo thread when playInfoTask signals. A pending search outside
            // deezer reloads the list at nextPlayUrl; otherwise the next track plays.
            private boolean handleMessage(Message msg) {
                // parseNowPlaying sets isSearchPending when a list reply carries pagination. A
                // pending search outside deezer fetches the next page at nextPlayUrl instead of
                // advancing within pendingPlaylists.
                if (AppSettings.isSearchPending && !AppSettings.cacheKey.equals("deezer")) {
                    requestAirableList("change", AppSettings.nextPlayUrl);
                } else {
                    playNext();
                }
                return true;
            }

            public void run() {

                // A fetch still marked running is given two ticks. Example: on tick 1 idleCount
                // becomes 1; on tick 2 it becomes 2, above 1, so the flag is forced true and the
                // same tick starts a new fetch and resets the count.
                if (!playInfoFailed && AppSettings.isSessionReady && AppSettings.isUpdating) {
                    idleCount++;
                    if (idleCount > 1) playInfoFailed = true;
                }
                // Newer firmware polls regardless of session state. Older firmware needs both
                // isSessionReady and isUpdating, and no fetch starts while serverAddress is null.
                if (AppSettings.serverAddress != null && playInfoFailed && ((AppSettings.isSessionReady && AppSettings.isUpdating) || AppSettings.firmwareVersion >= 20191224)) {
                    idleCount = 0;
                    // Each fetch gets its own HandlerThread and playInfoHandler is replaced, so a
                    // late fetch signals the newest handler.
                    // The previous fetch thread ends once its queued work is done, unless it also
                    // runs this poll loop.
                    if (playInfoHandler != null && playInfoHandler.getLooper() != Looper.myLooper()) playInfoHandler.getLooper().quitSafely();
                    HandlerThread playThread = new HandlerThread("PlayInfo");
                    playThread.start();
                    playInfoHandler = new Handler(playThread.getLooper(), message -> handleMessage(message));
                    playInfoHandler.post(playInfoTask);
                }
                // The next tick is scheduled from the end of this one, roughly one second apart,
                // until a removeCallbacksAndMessages call stops the loop.
                pollHandler.postDelayed(this, 1000);

            }

        }, delay);

    }

    // Sends a list request, waits for AppSettings.serverResponse, then parses it
    private void requestAirableList(String action, String streamUrl) {

        try {
            //-------------------------------------------------------------------------------------------
            String urlText = "http://" + AppSettings.serverAddress + "/list_airable?url=" + streamUrl;
            new HttpRequest(urlText, 120000);
            //-------------------------------------------------------------------------------------------
            actionHandler = new Handler();
            // The first check comes one second after the request and then every 200 ms while
            // isSessionReady stays false. "page" hands the reply to parseEntries, and "change"
            // hands it to parseNowPlaying. Any other action ends the chain without restarting
            // polling.
            actionHandler.postDelayed(new Runnable() { public void run() {
                if (AppSettings.isSessionReady) {
                    switch (action) {
                        case "page": parseEntries();
                            break;
                        case "change": parseNowPlaying(AppSettings.serverResponse);
                            break;
                        default: ;
                    }
                } else {
                    actionHandler.postDelayed(this, 200);
                }
            } }, 1000);
        } catch (Exception e) {
            // A failure while building or sending the request restarts polling after 100 ms.
            schedulePoll(100);
        }

    }

    // Requests the next/previous track info from the server
    private void requestPrevNext() {

        // Works in two stages: it waits in 200 ms steps for the session before sending the
        // request. After one second it checks every 100 ms until the session is ready and
        // serverResponse is non-empty, and only then calls parseNextPrev.
        try { actionHandler = new Handler(); actionHandler.postDelayed(new Runnable() { public void run() {
            if (AppSettings.isSessionReady) {

                //----------------------------------------------------------------------------------
                String urlText = "http://" + AppSettings.serverAddress + "/AirableGetPrevNextSong";
                new HttpRequest(urlText, 60000);
                //----------------------------------------------------------------------------------
                actionHandler = new Handler();
                actionHandler.postDelayed(new Runnable() { public void run() {
                    if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                        parseNextPrev();
                    } else {
                        actionHandler.postDelayed(this, 100);
                    }
                } }, 1000);
            } else {
                actionHandler.postDelayed(this, 200);
            } } }, 200);
        } catch (Exception e) {
            schedulePoll(500);
        }

    }

    // Sends an Airable action, then checks the response for a notice
    private void requestAirableAction(String streamUrl) {

        // Has the same two-stage shape as requestPrevNext with 100 ms steps. checkNotice receives
        // serverResponse even when it is empty, which it treats as no notice and answers with
        // polling after 3.5 s.
        try { actionHandler = new Handler(); actionHandler.postDelayed(new Runnable() { public void run() {
            if (AppSettings.isSessionReady) {

                //----------------------------------------------------------------------------------
                String urlText = "http://" + AppSettings.serverAddress + "/AirableAction?url=" + streamUrl;
                new HttpRequest(urlText, 40000);
                //----------------------------------------------------------------------------------
                actionHandler = new Handler();
                actionHandler.postDelayed(new Runnable() { public void run() {
                    if (AppSettings.isSessionReady) {
                        checkNotice(AppSettings.serverResponse);
                    } else {
                        actionHandler.postDelayed(this, 100);
                    }
                } }, 1000);
            } else {
                actionHandler.postDelayed(this, 100);
            } } }, 100);
        } catch (Exception e) {}

    }

    /**
     * Stops polling, sends the AirablePlay request and, once the session is ready and a reply has
     * arrived, hands over to parseContent, which ends in another step or in schedulePoll.
     */
    private void requestPlay(String title, String streamUrl, int index) {

        try {
            // Polling stays off for the whole play chain, so playInfoTask cannot signal another
            // next track while this one is being set up.
            if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
            AppSettings.isAuthorized = true;

            int limit = 1; // limit max title length
            String encodedTitle = URLEncoder.encode(title, "UTF-8");
            byte[] rawTitle = encodedTitle.getBytes();
            // When the URL-encoded title exceeds 64 bytes, characters are dropped from the end of
            // the raw title and it is re-encoded. A title too long for this throws from substring,
            // and the exception ends the method silently.
            if (rawTitle.length > 64) {
                while (rawTitle.length > 64) {
                    rawTitle = encodedTitle.getBytes();
                    encodedTitle = URLEncoder.encode(title.substring(0, title.length() - limit), "UTF-8");
                    limit++;
                }
            }

            String playUrl = "http://" + AppSettings.serverAddress + "/AirablePlay?name=" + encodedTitle + "&url=" + streamUrl + "&song_N=" + index;
            // Placeholder display values while the new track loads. Setting userName to "1" also
            // clears any stale sid 7/14, so the finally block of playInfoTask does not fire again
            // before the player reports.
            AppSettings.userName = "1"; AppSettings.lastResponse = getString(R.string.connecting);
            AppSettings.productIdText = "--:--:--"; AppSettings.clientIdText = "--:--:--";
            AppSettings.authCodeText = "- - -"; AppSettings.redirectUri = "- - -"; AppSettings.userRegion = "- - -";
            // sortKey records the stream being requested.
            AppSettings.sortKey = streamUrl;
            //----------------------------------------------------------------------------
            new HttpRequest(playUrl, 60000);
            //----------------------------------------------------------------------------
            actionHandler = new Handler();
            // The first check comes one second after the request and then every 500 ms until the
            // session is ready and the reply is non-empty.
            actionHandler.postDelayed(new Runnable() { public void run() {
                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                    parseContent();
                } else {
                    actionHandler.postDelayed(this, 500);
                }
            } }, 1000);
        } catch (Exception e) {}

    }

    // Parses the Airable JSON response containing cover image and stream URLs
    private void parseContent() {

        try {
            String data = AppSettings.serverResponse;
            // "Error" and an empty reply both mean no playable content, and polling resumes after
            // one second.
            if (data.equals("Error") || data.equals("")) {
                schedulePoll(1000); //back to polling
            } else {
                JSONObject root = new JSONObject(data);
                // events must carry both start and pause; if either is missing, getString throws
                // and the catch returns to polling. lastAuthUrl later drives requestAirableAction.
                if (!root.isNull("events")) {
                    data = root.getString("events");
                    JSONObject resource = new JSONObject(data);
                    AppSettings.lastAuthUrl = resource.getString("start");
                    AppSettings.lastDownloadUrl = resource.getString("pause");
                }
                if (!root.isNull("content")) {
                    data = root.getString("content");
                    JSONObject resource = new JSONObject(data);
                    // actions are kept only when their text contains rate.positive; otherwise
                    // pendingAlbums keeps its current value.
                    if (!resource.isNull("actions")) {
                        data = resource.getString("actions");
                        if (data.contains("rate.positive")) AppSettings.pendingAlbums = new JSONArray(data);
                    }
                    // When entries is present, the fields below come from that inner object;
                    // otherwise they come from content itself.
                    if (!resource.isNull("entries")) {
                        data = resource.getString("entries");
                        resource = new JSONObject(data);
                    }
                    // yearFilter is set before showNotification because the notification uses it
                    // as its title and channel description.
                    AppSettings.yearFilter = resource.getString("title");
                    showNotification(); // the media notification shows the track that plays now
                    data = resource.getString("id"); //extract track ID
                    // trackKey is the third element of the id array; playNext matches it against
                    // list entry ids to find the current position.
                    AppSettings.trackKey = new JSONArray(data).get(2).toString();
                    if (!resource.isNull("images")) {
                        data = resource.getString("images");
                        JSONArray images = new JSONArray(data);
                        // The last image in the array is downloaded as the cover.
                        startCoverLoad(new JSONObject(images.get(images.length() - 1).toString()).getString("url"));
                    }
                    if (!resource.isNull("streams")) {
                        data = resource.getString("streams");
                        JSONArray streams = new JSONArray(data);
                        if (streams.length() > 1) AppSettings.pendingArtists = streams;
                    }
                    if (!resource.isNull("description") && AppSettings.cacheKey.equals("qobuz")) {
                        AppSettings.tokenCache = resource.getString("description");
                    }
                }
                // && binds before ||. Prev/next info is fetched when artistKey is empty, or when
                // there is no pendingPlaylists and no search is pending outside deezer. Example:
                // pendingPlaylists set and artistKey "x" take the else branch, which runs the
                // start action or polls after 3.5 s.
                if (AppSettings.pendingPlaylists == null && (!AppSettings.isSearchPending || AppSettings.cacheKey.equals("deezer")) || AppSettings.artistKey.equals("")) {
                    requestPrevNext();
                } else {
                    AppSettings.isAuthorized = false;
                    if (AppSettings.lastAuthUrl != null) {
                        requestAirableAction(AppSettings.lastAuthUrl);
                    } else {
                        schedulePoll(3500); //back to polling
                    }
                }
            }
        } catch (Exception e) {
            AppSettings.isAuthorized = false;
            schedulePoll(1000); //back to polling
        }

    }

    // Parses a page of list entries from the Airable JSON response and appends them to pendingPlaylists
    private void parseEntries() {

        try {
            String data = AppSettings.serverResponse;
            // Parsed once only to reject a non-JSON reply; that throws and polling resumes after
            // 500 ms.
            new JSONObject(data);
            if (data.contains("INVALID_CMD")) {
                schedulePoll(500); //back to polling
                return;
            }
            String content = new JSONObject(data).getString("content");
            JSONObject parent = new JSONObject(content);
            //----------------------------------------------------------
            if (parent.has("entries")) data = parent.getString("entries");
            JSONArray nodes = new JSONArray();
            if (!data.equals("")) nodes = new JSONArray(data);
            JSONObject obj; JSONArray childArray;
            for (int i = 0, l = nodes.length(); i < l; i++) {
                obj = nodes.getJSONObject(i);
                String id = obj.optString("id", "");
                String title = obj.optString("title", "");
                String artist = obj.optString("artist", "");
                String album = obj.optString("album", "");
                String desc = obj.optString("description", "");
                String stream = obj.optString("streams", "");
                String image = obj.optString("images", "");
                if (!artist.equals(""))
                    artist = new JSONObject(artist).getString("title");
                if (!album.equals(""))
                    album = new JSONObject(album).getString("title");
                String imageUrl;
                if (!image.equals("")) {
                    childArray = new JSONArray(image);
                    // Prefers the second image's url and falls back to the first when there is no
                    // non-empty second one.
                    imageUrl = childArray.length() > 1 ? childArray.getJSONObject(1).optString("url") : "";
                    if (imageUrl.equals(""))
                        imageUrl = childArray.getJSONObject(0).optString("url");
                } else {
                    imageUrl = "";
                }
                // Entries without streams are skipped. For the others, the first stream's title
                // becomes format and its url becomes stream.
                if (!stream.equals("")) {
                    childArray = new JSONArray(stream);
                    String format = childArray.getJSONObject(0).optString("title");
                    stream = childArray.getJSONObject(0).optString("url");
                    JSONObject element = new JSONObject();
                    element.put("id", id);
                    element.put("name", title);
                    element.put("format", format);
                    element.put("stream", stream);
                    element.put("image", imageUrl);
                    element.put("artist", artist);
                    element.put("album", album);
                    element.put("desc", desc);
                    // Appends to the existing pendingPlaylists; when it is null the put throws,
                    // and polling resumes after 500 ms.
                    AppSettings.pendingPlaylists.put(element);
                }
            }
            // playNext runs again after a page is appended, which is how a page load requested
            // from playNext continues playback.
            playNext(); //continue play
        } catch (Exception e) {
            schedulePoll(500); //back to polling
        }

    }

    // Parses prev/next navigation info (next_url, next_songN etc.) from the response
    private void parseNextPrev() {

        try {
            String data = AppSettings.serverResponse;
            // Every navigation field is reset first, so a failed or partial parse leaves empty
            // names and URLs and zero indexes.
            AppSettings.nextPlayUrl = ""; AppSettings.nextPlayName = "";
            AppSettings.lastCommandSent = ""; AppSettings.serviceFilter = "";
            AppSettings.minItems = 0; AppSettings.retryDelay = 0;
            // Invalid replies skip parsing but still reach the finally block.
            if (data.contains("INVALID") || data.equals("Error")) throw new Exception();
            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(data));
            //----------------------------------------------------------------

            int eventType = parser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null) { int tag = -1;
                    switch (currentTag) {
                        case "next_name": tag = 0; break; // next title
                        case "next_url": tag = 1; break; // next url
                        case "next_songN": tag = 2; break; //next index
                        case "prev_name": tag = 3; break; // last title
                        case "prev_url": tag = 4; break; // last url
                        case "prev_songN": tag = 5; break; //last index
                        default: ;
                    }
                    // next_name, next_url and next_songN go to nextPlayName, nextPlayUrl and
                    // minItems, which playNext plays from. The prev_ fields go to serviceFilter,
                    // lastCommandSent and retryDelay. A non-numeric songN throws and leaves the
                    // later fields at their reset values.
                    switch (tag) {
                        case 0: data = parser.getText();
                            if (data == null) data = "";
                            AppSettings.nextPlayName = data; break;
                        case 1: data = parser.getText();
                            if (data == null) data = "";
                            AppSettings.nextPlayUrl = data; break;
                        case 2: data = parser.getText();
                            if (data == null) data = "1";
                            AppSettings.minItems = Integer.parseInt(data); break;
                        case 3: data = parser.getText();
                            if (data == null) data = "";
                            AppSettings.serviceFilter = data; break;
                        case 4: data = parser.getText();
                            if (data == null) data = "";
                            AppSettings.lastCommandSent = data; break;
                        case 5: data = parser.getText();
                            if (data == null) data = "1";
                            AppSettings.retryDelay = Integer.parseInt(data); break;
                        default: ;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // missing or invalid navigation data leaves the reset values
        } finally {
            // Runs whatever the parse did. It clears isAuthorized, then either sends the start
            // action saved by parseContent or returns to polling after 500 ms.
            AppSettings.isAuthorized = false;
            if (AppSettings.lastAuthUrl != null) {
                requestAirableAction(AppSettings.lastAuthUrl);
            } else {
                schedulePoll(500); //back to polling
            }
        }

    }

    // Sends PlayPause after a short delay
    private void scheduleCommand(final String data) {

        // CloudMusicServicePlayPauseCommand waits for the session and sends PlayPause. Its follow-up
        // stores data in searchText before polling resumes.
        try { actionHandler = new Handler(); actionHandler.postDelayed(new CloudMusicServicePlayPauseCommand(this, data), 500);
        } catch (Exception e) { schedulePoll(500); }

    }

    // Starts playback of the first entry of an Airable list response
    private void parseNowPlaying(String data) {

        try {
            AppSettings.isAuthorized = true;
            JSONObject root = new JSONObject(data);
            if (root.has("content")) {
                data = root.getString("content"); JSONObject parent = new JSONObject(data);
                if (!parent.isNull("pagination")) { data = parent.getString("pagination"); //fetch album prev and next
                    // isSearchPending makes handleMessage call requestAirableList with
                    // nextPlayUrl, the next page link, instead of playNext.
                    JSONObject pagination = new JSONObject(data); AppSettings.isSearchPending = true;
                    AppSettings.lastCommandSent = pagination.getString("prev");
                    AppSettings.nextPlayUrl = pagination.getString("next"); AppSettings.nextPlayName = ""; AppSettings.serviceFilter = "";
                }
                if (parent.has("entries")) {
                    data = parent.getString("entries");
                    // entries may be a single object or an array; for an array, only its first
                    // element is used.
                    try {
                        parent = new JSONObject(data);
                    } catch (Exception e) {
                        parent = new JSONArray(data).getJSONObject(0);
                    }
                }
                // title, images, artist, album and streams are required; getString throws on any
                // missing key, and polling resumes after one second.
                String title = parent.getString("title");
                String pic = parent.getString("images"); String album;
                String artist = parent.getString("artist");
                album = parent.getString("album");
                // A JSON null in images comes back as the text "null", so it is excluded along
                // with the empty string.
                if (!pic.equals("") && !pic.equals("null")) {
                    JSONArray childArray = new JSONArray(pic);
                    // downloadStatus takes the second image URL, or the first when there is no
                    // non-empty second one.
                    String imgStr = childArray.length() > 1 ? childArray.getJSONObject(1).optString("url") : "";
                    if (imgStr.equals(""))
                        imgStr = childArray.getJSONObject(0).optString("url");
                    AppSettings.downloadStatus = imgStr;
                }
                if (!artist.equals("")) {
                    JSONObject node = new JSONObject(artist);
                    AppSettings.redirectUri = node.getString("title");
                }
                if (!album.equals("")) {
                    JSONObject node = new JSONObject(album);
                    AppSettings.authCodeText = node.getString("title");
                }
                data = parent.getString("streams");
                JSONArray childArray = new JSONArray(data);
                AppSettings.userRegion = childArray.getJSONObject(0).optString("title");
                // The first stream's url is played, and the whole stream array is kept only when
                // there are alternatives.
                data = childArray.getJSONObject(0).optString("url"); //first play URL
                if (childArray.length() > 1) AppSettings.pendingArtists = childArray; //save streams
                requestPlay(title, data, 0);
            } else { schedulePoll(3500); //back to polling
            }
        } catch (Exception e) {
            schedulePoll(1000); //back to polling
        }

    }

    // Checks an action response for a notice entry, otherwise resumes polling
    private void checkNotice(String data) {

        try {
            boolean foundId = false;
            if (!data.equals("") && !data.equals("null")) {
                JSONObject root = new JSONObject(data);
                // Scans the keys for id and reads it only when present. An id that is not a JSON
                // array text throws, and polling resumes after 3.5 s.
                Iterator<String> keys = root.keys();
                String id = "";
                while (keys.hasNext()) {
                    if (keys.next().equals("id")) {
                        id = root.getString("id");
                    }
                }
                if (!id.equals("")) {
                    JSONArray childArray = new JSONArray(id);
                    // A notice is an id array whose third element is the text notice; with fewer
                    // than three elements the reply counts as no notice.
                    if (childArray.length() > 2 && childArray.get(2).toString().equals("notice")) { //check if notice
                        // When userName is "9", the notice is only stored in searchText, foundId
                        // stays false and polling resumes. Otherwise scheduleCommand takes over,
                        // and its follow-up resumes polling.
                        if (!AppSettings.userName.equals("9")) {
                            foundId = true; scheduleCommand(data);
                        } else {
                            AppSettings.searchText = data;
                        }
                    }
                }
            }
            if (!foundId) { schedulePoll(3500); } //back to polling
        } catch (Exception e) { schedulePoll(3500); /* back to polling */ }

    }

    // Advances to the next track: computes new play URL from pending playlist data and calls requestPlay()
    private void playNext() {

        try {
            // Clears per-track data so values from the previous track do not show or get reused
            // while the next one loads.
            AppSettings.isAuthorized = true;
            AppSettings.productIdText = "--:--:--"; AppSettings.clientIdText = "--:--:--";
            AppSettings.authCodeText = "- - -"; AppSettings.redirectUri = "- - -"; AppSettings.userRegion = "- - -";
            AppSettings.lastDownloadUrl = null; AppSettings.lastAuthUrl = null; AppSettings.userEmail = "";
            AppSettings.pendingArtists = null; AppSettings.pendingAlbums = null; AppSettings.tokenCache = null;
            AppSettings.thumbnailBitmap = null;
            // List mode needs pendingPlaylists and a non-empty artistKey. Otherwise the single
            // next track from parseNextPrev plays with minItems as its index.
            if (AppSettings.pendingPlaylists != null && !AppSettings.artistKey.equals("")) { //play next multiple track
                String playTitle = AppSettings.nextPlayName;
                String playStream = AppSettings.nextPlayUrl;
                int pendingLength = AppSettings.pendingPlaylists.length();
                int found = 0;
                // Finds the entry whose id array has trackKey as its third element; if none
                // matches, found stays 0, so playback continues after the first entry.
                for (int i = 0, l = pendingLength; i < l; i++) {
                    String elementId = AppSettings.pendingPlaylists.getJSONObject(i).getString("id");
                    if (new JSONArray(elementId).get(2).toString().equals(AppSettings.trackKey)) {
                        found = i;
                        break;
                    }
                }
                int index = found + 1;
                JSONObject element;
                // After the last entry nothing more is played, and the service stops.
                if (index == pendingLength) { stopSelf(); return; }
                element = AppSettings.pendingPlaylists.getJSONObject(index);
                AppSettings.userRegion = element.getString("format");
                AppSettings.redirectUri = element.getString("artist");
                AppSettings.authCodeText = element.getString("album");
                int nextIndex = index + 1;
                // When the entry after index is past the loaded list and fewer than requestCount
                // entries are loaded, the next page is fetched. Example: 20 entries with pageSize
                // 20 put page 2 in place of the replace token. A zero pageSize throws into the
                // catch.
                if (nextIndex > pendingLength - 1 && pendingLength < AppSettings.requestCount) {
                    String url = (AppSettings.requestJson.getString("url")
                        .replace(AppSettings.requestJson.getString("replace"), String.valueOf(pendingLength / AppSettings.pageSize + 1)));
                    requestAirableList("page", url); return;
                }
                // The entry before index becomes the previous-track data.
                element = AppSettings.pendingPlaylists.getJSONObject(index - 1);
                AppSettings.lastCommandSent = element.getString("stream"); //last values
                AppSettings.serviceFilter = element.getString("name");
                // Wraps to the first entry only when the list is complete. Example: with 5
                // entries, requestCount 5 and index 4, nextIndex 5 is past the end, so the next
                // track becomes entry 0.
                int cycled = nextIndex > pendingLength - 1 && pendingLength == AppSettings.requestCount ? 0 : nextIndex; //cycle
                element = AppSettings.pendingPlaylists.getJSONObject(cycled);
                AppSettings.nextPlayUrl = element.getString("stream");
                // Plays the nextPlayName and nextPlayUrl stored before this call, then stores the
                // entry at cycled as the following track.
                AppSettings.nextPlayName = element.getString("name"); requestPlay(playTitle, playStream, nextIndex);
            } else {
                requestPlay(AppSettings.nextPlayName, AppSettings.nextPlayUrl, AppSettings.minItems); //continue play
            }
        } catch (Exception e) {
            schedulePoll(1000); //back to polling
        }

    }

    // Shows the playback notification
    private void showNotification() {

        try {
            // A local manager is fetched on each call rather than using the field.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent activityIntent = new Intent(this, LaunchActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent stopIntent = new Intent(this, MainActivity.class);
            stopIntent.putExtra("option", "exit");
            // Both PendingIntents share notificationId as request code, but their target
            // activities differ, so FLAG_CANCEL_CURRENT does not replace one with the other.
            PendingIntent stopPendingIntent = PendingIntent.getActivity(this, notificationId, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel;
                // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT. The channel id matches
                // the one created in onCreate, and re-creating it updates its name and
                // description.
                channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.play), 3);
                channel.setDescription(AppSettings.yearFilter);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            builder.setContentTitle(AppSettings.yearFilter);
            builder.setColor(getResources().getColor(R.color.gray_blue));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pendingIntent);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), stopPendingIntent);
            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            // The media session is created once and reused by later calls until onDestroy releases
            // it.
            if (mediaSession == null)
                mediaSession = new MediaSessionCompat(this,
                    getResources().getString(R.string.app_name), new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            style.setMediaSession(mediaSession.getSessionToken());
            // The compact view shows both actions, opening the app and quitting, by their indexes
            // 0 and 1.
            style.setShowActionsInCompactView(0, 1);builder.setStyle(style);
            builder.setOngoing(false);
            Notification notification;
            notification = builder.build();
            // Posting with the same id replaces the startup notification from onCreate.
            if (notificationManager != null) notificationManager.notify(notificationId, notification);

        } catch (Exception e) {}

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context ctx = getApplicationContext();
        notificationId = 1;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent activityIntent = new Intent(ctx, LaunchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, notificationId, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setColor(getResources().getColor(R.color.black));
        builder.setSmallIcon(R.drawable.ic_icon);
        builder.setContentIntent(pendingIntent);
        Notification n = builder.build();
        // Posts a plain startup notification under notificationId; showNotification later replaces
        // it under the same id.
        if (notificationManager != null) notificationManager.notify(notificationId, n);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), 3);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
        // startForeground is called only from API level N onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startForeground(notificationId, n);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        // Clearing isUpdating disables the sid trigger in any fetch still running, and destroyed
        // makes such a fetch skip parsing.
        AppSettings.isUpdating = false;
        destroyed = true;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.notificationManager = notificationManager;
        if (notificationManager != null) notificationManager.cancel(notificationId);
        // Drops queued poll ticks, fetches and action steps on the handlers that are current at
        // this point.
        if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
        if (playInfoHandler != null) playInfoHandler.removeCallbacksAndMessages(null);
        if (actionHandler != null) actionHandler.removeCallbacksAndMessages(null);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onBind can only return a binder after at least one start command.
        binder = new LocalBinder();
        try {
            // A start intent without the op extra stops the service. A null intent throws, and the
            // catch also stops it.
            if (intent.getStringExtra("op") != null) {
                // The static flag may still be true from an earlier instance, which would make
                // every fetch skip parsing.
                destroyed = false;
                showNotification();
                schedulePoll(100);
            } else {
                stopSelf();
            }
        } catch (Exception e) { stopSelf(); }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Has no members, so a bound client receives only a plain Binder.
     */
    private static class LocalBinder extends Binder {
    }

}
