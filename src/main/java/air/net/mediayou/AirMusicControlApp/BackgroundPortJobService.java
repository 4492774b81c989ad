/*
 * Polls a playback device's XML status over HTTP from a background job and, when the status meets
 * a hand-off test, starts the next item and then resumes polling. onStartJob starts a 2000 ms tick
 * loop on the main thread, which posts fetchTask to a "PlayStu" HandlerThread. fetchTask copies
 * parsed fields into static AppSettings; its finally block may message that thread, whose handler
 * either reports to multi-room peers or calls startBackgroundPlay. startBackgroundPlay sends
 * play_background, then refreshPlayback picks the next item and leads to requestAirableAction,
 * restarted polling or a StopRequestScheduler. Each delayed step waits on
 * AppSettings.isSessionReady and reuses the mHandlerD field.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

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

public class BackgroundPortJobService extends JobService {

    /**
     * Prefix of albumArtPath before its first "_", or "none", worked out in fetchTask's hand-off
     * branch and read by refreshPlayback to decide whether the playlist look-ahead applies. For
     * example "abc_5" gives "abc", and "abc" gives "none"; it stays "" until that branch first
     * runs.
     */
    private static String sourceKey = "";
    /**
     * Last play_url text seen in a status response; it is static and kept across polls, so a
     * response without play_url leaves the previous value, and it stays null until the first one
     * arrives.
     */
    private static String playUrl;

    /**
     * albumArtPath as it was at the hand-off in fetchTask; startBackgroundPlay restores it when
     * scanStep is 2 instead of taking nextPlayId.
     */
    private static String savedSourceId;

    // Handler running on the "PlayStu" thread
    private Handler mHandler;
    // Handler for the delayed playback requests
    private Handler mHandlerD;
    // Handler for the status polling loop
    private Handler mHandlerC;

    /**
     * Fetches finished since startStatusPolling last reset it, counted in fetchTask's finally
     * block even when the fetch failed. The "00:00:00" hand-off needs more than 8, so the ninth
     * fetch at the earliest; with ticks at 100 ms and then every 2000 ms that is 16.1 s after
     * polling starts.
     */
    private int pollCount;
    /**
     * False while fetchTask is running; the tick posts a new fetch only when this is true, so
     * ticks that fall during a fetch are skipped. startStatusPolling sets it true so the first
     * tick can post.
     */
    private boolean statusReceived;

    /**
     * Sends a multi_play command carrying the current title and play URL, with the URL-encoded
     * title held to about 64 bytes. Any exception is swallowed, so nothing is sent when encoding
     * or sending fails.
     */
    private static void reportMultiPlay() {
        try {
            String nameEncoded = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");
            byte[] nameBytes = nameEncoded.getBytes();
            if (nameBytes.length > 64) {
                int trimCount = 1;
                // The loop tests the bytes of the previous pass's encoding, so it stops one trim
                // after the name first fits. Example with 70 plain letters: passes drop one
                // character at a time until nameBytes holds the 64-byte form, by which point
                // nameEncoded already holds 63 letters, and those 63 are sent.
                while (nameBytes.length > 64) {
                    nameBytes = nameEncoded.getBytes();
                    nameEncoded = URLEncoder.encode(AppSettings.yearFilter.substring(0, AppSettings.yearFilter.length() - trimCount), "UTF-8");
                    trimCount++;
                }
            }
            String mpUrl = "http://DDD/Playpointedurl?name=" + nameEncoded + "&url=" + AppSettings.currentPlayUrl;
            new RemoteCommandSender("multi_play", mpUrl);
        } catch (Exception e) {}
    }

    /**
     * Runs from the PlayStu handler, so each Handler() here binds to that thread's looper and
     * every delayed step runs there. It waits for isSessionReady, promotes the queued next item to
     * current, sends play_background, then waits for a non-empty serverResponse before calling
     * refreshPlayback. An exception while scheduling falls back to restarting status polling.
     */
    private void startBackgroundPlay() {
        try {

            if(AppSettings.cacheKey.equals("")) new StopRequestScheduler();
            AppSettings.thumbnailBitmap = null;
            mHandlerD = new Handler();
            mHandlerD.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(AppSettings.isSessionReady) {
                        AppSettings.isLinkingInProgress = false;
                        // With scanStep 2 the current title and URL stay and only albumArtPath
                        // returns to savedSourceId; otherwise nextPlayId, nextPlayName and
                        // nextPlayUrl become the current id, title and URL.
                        if(AppSettings.scanStep != 2) {
                            AppSettings.albumArtPath = AppSettings.nextPlayId;
                            AppSettings.yearFilter = AppSettings.nextPlayName;
                            AppSettings.currentPlayUrl = AppSettings.nextPlayUrl;
                        } else {
                            AppSettings.albumArtPath = savedSourceId;
                        }
                        // Cleared so that handleNotice, reached later through refreshPlayback,
                        // restarts polling unless a new notice fills it again.
                        AppSettings.searchText = "";
                        String baseUrl;
                        // The menu parameter with queueFilter is added only when currentAlbum is
                        // "Y" and cacheKey is empty.
                        if(AppSettings.currentAlbum.equals("Y") && AppSettings.cacheKey.equals("")) {
                            baseUrl = "http://" + AppSettings.serverAddress + "/play_background?url=" + AppSettings.currentPlayUrl + "&menu=" + AppSettings.queueFilter;
                        } else {
                            baseUrl = "http://" + AppSettings.serverAddress + "/play_background?url=" + AppSettings.currentPlayUrl;
                        }
                        new HttpRequest(baseUrl, 40000);
                        mHandlerD = new Handler();
                        mHandlerD.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Both the session flag and a non-empty serverResponse are needed
                                // before the answer is parsed; until then this check repeats every
                                // 1000 ms.
                                if(AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    refreshPlayback();
                                } else {
                                    mHandlerD.postDelayed(this, 1000);
                                }
                            }
                        },2000);
                    } else {
                        mHandlerD.postDelayed(this, 500);
                    }
                }
            },1000);
        } catch (Exception e) { startStatusPolling(); }
    }

    /**
     * Called from the PlayStu handler on the newer-firmware path. It reports only when multi-room
     * addresses exist and loginState is "N", and does the network work on a new thread so the
     * PlayStu thread keeps serving fetches.
     */
    public void triggerMultiPlayReport() {
        if(AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N")) {
            new Thread(() -> reportMultiPlay()).start();
        }
    }


    /**
     * One status fetch, run on the PlayStu thread: it reads the XML response, copies known tags
     * into AppSettings, then decides in finally whether to hand off. Because finally runs even
     * after a connection or parse failure, every attempt re-arms statusReceived and adds to
     * pollCount.
     */
    private final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {

            try {

                String apiUrl;

                statusReceived = false;

                // Both endpoints are on port 3388 and send authorizationHeader as the Authorization
                // header.
                if (AppSettings.artworkUrl.equals("Y")) apiUrl = "http://" + AppSettings.serverAddress + ":3388/background_play_status";
                else apiUrl = "http://" + AppSettings.serverAddress + ":3388/GetVinylRecord";

                // Collects SkipAvailable and SkipUrl from this response; it is published only
                // after the parse completes and only when "available" was seen.
                JSONObject userStateJson = new JSONObject();

                URL apiEndpoint = new URL(apiUrl);
                HttpURLConnection apiConnection = (HttpURLConnection) apiEndpoint.openConnection();
                apiConnection.setConnectTimeout(10000);
                apiConnection.setReadTimeout(10000);
                apiConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                apiConnection.connect();
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(apiConnection.getInputStream()));
                StringBuilder xmlResponseBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, since only the markup matters to the
                // parser.
                while ((line = responseReader.readLine()) != null) { xmlResponseBuilder.append(line); }
                String xmlResponse = xmlResponseBuilder.toString();
                // Bare ampersands in field values would stop the pull parser, so every "&" becomes
                // a numeric reference that the parser turns back into "&". An entity that was
                // already escaped, such as "&amp;", therefore comes out as the literal text
                // "&amp;". Apostrophes get the same treatment.
                xmlResponse = xmlResponse.replace("&", "&#38;");
                xmlResponse = xmlResponse.replace("'", "&#39;");
                xmlResponse = xmlResponse.trim();

                XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
                xmlFactory.setNamespaceAware(true);
                XmlPullParser xmlParser = xmlFactory.newPullParser();

                xmlParser.setInput(new StringReader(xmlResponse));
                int eventType = xmlParser.getEventType();

                String currentTag = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        currentTag = xmlParser.getName();
                    } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                        String segmentText;
                        switch (currentTag) {
                            // playtime_left feeds productIdText, which the hand-off test below
                            // compares with "00:00:00".
                            case "playtime_left":
                                segmentText = xmlParser.getText();
                                if(segmentText != null) {
                                    AppSettings.productIdText = segmentText;
                                }
                                break;
                            case "rt":
                            case "rec_sts":
                                segmentText = xmlParser.getText();
                                if(segmentText != null) {
                                    // "rt" and "rec_sts" both feed recordStatus, so the later one in
                                    // the response wins. A non-numeric value throws and ends the
                                    // parse: the finally block still runs, but productInstanceJson
                                    // is not updated.
                                    AppSettings.recordStatus = Integer.parseInt(segmentText);
                                }
                                break;
                            case "vol":
                                segmentText = xmlParser.getText();
                                if(segmentText != null) {
                                    int rawVal = Integer.parseInt(segmentText);
                                    // Values above 128 lose 128 before being stored, so 140
                                    // becomes 12 while 128 stays 128.
                                    if(rawVal > 128) rawVal -= 128;
                                    AppSettings.shuffleMode = rawVal;
                                }
                                break;
                            case "mute":
                                segmentText = xmlParser.getText();
                                if (segmentText != null) {
                                    AppSettings.scanProgress = Integer.parseInt(segmentText);
                                }
                                break;
                            case "name":
                                segmentText = xmlParser.getText();
                                if(segmentText != null) {
                                    // The title is taken from the status only when cacheKey is
                                    // non-empty, shuffling is on, shareUrl is "Y", or
                                    // firmwareVersion is at least 20200717.
                                    if(!AppSettings.cacheKey.equals("") || AppSettings.isShuffled || AppSettings.shareUrl.equals("Y") || AppSettings.firmwareVersion >= 20200717) {
                                        AppSettings.yearFilter = segmentText;
                                    }
                                }
                                break;
                            case "sid":
                                segmentText = xmlParser.getText();
                                if(segmentText != null) {
                                    // sid feeds userName, and the values "7" and "14" satisfy the
                                    // first half of the hand-off test below.
                                    AppSettings.userName = segmentText;
                                }
                                break;
                            case "SkipAvailable":
                                segmentText = xmlParser.getText();
                                if(segmentText != null) {
                                    userStateJson.put("available", segmentText);
                                }
                                break;
                            case "SkipUrl":
                                segmentText = xmlParser.getText();
                                if(segmentText != null) {
                                    userStateJson.put("url", segmentText);
                                }
                                break;
                            case "play_url":
                                segmentText = xmlParser.getText();
                                if(segmentText != null) {
                                    playUrl = segmentText;
                                }
                                break;
                        }
                    }
                    eventType = xmlParser.next();
                }

                if(userStateJson.has("available")) {
                    AppSettings.productInstanceJson = userStateJson;
                }

            } catch (Exception ignored) {
            } finally {

                // An empty message; handleMessage ignores its contents and uses it only as a
                // wake-up.
                Message params = new Message();
                statusReceived = true;
                pollCount++;

                // When firmwareVersion is at least 20200717 and cacheKey is empty, the session
                // counts as ready and only a change of play_url triggers anything. Otherwise the
                // hand-off test below applies.
                if (AppSettings.firmwareVersion >= 20200717 && AppSettings.cacheKey.equals("")) {
                    AppSettings.isSessionReady = true;
                    // A null playUrl makes equals false but is then rejected, so only a non-null
                    // URL different from the current one is adopted and reported.
                    if (!AppSettings.currentPlayUrl.equals(playUrl) && playUrl != null) {
                        AppSettings.currentPlayUrl = playUrl;
                        mHandler.sendMessage(params);
                    }
                } else {
                    sourceKey = "none";
                    if (!AppSettings.albumArtPath.equals("") && AppSettings.albumArtPath.contains("_")) {
                        sourceKey = AppSettings.albumArtPath.split("_")[0];
                    }
                    // Both halves must hold: userName is "7" or "14", or playtime reads "00:00:00"
                    // after more than 8 polls while a current URL without "streamvendor" exists;
                    // and sourceKey is in volumeCodes or cacheKey is non-empty.
                    if ((AppSettings.userName.equals("7") || AppSettings.userName.equals("14") || (AppSettings.productIdText.equals("00:00:00") && pollCount > 8 && !AppSettings.currentPlayUrl.equals("") && !AppSettings.currentPlayUrl.contains("streamvendor"))) && (Arrays.asList(AppSettings.volumeCodes).contains(sourceKey) || !AppSettings.cacheKey.equals(""))) {
                        // With nothing queued, the current title and URL are queued as next, so
                        // startBackgroundPlay replays the current item.
                        if (AppSettings.nextPlayName.equals("") && AppSettings.nextPlayUrl.equals("")) {
                            AppSettings.nextPlayName = AppSettings.yearFilter;
                            AppSettings.nextPlayUrl = AppSettings.currentPlayUrl;
                        }
                        if (!AppSettings.nextPlayUrl.equals("")) {
                            savedSourceId = AppSettings.albumArtPath;
                            AppSettings.isSessionReady = true;
                            // Clearing isSearching makes later ticks post no fetch until
                            // startStatusPolling sets it again.
                            AppSettings.isSearching = false;
                            // In this case only isLinkingInProgress is set and no message is sent,
                            // so startBackgroundPlay is not started from here.
                            if (Arrays.asList(AppSettings.volumeCodes).contains(sourceKey) && AppSettings.minItems == 0 && AppSettings.scanStep == 0) {
                                AppSettings.isLinkingInProgress = true;
                            } else {
                                AppSettings.isAuthorized = true;
                                mHandler.sendMessage(params);
                            }
                        }
                    }
                }

            }

        }
    };

    /**
     * Resets the polling state and replaces any earlier tick loop, whose callbacks are removed
     * first so two loops do not run on the same handler. The new mHandlerC binds to the calling
     * thread's looper: the main thread from onStartJob, the PlayStu thread when called from later
     * steps.
     */
    private void startStatusPolling() {
        AppSettings.isAuthorized = false;
        AppSettings.isSearching = true;
        statusReceived = true;
        pollCount = 0;
        if (mHandlerC != null) mHandlerC.removeCallbacksAndMessages(null);
        mHandlerC = new Handler();
        mHandlerC.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each passing tick posts one fetch on the PlayStu thread, which is built when
                // none is running. The tick reposts itself every 2000 ms either way.
                if (AppSettings.serverAddress != null && statusReceived && AppSettings.isSearching && (AppSettings.artworkUrl.equals("Y") || AppSettings.connectionRetries == 1)) {
                    // The thread is built again when none exists or its looper has ended, as after
                    // onStopJob quits it.
                    if (mHandler == null || !mHandler.getLooper().getThread().isAlive()) {
                        HandlerThread mHandlerThreadB = new HandlerThread("PlayStu");
                        mHandlerThreadB.start();
                        mHandler = new Handler(mHandlerThreadB.getLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // The same firmware and cacheKey test as in fetchTask's finally
                                // block, evaluated again when the message is handled.
                                if (AppSettings.firmwareVersion >= 20200717 && AppSettings.cacheKey.equals("")) {
                                    triggerMultiPlayReport();
                                } else {
                                    startBackgroundPlay();
                                }
                                return true;
                            }
                        });
                    }
                    mHandler.post(fetchTask);
                }
                // The tick reposts itself without condition, so the loop ends only when its
                // callbacks are removed in startStatusPolling or onStopJob.
                mHandlerC.postDelayed(this, 2000);
            }
        },100);
    }

    /**
     * Waits for isSessionReady, retrying every 100 ms, then sends the start URL taken from
     * refreshPlayback to AirableAction and passes serverResponse to handleNotice 1000 ms later,
     * again waiting for the session flag.
     */
    private void requestAirableAction(final String actionUrl) {
        try {
            mHandlerD = new Handler();
            mHandlerD.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(AppSettings.isSessionReady) {
                        String baseUrl = "http://" + AppSettings.serverAddress + "/AirableAction?url=" + actionUrl;
                        new HttpRequest(baseUrl, 40000);
                        mHandlerD = new Handler();
                        mHandlerD.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(AppSettings.isSessionReady) {
                                    handleNotice(AppSettings.serverResponse);
                                } else {
                                    mHandlerD.postDelayed(this, 100);
                                }
                            }
                        },1000);
                    } else {
                        mHandlerD.postDelayed(this, 100);
                    }
                }
             },100);
        } catch (Exception ignored) {}
    }

    /**
     * Reads the answer to the play_url request from serverResponse and stores the text of its url
     * element in nextPlayUrl. Without a url element nextPlayUrl keeps the value refreshPlayback
     * cleared, and a parse error keeps whatever was set before it.
     */
    private void parseNextUrl() {
        try {
            XmlPullParserFactory XMLfactory = XmlPullParserFactory.newInstance();
            XMLfactory.setNamespaceAware(true);
            XmlPullParser parser = XMLfactory.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = parser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if(eventType == XmlPullParser.TEXT) {
                    if(currentTag != null) {
                        if(currentTag.equals("url")) {
                            AppSettings.nextPlayUrl = parser.getText();
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {}
    }

    /**
     * Stops polling when the payload is a notice. For example, {"id":"[\"a\",\"b\",\"notice\"]"}
     * has an id whose text parses to an array with "notice" at index 2, so isSearching goes false
     * and searchText keeps the payload. An empty payload or "null" goes straight to the finally
     * block.
     */
    private void handleNotice(String payload) {
        try {
            if (!payload.equals("") && !payload.equals("null")) {
                JSONObject envelope = new JSONObject(payload);
                Iterator<String> payloadIter = envelope.keys();
                String payloadField = "";
                while (payloadIter.hasNext()) {
                    if (payloadIter.next().equals("id")) {
                        payloadField = envelope.getString("id");
                    }
                }
                if (!payloadField.equals("")) {
                    JSONArray itemList = new JSONArray(payloadField);
                    if (itemList.length() > 2 && itemList.get(2).toString().equals("notice")) {
                        AppSettings.isSearching = false;
                        AppSettings.searchText = payload;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Polling restarts unless searchText now holds a notice or was left non-empty by other
            // code.
            if (AppSettings.searchText.equals("")) {
                startStatusPolling();
            }
        }
    }

    /**
     * Handles the play_background answer: it resets the shown track details and queued next item,
     * works out the next item from the playlist or from the response's next_* tags, and may send a
     * multi-room report. The finally block then calls requestAirableAction when a start URL came
     * back, restarts polling 500 ms later when none did, or creates a StopRequestScheduler for an
     * invalid answer.
     */
    public void refreshPlayback() {
        String reponseXML = AppSettings.serverResponse;
        String tempStartUrl = null;
        try {
                AppSettings.productIdText = "--:--:--";
                AppSettings.clientIdText = "--:--:--";
                AppSettings.authCodeText = "- - -";
                AppSettings.redirectUri = "- - -";
                AppSettings.userRegion = "- - -";
                AppSettings.productIdText = "--:--:--";
                AppSettings.clientIdText = "--:--:--";
                AppSettings.lastDownloadUrl = null;
                AppSettings.lastAuthUrl = null;
                AppSettings.userEmail = "";
                AppSettings.pendingArtists = null;
                AppSettings.pendingAlbums = null;
                AppSettings.tokenCache = null;
                AppSettings.thumbnailBitmap = null;
                AppSettings.nextPlayUrl = "";
                AppSettings.nextPlayName = "";
                AppSettings.nextPlayId = "";
                AppSettings.pendingSongs = new JSONArray();
                if (!AppSettings.cacheKey.equals("")) {
                    AppSettings.yearFilter = AppSettings.sessionToken;
                }
                // An answer containing INVALID_CMD, or exactly "Error", is treated as invalid, and
                // the next-item logic is skipped.
                if (reponseXML.contains("INVALID_CMD") || reponseXML.equals("Error")) {
                    reponseXML = "INVALID";
                } else {
                    // The playlist look-ahead applies only when a playlist is loaded and sourceKey
                    // is one of the volumeCodes.
                    if (AppSettings.playlistItems.length() > 0 && Arrays.asList(AppSettings.volumeCodes).contains(sourceKey)) {
                        int plPos = 0;
                        int plLength = AppSettings.playlistItems.length();
                        // Finds the current entry and steps one past it, wrapping to the start.
                        // With 5 entries and the current one at index 4, plPos becomes 5, which is
                        // past 4, so it becomes 0; when no id matches, plPos stays 0 and becomes
                        // 1.
                        for (int i = 0; i < plLength; i++) {
                            if (AppSettings.playlistItems.getJSONObject(i).getString("id").equals(AppSettings.albumArtPath)) {
                                plPos = i;
                                break;
                            }
                        }
                        plPos++;
                        if (plPos > plLength - 1) plPos = 0;
                        // The chosen index is kept in minItems; 0, which comes from the current
                        // entry being the last one, is one of the conditions for the linking
                        // branch in fetchTask.
                        AppSettings.minItems = plPos;
                        JSONObject nextFolder = AppSettings.playlistItems.getJSONObject(plPos);
                        String nextStatus = nextFolder.getString("status");
                        // The look-ahead stops before the last entry. If no file turns up,
                        // nextPlayId and nextPlayName stay empty from the reset above.
                        if (!nextStatus.equals("file")) {
                            // Look ahead for the next playable file
                            for (int j = plPos + 1; j < plLength - 1; j++) {
                                nextFolder = AppSettings.playlistItems.getJSONObject(j);
                                nextStatus = nextFolder.getString("status");
                                if (nextStatus.equals("file")) {
                                    AppSettings.nextPlayId = nextFolder.getString("id");
                                    AppSettings.nextPlayName = nextFolder.getString("name");
                                    break;
                                }
                            }
                        } else {
                            AppSettings.nextPlayId = nextFolder.getString("id");
                            AppSettings.nextPlayName = nextFolder.getString("name");
                        }
                        // The play_url request waits for session readiness, retrying every 500 ms,
                        // and its answer is parsed into nextPlayUrl 1000 ms later.
                        mHandlerD = new Handler();
                        mHandlerD.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(AppSettings.isSessionReady) {
                                    String baseUrl = "http://" + AppSettings.serverAddress + "/play_url?id=" + AppSettings.nextPlayId;
                                    new HttpRequest(baseUrl, 30000);
                                    mHandlerD = new Handler();
                                    mHandlerD.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(AppSettings.isSessionReady) {
                                                AppSettings.isAuthorized = false;
                                                parseNextUrl();
                                            } else {
                                                mHandlerD.postDelayed(this, 500);
                                            }
                                        }
                                    },1000);
                                } else {
                                    mHandlerD.postDelayed(this, 500);
                                }
                            }
                        },500);
                    } else {
                        AppSettings.isAuthorized = false;
                    }
                    // The response's own next_* tags are parsed when the source is not in
                    // volumeCodes or no next URL is known.
                    if (!Arrays.asList(AppSettings.volumeCodes).contains(sourceKey) || AppSettings.nextPlayUrl.equals("")) {
                        XmlPullParserFactory XMLfactory = XmlPullParserFactory.newInstance();
                        XMLfactory.setNamespaceAware(true);
                        XmlPullParser parser = XMLfactory.newPullParser();
                        parser.setInput(new StringReader(reponseXML));
                        int eventType = parser.getEventType();
                        String nodeName = null;
                        String textContent;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                nodeName = parser.getName();
                            } else if (eventType == XmlPullParser.TEXT) {
                                if (nodeName != null) {
                                    switch (nodeName) {
                                        // A start tag's text is kept so that the finally block
                                        // goes to requestAirableAction instead of restarting
                                        // polling.
                                        case "start":
                                            tempStartUrl = parser.getText();
                                            break;
                                        case "next_play_id":
                                            textContent = parser.getText();
                                            if (textContent != null) {
                                                AppSettings.nextPlayId = textContent;
                                            }
                                            break;
                                        case "next_play_name":
                                            textContent = parser.getText();
                                            // A missing name is replaced by the localized
                                            // "connecting" string, so nextPlayName is never left
                                            // null by this case.
                                            if (textContent == null) {
                                                textContent = getResources().getString(R.string.connecting);
                                            }
                                            AppSettings.nextPlayName = textContent;
                                            break;
                                        case "next_play_url":
                                            textContent = parser.getText();
                                            if (textContent != null) {
                                                AppSettings.nextPlayUrl = textContent;
                                            }
                                            break;
                                    }
                                }
                            }
                            eventType = parser.next();
                        }
                    }
                    // The same trimmed multi_play report as reportMultiPlay, but sent on this
                    // thread and guarded by alexaLinked being "N" and the current URL not
                    // containing "airable" instead of loginState.
                    if (AppSettings.multiRoomIps.size() > 0 && AppSettings.alexaLinked.equals("N") && !AppSettings.currentPlayUrl.contains("airable")) {
                        String nameEncoded = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");
                        byte[] nameBytes = nameEncoded.getBytes();
                        if (nameBytes.length > 64) {
                            int trimCount = 1;
                            while (nameBytes.length > 64) {
                                nameBytes = nameEncoded.getBytes();
                                nameEncoded = URLEncoder.encode(AppSettings.yearFilter.substring(0, AppSettings.yearFilter.length() - trimCount), "UTF-8");
                                trimCount++;
                            }
                        }
                        String mpUrl = "http://DDD/Playpointedurl?name=" + nameEncoded + "&url=" + AppSettings.currentPlayUrl;
                        new RemoteCommandSender("multi_play", mpUrl);
                    }
                }
        } catch (Exception ignored) {
            // Any failure is handled like an invalid response
            reponseXML = "INVALID";
        } finally {
            AppSettings.isAuthorized = false;
            if (!reponseXML.equals("INVALID")) {
                // Setting artworkUrl to "Y" switches fetchTask to the background_play_status
                // endpoint and lets the tick post fetches whatever connectionRetries is.
                AppSettings.artworkUrl = "Y";
                if (tempStartUrl != null) {
                    requestAirableAction(tempStartUrl);
                } else {
                    new Handler().postDelayed(() -> startStatusPolling(), 500);
                }
            } else {
                // For an invalid answer, no polling restart comes from here.
                new StopRequestScheduler();
            }
        }
    }

    /**
     * Returning true tells the system the work goes on after this method returns. The callback
     * runs on the main thread, so the tick handler binds to the main looper.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        startStatusPolling();
        return true;
    }

    /**
     * Stops the tick loop and the PlayStu thread; returning false asks the system not to
     * reschedule the job.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (mHandlerC != null) mHandlerC.removeCallbacksAndMessages(null);
        if (mHandler != null) { mHandler.removeCallbacksAndMessages(null); mHandler.getLooper().quitSafely(); }
        return false;
    }
}
