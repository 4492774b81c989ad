/*
 * Runs as a started service that polls a player device over HTTP and moves playback on to the next
 * item when the device reports that the current one has ended. onStartCommand with option "start"
 * calls startPolling, whose looper loop posts playStatusTask to a worker thread named PlayStu
 * every 2 seconds; that task copies the status XML into AppSettings and, when playback should
 * change, sends a message whose handler runs either reportMultiPlayAsync or startBackgroundPlay.
 * startBackgroundPlay requests the next item, and resolvePlayback parses the reply and picks the
 * following playlist entry. It then either returns to polling or goes through playAirableUrl and
 * handleJsonResponse first. State is shared through static AppSettings fields, and the ready and
 * isSearching flags decide when a new status request may be posted.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Service;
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

public class BackgroundPortService extends Service {

    /**
     * Created in each onStartCommand call; until then onBind returns null.
     */
    private LocalBinder binder;
    /**
     * Cleared while playStatusTask runs and set again in its finally block, so the poll loop does
     * not queue another status request behind one still in progress.
     */
    private boolean ready;
    /**
     * Drives the 2-second poll loop; startPolling clears its pending callbacks before creating a
     * new one.
     */
    private Handler pollHandler;
    /**
     * Prefix of albumArtPath before the first underscore, or "none"; set by playStatusTask and
     * read by resolvePlayback to decide whether the playlist walk applies.
     */
    private static String playerCategory = "";
    /**
     * albumArtPath saved when playStatusTask decides to advance; startBackgroundPlay restores it
     * when scanStep is 2.
     */
    private static String lastPlayId;
    /**
     * Handler on the PlayStu worker thread, created on the first qualifying poll; it runs
     * playStatusTask and handles the messages that task sends.
     */
    private Handler playStatusHandler;
    /**
     * Shared by the delayed chains in startBackgroundPlay, playAirableUrl and resolvePlayback;
     * each step replaces it, and retries post through this field, so they go to whichever handler
     * was assigned last.
     */
    private Handler delayHandler;
    /**
     * Last play_url text from a status reply; compared with currentPlayUrl on the newer firmware
     * path.
     */
    private static String playUrl;
    /**
     * Status requests since startPolling last reset it; the end-of-track test on playtime_left
     * needs more than 8.
     */
    private int waitCount;
    /**
     * Declares no methods, so a bound client receives only a plain IBinder handle.
     */
    private static class LocalBinder extends Binder {
    }

    /**
     * Runs on the thread started by reportMultiPlayAsync and sends the current name and URL as a
     * multi_play command; any failure, including encoding, is swallowed.
     */
    private static void reportMultiPlay() {
        try {
            // The name is URL-encoded first, so the 64-byte limit applies to the encoded text,
            // where one non-ASCII character can take several %XX triplets.
            String encodeName = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");
            byte[] utf8Bytes = encodeName.getBytes();
            // shorten the name until its encoded form fits into 64 bytes
            if (utf8Bytes.length > 64) {
                int rem = 1;
                // The byte count is taken from the previous candidate before the next shorter one
                // is encoded, so the loop stops one character past the first prefix that fits: if
                // the first 20 characters encode to 60 bytes, encodeName ends as the encoding of
                // the first 19.
                while (utf8Bytes.length > 64) {
                    utf8Bytes = encodeName.getBytes();
                    encodeName = URLEncoder.encode(AppSettings.yearFilter.substring(0, (AppSettings.yearFilter.length() - rem)), "UTF-8");
                    rem++;
                }
            }
            // currentPlayUrl is appended as it is, without encoding, after the encoded name.
            String qrUrl = "http://DDD/Playpointedurl?name=" + encodeName + "&url=" + AppSettings.currentPlayUrl;
            new RemoteCommandSender("multi_play", qrUrl);
        }
        catch (Exception ignored) {
        }
    }


    /**
     * Runs on the PlayStu thread when playStatusTask decides to advance: it waits for
     * isSessionReady, promotes the queued next item to current, sends play_background and, once
     * serverResponse is non-empty, hands over to resolvePlayback. An exception while setting this
     * up falls back to startPolling.
     */
    private void startBackgroundPlay() {
        try {
            if (AppSettings.cacheKey.equals("")) {
                new StopRequestScheduler();
            }
            AppSettings.thumbnailBitmap = null;
            // new Handler() binds to the calling thread's looper, here PlayStu, so the whole chain
            // below runs on that worker thread.
            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                public void run() {
                    // First checked one second after the call, then every 500 ms until the session
                    // is ready.
                    if (AppSettings.isSessionReady) {
                        AppSettings.isLinkingInProgress = false;
                        // With scanStep 2 the current item stays and only albumArtPath returns to
                        // the id saved as lastPlayId; otherwise the queued next id, name and URL
                        // become current.
                        if (AppSettings.scanStep != 2) {
                            AppSettings.albumArtPath = AppSettings.nextPlayId;
                            AppSettings.yearFilter = AppSettings.nextPlayName;
                            AppSettings.currentPlayUrl = AppSettings.nextPlayUrl;
                        }
                        else {
                            AppSettings.albumArtPath = lastPlayId;
                        }
                        // Emptying searchText lets handleJsonResponse tell later whether a notice
                        // arrived.
                        AppSettings.searchText = "";
                        String xmlUrl;
                        // The menu parameter is added only when currentAlbum is "Y" and there is
                        // no cacheKey.
                        if (AppSettings.currentAlbum.equals("Y") && AppSettings.cacheKey.equals("")) {
                            xmlUrl = "http://" + AppSettings.serverAddress + "/play_background?url=" + AppSettings.currentPlayUrl + "&menu=" + AppSettings.queueFilter;
                        }
                        else {
                            xmlUrl = "http://" + AppSettings.serverAddress + "/play_background?url=" + AppSettings.currentPlayUrl;
                        }
                        // The reply is not read from this object; the step below polls
                        // serverResponse instead.
                        new HttpRequest(xmlUrl, 40000);
                        delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            public void run() {
                                // First check 2 seconds after the request, then every second until
                                // the session is ready and serverResponse is non-empty.
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    resolvePlayback();
                                }
                                else {
                                    delayHandler.postDelayed(this, 1000L);
                                }
                            }

                        }, 2000L);
                    }
                    else {
                        delayHandler.postDelayed(this, 500L);
                    }
                }
            }, 1000L);
        } catch (Exception e) {
            startPolling();
        }
    }

    /**
     * Resets the search flags and waitCount, then restarts the poll loop on the calling thread's
     * looper: 100 ms after the call and every 2 seconds after that it posts playStatusTask, but
     * only while no task is running, searching is on and either artworkUrl is "Y" or
     * connectionRetries is 1.
     */
    private void startPolling() {
        // A fresh search starts unauthorized; playStatusTask or handleJsonResponse clear
        // isSearching later, which stops further posts.
        AppSettings.isAuthorized = false;
        AppSettings.isSearching = true;
        ready = true;
        waitCount = 0;
        // Removing pending callbacks keeps a repeated call from leaving the old loop scheduled as
        // well.
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Without a server address the loop keeps ticking but sends nothing.
                if(AppSettings.serverAddress != null) {
                    if (ready && AppSettings.isSearching && (AppSettings.artworkUrl.equals("Y") ||
                            (AppSettings.connectionRetries == 1))) {
                        // The worker thread is created once and reused; onDestroy quits its
                        // looper.
                        if (playStatusHandler == null) {
                            final HandlerThread handlerThread = new HandlerThread("PlayStu");
                            handlerThread.start();
                            // The callback repeats playStatusTask's firmware test: on firmware
                            // 20200717 or later with no cacheKey a message means a new play_url to
                            // report, otherwise it means advance to the next item.
                            playStatusHandler = new Handler(handlerThread.getLooper(), (Message msg) -> {
                                if (AppSettings.firmwareVersion >= 20200717 && AppSettings.cacheKey.equals("")) {
                                    reportMultiPlayAsync();
                                }
                                else {
                                    startBackgroundPlay();
                                }
                                return true;
                            });
                        }
                        // The same Runnable instance is posted each time, and the single worker
                        // thread runs the posts one after another.
                        playStatusHandler.post(playStatusTask);
                    }
                }

                // The loop re-posts itself on every tick, so only removeCallbacksAndMessages in
                // startPolling or shutdown stops it.
                pollHandler.postDelayed(this, 2000L);
            }
        }, 100L);
    }

    /**
     * Sends the start value from the play_background reply to AirableAction and passes the answer
     * to handleJsonResponse; both steps wait for isSessionReady, checking every 100 ms. An
     * exception while posting is ignored, so polling does not restart in that case.
     */
    private void playAirableUrl(final String airableUrl) {
        try {
            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String xmlUrl = "http://" + AppSettings.serverAddress + "/AirableAction?url=" + airableUrl;
                        // The reply is read one second later from serverResponse, not from this
                        // object.
                        new HttpRequest(xmlUrl, 40000);
                        delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    // Unlike startBackgroundPlay this does not wait for a
                                    // non-empty serverResponse; an empty one counts in
                                    // handleJsonResponse as no notice, and polling restarts.
                                    handleJsonResponse(AppSettings.serverResponse);
                                }
                                else {
                                    delayHandler.postDelayed(this, 100L);
                                }
                            }

                        }, 1000L);
                    }
                    else {
                        delayHandler.postDelayed(this, 100L);
                    }
                }
            }, 100L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the text that follows a <url> start tag into nextPlayUrl, so the last match wins.
     * A parse error leaves nextPlayUrl unchanged.
     */
    private void parseUrlFromXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // Reads the shared serverResponse, so it parses whatever reply is stored there when
            // this delayed step runs.
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = xpp.getEventType();
            String tagName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // tagName keeps the last start tag until the next one, so any text event
                    // before that next start tag counts as belonging to it.
                    tagName = xpp.getName();
                }
                 else if (eventType == XmlPullParser.TEXT) {
                     if (tagName != null && tagName.equals("url")) {
                         AppSettings.nextPlayUrl = xpp.getText();
                     }
                }
                eventType = xpp.next();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks for an id whose value parses as a JSON array with "notice" as its third element; if
     * found, searching stops and the whole reply is kept in searchText. In every other case,
     * including empty, "null" or unparsable data, the finally block restarts polling as long as
     * searchText is still empty.
     */
    private void handleJsonResponse(String data) {
        try {
            // Returning here still runs the finally block below.
            if (data.equals("") || data.equals("null")) {
                return;
            }
            JSONObject jsonObject = new JSONObject(data);
            String id = "";
            // A missing id key leaves id empty, which skips the array test.
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext() ){
                String currentDynamicKey = keys.next();
                if (!currentDynamicKey.equals("id")) {
                    continue;
                }
                id = jsonObject.getString("id");
            }

            if (!id.equals("")) {
                // Example: an id of ["x","y","notice"] has length 3 and element 2 equal to
                // "notice"; an id that is not an array throws and ends in the finally block.
                JSONArray jsa = new JSONArray(id);
                if (jsa.length() > 2) {
                    if (jsa.get(2).toString().equals("notice")) {
                        AppSettings.isSearching = false;
                        // A non-empty searchText also keeps the finally block from restarting
                        // polling.
                        AppSettings.searchText = data;
                        return;
                    }
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            // polling restarts unless a notice was received
            if (AppSettings.searchText.equals("")) {
                startPolling();
            }
        }
    }

    /**
     * Runs on the PlayStu thread: fetches the device status on port 3388, copies recognised fields
     * into AppSettings and playUrl, and in its finally block decides, whether or not the request
     * succeeded, if a message should go to playStatusHandler to report or advance playback.
     */
    private final Runnable playStatusTask = new Runnable() {
        @Override
        public void run() {
            XmlPullParser xpp;
            String tagName;
            // ready stays false until the finally block, so the poll loop posts no new task
            // meanwhile.
            waitCount++;
            ready = false;
            String xmlUrl;
            JSONObject jsonObj = new JSONObject();
            try {
                // artworkUrl becomes "Y" after a successful resolvePlayback, which switches
                // polling to the background_play_status endpoint.
                if (AppSettings.artworkUrl.equals("Y")) {
                    xmlUrl = "http://" + AppSettings.serverAddress + ":3388/background_play_status";
                }
                else {
                    xmlUrl = "http://" + AppSettings.serverAddress + ":3388/GetVinylRecord";
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(xmlUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                connection.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so the lines are joined with nothing between them.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                String response = builder.toString();
                // Every & is escaped, including one that already starts an entity, so "&amp;" in
                // the response is read back as the literal text "&amp;". Apostrophes become
                // character references as well. The trim drops leading whitespace, which would
                // otherwise come before any XML declaration.
                response = response.replace("&", "&#38;").replace("'", "&#39;").trim();
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(response));
                int eventType = xpp.getEventType();
                tagName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = xpp.getName();
                    }
                    else if (eventType == XmlPullParser.TEXT && tagName != null) {
                        switch (tagName) {
                            case "rt":
                            case "rec_sts":
                                String s = xpp.getText();
                                if (s != null) {
                                    // rt and rec_sts both feed recordStatus, and whichever comes
                                    // later wins. A non-numeric value throws and skips the rest of
                                    // the parse, but the finally block still runs.
                                    AppSettings.recordStatus = Integer.parseInt(s);
                                }
                                break;
                            case "play_url":
                                s = xpp.getText();
                                if (s != null) {
                                    playUrl = s;
                                }
                                break;
                            case "vol":
                                s = xpp.getText();
                                if (s != null) {
                                    int i = Integer.parseInt(s);
                                    // Values above 128 lose 128 before storing: 140 gives 12,
                                    // while 128 stays 128.
                                    if (i > 128) {
                                        i -= 128;
                                    }
                                    AppSettings.shuffleMode = i;
                                }
                                break;
                            case "mute":
                                s = xpp.getText();
                                if (s != null) {
                                    AppSettings.scanProgress = Integer.parseInt(s);
                                }
                                break;
                            case "sid":
                                s = xpp.getText();
                                if (s != null) {
                                    AppSettings.userName = s;
                                }
                                break;
                            case "SkipAvailable":
                                s = xpp.getText();
                                if (s != null) {
                                    // SkipAvailable and SkipUrl are gathered into one object that
                                    // is published only when available was present.
                                    jsonObj.put("available", s);
                                }
                                break;
                            case "SkipUrl":
                                s = xpp.getText();
                                if (s != null) {
                                    jsonObj.put("url", s);
                                }
                                break;
                            case "name":
                                s = xpp.getText();
                                if (s != null) {
                                    // The device name overwrites yearFilter only with a cacheKey,
                                    // shuffling, shareUrl "Y" or firmware 20200717 or later.
                                    if (!AppSettings.cacheKey.equals("") || AppSettings.isShuffled ||
                                            (AppSettings.shareUrl.equals("Y")) || (AppSettings.firmwareVersion >= 20200717)) {
                                        AppSettings.yearFilter = s;
                                    }
                                }
                                break;
                            case "playtime_left":
                                s = xpp.getText();
                                if (s != null) {
                                    // playtime_left goes into productIdText, which the finally
                                    // block compares with "00:00:00"; resolvePlayback resets it to
                                    // "--:--:--".
                                    AppSettings.productIdText = s;
                                }
                                break;
                        }
                    }
                    eventType = xpp.next();
                }
                if (jsonObj.has("available")) {
                    AppSettings.productInstanceJson = jsonObj;
                }
            } catch (Exception e1) {
                // a failed status request still evaluates the current state below
            } finally {
                final Message msg = new Message();
                // ready is set before any message goes out, so the next poll tick can post again
                // even after a failed request.
                ready = true;
                // In this branch a message is sent only when play_url is non-null and differs from
                // currentPlayUrl. Updating currentPlayUrl first keeps the same URL from triggering
                // twice.
                if (AppSettings.firmwareVersion >= 20200717 && AppSettings.cacheKey.equals("")) {
                    // On this firmware path isSessionReady is set on every status poll.
                    AppSettings.isSessionReady = true;
                    if (!AppSettings.currentPlayUrl.equals(playUrl) && (playUrl != null)) {
                        AppSettings.currentPlayUrl = playUrl;
                        // The handler callback sees the same firmware test and calls
                        // reportMultiPlayAsync.
                        playStatusHandler.sendMessage(msg);
                    }
                }
                else {
                    // Example: an albumArtPath of "abc_12" gives category "abc"; one without an
                    // underscore, or an empty one, gives "none".
                    playerCategory = "none";
                    if (!AppSettings.albumArtPath.equals("")) {
                        if (AppSettings.albumArtPath.contains("_")) {
                            playerCategory = AppSettings.albumArtPath.split("_")[0];
                        }
                    }
                    // The status moves on to the next item when sid is 7 or 14, or when
                    // playtime_left reads "00:00:00" with waitCount above 8 and a non-empty
                    // currentPlayUrl that does not contain "mediayou".
                    if (AppSettings.userName.equals("7") || (AppSettings.userName.equals("14")) ||
                            ((AppSettings.productIdText.equals("00:00:00") && (waitCount > 8) &&
                                    !AppSettings.currentPlayUrl.equals("") && !AppSettings.currentPlayUrl.contains("mediayou")))) {
                        // Advancing is only considered for categories listed in volumeCodes or
                        // when a cacheKey is set.
                        if (Arrays.asList(AppSettings.volumeCodes).contains(playerCategory) || !AppSettings.cacheKey.equals("")) {
                            // With nothing queued, the current name and URL are queued again, so
                            // the same item is played once more.
                            if ((AppSettings.nextPlayName.equals("")) && (AppSettings.nextPlayUrl.equals(""))) {
                                AppSettings.nextPlayName = AppSettings.yearFilter;
                                AppSettings.nextPlayUrl = AppSettings.currentPlayUrl;
                            }
                            if (!AppSettings.nextPlayUrl.equals("")) {
                                lastPlayId = AppSettings.albumArtPath;
                                AppSettings.isSessionReady = true;
                                // Clearing isSearching stops the poll loop from posting status
                                // tasks until startPolling runs again.
                                AppSettings.isSearching = false;
                                // For a volumeCodes category with minItems 0 and scanStep 0 only
                                // isLinkingInProgress is set and no message is sent; otherwise the
                                // message makes the handler call startBackgroundPlay.
                                if (Arrays.asList(AppSettings.volumeCodes).contains(playerCategory) && (AppSettings.minItems == 0 && AppSettings.scanStep == 0)) {
                                    AppSettings.isLinkingInProgress = true;
                                }
                                else {
                                    AppSettings.isAuthorized = true;
                                    playStatusHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Removes the pending work of both loops, leaves the foreground state and stops the service;
     * the PlayStu thread itself keeps running until onDestroy quits its looper.
     */
    private void shutdown() {
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (playStatusHandler != null) {
            playStatusHandler.removeCallbacksAndMessages(null);
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Runs only when multiRoomIps is non-empty and loginState is "N". It uses its own thread because
     * the report makes a network call.
     */
    public void reportMultiPlayAsync() {
        if (AppSettings.multiRoomIps.size() > 0 && AppSettings.loginState.equals("N")) {
            Runnable runnable = () -> reportMultiPlay();
            Thread reportThread = new Thread(runnable);
            reportThread.start();
        }
    }

    /**
     * Works on serverResponse as it stands after the play_background request: resets display and
     * queue state, picks the next playlist entry for volumeCodes categories and schedules a
     * play_url lookup, parses next-item and start values, reports to multi-room devices. The
     * finally block then stops playback, calls playAirableUrl with the start value, or restarts
     * polling after 500 ms.
     */
    public void resolvePlayback() {
        boolean failed = false;
        String streamId = null;
        // The reply is copied once, so later requests that replace serverResponse do not affect
        // this parse.
        String localPath = AppSettings.serverResponse;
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
        // The queued next item is cleared here, so only values found below, or the delayed lookup,
        // fill it again.
        AppSettings.nextPlayUrl = "";
        AppSettings.nextPlayName = "";
        AppSettings.nextPlayId = "";
        AppSettings.pendingSongs = new JSONArray();
        if (!AppSettings.cacheKey.equals("")) {
            // With a cacheKey the displayed name comes from sessionToken.
            AppSettings.yearFilter = AppSettings.sessionToken;
        }
        try {
            // Either marker turns localPath into "INVALID", which skips all parsing and makes the
            // finally block create a StopRequestScheduler.
            if (localPath.contains("INVALID_CMD") || (localPath.equals("Error"))) {
                localPath = "INVALID";
            } else {
                if ((AppSettings.playlistItems.length() > 0) && Arrays.asList(AppSettings.volumeCodes).contains(playerCategory)) {
                    int dataLen = AppSettings.playlistItems.length();
                    int foundIndex = 0;
                    // If albumArtPath is not found, foundIndex stays 0 and the entry after the
                    // first becomes next.
                    for (int i = 0; i < dataLen; i++) {
                        JSONObject obj = AppSettings.playlistItems.getJSONObject(i);
                        if (obj.getString("id").equals(AppSettings.albumArtPath)) {
                            foundIndex = i;
                            break;
                        }
                    }
                    int nextIndex = foundIndex + 1;
                    // Wraps past the end: with 5 entries and the current one at index 4, nextIndex
                    // 5 becomes 0. minItems keeps the chosen index for playStatusTask.
                    if (nextIndex > dataLen - 1) {
                        nextIndex = 0;
                    }
                    AppSettings.minItems = nextIndex;
                    JSONObject obj = AppSettings.playlistItems.getJSONObject(nextIndex);
                    if (obj.getString("status").equals("file")) {
                        AppSettings.nextPlayId = obj.getString("id");
                        AppSettings.nextPlayName = obj.getString("name");
                    } else {
                        // The forward search stops before the last entry and does not wrap. If no
                        // "file" entry turns up, nextPlayId and nextPlayName stay empty, as
                        // cleared above.
                        for (int i = nextIndex + 1; i < dataLen - 1; i++) {
                            obj = AppSettings.playlistItems.getJSONObject(i);
                            if (obj.getString("status").equals("file")) {
                                AppSettings.nextPlayId = obj.getString("id");
                                AppSettings.nextPlayName = obj.getString("name");
                                break;
                            }
                        }
                    }
                    // This request runs only after resolvePlayback returns, because it is posted
                    // to the looper of the current thread. The url it yields reaches
                    // nextPlayUrl later, through parseUrlFromXml, not within this call.
                    delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                String xmlUrl;
                                // nextPlayId is still empty here if no "file" entry was found.
                                xmlUrl = "http://" + AppSettings.serverAddress + "/play_url?id=" + AppSettings.nextPlayId;
                                new HttpRequest(xmlUrl, 30000);
                                delayHandler = new Handler();
                                delayHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (AppSettings.isSessionReady) {
                                            AppSettings.isAuthorized = false;
                                            // isAuthorized is cleared before the url from this
                                            // reply is copied into nextPlayUrl.
                                            parseUrlFromXml();
                                        }
                                        else {
                                            delayHandler.postDelayed(this, 500L);
                                        }
                                    }

                                }, 1000L);
                            }
                            else {
                                delayHandler.postDelayed(this, 500L);
                            }
                        }
                    }, 500L);
                }
                else {
                    // Outside the playlist walk no lookup is scheduled.
                    AppSettings.isAuthorized = false;
                }

                // nextPlayUrl was emptied at the top of this call, and the lookup posted above
                // only runs later, so that lookup cannot skip this parse.
                if (!Arrays.asList(AppSettings.volumeCodes).contains(playerCategory) || AppSettings.nextPlayUrl.equals("")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(localPath));
                    int eventType = xpp.getEventType();
                    String tagName = null;
                    String text;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            tagName = xpp.getName();
                        }
                        else if (eventType == XmlPullParser.TEXT) {
                            if (tagName != null) {
                                switch (tagName) {
                                    case "next_play_url":
                                        text = xpp.getText();
                                        if (text != null) {
                                            AppSettings.nextPlayUrl = text;
                                        }
                                        break;
                                    case "next_play_name":
                                        text = xpp.getText();
                                        if (text == null) {
                                            text = getResources().getString(R.string.connecting);
                                        }
                                        AppSettings.nextPlayName = text;
                                        break;
                                    case "next_play_id":
                                        text = xpp.getText();
                                        if (text != null) {
                                            AppSettings.nextPlayId = text;
                                        }
                                        break;
                                    case "start":
                                        // The start text becomes streamId, which leads the finally
                                        // block to playAirableUrl.
                                        streamId = xpp.getText();
                                        break;
                                }
                            }
                        }
                        eventType = xpp.next();
                    }
                }
                // This is the same report as reportMultiPlay, additionally requiring alexaLinked
                // "N" and an currentPlayUrl without "airable".
                if (AppSettings.multiRoomIps.size() > 0 && AppSettings.alexaLinked.equals("N") && !AppSettings.currentPlayUrl.contains("airable")) {
                    String encodeName = URLEncoder.encode(AppSettings.yearFilter, "UTF-8");
                    byte[] utf8Bytes = encodeName.getBytes();
                    if (utf8Bytes.length > 64) {
                        int rem = 1;
                        while (utf8Bytes.length > 64) {
                            utf8Bytes = encodeName.getBytes();
                            encodeName = URLEncoder.encode(AppSettings.yearFilter.substring(0, (AppSettings.yearFilter.length() - rem)), "UTF-8");
                            rem++;
                        }
                    }
                    String qrUrl = "http://DDD/Playpointedurl?name=" + encodeName + "&url=" + AppSettings.currentPlayUrl;
                    // Runs directly on the calling thread, unlike reportMultiPlay, which gets its
                    // own thread.
                    new RemoteCommandSender("multi_play", qrUrl);
                }
            }
        }
        catch (Exception e) {
            // Any parse or JSON error, such as a playlist entry without id or status, is handled
            // like an invalid reply.
            failed = true;
        }
        finally {
            AppSettings.isAuthorized = false;
            if (failed || localPath.equals("INVALID")) {
                new StopRequestScheduler();
            }
            else {
                // Setting artworkUrl to "Y" switches later polls to background_play_status and
                // lets the poll loop run whatever connectionRetries holds.
                AppSettings.artworkUrl = "Y";
                if (streamId != null) {
                    playAirableUrl(streamId);
                }
                else {
                    Handler mHandler = new Handler();
                    // This Handler is bound to the calling thread, so polling restarts on that
                    // thread's looper.
                    mHandler.postDelayed(this::startPolling, 500L);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // binder is created in onStartCommand, so a bind before any start command gets null.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Uses notification channel id "1" and notification id 1; the service goes foreground only
        // on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
        builder.setSmallIcon(R.drawable.ic_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        shutdown();
        if (playStatusHandler != null) {
            // quitSafely ends the PlayStu thread once messages already due are handled; shutdown
            // above removed the pending ones.
            playStatusHandler.getLooper().quitSafely();
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String s;
        try {
            // A new binder replaces the old one on every start command.
            binder = new LocalBinder();
            s = "";
            if (intent != null) {
                s  = intent.getStringExtra("option");
            }
            // A missing intent or option counts as "" and shuts the service down.
            if (s == null) {
                s = "";
            }
            if (s.equals("start")) {
                ready = true;
                startPolling();
            }
            else {
                shutdown();
            }
        } catch (Exception e) {
            shutdown();
        }

        // The base implementation returns START_STICKY for current targets; a restart by the
        // system then delivers a null intent, which the checks above turn into a shutdown.
        return super.onStartCommand(intent, flags, startId);
    }
}
