/*
 * Resets the shared AppSettings state, sends the device init request and polls until a reply
 * arrives, then parses the XML reply into AppSettings fields and sets pinState to report the
 * outcome. The constructor clears the fields, builds initUrl, fires HttpRequest and schedules a
 * Handler runnable that checks isSessionReady and serverResponse, first after 1000 ms and then
 * every 500 ms. Once a non-empty response is present, the runnable calls parseInitResult. That
 * method walks the XML with a pull parser, derives feature flags from the firmware and play-state
 * elements, and stores the accumulated log in deviceId. An Error or Retry reply, or a parse
 * exception naming scan_wifi, triggers at most one re-request, guarded by reInitDone.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

/**
 * Each instance runs one init cycle and writes all its results into static AppSettings fields, not
 * into itself, so callers watch pinState to learn when and how the cycle ended.
 */
class InitLoader {
    /**
     * Built once in the constructor and reused unchanged for the retry request, both from the poll
     * and from the exception path.
     */
    private String initUrl;
    /**
     * Collects the URL, the raw reply and each parsed value; parseInitResult copies it into
     * AppSettings.deviceId in its finally block.
     */
    private StringBuilder log;
    /**
     * Created in the constructor on the calling thread's Looper, so the poll and parseInitResult
     * run on that same thread.
     */
    private Handler handler;
    private String initMarker = "##Init";
    /**
     * Set by whichever retry path fires first, so the poll and the exception handler together send
     * at most one extra request.
     */
    private Boolean reInitDone = false;
    /**
     * Kept so the exception path in parseInitResult can schedule the same poll again after its
     * retry.
     */
    private Runnable poll;

