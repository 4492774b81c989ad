/*
 * Plays one DAB station and keeps its screen in step with the device. onCreate checks the network
 * and the extras, binds the views and calls startPlayback, which starts DABService and a
 * one-second refresh that copies AppSettings fields into the views. Each user action clears idle,
 * cancels the timers and runs a Handler chain that waits for AppSettings.isSessionReady before
 * sending, then again before reading AppSettings.serverResponse. It then sets idle and restarts
 * the refresh. Leaving by back or home sets navigating, which onStop and onDestroy use to decide
 * whether AppService is told to quit.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.StringReader;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

/**
 * Player screen for one DAB station. DABService sends the play request and copies /playinfo into
 * AppSettings; this screen shows those fields once a second. The flag idle keeps user requests
 * from overlapping: an action clears it and its reply handler sets it again.
 */
public class DABActivity extends AppCompatActivity {
    /**
     * The station's item number for setDABpreset: the part of its id after "_" ("91_12" gives
     * "12"); null for a hot key.
     */
    static String stationIndex;
    /**
     * Static, so it outlives a rebuilt screen; onCreate sets it true again. Most taps check it
     * first, so a second tap during a request is ignored until that request's reply handler sets
     * it back to true.
     */
    private static boolean idle;
    /**
     * True once this screen leaves on purpose. onStop copies its negation (false during a
     * rotation) into AppSettings.isAutoPlay, which onDestroy reads to tell AppService to quit.
     */
    private static boolean navigating;
    /**
     * Counts blink ticks; its parity picks the normal or the dimmed record image.
     */
    private static int blinkCount;
    /**
     * Holds the setvol URL with the literal DDD where the server address goes; the send step
     * replaces it, while readVolumeState passes the unreplaced text to RemoteCommandSender.
     */
    private static String volumeCommand;
    /**
     * Last values drawn, so updateUi only redraws on change; being static they survive a rebuilt
     * screen, and resetState clears the title, logo and album ones.
     */
    private static String shownTitle;
    private static String shownLogo;
    private static String shownAlbum;
    private static String shownArtist;
    private static String shownSong;
    /**
     * Kept so Handler callbacks and dialog listeners can pass this activity to helpers and
     * intents.
     */
    private Activity hostActivity;
    private LinearLayout loadingLayout;
    private MarqueeText titleText;
    private TextView statusText;
    private TextView infoText;
    private TextView dlsText;
    private MarqueeText artistText;
    private MarqueeText songText;
    private MarqueeText songwriterText;
    private MarqueeText composerText;
    private ImageView logoImage;
    private ImageView albumImage;
    private ImageView signalImage;
    private ImageView addButton;
    private ImageView muteIcon;
    private ImageView volumeIcon;
    private SeekBar volumeSeekBar;
    private FloatingActionButton recButton;
    /**
     * Request chains repost through this field, so they run on whichever Handler was assigned
     * last; DabPresetRequestRunnable replaces it too.
     */
    Handler taskHandler;
    /**
     * Replaced by each startRefresh after its pending callbacks are removed, so one refresh loop
     * runs at a time.
     */
    private Handler refreshHandler;
    private Handler blinkHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AllApplication.getInstance().addActivity(this);
        hostActivity = this;
        Bundle extras = getIntent().getExtras();
        // With no local address or no extras nothing can play; navigating is set first so onStop
        // leaves isAutoPlay false and onDestroy does not ask AppService to quit.
        if (!new NetworkAddressResolver().resolveLocalAddress(this) || extras == null) {
            navigating = true;
            AllApplication.getInstance().restartApp(this);
            return;
        }
        // Reset because an earlier instance may have left these static flags set the other way.
        idle = true;
        navigating = false;
        // MainActivity.sOpen must not take a cloud or podcast item as what now plays.
        AppSettings.cacheKey = "";
        AppSettings.lastSyncDate = "";
        // Missing extras default to empty; an empty id has no "_", so stationIndex becomes null
        // and the add button stays disabled.
        String id = extras.getString("id", "");
        String name = extras.getString("name", "");
        // A rebuilt screen (after rotation) shows what plays instead of starting the station again.
        String from = savedInstanceState != null ? "BPM" : extras.getString("from", "list");
        setContentView(R.layout.dab);
        // Must run before startPlayback, which writes to titleText, statusText and loadingLayout.
        bindViews();
        startPlayback(id, name, from);
    }

    private void bindViews() {
        Toolbar toolbar = findViewById(R.id.tb);
        toolbar.setTitle(R.string.dab);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        loadingLayout = findViewById(R.id.ll_load);
        titleText = findViewById(R.id.mt_title);
        statusText = findViewById(R.id.tv_stu);
        infoText = findViewById(R.id.tv_info);
        dlsText = findViewById(R.id.tv_text);
        artistText = findViewById(R.id.mt_artist);
        songText = findViewById(R.id.mt_song);
        songwriterText = findViewById(R.id.mt_songwriter);
        composerText = findViewById(R.id.mt_composer);
        logoImage = findViewById(R.id.iv_logo);
        albumImage = findViewById(R.id.iv_album);
        signalImage = findViewById(R.id.iv_signal);
        addButton = findViewById(R.id.iv_add);
        addButton.setOnClickListener(v -> onAddClick());
        muteIcon = findViewById(R.id.iv_mute);
        volumeIcon = findViewById(R.id.iv_volume);
        // Tapping the mute icon unmutes at the current level; tapping the volume icon mutes.
        muteIcon.setOnClickListener(v -> {
            if (idle) {
                idle = false;
                changeVolume(AppSettings.shuffleMode, 0);
            }
        });
        volumeIcon.setOnClickListener(v -> {
            if (idle) {
                idle = false;
                changeVolume(AppSettings.shuffleMode, 1);
            }
        });
        // Down stops at 0 and up at AppSettings.volumeLevel, the seek bar's max; both send mute 0,
        // so stepping also unmutes.
        findViewById(R.id.iv_vol_down).setOnClickListener(v -> {
            if (idle && AppSettings.shuffleMode > 0) {
                idle = false;
                changeVolume(AppSettings.shuffleMode - 1, 0);
            }
        });
        findViewById(R.id.iv_vol_up).setOnClickListener(v -> {
            if (idle && AppSettings.shuffleMode < AppSettings.volumeLevel) {
                idle = false;
                changeVolume(AppSettings.shuffleMode + 1, 0);
            }
        });
        volumeSeekBar = findViewById(R.id.sb);
        // The bar runs from 0 to volumeLevel with shuffleMode as its position; updateUi sets both
        // again on every refresh.
        volumeSeekBar.setMax(AppSettings.volumeLevel);
        volumeSeekBar.setProgress(AppSettings.shuffleMode);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the icons here; code that moves the bar calls showMute itself.
                if (fromUser) {
                    showMute(progress == 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the refresh, which calls setProgress every second and would otherwise move
                // the thumb under the finger.
                if (idle) {
                    cancelTimers();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Level 0 is sent as mute.
                if (idle) {
                    idle = false;
                    int vol = seekBar.getProgress();
                    changeVolume(vol, vol == 0 ? 1 : 0);
                } else {
                    startRefresh();
                }
            }
        });
        // scanProgress holds the mute value that readVolumeState copies from the setvol reply; 1
        // shows the mute icon.
        showMute(AppSettings.scanProgress == 1);
        recButton = findViewById(R.id.fab_rec);
        recButton.hide();
        // The record button exists only when the device reported CommREC 1.
        if (AppSettings.connectionRetries == 1) {
            recButton.show();
            // Draws the record image from recordStatus at once, before the first blink tick a
            // second later.
            updateRecButton();
            startBlinking();
            recButton.setOnClickListener(v -> {
                if (idle) {
                    idle = false;
                    startRecording();
                }
            });
        }
    }

    /**
     * Records the station as the one playing and starts DABService with its name and play URL:
     * play_stn for a list item, back_play_menu for the player bar ("BPM") and playDABhotkey for a
     * hot key, whose id is the preset slot: that id has no "_", so it is not recorded and the add
     * button stays disabled (stationIndex null).
     */
    private void startPlayback(String id, String name, String from) {
        // Only the part after the first "_" is kept: "a_b_c" gives "b".
        stationIndex = id.contains("_") ? id.split("_")[1] : null;
        if (stationIndex != null) {
            // Only list items overwrite albumArtPath with the full id; a hot key leaves the
            // earlier value in place.
            AppSettings.albumArtPath = id;
        }
        AppSettings.yearFilter = name;
        // Y while a DAB station plays; goHome sets it to N.
        AppSettings.artworkUrl = "Y";
        // Cleared before anything is drawn, so the first refresh cannot show the previous
        // station's fields.
        resetState();
        titleText.setText(name);
        titleText.setSelected(true);
        statusText.setText(R.string.connecting);
        loadingLayout.setVisibility(View.VISIBLE);
        String url;
        // Any from other than BPM or HotKey, including the default "list", plays by id with
        // play_stn.
        if (from.equals("BPM")) {
            url = "http://" + AppSettings.serverAddress + "/back_play_menu";
        } else if (from.equals("HotKey")) {
            url = "http://" + AppSettings.serverAddress + "/playDABhotkey?key=" + id;
        } else {
            url = "http://" + AppSettings.serverAddress + "/play_stn?id=" + id;
        }
        Intent intent = new Intent();
        intent.setClass(this, DABService.class);
        intent.putExtra("name", name);
        intent.putExtra("url", url);
        // From Android 8 (API 26) a service started while the app may be in the background must be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // The first redraw comes one second later and only once the session is ready.
        startRefresh();
    }

    /**
     * Clears what the previous station left in AppSettings. Clearing isPaused and isMuted lets
     * DABService fetch the new logo and album art.
     */
    private void resetState() {
        shownTitle = "";
        shownLogo = null;
        shownAlbum = null;
        AppSettings.userName = "";
        AppSettings.userEmail = "";
        AppSettings.lastResponse = "";
        AppSettings.userRegion = "";
        AppSettings.volumeText = "";
        AppSettings.redirectUri = "";
        AppSettings.authCodeText = "";
        AppSettings.deviceSerial = "";
        AppSettings.scopeText = "";
        AppSettings.timeText = "";
        AppSettings.bufferCount = 0;
        AppSettings.authCode = null;
        AppSettings.accessToken = null;
        AppSettings.isPaused = false;
        AppSettings.isMuted = false;
    }

    /** Redraws the screen from AppSettings every second until cancelTimers. */
    private void startRefresh() {
        // isUpdating is set before the loop starts, so DABService can resume polling before the
        // first redraw.
        AppSettings.isUpdating = true;
        if (refreshHandler != null) {
            // Without this, a second startRefresh would leave two loops reposting, each drawing
            // every second.
            refreshHandler.removeCallbacksAndMessages(null);
        }
        refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A busy session skips the redraw but the tick is still rescheduled, so the loop
                // only ends through removeCallbacksAndMessages.
                if (AppSettings.isSessionReady) {
                    updateUi();
                }
                refreshHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Stops the refresh and any pending request chain. Clearing isUpdating also pauses
     * DABService's /playinfo polling while a command runs.
     */
    private void cancelTimers() {
        AppSettings.isUpdating = false;
        // Chains repost through the field, so their pending step sits on the latest handler and
        // this one removal stops it.
        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
        }
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    private void updateUi() {
        try {
            // The loading overlay stays while an action runs; that action hides it itself when
            // done.
            if (idle) {
                loadingLayout.setVisibility(View.GONE);
            }
            // An empty title keeps the station name that startPlayback drew.
            String title = AppSettings.userEmail;
            if (title != null && !title.equals("") && !title.equals(shownTitle)) {
                shownTitle = title;
                titleText.setText(title);
                titleText.setSelected(true);
            }
            // An empty status leaves "connecting" or the last status in place.
            if (AppSettings.lastResponse != null && !AppSettings.lastResponse.equals("")) {
                statusText.setText(AppSettings.lastResponse);
            }
            showText(infoText, AppSettings.userRegion);
            showText(dlsText, AppSettings.volumeText);
            String artist = AppSettings.redirectUri;
            String song = AppSettings.authCodeText;
            // A new track drops the album art, and clearing isMuted lets DABService fetch the next.
            if (!song.equals(shownSong) || !artist.equals(shownArtist)) {
                AppSettings.accessToken = null;
                AppSettings.isMuted = false;
            }
            shownArtist = artist;
            shownSong = song;
            showText(artistText, AppSettings.redirectUri);
            showText(songText, AppSettings.authCodeText);
            showText(songwriterText, AppSettings.deviceSerial);
            showText(composerText, AppSettings.scopeText);
            // "1" to "3" pick the matching signal image; any other value, including the empty
            // string resetState sets, shows ic_signal_0.
            switch (AppSettings.timeText) {
                case "1":
                    signalImage.setImageResource(R.drawable.ic_signal_1);
                    break;
                case "2":
                    signalImage.setImageResource(R.drawable.ic_signal_2);
                    break;
                case "3":
                    signalImage.setImageResource(R.drawable.ic_signal_3);
                    break;
                default:
                    signalImage.setImageResource(R.drawable.ic_signal_0);
                    break;
            }
            // The logo is downloaded while isPaused is false; setting it once shown stops
            // DABService from fetching the same logo every second.
            if (AppSettings.authCode != null && !AppSettings.authCode.equals(shownLogo)) {
                // If the data is not an image the bitmap is null, shownLogo and isPaused stay as
                // they were and the next tick tries again.
                Bitmap logo = decodeImage(AppSettings.authCode);
                if (logo != null) {
                    shownLogo = AppSettings.authCode;
                    logoImage.setImageBitmap(logo);
                    logoImage.setVisibility(View.VISIBLE);
                    AppSettings.isPaused = true;
                }
            }
            // Unlike the logo, showing the album art sets no flag; the art is only redrawn when
            // accessToken changes.
            if (AppSettings.accessToken != null && !AppSettings.accessToken.equals(shownAlbum)) {
                Bitmap album = decodeImage(AppSettings.accessToken);
                if (album != null) {
                    shownAlbum = AppSettings.accessToken;
                    albumImage.setImageBitmap(album);
                }
            }
            // isfav 1 means the station already is a preset.
            addButton.setEnabled(AppSettings.bufferCount != 1 && stationIndex != null);
            // Max is set before progress because setProgress clamps to the current max: with the
            // old max 15 and level 18, the reverse order would show 15.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            showMute(AppSettings.scanProgress == 1);
        } catch (Exception ignored) {
        }
    }

    private static Bitmap decodeImage(String base64) {
        // DEFAULT accepts input split over lines.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void showText(TextView view, String text) {
        if (text == null || text.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            // Unchanged text is not set again, so a redraw each second leaves the view as it is.
            if (!text.contentEquals(view.getText())) {
                view.setText(text);
                view.setSelected(true);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    private void showMute(boolean muted) {
        muteIcon.setVisibility(muted ? View.VISIBLE : View.GONE);
        volumeIcon.setVisibility(muted ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends setvol once the session is ready, then reads the reply. The same command goes to the
     * grouped speakers in AppSettings.multiRoomIps.
     */
    private void changeVolume(int vol, int mute) {
        try {
            // Stops the refresh first so it cannot put the old level back on the bar while the
            // request runs.
            cancelTimers();
            volumeSeekBar.setProgress(vol);
            showMute(mute == 1);
            volumeCommand = "http://DDD/setvol?vol=" + vol + "&mute=" + mute;
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // First try after 200 ms, then every 100 ms until the session is free; after
                    // sending, wait 500 ms, then poll every 200 ms before reading.
                    if (AppSettings.isSessionReady) {
                        new HttpRequest(volumeCommand.replace("DDD", AppSettings.serverAddress), 3000);
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    // A ready session is taken as the reply having arrived in
                                    // AppSettings.serverResponse.
                                    readVolumeState();
                                } else {
                                    taskHandler.postDelayed(this, 200);
                                }
                            }
                        }, 500);
                    } else {
                        taskHandler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            // If setting up the chain fails, readVolumeState still runs, so idle is set again and
            // the refresh restarts.
            readVolumeState();
        }
    }

    /** Copies vol and mute of the setvol reply into AppSettings and restarts the refresh. */
    private void readVolumeState() {
        try {
            // Set before parsing so that even a bad reply leaves the screen usable.
            idle = true;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            // Text is credited to the last start tag seen, so <vol>12</vol> sets shuffleMode to 12
            // and <mute>1</mute> sets scanProgress to 1.
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("vol")) {
                        AppSettings.shuffleMode = Integer.parseInt(xpp.getText());
                    } else if (tag.equals("mute")) {
                        AppSettings.scanProgress = Integer.parseInt(xpp.getText());
                    }
                }
            }
            // The setvol text forwarded here still holds DDD, not the address of the main speaker.
            if (AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("vol", volumeCommand);
            }
        } catch (Exception ignored) {
        } finally {
            // Runs after a parse failure too, so the refresh never stays off after a volume
            // change.
            startRefresh();
        }
    }

    /**
     * With hot keys (hotkey_fav 1) the user picks a preset slot; otherwise the station is added
     * with pos 0.
     */
    private void onAddClick() {
        if (!idle) {
            return;
        }
        idle = false;
        if (!AppSettings.userToken.equals("1")) {
            savePreset(0);
            return;
        }
        View view = View.inflate(this, R.layout.add_fav, null);
        TextView title = view.findViewById(R.id.tv_title);
        TextView[] slots = {view.findViewById(R.id.tv_p1), view.findViewById(R.id.tv_p2),
                view.findViewById(R.id.tv_p3), view.findViewById(R.id.tv_p4), view.findViewById(R.id.tv_p5)};
        TextView addText = view.findViewById(R.id.tv_add);
        ImageView closeIcon = view.findViewById(R.id.iv_close);
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        title.setText(R.string.preset);
        // Slots 1 to 3 are always offered, 4 and 5 only when the device has that many presets.
        // AppSettings.recentItems holds the DAB hot key names the DAB list fetched.
        JSONArray presets = AppSettings.recentItems;
        // Position is the 1-based slot; 0 means a plain add. With three names in recentItems and
        // presetCount 5, slots 4 and 5 show the empty label.
        for (int i = 0; i < slots.length; i++) {
            final int position = i + 1;
            String name = presets.length() > i ? presets.optJSONObject(i).optString("name", getString(R.string.empty))
                    : getString(R.string.empty);
            slots[i].setText(name);
            // For slot 4 (i 3) this needs presetCount of at least 4, for slot 5 at least 5.
            slots[i].setVisibility(i < 3 || AppSettings.presetCount > i ? View.VISIBLE : View.GONE);
            slots[i].setOnClickListener(v -> {
                dialog.dismiss();
                savePreset(position);
            });
        }
        addText.setOnClickListener(v -> {
            dialog.dismiss();
            savePreset(0);
        });
        // Close is the only choice here that sets idle itself; the others go to savePreset, whose
        // reply handling sets it again.
        closeIcon.setOnClickListener(v -> {
            idle = true;
            dialog.dismiss();
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Not cancelable, so the back key cannot close the dialog and leave idle false.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void savePreset(int position) {
        // The overlay stays until the preset result is handled; cancelTimers stops the refresh,
        // which would otherwise hide it.
        loadingLayout.setVisibility(View.VISIBLE);
        cancelTimers();
        taskHandler = new Handler();
        taskHandler.postDelayed(new DabPresetRequestRunnable(this, position), 100);
    }

    /**
     * Shows the result of setDABpreset (rt OK or EXIST, or a reson). After OK the cached hot key
     * list is dropped, so the DAB list fetches it again.
     */
    void addPreset(int position) {
        // Stays empty if neither rt nor reson appears, which ends in the failure toast.
        String result = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && tag != null && (tag.equals("rt") || tag.equals("reson"))) {
                    result = xpp.getText();
                }
            }
        } catch (Exception ignored) {
        }
        idle = true;
        loadingLayout.setVisibility(View.GONE);
        switch (result) {
            case "OK":
                AppSettings.recentItems = new JSONArray();
                // Marks the station as a preset, so updateUi disables the add button until
                // resetState.
                AppSettings.bufferCount = 1;
                Toast.makeText(this, R.string.preset_add, Toast.LENGTH_SHORT).show();
                break;
            case "EXIST":
                Toast.makeText(this, R.string.preset_exist, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, R.string.add_fail, Toast.LENGTH_SHORT).show();
                break;
        }
        startRefresh();
    }

    private void updateRecButton() {
        // recordStatus 2 shows the failed image; enabling undoes the disable done by
        // startRecording.
        recButton.setImageResource(AppSettings.recordStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
        recButton.setEnabled(true);
    }

    /** While recording (recordStatus 1) the record button blinks; recordOp is the next request. */
    private void startBlinking() {
        blinkCount = 0;
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
        blinkHandler = new Handler();
        blinkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While recording the next request is 0, otherwise 1: with recordStatus 1 a tap
                // sends RecordRequest(0).
                if (AppSettings.recordStatus == 1) {
                    AppSettings.recordOp = 0;
                    blinkCount++;
                    // Odd ticks show the dimmed image and even ticks the normal one, so it flips
                    // each second.
                    recButton.setImageResource(blinkCount % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
                } else {
                    AppSettings.recordOp = 1;
                    updateRecButton();
                }
                // Runs until returnToList, goHome or onDestroy removes it; cancelTimers leaves it
                // running.
                blinkHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void startRecording() {
        cancelTimers();
        new RecordRequest(AppSettings.recordOp);
        loadingLayout.setVisibility(View.VISIBLE);
        // Disabled until the session is ready again; updateRecButton then enables it.
        recButton.setEnabled(false);
        taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    idle = true;
                    loadingLayout.setVisibility(View.GONE);
                    // Draws from recordStatus as it now stands; the blink loop picks up a change
                    // on its next tick.
                    updateRecButton();
                    startRefresh();
                } else {
                    taskHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void stopDabService() {
        Intent intent = new Intent();
        intent.setClass(this, DABService.class);
        stopService(intent);
    }

    /** Back: stops the player and opens the DAB list (child 91), which re-enters DAB itself. */
    private void returnToList() {
        // Set before finish so onStop leaves isAutoPlay false and onDestroy does not ask
        // AppService to quit.
        navigating = true;
        cancelTimers();
        stopDabService();
        // cancelTimers does not touch the blink loop, so it is stopped here.
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
        Bundle bundle = new Bundle();
        // Child 91 is the DAB list; from "play" marks the entry as coming back from the player.
        bundle.putString("child", "91");
        bundle.putString("from", "play");
        bundle.putString("path", getString(R.string.dab));
        Intent intent = new Intent();
        intent.setClass(this, ListActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        // Slide-in animation for the list screen that replaces this one.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /** Home: artworkUrl "N", gochild?id=1 once the session is ready, then the main screen. */
    private void goHome() {
        // DABService is stopped at once; gochild is sent only when the session is free, after 500
        // ms and then every 500 ms.
        AppSettings.artworkUrl = "N";
        loadingLayout.setVisibility(View.VISIBLE);
        cancelTimers();
        stopDabService();
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
        taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    new HttpRequest("http://" + AppSettings.serverAddress + "/gochild?id=1", 30000);
                    taskHandler = new Handler();
                    taskHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                // Set before both branches, since each leaves this screen.
                                navigating = true;
                                // An INVALID_CMD reply restarts the app instead of opening the
                                // main screen.
                                if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                    AllApplication.getInstance().restartApp(hostActivity);
                                } else {
                                    startActivity(new Intent(hostActivity, MainActivity.class));
                                    finish();
                                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                                }
                            } else {
                                taskHandler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                } else {
                    taskHandler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    private void showQuitDialog() {
        View view = View.inflate(this, R.layout.alert, null);
        TextView title = view.findViewById(R.id.tv_alert_title);
        TextView message = view.findViewById(R.id.tv_alert_msg);
        TextView ok = view.findViewById(R.id.tv_ok);
        ImageView closeIcon = view.findViewById(R.id.iv_close);
        title.setText(R.string.quit);
        message.setText(R.string.msg_exit);
        ok.setText(R.string.yes);
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        // Closing only dismisses; quit never touched idle, so nothing needs restoring.
        closeIcon.setOnClickListener(v -> dialog.dismiss());
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            cancelTimers();
            new AppExitHelper(hostActivity);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_quit).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow acts like the back key.
        if (itemId == android.R.id.home) {
            if (idle) {
                idle = false;
                returnToList();
            }
            // Consumed even while busy, so a tap during a request is dropped.
            return true;
        } else if (itemId == R.id.action_home) {
            if (idle) {
                idle = false;
                goHome();
            }
            return true;
        } else if (itemId == R.id.action_quit) {
            // Quit is offered even while a request runs; it does not check idle.
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (idle) {
                idle = false;
                returnToList();
            }
            // Consumed while busy, so the default back handling cannot finish the screen
            // mid-request.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Back or home sets navigating, so this gives false; a rotation gives false through
        // isChangingConfigurations; going to the background without either gives true.
        AppSettings.isAutoPlay = !navigating && !isChangingConfigurations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Only the callbacks: isUpdating may already belong to the next screen.
            if (taskHandler != null) {
                taskHandler.removeCallbacksAndMessages(null);
            }
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            if (blinkHandler != null) {
                blinkHandler.removeCallbacksAndMessages(null);
            }
            // True only if the last onStop saw neither navigation nor a configuration change;
            // AppService then gets path "quit".
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(this, AppService.class);
                startService(intent);
            }
        } catch (Exception ignored) {
        }
    }
}
