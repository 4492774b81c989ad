/*
 * Requests /Alexa_login_req from the server once the shared session is free, and copies selected
 * XML fields from the reply into AppSettings. The constructor polls AppSettings.isSessionReady
 * through a Handler on the constructing thread's Looper, first after 100 ms and then every second.
 * When the flag is true, it starts one background thread. That thread reads the reply, skips it if
 * it contains INVALID_CMD, and otherwise walks the XML, storing each text value under the name of
 * the most recent start tag. A failure in the request or in parsing sets alexaAuthState to E.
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

class AlexaLoginRequester {

    AlexaLoginRequester() {
        // The no-argument Handler binds to the calling thread's Looper and throws if that thread
        // has none; the catch then drops the whole login check without a trace.
        try {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        new AlexaLoginThread().start();
                    } else {
                        // Reposting this same Runnable keeps polling once a second, with no limit,
                        // until the session is ready.
                        handler.postDelayed(this, 1000L);
                    }
                }
            }, 100L);
        } catch (Exception exception) {
            // no-op
        }
    }

    private static class AlexaLoginThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // The request carries the shared Authorization header; only the connect timeout is
                // set, so reads wait as long as the connection's default allows.
                String url = "http://" + AppSettings.serverAddress + "/Alexa_login_req";
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                connection.setConnectTimeout(30000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                // readLine strips line breaks, so the lines are joined with nothing between them
                // before parsing.
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    responseBuilder.append(line);
                }
                String response = responseBuilder.toString();
                // A reply containing INVALID_CMD is ignored as a whole: nothing is parsed and
                // every AppSettings field keeps its previous value.
                if (!response.contains("INVALID_CMD")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(response));
                    int eventType = parser.getEventType();
                    String lastTag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            lastTag = parser.getName();
                        } else if (eventType == XmlPullParser.TEXT && lastTag != null) {
                            switch (lastTag) {
                                case "AlexaLogin":
                                    // Only the exact text Y changes alexaAuthState; any other
                                    // value leaves the earlier state in place.
                                    if (parser.getText().equals("Y")) {
                                        AppSettings.alexaAuthState = "Y";
                                    }
                                    break;
                                case "DSN":
                                    String dsnValue = parser.getText();
                                    if (!dsnValue.equals("")) {
                                        // Keeps the first 36 characters; a shorter non-empty value
                                        // makes substring throw, which the catch below turns into
                                        // state E.
                                        AppSettings.deviceSerialValue = dsnValue.substring(0, 36);
                                    }
                                    break;
                                case "CodeChallenge":
                                    String codeValue = parser.getText();
                                    if (!codeValue.equals("")) {
                                        AppSettings.codeVerifier = codeValue;
                                    }
                                    break;
                                case "ProductID":
                                    String productValue = parser.getText();
                                    if (!productValue.equals("")) {
                                        AppSettings.productIdValue = productValue;
                                    }
                                    break;
                            }
                        }
                        eventType = parser.next();
                    }
                }
            } catch (Exception exception) {
                // Reached on any exception, including network errors, XML errors and a DSN shorter
                // than 36 characters.
                AppSettings.alexaAuthState = "E";
            }
        }
    }
}
