/*
 * Runs a scheduled job that polls a music server for playback state and starts further tracks on
 * its own. onStartJob shows a media notification and calls schedulePoll. Each second,
 * schedulePoll's loop may post playInfoFetcher to a fresh HandlerThread, and the fetcher copies
 * XML fields into static AppSettings fields. While updating with a sid of "7" or "14", the fetcher
 * stops the loop and messages playInfoHandler, which leads to requestListing or updateNowPlaying
 * and then through requestPlay, parseNowPlaying, requestPrevNext, parseNextPrev, requestAction and
 * handleNotice. Each request step posts its follow-up on a new taskHandler that waits for
 * AppSettings.isSessionReady and then reads AppSettings.serverResponse, and most failures end in
 * schedulePoll with a delay, which restarts the loop.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;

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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CloudMusicJobService extends JobService {
    /**
     * Static, so every instance shares the value. onStopJob sets it so that a fetch already in
     * flight skips parsing, and onStartJob clears it again.
     */
    private static boolean stopped;
    /**
     * True when a new playinfo fetch may start. playInfoFetcher clears it when it begins and sets
     * it again in its finally block, and the poll loop also forces it true after two idle ticks.
     */
    private static boolean playInfoStale;
    /**
     * URL of the last artwork download. It is recorded before the request is made, so the fetcher
     * skips a repeated URL even when that download failed.
     */
    private static String lastArtUrl;
    /**
     * Poll ticks counted while a fetch is still in flight; reset whenever a fetch is started or
     * polling restarts.
     */
    private int idleCount;
    /**
     * pollHandler runs the one-second loop on the looper of whichever thread last called
     * schedulePoll; playInfoHandler is bound to the newest PlayInfo HandlerThread and receives the
     * hand-off message that starts the next track.
     */
    private Handler pollHandler, playInfoHandler;
    /**
     * Package-private so PlayPauseCommand and NoticeWaiter can repost on it. Each request step
     * replaces it with a handler on the calling thread's looper, so onStopJob clears only the
     * newest one.
     */
    Handler taskHandler;
    /**
     * Created lazily by showNotification, reused for each later notification and released in
     * onDestroy.
     */
    private MediaSessionCompat mediaSession;

    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // stopped is cleared first so that fetches started by this run parse their responses;
            // the first poll tick comes 100 ms later.
            stopped = false;
            showNotification();
            schedulePoll(100);
        } catch (Exception e) {
        }

        //false when the job completes immediately,
        //true if some msgs are still running in a background thread
        return (true);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Clearing isUpdating keeps a fetch already running from handing off in its finally block,
        // and setting stopped makes it skip the parse.
        AppSettings.isUpdating = false;
        stopped = true;
        // Only the queues of the current handlers are emptied; handlers replaced earlier keep
        // whatever they still have queued.
        if (pollHandler != null)
            pollHandler.removeCallbacksAndMessages(null);
        if (playInfoHandler != null)
            playInfoHandler.removeCallbacksAndMessages(null);
        if (taskHandler != null)
            taskHandler.removeCallbacksAndMessages(null);

        // false tells JobScheduler not to reschedule the job.
        return (false);
    }

    // fetch the last playback state from server
    private final Runnable playInfoFetcher = new Runnable() {
        // Runs on a PlayInfo HandlerThread, so the blocking HTTP read does not hold up the thread
        // running the poll loop.
        public void run() {
            try {
                // Cleared at start so the poll loop does not start another fetch while this one
                // runs, unless the loop counts two idle ticks first.
                playInfoStale = false;
                String url;
                // Firmware at or above 20191224 is asked on port 3388. Older firmware is asked on
                // the default port and has isSessionReady cleared while the fetch runs, which
                // holds back every task waiting on it until the finally block sets it again.
                if (AppSettings.firmwareVersion >= 20191224)
                    url = "http://" + AppSettings.serverAddress + ":3388/playinfo";
                else {
                    AppSettings.isSessionReady = false;
                    url = "http://" + AppSettings.serverAddress + "/playinfo";
                }
                URL mUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
                // A connect or read that takes over 10 seconds throws into the catch, and the
                // finally block still runs.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                conn.connect();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined with no separator.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                in.close();

                // convert XML data
                String response = sb.toString();
                // Escapes & and ' before parsing so raw text in values does not stop the XML
                // parser. An existing entity is escaped too: "&amp;" becomes "&#38;amp;" and is
                // read as the literal text "&amp;".
                response = response.replaceAll("&", "&#38;");
                response = response.replaceAll("'", "&#39;");
                response = response.replaceAll("\n", "");
                // escape markup inside title tags
                if (response.indexOf("<title>") > 0) {
                    // The indexOf check must be above 0, so a response that begins with <title> is
                    // left as it is. Splitting gives the text before the first tag, then one piece
                    // per tag. A piece holding </title> gets < and > in its value escaped and
                    // <title> put back, e.g. "<a><title>x<b></title>" becomes
                    // "<a><title>x&#60;b&#62;</title>". Pieces with no closing tag are appended
                    // unchanged.
                    String[] tag1s = response.split("<title>");
                    StringBuilder sb1 = new StringBuilder();
                    for (String tag : tag1s) {
                        int z = tag.indexOf("</title>");
                        if (z >= 0) {
                            String part = tag.substring(0, tag.indexOf("</title>"));
                            part = part.replace("<", "&#60;");
                            part = part.replace(">", "&#62;");
                            tag = "<title>" + tag.replace(tag.substring(0, tag.indexOf("</title>")), part);
                        }
                        sb1.append(tag);
                    }
                    response = sb1.toString();
                }
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(response));
                int eventType = xpp.getEventType();
                String title = "";
                // When onStopJob has set stopped, nothing is parsed, but the finally block still
                // runs.
                if (!stopped) {
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // title keeps the name of the most recent start tag, and the switch
                            // below routes each TEXT event by that name.
                            title = xpp.getName();
                        } else if (eventType == XmlPullParser.TEXT && title != null) {
                            String value;
                            switch (title) {
                                // The artist text goes to redirectUri and the song text to
                                // authCodeText, both trimmed.
                                case "artist":
                                    value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.redirectUri = value;
                                        AppSettings.redirectUri = AppSettings.redirectUri.trim();
                                    }
                                    break;
                                case "song":
                                    value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.authCodeText = value;
                                        AppSettings.authCodeText = AppSettings.authCodeText.trim();
                                    }
                                    break;
                                case "airable_logo_img":
                                    value = xpp.getText();
                                    // fetch the square thumbnail image
                                    if (!value.equals(lastArtUrl)) fetchArtworkAsync(value);
                                    break;
                                case "stream_format":
                                    value = xpp.getText();
                                    if (value != null)
                                        AppSettings.userRegion = value.trim();
                                    break;
                                // parseInt throws on non-numeric text, which ends the parse in the
                                // catch, so later tags in this response are not read this time;
                                // the same holds for mute.
                                case "vol":
                                    value = xpp.getText();
                                    if (value != null)
                                        AppSettings.shuffleMode = Integer.parseInt(value);
                                    break;
                                case "mute":
                                    value = xpp.getText();
                                    if (value != null)
                                        AppSettings.scanProgress = Integer.parseInt(value);
                                    break;
                                case "file_time":
                                    value = xpp.getText();
                                    if (value != null)
                                        AppSettings.clientIdText = value;
                                    break;
                                case "playtime_left":
                                    value = xpp.getText();
                                    if (value != null)
                                        AppSettings.productIdText = value;
                                    break;
                                case "composer":
                                    value = xpp.getText();
                                    if (value != null)
                                        AppSettings.scopeText = value;
                                    break;
                                case "lyricist":
                                    value = xpp.getText();
                                    if (value != null)
                                        AppSettings.deviceSerial = value;
                                    break;
                                case "sid":
                                    value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.userName = value;
                                        // A sid of "7" or "14" marks the session ready, and while
                                        // updating the finally block then starts the hand-off.
                                        if (AppSettings.userName.equals("7") || AppSettings.userName.equals("14"))
                                            AppSettings.isSessionReady = true;
                                    }
                                    break;
                                case "title":
                                    value = xpp.getText();
                                    // Titles are ignored while userName is "7" or "14", as last
                                    // set, so this response's sid counts only if it came earlier
                                    // in the document. yearFilter keeps the last non-empty title,
                                    // so an empty one does not blank the notification title.
                                    if (value != null &&
                                            !AppSettings.userName.equals("7") && !AppSettings.userName.equals("14")) {
                                        AppSettings.userEmail = value.trim();
                                        if (!AppSettings.yearFilter.equals(AppSettings.userEmail))
                                            if (!AppSettings.userEmail.equals(""))
                                                AppSettings.yearFilter = AppSettings.userEmail;
                                    }
                                    break;
                                case "status":
                                    value = xpp.getText();
                                    if (value != null) {
                                        AppSettings.lastResponse = value;
                                        AppSettings.lastResponse = AppSettings.lastResponse.trim();
                                    }
                                    break;
                            }
                        }
                        eventType = xpp.next();
                    }
                }
            } catch (Exception e) {
                // failures fall through to the state reset below
            } finally {
                // Set on every outcome, success or failure, so the next poll tick can start
                // another fetch.
                playInfoStale = true;
                if (AppSettings.firmwareVersion < 20191224)
                    AppSettings.isSessionReady = true;
                // While updating, a sid of "7" or "14" stops polling and passes control to the
                // handler thread. If both next fields are empty, they are first seeded from
                // yearFilter and currentPlayUrl.
                if (AppSettings.isUpdating &&
                        (AppSettings.userName.equals("7") || AppSettings.userName.equals("14"))) {
                    // Removing the poll callbacks stops the loop; polling resumes only when a
                    // later step calls schedulePoll.
                    if (pollHandler != null)
                        pollHandler.removeCallbacksAndMessages(null);
                    if (AppSettings.nextPlayName.equals("") && AppSettings.nextPlayUrl.equals("")) {
                        AppSettings.nextPlayName = AppSettings.yearFilter;
                        AppSettings.nextPlayUrl = AppSettings.currentPlayUrl;
                    }
                    AppSettings.isSessionReady = true;
                    AppSettings.isAuthorized = true;
                    // The empty message is handled by the callback set up in schedulePoll, which
                    // picks requestListing or updateNowPlaying.
                    playInfoHandler.sendMessage(new Message());
                }
            }
        }
    };

    // fetch an image stream
    private void fetchArtwork(String urlStr) {
        // Downloads an image with the authorization header and stores it in thumbnailBitmap. Any
        // exception, or a stream that does not decode, leaves thumbnailBitmap as it was.
        try {
            lastArtUrl = urlStr;
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            conn.setDoInput(true);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            if (bmp != null) {
                // The drawable is decoded only for its size, so the thumbnail always takes the
                // placeholder's dimensions; e.g. a 300 by 300 placeholder gives a 300 by 300
                // thumbnail whatever the source size.
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud_music);
                int dX = bm.getWidth();
                int dY = bm.getHeight();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                if (bmp.getWidth() != bmp.getWidth()) {
                    dX = (dX / 3) * 4;
                }
                Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, dX, dY, true);
                if (thumbnail != null)
                    AppSettings.thumbnailBitmap = thumbnail;
            }
            conn.disconnect();
        } catch (Exception e) {
        }
    }

    //-- fetch an image in a background thread
    private void fetchArtworkAsync(String value) {
        // A new thread per call; if two downloads overlap, whichever finishes last sets
        // thumbnailBitmap.
        new Thread(() -> {
            fetchArtwork(value);
        }).start();
    }

    // start polling
    final void schedulePoll(int delay) {
        // Restarts polling: marks playinfo stale so an early tick can fetch, sets isUpdating and
        // clears isAuthorized. It then drops any earlier loop and starts a new one that reposts
        // itself every 1000 ms until a fetch's hand-off or onStopJob removes it.
        playInfoStale = true;
        AppSettings.isUpdating = true;
        AppSettings.isAuthorized = false;
        idleCount = 0;
        // Without this, a second call would leave the earlier loop running alongside the new one.
        if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);

        // new Handler() binds to the calling thread's looper: the main thread when called from
        // onStartJob, otherwise whatever thread runs the calling task.
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //-- queue a minimum interval between playinfo requests
                if (!playInfoStale && AppSettings.isSessionReady && AppSettings.isUpdating) {
                    // Trace: a fetch starts on tick 0; tick 1 makes idleCount 1; tick 2 makes it 2
                    // and sets playInfoStale, so a second fetch starts on that tick even if the
                    // first has not finished.
                    idleCount++;
                    if (idleCount > 1) // in seconds
                        playInfoStale = true; //-- fetch next playinfo
                }
                // && binds tighter than ||, so with newer firmware any stale tick fetches. Older
                // firmware also needs isSessionReady and isUpdating, and the fetcher clears
                // isSessionReady while it runs.
                if (AppSettings.serverAddress != null && playInfoStale &&
                        (AppSettings.isSessionReady && AppSettings.isUpdating ||
                                AppSettings.firmwareVersion >= 20191224)) {
                    idleCount = 0;
                    // Each fetch gets a new HandlerThread, and playInfoHandler is replaced to
                    // point at it. The previous fetch thread ends once its due work is done,
                    // unless polling or a task still runs on it.
                    if (playInfoHandler != null) {
                        // Looper.myLooper() is this tick's own looper, which is the old fetch
                        // thread when schedulePoll was called from a task running there.
                        Looper old = playInfoHandler.getLooper();
                        if (old != Looper.myLooper() &&
                                (taskHandler == null || old != taskHandler.getLooper()))
                            old.quitSafely();
                    }
                    HandlerThread thread = new HandlerThread("PlayInfo");
                    thread.start();
                    // Handles the hand-off message sent by playInfoFetcher; returning true marks
                    // the message as handled.
                    playInfoHandler = new Handler(thread.getLooper(), msg -> {
                        // When a search is pending and the service is not "deezer", the next
                        // result page named by nextPlayUrl is requested. Otherwise the player
                        // advances to the next track.
                        if (AppSettings.isSearchPending) {
                            if (!AppSettings.cacheKey.equals("deezer")) {
                                requestListing("change", AppSettings.nextPlayUrl);
                            } else {
                                updateNowPlaying();
                            }
                        } else {
                            updateNowPlaying();
                        }
                        return true;
                    });
                    // The fetch runs on the new thread, so the network call does not block this
                    // tick's thread.
                    playInfoHandler.post(playInfoFetcher);
                }
                // Reposted unconditionally; only removeCallbacksAndMessages on pollHandler ends
                // the loop.
                pollHandler.postDelayed(this, 1000L);
            }
        }, (long) delay);
    }

    // request a streaming service
    private void requestListing(String type, String url) {
        // Builds a list_airable request with url appended unencoded. After 1000 ms it checks every
        // 200 ms until isSessionReady, then parses serverResponse either as a track change through
        // parseContent or as another page of results through parseTrackList.
        try {
            String url1 = "http://" + AppSettings.serverAddress +
                    "/list_airable" + "?url=" + url;
            HttpRequest cmd = new HttpRequest(url1, 120000);
            // The repost inside reads the taskHandler field, so it goes to whichever handler is
            // current at that moment.
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        switch (type) {
                            case "change":
                                parseContent(AppSettings.serverResponse);
                                break;
                            case "page":
                                parseTrackList(); // fetch more search results
                                break;
                        }
                    } else {
                        taskHandler.postDelayed(this, 200);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            // An exception while setting up restarts polling after 100 ms.
            CloudMusicJobService.this.schedulePoll(100);
        }
    }

    // request previous/next details
    private void requestPrevNext() {
        // Two waits on taskHandler. The first checks every 200 ms until isSessionReady and then
        // builds the AirableGetPrevNextSong request. The second starts after 1000 ms and checks
        // every 100 ms until the session is ready and serverResponse is not empty, and only then
        // does parseNextPrev read it.
        try {
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url1 = "http://" + AppSettings.serverAddress +
                                "/AirableGetPrevNextSong";
                        HttpRequest cmd = new HttpRequest(url1, 60000);
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady &&
                                        !AppSettings.serverResponse.equals("")) {
                                    parseNextPrev();
                                } else {
                                    taskHandler.postDelayed(this, 100);
                                }
                            }
                        }, 1000);
                    } else {
                        taskHandler.postDelayed(this, 200);
                    }
                }
            }, 200);
        } catch (Exception e) {
            CloudMusicJobService.this.schedulePoll(500);
        }
    }

    // request an action
    private void requestAction(String action) {
        // The same two-stage wait as requestPrevNext, for AirableAction with action appended
        // unencoded. The response goes to handleNotice without an emptiness check, and
        // handleNotice restarts polling after 3500 ms when it is empty.
        try {
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url1 = "http://" + AppSettings.serverAddress +
                                "/AirableAction" + "?url=" + action;
                        HttpRequest cmd = new HttpRequest(url1, 40000);
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    handleNotice(AppSettings.serverResponse);
                                } else {
                                    taskHandler.postDelayed(this, 100);
                                }
                            }
                        }, 1000);
                    } else {
                        taskHandler.postDelayed(this, 100);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        }
    }

    // request playback
    private void requestPlay(String name, String url, int songN) {
        // Stops polling and builds an AirablePlay request. After 1000 ms it checks every 500 ms
        // until the session is ready and serverResponse is not empty before parseNowPlaying reads
        // it. Only the name is URL-encoded; url and songN go into the query as they are.
        try {
            String url1;
            if (pollHandler != null)
                pollHandler.removeCallbacksAndMessages(null);
            // isAuthorized stays true while the play request is pending; later steps or
            // schedulePoll clear it.
            AppSettings.isAuthorized = true;
            String safeName = URLEncoder.encode(name, "UTF-8");
            byte[] bytes = safeName.getBytes();
            // The name is cut one character at a time from its end and re-encoded until the
            // encoded form fits in 64 bytes; a name whose encoding is already 64 bytes or fewer is
            // sent whole.
            if (bytes.length > 64) {
                int cut = 1;
                while (bytes.length > 64) {
                    bytes = safeName.getBytes();
                    safeName = URLEncoder.encode(name.substring(0, name.length() - cut), "UTF-8");
                    cut++;
                }
            }
            url1 = "http://" + AppSettings.serverAddress +
                    "/AirablePlay" + "?name=" + safeName +
                    "&url=" + url + "&song_N=" + songN;
            //-- reset the playinfo values
            AppSettings.userName = "1";
            // These placeholders show until the next playinfo fetch fills them. userName "1", set
            // just above, takes the sid out of "7" and "14", so the fetcher's hand-off does not
            // fire on the old value and titles are read again.
            AppSettings.lastResponse = getString(R.string.connecting);
            AppSettings.productIdText = "--:--:--";
            AppSettings.clientIdText = "--:--:--";
            AppSettings.redirectUri = "- - -";
            AppSettings.authCodeText = "- - -";
            AppSettings.userRegion = "- - -";
            AppSettings.sortKey = url; //-- save last path
            HttpRequest cmd = new HttpRequest(url1, 60000);
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady &&
                            !AppSettings.serverResponse.equals("")) {
                        parseNowPlaying();
                    } else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    // parse play details
    private void parseNowPlaying() {
        // Reads the JSON play response from serverResponse. events supplies lastAuthUrl and
        // lastDownloadUrl from start and pause, and content, or its entries object, supplies the
        // title, track key, artwork, streams and extra fields. Any missing required key throws,
        // which clears isAuthorized and restarts polling after 1000 ms.
        try {
            String response = AppSettings.serverResponse;
            // The literal "Error" or an empty response restarts polling after one second without
            // touching the now-playing fields.
            if (response.equals("Error") || response.equals("")) {
                CloudMusicJobService.this.schedulePoll(1000);
                return;
            }
            JSONObject json = new JSONObject(response);

            if (!json.isNull("events")) {
                String events = json.getString("events");
                JSONObject obj = new JSONObject(events);
                AppSettings.lastAuthUrl = obj.getString("start");
                AppSettings.lastDownloadUrl = obj.getString("pause");
            }
            if (!json.isNull("content")) {
                String content = json.getString("content");
                JSONObject obj = new JSONObject(content);
                if (!obj.isNull("actions")) {
                    content = obj.getString("actions");
                    // Actions are kept only when they include a rate.positive entry; otherwise
                    // pendingAlbums is left as it was.
                    if (content.contains("rate.positive"))
                        AppSettings.pendingAlbums = new JSONArray(content);
                }
                // When present, entries replaces obj, so title, id and the keys below are read
                // from the entry instead.
                if (!obj.isNull("entries")) {
                    content = obj.getString("entries");
                    obj = new JSONObject(content);
                }
                AppSettings.yearFilter = obj.getString("title");
                showNotification(); // the media notification shows the track that plays now
                // id holds a JSON array whose third element, index 2, becomes trackKey;
                // updateNowPlaying matches it against the id arrays stored in pendingPlaylists.
                content = obj.getString("id");
                JSONArray cid = new JSONArray(content);
                AppSettings.trackKey = cid.get(2).toString();
                if (!obj.isNull("images")) {
                    content = obj.getString("images");
                    JSONArray imgs = new JSONArray(content);
                    // The last image in the array is used, e.g. out of three sizes the one at
                    // index 2.
                    content = imgs.get(imgs.length() - 1).toString();
                    JSONObject img = new JSONObject(content);
                    content = img.getString("url");
                    // fetch the square thumbnail image
                    fetchArtworkAsync(content);
                }
                if (!obj.isNull("streams")) {
                    content = obj.getString("streams");
                    JSONArray streams = new JSONArray(content);
                    // Streams are stored only when there is more than one; a single stream leaves
                    // pendingArtists as it was.
                    if (streams.length() > 1) {
                        AppSettings.pendingArtists = streams;
                    }
                }
                if (!obj.isNull("description")) {
                    // The description is kept in tokenCache for only one cacheKey value.
                    if (AppSettings.cacheKey.equals("qobuz")) {
                        AppSettings.tokenCache = obj.getString("description");
                    }
                }
            }
            // && binds tighter than ||. Prev/next comes from the server when artistKey is empty,
            // or when there is no local list and no search is pending for a service other than the
            // one compared. In every other case this step goes straight to the start action, or
            // polls again after five seconds if no start URL was given.
            if (AppSettings.pendingPlaylists == null &&
                    (!AppSettings.isSearchPending || AppSettings.cacheKey.equals("deezer")) ||
                    AppSettings.artistKey.equals("")) {
                requestPrevNext(); // fetch next prev details
            } else {
                AppSettings.isAuthorized = false;
                if (AppSettings.lastAuthUrl != null)
                    requestAction(AppSettings.lastAuthUrl);
                else
                    CloudMusicJobService.this.schedulePoll(5000);
            }
        } catch (Exception e) {
            AppSettings.isAuthorized = false;
            CloudMusicJobService.this.schedulePoll(1000);
        }
    }

    // parse the searched tracks
    private void parseTrackList() {
        // Appends the entries of a search page in serverResponse to pendingPlaylists, then calls
        // updateNowPlaying to pick the next track from the grown list. Each stored entry holds id,
        // name, the first stream's format and URL, image, artist and album titles and description;
        // entries without streams are skipped.
        try {
            String response = AppSettings.serverResponse;
            if (response.contains("INVALID_CMD")) {
                CloudMusicJobService.this.schedulePoll(500);
                return;
            }
            JSONObject json = new JSONObject(response);
            String content = json.getString("content");
            JSONObject obj = new JSONObject(content);
            // Without an entries key, content stays the whole content object, and building a
            // JSONArray from it throws, which restarts polling after 500 ms.
            if (obj.has("entries"))
                content = obj.getString("entries");
            JSONArray streams = new JSONArray();
            if (!content.equals(""))
                streams = new JSONArray(content);
            for (int i = 0; i < streams.length(); i++) {
                JSONObject ob = streams.getJSONObject(i);
                String id = ob.optString("id", "");
                String title = ob.optString("title", "");
                String artist = ob.optString("artist", "");
                String album = ob.optString("album", "");
                String desc = ob.optString("description", "");
                String vid_formats = ob.optString("streams", "");
                String images = ob.optString("images", "");
                if (!artist.equals(""))
                    artist = new JSONObject(artist).getString("title");
                if (!album.equals(""))
                    album = new JSONObject(album).getString("title");
                // The second image is preferred; e.g. with one image, images becomes empty and the
                // first image's url is used instead.
                if (!images.equals("")) {
                    JSONArray imgs = new JSONArray(images);
                    if (imgs.length() > 1)
                        images = imgs.getJSONObject(1).optString("url");
                    else
                        images = "";
                    if (images.equals(""))
                        images = imgs.getJSONObject(0).optString("url");
                }
                if (!vid_formats.equals("")) {
                    JSONArray vids = new JSONArray(vid_formats);
                    String format = vids.getJSONObject(0).optString("title");
                    String video = vids.getJSONObject(0).optString("url");
                    JSONObject song = new JSONObject();
                    song.put("id", id);
                    song.put("name", title);
                    song.put("format", format);
                    song.put("stream", video);
                    song.put("image", images);
                    song.put("artist", artist);
                    song.put("album", album);
                    song.put("desc", desc);
                    // If pendingPlaylists is null this throws, and the catch restarts polling
                    // after 500 ms.
                    AppSettings.pendingPlaylists.put(song);
                }
            }
            updateNowPlaying();
        } catch (Exception e) {
            CloudMusicJobService.this.schedulePoll(500);
        }
    }

    // parse the next/prev details
    private void parseNextPrev() {
        // The next and previous fields are cleared first, so a rejected or unparseable response
        // leaves them empty. The early return still passes through the finally block.
        AppSettings.nextPlayUrl = "";
        AppSettings.nextPlayName = "";
        AppSettings.lastCommandSent = "";
        AppSettings.serviceFilter = "";
        AppSettings.minItems = 0;
        AppSettings.retryDelay = 0;
        try {
            String xml = AppSettings.serverResponse;
            if (xml.contains("INVALID") || xml.equals("Error")) {
                return;
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            String title = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    title = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && title != null) {
                    String value;
                    switch (title) {
                        case "next_name":
                            value = xpp.getText();
                            AppSettings.nextPlayName = (value == null) ? "" : value;
                            break;
                        case "next_url":
                            value = xpp.getText();
                            AppSettings.nextPlayUrl = (value == null) ? "" : value;
                            break;
                        case "next_songN":
                            value = xpp.getText();
                            // A song number that is not numeric throws, which stops the parse and
                            // keeps only the fields read so far.
                            AppSettings.minItems = Integer.parseInt((value == null) ? "1" : value);
                            break;
                        case "prev_name":
                            value = xpp.getText();
                            AppSettings.serviceFilter = (value == null) ? "" : value;
                            break;
                        case "prev_url":
                            value = xpp.getText();
                            AppSettings.lastCommandSent = (value == null) ? "" : value;
                            break;
                        case "prev_songN":
                            value = xpp.getText();
                            AppSettings.retryDelay = Integer.parseInt(value == null ? "1" : value);
                            break;
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception ignore) {
        } finally {
            // always continue with the start event or resume polling
            AppSettings.isAuthorized = false;
            if (AppSettings.lastAuthUrl != null)
                requestAction(AppSettings.lastAuthUrl);
            else
                CloudMusicJobService.this.schedulePoll(500);
        }
    }

    /**
     * Hands the notice to a PlayPauseCommand that runs 500 ms later on a new taskHandler; a setup
     * failure restarts polling after 500 ms.
     */
    private void scheduleNoticeWait(String notice) {
        try {
            taskHandler = new Handler();
            taskHandler.postDelayed(new PlayPauseCommand(this, notice), 500);
        } catch (Exception e) {
            CloudMusicJobService.this.schedulePoll(500);
        }
    }

    // parse repeat search content data
    private void parseContent(String result) {
        // Starts a track from a listing response. Pagination, when present, marks a search pending
        // and stores the previous and next page URLs, and the entry's first stream is played as
        // song 0. A response with no content key restarts polling after 3.5 seconds, and a missing
        // title, images, artist, album or streams key restarts it after one second.
        try {
            AppSettings.isAuthorized = true;
            JSONObject json = new JSONObject(result);
            if (json.has("content")) {
                String content = json.getString("content");
                JSONObject obj = new JSONObject(content);
                if (!obj.isNull("pagination")) {
                    content = obj.getString("pagination");
                    JSONObject pages = new JSONObject(content);
                    AppSettings.isSearchPending = true;
                    AppSettings.lastCommandSent = pages.getString("prev");
                    AppSettings.nextPlayUrl = pages.getString("next");
                    AppSettings.nextPlayName = "";
                    AppSettings.serviceFilter = "";
                }
                if (obj.has("entries")) {
                    content = obj.getString("entries");
                    // entries may be a single object or an array; for an array the first element
                    // is used.
                    try {
                        obj = new JSONObject(content);
                    } catch (Exception e) {
                        JSONArray array = new JSONArray(content);
                        obj = array.getJSONObject(0);
                    }
                }
                String audioTitle = obj.getString("title");
                String images = obj.getString("images");
                String artist = obj.getString("artist");
                String album = obj.getString("album");
                // images may come back as the text "null", which is skipped like an empty value.
                if (!images.equals("") && !images.equals("null")) {
                    JSONArray imgs = new JSONArray(images);
                    String imgStr = "";
                    if (imgs.length() > 1)
                        imgStr = imgs.getJSONObject(1).optString("url");
                    if (imgStr.equals(""))
                        imgStr = imgs.getJSONObject(0).optString("url");
                    AppSettings.downloadStatus = imgStr;
                }
                if (!artist.equals(""))
                    AppSettings.redirectUri = new JSONObject(artist).getString("title");
                if (!album.equals(""))
                    AppSettings.authCodeText = new JSONObject(album).getString("title");

                String aud_formats = obj.getString("streams");
                JSONArray auds = new JSONArray(aud_formats);
                String format = auds.getJSONObject(0).optString("title");
                String audio = auds.getJSONObject(0).optString("url");
                AppSettings.userRegion = format;
                if (auds.length() > 1)
                    AppSettings.pendingArtists = auds;
                requestPlay(audioTitle, audio, 0);
            } else {
                CloudMusicJobService.this.schedulePoll(3500);
            }
        } catch (Exception e) {
            CloudMusicJobService.this.schedulePoll(1000);
        }
    }

    // handle server notice
    private void handleNotice(String result) {
        // Looks for an id array in the action response. When its third element is "notice" and
        // userName is not "9", scheduleNoticeWait takes over. With userName "9" the response is
        // only stored in searchText, and in every other case, including empty, "null" or
        // unparseable input, polling restarts after 3.5 seconds.
        boolean active = false;
        try {
            if (!result.equals("") && !result.equals("null")) {
                JSONObject json = new JSONObject(result);
                String id = "";
                // id stays empty when the key is absent, which sends control to the polling
                // restart.
                for (final Iterator<String> i = json.keys(); i.hasNext(); ) {
                    if ((i.next()).equals("id"))
                        id = json.getString("id");
                }
                if (!id.equals("")) {
                    JSONArray cid = new JSONArray(id);
                    if (cid.length() > 2)
                        if (cid.get(2).toString().equals("notice")) {
                            if (!AppSettings.userName.equals("9")) {
                                active = true;
                                scheduleNoticeWait(result);
                            } else
                                AppSettings.searchText = result;
                        }
                }
            }
            if (!active) {
                CloudMusicJobService.this.schedulePoll(3500);
            }
        } catch (Exception e) {
            CloudMusicJobService.this.schedulePoll(3500);
        }
    }

    // play the next track
    private void updateNowPlaying() {
        // Clears the now-playing fields, then plays the next track. With pendingPlaylists set and
        // artistKey non-empty, the next entry and its neighbours come from the list, possibly
        // after loading another page. Otherwise nextPlayName, nextPlayUrl and minItems are played
        // as they stand.
        try {
            AppSettings.isAuthorized = true;
            AppSettings.productIdText = "--:--:--";
            AppSettings.clientIdText = "--:--:--";
            AppSettings.authCodeText = "- - -";
            AppSettings.redirectUri = "- - -";
            AppSettings.userRegion = "- - -";
            AppSettings.lastDownloadUrl = null;
            AppSettings.lastAuthUrl = null;
            AppSettings.userEmail = "";
            AppSettings.pendingArtists = null;
            AppSettings.pendingAlbums = null;
            AppSettings.tokenCache = null;
            AppSettings.thumbnailBitmap = null;

            if (AppSettings.pendingPlaylists != null &&
                    !AppSettings.artistKey.equals("")) {
                // Captured before the list values below overwrite them, so the track played now is
                // the one chosen in the previous round, and the new values describe the one after
                // it.
                String nextName = AppSettings.nextPlayName;
                String nextUrl = AppSettings.nextPlayUrl;
                int track_N = 1, prevN = 0, nextN = 0;
                // track_N is the 1-based position of the playing track, so it is also the index of
                // the next entry; it stays 1 if trackKey is not found. E.g. with five entries and
                // the playing track at index 1, track_N is 2, prevN 1 and nextN 3.
                for (int i = 0; i < AppSettings.pendingPlaylists.length(); i++) {
                    JSONObject ob = AppSettings.pendingPlaylists.getJSONObject(i);
                    String id = ob.getString("id");
                    JSONArray cids = new JSONArray(id);
                    if (cids.get(2).toString().equals(AppSettings.trackKey)) {
                        track_N = i + 1;
                        break;
                    }
                }
                // After the last entry nothing more is played: the job is cancelled, as the
                // player's stop does.
                if (track_N == AppSettings.pendingPlaylists.length()) {
                    ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).cancel(3388100);
                    return;
                }
                JSONObject ob = AppSettings.pendingPlaylists.getJSONObject(track_N);
                AppSettings.userRegion = ob.getString("format");
                AppSettings.redirectUri = ob.getString("artist");
                AppSettings.authCodeText = ob.getString("album");
                prevN = track_N - 1;
                nextN = track_N + 1;
                // When nextN runs past the loaded entries and fewer than requestCount are loaded,
                // another page is fetched. Its number is the entry count divided by pageSize plus
                // one, e.g. 20 entries with pageSize 10 gives "3", which replaces requestJson's
                // replace value in its url. parseTrackList then appends the page and calls
                // updateNowPlaying again. A pageSize of 0 throws and restarts polling.
                if (nextN > AppSettings.pendingPlaylists.length() - 1 &&
                        AppSettings.pendingPlaylists.length() < AppSettings.requestCount) {
                    // fetch another block of results
                    String formatted = String.valueOf(
                            (AppSettings.pendingPlaylists.length() / AppSettings.pageSize) + 1);
                    String url = AppSettings.requestJson.getString("url").
                            replace(AppSettings.requestJson.getString("replace"), formatted);
                    requestListing("page", url);
                } else {
                    // The previous fields come from the entry at prevN, the playing track, which
                    // becomes the previous one once the next starts.
                    ob = AppSettings.pendingPlaylists.getJSONObject(prevN);
                    AppSettings.lastCommandSent = ob.getString("stream");
                    AppSettings.serviceFilter = ob.getString("name");
                    int p = nextN;
                    // With the full requestCount loaded, the next pointer wraps to the first
                    // entry, e.g. 10 of 10 entries with nextN 10 gives p 0.
                    if (nextN > AppSettings.pendingPlaylists.length() - 1 &&
                            AppSettings.pendingPlaylists.length() == AppSettings.requestCount)
                        p = 0;
                    ob = AppSettings.pendingPlaylists.getJSONObject(p);
                    AppSettings.nextPlayUrl = ob.getString("stream");
                    AppSettings.nextPlayName = ob.getString("name");
                    requestPlay(nextName, nextUrl, nextN);
                }
            } else {
                requestPlay(AppSettings.nextPlayName, AppSettings.nextPlayUrl,
                        AppSettings.minItems); // start the next track
            }
        } catch (Exception e) {
            CloudMusicJobService.this.schedulePoll(1000);
        }
    }

    /**
     * Posts or replaces notification 1, titled with yearFilter, with one action that opens
     * LaunchActivity and one that opens MainActivity with option "exit". Both actions show in the
     * compact media view, tied to a session created once per service instance. Exceptions are
     * caught here, so a notification failure does not stop the playback steps that call it.
     */
    private void showNotification() {
        try {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent nIntent = new Intent(this, LaunchActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, nIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent eIntent = new Intent(this, MainActivity.class);
            eIntent.putExtra("option", "exit");
            PendingIntent exitIntent = PendingIntent.getActivity(this, 1, eIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final String CHANNEL_ID = String.valueOf(1);

            // Channels exist only from Android O. This one is created on each call, silent,
            // without lights or vibration, and takes the current yearFilter as its description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.play), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(AppSettings.yearFilter);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                    CHANNEL_ID);

            notificationBuilder.setContentTitle(AppSettings.yearFilter);
            notificationBuilder.setColor(getResources().getColor(R.color.gray_blue));
            notificationBuilder.setSmallIcon(R.drawable.ic_icon);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), contentIntent);
            notificationBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), exitIntent);

            final androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            if (mediaSession == null)
                mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name),
                        new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            style.setMediaSession(mediaSession.getSessionToken());
            style.setShowActionsInCompactView(0, 1);
            notificationBuilder.setStyle(style);
            notificationBuilder.setOngoing(false);

            final Notification notification = notificationBuilder.build();
            if (notificationManager != null) {
                notificationManager.notify(1, notification);
            }
        } catch (Exception ignore) {
        }
    }
}
