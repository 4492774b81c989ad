/*
 * Runs a now-playing screen for a networked audio device. On creation it either starts the
 * requested item through a chain of delayed Handler steps, or, for "BPM" or a recreated screen,
 * takes over what already plays. It then starts IRService with option "get" and copies AppSettings
 * fields into the views once a second. Each device request follows one pattern: an HttpRequest is
 * fired, a Handler re-posts a check until AppSettings.isSessionReady is true, and then
 * AppSettings.serverResponse is read as XML. The static idle flag lets one user action run at a
 * time. Separate paths handle volume, hot keys, adding a preset, recording, leaving, and switching
 * to another device by PIN.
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
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

/**
 * Now-playing screen for internet radio and the other device items that have no screen of their
 * own. It starts the item it was opened for (or, with "BPM", only shows what already plays), has
 * IRService poll /playinfo, and redraws from AppSettings once a second. idle guards user actions
 * the same way as in PodcastActivity.
 */
public class IRActivity extends AppCompatActivity {

    /** Ready polls counted by PinResultPoller. */
    static int retryCount;
    /** Set by PlayCommandRunner once the start sequence has reached its play step. */
    static boolean actionReady;
    /** List id and item number of the playing item, sent by FavPositionSender with setfav. */
    static String stationGroup;
    /**
     * Empty when the item id has no "_" part, as setStation leaves it; the add button is then
     * disabled.
     */
    static String presetIndex;
    /**
     * Id of the item on screen. onCreate and playPreset may rewrite it from a hot key slot to
     * "75_n", and parseUrlAndPlay continues with this field instead of a parameter.
     */
    private static String itemId;
    private static String itemName;
    /**
     * The "from" extra. leaveScreen uses it to choose the back destination, and openList passes it
     * on as the list path.
     */
    private static String sourceTag;
    /**
     * Last setvol url, built with DDD in place of the host. sendVolumeCommand substitutes the
     * server address when it sends, and readVolumeState forwards the same string to grouped
     * speakers.
     */
    private static String volumeCommand;
    /**
     * Values last copied into the views. refreshUi compares against them, so the notification and
     * the album-art reset run only when something changes.
     */
    private static String shownTitle;
    private static String shownArtist;
    private static String shownSong;
    /**
     * Name and status of each of the five hot key slots, filled by loadPresets from
     * AppSettings.historyItems. Status "emptyfile" marks an empty slot and "content" a folder.
     */
    private static final String[] presetNames = new String[5];
    private static final String[] presetStatus = new String[5];
    /**
     * True while no request chain is running. Each user action tests it and clears it, and the
     * last step of the chain sets it back, so taps made during a request are dropped.
     */
    private static boolean idle;
    /**
     * Set before this screen hands over to another screen or restarts the app. onStop reads it to
     * decide AppSettings.isAutoPlay, and that flag decides whether onDestroy tells AppService to
     * quit.
     */
    private static boolean leaving;
    /**
     * Pixel sizes of the placeholder drawables, measured in onCreate; refreshUi scales decoded art
     * to these sizes so it fills the same slots.
     */
    private static int albumWidth;
    private static int albumHeight;
    private static int logoWidth;
    private static int logoHeight;
    /**
     * Blink ticks while recording: an even count shows the normal icon, an odd count the dimmed
     * one.
     */
    private static int blinkCount;
    /**
     * Null means not decoded yet. refreshUi decodes only while these are null, and a new track
     * clears albumBitmap so the next art is shown.
     */
    private static Bitmap albumBitmap;
    private static Bitmap logoBitmap;
    /**
     * The device in use when the screen opened, restored by restoreSavedDevice when a device
     * switch fails or is cancelled.
     */
    private static String savedStreamUrl;
    private static String savedServerAddress;
    private static String savedPinKey;
    /**
     * Current choice in the swap dialog. It starts as the current device with an empty MAC and is
     * updated by the radio group listener.
     */
    private static String selectedDeviceName;
    private static String selectedDeviceIp;
    private static String selectedMac;
    private Activity activity;
    private LinearLayout blurLayout;
    private LinearLayout loadingLayout;
    private LinearLayout presetLayout;
    private MarqueeText titleView;
    private MarqueeText artistView;
    private MarqueeText songView;
    private TextView infoText;
    private TextView statusText;
    private TextView timeText;
    private ImageView logoImage;
    private ImageView albumImage;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView muteButton;
    private ImageView volumeButton;
    private ImageView addButton;
    private final ImageView[] presetButtons = new ImageView[5];
    private SeekBar volumeSeekBar;
    private FloatingActionButton recordButton;
    /**
     * Handler of the current request chain. Each step assigns a new one, so cancelPendingTasks
     * removes whichever step is pending.
     */
    Handler mainHandler;
    /**
     * refreshHandler runs refreshUi each second; blinkHandler updates the record icon each second.
     */
    private Handler refreshHandler;
    private Handler blinkHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entry slides in from the left; every exit in this class uses right_in/right_out or
        // fades.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);

