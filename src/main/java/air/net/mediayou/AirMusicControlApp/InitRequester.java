/*
 * Sends /init to the server once the session is free, parses the XML reply into shared AppSettings
 * fields, and keeps the session marked busy while it runs. The constructor clears the current-play
 * fields, then polls isSessionReady every second through a Handler and starts InitAgainThread when
 * the flag is true. That thread clears the flag and builds the URL and a running text log in
 * AppSettings.deviceId. It then reads and parses the reply, and derives pinState, artworkUrl,
 * currentPlayUrl and shareUrl from what it found. A reply without version text, or an error
 * mentioning scan_wifi, starts one more thread, limited by the shared retried flag.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

class InitRequester {
    private String initAgainMarker = "##InitAgain";
    /**
     * Shared by every InitAgainThread of this instance, and set before each retry starts, so at
     * most one retry is started per InitRequester.
     */
    private Boolean retried = Boolean.FALSE;

    InitRequester() {
        // Without a server address, nothing is reset or scheduled.
        if (AppSettings.serverAddress == null) {
            return;
        }
        // These defaults stand unless the reply supplies cur_play_menu_id, cur_play_name or
        // cloud_music.
        AppSettings.artworkUrl = "N";
        AppSettings.yearFilter = "";
        AppSettings.albumArtPath = "";
        final Handler handler = new Handler();
        // wait until no other request is running before sending /init
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    new InitAgainThread().start();
                } else {
                    handler.postDelayed(this, 1000L);
                }
            }
        }, 100L);
    }

    private class InitAgainThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Cleared first so that other tasks polling isSessionReady hold back until the
                // finally block sets it again.
                AppSettings.isSessionReady = false;
                // deviceId holds the request URL here and then gathers the response and progress
                // notes as a text log.
                AppSettings.deviceId = "http://" + AppSettings.serverAddress + "/init?language=" + AppSettings.languageCode;
                HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.deviceId).openConnection();
                connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                // The 60 s limit applies to connecting and to each read.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                // An HTTP error status or a timeout makes getInputStream throw, which lands in the
                // catch below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    responseBuilder.append(line);
                }
                // escape characters the XML parser would reject
                String response = responseBuilder.toString()
                        .replace("&", "&#38;")
                        .replace("'", "&#39;");
                AppSettings.deviceId = AppSettings.deviceId + "\nInitAgain Result : \n" + response;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                AppSettings.deviceId = AppSettings.deviceId + "\nSet factory : \n" + factory.toString();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                AppSettings.deviceId = AppSettings.deviceId + "\nSet xpp : \n" + parser.toString();
                parser.setInput(new StringReader(response));
                int eventType = parser.getEventType();
                String lastTag = null;
                String versionValue = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Text is matched against the most recent start tag, and lastTag is cleared at
                    // each end tag, so text that follows a closing tag is not assigned to any
                    // field.
                    if (eventType == XmlPullParser.START_TAG) {
                        lastTag = parser.getName();
                    } else if (eventType == XmlPullParser.TEXT && lastTag != null) {
                        switch (lastTag) {
                            case "version":
                                versionValue = parser.getText();
                                break;
                            case "SWUpdate":
                                String updateValue = parser.getText();
                                if (updateValue != null) {
                                    AppSettings.currentYear = updateValue;
                                }
                                break;
                            case "cur_play_menu_id":
                                String menuId = parser.getText();
                                if (menuId != null) {
                                    AppSettings.albumArtPath = menuId;
                                }
                                break;
                            case "cur_play_name":
                                String playName = parser.getText();
                                if (playName != null) {
                                    AppSettings.yearFilter = playName;
                                }
                                break;
                            case "cloud_music": // a cloud track plays: the player bar opens it, as after InitLoader
                                AppSettings.artworkUrl = "Y";
                                break;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        lastTag = null;
                    }
                    eventType = parser.next();
                }
                // Any version text counts as a usable reply and sets pinState to Y, even when no
                // other field was found.
                if (versionValue != null) {
                    AppSettings.pinState = "Y";
                    if (!AppSettings.albumArtPath.equals("")) {
                        if (!AppSettings.yearFilter.equals("")) {
                            // These ids set artworkUrl and currentPlayUrl only when cur_play_name
                            // was also non-empty.
                            String[] artIds = {"51", "52", "59", "71", "75", "77", "87", "100", "153", "154", "168", "169", "170"};
                            // For example, cur_play_menu_id 52 with cur_play_name X matches here
                            // and sets artworkUrl to Y, while 53 matches nothing and leaves
                            // artworkUrl as the parse left it.
                            for (String artId : artIds) {
                                if (AppSettings.albumArtPath.equals(artId)) {
                                    AppSettings.artworkUrl = "Y";
                                    AppSettings.currentPlayUrl = "streamhost.example/embedded/playURL";
                                    break;
                                }
                            }
                        }
                        // Checked independently of cur_play_name, so 136 with an empty name still
                        // sets shareUrl and overwrites yearFilter.
                        if (AppSettings.albumArtPath.equals("136")) {
                            AppSettings.shareUrl = "Y";
                            AppSettings.yearFilter = "Spotify Connect";
                        }
                    }
                } else if (!retried) {
                    AppSettings.pinState = "I";
                    retried = Boolean.TRUE;
                    AppSettings.deviceId = AppSettings.deviceId + "\nRe-InitAgain";
                    new InitAgainThread().start();
                }
            } catch (Exception exception) {
                // The exception text is appended to the deviceId log before the retry decision.
                String message = exception.toString();
                AppSettings.deviceId = AppSettings.deviceId + "\n\nInitAgain Error : " + message;
                // Only an error whose text contains scan_wifi is retried, and only once; other
                // errors end here with pinState unchanged.
                if (message.contains("scan_wifi") && !retried) {
                    AppSettings.pinState = "I";
                    retried = Boolean.TRUE;
                    AppSettings.deviceId = AppSettings.deviceId + "\nRe-InitAgain";
                    new InitAgainThread().start();
                }
            } finally {
                // Runs on every path, so tasks waiting on isSessionReady are released even after
                // an exception.
                AppSettings.isSessionReady = true;
            }
        }
    }
}
