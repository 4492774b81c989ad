/*
 * Drives the screen through chains of Handler callbacks: each step waits for
 * AppSettings.isSessionReady, sends an HTTP request, waits for the flag again, then reads
 * AppSettings.serverResponse. Each user command checks the static idle flag, clears it and stops
 * the one-second poll loop with cancelTimers, and its chain or the next poll sets idle again. Most
 * displayed state sits in static AppSettings fields; updateUi copies them into the views and shows
 * the cover once its Base64 data decodes. Back, Home and device swap each run their own request
 * chain before leaving, and a swap continues in PinWaitTask and PinPollTask, which end in openHome
 * on success.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

/**
 * Now-playing screen for USB, CD and UPnP items. Playback runs in USBCDUPnPService or
 * USBCDUPnPJobService, which also step to the next track; this screen starts them, sends play
 * commands and redraws from AppSettings once a second. idle is the busy gate, as in
 * UartCDActivity.
 */
public class USBCDUPnPActivity extends AppCompatActivity {

    /** Ready polls counted by PinPollTask. */
    static int spareCount;
    /**
     * Identifies the playback job, so openRootMenu cancels the same job that startPlayback
     * scheduled.
     */
    private static final int JOB_ID = 3388300;
    /**
     * Static, so a screen rebuilt after rotation shares the gate; onCreate sets it true and every
     * poll in updateUi sets it true again.
     */
    private static boolean idle;
    /**
     * Set whenever this screen leaves on purpose (restart, list, home) so onStop does not mark
     * autoplay.
     */
    private static boolean navigating;
    /**
     * Keeps updateUi from setting and blurring the same cover on every poll; cleared whenever the
     * song or artist changes.
     */
    private static boolean coverShown;
    /**
     * Id and name of the item playing; playNeighbour replaces them, and goToList uses the id's
     * part before the first underscore as the fallback list id.
     */
    private static String trackId;
    private static String trackName;
    /**
     * The from extra: BPM starts playback without a url and makes Back go home, any other value
     * returns to a list.
     */
    private static String sourceTag;
    /**
     * Id of the list the item came from; only compared with the folders that cannot be recorded
     * from.
     */
    private static String folderId;
    /**
     * Last title, artist and song shown, compared with AppSettings so views change only when the
     * text changes.
     */
    private static String currentName;
    private static String artistName;
    private static String songName;
    /**
     * Query for the next setvol request, such as vol=5&mute=0; syncVolume also forwards it to
     * grouped speakers.
     */
    private static String volumeQuery;
    /**
     * Size of the default track image; each decoded cover is scaled to it.
     */
    private static int coverWidth;
    private static int coverHeight;
    /**
     * Counts blink ticks; even and odd values pick the two record images.
     */
    private static int recTick;
    private static Bitmap defaultCover;
    /**
     * Scaled cover for the current song; null until the Base64 text in AppSettings.accessToken
     * decodes to an image.
     */
    private static Bitmap cover;
    /**
     * The device this screen was opened on, restored by restoreConnection after a failed or
     * cancelled swap.
     */
    private static String savedStreamUrl;
    private static String savedServerAddress;
    private static String savedPinKey;
    /**
     * Device picked in the swap dialog; starts as the current one with an empty mac.
     */
    private static String selectedDeviceName;
    private static String selectedDeviceIp;
    private static String selectedMac;
    private Activity hostActivity;
    private LinearLayout loadingLayout;
    private LinearLayout blurLayout;
    private MarqueeText titleText;
    private MarqueeText artistText;
    private MarqueeText songText;
    private TextView infoText;
    private TextView statusText;
    private TextView timePlayText;
    private TextView durationText;
    private ImageView coverImage;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView muteIcon;
    private ImageView volumeIcon;
    private ImageButton playModeButton;
    private SeekBar volumeSeekBar;
    private FloatingActionButton recButton;
    /** Request chains repost through this field, so they land on whichever Handler was set last. */
    Handler handler;
    /**
     * Runs the one-second poll loop; replaced on each restart so only one loop is queued.
     */
    private Handler coverHandler;
    /**
     * Runs the record blink timer, which cancelTimers leaves alone.
     */
    private Handler recHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AllApplication.getInstance().addActivity(this);
            hostActivity = this;
            Bundle extras = getIntent().getExtras();
            // Without a local address or the extras this screen needs, the app restarts and
            // onCreate returns early; navigating keeps onStop from setting autoplay.
            if (!new NetworkAddressResolver().resolveLocalAddress(this) || extras == null) {
                navigating = true;
                AllApplication.getInstance().restartApp(this);
                return;
            }
            idle = true;
            navigating = false;
            // MainActivity.sOpen reopens this screen only while no cloud or podcast item is
            // recorded.
            AppSettings.cacheKey = "";
            AppSettings.lastSyncDate = "";
            AppSettings.isSearching = false;
            // Snapshot of the current device, taken before a swap can overwrite these AppSettings
            // fields.
            savedStreamUrl = AppSettings.streamUrl;
            savedServerAddress = AppSettings.serverAddress;
            savedPinKey = AppSettings.pinPreferenceKey;