    InitLoader(String PIN) {
        AllApplication.getInstance().resetActivities();
        // AppSettings fields are static and outlive any one init, so the values below are put back
        // to their defaults before the new request. The checks after the parse loop compare
        // against these defaults, so a stale value would change their outcome.
        app2.AppSettings.queueName = "";
        app2.AppSettings.folderPath = "";
        app2.AppSettings.yearText = "";
        app2.AppSettings.genreName = "";
        app2.AppSettings.lyricsText = "";
        app2.AppSettings.deviceName = "";
        app2.AppSettings.playlistName = "";
        app2.AppSettings.coverUrl = "";
        app2.AppSettings.trackUri = "";
        app2.AppSettings.multiRoomIps = new ArrayList<String>();
        app2.AppSettings.isLoggedIn = false;
        app2.AppSettings.isConnected = false;
        app2.AppSettings.pinState = "I";
        // Zero means no version known yet. parseInitResult treats a non-zero value as success, and
        // on an exception it falls back to E only while the value is still zero.
        app2.AppSettings.firmwareVersion = 0;
        app2.AppSettings.userToken = "";
        app2.AppSettings.sessionId = "";
        app2.AppSettings.accountName = "";
        // These N values are the off state of the firmware feature flags. A ptver reply turns them
        // to Y by threshold, and M7_SUPPORT, M8_SUPPORT or RDA can turn some back to N.
        app2.AppSettings.lastError = "N";
        app2.AppSettings.wifiSsid = "N";
        app2.AppSettings.macAddress = "N";
        app2.AppSettings.ipAddress = "N";
        app2.AppSettings.hostName = "N";
        app2.AppSettings.playerState = "";
        app2.AppSettings.lastCommand = "N";
        app2.AppSettings.currentTitle = "";
        app2.AppSettings.currentArtist = "N";
        app2.AppSettings.currentAlbum = "N";
        app2.AppSettings.currentGenre = "N";
        app2.AppSettings.currentYear = "NONE";
        app2.AppSettings.pinHint = "";
        app2.AppSettings.errorMessage = null;
        app2.AppSettings.shuffleFlag = "N";
        app2.AppSettings.alexaAuthState = "N";
        app2.AppSettings.codeVerifier = "";
        app2.AppSettings.deviceSerialValue = "";
        app2.AppSettings.productIdValue = "";
        // Must start at 0, because any positive PIN_Result stops parseInitResult with pinState P
        // before the success checks run.
        app2.AppSettings.pinAttempts = 0;
        app2.AppSettings.retryCount = 0;
        app2.AppSettings.pendingCommand = "";
        app2.AppSettings.albumKey = "";
        app2.AppSettings.artistKey = "";
        app2.AppSettings.lastSyncTime = "";
        app2.AppSettings.lastSyncDate = "";
        app2.AppSettings.nextSyncToken = "";
        app2.AppSettings.cacheDirName = "";
        app2.AppSettings.backupName = "";
        app2.AppSettings.placeholderBitmap = null;
        app2.AppSettings.connectionRetries = 0;

        app2.AppSettings.recordOp = 1;
        app2.AppSettings.queueItems = new JSONArray();
        app2.AppSettings.historyItems = new JSONArray();
        app2.AppSettings.favoriteItems = new JSONArray();
        app2.AppSettings.recentItems = new JSONArray();
        app2.AppSettings.playlistItems = new JSONArray();
        app2.AppSettings.searchResults = new JSONArray();
        app2.AppSettings.alexaLinked = "N";
        app2.AppSettings.artworkUrl = "N";
        app2.AppSettings.shareUrl = "N";
        // The default pair follows the same halving rule used for MaxVol: 15 / 2 is 7 in integer
        // division.
        app2.AppSettings.volumeLevel = 15;
        app2.AppSettings.shuffleMode = 7;
        app2.AppSettings.trackUri = "";
        app2.AppSettings.coverUrl = "";
        app2.AppSettings.playlistName = "";
        app2.AppSettings.deviceName = "";
        app2.AppSettings.lyricsText = "";
        app2.AppSettings.genreName = "";
        app2.AppSettings.yearText = "";
        app2.AppSettings.folderPath = "";
        app2.AppSettings.queueName = "";
        app2.AppSettings.searchQuery = "";
        app2.AppSettings.sortOrder = "";
        app2.AppSettings.nextPlayUrl = "";
        app2.AppSettings.currentPlayUrl = "";
        // yearFilter, albumArtPath and lastSyncDate start as empty strings because parseInitResult
        // calls equals on them and treats an empty string as absent.
        app2.AppSettings.yearFilter = "";
        app2.AppSettings.albumArtPath = "";
        app2.AppSettings.backupName = "";
        app2.AppSettings.cacheDirName = "";
        app2.AppSettings.nextSyncToken = "";
        app2.AppSettings.lastSyncDate = "";
        // Both languageCode and localeTag are passed to LanguageSetter, but only languageCode goes
        // into the URL.
        new LanguageSetter(app2.AppSettings.languageCode);
        new LanguageSetter(app2.AppSettings.localeTag);
        if (app2.AppSettings.serverAddress != null) {
            if (!PIN.equals("")) {
                initUrl = "http://" + app2.AppSettings.serverAddress + "/init?language=" + app2.AppSettings.languageCode + "&PIN=" + PIN;
            } else {
                initUrl = "http://" + app2.AppSettings.serverAddress + "/init?language=" + app2.AppSettings.languageCode;
            }

            log = new StringBuilder();
            // The URL is the log's first entry, so the stored log shows which request produced the
            // reply that follows it.
            log.append(initUrl);

            // Nothing is read back from the request object; the poll below instead watches
            // AppSettings.isSessionReady and serverResponse.
            new HttpRequest(initUrl, 60000);
            if (handler != null) handler.removeCallbacksAndMessages(null);
            // The no-argument Handler binds to the current thread's Looper, so this constructor
            // needs a thread that has one, such as the main thread.
            handler = new Handler();
            // Poll for the init response; on the first error or retry, request init once more
            handler.postDelayed(poll = new Runnable() {
                @Override
                public void run() {
                    // Until isSessionReady is true, the runnable only reschedules itself.
                    if (app2.AppSettings.isSessionReady) {
                        // Once reInitDone is set, a later Error or Retry reply falls through to
                        // the next branch, and parseInitResult turns it into pinState E.
                        if (!reInitDone && (app2.AppSettings.serverResponse.equals("Error") || app2.AppSettings.serverResponse.equals("Retry"))) {
                            app2.AppSettings.pinState = "I";
                            reInitDone = true;
                            // The poll is not reset here: the same runnable falls through and
                            // reposts itself below, so it picks up the reply to this second
                            // request.
                            new HttpRequest(initUrl, 60000);
                        } else if (!app2.AppSettings.serverResponse.equals("")) {
                            // Returning without reposting ends the polling, and parseInitResult
                            // also clears the handler's queue.
                            parseInitResult();
                            return;
                        }
                    }
                    // An empty response or a session that is not ready keeps polling every 500 ms,
                    // with no cap on the number of checks.
                    handler.postDelayed(this, 500);
                }
            }, 1000);
        }
    }