        // Without a resolved local address the app restarts instead of building the screen.
        // leaving is set first, so onStop does not set auto play.
        if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
            leaving = true;
            AllApplication.getInstance().restartApp(this);
            return;
        }
        AllApplication.getInstance().addActivity(this);
        activity = this;

        // The item to play arrives only in the extras, so an intent without extras restarts the
        // app.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            leaving = true;
            AllApplication.getInstance().restartApp(activity);
            return;
        }

        // Both flags are static and may still hold values from an earlier instance, so they are
        // reset here before any listener can run.
        idle = true;
        leaving = false;
        // MainActivity.sOpen reopens this screen only while no cloud or podcast item is recorded.
        AppSettings.cacheKey = "";
        AppSettings.lastSyncDate = "";
        AppSettings.isSearching = false;
        // Snapshot of the current device, taken before a swap can overwrite these AppSettings
        // fields.
        savedStreamUrl = AppSettings.streamUrl;
        savedServerAddress = AppSettings.serverAddress;
        savedPinKey = AppSettings.pinPreferenceKey;

        // Missing keys give empty strings. An empty id therefore yields stationGroup "" and
        // presetIndex "" in setStation.
        itemId = extras.getString("id", "");
        itemName = extras.getString("name", "");
        String file = extras.getString("file", "");
        sourceTag = extras.getString("from", "");
        // Hot keys come as slot numbers 1 to 5; the device lists them as items 75_0 to 75_4.
        if (sourceTag.equals("HotKey") && !itemId.contains("_")) {
            // Example: slot "3" becomes "75_2". A non-numeric id throws and is left as it was.
            try {
                itemId = "75_" + (Integer.parseInt(itemId) - 1);
            } catch (Exception ignored) {
            }
        }

        // Only the sizes of these drawables are kept; the bitmaps themselves are not used further.
        Bitmap album = BitmapFactory.decodeResource(getResources(), R.drawable.img_album);
        albumWidth = album.getWidth();
        albumHeight = album.getHeight();
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.img_logo_s);
        logoWidth = logo.getWidth();
        logoHeight = logo.getHeight();

        // Constructed for its effect only; the instance is not kept.
        new ScreenSizeReader(activity);
        setContentView(R.layout.ir);
        bindViews();
        // The notification gets the item name before anything plays; refreshUi replaces it once
        // the device reports a title.
        showNotice(itemName);

        // A screen rebuilt after rotation keeps what plays instead of starting it again.
        if (sourceTag.equals("BPM") || savedInstanceState != null) {
            // actionReady is set at once because no start sequence runs here. albumArtPath holds
            // the id that sendPlay last stored, and redirectUri and authCodeText hold the artist
            // and song the service last wrote. shownTitle "" forces the first refresh to set the
            // title.
            actionReady = true;
            setStation(AppSettings.albumArtPath);
            shownTitle = "";
            shownArtist = AppSettings.redirectUri;
            shownSong = AppSettings.authCodeText;
            logoBitmap = null;
            albumBitmap = null;
            // Besides hot keys and ids without an item number, the add button stays off when the
            // last play reply marked the station as a preset (bufferCount 1).
            addButton.setEnabled(!stationGroup.equals("75") && !presetIndex.equals("") && AppSettings.bufferCount != 1);
            // Only polling and the redraw loop start; no play command is sent.
            startServiceGet();
        } else {
            // A fresh screen stops the old item and plays this one.
            startPlayback(itemId, itemName, file);
        }
    }

    private void bindViews() {
        // Looks up the views and attaches the listeners; an exception stops the wiring at that
        // point and is swallowed.
        try {
            blurLayout = findViewById(R.id.ll_blur);
            loadingLayout = findViewById(R.id.ll_load);
            presetLayout = findViewById(R.id.ll_presets);
            titleView = findViewById(R.id.mt_playing);
            artistView = findViewById(R.id.mt_artist);
            songView = findViewById(R.id.mt_song);
            infoText = findViewById(R.id.tv_info);
            statusText = findViewById(R.id.tv_stu);
            timeText = findViewById(R.id.tv_time_play);
            logoImage = findViewById(R.id.iv_logo);
            albumImage = findViewById(R.id.iv_album);
            playButton = findViewById(R.id.iv_play);
            pauseButton = findViewById(R.id.iv_pause);
            muteButton = findViewById(R.id.iv_mute);
            volumeButton = findViewById(R.id.iv_volume);
            addButton = findViewById(R.id.iv_add);
            presetButtons[0] = findViewById(R.id.iv_p1);
            presetButtons[1] = findViewById(R.id.iv_p2);
            presetButtons[2] = findViewById(R.id.iv_p3);
            presetButtons[3] = findViewById(R.id.iv_p4);
            presetButtons[4] = findViewById(R.id.iv_p5);
            volumeSeekBar = findViewById(R.id.sb);
            recordButton = findViewById(R.id.fab_rec);

            // The up arrow reaches onOptionsItemSelected as android.R.id.home, which calls
            // leaveScreen.
            Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            titleView.setText(itemName);
            titleView.setSingleLine(true);
            titleView.setSelected(true);
            timeText.setText(R.string.hint_time);

            // Play and pause share one handler, because both send the same PlayPause toggle.
            playButton.setOnTouchListener((view, motionEvent) -> onPlayPauseTouch(motionEvent));
            pauseButton.setOnTouchListener((view, motionEvent) -> onPlayPauseTouch(motionEvent));
            findViewById(R.id.iv_vol_down).setOnClickListener(view -> onVolumeDown());
            findViewById(R.id.iv_vol_up).setOnClickListener(view -> onVolumeUp());
            // scanProgress holds the mute flag read back from setvol (1 means muted), so only one
            // of the two icons shows.
            if (AppSettings.scanProgress == 1) {
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
            }
            muteButton.setOnTouchListener((view, motionEvent) -> onMuteTouch(motionEvent, 0));
            volumeButton.setOnTouchListener((view, motionEvent) -> onMuteTouch(motionEvent, 1));
            // volumeLevel is the top of the range, and shuffleMode is the current volume, as
            // readVolumeState stores it.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 counts as muted. Dragging to 0 builds vol=0&mute=1, and any other
                    // value gives mute=0. The url is only stored here and is sent when the drag
                    // ends. setProgress calls from refreshUi and the volume buttons also run this,
                    // so volumeCommand follows the shown volume.
                    int mute = progress == 0 ? 1 : 0;
                    muteButton.setVisibility(mute == 1 ? View.VISIBLE : View.GONE);
                    volumeButton.setVisibility(mute == 1 ? View.GONE : View.VISIBLE);
                    volumeCommand = "http://DDD/setvol?vol=" + progress + "&mute=" + mute;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Start of a drag cancels polling and redraw, so refreshUi does not move the
                    // thumb under the finger.
                    if (idle) {
                        cancelPendingTasks();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only the end of the drag sends, and only if no other request is running; the
                    // refresh loop restarts from readVolumeState.
                    if (idle) {
                        idle = false;
                        sendVolumeCommand();
                    }
                }
            });

            addButton.setOnClickListener(view -> onAddClick());
            // The hot key row follows the same rule as on the main screen.
            if (AppSettings.userToken.equals("1") && AppSettings.retryCount == 0) {
                presetLayout.setVisibility(View.VISIBLE);
                loadPresets();
            } else {
                presetLayout.setVisibility(View.GONE);
            }

            // Shown only when AppSettings.connectionRetries is 1. Blinking starts at once, so the
            // icon reflects recordStatus from the first tick.
            recordButton.hide();
            if (AppSettings.connectionRetries == 1) {
                startBlinking();
                updateRecordButton();
                recordButton.show();
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    // Offset from the finger to the button's corner, taken on down so the button
                    // moves without jumping.
                    float lastX, lastY;
                    int moveCount;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                lastX = v.getX() - event.getRawX();
                                lastY = v.getY() - event.getRawY();
                                moveCount = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                // The x position is clamped to 0..(progressSeconds − repeatMode)
                                // and y to durationSeconds..(currentIndex − durationSeconds).
                                // Example: with progressSeconds 1080 and repeatMode 160, x stops
                                // at 920.
                                float touchX = event.getRawX() + lastX;
                                if (touchX < 0) {
                                    touchX = 0;
                                } else if (touchX > AppSettings.progressSeconds - AppSettings.repeatMode) {
                                    touchX = AppSettings.progressSeconds - AppSettings.repeatMode;
                                }
                                float touchY = event.getRawY() + lastY;
                                if (touchY < AppSettings.durationSeconds) {
                                    touchY = AppSettings.durationSeconds;
                                } else if (touchY > AppSettings.currentIndex - AppSettings.durationSeconds) {
                                    touchY = AppSettings.currentIndex - AppSettings.durationSeconds;
                                }
                                v.setX(touchX);
                                v.setY(touchY);
                                moveCount++;
                                break;
                            case MotionEvent.ACTION_UP:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // Eight or fewer moves count as a tap.
                                if (moveCount <= 8) {
                                    // performClick is called before the request, as Android
                                    // expects of touch listeners that handle clicks.
                                    v.performClick();
                                    startRecording();
                                }
                                break;
                            // Other actions, such as cancel, reset the icon and leave the event
                            // unhandled.
                            default:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops what played before, then plays id. Without a stream url, and where the device resolves
     * urls, the url is asked for first (PlayUrlSender), so grouped speakers can be given the same
     * stream; the play itself goes through InvalidCmdWaiter and PlayCommandRunner.
     */
    private void startPlayback(String id, String name, String file) {
        try {
            // Blocks user actions and back/home until the chain reaches its play step and
            // PlayCommandRunner sets actionReady.
            idle = false;
            actionReady = false;
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(R.string.connecting);
            // Polling and the service stop before the shared fields are cleared, so the new item
            // starts from an empty state.
            cancelPendingTasks();
            stopService();
            resetState();
            // yearFilter is the fallback title that refreshUi shows until the device reports one.
            setStation(id);
            AppSettings.yearFilter = name;
            titleView.setText(name);
            // Hot keys (list 75) are presets already; an id without an item number cannot be saved.
            addButton.setEnabled(!stationGroup.equals("75") && !presetIndex.equals(""));

            mainHandler = new Handler();
            // The url step runs only when there is no file, macAddress is "Y", alexaRegion is not
            // "HUAWEI" and the SDK is above 21; otherwise the given file goes straight to
            // InvalidCmdWaiter. Both start after 100 ms.
            if (file.equals("") && AppSettings.macAddress.equals("Y") && !AppSettings.alexaRegion.equals("HUAWEI") && Build.VERSION.SDK_INT > 21) {
                mainHandler.postDelayed(new PlayUrlSender(this, id, file, name), 100);
            } else {
                mainHandler.postDelayed(new InvalidCmdWaiter(this, file, name, id), 100);
            }
        } catch (Exception e) {
            // On failure, actions and back are reopened and the loading panel is hidden, so the
            // screen is not left locked.
            idle = true;
            actionReady = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /** Splits an item id such as "87_3" into stationGroup "87" and presetIndex "3". */
    private static void setStation(String id) {
        // An id without "_" gives presetIndex "", and an empty id gives stationGroup "", because
        // split returns the whole string as the only part.
        String[] parts = id.split("_");
        stationGroup = parts[0];
        presetIndex = parts.length > 1 ? parts[1] : "";
    }

    /** Called by PlayUrlWaiter with the play_url reply in serverResponse; url is the fallback. */
    final void parseUrlAndPlay(String url, String name) {
        // The trimmed text of a url element replaces the fallback; if parsing fails, the passed
        // url stays.
        String streamUrl = url;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && "url".equals(tag) && xpp.getText() != null) {
                    streamUrl = xpp.getText().trim();
                }
            }
        } catch (Exception ignored) {
        }
        // The play step uses the itemId field, so it must still hold the item that startPlayback
        // began.
        mainHandler = new Handler();
        mainHandler.postDelayed(new InvalidCmdWaiter(this, streamUrl, name, itemId), 100);
    }

    /** Plays on this device and, once it has accepted, passes the stream to the grouped speakers. */
    final void playAfterDelay(String url, String name, String id) {
        mainHandler = new Handler();
        // The first check comes after 1 s, and then one every 500 ms until isSessionReady is true,
        // so play_stn does not start while another request is pending.
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppSettings.isSessionReady) {
                    sendPlay(id, name, url, true);
                } else {
                    mainHandler.postDelayed(this, 500);
                }
            }
        }, 1000);
    }

    /**
     * Same wait as playAfterDelay, but the first check is after 500 ms, and the stream is not
     * passed on to grouped speakers.
     */
    final void waitThenPlay(String id, String name, String url) {
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppSettings.isSessionReady) {
                    sendPlay(id, name, url, false);
                } else {
                    mainHandler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    /**
     * Stores the item as the last played (albumArtPath, yearFilter, currentPlayUrl) and resets the
     * preset flag before play_stn. The reply then decides the next step.
     */
    private void sendPlay(String id, String name, String url, boolean grouped) {
        AppSettings.albumArtPath = id;
        AppSettings.yearFilter = name;
        AppSettings.currentPlayUrl = url;
        AppSettings.bufferCount = 0;
        // The loop below reads the reply from AppSettings.serverResponse once isSessionReady is
        // true; the first check is after 1 s, then every 500 ms.
        new HttpRequest("http://" + AppSettings.serverAddress + "/play_stn?id=" + id, 30000);

        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppSettings.isSessionReady) {
                    String reply = AppSettings.serverResponse;
                    // INVALID_CMD restarts the app. "Error" marks the item as not playing
                    // (artworkUrl "N") and tries to leave. Any other reply counts as success:
                    // isfav is read, artworkUrl "Y" marks the item as playing, shareUrl is set to
                    // "N", and polling starts.
                    if (reply.contains("INVALID_CMD")) {
                        exitApp();
                    } else if (reply.equals("Error")) {
                        AppSettings.artworkUrl = "N";
                        idle = true;
                        leaveScreen();
                    } else {
                        readIsFav(reply);
                        AppSettings.artworkUrl = "Y";
                        AppSettings.shareUrl = "N";
                        if (grouped) {
                            // Grouped speakers get the stream only after this device has accepted
                            // it.
                            sendMultiPlay(name, url);
                        }
                        startServiceGet();
                    }
                } else {
                    mainHandler.postDelayed(this, 500);
                }
            }
        }, 1000);
    }

    /** A station already among the presets answers isfav 1, which disables the add button. */
    private void readIsFav(String reply) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(reply));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && "isfav".equals(tag) && xpp.getText() != null) {
                    // A non-numeric isfav throws and ends the parse; bufferCount keeps the 0 that
                    // sendPlay set.
                    AppSettings.bufferCount = Integer.parseInt(xpp.getText().trim());
                }
            }
        } catch (Exception ignored) {
        }
        if (AppSettings.bufferCount == 1) {
            addButton.setEnabled(false);
        }
    }

    /** The name is shortened until its encoded form fits into 64 bytes. */
    private static void sendMultiPlay(String name, String url) {
        try {
            // Example: a name whose encoding takes 70 bytes loses one character per round until
            // its encoding fits in 64 bytes. The loop stops at one character even if that is still
            // longer.
            String encoded = URLEncoder.encode(name, "UTF-8");
            int length = name.length();
            while (encoded.getBytes().length > 64 && length > 1) {
                length--;
                encoded = URLEncoder.encode(name.substring(0, length), "UTF-8");
            }
            new RemoteCommandSender("multi_play", "http://DDD/Playpointedurl?name=" + encoded + "&url=" + url);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts IRService polling with option "get", reopens user actions and restarts the redraw
     * loop, so a chain that ends here is idle again.
     */
    private void startServiceGet() {
        try {
            AppSettings.isUpdating = true;
            Intent intent = new Intent();
            intent.setClass(this, IRService.class);
            intent.putExtra("option", "get");
            // From Android O a service started from the app must use startForegroundService;
            // stopService makes the same choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            idle = true;
            scheduleRefresh();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stop is sent as a start command with option "stop", so IRService receives it through the
     * same entry as "get".
     */
    private void stopService() {
        Intent intent = new Intent();
        intent.setClass(this, IRService.class);
        intent.putExtra("option", "stop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /** Clears what the last station left, so the service fetches logo and album art anew. */
    private void resetState() {
        shownTitle = "";
        shownArtist = "";
        shownSong = "";
        albumBitmap = null;
        logoBitmap = null;
        // These are the fields that refreshUi reads: userEmail is the title, redirectUri the
        // artist, authCodeText the song, userRegion the info line, productIdText the play time,
        // authCode the logo and accessToken the album art.
        AppSettings.userEmail = "";
        AppSettings.redirectUri = "";
        AppSettings.authCodeText = "";
        AppSettings.userRegion = "";
        AppSettings.statusText = "";
        AppSettings.productIdText = "";
        AppSettings.accessToken = null;
        AppSettings.authCode = null;
        AppSettings.isMuted = false;
        AppSettings.isPaused = false;
        // The views go back to the placeholder logo, the gradient background and hidden extra
        // lines until new data arrives.
        logoImage.setImageResource(R.drawable.img_logo_s);
        albumImage.setVisibility(View.GONE);
        blurLayout.setBackgroundResource(R.drawable.gradient);
        artistView.setVisibility(View.GONE);
        songView.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);
    }

    /**
     * Pending ticks are removed first, so repeated calls keep a single loop at one tick per
     * second. The first redraw comes after 1 s.
     */
    private void scheduleRefresh() {
        try {
            // isUpdating stays true while the loop runs; cancelPendingTasks sets it to false.
            AppSettings.isUpdating = true;
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            refreshHandler = new Handler();
            refreshHandler.postDelayed(new Runnable() {
                public void run() {
                    refreshUi();
                    refreshHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /** Copies what IRService wrote from /playinfo into the views. */
    private void refreshUi() {
        try {
            // The loading panel is hidden by the redraw only when no action is running.
            if (idle) {
                loadingLayout.setVisibility(View.GONE);
            }

            // The title reported by the device wins; until it arrives, the item name in yearFilter
            // is shown.
            String title = AppSettings.userEmail != null && !AppSettings.userEmail.equals("") ? AppSettings.userEmail : AppSettings.yearFilter;
            if (!title.equals(shownTitle)) {
                shownTitle = title;
                titleView.setText(title);
                // The notification is updated only when the title changes, not every second.
                showNotice(title);
            }

            String artist = AppSettings.redirectUri;
            String song = AppSettings.authCodeText;
            // A new track drops the album art, and clearing isMuted lets the service fetch the next.
            if (!song.equals(shownSong) || !artist.equals(shownArtist)) {
                albumBitmap = null;
                AppSettings.accessToken = null;
                AppSettings.isMuted = false;
                albumImage.setVisibility(View.GONE);
                blurLayout.setBackgroundResource(R.drawable.gradient);
            }
            shownArtist = artist;
            shownSong = song;
            // Text is set only when it differs, so an unchanged line is not reset every second.
            if (!artist.equals(artistView.getText().toString())) {
                artistView.setText(artist);
            }
            artistView.setVisibility(artist.equals("") ? View.GONE : View.VISIBLE);
            if (!song.equals(songView.getText().toString())) {
                songView.setText(song);
            }
            songView.setVisibility(song.equals("") ? View.GONE : View.VISIBLE);

            // userRegion may be null and then counts as empty.
            String info = AppSettings.userRegion == null ? "" : AppSettings.userRegion;
            infoText.setText(info);
            infoText.setVisibility(info.equals("") ? View.GONE : View.VISIBLE);

            // An empty status keeps the last shown text, such as "connecting" from startPlayback.
            if (AppSettings.statusText != null && !AppSettings.statusText.equals("")) {
                statusText.setText(AppSettings.statusText);
            }
            // An empty play time shows the hint text.
            timeText.setText(AppSettings.productIdText.equals("") ? getString(R.string.hint_time) : AppSettings.productIdText);

            // userName "9" is treated as stopped or paused (see stopAndReturn), so the play icon
            // is offered.
            if ("9".equals(AppSettings.userName)) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }

            // Volume and mute follow the device each second. Through the seek bar listener this
            // also rebuilds volumeCommand.
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            if (AppSettings.scanProgress == 1) {
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
            }

            // The logo is fetched by the service until isPaused is set here.
            if (AppSettings.authCode != null && logoBitmap == null) {
                // authCode holds the logo in Base64. If it does not decode to a bitmap, the
                // placeholder stays, logoBitmap stays null, and the next tick tries again.
                byte[] bytes = Base64.decode(AppSettings.authCode, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    AppSettings.isPaused = true;
                    logoBitmap = Bitmap.createScaledBitmap(bitmap, logoWidth, logoHeight, true);
                    logoImage.setImageBitmap(logoBitmap);
                }
            }

            // The album art is shown with a shadow and also blurred into the background panel; the
            // track-change block above undoes both.
            if (AppSettings.accessToken != null && albumBitmap == null) {
                byte[] bytes = Base64.decode(AppSettings.accessToken, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    albumBitmap = Bitmap.createScaledBitmap(bitmap, albumWidth, albumHeight, true);
                    albumImage.setImageBitmap(albumBitmap);
                    albumImage.setBackgroundResource(R.drawable.shadow);
                    albumImage.setVisibility(View.VISIBLE);
                    blurLayout.setBackground(new BitmapDrawable(getResources(), BlurHelper.blurBitmap(activity, albumBitmap)));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** AppService carries the notification; its text follows the title. */
    private void showNotice(String title) {
        try {
            Intent intent = new Intent();
            intent.setClass(activity, AppService.class);
            intent.putExtra("act", AppSettings.appPackage + ".IRActivity");
            intent.putExtra("path", title);
            startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Down cancels polling, so no refresh flips the icons under the finger; up sends the toggle.
     * Returning true consumes the whole gesture.
     */
    private boolean onPlayPauseTouch(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelPendingTasks();
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (idle) {
                idle = false;
                sendPlayPause();
            }
        }
        return true;
    }

    private void sendPlayPause() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            // The icons flip at once, before the device confirms; later refreshes set them from
            // userName again.
            boolean paused = playButton.getVisibility() == View.VISIBLE;
            playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
            pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
            // With isDebugMode set and grouped speakers known, the grouped speakers get the toggle
            // as well.
            if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }

            mainHandler = new Handler();
            // Waits 500 ms and then for isSessionReady before sending PlayOP. It then waits again
            // until that request finishes before reopening actions and the redraw.
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        new HttpRequest("http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause", 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    idle = true;
                                    scheduleRefresh();
                                } else {
                                    mainHandler.postDelayed(this, 100);
                                }
                            }
                        }, 100);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception ignored) {
            // On failure the screen is reopened so it does not stay locked.
            idle = true;
            scheduleRefresh();
        }
    }

    /** mute 0 is sent from the mute icon (unmute), 1 from the volume icon. */
    private boolean onMuteTouch(MotionEvent motionEvent, int mute) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelPendingTasks();
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (idle) {
                idle = false;
                // The icons flip before sending. The volume stays at shuffleMode; only the mute
                // flag changes.
                muteButton.setVisibility(mute == 1 ? View.VISIBLE : View.GONE);
                volumeButton.setVisibility(mute == 1 ? View.GONE : View.VISIBLE);
                volumeCommand = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=" + mute;
                sendVolumeCommand();
            }
        }
        return true;
    }

    /**
     * One step down. Example: shuffleMode 0 gives −1, which is clamped to 0; nothing is sent and
     * idle is restored at once.
     */
    private void onVolumeDown() {
        if (idle) {
            idle = false;
            int vol = AppSettings.shuffleMode - 1;
            if (vol < 0) {
                idle = true;
                vol = 0;
            } else {
                volumeCommand = "http://DDD/setvol?vol=" + vol + "&mute=0";
                sendVolumeCommand();
            }
            // setProgress runs the seek bar listener when the value changes, and the listener
            // rebuilds volumeCommand before the delayed send reads it. Stepping from 1 to 0
            // therefore sends mute=1.
            volumeSeekBar.setProgress(vol);
        }
    }

    /**
     * One step up, capped at volumeLevel; at the cap nothing is sent and idle is restored at once.
     */
    private void onVolumeUp() {
        if (idle) {
            idle = false;
            int vol = AppSettings.shuffleMode + 1;
            if (vol > AppSettings.volumeLevel) {
                idle = true;
                vol = AppSettings.volumeLevel;
            } else {
                volumeCommand = "http://DDD/setvol?vol=" + vol + "&mute=0";
                sendVolumeCommand();
            }
            // As in onVolumeDown, the seek bar listener sets the url that is finally sent.
            volumeSeekBar.setProgress(vol);
        }
    }

    /**
     * Cancels polling and waits 200 ms and then for isSessionReady. It sends with a 3 s timeout
     * and reads the reply 1 s later.
     */
    private void sendVolumeCommand() {
        try {
            cancelPendingTasks();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // Every volumeCommand carries DDD in place of the host, which is filled in
                        // at send time.
                        new HttpRequest(volumeCommand.replace("DDD", AppSettings.serverAddress), 3000);
                        new Handler().postDelayed(() -> readVolumeState(), 1000);
                    } else {
                        mainHandler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            // Even when sending fails, readVolumeState reopens the screen and restarts the redraw.
            readVolumeState();
        }
    }

    /** Reads vol and mute from the setvol reply and passes the volume on to grouped speakers. */
    private void readVolumeState() {
        try {
            // idle and isSessionReady are set to true here, so the screen is usable after the
            // fixed 1 s wait.
            idle = true;
            AppSettings.isSessionReady = true;
            // An empty reply skips both parsing and forwarding.
            if (!AppSettings.serverResponse.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(AppSettings.serverResponse));
                String tag = null;
                for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                    if (type == XmlPullParser.START_TAG) {
                        tag = xpp.getName();
                    } else if (type == XmlPullParser.TEXT && tag != null && xpp.getText() != null) {
                        if (tag.equals("vol")) {
                            AppSettings.shuffleMode = Integer.parseInt(xpp.getText());
                        } else if (tag.equals("mute")) {
                            AppSettings.scanProgress = Integer.parseInt(xpp.getText());
                        }
                    }
                }
                // Grouped speakers get the same setvol url after this device has answered.
                if (AppSettings.multiRoomIps.size() > 0) {
                    new RemoteCommandSender("vol", volumeCommand);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The redraw loop restarts whatever the parse did.
            scheduleRefresh();
        }
    }

    /**
     * Enables the hot keys that hold a station. Hot key n plays item 75_(n-1); slots 4 and 5 show
     * only when the device has that many.
     */
    private void loadPresets() {
        try {
            String empty = getString(R.string.empty);
            for (int i = 0; i < 5; i++) {
                // All five slots are reset first, so a shorter list leaves no stale names or
                // enabled buttons. At least three slots show even if presetCount is lower;
                // example: presetCount 4 shows slots 1 to 4.
                presetNames[i] = empty;
                presetStatus[i] = "emptyfile";
                presetButtons[i].setEnabled(false);
                presetButtons[i].setPressed(false);
                presetButtons[i].setVisibility(i < Math.max(AppSettings.presetCount, 3) ? View.VISIBLE : View.GONE);
            }
            // Each listed item makes its slot visible, and only slots whose status is not
            // emptyfile are enabled with a listener.
            for (int i = 0; i < AppSettings.historyItems.length() && i < 5; i++) {
                JSONObject item = AppSettings.historyItems.getJSONObject(i);
                presetStatus[i] = item.optString("status", "emptyfile");
                presetNames[i] = item.optString("name", empty);
                presetButtons[i].setVisibility(View.VISIBLE);
                if (!presetStatus[i].equals("emptyfile")) {
                    final int slot = i;
                    presetButtons[i].setEnabled(true);
                    presetButtons[i].setOnClickListener(view -> playPreset(slot));
                }
            }
            // While a hot key plays, its slot shows pressed; presetIndex is the zero-based slot.
            if (stationGroup != null && stationGroup.equals("75")) {
                int slot = Integer.parseInt(presetIndex);
                presetButtons[slot].setPressed(true);
            }
        } catch (Exception ignored) {
        }
    }

    /** A "content" hot key is a folder and opens the preset list, as on the main screen. */
    private void playPreset(int slot) {
        // A tap is ignored unless idle.
        if (idle && presetStatus[slot].equals("content")) {
            leaving = true;
            cancelPendingTasks();
            stopService();
            Bundle bundle = new Bundle();
            bundle.putString("child", "75");
            bundle.putString("path", getString(R.string.preset));
            Intent intent = new Intent();
            intent.setClass(this, ListActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else if (idle) {
            // Slot n plays as item 75_n. sourceTag "HotKey" sends back to home, and the row is
            // redrawn so the new slot shows pressed.
            itemId = "75_" + slot;
            itemName = presetNames[slot];
            sourceTag = "HotKey";
            startPlayback(itemId, itemName, "");
            loadPresets();
        }
    }

    /**
     * Clears idle until a dialog is closed or the request finishes. Without hot keys shown, the
     * station is saved at position 0 without asking.
     */
    private void onAddClick() {
        if (idle) {
            idle = false;
            if (AppSettings.userToken.equals("1") && AppSettings.retryCount == 0) {
                showAddFavorite();
            } else {
                selectPreset(0);
            }
        }
    }

    /** Slot choice for the preset; "add" (position 0) saves without a slot. */
    private void showAddFavorite() {
        try {
            View view = View.inflate(activity, R.layout.add_fav, null);
            TextView title = view.findViewById(R.id.tv_title);
            TextView[] slots = {view.findViewById(R.id.tv_p1), view.findViewById(R.id.tv_p2),
                    view.findViewById(R.id.tv_p3), view.findViewById(R.id.tv_p4), view.findViewById(R.id.tv_p5)};
            TextView add = view.findViewById(R.id.tv_add);
            ImageView close = view.findViewById(R.id.iv_close);

            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            title.setText(R.string.preset);
            for (int i = 0; i < 5; i++) {
                // Dialog rows 1 to 5 give positions 1 to 5; selectPreset reads
                // presetStatus[position − 1].
                final int position = i + 1;
                slots[i].setText(presetNames[i]);
                slots[i].setVisibility(i < Math.max(AppSettings.presetCount, 3) ? View.VISIBLE : View.GONE);
                slots[i].setOnClickListener(v -> {
                    dialog.dismiss();
                    selectPreset(position);
                });
            }
            add.setOnClickListener(v -> {
                dialog.dismiss();
                selectPreset(0);
            });
            close.setOnClickListener(v -> {
                idle = true;
                dialog.dismiss();
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            // The dialog cannot be cancelled, so idle comes back only through close or a choice.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            idle = true;
        }
    }

    /** An occupied slot asks before it is overwritten. */
    private void selectPreset(final int position) {
        try {
            // Position 0 never asks, and only a slot whose status is not emptyfile is treated as
            // occupied.
            if (position > 0 && !presetStatus[position - 1].equals("emptyfile")) {
                View view = View.inflate(activity, R.layout.alert, null);
                TextView title = view.findViewById(R.id.tv_alert_title);
                TextView message = view.findViewById(R.id.tv_alert_msg);
                TextView ok = view.findViewById(R.id.tv_ok);
                ImageView close = view.findViewById(R.id.iv_close);
                title.setText(R.string.preset);
                message.setText(R.string.preset_add_msg);
                final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                close.setOnClickListener(v -> {
                    idle = true;
                    dialog.dismiss();
                });
                ok.setText(R.string.ok);
                ok.setOnClickListener(v -> {
                    dialog.dismiss();
                    sendFavRequest(position);
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                dialog.setCancelable(false);
                dialog.show();
            } else {
                sendFavRequest(position);
            }
        } catch (Exception e) {
            idle = true;
        }
    }

    /**
     * Polling stops before the request; applyPresetResult restarts it.
     */
    private void sendFavRequest(int position) {
        loadingLayout.setVisibility(View.VISIBLE);
        cancelPendingTasks();
        mainHandler = new Handler();
        mainHandler.postDelayed(new FavPositionSender(this, position), 100);
    }

    /**
     * Reads the setfav reply (rt or reson). A slot saved with hot keys shown refetches the hot key
     * list before the result is applied.
     */
    final void processStatusResponse(int position) {
        // When no rt or reson element is found, the raw reply is kept, so "Error" reaches
        // applyPresetResult and gives the failure toast.
        String result = AppSettings.serverResponse;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && ("rt".equals(tag) || "reson".equals(tag)) && xpp.getText() != null) {
                    result = xpp.getText();
                }
            }
        } catch (Exception ignored) {
        }

        final String status = result;
        // Only a successful save to a numbered slot with userToken "1" refetches the hot keys;
        // position 0 and failures go straight to the result.
        if (status.equals("OK") && position != 0 && AppSettings.userToken.equals("1")) {
            new HttpRequest("http://" + AppSettings.serverAddress + "/hotkeylist", 60000);
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // If the refetch fails, the old list is kept; the result is applied either
                        // way.
                        if (!AppSettings.serverResponse.equals("Error")) {
                            parseHotKeys();
                        }
                        applyPresetResult(status, position);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } else {
            applyPresetResult(status, position);
        }
    }

    /** Same reading of /hotkeylist as MainActivity: at most five items, count capped at 5. */
    private void parseHotKeys() {
        try {
            JSONArray items = new JSONArray();
            JSONObject item = new JSONObject();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && tag != null) {
                    String text = xpp.getText();
                    switch (tag) {
                        case "item_return":
                            // Example: item_return 8 sets presetCount to 5.
                            AppSettings.presetCount = Math.min(Integer.parseInt(text.trim()), 5);
                            break;
                        case "id":
                        case "name":
                        case "status":
                            // Fields after the fifth stored item are dropped.
                            if (items.length() < 5) {
                                item.put(tag, text);
                            }
                            break;
                    }
                } else if (type == XmlPullParser.END_TAG && xpp.getName().equals("item")) {
                    if (!item.isNull("name")) {
                        items.put(item);
                    }
                    item = new JSONObject();
                }
            }
            // The list is replaced only when parsing completes; an exception keeps the old list.
            AppSettings.historyItems = items;
        } catch (Exception ignored) {
        }
    }

    /**
     * Reopens actions and the redraw, then rebuilds the hot key row from the list, which may have
     * just been refetched, before the toast.
     */
    private void applyPresetResult(String result, int position) {
        try {
            loadingLayout.setVisibility(View.GONE);
            idle = true;
            scheduleRefresh();
            loadPresets();

            int message;
            switch (result) {
                // OK, EXIST and NO_SUCH_STATION each disable add. Any other text, including an
                // unparsed reply, counts as a failure.
                case "OK":
                    addButton.setEnabled(false);
                    if (position > 0) {
                        // OK for slot n shows button n − 1 pressed.
                        presetButtons[position - 1].setPressed(true);
                    }
                    message = R.string.preset_add;
                    break;
                case "EXIST":
                    addButton.setEnabled(false);
                    message = R.string.preset_exist;
                    break;
                case "NO_SUCH_STATION":
                    addButton.setEnabled(false);
                    message = R.string.no_station_data;
                    break;
                default:
                    message = R.string.add_fail;
                    break;
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * recordStatus 2 shows the failure icon, and any other value the normal icon; the button
     * becomes tappable again.
     */
    private void updateRecordButton() {
        recordButton.setImageResource(AppSettings.recordStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
        recordButton.setEnabled(true);
    }

    /** recordStatus 1 (recording) blinks the button; recordOp is what the next tap sends. */
    private void startBlinking() {
        try {
            blinkCount = 0;
            if (blinkHandler != null) {
                blinkHandler.removeCallbacksAndMessages(null);
            }
            blinkHandler = new Handler();
            blinkHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.recordStatus == 1) {
                        // recordOp is 0 while recording and 1 otherwise, so the next tap sends the
                        // opposite operation.
                        AppSettings.recordOp = 0;
                        blinkCount++;
                        recordButton.setImageResource(blinkCount % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
                    } else {
                        AppSettings.recordOp = 1;
                        updateRecordButton();
                    }
                    // The loop re-posts itself every second until its handler is cleared in
                    // startBlinking or onDestroy.
                    blinkHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * recordOp is captured before the request, so the reply check uses the operation that was
     * actually sent.
     */
    private void startRecording() {
        final int recordOp = AppSettings.recordOp;
        cancelPendingTasks();
        new RecordRequest(recordOp);
        loadingLayout.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);

        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    scheduleRefresh();
                    startBlinking();
                    // A confirmed op 0 updates the icon from recordStatus at once instead of
                    // waiting for the next blink tick.
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && recordOp == 0) {
                        updateRecordButton();
                    }
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Clears the request chain and the redraw loop, but not the blink loop. isUpdating stays false
     * until scheduleRefresh sets it again.
     */
    private void cancelPendingTasks() {
        AppSettings.isUpdating = false;
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Back: hot keys and BPM were opened from the main screen and go home, FM station-follow goes
     * back to FM, and a list item goes back to its list.
     */
    private void leaveScreen() {
        // Ignored while a request runs or before the start sequence has reached play.
        if (!idle || !actionReady) {
            return;
        }
        switch (sourceTag) {
            case "HotKey":
            case "BPM":
                goHome();
                break;
            case "SF_FM":
            case "FM_SF":
                openFm();
                break;
            default:
                stopAndReturn();
                break;
        }
    }

    /** Sends /back (back_stop when the item was stopped or paused) and opens the list it names. */
    private void stopAndReturn() {
        idle = false;
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("");
        cancelPendingTasks();
        stopService();
        // A paused item (userName "9") counts as stopped.
        if ("9".equals(AppSettings.userName)) {
            AppSettings.artworkUrl = "N";
        }

        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppSettings.isSessionReady) {
                    // back_stop is sent only when lastCommand is "Y" and the item is marked not
                    // playing; otherwise plain back.
                    String url = AppSettings.lastCommand.equals("Y") && AppSettings.artworkUrl.equals("N")
                            ? "http://" + AppSettings.serverAddress + "/back_stop"
                            : "http://" + AppSettings.serverAddress + "/back";
                    new HttpRequest(url, 30000);
                    mainHandler = new Handler();
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                handleBackResult();
                            } else {
                                // Both waits poll every 200 ms until the request finishes.
                                mainHandler.postDelayed(this, 200);
                            }
                        }
                    }, 500);
                } else {
                    mainHandler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /**
     * A failed back goes home. Otherwise the id in the reply names the list to open, with
     * stationGroup as the fallback; example: id 87 opens list 87, and id 1 opens the main screen.
     */
    private void handleBackResult() {
        String reply = AppSettings.serverResponse;
        if (reply.contains("INVALID_CMD") || reply.equals("Error")) {
            idle = true;
            goHome();
            return;
        }
        String id = stationGroup;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(reply));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && "id".equals(tag) && xpp.getText() != null) {
                    id = xpp.getText();
                }
            }
        } catch (Exception ignored) {
        }
        openList(id);
    }

    /** Stops playback unless the device keeps it running in the background, then opens home. */
    private void goHome() {
        idle = false;
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("");
        cancelPendingTasks();
        stopService();
        // StopRequestScheduler runs unless lastCommand is "Y" and artworkUrl is something other
        // than "N".
        if (!AppSettings.lastCommand.equals("Y") || AppSettings.artworkUrl.equals("N")) {
            new StopRequestScheduler();
        }

        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppSettings.isSessionReady) {
                    // Asks the device for list 1, the main screen, after an initial 2 s wait.
                    new HttpRequest("http://" + AppSettings.serverAddress + "/gochild?id=1", 3000);
                    mainHandler = new Handler();
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                checkSwUpdate();
                            } else {
                                mainHandler.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
                } else {
                    mainHandler.postDelayed(this, 500);
                }
            }
        }, 2000);
    }

    /** Keeps the SWUpdate text of the gochild reply for the main screen. */
    private void checkSwUpdate() {
        String reply = AppSettings.serverResponse;
        // A failed reply restarts the app instead of opening home.
        if (reply.contains("INVALID_CMD") || reply.equals("Error")) {
            exitApp();
            return;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(reply));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && "SWUpdate".equals(tag)) {
                    AppSettings.currentYear = xpp.getText();
                }
            }
        } catch (Exception ignored) {
        }
        openList("1");
    }

    /** List "1" is the main screen. */
    private void openList(String id) {
        // Sets leaving and idle and stops polling before switching, so onStop does not set auto
        // play.
        try {
            leaving = true;
            idle = true;
            cancelPendingTasks();
            stopService();
            Intent intent = new Intent();
            if (id.equals("1")) {
                intent.setClass(this, MainActivity.class);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("list", id);
                // sourceTag travels to ListActivity as the path extra.
                bundle.putString("path", sourceTag);
                intent.setClass(this, ListActivity.class);
                intent.putExtras(bundle);
            }
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } catch (Exception ignored) {
        }
    }

    /** FMActivity opened without extras switches the device back to FM. */
    private void openFm() {
        leaving = true;
        cancelPendingTasks();
        stopService();
        Intent intent = new Intent();
        intent.setClass(this, FMActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Stops the service and restarts the app; leaving keeps onStop from setting auto play.
     */
    final void exitApp() {
        stopService();
        leaving = true;
        AllApplication.getInstance().restartApp(activity);
    }

    /**
     * Close only dismisses. Confirming stops the request chains and redraw, runs AppExitHelper and
     * tells AppService to quit.
     */
    public void showQuitDialog() {
        View view = View.inflate(activity, R.layout.alert, null);
        TextView title = view.findViewById(R.id.tv_alert_title);
        TextView message = view.findViewById(R.id.tv_alert_msg);
        TextView ok = view.findViewById(R.id.tv_ok);
        ImageView close = view.findViewById(R.id.iv_close);
        title.setText(R.string.quit);
        message.setText(R.string.msg_exit);
        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        close.setOnClickListener(v -> dialog.dismiss());
        ok.setText(R.string.yes);
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPendingTasks();
            new AppExitHelper(activity);
            leaving = true;
            Intent intent = new Intent();
            intent.putExtra("path", "quit");
            intent.setClass(activity, AppService.class);
            startService(intent);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Lists the known devices; OK on another one switches to it with its saved PIN. */
    private void showSwapDialog() {
        try {
            View view = View.inflate(activity, R.layout.choice, null);
            LinearLayout choiceLayout = view.findViewById(R.id.ll_choice);
            TextView title = view.findViewById(R.id.tv_title);
            TextView ok = view.findViewById(R.id.tv_ok);
            ImageView close = view.findViewById(R.id.iv_close);
            RadioGroup group = view.findViewById(R.id.rg);
            view.findViewById(R.id.tv_op).setVisibility(View.GONE);
            title.setText(R.string.device_choose);
            selectedDeviceName = AppSettings.streamUrl;
            selectedDeviceIp = AppSettings.serverAddress;
            selectedMac = "";
            // Radio ids are device indices, so the change listener finds the device by id. The
            // device whose ip matches the current one starts checked; the row height is 2.5 title
            // lines.
            int checked = 0;
            int height = (int) (title.getLineHeight() * 2.5);
            for (int i = 0; i < AppSettings.foundDevices.length(); i++) {
                JSONObject device = AppSettings.foundDevices.getJSONObject(i);
                RadioButton radio = new RadioButton(activity);
                radio.setText(device.optString("name"));
                radio.setTextSize(16);
                radio.setId(i);
                radio.setHeight(height);
                if (device.optString("ip").equals(AppSettings.serverAddress)) {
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
            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            close.setOnClickListener(v -> {
                idle = true;
                dialog.dismiss();
            });
            ok.setOnClickListener(v -> {
                dialog.dismiss();
                idle = true;
                // Choosing the current device, or one without an ip, only closes the dialog.
                if (!selectedDeviceIp.equals("") && !selectedDeviceIp.equals(AppSettings.serverAddress)) {
                    choiceLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    new ServerShutdownTask(activity);
                    // The settings switch to the new device before connecting, and
                    // restoreSavedDevice brings the saved ones back if the connection fails.
                    AppSettings.errorMessage = AppSettings.streamUrl = selectedDeviceName;
                    AppSettings.serverAddress = selectedDeviceIp;
                    AppSettings.pinPreferenceKey = selectedMac;
                    String pin = "";
                    if (!selectedMac.equals("")) {
                        // A saved PIN is looked up by MAC in the "PIN" preferences; with no entry,
                        // pin is "".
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

    /** Stops polling, then PinRequestWaiter and PinResultPoller log in to the new device. */
    private void connectToDevice(String mac, String pin) {
        try {
            Toast.makeText(activity, R.string.pls_wait, Toast.LENGTH_SHORT).show();
            cancelPendingTasks();
            stopService();
            mainHandler = new Handler();
            // Login starts after 1 s, once polling and the service have been stopped.
            mainHandler.postDelayed(new PinRequestWaiter(this, pin, mac), 1000);
        } catch (Exception e) {
            restoreSavedDevice(true);
        }
    }

    /** Back to the device this screen was opened on; true reconnects, false resumes playback. */
    final void restoreSavedDevice(boolean reconnect) {
        try {
            loadingLayout.setVisibility(View.GONE);
            idle = true;
            AppSettings.streamUrl = savedStreamUrl;
            AppSettings.serverAddress = savedServerAddress;
            AppSettings.pinPreferenceKey = savedPinKey;
            if (reconnect) {
                // Reconnecting uses the saved key and AppSettings.pinCode and shows the
                // connection-failed toast.
                connectToDevice(AppSettings.pinPreferenceKey, AppSettings.pinCode);
                Toast.makeText(activity, R.string.conn_fail, Toast.LENGTH_SHORT).show();
            } else {
                startServiceGet();
            }
        } catch (Exception ignored) {
        }
    }

    /** The "wrong PIN" line shows from the second attempt on. */
    final void showPinDialog(String key) {
        try {
            loadingLayout.setVisibility(View.GONE);
            String column = "PIN";
            View view = View.inflate(activity, R.layout.pin, null);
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
            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            close.setOnClickListener(v -> {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
                }
                dialog.dismiss();
                // Closing the dialog returns to the saved device; it reconnects when a PIN attempt
                // was made, and otherwise resumes playback.
                restoreSavedDevice(AppSettings.pinAttempts > 0);
            });
            reset.setOnClickListener(v -> pinEdit.setText(null));
            ok.setOnClickListener(v -> {
                String pin = pinEdit.getText().toString().trim();
                // An empty PIN keeps the dialog open and shows the wrong-PIN text as a toast.
                if (pin.equals("")) {
                    Toast.makeText(getApplicationContext(), wrong, Toast.LENGTH_SHORT).show();
                } else {
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
                    }
                    dialog.dismiss();
                    loadingLayout.setVisibility(View.VISIBLE);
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

    /** Called once the new device accepted the PIN. */
    final void openHomeScreen() {
        leaving = true;
        Intent intent = new Intent();
        // isLoggedIn picks WifiActivity, and otherwise the main screen.
        intent.setClass(activity, AppSettings.isLoggedIn ? WifiActivity.class : MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_quit).setVisible(true);
        // Swap shows only when macAddress is "Y", alexaLinked is "N" and more than one device is
        // known.
        if (AppSettings.macAddress.equals("Y") && AppSettings.alexaLinked.equals("N") && AppSettings.foundDevices.length() > 1) {
            menu.findItem(R.id.action_swap).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            leaveScreen();
            return true;
        } else if (id == R.id.action_home) {
            // Home and swap need idle and a finished start sequence; quit does not.
            if (idle && actionReady) {
                goHome();
            }
            return true;
        } else if (id == R.id.action_swap) {
            if (idle && actionReady) {
                idle = false;
                showSwapDialog();
            }
            return true;
        } else if (id == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        leaveScreen();
    }

    @Override
    public void onStop() {
        super.onStop();
        // isAutoPlay becomes true only when the screen goes to the background without a hand-off
        // and without a configuration change such as rotation.
        AppSettings.isAutoPlay = !leaving && !isChangingConfigurations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // All three loops are removed so no runnable touches the destroyed views.
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            if (blinkHandler != null) {
                blinkHandler.removeCallbacksAndMessages(null);
            }
            // Only a screen that was backgrounded, not handed off or rotated, tells AppService to
            // quit when destroyed.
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
