/*
 * Runs the FM tuner screen for the device at AppSettings.serverAddress. User actions send HTTP
 * commands, then the code waits until AppSettings.isSessionReady is true and reads
 * AppSettings.serverResponse to continue. A status poll requests /GetFMStatus every second.
 * parseStatusXml copies frequency, signal, RDS, volume and track data into static fields, and
 * updateUi paints them along with the presets from AppSettings.favoriteItems and any downloaded
 * artwork. The static ready flag works as a busy lock: commands return early while it is false,
 * clear it while they run, and their completion paths set it back to true. Pending steps sit on
 * taskHandler and statusHandler, and cancelPendingTasks empties both before a new chain starts.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app2.AppSettings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.jsoup.Jsoup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Most fields are static, so tuner state, cached artwork and the busy lock outlive a single
 * instance of the activity. onCreate and resetUi put them back to their start values.
 */
public class FMActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and used as the Context for intents, toasts, dialogs and colours. It
     * stays null when onCreate leaves early for MainActivity.
     */
    private Activity hostActivity;
    /**
     * Busy lock shared by all commands: true means a new command may start. Any path that sets it
     * false must lead to one that sets it true again, or later button presses return without doing
     * anything.
     */
    private static boolean ready;
    /**
     * True from confirmAutoSearch until parseStatusXml sees the search end. While it is set,
     * updateUi disables the add-preset button and the favourites menu item only shows a toast.
     */
    private static boolean scanning;
    /**
     * Set before this screen starts another activity or exits. onStop turns it into
     * AppSettings.isAutoPlay, so a later onDestroy sends the quit request to AppService only when
     * the screen stopped without this flag.
     */
    private static boolean navigatingAway;
    /**
     * Numeric form of frequencyText. onNextClick and onPrevClick step it by 0.05, and
     * tuneFrequency rounds it to two decimals before sending.
     */
    private static double frequency;
    /**
     * Counts status polls that still report a running auto search. startStatusPolling resets it,
     * and so does the auto-search request.
     */
    private static int retryCount;
    /**
     * Frequency as the device reports it, for example "98.10". Preset buttons are matched against
     * it by exact string equality, and saveFavorite splits it at the dot.
     */
    private static String frequencyText;
    /**
     * Query string for /setvol in the form "vol=<level>&mute=<0 or 1>". The seek bar and the
     * volume and mute handlers build it, and sendVolume reads it when its delayed step runs.
     */
    private static String volumeCommand;
    /**
     * True only when <SF_Exist> is "1". It controls whether the action_sf_ir menu item is shown.
     */
    private static boolean sfExist;
    /**
     * Station id and name from the status reply. openIrActivity passes both to IRActivity.
     */
    private static String stationId;
    private static String stationName;
    /**
     * Signal-strength icon decoded from <Signal>; updateUi puts it into signalIcon.
     */
    private static Bitmap signalBitmap;
    /**
     * Raw <Sound> text. updateUi shows autoButton only when it equals "STEREO", and monoButton
     * otherwise.
     */
    private static String stereoMode;
    /**
     * RDS text from the latest status reply. parseStatusXml clears it before parsing, so a reply
     * without <RDS> leaves it empty.
     */
    private static String rdsText;
    private LinearLayout blurLayout;
    private LinearLayout loadingLayout;
    private LinearLayout infoLayout;
    private TextView statusText;
    private TextView preset1;
    private TextView preset2;
    private TextView preset3;
    private TextView preset4;
    private TextView preset5;
    private TextView frequencyView;
    private MarqueeText rdsView;
    private ImageView signalIcon;
    private ImageView muteIcon;
    private ImageView volumeIcon;
    private ImageView addPresetView;
    private ImageButton monoButton;
    private ImageButton autoButton;
    private SeekBar volumeBar;
    private FloatingActionButton recordButton;
    /**
     * Carries the steps of the current command chain. Each chain replaces it with a new Handler,
     * and cancelPendingTasks removes whatever is still queued on it.
     */
    private Handler taskHandler;
    /**
     * Runs the repeating status poll. startStatusPolling clears the old handler and replaces it.
     */
    private Handler statusHandler;
    /**
     * Runs the record-button blink loop. It is kept apart from the other two handlers, so
     * cancelPendingTasks leaves blinking running.
     */
    private Handler blinkHandler;
    /**
     * Odd and even ticks alternate the two record icons while recordStatus is 1.
     */
    private static int blinkCount;
    /**
     * Scaled artwork built on the download thread in loadArtworkImage and read by updateUi. Null
     * means there is no artwork to show.
     */
    private static Bitmap albumBitmap;
    private static Bitmap logoBitmap;
    /**
     * Placeholder album image from resources. Its size also sets albumWidth and albumHeight.
     */
    private static Bitmap defaultAlbumBitmap;
    /**
     * Target sizes for scaling downloaded artwork. onCreate reads them from the bundled logo and
     * album drawables.
     */
    private static int logoWidth;
    private static int logoHeight;
    private static int albumWidth;
    private static int albumHeight;
    /**
     * Stops updateUi from setting and blurring the same album image again on every poll. Track
     * changes and resetUi clear it.
     */
    private static boolean albumBitmapApplied;
    /**
     * Track fields from the status reply. Artist and song are trimmed, and each value is kept only
     * when the GBK encoder accepts it. songwriter comes from <lyricist> and albumName from
     * <composer>.
     */
    private static String artist;
    private static String song;
    private static String songwriter;
    private static String albumName;
    /**
     * Text for infoView. It falls back to the stream format when the reply carries no station
     * info.
     */
    private static String stationInfo;
    private static String streamFormat;
    /**
     * Set by SpotifyTrackLookup when a search result matches the current song and artist. A
     * non-null value shows spotifyLabel.
     */
    private static String spotifyUri;
    private ImageView logoView;
    private ImageView albumImage;
    private MarqueeText infoView;
    private MarqueeText artistView;
    private MarqueeText songView;
    private MarqueeText songwriterView;
    private MarqueeText albumView;
    private TextView spotifyLabel;
    /**
     * Set by openSpotify. onStart then runs the PIN handshake again through waitForDeviceReply.
     */
    private static boolean returnedFromSpotify;
    /**
     * Text last written into each view. updateUi calls setText only when the new value differs
     * from these copies.
     */
    private static String shownInfo;
    private static String shownArtist;
    private static String shownSong;
    private static String shownSongwriter;
    private static String shownAlbum;
    /**
     * Number of half-second checks made by waitForDeviceReply while the session was ready.
     */
    private static int pollCount;

    /**
     * Starts the repeating status loop after delayMs. On each tick, if the session is ready and no
     * command holds the lock, it requests /GetFMStatus and parses the reply one second later. The
     * tick then reschedules itself every interval ms, whether or not a request went out.
     */
    private void startStatusPolling(int delayMs) {
        try {
            int interval = 1000;
            // A new poll loop counts auto-search polls from zero.
            retryCount = 0;
            // Removes pending command steps, so an older chain cannot run alongside the new loop.
            cancelPendingTasks();
            if (statusHandler != null)
                statusHandler.removeCallbacksAndMessages(null);

            statusHandler = new Handler();
            statusHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady && ready) {
                        String url = "http://" + AppSettings.serverAddress + "/GetFMStatus";
                        new HttpRequest(url, 0);

                        // The parse step is posted on its own Handler, so cancelPendingTasks does
                        // not remove it. It checks isSessionReady again before reading the reply.
                        new Handler().postDelayed(() -> {
                            if (AppSettings.isSessionReady) {
                                parseStatusXml();
                            }
                        }, 1000);
                    }

                    // Reposting through the field keeps the loop alive until cancelPendingTasks or
                    // another startStatusPolling clears statusHandler.
                    statusHandler.postDelayed(this, interval);
                }
            }, delayMs);
        } catch (Exception ignored) { }
    }

    /**
     * Opens IRActivity with the current station id and name and the origin "SF_FM", then finishes
     * this screen. navigatingAway makes onStop set AppSettings.isAutoPlay to false.
     */
    private void openIrActivity() {
        navigatingAway = true;
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putString("id", stationId);
        bundle.putString("name", stationName);
        bundle.putString("from", "SF_FM");
        intent.putExtras(bundle);
        intent.setClass(hostActivity, IRActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * PIN handshake. It starts InitLoader with pin and, from one second on, checks
     * AppSettings.pinState every 500 ms. "Y" stores the PIN and returns to the start screen; "P"
     * opens the PIN dialog. "E", more than 10 counted checks, or an exception leads to
     * showReconnecting.
     */
    private void waitForDeviceReply(String pin) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            new InitLoader(pin);
            // Reset before the first check. Only checks made while AppSettings.isSessionReady is
            // true are counted, so other states get 10 counted checks (about five seconds of ready
            // time).
            pollCount = 0;
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        pollCount++;
                        try {
                            if (AppSettings.pinState.equals("Y")) {
                                AppSettings.pinCode = pin;
                                // The PIN is saved under AppSettings.pinPreferenceKey in the "PIN"
                                // preferences so it persists. apply writes it in the background.
                                SharedPreferences.Editor editor = getSharedPreferences("PIN", Context.MODE_PRIVATE).edit();
                                editor.putString(AppSettings.pinPreferenceKey, pin);
                                editor.apply();
                                returnToStart();
                                return;
                            } else if (AppSettings.pinState.equals("P")) {
                                showPinDialogAsync();
                                return;
                            } else if (!AppSettings.pinState.equals("E") && pollCount <= 10) {
                                taskHandler.postDelayed(this, 500);
                                return;
                            } else {
                                showReconnecting();
                                return;
                            }
                        } catch (Exception e) {
                            showReconnecting();
                            return;
                        }
                    }

                    // Session not ready yet: keep waiting without counting toward the limit of 10.
                    taskHandler.postDelayed(this, 500);
                }
            }, 1000);
        } catch (Exception e) {
            showReconnecting();
        }
    }

    /**
     * Forgets everything tied to the current station and track. It hides the artwork and info
     * panel, clears RDS, and blanks the static station and track fields and their shown copies. It
     * also drops the cached artwork strings in AppSettings along with isMuted and isPaused, so the
     * next status reply downloads the logo and album again. Each view is null-checked because
     * onCreate calls this before bindViews.
     */
    private void resetUi() {
        try {
            if (logoView != null) {
                logoView.setVisibility(View.GONE);
            }
            if (blurLayout != null) {
                blurLayout.setBackground(null);
            }
            if (infoLayout != null) {
                infoLayout.setVisibility(View.GONE);
            }
            if (spotifyLabel != null) {
                spotifyLabel.setVisibility(View.GONE);
            }
            if (rdsView != null) {
                rdsView.setText("");
            }
            stationId = "";
            stationName = "";
            stationInfo = "";
            streamFormat = "";
            song = "";
            artist = "";
            songwriter = "";
            albumName = "";
            shownArtist = "";
            shownSong = "";
            shownSongwriter = "";
            shownAlbum = "";
            shownInfo = "";
            rdsText = "";
            stereoMode = "";
            albumBitmap = null;
            logoBitmap = null;
            spotifyUri = null;
            sfExist = false;
            albumBitmapApplied = false;
            AppSettings.isMuted = false;
            AppSettings.isPaused = false;
            AppSettings.accessToken = null;
            AppSettings.authCode = null;
            // Rebuilds the menu so the action_sf_ir item follows the cleared sfExist.
            invalidateOptionsMenu();
        } catch (Exception ignored) { }
    }

    /**
     * Hides the loading panel, frees the lock, restarts the handshake with the stored
     * AppSettings.pinCode and shows a reconnect notice. waitForDeviceReply can call back here, so
     * the cycle repeats until pinState becomes "Y" or "P".
     */
    private void showReconnecting() {
        try {
            loadingLayout.setVisibility(View.GONE);
            ready = true;
            waitForDeviceReply(AppSettings.pinCode);
            Toast.makeText(hostActivity, R.string.notice_recon, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) { }
    }

    /**
     * Goes to WifiActivity when AppSettings.isLoggedIn is true and to MainActivity otherwise,
     * finishing this screen with a fade.
     */
    private void returnToStart() {
        navigatingAway = true;
        Intent intent = new Intent();
        if (AppSettings.isLoggedIn)
            intent.setClass(hostActivity, WifiActivity.class);
        else
            intent.setClass(hostActivity, MainActivity.class);

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Second half of saveFavorite. ready is freed first because requestFavoriteList returns at
     * once while it is false. A reply containing "OK" reloads the favourites; anything else just
     * resumes polling.
     */
    private void onFavoriteSet() {
        ready = true;
        String serverResponse = AppSettings.serverResponse;
        if (serverResponse.contains("OK")) {
            requestFavoriteList();
        } else {
            startStatusPolling(1000);
        }
    }

    /**
     * Reads the /GetFMStatus XML with a pull parser. It remembers the latest start tag and assigns
     * each text event to the field that tag maps to. Afterwards it derives the frequency, the
     * signal icon, the end of an auto search and the volume icons. An exception, such as a
     * non-numeric <vol>, stops parsing at that point, but the finally block still calls updateUi
     * with what was collected.
     */
    private void parseStatusXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            String serverResponse = AppSettings.serverResponse;
            StringReader reader = new StringReader(serverResponse);
            parser.setInput(reader);
            int parserEvent = parser.getEventType();
            // Holds the most recent start tag; text events that come before any start tag are
            // ignored.
            String parserTagName = null;
            rdsText = "";
            String signalLevel = "";
            String scanStatus = "";
            String streamInfo = "";
            String stationInfoValue = "";
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                if (parserEvent == XmlPullParser.START_TAG) {
                    parserTagName = parser.getName();
                } else if (parserEvent == XmlPullParser.TEXT && parserTagName != null) {
                    switch (parserTagName) {
                        // <vol> goes to AppSettings.shuffleMode and <mute> to
                        // AppSettings.scanProgress. updateUi and the volume handlers read the
                        // values under those names.
                        case "vol": {
                            String volumeValue = parser.getText();
                            if (volumeValue != null)
                                AppSettings.shuffleMode = Integer.parseInt(volumeValue);
                            break;
                        }
                        case "mute": {
                            String muteValue = parser.getText();
                            if (muteValue != null)
                                AppSettings.scanProgress = Integer.parseInt(muteValue);
                            break;
                        }
                        case "Freq":
                            frequencyText = parser.getText();
                            frequencyText = frequencyText.trim();
                            break;
                        case "Signal":
                            signalLevel = parser.getText();
                            break;
                        case "Sound":
                            stereoMode = parser.getText();
                            break;
                        case "Search":
                            scanStatus = parser.getText();
                            break;
                        case "RDS":
                            rdsText = parser.getText();
                            break;
                        // Artwork is fetched only while AppSettings.isPaused (logo) or
                        // AppSettings.isMuted (album) is false. loadArtworkImage sets the flag
                        // after a successful download, so later polls skip the download until
                        // updateUi or resetUi clears it.
                        case "logo_img": {
                            String imageUrl = parser.getText();
                            if (imageUrl != null && !AppSettings.isPaused)
                                startArtworkLoad("logo", imageUrl);
                            break;
                        }
                        case "album_img": {
                            String albumUrl = parser.getText();
                            if (albumUrl != null && !AppSettings.isMuted)
                                startArtworkLoad("album", albumUrl);
                            break;
                        }
                        case "stream_format":
                            streamInfo = parser.getText();
                            if (streamInfo != null)
                                streamFormat = streamInfo;
                            break;
                        case "station_info":
                            stationInfoValue = parser.getText();
                            if (stationInfoValue != null)
                                stationInfo = stationInfoValue;
                            break;
                        case "artist": {
                            String artistValue = parser.getText();
                            // A value the GBK encoder cannot represent is dropped, and the
                            // previous artist stays.
                            if (artistValue != null && Charset.forName("GBK").newEncoder().canEncode(artistValue)) {
                                artist = artistValue.trim();
                            }
                            break;
                        }
                        case "song": {
                            String songValue = parser.getText();
                            if (songValue != null && Charset.forName("GBK").newEncoder().canEncode(songValue)) {
                                song = songValue.trim();
                            }
                            break;
                        }
                        case "lyricist": {
                            String lyricistValue = parser.getText();
                            if (lyricistValue != null && Charset.forName("GBK").newEncoder().canEncode(lyricistValue))
                                songwriter = lyricistValue;
                            break;
                        }
                        // <composer> fills albumName, which updateUi shows in albumView.
                        case "composer": {
                            String composerValue = parser.getText();
                            if (composerValue != null && Charset.forName("GBK").newEncoder().canEncode(composerValue))
                                albumName = composerValue;
                            break;
                        }
                        // Any text other than "1" hides the IR menu item the next time the menu is
                        // built.
                        case "SF_Exist": {
                            String existValue = parser.getText();
                            if (existValue != null)
                                sfExist = existValue.equals("1");
                            break;
                        }
                        case "station_id": {
                            String data = parser.getText();
                            if (data != null)
                                stationId = data;
                            break;
                        }
                        case "station_name": {
                            String stationNameValue = parser.getText();
                            if (stationNameValue != null)
                                stationName = stationNameValue;
                            break;
                        }
                        default:
                            break;
                    }
                }

                parserEvent = parser.next();
            }

            // An empty <Freq> keeps the previous frequency on screen. A non-numeric one throws and
            // ends the parse here.
            if (!frequencyText.equals("")) {
                frequency = Double.parseDouble(frequencyText);
                frequencyView.setText(frequencyText);
            }
            // Levels "1" to "3" pick the matching icon. Anything else, including a missing
            // <Signal>, shows the zero-level icon.
            switch (signalLevel) {
                case "1":
                    signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_1);
                    break;
                case "2":
                    signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_2);
                    break;
                case "3":
                    signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_3);
                    break;
                default:
                    signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_0);
                    break;
            }
            // During an auto search, "FALSE" ends it at once and "TRUE" ends it only after the
            // poll limit. Either ending frees the lock and reloads the favourites, which
            // confirmAutoSearch had emptied.
            switch (scanStatus) {
                case "TRUE":
                    // An auto search still running after 30 polls is treated as finished
                    if (scanning && ++retryCount > 30) {
                        ready = true;
                        scanning = false;
                        requestFavoriteList();
                    }
                    break;
                case "FALSE":
                    if (scanning) {
                        ready = true;
                        scanning = false;
                        requestFavoriteList();
                    }
                    break;
                default:
                    break;
            }
            // Without station info the stream format is shown instead
            String format = streamInfo == null ? "" : streamInfo;
            if ((stationInfoValue == null ? "" : stationInfoValue).equals("") && !format.equals("")) {
                stationInfo = streamFormat;
            }
            // Trimming makes a whitespace-only value count as empty in updateUi's check.
            stationInfo = stationInfo.trim();
            volumeBar.setProgress(AppSettings.shuffleMode);
            // scanProgress is 1 when <mute> was 1. In that case the mute icon replaces the volume
            // icon.
            if (AppSettings.scanProgress == 1) {
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);
            } else {
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        } finally {
            updateUi();
        }
    }

    /**
     * Close button of the add-preset dialog; nothing is saved.
     */
    private static void dismissPresetDialog(Dialog paramDialog, View paramView) {
        paramDialog.dismiss();
    }

    /**
     * Slot handlers 1 to 5 store the current frequency in their slot and close the dialog.
     * saveFavorite ignores the click if another command holds the lock.
     */
    private void onSaveFavorite1(Dialog paramDialog, View paramView) {
        saveFavorite(1);
        paramDialog.dismiss();
    }

    /**
     * Common end of a command: frees the lock, ends any auto search and hides the loading panel.
     * Polling resumes after 100 ms unless the reply contains "INVALID_CMD" or the caller passes
     * "Error". In those cases requestHomeScreen runs instead, and it proceeds because ready was
     * just set to true.
     */
    private void onCommandDone(String paramString) {
        ready = true;
        scanning = false;
        loadingLayout.setVisibility(View.GONE);
        String str = AppSettings.serverResponse;
        if (!str.contains("INVALID_CMD") && !paramString.equals("Error")) {
            startStatusPolling(100);
        } else {
            requestHomeScreen();
        }
    }

    private void onSaveFavorite2(Dialog paramDialog, View paramView) {
        saveFavorite(2);
        paramDialog.dismiss();
    }

    /**
     * Handles the /SetFMMode reply. Whatever the reply says, the finally block passes it to
     * onCommandDone, which frees the lock and then either restarts polling or goes home.
     */
    private void onModeResult() {
        String status = AppSettings.serverResponse;
        try {
            if (status.contains("<result>OK</result>")) {
                cancelPendingTasks();
                taskHandler = new Handler();
                taskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                            new HttpRequest(url, 0);

                            taskHandler = new Handler();

                            taskHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        String viewlistUrl = "http://" + AppSettings.serverAddress + "/gochild?id=5";
                                        new HttpRequest(viewlistUrl, 0);

                                        taskHandler = new Handler();

                                        taskHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppSettings.isSessionReady) {
                                                    return;
                                                }

                                                taskHandler.postDelayed(this, 200);
                                            }
                                        }, 1000);

                                    } else {
                                        taskHandler.postDelayed(this, 200);
                                    }
                                }
                            }, 1000);
                        } else {
                            taskHandler.postDelayed(this, 200);
                        }

                    }
                }, 100);
            }
        } catch (Exception e) {
            // An exception turns the status into "Error", which makes onCommandDone take the
            // home-screen path.
            status = "Error";
        } finally {
            onCommandDone(status);
        }
    }

    private void onSaveFavorite3(Dialog paramDialog, View paramView) {
        saveFavorite(3);
        paramDialog.dismiss();
    }

    /**
     * Reads <vol> and <mute> from the /setvol reply into AppSettings.shuffleMode and
     * AppSettings.scanProgress. The finally block always frees the lock, marks the session ready
     * and restarts polling. An empty or malformed reply therefore still ends the volume command.
     */
    private void syncVolumeFromXml() {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            String response = AppSettings.serverResponse;
            if (!response.equals("")) {
                response = AppSettings.serverResponse;
                StringReader reader = new StringReader(response);
                parser.setInput(reader);
                int eventType = parser.getEventType();
                String tagName = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = parser.getName();
                    } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                        // The first switch maps the tag to a small code and the second acts on it.
                        // Tags other than vol and mute are skipped.
                        byte matched = -1;
                        switch (tagName) {
                            case "vol":
                                matched = 0;
                                break;
                            case "mute":
                                matched = 1;
                                break;
                            default:
                                break;
                        }
                        switch (matched) {
                            case 0:
                                String shuffleString = parser.getText();
                                if (shuffleString != null)
                                    AppSettings.shuffleMode = Integer.parseInt(shuffleString);
                                break;
                            case 1:
                                String scanString = parser.getText();
                                if (scanString != null)
                                    AppSettings.scanProgress = Integer.parseInt(scanString);
                                break;
                            default:
                                break;
                        }
                    }
                    eventType = parser.next();
                }
            }

        } catch (Exception ignored) {
        } finally {
            ready = true;
            AppSettings.isSessionReady = true;
            startStatusPolling(1000);
        }
    }

    private void onSaveFavorite4(Dialog paramDialog, View paramView) {
        saveFavorite(4);
        paramDialog.dismiss();
    }

    /**
     * Jumps to favourite slot paramString ("1" to "5") with /GotoFMfav. One second after sending,
     * once the session is ready, it clears the UI again and ends through onCommandDone. The call
     * is ignored while the lock is taken; a synchronous exception frees the lock and resumes
     * polling.
     */
    private void tuneToFavorite(String paramString) {
        try {
            if (!ready) return;
            ready = false;
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText("");
            cancelPendingTasks();
            // Old station and track data are cleared before tuning, so none of it stays on screen
            // during the switch.
            resetUi();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String GotoFMfavUrl = "http://" + AppSettings.serverAddress + "/GotoFMfav?fav=" + paramString;
                        new HttpRequest(GotoFMfavUrl, 30000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    resetUi();
                                    onCommandDone("");
                                } else {
                                    taskHandler.postDelayed(this, 200);
                                }
                            }
                        }, 1000);

                    } else {
                        taskHandler.postDelayed(this, 200);
                    }
                }
            }, 100);
        } catch (Exception e) {
            ready = true;
            startStatusPolling(500);
        }
    }

    private void onSaveFavorite5(Dialog paramDialog, View paramView) {
        saveFavorite(5);
        paramDialog.dismiss();
    }

    /**
     * Closing the PIN dialog hides the keyboard, frees the lock and restarts the handshake with
     * the stored PIN. The finally block runs these steps even if hiding the keyboard throws.
     */
    private void onPinCancel(InputMethodManager inputMethodManager, EditText editText, Dialog dialog, View view) {
        try {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        } finally {
            ready = true;
            showReconnecting();
            dialog.dismiss();
        }
    }

    /**
     * An entry that is empty after trimming keeps the dialog open and shows paramString as a
     * toast. Otherwise the keyboard is hidden, the dialog closes and the handshake restarts with
     * the typed PIN.
     */
    private void onPinConfirm(EditText editText, String paramString, InputMethodManager inputMethodManager, Dialog dialog, View view) {
        try {
            String pin = editText.getText().toString().trim();
            if (pin.equals("")) {
                Toast.makeText(getApplicationContext(), paramString, Toast.LENGTH_SHORT).show();
            } else {
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                dialog.dismiss();
                waitForDeviceReply(pin);
            }
        } catch (Exception e) {
            dialog.dismiss();
        }
    }

    /**
     * Asks the device to seek in direction with /SetFMManualsearch, passing the callers' strings
     * unchanged. It does not take the lock itself; onRewindClick and onForwardClick take it before
     * calling. One second after sending, once the session is ready, it clears the UI and ends
     * through onCommandDone.
     */
    private void seekFrequency(String direction) {
        try {
            Toast.makeText(hostActivity, R.string.scan, Toast.LENGTH_LONG).show();
            resetUi();
            cancelPendingTasks();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String SetFMManualsearchUrl = "http://" + AppSettings.serverAddress + "/SetFMManualsearch?direction=" + direction;
                        new HttpRequest(SetFMManualsearchUrl, 30000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    resetUi();
                                    onCommandDone("");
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
        } catch (Exception e) {
            ready = true;
            startStatusPolling(1000);
        }
    }

    /**
     * Reset link of the PIN dialog; it only empties the input.
     */
    private static void clearPinText(EditText editText, View view) {
        editText.setText(null);
    }

    /**
     * Downloads one artwork image, re-encodes it as PNG and caches it as Base64: logo in
     * AppSettings.authCode, album in AppSettings.accessToken. It then sets isPaused or isMuted.
     * The finally block rebuilds both bitmaps from whatever is cached, scaled to the sizes read in
     * onCreate, so a failed download still refreshes the other image. A cache string that no
     * longer decodes sets its bitmap to null; a null cache leaves the bitmap unchanged.
     */
    private static void loadArtworkImage(String url, String type) {
        try {
            URL artworkUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) artworkUrl.openConnection();
            // The Authorization header is added only when the image comes from the device's own
            // host, not from other servers.
            if (isDeviceHost(artworkUrl)) {
                connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            }
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            if (bitmap != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                byte[] imageBytes = outputStream.toByteArray();
                String cacheData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                // An unknown type caches nothing, and the finally block still runs.
                switch (type) {
                    case "logo":
                        AppSettings.authCode = cacheData;
                        AppSettings.isPaused = true;
                        break;
                    case "album":
                        AppSettings.accessToken = cacheData;
                        AppSettings.isMuted = true;
                        break;
                }
            }

            connection.disconnect();
        } catch (Exception ignored) {
        } finally {
            String cacheData = AppSettings.authCode;
            if (cacheData != null) {
                byte[] imageBytes = Base64.decode(cacheData, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bitmap != null) {
                    logoBitmap = Bitmap.createScaledBitmap(bitmap, logoWidth, logoHeight, true);
                } else {
                    logoBitmap = null;
                }
            }

            cacheData = AppSettings.accessToken;
            if (cacheData != null) {
                byte[] imageBytes = Base64.decode(cacheData, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bitmap != null) {
                    albumBitmap = Bitmap.createScaledBitmap(bitmap, albumWidth, albumHeight, true);
                } else {
                    albumBitmap = null;
                }
            }
        }
    }

    /**
     * Compares the hosts case-insensitively. An address that throws while being parsed gives
     * false, so no header is sent.
     */
    private static boolean isDeviceHost(URL url) {
        try {
            String deviceHost = new URL("http://" + AppSettings.serverAddress).getHost();
            return deviceHost.equalsIgnoreCase(url.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends /SetFMMode with mode ("stereo" or "mono" from the dialog handlers) while holding the
     * lock. One second later, once the session is ready, it passes the reply to onModeResult.
     * While it waits, the loading panel shows AppSettings.sessionToken as status text.
     */
    private void setStereoMode(String mode) {
        try {
            if (!ready) return;
            ready = false;
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);
            cancelPendingTasks();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String setModeUrl = "http://" + AppSettings.serverAddress + "/SetFMMode?mode=" + mode;
                        new HttpRequest(setModeUrl, 30000);

                        taskHandler = new Handler();

                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    onModeResult();
                                } else {
                                    taskHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);

                    } else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception e) {
            ready = true;
            startStatusPolling(1000);
        }
    }

    /**
     * Close button of the quit dialog; the screen stays open.
     */
    private static void dismissQuitDialog(Dialog paramDialog, View paramView) {
        paramDialog.dismiss();
    }

    /**
     * Looks up every view in the current layout and attaches the listeners. It must run after each
     * setContentView, because onConfigurationChanged swaps layouts and old references would point
     * to views no longer on screen. It ends with resetUi, which blanks the station and track data.
     */
    private void bindViews() {
        Toolbar toolbar;

        blurLayout = findViewById(R.id.ll_blur);
        loadingLayout = findViewById(R.id.ll_load);
        infoLayout = findViewById(R.id.ll_info);
        statusText = findViewById(R.id.tv_stu);
        frequencyView = findViewById(R.id.tv_frequency);
        // frequencyText is static, so a rebuilt layout shows the last known frequency at once.
        frequencyView.setText(frequencyText);
        rdsView = findViewById(R.id.mt_rds);
        preset1 = findViewById(R.id.tv_fm1);
        preset2 = findViewById(R.id.tv_fm2);
        preset3 = findViewById(R.id.tv_fm3);
        preset4 = findViewById(R.id.tv_fm4);
        preset5 = findViewById(R.id.tv_fm5);
        // Preset buttons 1 to 5 call tuneToFavorite with their own slot number.
        preset1.setOnClickListener(fmActivity -> {
            onPreset1Click(fmActivity);
        });
        preset2.setOnClickListener(fmActivity -> {
            onPreset2Click(fmActivity);
        });
        preset3.setOnClickListener(fmActivity -> {
            onPreset3Click(fmActivity);
        });
        preset4.setOnClickListener(fmActivity -> {
            onPreset4Click(fmActivity);
        });
        preset5.setOnClickListener(fmActivity -> {
            onPreset5Click(fmActivity);
        });
        signalIcon = findViewById(R.id.iv_signal);
        ImageView rewindIcon = findViewById(R.id.iv_rewind);
        ImageView prevIcon = findViewById(R.id.iv_prev);
        ImageView nextIcon = findViewById(R.id.iv_next);
        ImageView forwardIcon = findViewById(R.id.iv_forward);
        // Rewind and forward ask the device to seek; prev and next step the frequency by 0.05 and
        // tune to it directly.
        rewindIcon.setOnClickListener(fmActivity -> {
            onRewindClick(fmActivity);
        });
        forwardIcon.setOnClickListener(fmActivity -> {
            onForwardClick(fmActivity);
        });
        prevIcon.setOnClickListener(fmActivity -> {
            onPrevClick(fmActivity);
        });
        nextIcon.setOnClickListener(fmActivity -> {
            onNextClick(fmActivity);
        });
        addPresetView = findViewById(R.id.iv_add);
        muteIcon = findViewById(R.id.iv_mute);
        volumeIcon = findViewById(R.id.iv_volume);
        monoButton = findViewById(R.id.ib_mono);
        autoButton = findViewById(R.id.ib_auto);
        addPresetView.setOnClickListener(fmActivity -> {
            onAddPresetClick(fmActivity);
        });
        ((ImageView) findViewById(R.id.iv_vol_down)).setOnClickListener(fmActivity -> {
            onVolumeDown(fmActivity);
        });
        ((ImageView) findViewById(R.id.iv_vol_up)).setOnClickListener(fmActivity -> {
            onVolumeUp(fmActivity);
        });
        (AppSettings.scanProgress == 1 ? volumeIcon : muteIcon).setVisibility(View.GONE);
        muteIcon.setOnTouchListener((fmActivity, touchEvent) -> {
            return onMuteIconTouch(fmActivity, touchEvent);
        });
        volumeIcon.setOnTouchListener((fmActivity, touchEvent) -> {
            return onVolumeIconTouch(fmActivity, touchEvent);
        });
        volumeBar = findViewById(R.id.sb);
        // AppSettings.volumeLevel is the highest level; onVolumeUp uses the same bound.
        volumeBar.setMax(AppSettings.volumeLevel);
        volumeBar.setProgress(AppSettings.shuffleMode);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int mute = 0;
                int value = seekBar.getProgress();
                if (value == 0) {
                    mute = 1;
                    muteIcon.setVisibility(View.VISIBLE);
                    volumeIcon.setVisibility(View.GONE);
                } else {
                    muteIcon.setVisibility(View.GONE);
                    volumeIcon.setVisibility(View.VISIBLE);
                }

                // For example, dragging to 0 gives "vol=0&mute=1" and dragging to 12 gives
                // "vol=12&mute=0". Nothing is sent until the finger lifts.
                volumeCommand = "vol=" + i + "&mute=" + mute;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops during a drag, because each status reply would reset the bar to
                // AppSettings.shuffleMode.
                if (ready) {
                    cancelPendingTasks();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag that ends while another command holds the lock sends nothing.
                if (!ready) return;
                ready = false;
                sendVolume();
            }
        });
        muteIcon.setOnTouchListener((fmActivity, touchEvent) -> {
            return onMuteIconTouchRetry(fmActivity, touchEvent);
        });
        volumeIcon.setOnTouchListener((fmActivity, touchEvent) -> {
            return onVolumeIconTouchRetry(fmActivity, touchEvent);
        });
        volumeBar = findViewById(R.id.sb);
        volumeBar.setMax(AppSettings.volumeLevel);
        volumeBar.setProgress(AppSettings.shuffleMode);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int mute = 0;
                int value = seekBar.getProgress();
                if (value == 0) {
                    mute = 1;
                    muteIcon.setVisibility(View.VISIBLE);
                    volumeIcon.setVisibility(View.GONE);
                } else {
                    muteIcon.setVisibility(View.GONE);
                    volumeIcon.setVisibility(View.VISIBLE);
                }

                volumeCommand = "vol=" + i + "&mute=" + mute;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ready) {
                    cancelPendingTasks();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!ready) return;
                ready = false;
                sendVolume();
            }
        });
        monoButton.setOnClickListener(fmActivity -> {
            onMonoClick(fmActivity);
        });
        autoButton.setOnClickListener(fmActivity -> {
            onAutoClick(fmActivity);
        });
        toolbar = findViewById(R.id.tb);
        toolbar.setTitle("FM");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        logoView = findViewById(R.id.iv_logo);
        albumImage = findViewById(R.id.iv_album);
        spotifyLabel = findViewById(R.id.tv_spotify);
        infoView = findViewById(R.id.mt_info);
        artistView = findViewById(R.id.mt_artist);
        songView = findViewById(R.id.mt_song);
        songwriterView = findViewById(R.id.mt_songwriter);
        albumView = findViewById(R.id.mt_album);
        // These language codes get a smaller label text size.
        switch (AppSettings.langCode) {
            case "ger":
            case "por":
            case "rus":
            case "spn":
                spotifyLabel.setTextSize(11);
                break;
            default:
                spotifyLabel.setTextSize(12);
                break;
        }
        spotifyLabel.setOnClickListener(fmActivity -> {
            openSpotify(fmActivity);
        });
        recordButton = findViewById(R.id.fab_rec);
        recordButton.hide();
        // Record handling is set up only when AppSettings.connectionRetries is 1.
        if (AppSettings.connectionRetries == 1) {
            AppSettings.isSearching = true;
            startRecordBlink();
            updateRecordIcon();
            recordButton.show();
            // The record button can be dragged; a short touch counts as a click
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                float dX;
                float dY;
                float newX;
                float newY;
                int touchCount;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Offset between the view position and the finger, so the button keeps
                            // the same grip point while it is dragged.
                            dX = view.getX() - event.getRawX();
                            dY = view.getY() - event.getRawY();
                            touchCount = 0;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            recordButton.setImageResource(R.drawable.btn_rec_click);
                            newX = event.getRawX() + dX;
                            // The horizontal position is clamped to between 0 and progressSeconds
                            // minus repeatMode. The vertical position is clamped to between
                            // durationSeconds and currentIndex minus durationSeconds. All four
                            // values come from AppSettings.
                            if (newX < 0) {
                                newX = 0;
                            } else if (newX > AppSettings.progressSeconds - AppSettings.repeatMode) {
                                newX = AppSettings.progressSeconds - AppSettings.repeatMode;
                            }
                            newY = event.getRawY() + dY;
                            if (newY < AppSettings.durationSeconds) {
                                newY = AppSettings.durationSeconds;
                            } else if (newY > AppSettings.currentIndex - AppSettings.durationSeconds) {
                                newY = AppSettings.currentIndex - AppSettings.durationSeconds;
                            }
                            view.setX(newX);
                            view.setY(newY);
                            ++touchCount;
                            break;
                        case MotionEvent.ACTION_UP:
                            recordButton.setImageResource(R.drawable.btn_rec);
                            // Up to 8 move events still count as a tap; for example, a press with
                            // 3 small moves starts recording. More moves count as a drag.
                            if (touchCount <= 8) {
                                view.performClick();
                                startRecording();
                            }
                            break;
                        default:
                            // Other actions, such as a cancel, restore the icon and leave the
                            // event unhandled.
                            recordButton.setImageResource(R.drawable.btn_rec);
                            return false;
                    }
                    return true;
                }
            });
        }

        resetUi();
    }

    /**
     * Yes in the quit dialog: shows the loading panel and sets navigatingAway so onStop does not
     * set auto play. It then hands the exit to AppExitHelper.
     */
    private void confirmQuit(Dialog paramDialog, View paramView) {
        paramDialog.dismiss();
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("");
        navigatingAway = true;
        new AppExitHelper(hostActivity);
    }

    /**
     * Sends volumeCommand to /setvol 200 ms later, once the session is ready. One second after
     * that, syncVolumeFromXml reads the result, frees the lock and restarts polling. Callers take
     * the lock first. The string is read when the step runs, so whatever volumeCommand holds at
     * that moment is sent.
     */
    private void sendVolume() {
        try {
            cancelPendingTasks();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/setvol?" + volumeCommand;
                        new HttpRequest(url, 3000);

                        // Like the status parse, this step runs on its own Handler, so
                        // cancelPendingTasks does not remove it.
                        new Handler().postDelayed(() -> {
                            syncVolumeFromXml();
                        }, 1000);
                    } else {
                        taskHandler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            syncVolumeFromXml();
        }
    }

    private static void dismissStereoDialog(Dialog paramDialog, View paramView) {
        paramDialog.dismiss();
    }

    /**
     * recordStatus 2 shows the failed-record icon, and any other value shows the normal one. The
     * button is re-enabled in both cases.
     */
    private void updateRecordIcon() {
        if (AppSettings.recordStatus == 2) {
            recordButton.setImageResource(R.drawable.btn_rec_fail);
        } else {
            recordButton.setImageResource(R.drawable.btn_rec);
        }

        recordButton.setEnabled(true);
    }

    /**
     * Auto choice in the stereo dialog. It switches to autoButton at once and sends mode "stereo";
     * the dialog closes even if a step throws.
     */
    private void setStereoAuto(Dialog paramDialog, View paramView) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);
            monoButton.setVisibility(View.GONE);
            autoButton.setVisibility(View.VISIBLE);
            setStereoMode("stereo");
        } catch (Exception ignored) {
        } finally {
            paramDialog.dismiss();
        }
    }

    /**
     * Mono choice: shows monoButton and sends mode "mono". The next status reply's <Sound> decides
     * which button stays visible.
     */
    private void setStereoMono(Dialog paramDialog, View paramView) {
        try {
            monoButton.setVisibility(View.VISIBLE);
            autoButton.setVisibility(View.GONE);
            setStereoMode("mono");
        } catch (Exception ignored) {
        } finally {
            paramDialog.dismiss();
        }
    }

    /**
     * Sends the stepped frequency to /SetFMFreq as a whole part and a two-digit fraction, then
     * waits for the session and resumes polling after 500 ms. Unlike the other commands, the
     * request goes out immediately rather than from a delayed step. Callers hold the lock; the
     * callback or the catch block frees it.
     */
    private void tuneFrequency() {
        cancelPendingTasks();
        resetUi();
        Toast.makeText(hostActivity, R.string.scan, Toast.LENGTH_SHORT).show();
        try {
            // Locale.ROOT guarantees a dot as the decimal separator for the split below. Example:
            // 98.1 + 0.05 is 98.14999..., which formats to "98.15", parses back to 98.15 and
            // splits into "98" and "15".
            DecimalFormat paramDecimalFormat = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
            frequency = Double.parseDouble(paramDecimalFormat.format(frequency));
            String[] paramDecimalFormat2 = String.valueOf(frequency).split("\\.");
            String str1 = paramDecimalFormat2[0];
            String str2 = paramDecimalFormat2[1];
            // String.valueOf drops a trailing zero, so 98.2 becomes "98.2". Padding turns the
            // fraction into "20", giving freqhigh=98&freqlow=20.
            if (str2.length() == 1)
                str2 = str2 + "0";

            String setFMFreqUrl = "http://" + AppSettings.serverAddress + "/SetFMFreq?freqhigh=" + str1 + "&freqlow=" + str2;
            new HttpRequest(setFMFreqUrl, 30000);

            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        ready = true;
                        resetUi();
                        startStatusPolling(500);
                    } else {
                        taskHandler.postDelayed(this, 200);
                    }
                }
            }, 1000);

        } catch (Exception e) {

            ready = true;
            startStatusPolling(500);
        }
    }

    /**
     * Steps up by 0.05 while holding the lock; no bound is applied here. For example, 98.10
     * becomes 98.15.
     */
    private void onNextClick(View paramView) {
        if (!ready) return;
        ready = false;
        frequency = frequency + 0.05D;
        tuneFrequency();
    }

    /**
     * Paints all static state into the views: frequency, RDS, signal, volume and mute icons,
     * stereo button, presets, add-preset button, artwork with a blurred background, and track
     * text. It runs after each status parse and after the favourite list loads. Exceptions are
     * swallowed, so a failure stops painting at that point and the next call starts over.
     */
    private void updateUi() {
        try {
            boolean isPresetFound = false;
            if (!frequencyText.equals("")) {
                frequencyView.setText(frequencyText);
            }
            // The RDS text is set only when it differs from what rdsView already shows.
            if (!rdsText.contentEquals(rdsView.getText()))
                rdsView.setText(rdsText);

            signalIcon.setImageBitmap(signalBitmap);
            volumeBar.setProgress(AppSettings.shuffleMode);
            if (AppSettings.scanProgress == 1) {
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);
            } else {
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
            }

            // Only the exact string "STEREO" shows autoButton. Any other value, including an empty
            // one, shows monoButton.
            if (stereoMode.equals("STEREO")) {
                monoButton.setVisibility(View.GONE);
                autoButton.setVisibility(View.VISIBLE);
            } else {
                monoButton.setVisibility(View.VISIBLE);
                autoButton.setVisibility(View.GONE);
            }

            // All five presets start grey, disabled and on the normal background. The loop below
            // re-enables the ones that hold a usable entry.
            preset1.setTextColor(ContextCompat.getColor(hostActivity, R.color.gray_light));
            preset2.setTextColor(ContextCompat.getColor(hostActivity, R.color.gray_light));
            preset3.setTextColor(ContextCompat.getColor(hostActivity, R.color.gray_light));
            preset4.setTextColor(ContextCompat.getColor(hostActivity, R.color.gray_light));
            preset5.setTextColor(ContextCompat.getColor(hostActivity, R.color.gray_light));
            preset1.setBackgroundResource(R.drawable.btn);
            preset2.setBackgroundResource(R.drawable.btn);
            preset3.setBackgroundResource(R.drawable.btn);
            preset4.setBackgroundResource(R.drawable.btn);
            preset5.setBackgroundResource(R.drawable.btn);
            preset1.setEnabled(false);
            preset2.setEnabled(false);
            preset3.setEnabled(false);
            preset4.setEnabled(false);
            preset5.setEnabled(false);
            if (scanning) {
                addPresetView.setEnabled(false);
            } else {
                // A non-positive presetCount counts as 5. With a limit below 4 or 5, the extra
                // preset views are hidden.
                int limit = AppSettings.presetCount > 0 ? AppSettings.presetCount : 5;
                JSONArray presetArray = AppSettings.favoriteItems;
                String itemStatus;
                // A limit below 4 or 5 hides the extra buttons; this method never shows them
                // again.
                if (limit < 4)
                    preset4.setVisibility(View.GONE);
                if (limit < 5)
                    preset5.setVisibility(View.GONE);

                int presetCount = presetArray.length();
                // Five buttons cannot show more than five entries, so in that case every button
                // shows the generic frequency label and stays disabled.
                if (presetCount <= 5) {
                    String fm1 = "000.00";
                    String fm2 = "000.00";
                    String fm3 = "000.00";
                    String fm4 = "000.00";
                    String fm5 = "000.00";
                    for (int i = 0; i < presetCount; ++i) {
                        JSONObject jsonObject = presetArray.getJSONObject(i);
                        String itemFreq = jsonObject.getString("freq");
                        if (!jsonObject.isNull("status")) {
                            itemStatus = jsonObject.getString("status");
                        } else {
                            itemStatus = "";
                        }

                        // An entry with status "emptyfile" keeps its frequency text but stays grey
                        // and disabled.
                        switch (i) {
                            case 0:
                                if (!itemStatus.equals("emptyfile")) {
                                    preset1.setTextColor(ContextCompat.getColor(hostActivity, R.color.white));
                                    preset1.setEnabled(true);
                                }
                                fm1 = itemFreq;
                                break;
                            case 1:
                                if (!itemStatus.equals("emptyfile")) {
                                    preset2.setTextColor(ContextCompat.getColor(hostActivity, R.color.white));
                                    preset2.setEnabled(true);
                                }
                                fm2 = itemFreq;
                                break;
                            case 2:
                                if (!itemStatus.equals("emptyfile")) {
                                    preset3.setTextColor(ContextCompat.getColor(hostActivity, R.color.white));
                                    preset3.setEnabled(true);
                                }
                                fm3 = itemFreq;
                                break;
                            case 3:
                                if (!itemStatus.equals("emptyfile")) {
                                    preset4.setTextColor(ContextCompat.getColor(hostActivity, R.color.white));
                                    preset4.setEnabled(true);
                                }
                                fm4 = itemFreq;
                                break;
                            case 4:
                                if (!itemStatus.equals("emptyfile")) {
                                    preset5.setTextColor(ContextCompat.getColor(hostActivity, R.color.white));
                                    preset5.setEnabled(true);
                                }
                                fm5 = itemFreq;
                        }
                    }
                    preset1.setText(fm1);
                    preset2.setText(fm2);
                    preset3.setText(fm3);
                    preset4.setText(fm4);
                    preset5.setText(fm5);
                    // Exact string match, so "98.10" and "98.1" do not match. The matching preset
                    // is highlighted and disabled, and isPresetFound then disables the add button.
                    if (fm1.equals(frequencyText)) {
                        preset1.setEnabled(false);
                        preset1.setTextColor(ContextCompat.getColor(hostActivity, R.color.blue_focus));
                        preset1.setBackgroundResource(R.drawable.btn_bar_click);
                        isPresetFound = true;
                    }
                    if (fm2.equals(frequencyText)) {
                        preset2.setEnabled(false);
                        preset2.setTextColor(ContextCompat.getColor(hostActivity, R.color.blue_focus));
                        preset2.setBackgroundResource(R.drawable.btn_bar_click);
                        isPresetFound = true;
                    }
                    if (fm3.equals(frequencyText)) {
                        preset3.setEnabled(false);
                        preset3.setTextColor(ContextCompat.getColor(hostActivity, R.color.blue_focus));
                        preset3.setBackgroundResource(R.drawable.btn_bar_click);
                        isPresetFound = true;
                    }
                    if (fm4.equals(frequencyText)) {
                        preset4.setEnabled(false);
                        preset4.setTextColor(ContextCompat.getColor(hostActivity, R.color.blue_focus));
                        preset4.setBackgroundResource(R.drawable.btn_bar_click);
                        isPresetFound = true;
                    }
                    if (fm5.equals(frequencyText)) {
                        preset5.setEnabled(false);
                        preset5.setTextColor(ContextCompat.getColor(hostActivity, R.color.blue_focus));
                        preset5.setBackgroundResource(R.drawable.btn_bar_click);
                        isPresetFound = true;
                    }
                } else {
                    preset1.setText(R.string.frequency);
                    preset2.setText(R.string.frequency);
                    preset3.setText(R.string.frequency);
                    preset4.setText(R.string.frequency);
                    preset5.setText(R.string.frequency);
                }
                // Adding is offered only when the current frequency is not already a preset and at
                // least one favourite exists. Example: with presets 98.10 and 101.50, tuning 99.00
                // enables the button, while tuning 98.10 shows the added icon.
                if (!isPresetFound && AppSettings.favoriteItems.length() != 0) {
                    addPresetView.setEnabled(true);
                    addPresetView.setImageResource(R.drawable.ic_preset_add);
                    addPresetView.setBackgroundResource(R.drawable.btn);
                } else {
                    addPresetView.setEnabled(false);
                    addPresetView.setImageResource(R.drawable.ic_preset_added);
                    addPresetView.setBackgroundResource(R.drawable.btn_bar_click);
                }
            }
            invalidateOptionsMenu();
            if (logoBitmap != null) {
                logoView.setVisibility(View.VISIBLE);
                logoView.setImageBitmap(logoBitmap);
                // The blurred logo fills the background only while there is no album image. An
                // album image, once applied, replaces it.
                if (albumBitmap == null) {
                    logoView.setBackgroundResource(R.drawable.shadow);
                    Bitmap paramString1 = BlurHelper.blurBitmap(hostActivity, logoBitmap);
                    BitmapDrawable paramFMActivity = new BitmapDrawable(getResources(), paramString1);
                    blurLayout.setBackground(paramFMActivity);
                }
            } else {
                logoView.setVisibility(View.GONE);
                blurLayout.setBackground(null);
            }

            if (albumBitmap != null) {
                // isMuted is true only after loadArtworkImage cached an album image, and
                // albumBitmapApplied then blocks repeats. Each download is therefore applied once.
                if (!albumBitmapApplied && AppSettings.isMuted) {
                    albumBitmapApplied = true;
                    albumImage.setImageBitmap(albumBitmap);
                    Bitmap bitmap = BlurHelper.blurBitmap(hostActivity, albumBitmap);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    blurLayout.setBackground(drawable);
                }
            } else {
                albumImage.setImageBitmap(defaultAlbumBitmap);
            }

            if (!stationInfo.equals("")) {
                if (!shownInfo.equals(stationInfo)) {
                    shownInfo = stationInfo;
                    infoView.setText(shownInfo);
                }
            } else {
                infoView.setText(R.string.hint_dash);
            }

            // Computed before the shown copies change below, so it compares the new values against
            // what was on screen.
            boolean trackChanged = !song.equals(shownSong) || !artist.equals(shownArtist);
            if (!artist.equals("")) {
                if (!shownArtist.equals(artist)) {
                    shownArtist = artist;
                    artistView.setText(shownArtist);
                }
            } else {
                artistView.setText(R.string.hint_dash);
            }

            if (!song.equals("")) {
                if (!shownSong.equals(song)) {
                    shownSong = song;
                    songView.setText(shownSong);
                }
            } else {
                songView.setText(R.string.hint_dash);
            }

            // The info panel hides only when station info, artist and song are all empty.
            if (stationInfo.equals("") && artist.equals("") && song.equals("")) {
                infoLayout.setVisibility(View.GONE);
            } else {
                infoLayout.setVisibility(View.VISIBLE);
            }

            // A new track drops the old album image and both download flags, so the next status
            // reply fetches the logo and album again. It also clears songwriter and album name,
            // and starts a lookup when both song and artist are known.
            if (trackChanged) {
                albumBitmap = null;
                albumBitmapApplied = false;
                AppSettings.isMuted = false;
                AppSettings.isPaused = false;
                songwriter = "";
                albumName = "";
                albumImage.setImageBitmap(defaultAlbumBitmap);
                if (!song.equals("") && !artist.equals("")) {
                    new SpotifyTrackLookup().start();
                } else {
                    spotifyUri = null;
                }
            }

            // albumView and songwriterView request focus after a change. Each stays visible only
            // while its text is non-empty.
            if (!albumName.equals("")) {
                if (!shownAlbum.equals(albumName)) {
                    shownAlbum = albumName;
                    albumView.setText(shownAlbum);
                    albumView.requestFocus();
                }
                albumView.setVisibility(View.VISIBLE);
            } else {
                albumView.setVisibility(View.GONE);
            }

            if (!songwriter.equals("")) {
                if (!shownSongwriter.equals(songwriter)) {
                    shownSongwriter = songwriter;
                    songwriterView.setText(shownSongwriter);
                    songwriterView.requestFocus();
                }
                songwriterView.setVisibility(View.VISIBLE);
            } else {
                songwriterView.setVisibility(View.GONE);
            }

            if (spotifyUri != null) {
                spotifyLabel.setVisibility(View.VISIBLE);
            } else {
                spotifyLabel.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the slot picker; the lock is taken later, in saveFavorite.
     */
    private void onAddPresetClick(View view) {
        showAddPresetDialog();
    }

    /**
     * Lowers the volume by one while holding the lock. Example: level 1 sends "vol=0&mute=0" and
     * shows the mute icon at 0. Level 0 gives -1, so nothing is sent, the lock is freed at once
     * and the bar stays at 0.
     */
    private void onVolumeDown(View view) {
        if (!ready) return;
        ready = false;
        boolean mute = false;
        int freq = AppSettings.shuffleMode - 1;
        if (freq >= 0) {
            volumeCommand = "vol=" + freq + "&mute=" + 0;
            sendVolume();
        } else {
            ready = true;
        }
        if (freq == 0 || freq < 0) {
            mute = true;
            freq = 0;
        }
        volumeBar.setProgress(freq);
        if (mute) {
            muteIcon.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.GONE);
        } else {
            muteIcon.setVisibility(View.GONE);
            volumeIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raises the volume by one, up to AppSettings.volumeLevel. At the limit nothing is sent and
     * the lock is freed. The volume icon shows in both cases.
     */
    private void onVolumeUp(View view) {
        if (!ready) return;
        ready = false;
        int i = AppSettings.shuffleMode + 1;
        if (i > AppSettings.volumeLevel) {
            ready = true;
            i = AppSettings.volumeLevel;
        } else {
            volumeCommand = "vol=" + i + "&mute=" + 0;
            sendVolume();
        }
        volumeBar.setProgress(i);
        muteIcon.setVisibility(View.GONE);
        volumeIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping the mute icon unmutes. The press cancels polling, and the release swaps the icons at
     * once and sends the current level with mute=0. Every event is consumed.
     */
    private boolean onMuteIconTouch(View paramView, MotionEvent paramMotionEvent) {
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (ready) {
                cancelPendingTasks();
            }
            return true;
        } else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) {
            muteIcon.setVisibility(View.GONE);
            volumeIcon.setVisibility(View.VISIBLE);
            if (!ready) return true;
            ready = false;
            volumeCommand = "vol=" + AppSettings.shuffleMode + "&mute=" + 0;
            sendVolume();
        }
        return true;
    }

    /**
     * Tapping the volume icon mutes: it sends the current level unchanged with mute=1, after
     * swapping the icons.
     */
    private boolean onVolumeIconTouch(View paramView, MotionEvent paramMotionEvent) {
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (ready) {
                cancelPendingTasks();
            }
            return true;
        } else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) {
            muteIcon.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.GONE);
            if (!ready) return true;
            ready = false;
            volumeCommand = "vol=" + AppSettings.shuffleMode + "&mute=" + 1;
            sendVolume();
        }
        return true;
    }

    /**
     * Same steps as onMuteIconTouch.
     */
    private boolean onMuteIconTouchRetry(View paramView, MotionEvent paramMotionEvent) {
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (ready) {
                cancelPendingTasks();
            }
            return true;
        } else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) {
            muteIcon.setVisibility(View.GONE);
            volumeIcon.setVisibility(View.VISIBLE);
            if (!ready) return true;
            ready = false;
            volumeCommand = "vol=" + AppSettings.shuffleMode + "&mute=" + 0;
            sendVolume();
        }
        return true;
    }

    /**
     * Same steps as onVolumeIconTouch.
     */
    private boolean onVolumeIconTouchRetry(View paramView, MotionEvent paramMotionEvent) {
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (ready) {
                cancelPendingTasks();
            }
            return true;
        } else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) {
            muteIcon.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.GONE);
            if (!ready) return true;
            ready = false;
            volumeCommand = "vol=" + AppSettings.shuffleMode + "&mute=" + 1;
            sendVolume();
        }
        return true;
    }

    /**
     * Both stereo buttons open the same choice dialog.
     */
    private void onMonoClick(View view) {
        showStereoDialog();
    }

    private void onAutoClick(View view) {
        showStereoDialog();
    }

    private void onPreset1Click(View view) {
        tuneToFavorite("1");
    }

    private void openSpotify(View view) {
        try {
            returnedFromSpotify = true;
            new ServerShutdownTask(hostActivity);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(spotifyUri)));
        } catch (Exception ignored) {
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.spotify.music")));
            } catch (Exception e2) {
                // No action
            }
        }
    }

    private void onPreset2Click(View view) {
        tuneToFavorite("2");
    }

    private void onPreset3Click(View view) {
        tuneToFavorite("3");
    }

    private void onPreset4Click(View view) {
        tuneToFavorite("4");
    }

    private void onPreset5Click(View view) {
        tuneToFavorite("5");
    }

    /**
     * The seek buttons take the lock here because seekFrequency does not take it.
     */
    private void onRewindClick(View view) {
        if (!ready) return;
        ready = false;
        seekFrequency("backword");
    }

    private void onForwardClick(View view) {
        if (!ready) return;
        ready = false;
        seekFrequency("forword");
    }

    private void onPrevClick(View paramView) {
        if (!ready) return;
        ready = false;
        frequency = frequency - 0.05D;
        tuneFrequency();
    }

    /**
     * Closing the auto-search dialog frees the lock that onOptionsItemSelected took before showing
     * it.
     */
    private static void cancelAutoSearch(Dialog paramDialog, View paramView) {
        ready = true;
        paramDialog.dismiss();
    }

    /**
     * Starts an auto search. It sets scanning, empties the favourite list so the presets read as
     * empty, sends /SetFMAutosearch and resumes polling. parseStatusXml then detects when the
     * search ends. The dialog is dismissed on every path.
     */
    private void confirmAutoSearch(Dialog paramDialog, View paramView) {
        try {

            scanning = true;
            AppSettings.favoriteItems = new JSONArray();
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(R.string.scan);
            resetUi();
            cancelPendingTasks();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {

                        retryCount = 0;

                        String SetFMAutosearchUrl = "http://" + AppSettings.serverAddress + "/SetFMAutosearch";
                        new HttpRequest(SetFMAutosearchUrl, 30000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {

                                    ready = true;
                                    startStatusPolling(100);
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


        } catch (Exception e) {
            ready = true;
            onCommandDone("");
        }
        paramDialog.dismiss();
    }

    /**
     * Removes all queued steps of the current command chain and of the status loop. Runnables
     * posted on separate Handler instances, such as the delayed parse steps, and the blink loop
     * are not affected.
     */
    private void cancelPendingTasks() {
        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
        }
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the non-cancelable PIN dialog, with "PIN" put in place of "*" in the title and error
     * templates. Close restarts the handshake with the stored PIN, OK restarts it with the typed
     * one, and reset clears the field. If building the dialog throws, only the lock is freed.
     */
    private void showPinDialogAsync() {
        try {
            String paramString = getResources().getString(R.string.pls_enter_column);
            paramString = paramString.replace("*", "PIN");
            View view = View.inflate(this, R.layout.pin, null);
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            title.setText(paramString);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_close);
            // 显示错误提示信息
            TextView msg = (TextView) view.findViewById(R.id.tv_msg);
            String newMsg = getResources().getString(R.string.wrong_x);
            newMsg = newMsg.replace("*", "PIN");
            msg.setText(newMsg);
            // The error text appears only when AppSettings.pinAttempts is 2.
            if (AppSettings.pinAttempts == 2) {
                msg.setVisibility(View.VISIBLE);
            } else {
                msg.setVisibility(View.GONE);
            }
            EditText editText = (EditText) view.findViewById(R.id.edit_pin);
            TextView tv3 = (TextView) view.findViewById(R.id.tv_reset);
            TextView tv2 = (TextView) view.findViewById(R.id.tv_ok);
            Dialog paramDialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            InputMethodManager paramInputMethodManager = (InputMethodManager) getSystemService("input_method");
            imageView.setOnClickListener(fmActivity -> {
                onPinCancel(paramInputMethodManager, editText, paramDialog, fmActivity);
            });
            paramDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            paramDialog.setContentView(view);
            // The wrong-PIN text also serves as the message for an empty entry.
            final String emptyPinMessage = newMsg;
            tv2.setOnClickListener(fmActivity -> {
                onPinConfirm(editText, emptyPinMessage, paramInputMethodManager, paramDialog, fmActivity);
            });
            tv3.setOnClickListener(fmActivity -> {
                clearPinText(editText, fmActivity);
            });
            paramDialog.setCancelable(false);
            paramDialog.show();
            editText.setSelected(true);
        } catch (Exception ignored) {
            ready = true;
        }
    }

    /**
     * Each call starts a new thread, so the network work stays off the main thread. Results reach
     * the screen through static fields that later updateUi calls read.
     */
    private void startArtworkLoad(String imageType, String imageUrl) {
        new Thread(() -> {
            loadArtworkImage(imageUrl, imageType);
        }).start();
    }

    /**
     * Ticks every second. recordStatus 0 or 2 sets recordOp to 1 and shows a steady icon.
     * recordStatus 1 sets it to 0 and alternates the normal and disabled icons, a two-second cycle.
     * startRecording passes recordOp on.
     */
    public void startRecordBlink() {
        try {
            blinkCount = 0;
            // Removes an earlier loop so repeated calls do not stack timers.
            stopRecordBlink();
            blinkHandler = new Handler();
            blinkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppSettings.recordStatus) {
                        case 0:
                            AppSettings.recordOp = 1;
                            updateRecordIcon();
                            break;
                        case 1:
                            AppSettings.recordOp = 0;
                            blinkCount++;
                            if (blinkCount % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 2:
                            AppSettings.recordOp = 1;
                            updateRecordIcon();
                            break;
                    }

                    blinkHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the device for /gochild?id=1 while holding the lock, then lets checkSwUpdate decide
     * where the app goes next. Back, the up arrow and failed commands all end up here.
     */
    public void requestHomeScreen() {
        if (!ready) return;
        ready = false;
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("");
        cancelPendingTasks();
        taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    String gochildUrl = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                    new HttpRequest(gochildUrl, 30000);

                    taskHandler = new Handler();
                    taskHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                checkSwUpdate();
                            } else {
                                taskHandler.postDelayed(this, 200);
                            }
                        }
                    }, 1000);

                } else {
                    taskHandler.postDelayed(this, 200);
                }
            }
        }, 100);
    }

    /**
     * Builds AppSettings.favoriteItems from the /GetFMFAVlist reply. Each <item> becomes {freq,
     * status}, and an item without <Freq> is dropped. Items are added while the list is shorter
     * than 5, or shorter than presetCount when that is positive, whichever allows more.
     */
    public void parseFavoriteList() {
        String status = AppSettings.serverResponse;
        try {
            AppSettings.favoriteItems = new JSONArray();
            // One JSONObject collects the fields of the current <item>. It is replaced after each
            // </item>, so values never carry over between items.
            JSONObject item = new JSONObject();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            StringReader reader = new StringReader(status);
            parser.setInput(reader);
            int eventType = parser.getEventType();
            String tagName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                    byte matched = -1;
                    switch (tagName) {
                        case "Freq":
                            matched = 0;
                            break;
                        case "status":
                            matched = 1;
                            break;
                        default:
                            break;
                    }
                    switch (matched) {
                        case 0:
                            String freqValue = parser.getText();
                            if (freqValue != null) {
                                item.put("freq", freqValue.trim());
                            }
                            break;
                        case 1:
                            String statusValue = parser.getText();
                            if (statusValue != null) {
                                item.put("status", statusValue);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = parser.getName();
                    // Example with presetCount 0: a sixth item is not added, because the list
                    // already holds 5.
                    if (endTag.equals("item")) {
                        if (!item.isNull("freq") && ((AppSettings.presetCount > 0 && AppSettings.favoriteItems.length() < AppSettings.presetCount) || (AppSettings.favoriteItems.length() < 5))) {
                            AppSettings.favoriteItems.put(item);
                        }
                        item = new JSONObject();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            status = "Error";
        } finally {
            // An empty list shows the no-signal toast. updateUi and onCommandDone run on every
            // path, so the lock is freed even after a parse error.
            if (AppSettings.favoriteItems.length() == 0) {
                Toast.makeText(hostActivity, R.string.no_signal, Toast.LENGTH_LONG).show();
            }
            updateUi();
            onCommandDone(status);
        }
    }

    /**
     * Reads <SWUpdate> from the /gochild reply into AppSettings.currentYear, sets
     * AppSettings.artworkUrl to "N", frees the lock and leaves the screen. A reply containing
     * "INVALID_CMD" or a parse failure restarts the app; any other reply goes to MainActivity.
     */
    public void checkSwUpdate() {
        String response = AppSettings.serverResponse;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            StringReader reader = new StringReader(response);
            parser.setInput(reader);
            int eventType = parser.getEventType();
            String tagName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                    switch (tagName) {
                        case "SWUpdate":
                            AppSettings.currentYear = parser.getText();
                            break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            response = "Error";
        } finally {
            AppSettings.artworkUrl = "N";
            navigatingAway = true;
            ready = true;
            if (response.contains("INVALID_CMD") || response.equals("Error")) {
                AllApplication.getInstance().restartApp(hostActivity);
            } else {
                returnToMain();
            }

        }
    }

    /**
     * Non-cancelable confirm dialog: the close icon only dismisses it, and yes runs confirmQuit.
     */
    public void showQuitDialog() {
        View inflate = View.inflate(hostActivity, R.layout.alert, null);
        final TextView title = (TextView) inflate.findViewById(R.id.tv_alert_title);
        final TextView msg = (TextView) inflate.findViewById(R.id.tv_alert_msg);
        final TextView tv1 = (TextView) inflate.findViewById(R.id.tv_ok);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.iv_close);
        title.setText(R.string.quit);
        msg.setText(R.string.msg_exit);
        final Dialog paramDialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        imageView.setOnClickListener(fmActivity -> {
            dismissQuitDialog(paramDialog, fmActivity);
        });
        tv1.setText(R.string.yes);
        tv1.setOnClickListener(fmActivity -> {
            confirmQuit(paramDialog, fmActivity);
        });
        paramDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        paramDialog.setContentView(inflate);
        paramDialog.setCancelable(false);
        paramDialog.show();
    }

    /**
     * Starts RecordRequest with recordOp, locks the button and checks the session
     * every second. The icon is refreshed only when the reply holds <rt>OK</rt> and the value
     * captured at start was 0.
     */
    public void startRecording() {
        final int restartStep = 0;
        int recordingMode = AppSettings.recordOp;
        // Polling stops while the record request runs and restarts in the callback.
        cancelPendingTasks();
        new RecordRequest(AppSettings.recordOp);
        loadingLayout.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);
        taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    startStatusPolling(1000);
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>")
                            && recordingMode == restartStep) {
                        updateRecordIcon();
                    }
                } else {
                    taskHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);

    }

    /**
     * Two-choice dialog: the op button is made visible for Auto and ok is relabelled Mono. The
     * close icon dismisses it without changes.
     */
    public void showStereoDialog() {
        try {
            Dialog dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            View view = View.inflate(hostActivity, R.layout.alert, null);
            final TextView title = view.findViewById(R.id.tv_alert_title);
            final TextView msg = view.findViewById(R.id.tv_alert_msg);
            final TextView op = view.findViewById(R.id.tv_op);
            final TextView ok = view.findViewById(R.id.tv_ok);
            ImageView imageView = view.findViewById(R.id.iv_close);
            imageView.setOnClickListener(fmActivity -> {
                dismissStereoDialog(dialog, fmActivity);
            });
            title.setText(R.string.fm);
            msg.setText(R.string.stereo_set);
            op.setVisibility(View.VISIBLE);
            op.setText(R.string.auto);
            op.setOnClickListener(fmActivity -> {
                setStereoAuto(dialog, fmActivity);
            });
            ok.setText(R.string.mono);
            ok.setOnClickListener(fmActivity -> {
                setStereoMono(dialog, fmActivity);
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the blink loop. startRecordBlink calls it first, so only one loop runs at a time.
     */
    public void stopRecordBlink() {
        try {
            if (blinkHandler != null)
                blinkHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles rotation inside this instance: rereads the screen size, loads the matching layout
     * and rebinds all views. Static state such as the frequency and presets survives. bindViews
     * calls resetUi, so station and track text stay blank until the next status reply.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        new ScreenSizeReader(hostActivity);
        setContentView(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.fm_landscape : R.layout.fm);
        bindViews();
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * If the local address cannot be resolved, the screen goes straight to MainActivity. Otherwise
     * it resets state, picks a layout, starts AppService for the FM path and binds the views. With
     * extras, it either resumes polling (from "list", the default) or tunes to slot "pos". Without
     * extras, it requests /gochild?id=5 and checks that the reply contains <id>5</id>.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int portraitLayout = R.layout.fm;
        // A first layout is set before the address check; the final one is chosen below.
        setContentView(R.layout.fm);
        AllApplication.getInstance().addActivity(this);
        if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
            returnToMain();
        } else {
            hostActivity = this;
            ready = false;
            scanning = false;
            navigatingAway = false;
            frequency = 0.0;
            rdsText = "";
            returnedFromSpotify = false;
            AppSettings.searchText = "";
            new ScreenSizeReader(this);
            resetUi();
            // The landscape layout is chosen when AppSettings.currentIndex is below
            // AppSettings.progressSeconds, compared after ScreenSizeReader has run.
            setContentView(AppSettings.currentIndex < AppSettings.progressSeconds ? R.layout.fm_landscape : portraitLayout);
            String activityName = AppSettings.appPackage + ".FMActivity";
            Intent intent = new Intent();
            intent.setClass(hostActivity, AppService.class);
            intent.putExtra("act", activityName);
            intent.putExtra("path", "FM");
            startService(intent);
            // Set before bindViews, which copies it into frequencyView.
            frequencyText = "000.00";
            bindViews();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String from = extras.getString("from", "list");
                String position = extras.getString("pos", "");
                frequencyText = extras.getString("freq", "000.00");
                // The lock is freed first because tuneToFavorite returns at once while ready is
                // false.
                ready = true;
                updateUi();
                if (from.equals("list")) {
                    loadingLayout.setVisibility(View.GONE);
                    updateUi();
                    startStatusPolling(500);
                } else {
                    tuneToFavorite(position);
                }
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                taskHandler = new Handler();
                taskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String fmUrl = "http://" + AppSettings.serverAddress + "/gochild?id=5";
                            new HttpRequest(fmUrl, 30000);

                            taskHandler = new Handler();
                            taskHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        ready = true;
                                        if (AppSettings.serverResponse.contains("<id>5</id>")) {
                                            // An empty favourite list is loaded now, unless an
                                            // auto search is running. Otherwise the command simply
                                            // ends and polling resumes.
                                            if (AppSettings.favoriteItems.length() == 0 && !scanning) {
                                                requestFavoriteList();
                                            } else {
                                                onCommandDone("");
                                            }
                                        } else {
                                            // A reply without <id>5</id> goes through
                                            // requestHomeScreen.
                                            requestHomeScreen();
                                        }
                                    } else {
                                        taskHandler.postDelayed(this, 200);
                                    }
                                }
                            }, 1000);
                        } else {
                            taskHandler.postDelayed(this, 100);
                        }
                    }
                }, 100);
            }
            // Downloaded artwork is scaled to these resource sizes.
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.img_logo_s);
            logoWidth = logo.getWidth();
            logoHeight = logo.getHeight();
            defaultAlbumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_album);
            albumWidth = defaultAlbumBitmap.getWidth();
            albumHeight = defaultAlbumBitmap.getHeight();
        }
    }

    /**
     * The home item is hidden, and rescan and favourites are shown. The IR item follows sfExist
     * each time invalidateOptionsMenu rebuilds the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_rescan).setVisible(true);
        menu.findItem(R.id.action_fav).setVisible(true);
        menu.findItem(R.id.action_sf_ir).setVisible(sfExist);
        return true;
    }

    /**
     * When onStop set AppSettings.isAutoPlay, this tells AppService to quit. Pending steps and the
     * blink loop are cleared afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(hostActivity, AppService.class);
                startService(intent);
            }
            cancelPendingTasks();
            stopRecordBlink();
        } catch (Exception ignored) {
        }
    }

    /**
     * Back goes through requestHomeScreen instead of finishing the activity directly. Other keys
     * are reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            requestHomeScreen();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            requestHomeScreen();
            return true;
        }
        if (itemId == R.id.action_rescan) {
            // Rescan takes the lock. While a search runs it only shows a toast. Otherwise the
            // confirm dialog either frees the lock through cancelAutoSearch or carries it into
            // confirmAutoSearch.
            if (ready) {
                ready = false;
                if (scanning) {
                    Toast.makeText(hostActivity, R.string.scan, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        View view = View.inflate(hostActivity, R.layout.alert, null);
                        TextView title = (TextView) view.findViewById(R.id.tv_alert_title);
                        TextView msg = (TextView) view.findViewById(R.id.tv_alert_msg);
                        TextView ok = (TextView) view.findViewById(R.id.tv_ok);
                        ImageView imageView = (ImageView) view.findViewById(R.id.iv_close);
                        title.setText(R.string.fm);
                        msg.setText(R.string.msg_auto_search);
                        Dialog dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        imageView.setOnClickListener(fmActivity -> {
                            cancelAutoSearch(dialog, fmActivity);
                        });
                        ok.setText(R.string.ok);
                        ok.setOnClickListener(fmActivity -> {
                            confirmAutoSearch(dialog, fmActivity);
                        });
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(view);
                        dialog.setCancelable(false);
                        dialog.show();
                    } catch (Exception e) {
                        ready = true;
                        onCommandDone("");
                    }
                }
            }
            return true;
        }
        // Favourites opens FMListActivity, unless an auto search is running.
        if (itemId == R.id.action_fav) {
            if (scanning) {
                Toast.makeText(hostActivity, R.string.scan, Toast.LENGTH_SHORT).show();
            } else {
                navigatingAway = true;
                cancelPendingTasks();
                Intent intent = new Intent();
                intent.setClass(hostActivity, FMListActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
            return true;
        }
        if (itemId == R.id.action_sf_ir) {
            openIrActivity();
            return true;
        }
        if (itemId == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (returnedFromSpotify) {
                waitForDeviceReply(AppSettings.pinCode);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks auto play when the screen stops without having started its own navigation; onDestroy
     * reads the result.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppSettings.isAutoPlay = !navigatingAway;
    }

    /**
     * Lists the slots the current frequency can overwrite. Visible slots are presetCount capped at
     * the number of favourites, but slot 1 is always shown. A non-positive presetCount leaves
     * every text at "000.00".
     */
    public void showAddPresetDialog() {
        try {
            String fm1 = "000.00";
            String fm2 = "000.00";
            String fm3 = "000.00";
            String fm4 = "000.00";
            String fm5 = "000.00";
            int count = AppSettings.presetCount;
            // Example: presetCount 5 with 3 favourites shows slots 1 to 3 with their frequencies.
            // presetCount 0 gives count 0, so only slot 1 shows, reading "000.00".
            if (count > AppSettings.favoriteItems.length()) {
                count = AppSettings.favoriteItems.length();
            }
            for (int i = 0; i < count; i++) {
                String itemFreq = AppSettings.favoriteItems.getJSONObject(i).getString("freq");
                switch (i) {
                    case 0:
                        fm1 = itemFreq;
                        break;
                    case 1:
                        fm2 = itemFreq;
                        break;
                    case 2:
                        fm3 = itemFreq;
                        break;
                    case 3:
                        fm4 = itemFreq;
                        break;
                    case 4:
                        fm5 = itemFreq;
                        break;
                }
            }
            View view = View.inflate(this, R.layout.add_fav, null);
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            TextView p1 = (TextView) view.findViewById(R.id.tv_p1);
            TextView p2 = (TextView) view.findViewById(R.id.tv_p2);
            TextView p3 = (TextView) view.findViewById(R.id.tv_p3);
            TextView p4 = (TextView) view.findViewById(R.id.tv_p4);
            TextView p5 = (TextView) view.findViewById(R.id.tv_p5);
            TextView add = (TextView) view.findViewById(R.id.tv_add);
            p4.setVisibility(View.VISIBLE);
            p5.setVisibility(View.VISIBLE);
            add.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_close);
            Dialog dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            imageView.setOnClickListener(fmActivity -> {
                dismissPresetDialog(dialog, fmActivity);
            });
            title.setText(R.string.preset);
            p1.setText(fm1);
            p2.setText(fm2);
            p3.setText(fm3);
            p4.setText(fm4);
            p5.setText(fm5);
            p1.setOnClickListener(fmActivity -> {
                onSaveFavorite1(dialog, fmActivity);
            });
            p2.setOnClickListener(fmActivity -> {
                onSaveFavorite2(dialog, fmActivity);
            });
            p3.setOnClickListener(fmActivity -> {
                onSaveFavorite3(dialog, fmActivity);
            });
            p4.setOnClickListener(fmActivity -> {
                onSaveFavorite4(dialog, fmActivity);
            });
            p5.setOnClickListener(fmActivity -> {
                onSaveFavorite5(dialog, fmActivity);
            });
            if (count < 2) {
                p2.setVisibility(View.GONE);
            }
            if (count < 3) {
                p3.setVisibility(View.GONE);
            }
            if (count < 4) {
                p4.setVisibility(View.GONE);
            }
            if (count < 5) {
                p5.setVisibility(View.GONE);
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the current frequency in slot position through /SetFMFAV while holding the lock,
     * splitting frequencyText at the dot: "98.10" sends freqhigh=98 and freqlow=10. One second
     * later onFavoriteSet reads the reply. A synchronous exception stores its text as the reply,
     * so onFavoriteSet still runs and frees the lock.
     */
    public void saveFavorite(int position) {
        try {
            if (!ready) return;
            ready = false;
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);
            cancelPendingTasks();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String[] parts = frequencyText.split("\\.");
                        String high = parts[0].trim();
                        String low = parts[1].trim();
                        String setFavUrl = "http://" + AppSettings.serverAddress + "/SetFMFAV?fav=" + position + "&freqhigh=" + high + "&freqlow=" + low;
                        new HttpRequest(setFavUrl, 5000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    onFavoriteSet();
                                } else {
                                    taskHandler.postDelayed(this, 200);
                                }
                            }
                        }, 1000);

                    } else {
                        taskHandler.postDelayed(this, 200);
                    }
                }
            }, 100);
        } catch (Exception e) {
            AppSettings.serverResponse = e.toString();
            onFavoriteSet();
        }
    }

    /**
     * Opens MainActivity and finishes this screen. Callers set navigatingAway themselves when they
     * need to, as checkSwUpdate does.
     */
    public void returnToMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Fetches /GetFMFAVlist while holding the lock and passes the reply to parseFavoriteList,
     * which ends the command. A call made while the lock is taken is ignored, which is why callers
     * set ready to true first.
     */
    public void requestFavoriteList() {
        try {
            if (!ready) return;
            ready = false;
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);
            cancelPendingTasks();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String favListUrl = "http://" + AppSettings.serverAddress + "/GetFMFAVlist";
                        new HttpRequest(favListUrl, 30000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    parseFavoriteList();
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
        } catch (Exception e) {
            ready = true;
        }
    }

    /**
     * Background search for the current track. It gets a client-credentials token when none is
     * cached in AppSettings.notificationText, searches tracks by the cleaned song title, and
     * stores the uri of a matching result in spotifyUri. It reads the static song and artist
     * fields when it runs.
     */
    private static class SpotifyTrackLookup extends Thread {

        public void run() {
            super.run();
            try {
                // The token is fetched once and reused until a failure clears it in the catch
                // block.
                if (AppSettings.notificationText == null || AppSettings.notificationText.isEmpty()) {
                    final String key = AppSettings.clientKey + ":" + AppSettings.apiKey;
                    // The Basic credentials are clientKey:apiKey encoded with NO_WRAP, so the
                    // header contains no line breaks.
                    final String code = Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
                    final String url = "https://accounts.spotify.com/api/token";
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("grant_type", "client_credentials");
                    final String body = Jsoup.connect(url).header("Accept-Language", "en").header("Authorization", "Basic " + code).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").data(paramsMap).ignoreContentType(true).ignoreHttpErrors(true).header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8").post().select("body").text();
                    final JSONObject json = new JSONObject(body);
                    AppSettings.notificationText = json.getString("access_token");
                }

                // Cleared first, so a search with no match leaves the label hidden.
                spotifyUri = null;
                String searchTrack = song;
                // Text from the first "(" or "[" onward is cut, but only when that character is
                // not at index 0. Example: "Song Name (Radio Edit)" becomes "song name".
                int i = searchTrack.indexOf("(");
                if (i > 0) {
                    searchTrack = searchTrack.substring(0, i);
                }

                int j = searchTrack.indexOf("[");
                if (j > 0) {
                    searchTrack = searchTrack.substring(0, j);
                }

                searchTrack = searchTrack.trim();
                searchTrack = searchTrack.toLowerCase();
                String url = "https://api.spotify.com/v1/search?q=" + searchTrack + "&type=track";
                String body = Jsoup.connect(url).header("Authorization", "Bearer " + AppSettings.notificationText).ignoreContentType(true).ignoreHttpErrors(true).get().select("body").text();
                JSONObject json = new JSONObject(body);
                // The reply is read as tracks.items; a missing key throws and lands in the catch
                // block.
                url = json.getString("tracks");
                body = new JSONObject(url).getString("items");
                String searchArtist = artist;
                i = searchArtist.indexOf("(");
                if (i > 0) {
                    searchArtist = searchArtist.substring(0, i);
                }

                j = searchArtist.indexOf("[");
                if (j > 0) {
                    searchArtist = searchArtist.substring(0, j);
                }

                // Featuring markers become spaces, matched case-sensitively before lowercasing,
                // and the loop later removes all spaces. Example: "Artist A feat. Artist B" ends
                // as "artistaartistb".
                searchArtist = searchArtist.replace("f/", " ");
                searchArtist = searchArtist.replace("f.", " ");
                searchArtist = searchArtist.replace("ft.", " ");
                searchArtist = searchArtist.replace("feat.", " ");
                searchArtist = searchArtist.trim();
                searchArtist = searchArtist.toLowerCase();
                boolean matchArtist = false;
                boolean matchTrack = false;
                JSONArray jsonArray2 = new JSONArray(body);

                for (int k = 0; k < jsonArray2.length(); ++k) {
                    JSONObject obj2 = jsonArray2.getJSONObject(k);
                    String artistStr = obj2.optString("artists");
                    JSONArray artistArray = new JSONArray(artistStr);
                    // Only the first listed artist of each result is compared, lowercased and with
                    // spaces removed.
                    JSONObject artistObj = artistArray.getJSONObject(0);
                    String artistName = artistObj.optString("name", "");
                    String foundArtist = artistName.toLowerCase();
                    foundArtist = foundArtist.replace(" ", "");
                    searchArtist = searchArtist.replace(" ", "");
                    if (foundArtist.equals(searchArtist)) {
                        matchArtist = true;
                    }

                    String foundTrack = obj2.optString("name");
                    foundTrack = foundTrack.toLowerCase();
                    // A title counts as matching when either string contains the other, so "song
                    // name" matches "song name - remastered".
                    if (foundTrack.equals(searchTrack) || foundTrack.contains(searchTrack) || searchTrack.contains(foundTrack)) {
                        matchTrack = true;
                    }

                    String uri = obj2.optString("uri");
                    // matchArtist and matchTrack are not reset between results, so the stored uri
                    // is that of the first result at which both have become true.
                    if (matchTrack && matchArtist) {
                        spotifyUri = uri;
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure, including a reply without the expected keys, clears the uri and the
                // cached token, so the next lookup starts with a new token.
                spotifyUri = null;
                AppSettings.notificationText = null;
            }
        }
    }
}