    /**
     * The pull loop only records values and the checks after it combine them, so a later element
     * overrides an earlier one and the rules after the loop override values set inside it.
     */
    private void parseInitResult() {
        try {
            // Stops any pending poll so it cannot call this method a second time for the same
            // reply.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            String result = app2.AppSettings.serverResponse;
            log.append("\nInit Result : \n").append(result);
            // This case is reached only once the single retry is used up. The return still runs
            // the finally block that saves the log.
            if (result.equals("Error") || result.equals("Retry")) {
                app2.AppSettings.pinState = "E";
                return;
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            log.append("\nSet factory : \n").append(factory.toString());
            // With namespace awareness, getName returns the local name, so prefixed element names
            // still match the case labels.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            log.append("\nSet xpp : \n").append(xpp.toString());
            xpp.setInput(new StringReader(result));

            // These are applied only after the loop: maxVol so it wins over the 31/15 pair that
            // ptver may set, m7Support so it wins over the ptver flags, and version so it counts
            // only when ptver gave no number.
            String m7Support = null, version = null, maxVol = null;
            // Starts at 0, so the Spotify Connect rule after the loop stays off unless SP_Play
            // says 1.
            String spPlay = "0";
            // tag is never cleared. Any non-whitespace text after an element's end tag, up to the
            // next start tag, is handled as text of that element.
            String tag = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null && !xpp.isWhitespace()) {
                    // Only non-whitespace text events reach this switch, so indentation between
                    // elements is ignored, and an element whose name has no case is skipped.
                    switch (tag) {
                        case "wifi_set_url": //scan_wifi
                            String TAG = xpp.getText();
                            if ((TAG != null) && (app2.AppSettings.serverAddress != null) && (TAG.trim().indexOf(app2.AppSettings.serverAddress) > 0)) {
                                app2.AppSettings.isLoggedIn = true;
                            }
                            log.append("\n\nscan_wifi=").append(TAG);
                            break;
                        case "hotkey_fav":
                            String TAG3 = xpp.getText();
                            if (TAG3 != null) {
                                app2.AppSettings.userToken = TAG3;
                            }
                            log.append("\n\nhot_key=").append(TAG3);
                            break;
                        case "push_talk":
                            String TAG4 = xpp.getText();
                            if (TAG4 != null) {
                                app2.AppSettings.accountName = TAG4;
                            }
                            log.append("\n\npush_talk=").append(TAG4);
                            break;
                        case "leave_msg":
                            String TAG5 = xpp.getText();
                            if (TAG5 != null) {
                                app2.AppSettings.sessionId = TAG5;
                            }
                            log.append("\n\nleave_msg=").append(TAG5);
                            break;
                        case "M7_SUPPORT":
                            m7Support = xpp.getText();
                            log.append("\n\nM7_SUPPORT=").append(m7Support);
                            break;
                        case "M8_SUPPORT":
                            String TAG7 = xpp.getText();
                            if (TAG7.equals("1")) {
                                app2.AppSettings.isConnected = true;
                            }
                            log.append("\n\nm8_SUPPORT=").append(TAG7);
                            break;
                        case "SMS_SUPPORT":
                            String TAG8 = xpp.getText();
                            if ((TAG8 != null) && (TAG8.equals("1"))) {
                                app2.AppSettings.playerState = "Y";
                            }
                            log.append("\n\nSMS_SUPPORT=").append(TAG8);
                            break;
                        case "MKEY_SUPPORT":
                            String TAG9 = xpp.getText();
                            if (TAG9 != null) {
                                app2.AppSettings.currentTitle = TAG9;
                            }
                            log.append("\n\nMKEY_SUPPORT=").append(TAG9);
                            break;
                        case "SWUpdate":
                            String TAG10 = xpp.getText();
                            if (TAG10 != null) {
                                app2.AppSettings.currentYear = TAG10;
                            }
                            log.append("\n\nSWUpdate=").append(TAG10);
                            break;
                        case "UART_CD":
                            String TAG11 = xpp.getText();
                            if ((TAG11 != null) && (TAG11.equals("1"))) {
                                app2.AppSettings.currentGenre = "Y";
                            }
                            log.append("\n\nUART_CD=").append(TAG11);
                            break;
                        case "PlayMode":
                            String TAG12 = xpp.getText();
                            if (TAG12 != null) {
                                // Non-numeric text makes Integer.parseInt throw. The catch block
                                // then sets pinState to E only while firmwareVersion is still 0;
                                // the other parseInt cases below behave the same way.
                                app2.AppSettings.scanStep = Integer.parseInt(TAG12);
                            }
                            log.append("\n\nPlayMode=").append(TAG12);
                            break;
                        case "cur_play_menu_id"://CurrPlayID
                            String TAG13 = xpp.getText();
                            if (TAG13 != null) {
                                // cur_play_id writes the same albumArtPath, so whichever of the
                                // two elements comes later in the reply is the one tested after
                                // the loop.
                                app2.AppSettings.albumArtPath = TAG13;
                            }
                            log.append("\n\nCurrPlayID=").append(TAG13);
                            break;
                        case "cur_play_name"://CurrPlayName
                            String TAG14 = xpp.getText();
                            if (TAG14 != null) {
                                // yearFilter can later be replaced by cloud_music, or after the
                                // loop by Spotify Connect; the station and podcast checks only
                                // need it to be non-empty.
                                app2.AppSettings.yearFilter = TAG14;
                            }
                            log.append("\n\nCurrPlayName=").append(TAG14);
                            break;

                        case "ALEXA":
                            String TAG15 = xpp.getText();
                            if ((TAG15 != null) && TAG15.equals("1"))
                                app2.AppSettings.shuffleFlag = "Y";
                            log.append("\n\nALEXA=").append(TAG15);
                            break;
                        case "MaxVol":
                            maxVol = xpp.getText();
                            log.append("\n\nMaxVol=").append(maxVol);
                            break;
                        case "SP_Play":
                            if (xpp.getText() != null) {
                                spPlay = xpp.getText();
                                log.append("\n\nSP_Play=").append(spPlay);
                            }
                            break;
                        case "cloud_music":
                            if (xpp.getText() != null) {
                                app2.AppSettings.cacheKey = xpp.getText();
                                app2.AppSettings.artworkUrl = "Y";
                                // Setting yearFilter here makes it non-empty even without
                                // cur_play_name, which is enough for the radio and podcast checks
                                // after the loop when their ids are present.
                                app2.AppSettings.yearFilter = "Cloud Music";
                                log.append("\n\nCloudMusic=").append(app2.AppSettings.cacheKey);
                            }
                            break;
                        case "IsProgramPlay":
                            if (xpp.getText() != null) {
                                String TAG19 = xpp.getText();
                                // Only the value 1 changes isSearchPending; any other value leaves
                                // it as it was, since the constructor does not reset it.
                                if (TAG19.equals("1")) {
                                    app2.AppSettings.isSearchPending = true;
                                }
                                log.append("\n\nCloudMusic program=").append(TAG19).append(" | ").append(app2.AppSettings.isSearchPending);
                            }
                            break;
                        // next_play_name writes the same field, and the later element wins.
                        // next_url and next_play_url share nextPlayUrl the same way.
                        case "next_name":
                            if (xpp.getText() != null) {
                                app2.AppSettings.nextPlayName = xpp.getText();
                                log.append("\n\nCloudMusic next_name=").append(app2.AppSettings.nextPlayName);
                            }
                            break;
                        case "next_url":
                            if (xpp.getText() != null) {
                                app2.AppSettings.nextPlayUrl = xpp.getText();
                                log.append("\n\nCloudMusic next_url=").append(app2.AppSettings.nextPlayUrl);
                            }
                            break;

                        case "PIN_Result":
                            if (xpp.getText() != null) {
                                // Any value above 0 makes the code right after the loop stop with
                                // pinState P.
                                app2.AppSettings.pinAttempts = Integer.parseInt(xpp.getText());
                                log.append("\n\nPIN_Result=").append(app2.AppSettings.pinAttempts);
                            }
                            break;
                        case "CommREC":
                            if (xpp.getText() != null) {
                                app2.AppSettings.connectionRetries = Integer.parseInt(xpp.getText());
                                log.append("\n\nCommREC=").append(app2.AppSettings.connectionRetries);
                            }
                            break;
                        case "ptver": //pt_ver
                            String TAG2 = xpp.getText();
                            // Only all-digit text is parsed, so a malformed ptver cannot throw
                            // here; it simply leaves every flag at its default.
                            if ((TAG2 != null) && (TAG2.trim().matches("^[0-9]+$"))) {
                                app2.AppSettings.firmwareVersion = Integer.parseInt(TAG2.trim());
                                // The thresholds are cumulative: a higher value turns on every
                                // flag of the lower ones. For example, 20160301 sets lastError,
                                // wifiSsid and ipAddress to "Y" and also the 31/15 volume pair.
                                // Text that fails the pattern leaves firmwareVersion at 0.
                                if (app2.AppSettings.firmwareVersion >= 20140728)
                                    app2.AppSettings.lastError = "Y";
                                if (app2.AppSettings.firmwareVersion >= 20160119)
                                    app2.AppSettings.wifiSsid = "Y";
                                if (app2.AppSettings.firmwareVersion >= 20160218)
                                    app2.AppSettings.ipAddress = "Y";
                                if (app2.AppSettings.firmwareVersion >= 20160422)
                                    app2.AppSettings.macAddress = app2.AppSettings.hostName = "Y";
                                if (app2.AppSettings.firmwareVersion >= 20160523)
                                    app2.AppSettings.lastCommand = "Y";
                                // Older firmware gets the 31/15 volume pair; a MaxVol element
                                // still overrides it after the loop.
                                if (app2.AppSettings.firmwareVersion < 20160523) {
                                    app2.AppSettings.volumeLevel = 31;
                                    app2.AppSettings.shuffleMode = 15;
                                }
                                if (app2.AppSettings.firmwareVersion >= 20170419)
                                    app2.AppSettings.currentArtist = "Y";
                                if (app2.AppSettings.firmwareVersion >= 20170508)
                                    app2.AppSettings.currentAlbum = "Y";
                            }
                            log.append("\n\npt_ver=").append(TAG2);
                            break;
                        case "version":
                            // Used only after the loop, as a fallback version when ptver gave no
                            // number.
                            version = xpp.getText();
                            log.append("\n\nversion=").append(version);
                            break;
                        case "MAC":
                            if (xpp.getText() != null) {
                                app2.AppSettings.playlistName = xpp.getText();
                                log.append("\n\nMAC=").append(app2.AppSettings.playlistName);
                            }
                            break;
                        case "BRAND": //brand
                            if (xpp.getText() != null) {
                                app2.AppSettings.pinHint = xpp.getText();
                                log.append("\n\nBRAND=").append(app2.AppSettings.pinHint);
                            }
                            break;
                        case "AirableUrl":
                            if (xpp.getText() != null) {
                                app2.AppSettings.albumKey = xpp.getText();
                                log.append("\n\nAirableUrl=").append(app2.AppSettings.albumKey);
                            }
                            break;
                        case "AirableSecret":
                            if (xpp.getText() != null) {
                                app2.AppSettings.artistKey = xpp.getText();
                                // the secret itself is kept out of the log
                                log.append("\n\nAirableSecret=").append("***");
                            }
                            break;
                        case "lang":
                            if (xpp.getText() != null) {
                                app2.AppSettings.defaultLanguage = xpp.getText();
                                log.append("\n\nlang=").append(app2.AppSettings.defaultLanguage);
                            }
                            break;
                        case "EQ":
                            if (xpp.getText() != null) {
                                app2.AppSettings.pageNumber = Integer.parseInt(xpp.getText());
                                log.append("\n\nEQ=").append(app2.AppSettings.pageNumber);
                            }
                            break;
                        case "M6B":
                            if (xpp.getText() != null) {
                                app2.AppSettings.totalPages = Integer.parseInt(xpp.getText());
                                log.append("\n\nM6B=").append(app2.AppSettings.totalPages);
                            }
                            break;
                        case "cur_podcast_id":
                            if (xpp.getText() != null) {
                                app2.AppSettings.lastSyncDate = xpp.getText();
                                log.append("\n\npodcast_id=").append(app2.AppSettings.lastSyncDate);
                            }
                            break;
                        case "cur_podcast_date":
                            if (xpp.getText() != null) {
                                app2.AppSettings.cacheDirName = xpp.getText();
                                log.append("\n\ncur_podcast_date=").append(app2.AppSettings.cacheDirName);
                            }
                            break;
                        case "cur_episode_date":
                            if (xpp.getText() != null) {
                                app2.AppSettings.backupName = xpp.getText();
                                log.append("\n\ncur_episode_date=").append(app2.AppSettings.backupName);
                            }
                            break;
                        case "cur_play_id":
                            if (xpp.getText() != null) {
                                app2.AppSettings.albumArtPath = xpp.getText();
                                if (app2.AppSettings.albumArtPath != null)
                                    app2.AppSettings.queueFilter = app2.AppSettings.albumArtPath.split("_")[0];
                                app2.AppSettings.artworkUrl = "Y";
                                log.append("\n\ncur_play_id=").append(app2.AppSettings.albumArtPath);
                            }
                            break;

                        case "cur_play_rda_id":
                            if (xpp.getText() != null) {
                                app2.AppSettings.genreFilter = xpp.getText();
                                log.append("\n\ncur_play_rda_id=").append(app2.AppSettings.genreFilter);
                            }
                            break;
                        case "next_play_url":
                            if (xpp.getText() != null) {
                                app2.AppSettings.nextPlayUrl = xpp.getText();
                                log.append("\n\nnext_play_url=").append(app2.AppSettings.nextPlayUrl);
                            }
                            break;
                        case "next_play_name":
                            if (xpp.getText() != null) {
                                app2.AppSettings.nextPlayName = xpp.getText();
                                log.append("\n\nnext_play_name=").append(app2.AppSettings.nextPlayName);
                            }
                            break;
                        case "next_play_id":
                            if (xpp.getText() != null) {
                                app2.AppSettings.nextPlayId = xpp.getText();
                                log.append("\n\nnext_play_id=").append(app2.AppSettings.nextPlayId);
                            }
                            break;
                        case "RDA":
                            if (xpp.getText() != null) {
                                app2.AppSettings.retryCount = Integer.parseInt(xpp.getText());
                                log.append("\n\nRDA=").append(app2.AppSettings.retryCount);
                            }
                            break;
                    }
                }
                // next() is reached for every event, so the loop ends only at END_DOCUMENT or when
                // the parser throws.
                eventType = xpp.next();
            }

            // This return skips every rule below, including the success state Y.
            if (app2.AppSettings.pinAttempts > 0) {
                app2.AppSettings.pinState = "P";
                return;
            }
            // Runs after the loop, so it turns ipAddress and wifiSsid back to N even when ptver
            // set them to Y.
            if ((m7Support != null) && (m7Support.equals("1"))) {
                app2.AppSettings.ipAddress = app2.AppSettings.wifiSsid = "N";
            }
            // isConnected comes from M8_SUPPORT 1 and retryCount comes from RDA.
            if ((app2.AppSettings.isConnected) || (app2.AppSettings.retryCount == 1)) {
                app2.AppSettings.wifiSsid = "N";
                app2.AppSettings.sessionId = "";
            }
            if (maxVol != null) {
                // Example: MaxVol 20 gives volumeLevel 20 and shuffleMode 10; odd values round
                // down, so 31 gives 15.
                app2.AppSettings.volumeLevel = Integer.parseInt(maxVol);
                app2.AppSettings.shuffleMode = app2.AppSettings.volumeLevel / 2;
            }
            if (!app2.AppSettings.albumArtPath.equals("") && !app2.AppSettings.yearFilter.equals("")) {
                // The id must equal one of these strings exactly, with no trimming or numeric
                // comparison, so 051 does not match 51.
                if (Arrays.asList("51", "52", "59", "71", "75", "77", "87", "100", "153", "154", "168", "169", "170").contains(app2.AppSettings.albumArtPath)) {
                    app2.AppSettings.artworkUrl = "Y";
                    app2.AppSettings.currentPlayUrl = "player.example/embedded/playURL";
                }
            }
            // This runs after the id-list check, so that check still saw the name from the reply,
            // while the radio and podcast checks below see Spotify Connect.
            if (spPlay.equals("1")) {
                app2.AppSettings.shareUrl = "Y";
                app2.AppSettings.yearFilter = "Spotify Connect"; //CurrPlayName
            }
            // genreFilter comes from cur_play_rda_id. The constructor does not reset it, so a
            // value left by an earlier init also passes this test.
            if (!app2.AppSettings.genreFilter.equals("") && !app2.AppSettings.yearFilter.equals("")) { //radio
                JSONObject radio = new JSONObject();
                radio.put("rad_id", app2.AppSettings.genreFilter);
                radio.put("rad_name", app2.AppSettings.yearFilter);
                radio.put("play_type", "D");
                // The station description is stored as JSON text in pinLabel, with play_type fixed
                // at D.
                app2.AppSettings.pinLabel = radio.toString();
                app2.AppSettings.artworkUrl = "Y";
            }
            if (!app2.AppSettings.lastSyncDate.equals("") && !app2.AppSettings.yearFilter.equals("")) { //Podcast
                app2.AppSettings.artworkUrl = "Y";
            }
            // 20140608 is below every ptver threshold, so none of those flags turn on. The 31/15
            // volume rule is not applied either, because it sits inside the ptver case.
            if (version != null && app2.AppSettings.firmwareVersion == 0)
                app2.AppSettings.firmwareVersion = 20140608;
            // A non-zero firmwareVersion is what marks success. With neither version nor a numeric
            // ptver, pinState keeps its earlier value.
            if (app2.AppSettings.firmwareVersion != 0) {
                app2.AppSettings.pinState = "Y";
                if (app2.AppSettings.shuffleFlag.equals("Y")) {
                    // ALEXA 1 sets shuffleFlag to Y, and the Alexa login request starts only after
                    // a successful init.
                    new AlexaLoginRequester();
                }
            }
        } catch (Exception e) {
            log.append("\n\nInit Error : ").append(e.toString());
            // The exception text is searched for scan_wifi. The first such failure sends the
            // request again and restarts the poll that was cleared at the top of this method.
            if (e.toString().contains("scan_wifi") && !reInitDone) {
                app2.AppSettings.pinState = "I";
                reInitDone = true;
                log.append("\nRe-Init");
                new HttpRequest(initUrl, 60000);
                handler.postDelayed(poll, 1000);
            } else if (app2.AppSettings.firmwareVersion == 0) {
                app2.AppSettings.pinState = "E";
            }
        } finally {
            // Runs on every exit, including the early returns for Error, Retry and a PIN result,
            // so deviceId holds this attempt's log after each return.
            app2.AppSettings.deviceId = log.toString();
        }
    }
}
