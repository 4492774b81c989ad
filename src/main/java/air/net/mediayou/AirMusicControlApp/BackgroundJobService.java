/*
 * Polls a media server for its background play status over HTTP and, when the parsed status meets
 * the conditions checked in statusPoller, chooses the next item and asks the server to play it.
 * onStartJob starts startStatusPolling, whose loop runs every second and, on each pass where its
 * conditions hold, builds a status handler on a HandlerThread and posts statusPoller to it.
 * statusPoller parses the status XML into AppSettings and, from its finally block, may message
 * that handler, whose callback calls startMultiPlayThread or startBackgroundPlay.
 * startBackgroundPlay leads to parsePlayStatus, which ends in requestAirableUrl or a delayed
 * restart of polling. Nearly all state is shared through static AppSettings fields, and most steps
 * wait for isSessionReady by re-posting themselves.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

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

import app2.AppSettings;

public class BackgroundJobService extends JobService {

    /**
     * Drives the one-second polling loop; startStatusPolling clears the old instance's callbacks
     * before replacing it, so the previous loop stops before a new one starts.
     */
    private Handler pollHandler;
    /**
     * Bound to handlerThread's looper, so statusPoller and the dispatch callback both run there,
     * off the thread that created it.
     */
    private Handler statusHandler;
    /**
     * Shared by every delayed request chain; each step assigns a new Handler here, and onStopJob
     * clears whichever instance the field holds at that moment.
     */
    private Handler requestHandler;
    /**
     * Created lazily on the first polling pass that needs it and reused afterwards; onStopJob
     * quits it and sets the field back to null.
     */
    private HandlerThread handlerThread;

    /**
     * Part of albumArtPath before the first underscore, or "none"; statusPoller sets it and
     * parsePlayStatus reads it to check membership in volumeCodes.
     */
    private static String sourcePrefix = "";
    /**
     * albumArtPath saved by statusPoller when it decides on a next play; startBackgroundPlay
     * restores it when scanStep is 2.
     */
    private static String savedSourceId;
    /**
     * Number of statusPoller runs since the last startStatusPolling; more than 8 together with a
     * "00:00:00" playtime_left counts as a stalled stream.
     */
    private int pollCount;
    /**
     * Last play_url text the status reply carried; it stays set between polls and is compared with
     * currentPlayUrl in the retryCount 1 branch.
     */
    private static String statusPlayUrl;

    /**
     * Runs on its own thread from startMultiPlayThread; URL-encodes yearFilter as UTF-8, trims it,
     * and sends a multi_play command with the name and currentPlayUrl. Every exception is
     * swallowed.
     */
    private static void sendMultiPlayRequest() {
        try {
            String encodedName = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");

            // URL-encoded text is plain ASCII, so its byte count equals its character count
            // whatever the default charset.
            byte[] asciiBytes = encodedName.getBytes();

            // Shorten the name until its encoded form fits into 64 bytes
            if (asciiBytes.length > 64) {
                // truncateLength counts characters dropped from the end of the raw name, and each
                // pass encodes that shorter prefix; a non-ASCII character such as "é" becomes
                // "%C3%A9", so dropping it removes six encoded bytes at once.
                int truncateLength = 1;
                while (asciiBytes.length > 64) {
                    asciiBytes = encodedName.getBytes();
                    encodedName = URLEncoder.encode(AppSettings.yearFilter.substring(
                            0, AppSettings.yearFilter.length() - truncateLength), "UTF-8");

                    truncateLength++;
                }
            }

            String reqUrl = "http://DDD/Playpointedurl?name=" + encodedName + "&url=" + AppSettings.currentPlayUrl;
            new RemoteCommandSender("multi_play", reqUrl);
        } catch (Exception ignore) { }
    }

    /**
     * Waits 1 s and then every 500 ms for isSessionReady, moves the chosen next entry into the
     * current fields, sends play_background, then waits for a non-empty serverResponse and hands
     * it to parsePlayStatus. Any exception while scheduling restarts polling.
     */
    private void startBackgroundPlay() {
        try {
            if (AppSettings.cacheKey.equals("")) {
                new StopRequestScheduler();
            }

            // A Handler built without a looper uses the calling thread's looper; when called from
            // statusHandler's callback, that is handlerThread.
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        AppSettings.isLinkingInProgress = false;

                        // scanStep 2 keeps the current name and url and only restores albumArtPath
                        // from savedSourceId; any other value promotes nextPlayId, nextPlayName
                        // and nextPlayUrl into albumArtPath, yearFilter and currentPlayUrl.
                        if (AppSettings.scanStep != 2) {
                            AppSettings.albumArtPath = AppSettings.nextPlayId;
                            AppSettings.yearFilter = AppSettings.nextPlayName;
                            AppSettings.currentPlayUrl = AppSettings.nextPlayUrl;
                        } else {
                            AppSettings.albumArtPath = savedSourceId;
                        }

                        // Clears any notice text stored by parseNoticeJson for an earlier item.
                        AppSettings.searchText = "";

                        // The menu parameter is added only when currentAlbum is "Y" and cacheKey
                        // is empty; for example, url X and queueFilter Q give
                        // "/play_background?url=X&menu=Q".
                        String playUrl = "http://" + AppSettings.serverAddress + "/play_background?url=" +
                                (AppSettings.currentAlbum.equals("Y") && AppSettings.cacheKey.equals("") ?
                                        AppSettings.currentPlayUrl + "&menu=" + AppSettings.queueFilter :
                                        AppSettings.currentPlayUrl);
                        new HttpRequest(playUrl, 40000);

                        requestHandler = new Handler();
                        requestHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // First check runs 2 s after the request, then once per second
                                // until the session is ready and serverResponse has text.
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    parsePlayStatus();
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
            startStatusPolling();
        }
    }

    /**
     * Re-arms searching, clears isAuthorized and resets pollCount, then starts a loop that first
     * runs after 100 ms and then every second. Each pass posts statusPoller only when
     * serverAddress is set, the session is ready, isSearching is true and artworkUrl is "Y".
     */
    private void startStatusPolling() {
        AppSettings.isSearching = true;
        AppSettings.isAuthorized = false;
        pollCount = 0;

        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        pollHandler = new Handler();

        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.serverAddress != null && AppSettings.isSessionReady &&
                        AppSettings.isSearching) {
                    if (AppSettings.artworkUrl.equals("Y")) {
                        if (handlerThread == null) {
                            handlerThread = new HandlerThread("PlayStu");
                            handlerThread.start();
                        }
                        // Drops a statusPoller still queued on the previous handler; both handlers
                        // share the same looper, so it would otherwise run twice.
                        if (statusHandler != null) {
                            statusHandler.removeCallbacks(statusPoller);
                        }

                        // The message sent from statusPoller's finally block lands here on
                        // handlerThread; retryCount 1 takes the multi-play path and any other
                        // value starts background play.
                        statusHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                AppSettings.isSearching = true;
                                if (AppSettings.retryCount == 1) {
                                    startMultiPlayThread();
                                } else {
                                    startBackgroundPlay();
                                }
                                return true;
                            }
                        });
                        statusHandler.post(statusPoller);
                    }
                }
                // Reschedules on every pass whether or not the conditions held; the loop ends only
                // when its callbacks are removed.
                pollHandler.postDelayed(this, 1000);
            }
        }, 100);
    }

    /**
     * Fetches /background_play_status with the Authorization header and 10 s connect and read
     * timeouts, parses the XML into AppSettings fields, and in the finally block decides whether
     * to dispatch a play step.
     */
    private final Runnable statusPoller = new Runnable() {
        @Override
        public void run() { 
            try {
                pollCount++;

                String statusUrl = "http://" + AppSettings.serverAddress + "/background_play_status";
                URL url = new URL(statusUrl);
                HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
                urlCon.setConnectTimeout(10000);
                urlCon.setReadTimeout(10000);
                urlCon.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                urlCon.connect();

                BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();

                // readLine drops line breaks, so the whole reply becomes one line before parsing.
                while ((line = bufReader.readLine()) != null) {
                    builder.append(line);
                }

                String playStatus = builder.toString();
                // Raw ampersands would stop the pull parser. For example, "Rock & Roll" becomes
                // "Rock &#38; Roll", which the parser returns as "Rock & Roll".
                playStatus = playStatus.replace("&", "&#38;");
                playStatus = playStatus.replace("'", "&#39;");
                playStatus = playStatus.trim();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(playStatus));
                int eventType = xpp.getEventType();
                // nodeName holds the latest start tag and is not cleared at end tags, so each text
                // event is assigned to the most recent open or closed element.
                String nodeName = null;
                 
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        nodeName = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT && nodeName != null) {
                        switch (nodeName) {
                            // Tag text is parsed with Integer.parseInt; non-numeric text throws,
                            // which ends parsing and leaves only the fields read so far before the
                            // finally block runs.
                            case "vol":
                                String volume = xpp.getText();
                                if (volume != null) {
                                    AppSettings.shuffleMode = Integer.parseInt(volume);
                                }
                                break;

                            case "mute":
                                String mute = xpp.getText();
                                if (mute != null) {
                                    AppSettings.scanProgress = Integer.parseInt(mute);
                                }
                                break;
                                 
                            case "sid":
                                String sid = xpp.getText();
                                if (sid != null) {
                                    AppSettings.userName = sid;
                                }
                                break;
                                 
                            case "playtime_left":
                                String playtime_left = xpp.getText();
                                if (playtime_left != null) {
                                    AppSettings.productIdText = playtime_left;
                                }
                                break;

                            // The name is taken only when cacheKey is non-empty, isShuffled is set
                            // or shareUrl is "Y"; otherwise yearFilter keeps its value.
                            case "name":
                                String audioName = xpp.getText();
                                if (audioName != null && (!AppSettings.cacheKey.equals("") ||
                                        AppSettings.isShuffled || AppSettings.shareUrl.equals("Y"))) {
                                    AppSettings.yearFilter = audioName;
                                }
                                break;

                            case "play_url":
                                String playUrl = xpp.getText();
                                if (playUrl != null) {
                                    statusPlayUrl = playUrl;
                                }
                                break;
                        }
                    }
                     
                    eventType = xpp.next(); 
                }
            } catch (Exception ignore) {
                // The status is evaluated below even when the request fails
            } finally {
                // The callback ignores the message's content, so an empty Message is enough to
                // trigger it.
                Message searchMessage = new Message();

                // In this branch a message is sent only when the reported play_url is non-null and
                // differs from currentPlayUrl; copying it into currentPlayUrl first means the same
                // url triggers only once.
                if (AppSettings.retryCount == 1) {
                    AppSettings.isSessionReady = true;
                    if (!AppSettings.currentPlayUrl.equals(statusPlayUrl) &&
                            statusPlayUrl != null) {
                        AppSettings.currentPlayUrl = statusPlayUrl;

                        statusHandler.sendMessage(searchMessage);
                    }
                } else {
                    // For example, albumArtPath "abc_12" gives "abc", while a path without an
                    // underscore leaves "none".
                    sourcePrefix = "none";
                    if (!AppSettings.albumArtPath.equals("") && AppSettings.albumArtPath.contains("_")) {
                        sourcePrefix = AppSettings.albumArtPath.split("_")[0];
                    }

                    if (((AppSettings.userName.equals("7") || AppSettings.userName.equals("14")) ||
                            (AppSettings.productIdText.equals("00:00:00") && pollCount > 8 &&
                                    !AppSettings.currentPlayUrl.equals("") &&
                                    !AppSettings.currentPlayUrl.contains("mediayou"))) &&
                            (Arrays.asList(AppSettings.volumeCodes).contains(sourcePrefix) ||
                                    !AppSettings.cacheKey.equals(""))) {

                        // With no next entry chosen, the current name and url become the next
                        // ones, so the same item is played again.
                        if (AppSettings.nextPlayName.equals("") && AppSettings.nextPlayUrl.equals("")) {
                            AppSettings.nextPlayName = AppSettings.yearFilter;
                            AppSettings.nextPlayUrl = AppSettings.currentPlayUrl;
                        }

                        if (!AppSettings.nextPlayUrl.equals("")) {
                            savedSourceId = AppSettings.albumArtPath;

                            AppSettings.isSessionReady = true;
                            // Clearing isSearching stops the poll loop from posting statusPoller
                            // until startStatusPolling sets it again.
                            AppSettings.isSearching = false;

                            // For a volumeCodes source at playlist index 0 with scanStep 0, only
                            // isLinkingInProgress is set and no message is sent; otherwise
                            // isAuthorized is set and the callback starts the next play.
                            if (Arrays.asList(AppSettings.volumeCodes).contains(sourcePrefix) &&
                                    AppSettings.minItems == 0 && AppSettings.scanStep == 0) {
                                AppSettings.isLinkingInProgress = true;
                            } else {
                                AppSettings.isAuthorized = true;

                                statusHandler.sendMessage(searchMessage);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * After 100 ms, waits every 500 ms for isSessionReady, sends AirableAction with the given url,
     * then 2 s later, and every second until the session is ready, passes serverResponse to
     * parseNoticeJson.
     */
    private void requestAirableUrl(final String url) {
        try {
            AppSettings.searchText = "";

            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String reqUrl = "http://" + AppSettings.serverAddress + "/AirableAction?url=" + url;
                        new HttpRequest(reqUrl, 40000);

                        requestHandler = new Handler();
                        requestHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    parseNoticeJson(AppSettings.serverResponse);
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
        } catch (Exception ignore) {
            // An exception while scheduling falls back to restarting the status poll.
            startStatusPolling();
        }
    }

    /**
     * Sets nextPlayUrl from the url element of the play_url reply. Parse errors leave it
     * unchanged.
     */
    private void parseUrlFromXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = xpp.getEventType();
            String nodeName = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    nodeName = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (nodeName != null) {
                        // nodeName is not reset, so if several url elements carry text, the last
                        // one wins.
                        if (nodeName.equals("url")) {
                            AppSettings.nextPlayUrl = xpp.getText();
                        }
                    }
                }

                eventType = xpp.next();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the top-level "id" value as a string, parses that string as a JSON array, and treats
     * the reply as a notice when element 2 equals "notice". For example, an id of
     * "[1,2,\"notice\"]" stops searching and stores the whole reply in searchText.
     */
    private void parseNoticeJson(String response) {
        try {
            // The literal text "null" is handled like an empty reply and skips parsing.
            if (!response.equals("") && !response.equals("null")) {
                JSONObject container = new JSONObject(response);
                Iterator<String> keyIt = container.keys();
                String nodeKey, containerValue = "";
                while (keyIt.hasNext()) {
                    nodeKey = keyIt.next();
                    if (nodeKey.equals("id")) {
                        containerValue = container.getString(nodeKey);
                    }
                }

                if (!containerValue.equals("")) {
                    JSONArray nodeValue = new JSONArray(containerValue);
                    String noticeValue;
                    if (nodeValue.length() > 2) {
                        noticeValue = nodeValue.get(2).toString();
                        if (noticeValue.equals("notice")) {
                            AppSettings.isSearching = false;

                            AppSettings.searchText = response;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // requestAirableUrl clears searchText before its request, so it is empty here unless a
            // notice was just stored; a failed parse or a non-notice reply therefore restarts
            // polling.
            if (AppSettings.searchText.equals("")) {
                startStatusPolling();
            }
        }
    }

    /**
     * The request runs on its own thread, off the status handler's looper, and only when
     * multiRoomIps is non-empty and loginState is "N".
     */
    public void startMultiPlayThread() {
        if (AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N")) {
            // The thread is started and not kept, so nothing waits for or cancels the request.
            Runnable r = BackgroundJobService::sendMultiPlayRequest;

            new Thread(r).start();
        }
    }

    /**
     * Resets the next-play fields, then for volumeCodes sources picks the next playlist file and
     * schedules a play_url lookup, and parses the play_background reply for start and next_play_*
     * values. It ends with requestAirableUrl when a start url was found, otherwise polling
     * restarts after 5 s; INVALID_CMD or any exception creates a StopRequestScheduler instead.
     */
    public void parsePlayStatus() {
        String urlResponse = AppSettings.serverResponse;
        String pendingUrl = null;
        try {
            int eventType;
            String nodeName;
            AppSettings.nextPlayUrl = "";
            AppSettings.nextPlayName = "";
            AppSettings.nextPlayId = "";
            AppSettings.pendingSongs = new JSONArray();
            // A non-empty cacheKey makes sessionToken the displayed name for this item.
            if (!AppSettings.cacheKey.equals("")) {
                AppSettings.yearFilter = AppSettings.sessionToken;
            }

            // Any reply containing INVALID_CMD is replaced by the marker "INVALID", which skips
            // all parsing and leads to a StopRequestScheduler at the end.
            if (urlResponse.contains("INVALID_CMD")) {
                urlResponse = "INVALID";
            } else {
                if (Arrays.asList(AppSettings.volumeCodes).contains(sourcePrefix)) {
                    int itemLen = AppSettings.playlistItems.length();
                    int startPos = 0;
                    JSONObject obj;
                    int minFiles;
                    // If albumArtPath is not found, startPos stays 0 and entry 1 is chosen.
                    for (int post = 0; post < itemLen; post++) {
                        obj = AppSettings.playlistItems.getJSONObject(post);
                        if (obj.getString("id").equals(AppSettings.albumArtPath)) {
                            startPos = post;

                            break;
                        }
                    }
                    // Pick the entry after the current one, wrapping around at the end
                    minFiles = startPos + 1;
                    // For example, with 5 entries and the current one at index 4, minFiles becomes
                    // 5, which exceeds 4 and wraps to 0. With an empty playlist it also becomes 0,
                    // and getJSONObject(0) then throws into the catch block.
                    if (minFiles > itemLen - 1) {
                        minFiles = 0;
                    }
                    // statusPoller compares minItems with 0 to decide whether to only mark linking
                    // in progress.
                    AppSettings.minItems = minFiles;
                    obj = AppSettings.playlistItems.getJSONObject(minFiles);
                    if (obj.getString("status").equals("file")) {
                        AppSettings.nextPlayId = obj.getString("id");
                        AppSettings.nextPlayName = obj.getString("name");
                    } else {
                        // The scan starts after minFiles and stops before the last entry. If none
                        // of those entries is a file, nextPlayId and nextPlayName stay empty.
                        for (int scan = minFiles + 1; scan < itemLen - 1; scan++) {
                            obj = AppSettings.playlistItems.getJSONObject(scan);
                            if (obj.getString("status").equals("file")) {
                                AppSettings.nextPlayId = obj.getString("id");
                                AppSettings.nextPlayName = obj.getString("name");

                                break;
                            }
                        }
                    }

                    // The play_url lookup runs on this thread's looper after 500 ms, retrying
                    // every 500 ms until the session is ready; parseUrlFromXml then fills
                    // nextPlayUrl about 1 s after the request.
                    requestHandler = new Handler();
                    requestHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                String reqUrl = "http://" + AppSettings.serverAddress + "/play_url?id=" + AppSettings.nextPlayId;
                                new HttpRequest(reqUrl, 30000);

                                requestHandler = new Handler();
                                requestHandler.postDelayed(new Runnable() {
                                    @Override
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

                // nextPlayUrl was cleared above and the play_url reply is parsed only later on
                // this looper, so at this point it is still empty and this block runs for every
                // source.
                if (!Arrays.asList(AppSettings.volumeCodes).contains(sourcePrefix) ||
                        AppSettings.nextPlayUrl.equals("")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(urlResponse));
                    eventType = xpp.getEventType();
                    nodeName = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            nodeName = xpp.getName();
                        } else if (eventType == XmlPullParser.TEXT) {
                            if (nodeName != null) {
                                switch (nodeName) {
                                    // A start value makes the method finish by calling
                                    // requestAirableUrl with it instead of restarting polling.
                                    case "start":
                                        pendingUrl = xpp.getText();

                                        break;

                                    case "next_play_name":
                                        String itemName = xpp.getText();
                                        if (itemName == null) {
                                            // Missing name text is shown as the app's "connecting"
                                            // string.
                                            itemName = getResources().getString(R.string.connecting);
                                        }
                                        AppSettings.nextPlayName = itemName;
                                        break;

                                    case "next_play_id":
                                        String itemId = xpp.getText();
                                        if (itemId != null) {
                                            AppSettings.nextPlayId = itemId;
                                        }
                                        break;

                                    case "next_play_url":
                                        String playUrl = xpp.getText();
                                        if (playUrl != null) {
                                            AppSettings.nextPlayUrl = playUrl;
                                        }
                                        break;
                                }
                            }
                        }

                        eventType = xpp.next();
                    }
                }

                // Sends the same multi_play command as sendMultiPlayRequest, but only when
                // alexaLinked is "N" and currentPlayUrl does not contain "airable", and it is
                // built here on the current thread.
                if (AppSettings.multiRoomIps.size() > 0 && AppSettings.alexaLinked.equals("N") &&
                        !AppSettings.currentPlayUrl.contains("airable")) {
                    String encodedName = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");

                    byte[] asciiBytes = encodedName.getBytes();

                    if (asciiBytes.length > 64) {
                        int truncateLength = 1;
                        while (asciiBytes.length > 64) {
                            asciiBytes = encodedName.getBytes();
                            encodedName = URLEncoder.encode(AppSettings.yearFilter.substring(
                                    0, AppSettings.yearFilter.length() - truncateLength), "UTF-8");

                            truncateLength++;
                        }
                    }

                    String reqUrl = "http://DDD/Playpointedurl?name=" + encodedName + "&url=" + AppSettings.currentPlayUrl;
                    new RemoteCommandSender("multi_play", reqUrl);
                }
            }
        } catch (Exception ignore) {
            // The return skips the block below, so polling is not restarted after a failure.
            new StopRequestScheduler();
            return;
        }

        if (!urlResponse.equals("INVALID")) {
            // artworkUrl "Y" is one of the conditions the poll loop checks before posting
            // statusPoller again.
            AppSettings.artworkUrl = "Y";

            if (pendingUrl != null) {
                requestAirableUrl(pendingUrl);
            } else {
                // The method reference runs startStatusPolling on this thread's looper after 5 s.
                new Handler().postDelayed(this::startStatusPolling, 5000);
            }
        } else {
            new StopRequestScheduler();
        }
    }

    /**
     * Returning true keeps the job running after this method returns, since the work continues on
     * handlers and threads.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        startStatusPolling();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Removes pending work from all three handlers and quits handlerThread; returning false
        // asks the system not to reschedule the job.
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }

        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }

        if (requestHandler != null) {
            requestHandler.removeCallbacksAndMessages(null);
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

        return false;
    }
}
