/*
 * Drives a remote player screen: it asks a networked device over HTTP to play one cloud stream,
 * then keeps the views in step with the track title, artist, album, cover, time, format, volume
 * and rating that land in AppSettings. playTrack starts each track, parseTrackResponse and
 * parseNavigation fill AppSettings with event URLs, rating actions, quality streams and prev/next
 * targets, and refreshPlayer copies those fields into the views once per second through the
 * schedulePoll loop. Event commands go out through sendCommand, and handleCommandResponse turns a
 * command's JSON result into rating icons, dialogs or a new poll. Retried JSON fetches run on a
 * HandlerThread and come back through jsonHandler, resultHandler and handleMessage on the UI
 * thread. Before most new requests cancelCallbacks clears both the poll loop and the current
 * mainHandler chain, and the exit paths goBack, openCloudHome and returnToMain each clear isActive
 * first, so a second tap on any of them does nothing.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

/**
 * Player screen for one cloud track. It talks to the device through HttpRequest, which reports
 * back through the shared AppSettings.isSessionReady and AppSettings.serverResponse. Most chains
 * below wait until isSessionReady is true before starting their next request, then read the result
 * from serverResponse. Much of the screen state is static, so it outlives a single instance of this
 * activity.
 */
public class CloudMusicActivity extends AppCompatActivity {
    /**
     * Set from the "from" intent extra in onCreate; the value "BPM" makes playTrack call
     * back_play_airable and keeps parseTrackResponse and parseNavigation from sending a start
     * event. navigate and sendVolumeOrList reset it to "", so every later track takes the normal
     * path.
     */
    private static String sourceType;
    /**
     * Its background is either the plain gradient drawable or a blurred copy of the current cover,
     * set by initViews, refreshPlayer and the track-reset paths.
     */
    private LinearLayout blurLayout;
    /**
     * Overlay shown while a request is in flight; the handlers that finish a request hide it
     * again.
     */
    private LinearLayout loadingLayout;
    private TextView statusText;
    /**
     * Shows AppSettings.yearFilter, which playTrack and parseTrackResponse set to the current
     * track title.
     */
    private MarqueeText playingTitle;
    /**
     * Shows AppSettings.clientIdText, which holds "--:--:--" until the polled state supplies a
     * value.
     */
    private TextView durationText;
    /**
     * Shows AppSettings.userRegion, which navigate and handleNavResponse set to the title of the
     * entry's first stream, or "- - -" when none is known.
     */
    private TextView formatText;
    /**
     * Holds both thumb buttons; it stays hidden until updateRatingButtons gets through without an
     * exception.
     */
    private LinearLayout rateLayout;
    private ImageView thumbUpButton;
    private ImageView thumbDownButton;
    /**
     * Opens the quality dialog; refreshPlayer shows it once per track when
     * AppSettings.pendingArtists holds the stream list.
     */
    private ImageView moreButton;
    private MarqueeText artistText;
    private MarqueeText albumText;
    private ImageView trackImage;
    /**
     * Set to this in onCreate and used as the context for dialogs, service intents and activity
     * starts.
     */
    private Activity hostActivity;
    private ImageView prevButton;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView nextButton;
    /**
     * muteIcon and volumeIcon are toggled so that exactly one shows: the mute icon when
     * AppSettings.scanProgress is 1 or the level is 0.
     */
    private ImageView muteIcon;
    private ImageView volumeIcon;
    /**
     * Its range is 0 to AppSettings.volumeLevel and its progress follows AppSettings.shuffleMode
     * on every poll tick.
     */
    private SeekBar volumeSeekBar;
    /**
     * Row showing the next track's title; updateNavigationButtons shows it only when a next URL
     * exists and isSearchPending is false.
     */
    private LinearLayout nextLayout;
    private TextView nextLabel;
    private MarqueeText nextTitle;
    /**
     * Display name picked from AppSettings.cacheKey in initViews; it becomes the title of the
     * skip-limits dialog and stays empty for unknown keys.
     */
    private static String serviceName;
    /**
     * Query string of the form "vol=N&mute=M" built by the volume buttons, icons and seek bar;
     * sendVolume appends it to the setvol URL.
     */
    private static String volumeCommand;
    /**
     * Body of the last back or back_stop reply; handleCommandResponse reuses it to leave the
     * screen when a "stop" command comes back empty.
     */
    private static String lastBackResponse;
    /**
     * Written by fetchJson only when a fetch succeeds, so a failing fetch still posts whatever
     * body this held before, or null on the first call.
     */
    private static String responseJson;
    // ratingState holds "positive", "neutral", or "negative" based on the current track rating
    private static String ratingState;
    // navigatingAway is true when the activity is left on purpose.
    // onStop stores its inverse so onDestroy knows whether to tell AppService to quit.
    private static boolean navigatingAway;
    // clickEnabled is a debounce/guard flag — set to false at the start of any user action
    // and restored to true on success, error, or timeout. Prevents double-taps and
    // concurrent requests.
    private FloatingActionButton recordButton;
    private static boolean clickEnabled;
    /**
     * Guards the info dialog: cleared while it is open and restored by onInfoClose, so a repeated
     * menu tap cannot stack dialogs.
     */
    private static boolean infoEnabled;
    /**
     * True while the screen drives the device; the poll loop refreshes only while it holds, and
     * the exit paths clear it so their request chain starts once.
     */
    static boolean isActive;
    /**
     * These three URLs are filled from AppSettings.pendingAlbums by updateRatingButtons and sent by
     * the thumb buttons.
     */
    private static String positiveRateUrl;
    private static String neutralRateUrl;
    private static String negativeRateUrl;
    /**
     * Action string of the last successful command result, such as "rate.positive"; a non-empty
     * value outranks the "active" flags in updateRatingButtons, and every new track clears it.
     */
    private static String rateAction;
    /**
     * Makes refreshPlayer build the rating buttons once per track; cleared whenever a new track
     * starts or the layout is rebuilt.
     */
    private static boolean ratingsShown;
    /**
     * Makes refreshPlayer wire the quality button once per track; cleared together with
     * ratingsShown.
     */
    private static boolean moreShown;
    /**
     * Lets refreshPlayer invalidate the options menu once, when AppSettings.tokenCache first
     * becomes non-null, so the info item can appear.
     */
    private static boolean menuRefreshed;
    /**
     * Set when the play response is empty or "Error", or no start event can be sent;
     * startCloudService then schedules a poll after 500 ms.
     */
    private static boolean retryPending;
    /**
     * True from a thumb tap until handleCommandResponse runs, keeping the loading overlay visible
     * in refreshPlayer.
     */
    private static boolean ratingPending;
    // retryAttempted is set to true after one automatic retry of a failed command; the next handled
    // result clears it.
    private static boolean retryAttempted;
    /**
     * The stream chosen in the quality dialog. onQualityConfirm compares it with
     * AppSettings.sortKey.
     */
    private static String selectedUrl;
    /**
     * Holds the skip-limits, quit or info dialog so that its button handlers can dismiss it.
     */
    private Dialog currentDialog;
    /**
     * Index last passed to playTrack; a quality change replays the same track with it.
     */
    private int songIndex;
    /**
     * Placeholder cover decoded once in onCreate and shown while the next track's cover loads.
     */
    private static Bitmap defaultCover;
    /**
     * Last bitmap put on screen; refreshPlayer compares by reference, so the blur is recomputed
     * only when AppSettings.thumbnailBitmap is replaced by a new object.
     */
    private static Bitmap lastCover;
    /**
     * Counts blink ticks while recording; its parity picks which record image shows.
     */
    private int blinkCount;
    /**
     * Shows AppSettings.productIdText, "--:--:--" until known.
     */
    private TextView timeView;
    /**
     * Each request chain replaces this with a new Handler and re-posts through it, and
     * cancelCallbacks removes callbacks only from the instance it holds at that moment.
     */
    Handler mainHandler;
    /**
     * Runs the one-second refresh loop started by schedulePoll; schedulePoll, onStop and
     * cancelCallbacks clear it.
     */
    private Handler statePollHandler;
    /**
     * Runs the one-second record-button loop of startBlink until cancelBlink.
     */
    private Handler blinkHandler;
    /**
     * Bound to the "GetJSON" HandlerThread made by startJsonFetch; each new fetch quits the looper
     * of the previous one.
     */
    private Handler jsonHandler;
    /**
     * UI-thread handler built in onCreate with handleMessage as its callback; handleJsonMessage
     * forwards fetch results here.
     */
    private Handler resultHandler;