            // Missing keys give empty strings, so the later equals checks on these fields never
            // meet null.
            trackId = extras.getString("id", "");
            trackName = extras.getString("name", "");
            sourceTag = extras.getString("from", "");
            folderId = extras.getString("fid", "");

            // The default image's size sets the scale for every cover shown later.
            defaultCover = BitmapFactory.decodeResource(getResources(), R.drawable.img_track);
            coverWidth = defaultCover.getWidth();
            coverHeight = defaultCover.getHeight();

            new ScreenSizeReader(hostActivity);
            setContentView(R.layout.usb_cd_upnp);
            // initViews must run before resetState and startPlayback below, which touch the
            // layouts and image views it finds.
            initViews();
            showNotice(trackName);

            // A screen rebuilt after rotation keeps what plays instead of starting it again.
            if (savedInstanceState != null) {
                // Clearing currentName and coverShown makes the first poll fill the new views with
                // the title and cover.
                currentName = "";
                coverShown = false;
                startCoverPolling();
            } else {
                // A fresh start clears the previous track's fields before the service is asked to
                // play.
                resetState();
                startPlayback(sourceTag, trackId, trackName);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the views, shows the item's name until the first poll, and wires each control to its
     * command method; an exception midway leaves the remaining views unwired.
     */
    private void initViews() {
        try {
            blurLayout = findViewById(R.id.ll_blur);
            loadingLayout = findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.GONE);
            titleText = findViewById(R.id.mt_playing);
            artistText = findViewById(R.id.mt_artist);
            songText = findViewById(R.id.mt_song);
            infoText = findViewById(R.id.tv_info);
            statusText = findViewById(R.id.tv_stu);
            timePlayText = findViewById(R.id.tv_time_play);
            durationText = findViewById(R.id.tv_duration);
            coverImage = findViewById(R.id.iv_track);
            prevButton = findViewById(R.id.iv_prev);
            nextButton = findViewById(R.id.iv_next);
            playButton = findViewById(R.id.iv_play);
            pauseButton = findViewById(R.id.iv_pause);
            muteIcon = findViewById(R.id.iv_mute);
            volumeIcon = findViewById(R.id.iv_volume);
            playModeButton = findViewById(R.id.ib_play_mode);
            volumeSeekBar = findViewById(R.id.sb);
            recButton = findViewById(R.id.fab_rec);

            Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            titleText.setText(trackName);
            titleText.setSingleLine(true);
            titleText.setSelected(true);
            statusText.setText(R.string.reading);
            timePlayText.setText(R.string.hint_time);
            durationText.setText(R.string.hint_time);
            coverImage.setImageBitmap(defaultCover);

            // Prev and next act only while idle and while the playing item is found in
            // AppSettings.playlistItems.
            prevButton.setOnClickListener(v -> playNeighbour(-1));
            nextButton.setOnClickListener(v -> playNeighbour(1));
            playButton.setOnClickListener(v -> sendPlayPause());
            pauseButton.setOnClickListener(v -> sendPlayPause());
            // Shows the current play mode; each tap adds one and setPlayMode wraps 3 back to 0.
            setPlayMode(AppSettings.scanStep);
            playModeButton.setOnClickListener(v -> setPlayMode(AppSettings.scanStep + 1));

            findViewById(R.id.iv_vol_down).setOnClickListener(v -> onVolumeDownClick());
            findViewById(R.id.iv_vol_up).setOnClickListener(v -> onVolumeUpClick());
            (AppSettings.scanProgress == 1 ? volumeIcon : muteIcon).setVisibility(View.GONE);
            // scanProgress holds the device's mute state: 1 shows only the mute icon, any other
            // value only the volume icon.
            muteIcon.setOnTouchListener((v, event) -> onMuteTouch(event, 0));
            volumeIcon.setOnTouchListener((v, event) -> onMuteTouch(event, 1));
            // The bar runs from 0 to volumeLevel; its position is shuffleMode, which syncVolume
            // updates from the device's reply.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Dragging to 0 counts as mute: progress 0 builds vol=0&mute=1, any other
                    // value mute=0; nothing is sent until the finger lifts.
                    int muteFlag = progress == 0 ? 1 : 0;
                    muteIcon.setVisibility(muteFlag == 1 ? View.VISIBLE : View.GONE);
                    volumeIcon.setVisibility(muteFlag == 1 ? View.GONE : View.VISIBLE);
                    volumeQuery = "vol=" + progress + "&mute=" + muteFlag;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Touching the bar stops polling, since each poll's updateUi would move the
                    // thumb back mid-drag.
                    if (idle) {
                        cancelTimers();
                    }
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // If idle was already false on release, the drag is dropped and nothing is
                    // sent.
                    if (idle) {
                        idle = false;
                        sendVolume();
                    }
                }
            });

            // The record button is hidden unless connectionRetries is 1.
            recButton.hide();
            if (AppSettings.connectionRetries == 1) {
                recButton.show();
                // USB (7) and its recordings (122) are the recording target, so they cannot be
                // recorded from.
                if (folderId.equals("7") || folderId.equals("122")) {
                    recButton.setImageResource(R.drawable.btn_rec_forbid);
                    recButton.setEnabled(false);
                } else {
                    startRecTimer();
                    updateRecButton();
                    // Lets the button be dragged within bounds and treats a short gesture as a
                    // tap.
                    recButton.setOnTouchListener(new View.OnTouchListener() {
                        int moveCount;
                        float downX;
                        float downY;

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Stores the offset between the view and the finger, so the
                                    // button keeps the point where it was grabbed.
                                    downX = view.getX() - event.getRawX();
                                    downY = view.getY() - event.getRawY();
                                    moveCount = 0;
                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    recButton.setImageResource(R.drawable.btn_rec_click);
                                    float posX = event.getRawX() + downX;
                                    // X is clamped between 0 and progressSeconds minus repeatMode,
                                    // Y between durationSeconds and currentIndex minus
                                    // durationSeconds; with progressSeconds 1080 and repeatMode
                                    // 150, a drag to x 1000 stops at 930.
                                    if (posX < 0) {
                                        posX = 0;
                                    } else if (posX > AppSettings.progressSeconds - AppSettings.repeatMode) {
                                        posX = AppSettings.progressSeconds - AppSettings.repeatMode;
                                    }
                                    float posY = event.getRawY() + downY;
                                    if (posY < AppSettings.durationSeconds) {
                                        posY = AppSettings.durationSeconds;
                                    } else if (posY > AppSettings.currentIndex - AppSettings.durationSeconds) {
                                        posY = AppSettings.currentIndex - AppSettings.durationSeconds;
                                    }
                                    view.setX(posX);
                                    view.setY(posY);
                                    ++moveCount;
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    recButton.setImageResource(R.drawable.btn_rec);
                                    // Eight or fewer moves count as a tap.
                                    if (moveCount <= 8) {
                                        // performClick reports the tap as a click, then
                                        // finishRecording sends the record command.
                                        view.performClick();
                                        finishRecording();
                                    }
                                    return true;
                                // Any other action, such as a cancel, restores the image and
                                // leaves the event unhandled.
                                default:
                                    recButton.setImageResource(R.drawable.btn_rec);
                                    return false;
                            }
                        }
                    });
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands the item to the playback service: BPM with no url, which makes the service call
     * back_play_menu, anything else with its play_stn url. One manufacturer and API 21 get the
     * started service, all others the job, as for the app's other service and job pairs.
     */
    private void startPlayback(String from, String id, String name) {
        try {
            // Polling stops and idle stays false until the first poll's updateUi reopens it and
            // hides the loading layout.
            cancelTimers();
            idle = false;
            loadingLayout.setVisibility(View.VISIBLE);
            String url = from.equals("BPM") ? "" : "http://" + AppSettings.serverAddress + "/play_stn?id=" + id;
            if (AppSettings.alexaRegion.equals("HUAWEI") || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, USBCDUPnPService.class);
                intent.putExtra("from", from);
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                // From Android O a service started this way has to be started as a foreground
                // service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else {
                // The job gets the same four values through a PersistableBundle, the only extras
                // type a job takes.
                PersistableBundle args = new PersistableBundle();
                args.putString("from", from);
                args.putString("id", id);
                args.putString("name", name);
                args.putString("url", url);
                new JobLauncher(hostActivity, USBCDUPnPJobService.class, args, JOB_ID);
            }
            // Polling restarts at once; its first update reopens idle.
            startCoverPolling();
        } catch (Exception e) {
            // On failure the gate reopens and the screen heads to the main screen.
            idle = true;
            openRootMenu();
        }
    }

    /**
     * Plays the previous (-1) or next (1) file of the list the item was opened from; folders are
     * skipped and the list wraps around.
     */
    private void playNeighbour(int step) {
        try {
            if (!idle) {
                return;
            }
            // Finds the playing item by matching albumArtPath against each entry's id; without a
            // match nothing happens.
            int length = AppSettings.playlistItems.length();
            int index = -1;
            for (int i = 0; i < length; i++) {
                if (AppSettings.playlistItems.getJSONObject(i).optString("id").equals(AppSettings.albumArtPath)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return;
            }
            // Visits at most length-1 other entries, so the current one is never picked again; the
            // double modulo keeps the index non-negative: with length 5, index 0 and step -1, n=1
            // gives (-1 % 5 + 5) % 5 = 4, the last entry.
            for (int n = 1; n < length; n++) {
                JSONObject item = AppSettings.playlistItems.getJSONObject(((index + step * n) % length + length) % length);
                // Entries whose status is not file are skipped; if none is a file, nothing plays.
                if (item.optString("status").equals("file")) {
                    trackId = item.getString("id");
                    trackName = item.getString("name");
                    titleText.setText(trackName);
                    resetState();
                    // Neighbours are started with from D, so they always play through their
                    // play_stn url.
                    startPlayback("D", trackId, trackName);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** The buttons swap at once; the next poll corrects them from the device's state. */
    private void sendPlayPause() {
        if (!idle) {
            return;
        }
        idle = false;
        cancelTimers();
        // A visible play button means paused, so paused is true when this command resumes
        // playback.
        boolean paused = playButton.getVisibility() == View.VISIBLE;
        playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
        // In debug mode with grouped speakers the command also goes to them.
        if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0) {
            new RemoteCommandSender("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
        }
        // After 100 ms, waits for the session, sends PlayPause, waits a second and for the session
        // again, then shows the expected status and restarts polling.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    new HttpRequest("http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause", 30000);
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                idle = true;
                                statusText.setText(paused ? R.string.playing : R.string.pause);
                                startCoverPolling();
                            } else {
                                handler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }, 100);
    }

    /**
     * The services read scanStep when a track ends: 0 stops at the end of the list, 1 repeats the
     * list, 2 repeats the track. Values above 2 wrap to 0.
     */
    private void setPlayMode(int mode) {
        // Example: tapping at mode 2 asks for 3, which is stored as 0.
        if (mode > 2) {
            mode = 0;
        }
        AppSettings.scanStep = mode;
        switch (mode) {
            case 1:
                playModeButton.setImageResource(R.drawable.ic_pm_all);
                break;
            case 2:
                playModeButton.setImageResource(R.drawable.ic_pm_one);
                break;
            default:
                playModeButton.setImageResource(R.drawable.ic_pm_default);
                break;
        }
    }

    /** Empties what the last track left, so the next poll redraws everything. */
    private void resetState() {
        try {
            blurLayout.setBackgroundResource(R.drawable.gradient);
            coverImage.setImageBitmap(defaultCover);
            coverImage.setBackgroundResource(0);
            currentName = "";
            artistName = "";
            songName = "";
            // These fields hold the play info that updateUi shows as title, artist, song, info
            // line and status; blanking them keeps the old track off the screen.
            AppSettings.userEmail = "";
            AppSettings.redirectUri = "";
            AppSettings.authCodeText = "";
            AppSettings.userRegion = "";
            AppSettings.lastResponse = "";
            // Both time views start from the hint text.
            AppSettings.clientIdText = getString(R.string.hint_time);
            AppSettings.productIdText = AppSettings.clientIdText;
            coverShown = false;
            cover = null;
            // isMuted and accessToken also gate the cover, so clearing them makes the screen wait
            // for the new cover data.
            AppSettings.isMuted = false;
            AppSettings.accessToken = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts the one-second loop that decodes a pending cover and calls updateUi; it acts only
     * while the session is ready and reschedules itself until cancelTimers or onDestroy removes
     * it.
     */
    final void startCoverPolling() {
        try {
            AppSettings.isUpdating = true;
            // Removing the old handler's callbacks keeps repeated calls from leaving two loops
            // running.
            if (coverHandler != null) {
                coverHandler.removeCallbacksAndMessages(null);
            }
            coverHandler = new Handler();
            coverHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        try {
                            // Decodes only while no cover is held, so each cover decodes once;
                            // Base64 text that is not an image leaves cover null and is tried
                            // again next second.
                            if (AppSettings.accessToken != null && cover == null) {
                                byte[] bytes = Base64.decode(AppSettings.accessToken, Base64.DEFAULT);
                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bmp != null) {
                                    cover = Bitmap.createScaledBitmap(bmp, coverWidth, coverHeight, true);
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            // updateUi runs even when decoding throws.
                            updateUi();
                        }
                    }
                    // Reschedules whether or not the session was ready, so a busy session only
                    // skips one update.
                    coverHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception e) {
            // If the loop cannot be set up, the screen is still refreshed once.
            updateUi();
        }
    }

    /** Copies what the service wrote from /playinfo into the views. */
    private void updateUi() {
        // Every poll reopens the gate, so a command chain that restarts polling ends the busy
        // state here.
        try {
            idle = true;
            loadingLayout.setVisibility(View.GONE);

            // An empty title keeps the last one, and only a changed title updates the
            // notification.
            String title = AppSettings.userEmail != null ? AppSettings.userEmail : "";
            if (!title.equals("") && !title.equals(currentName)) {
                currentName = title;
                titleText.setText(title);
                showNotice(title);
            }

            // A new song or artist drops the cover; the service fetches the next once isMuted is
            // clear.
            if (!AppSettings.authCodeText.equals(songName) || !AppSettings.redirectUri.equals(artistName)) {
                cover = null;
                coverShown = false;
                AppSettings.accessToken = null;
                AppSettings.isMuted = false;
                coverImage.setImageBitmap(defaultCover);
                coverImage.setBackgroundResource(0);
                blurLayout.setBackgroundResource(R.drawable.gradient);
            }
            artistName = AppSettings.redirectUri;
            songName = AppSettings.authCodeText;
            // The artist and song views are rewritten only when their text differs, and hidden
            // while empty.
            if (!artistName.equals(artistText.getText().toString())) {
                artistText.setText(artistName);
            }
            artistText.setVisibility(artistName.equals("") ? View.GONE : View.VISIBLE);
            if (!songName.equals(songText.getText().toString())) {
                songText.setText(songName);
            }
            songText.setVisibility(songName.equals("") ? View.GONE : View.VISIBLE);

            String info = AppSettings.userRegion == null ? "" : AppSettings.userRegion;
            infoText.setText(info);
            infoText.setVisibility(info.equals("") ? View.GONE : View.VISIBLE);

            // An empty status, time or duration keeps what the view already shows.
            if (AppSettings.lastResponse != null && !AppSettings.lastResponse.equals("")) {
                statusText.setText(AppSettings.lastResponse);
            }
            if (!AppSettings.productIdText.equals("")) {
                timePlayText.setText(AppSettings.productIdText);
            }
            if (!AppSettings.clientIdText.equals("")) {
                durationText.setText(AppSettings.clientIdText);
            }

            // Source types 12, 15, 16 and 17 take no transport commands; 9 is paused.
            String sid = AppSettings.userName == null ? "" : AppSettings.userName;
            // Example: userName 15 disables all four transport buttons, while 9 shows play instead
            // of pause.
            boolean enabled = !(sid.equals("12") || sid.equals("15") || sid.equals("16") || sid.equals("17"));
            prevButton.setEnabled(enabled);
            nextButton.setEnabled(enabled);
            playButton.setEnabled(enabled);
            pauseButton.setEnabled(enabled);
            playButton.setVisibility(sid.equals("9") ? View.VISIBLE : View.GONE);
            pauseButton.setVisibility(sid.equals("9") ? View.GONE : View.VISIBLE);

            // The bar and icons follow the device each second, which is why drags and mute taps
            // stop polling first.
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            muteIcon.setVisibility(AppSettings.scanProgress == 1 ? View.VISIBLE : View.GONE);
            volumeIcon.setVisibility(AppSettings.scanProgress == 1 ? View.GONE : View.VISIBLE);

            // The cover appears once per song, only after isMuted is set and a decode succeeded; a
            // blurred copy becomes the backdrop.
            if (cover != null && !coverShown && AppSettings.isMuted) {
                coverShown = true;
                coverImage.setImageBitmap(cover);
                coverImage.setBackgroundResource(R.drawable.shadow);
                blurLayout.setBackground(new BitmapDrawable(getResources(), BlurHelper.blurBitmap(hostActivity, cover)));
            }
        } catch (Exception ignored) {
        }
    }

    /** AppService carries the notification; its text follows the title. */
    private void showNotice(String title) {
        try {
            Intent intent = new Intent();
            intent.setClass(hostActivity, AppService.class);
            intent.putExtra("act", AppSettings.appPackage + ".USBCDUPnPActivity");
            intent.putExtra("path", title);
            startService(intent);
        } catch (Exception ignored) {
        }
    }

    /** mute 0 is sent from the mute icon (unmute), 1 from the volume icon. */
    private boolean onMuteTouch(MotionEvent event, int mute) {
        // A press stops polling; the release sends the chosen mute state with the current volume.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelTimers();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (idle) {
                idle = false;
                muteIcon.setVisibility(mute == 1 ? View.VISIBLE : View.GONE);
                volumeIcon.setVisibility(mute == 1 ? View.GONE : View.VISIBLE);
                volumeQuery = "vol=" + AppSettings.shuffleMode + "&mute=" + mute;
                sendVolume();
            }
        }
        // Always consumes the touch, so no click handling follows.
        return true;
    }

    private void onVolumeDownClick() {
        if (idle) {
            idle = false;
            // Example: at volume 0 the step gives -1, which is clamped to 0, nothing is sent and
            // idle reopens; at 3 it sends vol=2&mute=0.
            int vol = AppSettings.shuffleMode - 1;
            if (vol < 0) {
                idle = true;
                vol = 0;
            } else {
                volumeQuery = "vol=" + vol + "&mute=0";
                sendVolume();
            }
            // setProgress also triggers onProgressChanged, which rebuilds volumeQuery and the
            // icons from the same value before the delayed send reads it.
            volumeSeekBar.setProgress(vol);
        }
    }

    private void onVolumeUpClick() {
        if (idle) {
            idle = false;
            // The upper limit is volumeLevel, the bar's maximum.
            int vol = AppSettings.shuffleMode + 1;
            if (vol > AppSettings.volumeLevel) {
                idle = true;
                vol = AppSettings.volumeLevel;
            } else {
                volumeQuery = "vol=" + vol + "&mute=0";
                sendVolume();
            }
            volumeSeekBar.setProgress(vol);
        }
    }

    /**
     * Waits 200 ms, then every 100 ms until the session is ready, sends setvol with a 3 s timeout,
     * and a second later hands over to syncVolume.
     */
    private void sendVolume() {
        try {
            cancelTimers();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        new HttpRequest("http://" + AppSettings.serverAddress + "/setvol?" + volumeQuery, 3000);
                        // This Handler is not kept in handler, so cancelTimers cannot remove the
                        // syncVolume callback.
                        new Handler().postDelayed(() -> syncVolume(), 1000L);
                    } else {
                        handler.postDelayed(this, 100L);
                    }
                }
            }, 200L);
        } catch (Exception e) {
            // If setup fails, syncVolume still reopens the gate and restarts polling.
            syncVolume();
        }
    }

    /** Reads vol and mute from the setvol reply and passes the volume on to grouped speakers. */
    private void syncVolume() {
        try {
            // idle reopens first, and polling restarts in finally, so a parse failure cannot leave
            // the controls locked.
            idle = true;
            AppSettings.isSessionReady = true;
            if (!AppSettings.serverResponse.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(AppSettings.serverResponse));
                String tag = null;
                // Remembers the last start tag and reads the text under vol and mute:
                // <vol>7</vol><mute>0</mute> sets shuffleMode 7 and scanProgress 0; a non-number
                // throws and ends the parse.
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (type == XmlPullParser.TEXT && tag != null && parser.getText() != null) {
                        if (tag.equals("vol")) {
                            AppSettings.shuffleMode = Integer.parseInt(parser.getText());
                        } else if (tag.equals("mute")) {
                            AppSettings.scanProgress = Integer.parseInt(parser.getText());
                        }
                    }
                }
                // The volume is forwarded only when the reply was non-empty and grouped speakers
                // exist.
                if (AppSettings.multiRoomIps.size() > 0) {
                    new RemoteCommandSender("vol", "http://DDD/setvol?" + volumeQuery);
                }
            }
        } catch (Exception ignored) {
        } finally {
            startCoverPolling();
        }
    }

    /**
     * recordStatus 2 shows the failed image, any other value the normal one.
     */
    private void updateRecButton() {
        recButton.setImageResource(AppSettings.recordStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
        recButton.setEnabled(true);
    }

    /** recordStatus 1 (recording) blinks the button; recordOp is what the next tap sends. */
    private void startRecTimer() {
        try {
            // The blink count starts over and any earlier timer is removed, so one timer runs.
            recTick = 0;
            if (recHandler != null) {
                recHandler.removeCallbacksAndMessages(null);
            }
            recHandler = new Handler();
            recHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // While recording, recordOp 0 is queued and the image alternates each second;
                    // otherwise recordOp is 1 and the image follows recordStatus.
                    if (AppSettings.recordStatus == 1) {
                        AppSettings.recordOp = 0;
                        ++recTick;
                        recButton.setImageResource(recTick % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
                    } else {
                        AppSettings.recordOp = 1;
                        updateRecButton();
                    }
                    // Runs each second until cancelRecTimer; cancelTimers leaves it running.
                    recHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    private void finishRecording() {
        // recordOp is captured first, so the reply check below uses the operation that was sent,
        // not one the timer changed since.
        final int savedBatch = AppSettings.recordOp;
        cancelTimers();
        new RecordRequest(savedBatch);
        loadingLayout.setVisibility(View.VISIBLE);
        recButton.setEnabled(false);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    recButton.setEnabled(true);
                    recButton.setImageResource(R.drawable.btn_rec);
                    startCoverPolling();
                    // Only an OK reply to recordOp 0 refreshes the image from recordStatus.
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && savedBatch == 0) {
                        updateRecButton();
                    }
                } else {
                    handler.postDelayed(this, 1000L);
                }
            }
        }, 1000L);
    }

    /**
     * Stops the request chain and the poll loop but not the record timer; isUpdating false marks
     * polling as stopped.
     */
    private void cancelTimers() {
        AppSettings.isUpdating = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (coverHandler != null) {
            coverHandler.removeCallbacksAndMessages(null);
        }
    }

    /** BPM was opened from the main screen and goes home; a list item goes back to its list. */
    private void handleBack() {
        // While a command is in progress, Back does nothing.
        if (!idle) {
            return;
        }
        if (sourceTag.equals("BPM")) {
            openRootMenu();
        } else {
            returnToParent();
        }
    }

    /** Sends /back and opens the list its reply names; playback goes on in the service. */
    private void returnToParent() {
        try {
            // Waits 100 ms and for the session, sends /back, then after a second and another
            // session wait opens the list.
            idle = false;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelTimers();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        new HttpRequest("http://" + AppSettings.serverAddress + "/back", 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    goToList();
                                } else {
                                    handler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        handler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        } catch (Exception e) {
            idle = true;
        }
    }

    private void goToList() {
        String reply = AppSettings.serverResponse;
        // INVALID_CMD or Error in the /back reply restarts the app instead of opening a list.
        if (reply.contains("INVALID_CMD") || reply.equals("Error")) {
            navigating = true;
            AllApplication.getInstance().restartApp(hostActivity);
            return;
        }
        // Example: trackId 15_3 falls back to list 15 when the reply has no id element.
        String listId = lastText(reply, "id", trackId.split("_")[0]);
        navigating = true;
        idle = true;
        // The record timer is not covered by cancelTimers, so it stops here before the screen
        // finishes.
        cancelRecTimer();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("list", listId);
        bundle.putString("path", sourceTag);
        intent.setClass(hostActivity, ListActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /** The text of the reply's last element with this tag, or the fallback when it has none. */
    private static String lastText(String reply, String tagName, String fallback) {
        // Each text event while the last opened tag matches replaces the result, so later matches
        // win; malformed XML returns what was found before the error.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(reply));
            String tag = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (type == XmlPullParser.TEXT && tagName.equals(tag) && parser.getText() != null) {
                    fallback = parser.getText();
                }
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Ends this screen's playback service or job, as the other players do on their way home (the
     * main screen's monitor follows the radio from there), asks the next file's url for that
     * monitor (the job asks it a moment after a file starts, so a quick Home can cut it off),
     * sends gochild?id=1, then opens the main screen.
     */
    private void openRootMenu() {
        try {
            idle = false;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelTimers();
            cancelRecTimer();
            // Both the service and the job are stopped, since startPlayback may have used either.
            stopService(new Intent(hostActivity, USBCDUPnPService.class));
            ((android.app.job.JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
            AppSettings.isSearching = false;
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // Asks for the url of nextPlayId; the reply's url element becomes
                        // nextPlayUrl, or empty if it has none.
                        new HttpRequest("http://" + AppSettings.serverAddress + "/play_url?id=" + AppSettings.nextPlayId, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!AppSettings.isSessionReady) {
                                    handler.postDelayed(this, 500L);
                                    return;
                                }
                                AppSettings.nextPlayUrl = lastText(AppSettings.serverResponse, "url", "");
                                // gochild is sent only after the url reply was read, then home
                                // opens once the session is ready again.
                                new HttpRequest("http://" + AppSettings.serverAddress + "/gochild?id=1", 30000);
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AppSettings.isSessionReady) {
                                            openHome();
                                        } else {
                                            handler.postDelayed(this, 1000L);
                                        }
                                    }
                                }, 1000L);
                            }
                        }, 500L);
                    } else {
                        handler.postDelayed(this, 500L);
                    }
                }
            }, 1000L);
        } catch (Exception e) {
            // If setup fails, the gate reopens and the loading layout hides so the screen stays
            // usable.
            idle = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /** Opens the home screen; also where PinPollTask lands once the new device took the PIN. */
    final void openHome() {
        navigating = true;
        idle = true;
        cancelTimers();
        cancelRecTimer();
        // An INVALID_CMD reply restarts the app instead of opening home.
        if (AppSettings.serverResponse.contains("INVALID_CMD")) {
            AllApplication.getInstance().restartApp(hostActivity);
            return;
        }
        Intent intent = new Intent();
        // isLoggedIn picks WifiActivity over MainActivity.
        intent.setClass(hostActivity, AppSettings.isLoggedIn ? WifiActivity.class : MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    private void cancelRecTimer() {
        if (recHandler != null) {
            recHandler.removeCallbacksAndMessages(null);
        }
    }

    public void showQuitDialog() {
        View dialogView = View.inflate(hostActivity, R.layout.alert, null);
        TextView title = dialogView.findViewById(R.id.tv_alert_title);
        TextView message = dialogView.findViewById(R.id.tv_alert_msg);
        TextView ok = dialogView.findViewById(R.id.tv_ok);
        ImageView close = dialogView.findViewById(R.id.iv_close);
        title.setText(R.string.quit);
        message.setText(R.string.msg_exit);
        final Dialog dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        close.setOnClickListener(v -> dialog.dismiss());
        ok.setText(R.string.yes);
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            // Polling stops before AppExitHelper runs.
            cancelTimers();
            new AppExitHelper(hostActivity);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Lists the known devices; OK on another one switches to it with its saved PIN. */
    private void showSwapDialog() {
        try {
            View view = View.inflate(hostActivity, R.layout.choice, null);
            LinearLayout choiceLayout = view.findViewById(R.id.ll_choice);
            TextView title = view.findViewById(R.id.tv_title);
            TextView ok = view.findViewById(R.id.tv_ok);
            ImageView close = view.findViewById(R.id.iv_close);
            RadioGroup group = view.findViewById(R.id.rg);
            view.findViewById(R.id.tv_op).setVisibility(View.GONE);
            title.setText(R.string.device_choose);
            // Defaults are the current device, so OK without a change does nothing.
            selectedDeviceName = AppSettings.streamUrl;
            selectedDeviceIp = AppSettings.serverAddress;
            selectedMac = "";
            int checked = 0;
            // Each row is 2.5 title lines high.
            int height = (int) (title.getLineHeight() * 2.5);
            for (int i = 0; i < AppSettings.foundDevices.length(); i++) {
                JSONObject device = AppSettings.foundDevices.getJSONObject(i);
                RadioButton radio = new RadioButton(hostActivity);
                radio.setText(device.optString("name"));
                radio.setTextSize(16);
                // The button id is the device's index, which the change listener uses to look the
                // device up.
                radio.setId(i);
                radio.setHeight(height);
                if (device.optString("ip").equals(AppSettings.serverAddress)) {
                    // checked stays 0 when no device has the current address.
                    checked = i;
                }
                group.addView(radio);
            }
            group.check(checked);
            group.setOnCheckedChangeListener((radioGroup, id) -> {
                JSONObject device = AppSettings.foundDevices.optJSONObject(id);
                if (device != null) {
                    selectedDeviceIp = device.optString("ip");
                    selectedDeviceName = device.optString("name");
                    selectedMac = device.optString("mac_address", "");
                }
            });
            final Dialog dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            close.setOnClickListener(v -> {
                idle = true;
                dialog.dismiss();
            });
            ok.setOnClickListener(v -> {
                dialog.dismiss();
                idle = true;
                // Only a non-empty address other than the current one switches devices.
                if (!selectedDeviceIp.equals("") && !selectedDeviceIp.equals(AppSettings.serverAddress)) {
                    choiceLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    new ServerShutdownTask(hostActivity);
                    // errorMessage and streamUrl both take the new device name.
                    AppSettings.errorMessage = AppSettings.streamUrl = selectedDeviceName;
                    AppSettings.serverAddress = selectedDeviceIp;
                    AppSettings.pinPreferenceKey = selectedMac;
                    String pin = "";
                    if (!selectedMac.equals("")) {
                        // PINs are stored per mac in the PIN preferences; no mac or no saved entry
                        // gives an empty PIN.
                        pin = getSharedPreferences("PIN", Context.MODE_PRIVATE).getString(selectedMac, "");
                    }
                    connectToDevice(selectedMac, pin);
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            idle = true;
        }
    }

    /**
     * Stops the service (the swap's ServerShutdownTask has left the old device and cancelled the
     * playback job), then PinWaitTask and PinPollTask log in to the new one.
     */
    private void connectToDevice(String mac, String pin) {
        try {
            Toast.makeText(hostActivity, R.string.pls_wait, Toast.LENGTH_SHORT).show();
            cancelTimers();
            stopService(new Intent(hostActivity, USBCDUPnPService.class));
            handler = new Handler();
            // PinWaitTask is posted on handler, so a cancelTimers before it runs would drop it.
            handler.postDelayed(new PinWaitTask(this, pin, mac), 1000);
        } catch (Exception e) {
            restoreConnection(true);
        }
    }

    /** Back to the device this screen was opened on; true reconnects, false resumes playback. */
    final void restoreConnection(boolean reconnect) {
        try {
            loadingLayout.setVisibility(View.GONE);
            idle = true;
            // The snapshot from onCreate overwrites whatever the swap set.
            AppSettings.streamUrl = savedStreamUrl;
            AppSettings.serverAddress = savedServerAddress;
            AppSettings.pinPreferenceKey = savedPinKey;
            if (reconnect) {
                // Reconnecting reuses the saved mac with AppSettings.pinCode.
                connectToDevice(AppSettings.pinPreferenceKey, AppSettings.pinCode);
                Toast.makeText(hostActivity, R.string.conn_fail, Toast.LENGTH_SHORT).show();
            } else {
                // Resuming restarts the item as BPM, so it plays without a url.
                startPlayback("BPM", trackId, trackName);
            }
        } catch (Exception ignored) {
        }
    }

    /** The "wrong PIN" line shows from the second attempt on. */
    final void showPinDialog(String key) {
        try {
            loadingLayout.setVisibility(View.GONE);
            String column = "PIN";
            View view = View.inflate(hostActivity, R.layout.pin, null);
            TextView title = view.findViewById(R.id.tv_title);
            title.setText(getString(R.string.pls_enter_column).replace("*", column));
            ImageView close = view.findViewById(R.id.iv_close);
            TextView msgView = view.findViewById(R.id.tv_msg);
            final String wrong = getString(R.string.wrong_x).replace("*", column);
            msgView.setText(wrong);
            msgView.setVisibility(AppSettings.pinAttempts == 2 ? View.VISIBLE : View.GONE);
            final EditText pinEdit = view.findViewById(R.id.edit_pin);
            TextView reset = view.findViewById(R.id.tv_reset);
            TextView ok = view.findViewById(R.id.tv_ok);
            final Dialog dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            close.setOnClickListener(v -> {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
                }
                dialog.dismiss();
                // Closing goes back to the old device, reconnecting when any attempt was made and
                // resuming playback otherwise.
                restoreConnection(AppSettings.pinAttempts > 0);
            });
            reset.setOnClickListener(v -> pinEdit.setText(null));
            ok.setOnClickListener(v -> {
                String pin = pinEdit.getText().toString().trim();
                // An empty PIN only shows the wrong-PIN toast and keeps the dialog open.
                if (pin.equals("")) {
                    Toast.makeText(getApplicationContext(), wrong, Toast.LENGTH_SHORT).show();
                } else {
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
                    }
                    dialog.dismiss();
                    loadingLayout.setVisibility(View.VISIBLE);
                    // key is the mac the PIN is sent for.
                    connectToDevice(key, pin);
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            idle = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through handleBack and is consumed, so the system never closes the
        // screen itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_quit).setVisible(true);
        // Swap shows only when macAddress is Y, alexaLinked is N and more than one device was
        // found.
        if (AppSettings.macAddress.equals("Y") && AppSettings.alexaLinked.equals("N") && AppSettings.foundDevices.length() > 1) {
            menu.findItem(R.id.action_swap).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            handleBack();
            return true;
        } else if (itemId == R.id.action_home) {
            if (idle) {
                openRootMenu();
            }
            return true;
        } else if (itemId == R.id.action_swap) {
            // idle is cleared before the dialog opens; its close and OK buttons reopen it.
            if (idle) {
                idle = false;
                showSwapDialog();
            }
            return true;
        } else if (itemId == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // isAutoPlay is true only when the screen stops without leaving on purpose and without a
        // configuration change such as rotation.
        AppSettings.isAutoPlay = !navigating && !isChangingConfigurations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (coverHandler != null) {
                coverHandler.removeCallbacksAndMessages(null);
            }
            cancelRecTimer();
            // With isAutoPlay set, AppService gets a quit path when the screen is destroyed.
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(hostActivity, AppService.class);
                startService(intent);
            }
        } catch (Exception ignored) {
        }
    }
}