    /**
     * Starts playback of a track on the device.
     * Sends the play request and then parses the response once the request is done.
     */
    private void playTrack(String trackTitle, String streamUrl, int trackIndex) {
        try {
            // Clears older polls and wait chains, so none of them reads this request's reply from
            // serverResponse.
            cancelCallbacks();
            updateNavigationButtons();

            loadingLayout.setVisibility(View.VISIBLE);
            // Clearing the three once-per-track flags lets refreshPlayer show the menu, quality
            // button and rating row again for the new track.
            menuRefreshed = false;
            moreShown = false;
            ratingsShown = false;
            clickEnabled = false;
            // The requested title shows at once; parseTrackResponse later replaces it with the
            // title the server returns.
            AppSettings.yearFilter = trackTitle;
            AppSettings.currentPlayUrl = streamUrl;
            songIndex = trackIndex;

            // Per-track state is reset before the request; isAuthorized true makes refreshPlayer
            // keep the loading overlay up and hide quality and rating until schedulePoll clears
            // it.
            AppSettings.artworkUrl = "Y";
            AppSettings.shareUrl = "N";
            AppSettings.isAuthorized = true;
            AppSettings.userName = "1";
            AppSettings.lastResponse = getString(R.string.connecting);
            AppSettings.productIdText = "--:--:--";
            AppSettings.clientIdText = "--:--:--";
            // lastDownloadUrl and lastAuthUrl hold the pause and start event URLs that
            // parseTrackResponse fills; sendPlayPause sends an event only while they are non-null.
            AppSettings.lastDownloadUrl = null;
            AppSettings.lastAuthUrl = null;
            AppSettings.userEmail = "";
            AppSettings.pendingArtists = null;
            AppSettings.pendingAlbums = null;
            AppSettings.tokenCache = null;
            AppSettings.thumbnailBitmap = null;
            // sortKey keeps the stream that is playing; the quality dialog pre-checks it and
            // onQualityConfirm compares the chosen stream with it.
            AppSettings.sortKey = streamUrl;
            selectedUrl = streamUrl;

            String url;
            // A "BPM" source plays through a fixed URL with no title or stream parameters, and the
            // status shows "playing" at once.
            if (sourceType.equals("BPM")) {
                url = "http://" + AppSettings.serverAddress + "/back_play_airable";
                AppSettings.userName = "3";
                AppSettings.lastResponse = getString(R.string.playing);
            } else {
                String encoded = URLEncoder.encode(trackTitle, "UTF-8");
                byte[] bytes = encoded.getBytes();
                // the device accepts at most 64 bytes for the encoded name
                if (bytes.length > 64) {
                    // cut grows by one on each pass, so each pass encodes one more trailing
                    // character less of the title.
                    int cut = 1;
                    while (bytes.length > 64) {
                        bytes = encoded.getBytes();
                        encoded = URLEncoder.encode(trackTitle.substring(0, trackTitle.length() - cut), "UTF-8");
                        cut++;
                    }
                }
                // Only the name is URL-encoded; the stream URL and trackIndex go into the query as
                // given, song_N carrying the index.
                url = "http://" + AppSettings.serverAddress + "/AirablePlay?name=" + encoded + "&url=" + streamUrl + "&song_N=" + trackIndex;
            }

            // refreshPlayer runs before the request so the reset placeholders and loading overlay
            // appear at once.
            refreshPlayer();
            // The reply arrives later in AppSettings.serverResponse, with isSessionReady marking
            // completion; the loop below waits for both.
            new HttpRequest(url, 60000);
            mainHandler = new Handler();
            // Checks every 200 ms after a first 1 s delay; an empty reply keeps it waiting, so
            // parseTrackResponse runs once per request.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                        parseTrackResponse();
                    } else {
                        mainHandler.postDelayed(this, 200);
                    }
                }
            };
            mainHandler.postDelayed(runnable, 1000);
        } catch (Exception e) {
            // isActive is forced true first because goBack does nothing while it is false;
            // artworkUrl "N" makes goBack choose back_stop when lastCommand is "Y".
            AppSettings.artworkUrl = "N";
            isActive = true;
            goBack();
        }
    }

    /**
     * Shows the "skip limits" / subscribe dialog.
     */
    private void showSkipLimitsDialog() {
        try {
            // Reached from onNextClick when the stored skip data reports zero available skips;
            // setCancelable(false) leaves only the close and subscribe buttons as ways out.
            View view = View.inflate(hostActivity, R.layout.alert, null);
            TextView title = view.findViewById(R.id.tv_alert_title);
            TextView message = view.findViewById(R.id.tv_alert_msg);
            TextView okBtn = view.findViewById(R.id.tv_ok);
            ImageView closeBtn = view.findViewById(R.id.iv_close);
            title.setText(serviceName);
            message.setText(R.string.skip_limits);
            okBtn.setText(R.string.subscribe);
            currentDialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeBtn.setOnClickListener(this::onSkipLimitsDismiss);
            okBtn.setOnClickListener(this::onSubscribeClick);
            currentDialog.requestWindowFeature(1);
            currentDialog.setContentView(view);
            currentDialog.setCancelable(false);
            currentDialog.show();

        } catch (Exception e) {
            clickEnabled = true;
            // A non-empty searchText is handled by refreshPlayer as a pending command result, so
            // clearing it keeps the next poll from handling it again.
            AppSettings.searchText = "";
            schedulePoll(100);
        }
    }

    /**
     * Downloads the album cover image from imageUrl and stores it in AppSettings.thumbnailBitmap.
     * Called from a background thread. Network errors are ignored.
     */
    private void loadCover(String imageUrl) {
        try {
            // Runs on the thread from loadCoverAsync; the UI thread picks the bitmap up later
            // through refreshPlayer.
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Uses AppSettings.authorizationHeader, unlike fetchJson, which sends yearKey.
            connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            connection.setDoInput(true);
            connection.connect();
            // decodeStream gives null for a body that is not an image, and then nothing is stored.
            Bitmap cover = BitmapFactory.decodeStream(connection.getInputStream());
            if (cover != null) {
                // The bundled placeholder is decoded only for its size, so every cover is scaled
                // to the placeholder's width and height.
                Bitmap smallCover = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud_music);
                int width = smallCover.getWidth();
                int height = smallCover.getHeight();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                cover.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                if (cover.getWidth() != cover.getWidth()) width = width / 3 * 4;
                cover = Bitmap.createScaledBitmap(cover, width, height, true);
                // Storing a new bitmap object is what makes refreshPlayer's reference check redraw
                // the cover and blurred background.
                if (cover != null) AppSettings.thumbnailBitmap = cover;
            }
            connection.disconnect();
        } catch (Exception e) { /**/ }
    }

    /**
     * Parses AppSettings.serverResponse (JSON) after a play command.
     * <p>
     * Extracts: start/pause event URLs, rate actions, track title, flow mode, track id,
     * cover image URL (loaded asynchronously), quality streams and description,
     * then either requests the prev/next songs or sends the start event.
     */
    private void parseTrackResponse() {
        try {
            // Runs once per playTrack, when its wait loop sees a finished, non-empty reply.
            String result = AppSettings.serverResponse;
            retryPending = false;
            // An empty or "Error" reply is not parsed; retryPending makes startCloudService start
            // polling 500 ms after its 2.5 s delay.
            if (result.equals("Error") || result.equals("")) {
                retryPending = true;
            } else {
                JSONObject docs = new JSONObject(result);
                if (!docs.isNull("events")) {
                    // The events object gives the start and pause event URLs that sendCommand
                    // later sends.
                    JSONObject json = new JSONObject(docs.getString("events"));
                    AppSettings.lastAuthUrl = json.getString("start");
                    AppSettings.lastDownloadUrl = json.getString("pause");
                }
                if (!docs.isNull("content")) {
                    JSONObject json = new JSONObject(docs.getString("content"));
                    if (!json.isNull("actions")) {
                        String content = json.getString("actions");
                        // The action list is kept only when it contains rating actions;
                        // updateRatingButtons reads it through pendingAlbums.
                        if (content.contains("rate.positive")) {
                            AppSettings.pendingAlbums = new JSONArray(content);
                        }
                    }
                    if (!json.isNull("entries")) {
                        // When entries is present it replaces json, so title, id, images and
                        // streams are then read from the entry rather than from content.
                        json = new JSONObject(json.getString("entries"));
                    }
                    AppSettings.yearFilter = json.getString("title");
                    if (!json.isNull("url")) {
                        String content = json.getString("url");
                        // A track URL containing ":flow" sets isSearchPending, which makes the
                        // prev and next taps go through sendVolumeOrList("change") and hides the
                        // next-title row.
                        if (content.contains(":flow")) {
                            AppSettings.isSearchPending = true;
                            updateNavigationButtons();
                        }
                    }
                    if (!json.isNull("id")) {
                        String content = json.getString("id");
                        // id is a JSON array whose third element becomes trackKey; navigate looks
                        // for the same value in pendingPlaylists, so ["a","b","t42"] gives
                        // trackKey "t42".
                        JSONArray id = new JSONArray(content);
                        content = id.get(2).toString();
                        AppSettings.trackKey = content;
                    }
                    if (!json.isNull("images")) {
                        JSONArray images = new JSONArray(json.getString("images"));
                        String cover = "";
                        // Prefers the second image and falls back to the first when there is only
                        // one or the second has no url, so images [x, {url:""}] yield x's url.
                        if(images.length() > 1)
                            cover = images.getJSONObject(1).optString("url");
                        if(cover.equals(""))
                            cover = images.getJSONObject(0).optString("url");
                        // downloadStatus keeps the cover URL so that onCreate can load the cover
                        // again when the screen is recreated.
                        AppSettings.downloadStatus = cover;
                        loadCoverAsync(cover);
                    }
                    if (!json.isNull("streams")) {
                        JSONArray jsonArr = new JSONArray(json.getString("streams"));
                        // A single stream gives no choice, so pendingArtists and the quality
                        // button are set only for two or more streams.
                        if(jsonArr.length() > 1)
                            AppSettings.pendingArtists = jsonArr;
                    }
                    // The description is kept only for cacheKey "qobuz"; a non-null tokenCache
                    // turns on the info menu item.
                    if (!json.isNull("description") && AppSettings.cacheKey.equals("qobuz")) {
                        AppSettings.tokenCache = json.getString("description");
                    }
                }

                // Request prev/next navigation for the track if no playlist is known
                if (((AppSettings.pendingPlaylists == null) && (!AppSettings.isSearchPending || AppSettings.cacheKey.equals("deezer"))) || AppSettings.artistKey.equals("")) {
                    requestPrevNext();
                } else if (!sourceType.equals("BPM")) {
                    String url = AppSettings.lastAuthUrl;
                    if (url != null) {
                        clickEnabled = true;
                        // clickEnabled is restored first, since the start event is sent with no
                        // user action waiting on it.
                        sendCommand("start", url);
                    } else {
                        retryPending = true;
                    }
                } else {
                    retryPending = true;
                }
            }

            // The old poll loop is dropped; startCloudService decides after 2.5 s whether to start
            // a new one.
            if (statePollHandler != null) statePollHandler.removeCallbacksAndMessages(null);

            new Handler().postDelayed(() -> startCloudService(), 2500);
        } catch (Exception e) {
            // A reply that is not the expected JSON ends in a poll 500 ms later instead of leaving
            // the screen.
            schedulePoll(500);
        }
    }

    /**
     * Closes a dialog and re-enables the command-sending guard flag.
     */
    private static void closeDialog(Dialog dialog, View view) {
        try {
            // Static so the quality dialog's close lambda can use it; clickEnabled is restored
            // before dismiss, so it is restored even if dismiss throws.
            clickEnabled = true;
            dialog.dismiss();

        } catch (Exception e) { /**/ }
    }

    /**
     * Parses AppSettings.serverResponse (JSON) of a further playlist page and appends its entries
     * to AppSettings.pendingPlaylists.
     */
    private void parseSearchResults(String source) {
        // Called only from sendVolumeOrList("page") once the next playlist page has arrived.
        String result = AppSettings.serverResponse;
        try {
            // A reply that is not a JSON object ends in the cloud home screen rather than a
            // further parse.
            new JSONObject(result);
        } catch (JSONException e) {
            if (isActive) openCloudHome();
            return;
        }

        if (isActive) {
            try {
                if (!result.contains("INVALID_CMD")) {
                    JSONObject json = new JSONObject(result);
                    json = new JSONObject(json.getString("content"));
                    // Without "entries", result still holds the whole object, its parse as an
                    // array throws, and the catch opens the cloud home screen.
                    if (json.has("entries"))
                        result = json.getString("entries");
                    JSONArray jsonArray = new JSONArray();
                    if (!result.equals(""))
                        jsonArray = new JSONArray(result);
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        json = jsonArray.getJSONObject(i);
                        String entryId = json.optString("id", "");
                        String entryName = json.optString("title", "");
                        String artist = json.optString("artist", "");
                        String album = json.optString("album", "");
                        String description = json.optString("description", "");
                        String streams = json.optString("streams", "");
                        String images = json.optString("images", "");
                        // artist and album arrive as objects, and only their title strings are
                        // kept.
                        if (!artist.equals(""))
                            artist = new JSONObject(artist).getString("title");
                        if (!album.equals(""))
                            album = new JSONObject(album).getString("title");
                        String cover = "";
                        if (!images.equals("")) {
                            JSONArray jsonArr = new JSONArray(images);
                            if(jsonArr.length() > 1) {
                                cover = jsonArr.getJSONObject(1).optString("url");
                            }
                            if(cover.equals("")) cover = jsonArr.getJSONObject(0).optString("url");
                        }
                        // Entries without streams are not added, so the playlist can stay shorter
                        // than AppSettings.requestCount.
                        if (!streams.equals("")) {
                            // Only the first stream of each entry is stored, and its title becomes
                            // the entry's format.
                            JSONArray jsonArr = new JSONArray(streams);
                            String entryFormat = jsonArr.getJSONObject(0).optString("title");
                            String entryUrl = jsonArr.getJSONObject(0).optString("url");
                            // Entries are stored in the shape navigate reads: id, name, format,
                            // stream, image, artist, album and desc.
                            json=new JSONObject();
                            json.put("id", entryId);
                            json.put("name", entryName);
                            json.put("format", entryFormat);
                            json.put("stream", entryUrl);
                            json.put("image", cover);
                            json.put("artist", artist);
                            json.put("album", album);
                            json.put("desc", description);
                            AppSettings.pendingPlaylists.put(json);
                        }
                    }
                } else {
                    openCloudHome();
                    return;
                }
            } catch (Exception e2) {
                openCloudHome();
                return;
            }
            navigate("next", ""); // the page was fetched for the next track: that track plays now
        }
    }

    /**
     * Radio-group listener for the quality dialog. Finds the selected radio
     * button by its ID and extracts the stream URL from the quality options array.
     */
    private static void onQualityChecked(RadioGroup rg, int length, JSONArray finalJsonArray, Dialog dialog, RadioGroup group, int checkedId) {
        try {
            // showQualityDialog gave each radio button its child index as id, so the checked id
            // finds the same child and indexes the stream array directly.
            int id = rg.getChildAt(checkedId).getId();
            // An id of length or more matches no stream and leaves selectedUrl as it was.
            if (id < length) {
                String strUrl = finalJsonArray.getJSONObject(id).optString("url");
                // Only selectedUrl changes here; nothing plays until onQualityConfirm sees a
                // different stream.
                selectedUrl = strUrl;
            }
        } catch (Exception e) {
            clickEnabled = true;
            dialog.dismiss();
        }
    }

    /**
     * Parses the XML response of the "AirableGetPrevNextSong" request.
     */
    private void parseNavigation() {
        try {
            String result = AppSettings.serverResponse;
            // Every prev/next field is cleared first, so an invalid or failed reply leaves both
            // buttons disabled after updateNavigationButtons.
            AppSettings.nextPlayUrl = "";
            AppSettings.nextPlayName = "";
            AppSettings.lastCommandSent = "";
            AppSettings.serviceFilter = "";
            AppSettings.minItems = 0;
            AppSettings.retryDelay = 0;
            // Replies containing "INVALID" or equal to "Error" are not parsed.
            if (!result.contains("INVALID") && !result.equals("Error")) {
                String tag = null;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(result));
                int eventType = parser.getEventType();
                // The pull parser remembers the last start tag and assigns each text event to that
                // tag's field: next_* to nextPlayName, nextPlayUrl and minItems, prev_* to
                // serviceFilter, lastCommandSent and retryDelay.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag != null) {
                            String text = parser.getText();
                            switch (tag) {
                                case "next_name" -> {
                                    if (text == null) text = "";
                                    AppSettings.nextPlayName = text;
                                }
                                case "next_url" -> {
                                    if (text == null) text = "";
                                    AppSettings.nextPlayUrl = text;
                                }
                                case "next_songN" -> {
                                    // A missing index reads as 1; non-numeric text throws, the
                                    // loop ends, and the fields after it keep their cleared
                                    // values.
                                    if (text == null) text = "1";
                                    AppSettings.minItems = Integer.parseInt(text);
                                }
                                case "prev_name" -> {
                                    if (text == null) text = "";
                                    AppSettings.serviceFilter = text;
                                }
                                case "prev_url" -> {
                                    if (text == null) text = "";
                                    AppSettings.lastCommandSent = text;
                                }
                                case "prev_songN" -> {
                                    if (text == null) text = "1";
                                    AppSettings.retryDelay = Integer.parseInt(text);
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) { /**/ }
        // Runs even after a parse failure, so the buttons always reflect the fields as they now
        // stand.
        updateNavigationButtons();
        String url = AppSettings.lastAuthUrl;
        // A start event goes out when one is known and the source is not "BPM"; otherwise polling
        // resumes after 1 s.
        if ((!sourceType.equals("BPM") && url != null)) {
            clickEnabled = true;
            sendCommand("start", url);
        } else {
            schedulePoll(1000);
        }
    }

    /**
     * Positive button handler for the quality dialog.
     * Restarts playback if a different stream was selected.
     */
    private void onQualityConfirm(Dialog dialog, View view) {
        // The guard is released first, so even a failing comparison leaves the player usable; the
        // finally block always closes the dialog.
        clickEnabled = true;
        try {
            // Choosing the stream that already plays only closes the dialog; a different one
            // replays the current track through navigate("quality").
            if(!selectedUrl.equals(AppSettings.sortKey)) {
                statusText.setText(AppSettings.sessionToken);
                timeView.setText(R.string.hint_time);
                navigate("quality", "");
            }
        } catch (Exception e) { /**/ } finally {
            dialog.dismiss();
        }
    }

    /**
     * Parses AppSettings.serverResponse (XML) from a volume request.
     */
    private void parseVolume() {
        try {
            // Runs a fixed second after sendVolume's setvol request; it forces isSessionReady true
            // so the following chains do not wait on it.
            clickEnabled = true;
            AppSettings.isSessionReady = true;
            if (!AppSettings.serverResponse.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(AppSettings.serverResponse));
                int eventType = parser.getEventType();
                String tag = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag != null) {
                            switch (tag) {
                                // vol goes to shuffleMode, the level used by the seek bar and the
                                // volume buttons, and mute to scanProgress, where 1 shows the mute
                                // icon.
                                case "vol" -> {
                                    String text = parser.getText();
                                    if (text != null)
                                        AppSettings.shuffleMode = Integer.parseInt(text);
                                }
                                case "mute" -> {
                                    String text = parser.getText();
                                    if (text != null)
                                        AppSettings.scanProgress = Integer.parseInt(text);
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) { /**/ } finally {
            clickEnabled = true;
            // Wait 2 seconds before the next tick.
            schedulePoll(2000);
        }
    }

    /**
     * GET request to the cloud server, run on the worker thread.
     * The result is handed to jsonHandler together with op and url.
     */
    private void fetchJson(String url, String messageType) {
        try {
            // Runs on the GetJSON HandlerThread, so blocking network reads keep off the UI thread.
            URL targetUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) targetUrl.openConnection();
            // The cloud server uses AppSettings.yearKey, not the device header.
            connection.setRequestProperty("Authorization", AppSettings.yearKey);
            // Connect and read each give up after 3 s, and a timeout goes to the finally block
            // like any other failure.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
            BufferedReader jsonReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which keeps the JSON unchanged in meaning.
            while ((line = jsonReader.readLine()) != null)
                stringBuilder.append(line);
            responseJson=stringBuilder.toString();
        } catch (Exception e) { /**/ } finally {
            // The finally block always posts a message, so handleMessage runs for failed fetches
            // too; a null json reads back as "" there, which handleCommandResponse treats as an
            // error.
            Bundle bundle = new Bundle();
            bundle.putString("op", messageType);
            bundle.putString("url", url);
            bundle.putString("json", responseJson);
            Message message = new Message();
            message.setData(bundle);
            jsonHandler.sendMessage(message);
        }
    }

    /**
     * Toggles play/pause on the device.
     * <p>
     * messageType="start" → then sends the start event URL.
     * messageType="pause" → then sends the pause event URL.
     */
    private void sendPlayPause(String messageType) {
        try {
            // A tap while another action is in flight is ignored.
            if (clickEnabled) {
                clickEnabled = false;
                loadingLayout.setVisibility(View.VISIBLE);
                statusText.setText(AppSettings.sessionToken);
                cancelCallbacks();

                // The icons flip at once, before the device confirms.
                if (messageType.equals("pause")) {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }

                // The same PlayPause toggle is sent for every messageType; messageType decides
                // only which event URL follows.
                String url = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
                new HttpRequest(url, 10000);

                mainHandler = new Handler();
                // Once the toggle request finishes, the pause or start event URL is sent if known;
                // "resume" matches neither case, so it only restarts polling.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            clickEnabled = true;
                            loadingLayout.setVisibility(View.GONE);
                            switch (messageType) {
                                case "pause" -> {
                                    String pauseUrl=AppSettings.lastDownloadUrl;
                                    if (pauseUrl != null) sendCommand(messageType, pauseUrl);
                                }
                                case "start" -> {
                                    String startUrl=AppSettings.lastAuthUrl;
                                    if (startUrl != null) sendCommand(messageType, startUrl);
                                }
                            }
                            // schedulePoll runs after sendCommand because sendCommand's
                            // cancelCallbacks would remove a poll started before it.
                            schedulePoll(2500);
                        } else {
                            mainHandler.postDelayed(this, 100);
                        }
                    }
                };
                mainHandler.postDelayed(runnable, 100);

                // The status text changes at once, ahead of the request's reply.
                switch (messageType) {
                    case "start" -> statusText.setText(R.string.playing);
                    case "pause" -> statusText.setText(R.string.pause);
                }
            }
        } catch (Exception e) {
            // On failure the guard and overlay are released and polling resumes after 500 ms.
            clickEnabled = true;
            loadingLayout.setVisibility(View.GONE);
            schedulePoll(500);
        }
    }

    /**
     * Enables the prev/next buttons that have a target and shows the next track title.
     */
    private void updateNavigationButtons() {
        try {
            // Both buttons are disabled first, then enabled only when there is a target: prev from
            // lastCommandSent, next from nextPlayUrl.
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            nextLayout.setVisibility(View.GONE);

            if (!AppSettings.lastCommandSent.equals("")) {
                prevButton.setEnabled(true);
                prevButton.setOnClickListener(this::onPrevClick);
            }

            if (!AppSettings.nextPlayUrl.equals("")) {
                nextButton.setEnabled(true);
                nextButton.setOnClickListener(this::onNextClick);

                // With isSearchPending there is no next title to show; for "deezer" and
                // "soundmachine" the prev button is hidden as well.
                if(AppSettings.isSearchPending) {
                    nextLayout.setVisibility(View.GONE);
                    switch (AppSettings.cacheKey) {
                        case "deezer", "soundmachine" -> prevButton.setVisibility(View.GONE);
                    }
                } else {
                    nextLayout.setVisibility(View.VISIBLE);
                    // The row reads "Next : " followed by nextPlayName.
                    String title = getResources().getString(R.string.next) + " : ";
                    nextLabel.setText(title);
                    nextTitle.setText(AppSettings.nextPlayName);
                    nextTitle.setSingleLine(true);
                    nextTitle.setFocusable(true);
                }
            }
        } catch (Exception e) { /**/ }
    }

    /**
     * Handles messages from the json worker thread and forwards them to resultHandler
     * on the UI thread.
     */
    private boolean handleJsonMessage(Message message) {
        try {
            // Runs on the GetJSON thread; the bundle is handed to resultHandler so that
            // handleMessage touches views only on the UI thread.
            Bundle bundle = message.getData();
            bundle.getString("op", "");
            Message msg = jsonHandler.obtainMessage();
            msg.what = -1;
            msg.setData(bundle);
            resultHandler.sendMessage(msg);

        } catch (Exception e) { /**/ }
        return true;
    }

    private void onSkipLimitsDismiss(View view) {
        // Same steps as the dialog's failure path: release the guard, clear searchText and resume
        // polling soon.
        clickEnabled = true;
        AppSettings.searchText = "";
        schedulePoll(100);
        currentDialog.dismiss();
    }

    private void onSubscribeClick(View view) {
        clickEnabled = true;
        // navigatingAway makes onStop store isAutoPlay false, so onDestroy sends no "quit" to
        // AppService while the external page is open.
        navigatingAway = true;
        currentDialog.dismiss();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri url = Uri.parse("https://dzr.fm/airable");
        intent.setData(url);
        startActivity(intent);
    }


    /**
     * Starts the appropriate background service.
     */
    private void startCloudService() {
        // Does nothing once the screen has been left.
        if (isActive) {
            // For alexaRegion "HUAWEI" or API 21 a CloudMusicService is started with op "start"
            // (as a foreground service on API 26 and up); otherwise a job with the id that
            // stopCloudService cancels is launched.
            if (AppSettings.alexaRegion.equals("HUAWEI") || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(hostActivity, CloudMusicService.class);
                Bundle bundle = new Bundle();
                bundle.putString("op", "start");
                intent.putExtras(bundle);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intent);
                else
                    startService(intent);
            } else {
                int id = 3388100;
                new JobLauncher(hostActivity, CloudMusicJobService.class, new PersistableBundle(), id);
            }
            // retryPending is the only path here that restarts polling.
            if (retryPending) schedulePoll(500);
        }
    }

    /**
     * Reads the track's current rating state ("positive", "neutral", "negative") and updates
     * thumbUpButton / thumbDownButton drawables accordingly.
     */
    private void updateRatingButtons() {
        try {
            // Each rating action sets its URL, and one marked active sets ratingState; a null
            // pendingAlbums throws, so the whole method is skipped and the rating row stays
            // hidden.
            for (int i = 0; i < AppSettings.pendingAlbums.length(); i++) {
                JSONObject actionObj = AppSettings.pendingAlbums.getJSONObject(i);
                String actionTitle = actionObj.optString("title");
                String actionTitleUrl = actionObj.optString("url");
                boolean active = actionObj.optBoolean("active");

                switch (actionTitle) {
                    case "amazon://action.rate.positive" -> {
                        if (active) ratingState = "positive";
                        positiveRateUrl = actionTitleUrl;
                    }
                    case "amazon://action.rate.neutral" -> {
                        if (active) ratingState = "neutral";
                        neutralRateUrl = actionTitleUrl;
                    }
                    case "amazon://action.rate.negative" -> {
                        if (active) ratingState = "negative";
                        negativeRateUrl = actionTitleUrl;
                    }
                }
            }

            // A rateAction left by a successful rating command outranks the active flags read
            // above.
            if (!rateAction.equals("")) {
                switch (rateAction) {
                    case "rate.positive":
                        ratingState = "positive";
                        break;
                    case "rate.neutral":
                        ratingState = "neutral";
                        break;
                    case "rate.negative":
                        ratingState = "negative";
                        break;
                }
            }

            // The icons mark the current rating: up active for positive, down active for negative,
            // neither for neutral.
            switch (ratingState) {
                case "positive" -> {
                    thumbUpButton.setImageResource(R.drawable.btn_thumb_up_active);
                    thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                }
                case "neutral" -> {
                    thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                    thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                }
                case "negative" -> {
                    thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                    thumbDownButton.setImageResource(R.drawable.btn_thumb_down_active);
                }
            }

            rateLayout.setVisibility(View.VISIBLE);
            thumbUpButton.setEnabled(true);
            // Thumb up toggles: when already positive it sends the neutral URL, otherwise the
            // positive one; handleCommandResponse sets the final icons from the returned action.
            thumbUpButton.setOnClickListener((v) -> {
                if(clickEnabled) {
                    clickEnabled = false;
                    ratingPending = true;
                    String rateUrl;
                    if (ratingState.equals("positive")) {
                        thumbUpButton.setImageResource(R.drawable.btn_thumb_up_active);
                        thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                        rateUrl = neutralRateUrl;
                    } else {
                        thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                        thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                        rateUrl = positiveRateUrl;
                    }
                    sendCommand("rate", rateUrl);
                }
            });
            thumbDownButton.setEnabled(true);
            // Thumb down mirrors thumb up: from negative it sends the neutral URL, otherwise the
            // negative one.
            thumbDownButton.setOnClickListener((v) -> {
                if(clickEnabled) {
                    clickEnabled = false;
                    ratingPending = true;
                    String rateUrl;
                    if (ratingState.equals("negative")) {
                        thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                        thumbDownButton.setImageResource(R.drawable.btn_thumb_down_active);
                        rateUrl = neutralRateUrl;
                    } else {
                        thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                        thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                        rateUrl = negativeRateUrl;
                    }
                    sendCommand("rate", rateUrl);
                }
            });
        } catch (Exception e) { /**/ }
    }

    private void onPrevClick(View view) {
        // With isSearchPending the previous list URL is loaded through sendVolumeOrList; otherwise
        // navigate picks the previous track.
        if(clickEnabled) {
            clickEnabled = false;
            if (AppSettings.isSearchPending)
                sendVolumeOrList("change", AppSettings.lastCommandSent);
            else
                navigate("prev", "");
        }
    }

    /**
     * Binds all player widgets to their XML IDs, sets initial visibility,
     * wires up SeekBar and button listeners,
     * and configures the play/pause button state based on the last known
     * playback state (AppSettings.userName).
     */
    private void initViews() {
        try {
            // Called by onCreate and onConfigurationChanged after setContentView, so every view
            // field and listener is bound to the layout that was just set.
            blurLayout = findViewById(R.id.ll_blur);
            loadingLayout = findViewById(R.id.ll_load);
            statusText = findViewById(R.id.tv_stu);
            playingTitle = findViewById(R.id.mt_playing);
            statusText = findViewById(R.id.tv_stu);
            timeView = findViewById(R.id.tv_time_play);
            durationText = findViewById(R.id.tv_duration);
            formatText = findViewById(R.id.tv_format);
            rateLayout = findViewById(R.id.ll_rate);
            // Rating and quality controls start hidden; refreshPlayer shows them once the track
            // data allows.
            rateLayout.setVisibility(View.GONE);
            thumbUpButton=findViewById(R.id.iv_thumb_up);
            thumbDownButton=findViewById(R.id.iv_thumb_down);
            moreButton = findViewById(R.id.iv_more);
            moreButton.setVisibility(View.GONE);

            if(sourceType.equals("BPM")) statusText.setText(R.string.playing);
            artistText = findViewById(R.id.mt_artist);
            // redirectUri holds the artist title and authCodeText the album title; "- - -" stands
            // in when either is empty.
            if (!AppSettings.redirectUri.equals(""))
                artistText.setText(AppSettings.redirectUri);
            else
                artistText.setText("- - -");

            albumText = findViewById(R.id.mt_album);
            if (!AppSettings.authCodeText.equals(""))
                albumText.setText(AppSettings.authCodeText);
            else
                albumText.setText("- - -");

            blurLayout.setBackgroundResource(R.drawable.gradient);

            trackImage = findViewById(R.id.iv_track);
            // Without a cover the track image has no background; with one it gets the shadow and
            // the layout a blurred copy.
            trackImage.setBackgroundResource(0);
            if (AppSettings.thumbnailBitmap != null) {
                trackImage.setImageBitmap(AppSettings.thumbnailBitmap);
                trackImage.setBackgroundResource(R.drawable.shadow);

                Bitmap bitmap=BlurHelper.blurBitmap(hostActivity, AppSettings.thumbnailBitmap);
                BitmapDrawable d=new BitmapDrawable(getResources(), bitmap);
                blurLayout.setBackground(d);
            }

            serviceName="";
            ImageView imageService = findViewById(R.id.iv_service);
            imageService.setVisibility(View.GONE);
            // productInstanceJson, the skip data read by onNextClick, survives only for "deezer"
            // and "soundmachine".
            if(!AppSettings.cacheKey.equals("deezer") && !AppSettings.cacheKey.equals("soundmachine")) AppSettings.productInstanceJson=null;
            switch (AppSettings.cacheKey) {
                case "amazon":
                    serviceName="Amazon Music";
                    imageService.setImageResource(R.drawable.amazon);
                    imageService.setVisibility(View.VISIBLE);
                    break;
                case "deezer":
                    serviceName="Deezer";
                    imageService.setImageResource(R.drawable.deezer);
                    imageService.setVisibility(View.VISIBLE);
                    break;
                case "napster":
                    serviceName="Napster";
                    imageService.setImageResource(R.drawable.napster);
                    imageService.setVisibility(View.VISIBLE);
                    break;
                case "qobuz":
                    serviceName="Qobuz";
                    imageService.setImageResource(R.drawable.qobuz);
                    imageService.setVisibility(View.VISIBLE);
                    break;
                case "tidal":
                    serviceName="TIDAL";
                    imageService.setImageResource(R.drawable.tidal);
                    imageService.setVisibility(View.VISIBLE);
                    break;
                case "palco":
                    serviceName="Palco";
                    imageService.setImageResource(R.drawable.palco);
                    imageService.setVisibility(View.VISIBLE);
                    break;
                case "soundmachine":
                    serviceName="SoundMachine";
                    imageService.setImageResource(R.drawable.sm);
                    imageService.setBackgroundResource(R.drawable.border_round_white);
                    imageService.setVisibility(View.VISIBLE);
                    break;
            }

            prevButton = findViewById(R.id.iv_prev);
            ImageView stopButton = findViewById(R.id.iv_stop);
            playButton = findViewById(R.id.iv_play);
            pauseButton = findViewById(R.id.iv_pause);
            nextButton = findViewById(R.id.iv_next);

            // Prev and next stay disabled until updateNavigationButtons at the end finds targets.
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);

            muteIcon = findViewById(R.id.iv_mute);
            volumeIcon = findViewById(R.id.iv_volume);
            ImageView volDownButton = findViewById(R.id.iv_vol_down);
            ImageView volUpButton = findViewById(R.id.iv_vol_up);

            // Volume down: shuffleMode 1 sends "vol=0&mute=0" and shows the mute icon, while
            // shuffleMode 0 gives -1, sends nothing and only pins the bar at 0.
            volDownButton.setOnClickListener((v) -> {
                if(clickEnabled) {
                    clickEnabled = false;
                    int vol = AppSettings.shuffleMode - 1;
                    boolean isMute = false;
                    if (vol < 0) {
                        clickEnabled = true;
                    } else {
                        volumeCommand="vol=" + vol + "&mute=0";
                        sendVolume();
                    }

                    if (vol == 0 || vol < 0) {
                        isMute = true;
                        vol = 0;
                    }
                    volumeSeekBar.setProgress(vol);
                    if (isMute) {
                        muteIcon.setVisibility(View.VISIBLE);
                        volumeIcon.setVisibility(View.GONE);
                    } else {
                        muteIcon.setVisibility(View.GONE);
                        volumeIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Volume up stops at volumeLevel: at the maximum nothing is sent and the guard is
            // released at once.
            volUpButton.setOnClickListener((v) -> {
                if(clickEnabled) {
                    clickEnabled = false;
                    int vol = AppSettings.shuffleMode + 1;
                    if (vol > AppSettings.volumeLevel) {
                        vol = AppSettings.volumeLevel;
                        clickEnabled = true;
                    } else {
                        volumeCommand="vol=" + vol + "&mute=0";
                        sendVolume();
                    }
                    volumeSeekBar.setProgress(vol);
                    muteIcon.setVisibility(View.GONE);
                    volumeIcon.setVisibility(View.VISIBLE);
                }
            });

            // The initial icon follows scanProgress, where 1 means muted.
            if (AppSettings.scanProgress == 1) {
                volumeIcon.setVisibility(View.GONE);
            } else {
                muteIcon.setVisibility(View.GONE);
            }
            // Pressing the mute icon pauses polling; lifting it unmutes at the current level, and
            // every touch event is consumed.
            muteIcon.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (clickEnabled) {
                        cancelCallbacks();
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    muteIcon.setVisibility(View.GONE);
                    volumeIcon.setVisibility(View.VISIBLE);
                    if(clickEnabled) {
                        clickEnabled = false;
                        volumeCommand="vol=" + AppSettings.shuffleMode + "&mute=0";
                        sendVolume();
                    }
                }
                return true;
            });

            // Lifting the volume icon mutes while keeping the level in the command, so a later
            // unmute restores it.
            volumeIcon.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (clickEnabled) {
                        cancelCallbacks();
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    muteIcon.setVisibility(View.VISIBLE);
                    volumeIcon.setVisibility(View.GONE);
                    if(clickEnabled) {
                        clickEnabled = false;
                        volumeCommand="vol=" + AppSettings.shuffleMode + "&mute=1";
                        sendVolume();
                    }
                }
                return true;
            });

            volumeSeekBar = findViewById(R.id.sb);
            // The maximum is set before the progress so the level is not clamped to an older
            // maximum.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean user) {
                    int volProgress=sb.getProgress();
                    boolean isMute=false;
                    if (volProgress == 0) {
                        isMute=true;
                        muteIcon.setVisibility(View.VISIBLE);
                        volumeIcon.setVisibility(View.GONE);
                    } else {
                        muteIcon.setVisibility(View.GONE);
                        volumeIcon.setVisibility(View.VISIBLE);
                    }

                    volumeCommand="vol=" + progress + "&mute=" + (isMute ? 1 : 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                    // Polling is paused during a drag because refreshPlayer would otherwise reset
                    // the bar to shuffleMode under the finger.
                    if (clickEnabled) {
                        cancelCallbacks();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    // The level is sent on release only; a release while another action is in
                    // flight sends nothing.
                    if(clickEnabled) {
                        clickEnabled = false;
                        sendVolume();
                    }
                }
            });

            nextLayout = findViewById(R.id.ll_next);
            nextLayout.setVisibility(View.GONE);
            nextLabel = findViewById(R.id.tv_next);
            nextTitle = findViewById(R.id.mt_next);
            nextTitle.setSingleLine(true);
            nextTitle.setFocusable(true);

            playingTitle.setText(AppSettings.yearFilter);
            timeView.setText(AppSettings.productIdText);
            durationText.setText(AppSettings.clientIdText);
            stopButton.setOnClickListener(this::onStopClick);

            // With userName "9" the play button shows, otherwise pause; refreshPlayer applies the
            // same rule.
            if (AppSettings.userName.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);

            }
            playButton.setOnClickListener(this::onPlayClick);
            pauseButton.setOnClickListener(this::onPauseClick);

            recordButton= findViewById(R.id.fab_rec);
            recordButton.hide();

            // The record button exists only when connectionRetries is 1, and the blink loop then
            // keeps its image current.
            if (AppSettings.connectionRetries == 1) {
                startBlink();
                updateRecordButton();
                recordButton.show();
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    // dX and dY hold the offset from finger to view at touch-down; moveCount tells
                    // a tap from a drag.
                    float dX;
                    float dY;
                    float newX;
                    float newY;
                    int moveCount;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                dX = v.getX() - event.getRawX();
                                dY = v.getY() - event.getRawY();
                                moveCount = 0;
                                break;

                            case MotionEvent.ACTION_MOVE:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                newX = event.getRawX() + dX;
                                // The button is kept inside bounds: x between 0 and
                                // progressSeconds minus repeatMode, y between durationSeconds and
                                // currentIndex minus durationSeconds.
                                if (newX < 0) newX = 0;
                                else if (newX > AppSettings.progressSeconds - AppSettings.repeatMode)
                                    newX = AppSettings.progressSeconds - AppSettings.repeatMode;
                                newY = event.getRawY() + dY;
                                if (newY < AppSettings.durationSeconds) newY = AppSettings.durationSeconds;
                                else if (newY > AppSettings.currentIndex - AppSettings.durationSeconds)
                                    newY = AppSettings.currentIndex - AppSettings.durationSeconds;
                                v.setX(newX);
                                v.setY(newY);
                                moveCount++;
                                break;

                            case MotionEvent.ACTION_UP:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // Up to 8 move events still count as a tap, so a slightly shaky
                                // press records, while a 9-move gesture is only a drag.
                                if (moveCount <= 8) {
                                    // This is a click, not a drag
                                    v.performClick();
                                    startRecording();
                                }
                                break;

                            // Cancel and other actions restore the normal image and return false,
                            // leaving the event unconsumed.
                            default:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }
            Toolbar toolbar = findViewById(R.id.tb);
            // The toolbar becomes the action bar with an up arrow, which onOptionsItemSelected
            // routes to goBack.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The prev/next and rating controls are rebuilt from the current AppSettings for the
            // new views.
            updateNavigationButtons();
            updateRatingButtons();
        } catch (Exception e) { /**/ }
    }

    private void onNextClick(View view) {
        if(clickEnabled) {
            clickEnabled = false;
            try {
                // With isSearchPending, services other than "deezer" load the next list URL
                // directly.
                if (AppSettings.isSearchPending) {
                    if(!AppSettings.cacheKey.equals("deezer")) {
                        sendVolumeOrList("change", AppSettings.nextPlayUrl);
                        return;
                    }
                    // For "deezer" the stored skip reply decides: "available" 0 opens the limits
                    // dialog, any other count requests its "url" as a skip; with no stored reply
                    // the code falls through to navigate("next").
                    JSONObject jsonObject = AppSettings.productInstanceJson;
                    if (jsonObject != null) {
                        if (jsonObject.has("available")) {
                            String available = AppSettings.productInstanceJson.getString("available");
                            if(Integer.parseInt(available)==0) {
                                showSkipLimitsDialog();
                                return;
                            }
                            sendVolumeOrList("skip", AppSettings.productInstanceJson.getString("url"));
                        }
                        return;
                    }
                }
                navigate("next", "");
            } catch (Exception e) {
                // A non-numeric count or missing key lands here and only releases the guard.
                clickEnabled = true;
            }
        }
    }

    /**
     * Cancels all pending callbacks and schedules a short 200ms delay handler
     * that sends the current volumeCommand as a setvol URL.
     */
    private void sendVolume() {
        try {
            // Polling stops so refreshPlayer cannot move the bar while the new level is on its
            // way.
            cancelCallbacks();
            mainHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Waits until no request is in flight, sends setvol, and runs parseVolume a
                    // fixed second later without waiting for the reply.
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/setvol?" + volumeCommand;
                        new HttpRequest(url, 3000);

                        new Handler().postDelayed(this::b, 1000);
                    } else {
                        mainHandler.postDelayed(this, 100);
                    }
                }

                private void b() {
                    parseVolume();
                }
            };
            mainHandler.postDelayed(runnable, 200);
        } catch (Exception e) {
            // Even if scheduling fails, parseVolume releases the guard and resumes polling.
            parseVolume();
        }
    }

    /**
     * Negative button handler for the quit/exit confirmation dialog.
     * Simply dismisses the dialog without taking any action.
     */
    private void onQuitCancel(View view) {
        // Only closes the dialog; polling and chains carry on unchanged.
        currentDialog.dismiss();
    }

    /**
     * Dispatches the server's response to the appropriate handler.
     */
    final void handleCommandResponse(String cmdType, String jsonString) {
        // op starts as cmdType and becomes "action" in some branches, so an exception after that
        // polls again instead of leaving through the "stop" path.
        String op = cmdType;
        try {
            // Any result ends a pending rating, so the thumbs are enabled again.
            ratingPending = false;
            thumbUpButton.setEnabled(true);
            thumbDownButton.setEnabled(true);
            cancelCallbacks();

            // No usable reply: a failed "stop" leaves using the last back reply, a failed "resume"
            // goes back through sendPlayPause, and anything else polls again after 1 s.
            if (jsonString.equals("") || jsonString.equals("Error")) {
                switch (cmdType) {
                    case "stop":
                        navigate("back", lastBackResponse);
                        break;
                    case "resume":
                        clickEnabled=true;
                        sendPlayPause("resume");
                        break;
                    default:
                        clickEnabled = true;
                        AppSettings.isUpdating = true;
                        schedulePoll(1000);
                        break;
                }
            } else {
                // Keys the reply lacks stay "", and a JSON null value reads as the string "null",
                // which the success branch checks for.
                JSONObject json = new JSONObject(jsonString);
                Iterator<String> keys = json.keys();

                String message = "";
                String perform = "";
                String id = "";
                String title = "";
                String description = "";
                String buttons = "";
                String action = "";

                while (keys.hasNext()) {
                    switch (keys.next()) {
                        case "id" -> id = json.getString("id");
                        case "title" -> title = json.getString("title");
                        case "action" -> action = json.getString("action");
                        case "message" -> message = json.getString("message");
                        case "perform" -> perform = json.getString("perform");
                        case "description" -> description = json.getString("description");
                        case "buttons" -> buttons = json.getString("buttons");
                    }
                }

                View view = View.inflate(this, R.layout.alert, null);
                final Dialog dialog;
                TextView titleHead = view.findViewById(R.id.tv_alert_title);
                TextView messageTextView = view.findViewById(R.id.tv_alert_msg);
                TextView cancelButton = view.findViewById(R.id.tv_op);
                TextView okButton = view.findViewById(R.id.tv_ok);
                ImageView closeBtn = view.findViewById(R.id.iv_close);

                titleHead.setText(title);
                dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

                closeBtn.setOnClickListener((v) -> onErrorDismiss(dialog, v));

                // The third element of the id array names the stage; fewer than three elements
                // give "" and the default branch, so ["x","y","success"] means success.
                JSONArray idObj = new JSONArray(id);
                String stage = "";
                if (idObj.length() > 2)
                    stage = idObj.get(2).toString();

                switch (stage) {
                    case "success":
                        try {
                            // A real message is toasted, and when perform's first entry is "skip"
                            // the next list URL is loaded at once.
                            if (!message.equals("null")) {
                                Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
                                messageTextView.setText(message);
                                JSONArray jsonPerform = new JSONArray(perform);
                                if (jsonPerform.length() > 0) {
                                    String performFirstValue = jsonPerform.get(0).toString();
                                    if (performFirstValue.equals("skip")) {
                                        op = "action";
                                        clickEnabled = false;
                                        sendVolumeOrList("change", AppSettings.nextPlayUrl);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                        clickEnabled = true;
                        // The returned action becomes rateAction and decides the icons, so the
                        // screen shows what the server reports rather than what was tapped.
                        rateAction = action;
                        switch (rateAction) {
                            case "rate.positive":
                                ratingState="positive";
                                thumbUpButton.setImageResource(R.drawable.btn_thumb_up_active);
                                thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                                break;
                            case "rate.neutral":
                                ratingState="neutral";
                                thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                                thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                                break;
                            case "rate.negative":
                                ratingState="negative";
                                thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                                thumbDownButton.setImageResource(R.drawable.btn_thumb_down_active);
                                break;
                        }
                        // For every action other than "rate.negative" the overlay hides and
                        // polling resumes after 1 s.
                        if (!rateAction.equals("rate.negative")) {
                            loadingLayout.setVisibility(View.GONE);
                            schedulePoll(1000);
                        }
                        return;
                    case "error":
                        // An error with a description opens a modal dialog whose button may take
                        // its label from the button whose id names "back"; pressing it leaves the
                        // screen.
                        if (!description.equals("")) {
                            op = "action";
                            AppSettings.artworkUrl = "N";
                            statusText.setText(AppSettings.sessionToken);
                            closeBtn.setVisibility(View.GONE);
                            messageTextView.setText(description);
                            String okLabel = getString(R.string.ok);
                            if (!buttons.equals("")) {
                                JSONArray jsonArrayButtons = new JSONArray(buttons);
                                for (int i = 0; i < jsonArrayButtons.length(); i++) {
                                    JSONObject jsonButton = jsonArrayButtons.getJSONObject(i);
                                    String id1 = jsonButton.optString("id");
                                    JSONArray jsonArrayID = new JSONArray(id1);
                                    String id2 = jsonArrayID.get(2).toString();
                                    if (id2.equals("back"))
                                        okLabel = jsonButton.optString("title", okLabel);
                                }
                            }

                            okButton.setText(okLabel);
                            okButton.setOnClickListener((v) -> onDialogOk(dialog, v));
                            dialog.requestWindowFeature(1);
                            dialog.setContentView(view);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                        return;
                    case "notice":
                        // searchText is cleared so the next poll does not handle the same notice
                        // again.
                        AppSettings.searchText = "";
                        // A notice during "start" toggles playback through sendPlayPause("pause"),
                        // and one during "resume" through sendPlayPause("resume").
                        switch (cmdType) {
                            case "start" -> sendPlayPause("pause");
                            case "resume" -> sendPlayPause("resume");
                        }
                        if (!description.equals("")) {
                            loadingLayout.setVisibility(View.VISIBLE);
                            closeBtn.setVisibility(View.GONE);
                            messageTextView.setText(description);
                            String cancelLabel = getString(R.string.cancel);
                            String okLabel = getString(R.string.ok);
                            String okUrl = "";
                            if (!buttons.equals("")) {
                                JSONArray jsonArrayButtons = new JSONArray(buttons);
                                for (int i = 0; i < jsonArrayButtons.length(); i++) {
                                    JSONObject jsonButton = jsonArrayButtons.getJSONObject(i);
                                    String id1 = jsonButton.optString("id");
                                    JSONArray jsonArrayID = new JSONArray(id1);
                                    String id2 = jsonArrayID.get(2).toString();

                                    // The "resume" button supplies the OK label and the URL the OK
                                    // press sends; the "cancel" button supplies only its label.
                                    switch (id2) {
                                        case "resume" -> {
                                            okLabel = jsonButton.optString("title", okLabel);
                                            okUrl = jsonButton.optString("url", "");
                                        }
                                        case "cancel" ->
                                            cancelLabel = jsonButton.optString("title", cancelLabel);
                                    }
                                }
                            }
                            okButton.setText(okLabel);
                            String finalOkUrl = okUrl;

                            // OK sends a "resume" command to that URL, while Cancel waits for the
                            // current request and then leaves through goBack.
                            okButton.setOnClickListener((v) -> onResumeClick(finalOkUrl, dialog, v));
                            cancelButton.setVisibility(View.VISIBLE);
                            cancelButton.setText(cancelLabel);
                            cancelButton.setOnClickListener((v) -> onCancelClick(dialog, v));
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(view);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                        return;
                    default:
                        // Any other stage ends a "stop" command by leaving; other commands poll
                        // again after 2 s.
                        if (cmdType.equals("stop")) {
                            AppSettings.artworkUrl = "N";
                            goBack();
                        } else {
                            loadingLayout.setVisibility(View.GONE);
                            schedulePoll(2000);
                        }
                }
            }
        } catch (Exception e) {
            // A parse failure during "stop" still leaves the screen; otherwise the guard is
            // released and polling resumes after 500 ms.
            switch (op) {
                case "stop":
                    AppSettings.artworkUrl = "N";
                    goBack();
                    break;
                default:
                    clickEnabled = true;
                    schedulePoll(500);
                    break;
            }
        }
    }

    private void onQuitConfirm(View view) {
        currentDialog.dismiss();
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("");
        // Polls and chains are cleared before the exit begins, so no queued callback updates the
        // views during it.
        cancelCallbacks();

        new AppExitHelper(hostActivity);
    }

    /**
     * Refreshes all UI elements from current AppSettings values:
     * quality button, loading and rating state, next track, title,
     * artist / album labels, cover bitmap + blurred background,
     * status and time labels, format, volume SeekBar / mute icons
     * and the play-pause icon swap.
     */
    private void refreshPlayer() {
        try {
            // Every call releases the click guard, so a poll tick ends any guard still held; while
            // a request is in flight the poll is normally stopped.
            clickEnabled = true;
            // A non-empty searchText is treated as a pending command result and handled in place
            // of a normal refresh.
            if (!AppSettings.searchText.equals("")) {
                cancelCallbacks();
                handleCommandResponse("pause",AppSettings.searchText);
            } else {
                if (AppSettings.pendingArtists != null && !moreShown) {
                    moreShown = true;
                    moreButton.setVisibility(View.VISIBLE);
                    moreButton.setOnClickListener(this::onQualityClick);
                }

                // isAuthorized true marks a track that is still starting: the overlay stays up and
                // quality and rating stay hidden until schedulePoll clears the flag.
                if (AppSettings.isAuthorized) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);
                    rateLayout.setVisibility(View.GONE);
                    invalidateOptionsMenu();
                    updateNavigationButtons();
                    ratingsShown = false;
                } else if (ratingPending) {
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    // The rating row is built once per track, with rateAction cleared so the
                    // action list's active flags decide.
                    if (AppSettings.pendingAlbums != null && !ratingsShown) {
                        ratingsShown = true;
                        rateAction = "";
                        updateRatingButtons();
                    }
                }
                // Each text is rewritten only when it differs and the new value is non-empty, so
                // placeholders never overwrite known data.
                if (!nextTitle.getText().equals(AppSettings.nextPlayName) && !AppSettings.nextPlayName.equals("")) {
                    updateNavigationButtons();
                }
                if (!playingTitle.getText().equals(AppSettings.yearFilter) && !AppSettings.yearFilter.equals("")) {
                    playingTitle.setText(AppSettings.yearFilter);
                    playingTitle.setSingleLine(true);
                    playingTitle.setFocusable(true);
                }
                if (AppSettings.tokenCache != null && !menuRefreshed) {
                    menuRefreshed = true;
                    invalidateOptionsMenu();
                }
                if (!artistText.getText().equals(AppSettings.redirectUri) && !AppSettings.redirectUri.equals("")) {
                    artistText.setText(AppSettings.redirectUri);
                }

                if (!albumText.getText().equals(AppSettings.authCodeText) && !AppSettings.authCodeText.equals("")) {
                    albumText.setText(AppSettings.authCodeText);
                }
                if (AppSettings.thumbnailBitmap != null) {
                    // Reference comparison lets an unchanged bitmap skip the blur on each tick.
                    if (AppSettings.thumbnailBitmap != lastCover) {
                        lastCover = AppSettings.thumbnailBitmap;
                        trackImage.setImageBitmap(AppSettings.thumbnailBitmap);
                        trackImage.setBackgroundResource(R.drawable.shadow);

                        Bitmap bitmap=BlurHelper.blurBitmap(hostActivity, AppSettings.thumbnailBitmap);
                        BitmapDrawable d=new BitmapDrawable(getResources(), bitmap);
                        blurLayout.setBackground(d);
                    }
                }
                if (!AppSettings.lastResponse.equals("")) statusText.setText(AppSettings.lastResponse);
                if (!AppSettings.productIdText.equals("")) timeView.setText(AppSettings.productIdText);
                if (!AppSettings.clientIdText.equals("")) durationText.setText(AppSettings.clientIdText);

                // With userName "9" the format label keeps its last text.
                if (!AppSettings.userName.equals("9")) {
                    if(!AppSettings.userRegion.equals(""))
                        formatText.setText(AppSettings.userRegion);
                    else formatText.setText("- - -");
                }
                // The bar follows shuffleMode on every tick, which is why a drag pauses polling.
                volumeSeekBar.setProgress(AppSettings.shuffleMode);
                if (AppSettings.scanProgress == 1) {
                    muteIcon.setVisibility(View.VISIBLE);
                    volumeIcon.setVisibility(View.GONE);
                } else {
                    muteIcon.setVisibility(View.GONE);
                    volumeIcon.setVisibility(View.VISIBLE);
                }

                if (AppSettings.userName.equals("9")) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) { /**/ }
    }

    private void onThumbDummy() {
    }

    private void navigate(String source, String url) {
        try {
            // Every path stops polling and the background service, and clears sourceType so the
            // next playTrack never takes the "BPM" route.
            loadingLayout.setVisibility(View.VISIBLE);
            cancelCallbacks();
            stopCloudService();
            sourceType="";
            switch (source) {
                case "prev", "next" -> {
                    // Prev and next act only while isActive and reset the same per-track fields as
                    // sendVolumeOrList before picking the track.
                    if (isActive) {
                        AppSettings.isAuthorized = true;
                        AppSettings.productIdText = "--:--:--";
                        AppSettings.clientIdText = "--:--:--";
                        AppSettings.authCodeText = "- - -";
                        AppSettings.redirectUri = "- - -";
                        AppSettings.userRegion = "- - -";
                        AppSettings.lastDownloadUrl = null;
                        AppSettings.lastAuthUrl = null;
                        rateAction = "";
                        AppSettings.userEmail = "";
                        AppSettings.pendingArtists = null;
                        AppSettings.pendingAlbums = null;
                        AppSettings.tokenCache = null;
                        AppSettings.thumbnailBitmap = null;
                        moreShown = false;
                        ratingsShown = false;
                        sourceType = "";
                        statusText.setText(R.string.pls_wait);
                        trackImage.setImageBitmap(defaultCover);
                        trackImage.setBackgroundResource(0);
                        blurLayout.setBackgroundResource(R.drawable.gradient);
                        // Playlist mode. The current track is found by the third element of each
                        // entry's id, compared with AppSettings.trackKey.
                        if(AppSettings.pendingPlaylists!=null && !AppSettings.artistKey.equals("")) {
                            int i;
                            String id;

                            // Finds the playing entry; for five entries with trackKey matching
                            // index 2, "next" moves i to 3, prevI becomes 2 and nextI 4.
                            for(i=0;i<AppSettings.pendingPlaylists.length();i++){
                                id = AppSettings.pendingPlaylists.getJSONObject(i).getString("id");

                                JSONArray jsonArrayID = new JSONArray(id);
                                String itemId = jsonArrayID.get(2).toString();
                                if (itemId.equals(AppSettings.trackKey)) break;
                            }
                            // current track not found: start from the first entry
                            if (i >= AppSettings.pendingPlaylists.length()) i = 0;

                            String name="";
                            String stream="";

                            // Name and stream come from the prepared prev/next fields, while entry
                            // i supplies only format, artist and album.
                            if (source.equals("prev")) {
                                name = AppSettings.serviceFilter;
                                stream = AppSettings.lastCommandSent;
                                i--;
                            }
                            if (source.equals("next")) {
                                name = AppSettings.nextPlayName;
                                stream = AppSettings.nextPlayUrl;
                                // Stepping past the last entry wraps next to the first.
                                i++;
                                if(i>AppSettings.pendingPlaylists.length()-1)
                                    i=0;
                            }

                            JSONObject entry = AppSettings.pendingPlaylists.getJSONObject(i);
                            String format = entry.getString("format");
                            if (!format.equals(""))
                                AppSettings.userRegion = format;
                            String artist = entry.getString("artist");
                            if (!artist.equals(""))
                                AppSettings.redirectUri = artist;
                            String album = entry.getString("album");
                            if (!album.equals(""))
                                AppSettings.authCodeText = album;

                            int prevI = i-1;
                            int nextI = i+1;

                            // At the last loaded entry with fewer than requestCount loaded, the
                            // next page is fetched; 40 loaded with pageSize 20 gives page 3, and
                            // parseSearchResults then calls navigate("next") again.
                            if(nextI>AppSettings.pendingPlaylists.length()-1 && AppSettings.pendingPlaylists.length()<AppSettings.requestCount) {
                                String url1=AppSettings.requestJson.getString("url").replace(AppSettings.requestJson.getString("replace"),String.valueOf((AppSettings.pendingPlaylists.length()/AppSettings.pageSize)+1));
                                sendVolumeOrList("page",url1);
                            } else {
                                // At the first entry there is no previous track, so the prev
                                // button is disabled.
                                if (prevI == -1) {
                                    AppSettings.serviceFilter = "";
                                    AppSettings.lastCommandSent = "";
                                } else {
                                    JSONObject prevEntry = AppSettings.pendingPlaylists.getJSONObject(prevI);
                                    AppSettings.lastCommandSent = prevEntry.getString("stream");
                                    AppSettings.serviceFilter = prevEntry.getString("name");
                                }

                                int nextEntryIndex = nextI;
                                // Once the whole playlist is loaded, next after the last entry
                                // wraps to entry 0.
                                if(nextI>AppSettings.pendingPlaylists.length()-1 && AppSettings.pendingPlaylists.length()==AppSettings.requestCount) nextEntryIndex=0;
                                JSONObject nextEntry = AppSettings.pendingPlaylists.getJSONObject(nextEntryIndex);
                                AppSettings.nextPlayUrl = nextEntry.getString("stream");
                                AppSettings.nextPlayName = nextEntry.getString("name");

                                // nextI is passed as the track index, and playTrack keeps it in
                                // songIndex.
                                playTrack(name, stream, nextI);
                            }
                        } else {
                            // Without a playlist, name, stream and index come from
                            // parseNavigation: retryDelay for prev, minItems for next.
                            String name="";
                            String stream="";
                            int n=0;

                            if (source.equals("prev")) {
                                name = AppSettings.serviceFilter;
                                stream = AppSettings.lastCommandSent;
                                n = AppSettings.retryDelay;
                            }
                            if (source.equals("next")) {
                                name = AppSettings.nextPlayName;
                                stream = AppSettings.nextPlayUrl;
                                n = AppSettings.minItems;
                            }

                            playTrack(name, stream, n);
                        }
                        refreshPlayer();
                    }
                }
                case "quality" -> {
                    // Replays the current title with the chosen stream at the same index.
                    if(isActive) playTrack(AppSettings.yearFilter, selectedUrl, songIndex);
                }
                default -> {
                    // "back", "home" and other sources leave the screen: an "Error" reply restarts
                    // the app, a JSON reply goes to ListActivity as "json" with child
                    // "cloud_back", and anything else opens child "2".
                    navigatingAway = true;
                    if (url.equals("Error")) {
                        AllApplication.getInstance().restartApp(hostActivity);
                    } else {
                        Bundle bundle = new Bundle();
                        try {
                            new JSONObject(url);
                            bundle.putBoolean("home",source.equals("home"));
                            bundle.putString("child", "cloud_back");
                            bundle.putString("json", url);
                        } catch (JSONException e) {
                            bundle.putString("child", "2");
                        }
                        Intent i = new Intent();
                        i.setClass(hostActivity, ListActivity.class);
                        i.putExtras(bundle);
                        startActivity(i);
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the player stays and becomes usable again.
            clickEnabled=true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the record button state: failed or ready.
     */
    private void updateRecordButton() {
        // recordStatus 2 shows the failure image, every other status the normal one.
        if (AppSettings.recordStatus == 2)
            recordButton.setImageResource(R.drawable.btn_rec_fail);
        else
            recordButton.setImageResource(R.drawable.btn_rec);
        recordButton.setEnabled(true);
    }

    /**
     * Stops the background service.
     */
    private void stopCloudService() {
        try {
            // Follows the same branch rule as startCloudService; the service branch sends an
            // intent without an "op" extra, and the job branch cancels the job id that
            // startCloudService uses.
            if (AppSettings.alexaRegion.equals("HUAWEI") || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, CloudMusicService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intent);
                else
                    startService(intent);
            } else {
                int id = 3388100;
                JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(id);
            }
        } catch (Exception e) { /**/ }
    }

    private void onStopClick(View view) {
        try {
            // artworkUrl "N" makes goBack choose back_stop when lastCommand is "Y".
            AppSettings.artworkUrl = "N";
            cancelCallbacks();
            stopCloudService();
            goBack();
        } catch (Exception e) { /**/ }
    }

    private void onPlayClick(View view) {
        sendPlayPause("start");
    }

    private void onPauseClick(View view) {
        sendPlayPause("pause");
    }

    private void onErrorDismiss(Dialog dialog, View view){
        // The poll is scheduled before dismiss, so polling resumes even if dismiss throws.
        schedulePoll(500);
        dialog.dismiss();
    }

    private void onResumeClick(String url, Dialog dialog, View view){
        try {
            // isUpdating false stops the poll loop before the resume command is sent.
            AppSettings.isUpdating = false;
            sendCommand("resume", url);
        } catch (Exception ex) {
            schedulePoll(1000);
        } finally {
            dialog.dismiss();
        }
    }

    private void onCancelClick(Dialog dialog, View view) {
        // Waits for any request in flight before goBack, whose own chain needs isSessionReady too.
        loadingLayout.setVisibility(View.VISIBLE);
        AppSettings.isUpdating = false;
        AppSettings.artworkUrl = "N";
        cancelCallbacks();
        mainHandler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    goBack();
                }
                else{
                    mainHandler.postDelayed(this, 100);
                }
            }
        };
        mainHandler.postDelayed(runnable, 200);
        dialog.dismiss();
    }

    private void onDialogOk(Dialog dialog, View view) {
        try {
            // Both paths leave the screen, and the finally block closes the dialog.
            AppSettings.artworkUrl="N";
            goBack();
        } catch (Exception e) {
            goBack();
        } finally {
            dialog.dismiss();
        }
    }

    private void onQualityClick(View view) {
        // pendingArtists holds the stream list parsed from the play reply.
        if (clickEnabled) {
            clickEnabled = false;
            showQualityDialog(AppSettings.pendingArtists);
        }
    }

    /**
     * Message handler for the UI thread.
     * Extracts the "op", "url" and "json" keys from the Bundle message.
     * An "error" result is retried, everything else goes to handleCommandResponse().
     */
    private boolean handleMessage(Message msg) {
        try {
            String messageType = "";
            String error = "";
            String strResult = "";
            String json = "";
            Bundle bundle = msg.getData();
            // The bundle comes from fetchJson through handleJsonMessage: op is the command, url
            // the fetched address, json the body.
            if (bundle != null) {
                messageType = bundle.getString("op", "");
                strResult = bundle.getString("url", "");
                json = bundle.getString("json", "");
                if (!json.equals("")) {
                    // The second element of the reply's id array marks failure; a first "error"
                    // leads to one retryRequest, and after that the next result is handled
                    // whatever it says.
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("id"));
                    error = jsonArray.get(1).toString();
                }
            }
            if (isActive) {
                if (!error.equals("error") || retryAttempted) {
                    retryAttempted = false;
                    clickEnabled = true;
                    handleCommandResponse(messageType, json);
                } else {
                    retryRequest(messageType, strResult);
                }
            }
        } catch (Exception e) { /**/ }
        return true;
    }

    private void onInfoClose(View view) {
        infoEnabled = true;
        currentDialog.dismiss();
    }

    /**
     * Loads a cover image from imageUrl on a background thread.
     */
    private void loadCoverAsync(String cover) {
        // Each cover loads on its own thread, and the result reaches the screen only through
        // AppSettings.thumbnailBitmap.
        new Thread(() -> loadCover(cover)).start();
    }

    private void handleNavResponse(String url, String jsonString) {
        try {

            // Called by sendVolumeOrList("change") with the list reply; polls and the service stop
            // before the new track plays.
            cancelCallbacks();
            stopCloudService();

            loadingLayout.setVisibility(View.VISIBLE);
            JSONObject json = new JSONObject(jsonString);

            if (json.has("content")) {
                json = new JSONObject(json.getString("content"));
                // Pagination puts the screen in isSearchPending mode, with the prev/next list URLs
                // as targets and no titles to show.
                if (json.has("pagination")) {
                    JSONObject pagination = new JSONObject(json.getString("pagination"));
                    AppSettings.isSearchPending = true;
                    AppSettings.lastCommandSent = pagination.getString("prev");
                    AppSettings.nextPlayUrl = pagination.getString("next");
                    AppSettings.nextPlayName = "";
                    AppSettings.serviceFilter = "";
                }

                // entries can be one object or an array, and in the array case the first element
                // is used.
                if (json.has("entries")) {
                    String entries = json.getString("entries");
                    try {
                        json = new JSONObject(entries);
                    } catch (Exception e) {
                        JSONArray jsonArray = new JSONArray(entries);
                        json = jsonArray.getJSONObject(0);
                    }
                }
                // A missing title, images, artist, album or streams key throws and ends in a poll
                // after 1 s.
                String name = json.getString("title");
                String images = json.getString("images");
                String artist = json.getString("artist");
                String album = json.getString("album");

                String cover = "";
                // "null" is checked too, because getString turns a JSON null into that text.
                if (!images.equals("") && !images.equals("null")) {
                    JSONArray jsonArr = new JSONArray(images);
                    if(jsonArr.length() > 1) cover = jsonArr.getJSONObject(1).optString("url");
                    if(cover.equals("")) cover = jsonArr.getJSONObject(0).optString("url");
                    AppSettings.downloadStatus = cover;
                }
                if (!artist.equals(""))
                    AppSettings.redirectUri = new JSONObject(artist).getString("title");
                if (!album.equals(""))
                    AppSettings.authCodeText = new JSONObject(album).getString("title");

                String stream = "";
                String streams = json.getString("streams");
                // Only the first stream is used, and its title becomes the format label.
                JSONArray jsonArr = new JSONArray(streams);
                String entryFormat = jsonArr.getJSONObject(0).optString("title");
                String entryUrl = jsonArr.getJSONObject(0).optString("url");
                AppSettings.userRegion = entryFormat;
                stream = entryUrl;

                // With a stream the track plays at index 0; with none the same list URL is
                // requested again.
                if(!stream.equals("")) {
                    refreshPlayer();
                    playTrack(name, stream, 0);
                } else {
                    sendVolumeOrList("change", url);
                }
            } else {
                // A reply without content leaves the player as it was and resumes polling.
                clickEnabled = true;
                schedulePoll(1000);
            }
        } catch (Exception e) {
            clickEnabled = true;
            schedulePoll(1000);
        }
    }

    /**
     * Builds and shows a radio-button choice dialog listing available audio quality options.
     * Confirming a different stream restarts playback with it.
     */
    private void showQualityDialog(JSONArray finalJsonArray) {
        View view;
        final Dialog dialog;
        dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        try {
            view = View.inflate(hostActivity, R.layout.choice, null);
            TextView title = view.findViewById(R.id.tv_title);
            TextView okButton = view.findViewById(R.id.tv_ok);

            ImageView closeButton = view.findViewById(R.id.iv_close);
            RadioGroup rg = view.findViewById(R.id.rg);

            title.setText(R.string.quality);
            closeButton.setOnClickListener((v1) -> closeDialog(dialog, v1));

            // Each radio button's id is its index, and pin becomes the index of the playing
            // stream, or stays 0 when none matches.
            int length = finalJsonArray.length();
            int pin = 0;
            // Rows are 2.5 title line heights tall.
            int height = (int) (title.getLineHeight() * 2.5);

            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject jsonObj = finalJsonArray.getJSONObject(i);
                        String title1 = jsonObj.optString("title");
                        String url = jsonObj.optString("url");

                        RadioButton rb = new RadioButton(hostActivity);
                        rb.setText(title1);
                        rb.setTextSize(16);
                        rb.setId(i);
                        rb.setHeight(height);
                        if(url.equals(AppSettings.sortKey))
                            pin=i;
                        rg.addView(rb);
                    } catch (Exception e2) {
                        break;
                    }
                }
            }
            // The check is made before the listener is set, so the pre-checked button does not
            // change selectedUrl.
            rg.check(rg.getChildAt(pin).getId());
            rg.setOnCheckedChangeListener((group, checkedId) -> onQualityChecked(rg, length, finalJsonArray, dialog, group, checkedId));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            okButton.setOnClickListener((v) -> onQualityConfirm(dialog, v));
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            // On failure the guard is released and the dialog closed.
            clickEnabled = true;
            dialog.dismiss();
        }
    }

    /**
     * Requests list_airable for url. For "change" and "skip" the track-related
     * AppSettings fields are reset first. Once the request is done the response is
     * handled according to source ("change", "page" or "skip").
     */
    private void sendVolumeOrList(String source, String url) {
        try {
            // "change" and "skip" start a new track, so the same per-track state as navigate is
            // reset first; "page" keeps the player as it is.
            if (source.equals("change") || source.equals("skip")) {
                loadingLayout.setVisibility(View.VISIBLE);
                stopCloudService();
                AppSettings.isAuthorized = true;
                AppSettings.productIdText = "--:--:--";
                AppSettings.clientIdText = "--:--:--";
                AppSettings.authCodeText = "- - -";
                AppSettings.redirectUri = "- - -";
                AppSettings.userRegion = "- - -";
                AppSettings.lastDownloadUrl = null;
                AppSettings.lastAuthUrl = null;
                rateAction = "";
                AppSettings.userEmail = "";
                AppSettings.pendingArtists = null;
                AppSettings.pendingAlbums = null;
                AppSettings.tokenCache = null;
                AppSettings.thumbnailBitmap = null;
                moreShown = false;
                ratingsShown = false;
                sourceType = "";
                statusText.setText(R.string.pls_wait);
                trackImage.setImageBitmap(defaultCover);
                trackImage.setBackgroundResource(0);
                blurLayout.setBackgroundResource(R.drawable.gradient);
                refreshPlayer();
            }
            // url is appended as given, without encoding.
            String requestUrl = "http://" + AppSettings.serverAddress + "/list_airable?url=" + url;
            new HttpRequest(requestUrl, 120000);

            mainHandler = new Handler();
            // Waits for the reply with a first 1 s delay and then 200 ms steps.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        switch (source) {
                            case "page" -> {
                                // isActive is forced true because parseSearchResults and navigate
                                // do nothing while it is false.
                                isActive=true;
                                parseSearchResults(source);
                            }
                            case "skip" -> {
                                try {
                                    // The skip reply becomes the new productInstanceJson, whose
                                    // "available" and "url" gate the next skip; navigate("next")
                                    // runs even if it is not JSON.
                                    AppSettings.productInstanceJson = new JSONObject(AppSettings.serverResponse);
                                } catch (Exception e) {/**/ } finally {
                                    navigate("next","");
                                }
                            }
                            case "change" -> {
                                try {
                                    // Both branches hand the reply to handleNavResponse; for
                                    // "deezer" with stored skip data the data is first replaced by
                                    // this reply.
                                    if (AppSettings.productInstanceJson!=null && AppSettings.cacheKey.equals("deezer")) {
                                        AppSettings.productInstanceJson = new JSONObject(AppSettings.serverResponse);
                                        handleNavResponse(url,AppSettings.serverResponse);
                                    } else
                                        handleNavResponse(url,AppSettings.serverResponse);
                                } catch (Exception e) { /**/ }
                            }
                        }
                    } else {
                        mainHandler.postDelayed(this, 200);
                    }
                }
            };
            mainHandler.postDelayed(runnable, 1000);
        } catch (Exception e) {
            isActive=true;
            clickEnabled = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets isActive=true and schedules the first poll using the supplied delay.
     */
    final void schedulePoll(int mls) {
        try {
            // isUpdating true marks the loop as running, and anything that sets it false, such as
            // cancelCallbacks, ends the loop after its current tick.
            AppSettings.isUpdating = true;
            // Clearing isAuthorized ends the starting-track state in refreshPlayer.
            AppSettings.isAuthorized = false;
            isActive=true;
            // The previous loop is removed so only one runs at a time.
            if(statePollHandler!=null) statePollHandler.removeCallbacksAndMessages(null);
            statePollHandler=new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // With schedulePoll(2000) the first refresh runs after 2 s, then one per
                    // second; the removal after postDelayed cancels the tick just posted.
                    if (isActive) {
                        refreshPlayer();
                        statePollHandler.postDelayed(this, 1000);

                        if(!AppSettings.isUpdating) statePollHandler.removeCallbacksAndMessages(null);
                    }
                }
            };
            statePollHandler.postDelayed(runnable, mls);
        } catch (Exception e) { /**/ }
    }

    /**
     * Requests the prev/next songs for the current track and parses them
     * once the response arrives.
     */
    private void requestPrevNext() {
        try {
            // Waits for the request in flight, sends AirableGetPrevNextSong, then waits for a
            // non-empty reply before parseNavigation.
            mainHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/AirableGetPrevNextSong";
                        new HttpRequest(url, 60000);
                        mainHandler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    parseNavigation();
                                } else {
                                    mainHandler.postDelayed(this, 200);
                                }
                            }
                        };
                        mainHandler.postDelayed(runnable, 1000);
                    } else {
                        mainHandler.postDelayed(this, 200);
                    }
                }
            };
            mainHandler.postDelayed(runnable, 200);
        } catch (Exception e) { /**/ }
    }

    /**
     * Retry handler for failed commands.
     * <p>
     * Re-authenticates with the server, retries once more if no token was received,
     * and then fetches the command URL again.
     */
    private void retryRequest(String messageType, String url) {
        // isSessionReady false makes the loop below wait for the new authentication, and genreKey
        // is cleared so it sees only a value written after this call.
        AppSettings.isSessionReady = false;
        AppSettings.genreKey = "";

        new ServerAuthenticator();
        mainHandler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    // A non-empty genreKey releases the guard; an empty one leads to one more
                    // authentication, and in both cases the command URL is fetched again with
                    // retryAttempted set.
                    if(!AppSettings.genreKey.equals("")) clickEnabled = true;
                    else if(!retryAttempted) {
                        retryAttempted=true;
                        retryRequest(messageType, url);
                        return;

                    }
                    retryAttempted = true;
                    startJsonFetch(messageType, url);
                } else {
                    mainHandler.postDelayed(this, 200);
                }
            }
        };
        mainHandler.postDelayed(runnable, 500);
    }

    /**
     * Sends an Airable action (start, pause, resume, rate) for url after a short delay.
     */
    private void sendCommand(String messageType, String url) {
        try {
            // Start and pause events hide the overlay; rate shows it and disables both thumbs
            // until handleCommandResponse enables them; other commands show it.
            switch (messageType) {
                case "start":
                case "pause":
                    loadingLayout.setVisibility(View.GONE);
                    break;
                case "rate":
                    loadingLayout.setVisibility(View.VISIBLE);
                    thumbUpButton.setEnabled(false);
                    thumbDownButton.setEnabled(false);
                    break;
                default:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
            }

            // Clears the poll and the previous chain, so only this command's runnable is queued on
            // the new mainHandler.
            cancelCallbacks();

            mainHandler = new Handler();

            Runnable runnable = new AirableRequestRunnable(this, url, messageType);
            mainHandler.postDelayed(runnable, 100);
        } catch (Exception e) {
            clickEnabled = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the XML response of the home request.
     * Extracts the "SWUpdate" value, then opens MainActivity or restarts the app on error.
     */
    public void parseUpdateInfo() {
        // Called by returnToMain once gochild?id=1 has finished.
        String result = AppSettings.serverResponse;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(result));
            int eventType = parser.getEventType();
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    // Only text inside SWUpdate is kept, in AppSettings.currentYear.
                    if (tag != null && tag.equals("SWUpdate")) {
                        AppSettings.currentYear = parser.getText();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e1) {
            // A parse failure, "INVALID_CMD" or "Error" restarts the app; otherwise MainActivity
            // opens and this screen finishes, with navigatingAway set on every path.
            navigatingAway = true;
            AllApplication.getInstance().restartApp(hostActivity);
            return;
        }
        if (result.contains("INVALID_CMD") || result.equals("Error")) {
            navigatingAway = true;
            AllApplication.getInstance().restartApp(hostActivity);
        } else {
            clickEnabled = true;
            navigatingAway = true;
            Intent i = new Intent();
            i.setClass(hostActivity, MainActivity.class);
            startActivity(i);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    public void showQuitDialog() {
        View view;
        // Modal: close only dismisses it, and "yes" runs onQuitConfirm.
        view = View.inflate(hostActivity, R.layout.alert, null);
        TextView title = view.findViewById(R.id.tv_alert_title);
        TextView message = view.findViewById(R.id.tv_alert_msg);
        TextView okBtn = view.findViewById(R.id.tv_ok);
        ImageView closeBtn = view.findViewById(R.id.iv_close);
        title.setText(R.string.quit);
        message.setText(R.string.msg_exit);
        currentDialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeBtn.setOnClickListener(this::onQuitCancel);
        okBtn.setText(R.string.yes);
        okBtn.setOnClickListener(this::onQuitConfirm);
        currentDialog.requestWindowFeature(1);
        currentDialog.setContentView(view);
        currentDialog.setCancelable(false);
        currentDialog.show();
    }

    /**
     * Sends the recording command to the device.
     * After the request, waits for it to finish, re-enables the record button
     * and resumes polling.
     */
    public void startRecording() {
        // recB holds the op sent, because the blink loop can change recordOp while the request
        // runs.
        final int recB = AppSettings.recordOp;
        cancelCallbacks();
        new RecordRequest(AppSettings.recordOp);
        loadingLayout.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);
        mainHandler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    schedulePoll(1000);
                    // After an "<rt>OK</rt>" reply to op 0, updateRecordButton reapplies the
                    // failure or normal image from recordStatus.
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && recB == 0) updateRecordButton();
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        };
        mainHandler.postDelayed(runnable, 1000);
    }

    /**
     * Stops the blink animation.
     */
    public void cancelBlink() {
        // Called from onDestroy so the one-second loop does not outlive the screen.
        if (blinkHandler != null) blinkHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Re-creates the activity layout on orientation change and rebinds the views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is swapped by orientation, the once-per-track flags are cleared, and
        // initViews rebinds everything so the new views show the same state.
        super.onConfigurationChanged(newConfig);
        new ScreenSizeReader(hostActivity);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.cloud_music_landscape);
        } else {
            setContentView(R.layout.cloud_music);
        }
        menuRefreshed = false;
        moreShown = false;
        ratingsShown = false;
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Registered with AllApplication, which restartApp also uses.
            AllApplication.getInstance().addActivity(this);

            NetworkAddressResolver addressResolver = new NetworkAddressResolver();
            // If the local address cannot be resolved the app restarts, and navigatingAway keeps
            // onStop from setting isAutoPlay.
            if (!addressResolver.resolveLocalAddress(this)) {
                navigatingAway = true;
                AllApplication.getInstance().restartApp(this);
            } else {
                hostActivity = this;
                navigatingAway = false;
                // isSessionReady true lets the first wait loops start without waiting on earlier
                // state.
                AppSettings.isSessionReady = true;
                isActive = true;
                infoEnabled = true;
                clickEnabled = true;
                ratingPending = false;
                menuRefreshed = false;
                moreShown = false;
                ratingsShown = false;
                rateAction = "";
                lastCover = null;
                AppSettings.nextPlayId = "";
                AppSettings.productIdText = "--:--:--";
                AppSettings.clientIdText = "--:--:--";
                AppSettings.isAuthorized = true;
                AppSettings.genreFilter = "";
                AppSettings.isSearching = false;

                Bundle bundle = getIntent().getExtras();
                // No extras means there is no track to play, so the player goes back to the main
                // screen.
                if (bundle == null) {
                    returnToMain();
                } else {
                    String cloudId=bundle.getString("service", "");
                    String streamName=bundle.getString("name", getString(R.string.cloud_music));
                    String streamUrl=bundle.getString("stream", "");
                    // Extras: "service" sets cacheKey, "name" and "stream" the track, "index"
                    // defaults to 1, and "from" sets sourceType.
                    int n=bundle.getInt("index", 1);
                    sourceType = bundle.getString("from", "");
                    // A "BPM" source keeps the cacheKey already in place.
                    if(!sourceType.equals("BPM")) AppSettings.cacheKey = cloudId;
                    AppSettings.isDebugMode=false;

                    defaultCover = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud_music);
                    new ScreenSizeReader(hostActivity);
                    // The landscape layout is used when currentIndex is below progressSeconds, as
                    // read after ScreenSizeReader runs.
                    if (AppSettings.currentIndex < AppSettings.progressSeconds) {
                        setContentView(R.layout.cloud_music_landscape);
                    } else {
                        setContentView(R.layout.cloud_music);
                    }
                    initViews();
                    // A known cover URL from an earlier visit is loaded again so the cover shows
                    // before the new reply arrives.
                    if(!AppSettings.downloadStatus.equals("")) {
                        loadCoverAsync(AppSettings.downloadStatus);
                        refreshPlayer();
                    }
                    playTrack(streamName, streamUrl, n);

                    resultHandler = new Handler(this::handleMessage);
                }
            }
        } catch (Exception e) {
            returnToMain();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The info item shows only for "qobuz" tracks with a stored description.
        if(AppSettings.tokenCache != null && AppSettings.cacheKey.equals("qobuz"))
            menu.findItem(R.id.action_info).setVisible(true);
        else
            menu.findItem(R.id.action_info).setVisible(false);

        // The cloud item always shows and leads to openCloudHome.
        menu.findItem(R.id.action_cloud).setVisible(true);

        return true;
    }

    @Override
    public void onDestroy() {
        // isAutoPlay, set in onStop, is true when the screen was left without navigatingAway;
        // AppService is then sent path "quit".
        super.onDestroy();
        try {
            cancelBlink();
            if (AppSettings.isAutoPlay) {
                Intent i = new Intent();
                i.putExtra("path", "quit");
                i.setClass(hostActivity, AppService.class);
                startService(i);
            }
        } catch (Exception e) { /**/ }
    }

    /**
     * KEYCODE_BACK goes back to the previous list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through goBack, which first tells the device before the list
        // opens.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                goBack();
                return true;
            }
            case R.id.action_info: {
                // infoEnabled keeps a second tap from opening another info dialog while one is
                // shown.
                if(infoEnabled) {
                    infoEnabled = false;
                    View view;
                    view = View.inflate(this, R.layout.alert, null);
                    TextView title = view.findViewById(R.id.tv_alert_title);
                    TextView message = view.findViewById(R.id.tv_alert_msg);
                    TextView okBtn = view.findViewById(R.id.tv_ok);
                    okBtn.setVisibility(View.GONE);
                    ImageView closeBtn = view.findViewById(R.id.iv_close);
                    title.setText(AppSettings.yearFilter);
                    message.setText(AppSettings.tokenCache);
                    currentDialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    closeBtn.setOnClickListener(this::onInfoClose);
                    currentDialog.requestWindowFeature(1);
                    currentDialog.setContentView(view);
                    currentDialog.setCancelable(false);
                    currentDialog.show();
                }
                return true;
            }
            case R.id.action_cloud: {
                openCloudHome();
                return true;
            }
            case R.id.action_home: {
                returnToMain();
                return true;
            }
            case R.id.action_quit: {
                showQuitDialog();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Activity visible.
     * Resumes the polling loop unless the player is in state 14 or 7 or a request is pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Polling resumes when the screen returns, unless userName is "14" or "7" or a request is
        // in flight.
        if (!AppSettings.userName.equals("14") && !AppSettings.userName.equals("7") && AppSettings.isSessionReady)
            schedulePoll(2000);
    }

    /**
     * Activity stopped.
     * Cancels the polling callbacks and remembers whether the activity was left on purpose.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Polling stops while hidden; navigatingAway decides whether onDestroy later sends "quit".
        if(statePollHandler!=null) statePollHandler.removeCallbacksAndMessages(null);
        AppSettings.isAutoPlay = !navigatingAway;
    }

    /**
     * Cancels all pending polling callbacks.
     * Called before initiating new commands.
     */
    public void cancelCallbacks() {
        try {
            // isUpdating false also ends a poll tick that is already running.
            AppSettings.isUpdating = false;
            if(statePollHandler!=null) statePollHandler.removeCallbacksAndMessages(null);
            if(mainHandler!=null) mainHandler.removeCallbacksAndMessages(null);

        } catch (Exception e) { /**/ }
    }

    /**
     * Navigates back to the cloud service home screen (id=159).
     */
    public void openCloudHome() {
        // Three steps, each waiting for the previous request: gochild?id=159, then
        // list?id=159&start=1&count=250, then navigate("home") with that list reply.
        if (isActive) {
            clickEnabled = false;
            isActive = false;
            loadingLayout.setVisibility(View.VISIBLE);
            rateLayout.setVisibility(View.GONE);
            cancelCallbacks();
            stopCloudService();

            // With userName "9" artworkUrl becomes "N", as in goBack and returnToMain.
            if (AppSettings.userName.equals("9")) AppSettings.artworkUrl = "N";
            mainHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/gochild?id=159";
                        new HttpRequest(url, 30000);
                        mainHandler = new Handler();
                        Runnable runnable1 = new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    String listUrl = "http://" + AppSettings.serverAddress + "/list?id=159&start=1&count=250";
                                    new HttpRequest(listUrl, 30000);
                                    mainHandler = new Handler();
                                    Runnable runnable2 = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppSettings.isSessionReady) {
                                                navigate("home", AppSettings.serverResponse);
                                            } else {
                                                mainHandler.postDelayed(this, 200);
                                            }
                                        }
                                    };
                                    mainHandler.postDelayed(runnable2, 2000);
                                } else {
                                    mainHandler.postDelayed(this, 200);
                                }
                            }
                        };
                        mainHandler.postDelayed(runnable1, 1000);
                    } else {
                        mainHandler.postDelayed(this, 200);
                    }
                }
            };
            mainHandler.postDelayed(runnable, 100);
        }
    }

    /**
     * Starts a background thread that fetches url and delivers
     * its result to jsonHandler. Used so network calls don't block the UI thread.
     */
    public void startJsonFetch(String op, String url) {
        Runnable runnable = () -> fetchJson(url, op);
        // Each fetch gets a new HandlerThread; quitSafely lets the old looper deliver messages
        // already due before it stops.
        if (jsonHandler != null) jsonHandler.getLooper().quitSafely();
        HandlerThread thread = new HandlerThread("GetJSON");
        thread.start();
        Handler.Callback callback= this::handleJsonMessage;
        jsonHandler=new Handler(thread.getLooper(), callback);
        jsonHandler.post(runnable);
    }

    /**
     * Starts a 1-second loop that updates the record button from the recording state;
     * while recording, the button blinks.
     */
    public void startBlink() {
        try {
            // Loops every second until cancelBlink: recordStatus 0 or 2 sets recordOp 1 and a
            // still image, and 1 sets recordOp 0 and alternates images, odd counts dimmed and even
            // counts normal.
            blinkCount = 0;
            cancelBlink();
            blinkHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    switch (AppSettings.recordStatus) {
                        case 0 -> {
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                        }
                        case 1 -> {
                            AppSettings.recordOp = 0;
                            blinkCount++;
                            if (blinkCount % 2 == 0)
                                recordButton.setImageResource(R.drawable.btn_rec);
                            else
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                        }
                        case 2 -> {
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                        }
                    }
                    blinkHandler.postDelayed(this, 1000);
                }
            };
            blinkHandler.postDelayed(runnable, 1000);
        } catch (Exception e) { /**/ }
    }

    /**
     * Navigates back to the previous list.
     */
    public void goBack() {
        // Waits for the request in flight, sends back_stop when lastCommand is "Y" and artworkUrl
        // is "N" (back otherwise), then hands the reply to navigate("back") and keeps it in
        // lastBackResponse.
        if (isActive) {
            isActive = false;
            loadingLayout.setVisibility(View.VISIBLE);
            rateLayout.setVisibility(View.GONE);
            statusText.setText("");
            cancelCallbacks();
            stopCloudService();

            if (AppSettings.userName.equals("9")) AppSettings.artworkUrl = "N";
            mainHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url;
                        if (AppSettings.lastCommand.equals("Y") && AppSettings.artworkUrl.equals("N")) {
                            url = "http://" + AppSettings.serverAddress + "/back_stop";
                        } else {
                            url = "http://" + AppSettings.serverAddress + "/back";
                        }
                        new HttpRequest(url, 60000);
                        mainHandler = new Handler();
                        Runnable runnable1 = new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    lastBackResponse = AppSettings.serverResponse;
                                    navigate("back", lastBackResponse);
                                } else {
                                    mainHandler.postDelayed(this, 200);
                                }
                            }
                        };
                        mainHandler.postDelayed(runnable1, 500);
                    } else {
                        mainHandler.postDelayed(this, 200);
                    }
                }
            };
            mainHandler.postDelayed(runnable, 200);
        }
    }

    /**
     * Stops playback and returns to the device's home screen (gochild?id=1).
     */
    public void returnToMain() {
        // A StopRequestScheduler is made unless lastCommand is "Y" and artworkUrl is not "N"; then
        // gochild?id=1 is requested and parseUpdateInfo reads its reply, with 1 s between checks.
        if (isActive) {
            isActive = false;
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText("");
            cancelCallbacks();
            stopCloudService();

            if (AppSettings.userName.equals("9")) AppSettings.artworkUrl = "N";

            if(!AppSettings.lastCommand.equals("Y") || AppSettings.artworkUrl.equals("N")) new StopRequestScheduler();

            String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";

            mainHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        new HttpRequest(url, 30000);
                        mainHandler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    parseUpdateInfo();
                                } else {
                                    mainHandler.postDelayed(this, 1000);
                                }
                            }
                        };
                        mainHandler.postDelayed(runnable, 1000);
                    } else {
                        mainHandler.postDelayed(this, 1000);
                    }
                }
            };
            mainHandler.postDelayed(runnable, 1000);
        }
    }
}
