/*
 * Plays one station on the radio and keeps its player screen in step with the device over HTTP.
 * onCreate reads the station JSON from the intent, startPlayback sends the play command,
 * startRdaService hands status polling to a service, and startRefresh repaints the views from
 * AppSettings every second. Each user action (volume, preset save, record, back, home, device
 * swap) runs as a chain of Handler posts that wait for AppSettings.isSessionReady, read
 * AppSettings.serverResponse and end by restarting the refresh. cancelTimers must run before a
 * command so polling and the redraw pause while it is in flight. Flow state such as idle,
 * sourceTag and stationId sits in static fields, so a rebuilt instance sees the values left by the
 * previous one.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
 * Player screen for a station of the station directory ("Global radio"). It asks the radio to
 * play the station, starts RDAService, which copies /playinfo into AppSettings, and shows those
 * fields once a second. The flag idle keeps user requests from overlapping: an action clears it
 * and its reply handler sets it again.
 */
public class RDAActivity extends AppCompatActivity {
    /** Counts PIN result polls; ConnectWaitTask resets it and PinResultTask gives up above 10. */
    static int retryCount;
    /**
     * Static, so a rebuilt instance inherits it until onCreate sets it true. Every control guarded
     * by it does nothing while it is false, so each path that clears it must reach a step that
     * sets it true again.
     */
    private static boolean idle;
    /**
     * True once this screen leaves on purpose. onStop copies its negation (false during a
     * rotation) into AppSettings.isAutoPlay, which onDestroy reads to tell AppService to quit.
     */
    private static boolean navigating;
    /**
     * Counts blink ticks while recording; its parity picks the record image, so odd counts show
     * btn_rec_dis and even counts show btn_rec.
     */
    private static int blinkCount;
    /**
     * The last setvol URL, kept with the placeholder DDD in place of the host. Only the copy that
     * is sent gets the current server put in, and readVolumeState passes the template itself to
     * RemoteCommandSender for grouped speakers.
     */
    private static String volumeCommand;
    /**
     * The title last written into titleText. updateUi compares against it so the marquee is not
     * reset every second; resetState empties it.
     */
    private static String shownTitle;
    /**
     * The intent's "from" extra, or "BPM" for a rebuilt screen. "BPM" skips the play request, and
     * "HotKey" hides the add button and makes back return to the Global radio home.
     */
    private static String sourceTag;
    /**
     * stn_id of the station, empty for a directory station. It selects play_stn in startPlayback
     * and, when it contains "_", the list that back returns to.
     */
    private static String stationId;
    /** The device connected before a swap, put back by onConnectFail. */
    private static String savedServerAddress;
    /**
     * Restored together with savedServerAddress and savedPinKey, and only when savedServerAddress
     * is non-null, which happens once a swap has been tried.
     */
    private static String savedStreamUrl;
    private static String savedPinKey;
    /**
     * Alias of this, needed inside the anonymous Runnable classes, where this names the Runnable
     * and not the activity.
     */
    private Activity hostActivity;
    /**
     * Progress overlay shown while a request runs; updateUi hides it only while idle is true, so
     * it stays up until the pending action finishes.
     */
    private LinearLayout loadingLayout;
    private MarqueeText titleText;
    private TextView statusText;
    private TextView infoText;
    private TextView rdsText;
    private MarqueeText artistText;
    private MarqueeText songText;
    private MarqueeText songwriterText;
    private MarqueeText composerText;
    private TextView timeText;
    private ImageView signalImage;
    private ImageView addButton;
    private ImageView muteIcon;
    private ImageView volumeIcon;
    private SeekBar volumeSeekBar;
    private FloatingActionButton recButton;
    /**
     * Request chains repost through this field, so they run on whichever Handler was assigned
     * last; ConnectWaitTask and IrSaveTask replace it too.
     */
    Handler mainHandler;
    /**
     * Runs the once-a-second redraw. startRefresh clears its callbacks before replacing it, so
     * only one redraw loop runs at a time.
     */
    private Handler refreshHandler;
    /**
     * Runs the record-button blink loop. cancelTimers does not stop it; only leave and onDestroy
     * do.
     */
    private Handler blinkHandler;

    /**
     * Registers with AllApplication and parses the "data" extra as station JSON. It restarts the
     * app when the local address cannot be resolved or the station is missing, and sets navigating
     * first so onStop does not mark the screen for auto-play.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AllApplication.getInstance().addActivity(this);
        hostActivity = this;
        Bundle extras = getIntent().getExtras();
        JSONObject station = null;
        try {
            // Missing extras, a missing "data" key (read as "") and invalid JSON all throw here
            // and leave station null, which sends control to restartApp.
            station = new JSONObject(extras.getString("data", ""));
        } catch (Exception ignored) {
        }
        if (!new NetworkAddressResolver().resolveLocalAddress(this) || station == null) {
            navigating = true;
            AllApplication.getInstance().restartApp(this);
            return;
        }
        // Both flags are static, so they are reset here; otherwise values left by an earlier
        // instance would carry over.
        idle = true;
        navigating = false;
        // MainActivity.sOpen reopens this screen only while no cloud or podcast item is recorded.
        AppSettings.cacheKey = "";
        AppSettings.lastSyncDate = "";
        // A rebuilt screen (after rotation) shows what plays instead of starting the station again.
        sourceTag = savedInstanceState != null ? "BPM" : extras.getString("from", "");
        // stn_id, key, rad_id and rad_name default to "" when absent. Which of stn_id and key is
        // non-empty decides the play command in startPlayback.
        stationId = station.optString("stn_id", "");
        String key = station.optString("key", "");
        String radioId = station.optString("rad_id", "");
        String radioName = station.optString("rad_name", "");
        // The layout must exist before bindViews looks up views, and bindViews must run before
        // startPlayback, which writes into titleText and loadingLayout.
        setContentView(R.layout.rda);
        bindViews();
        startPlayback(key, radioId, radioName);
    }

    /**
     * Looks up the views, wires the volume, add and record controls to their actions, and sets the
     * initial seekbar and mute icons from AppSettings.
     */
    private void bindViews() {
        Toolbar toolbar = findViewById(R.id.tb);
        toolbar.setTitle(R.string.global_radio);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        loadingLayout = findViewById(R.id.ll_load);
        titleText = findViewById(R.id.mt_title);
        statusText = findViewById(R.id.tv_stu);
        infoText = findViewById(R.id.tv_info);
        rdsText = findViewById(R.id.tv_text);
        artistText = findViewById(R.id.mt_artist);
        songText = findViewById(R.id.mt_song);
        songwriterText = findViewById(R.id.mt_songwriter);
        composerText = findViewById(R.id.mt_composer);
        timeText = findViewById(R.id.tv_time_play);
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
        findViewById(R.id.iv_vol_down).setOnClickListener(v -> {
            // The guard keeps the level within 0 to volumeLevel. Example: shuffleMode 5 sends
            // setvol with vol 4 and mute 0, while at 0 the button does nothing.
            if (idle && AppSettings.shuffleMode > 0) {
                idle = false;
                changeVolume(AppSettings.shuffleMode - 1, 0);
            }
        });
        findViewById(R.id.iv_vol_up).setOnClickListener(v -> {
            // Example: shuffleMode 5 with volumeLevel 32 sends vol 6; at 32 the button does
            // nothing.
            if (idle && AppSettings.shuffleMode < AppSettings.volumeLevel) {
                idle = false;
                changeVolume(AppSettings.shuffleMode + 1, 0);
            }
        });
        volumeSeekBar = findViewById(R.id.sb);
        // volumeLevel is the maximum and shuffleMode the current level, both as last read from the
        // device.
        volumeSeekBar.setMax(AppSettings.volumeLevel);
        volumeSeekBar.setProgress(AppSettings.shuffleMode);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only the icons follow the drag; nothing is sent to the radio until the touch
                    // ends.
                    showMute(progress == 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (idle) {
                    // Pauses the refresh so the one-second redraw does not snap the thumb back to
                    // the old level during the drag. While a request runs nothing is paused, and
                    // the release only restarts the refresh.
                    cancelTimers();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Level 0 is sent as mute.
                if (idle) {
                    idle = false;
                    int vol = seekBar.getProgress();
                    // Example: a thumb released at 0 sends vol=0&mute=1; released at 12 it sends
                    // vol=12&mute=0.
                    changeVolume(vol, vol == 0 ? 1 : 0);
                } else {
                    startRefresh();
                }
            }
        });
        // scanProgress holds the mute flag from the last reply; 1 shows the mute icon.
        showMute(AppSettings.scanProgress == 1);
        recButton = findViewById(R.id.fab_rec);
        recButton.hide();
        // The record button exists only when the device reported CommREC 1.
        if (AppSettings.connectionRetries == 1) {
            recButton.show();
            // The blink loop runs for the life of the screen, checking recordStatus every second.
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
     * Records the station as the one playing (genreFilter and yearFilter, which IrSaveTask sends,
     * and pinLabel, which the player bars reopen with "BPM"), asks the radio to play it, then
     * starts RDAService. A station with a device menu id (stn_id) plays with play_stn, a hot key
     * with play_stn of its preset slot 75_(key - 1), a directory station with PlayGlobeIR. "BPM"
     * plays nothing new.
     */
    private void startPlayback(String key, String radioId, String radioName) {
        try {
            AppSettings.genreFilter = radioId;
            AppSettings.yearFilter = radioName;
            JSONObject label = new JSONObject();
            label.put("rad_id", radioId);
            label.put("rad_name", radioName);
            label.put("play_type", "D");
            AppSettings.pinLabel = label.toString();
            AppSettings.artworkUrl = "Y";
            // Clears the previous station's fields before polling starts, so updateUi hides those
            // views instead of showing stale text.
            resetState();
            titleText.setText(radioName);
            titleText.setSelected(true);
            statusText.setText(R.string.connecting);
            loadingLayout.setVisibility(View.VISIBLE);
            // A hot key already is a preset.
            addButton.setVisibility(sourceTag.equals("HotKey") ? View.GONE : View.VISIBLE);
            String url = null;
            if (!sourceTag.equals("BPM")) {
                if (!stationId.equals("")) {
                    url = "http://" + AppSettings.serverAddress + "/play_stn?id=" + stationId;
                } else if (!key.equals("")) {
                    // Hot keys count from 1 and slots from 0, so key "3" plays play_stn?id=75_2. A
                    // non-numeric key throws, and the catch then starts the service without any
                    // play request.
                    url = "http://" + AppSettings.serverAddress + "/play_stn?id=75_" + (Integer.parseInt(key) - 1);
                } else {
                    // The name goes into the query string and is URL-encoded as UTF-8.
                    url = "http://" + AppSettings.serverAddress + "/PlayGlobeIR?sid=" + radioId
                            + "&name=" + URLEncoder.encode(radioName, "UTF-8");
                }
            }
            // MainActivity's player bar reopens this screen when the id's list is not a
            // USB/CD/UPnP one; a directory station has none.
            if (!sourceTag.equals("BPM")) {
                AppSettings.albumArtPath = stationId;
            }
            // playUrl stays null for "BPM"; the chain then only waits for the session and starts
            // the service.
            final String playUrl = url;
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Retries every 500 ms until isSessionReady is true. The request chains in
                    // this class use this same gate before they send anything.
                    if (!AppSettings.isSessionReady) {
                        mainHandler.postDelayed(this, 500);
                    } else if (playUrl == null) {
                        startRdaService();
                    } else {
                        // The reply is not taken from this object. The next step reads
                        // AppSettings.serverResponse once isSessionReady is true again.
                        new HttpRequest(playUrl, 30000);
                        // The chain reposts through a new Handler stored in mainHandler, so a
                        // later cancelTimers also reaches this second step.
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!AppSettings.isSessionReady) {
                                    mainHandler.postDelayed(this, 500);
                                } else if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                    exitApp();
                                } else {
                                    startRdaService();
                                }
                            }
                        }, 1000);
                    }
                }
            }, 100);
        } catch (Exception e) {
            // A failure while building the request still starts polling, so the screen shows
            // whatever the radio is playing.
            startRdaService();
        }
    }

    /** Clears what the previous station left in AppSettings. */
    private void resetState() {
        shownTitle = "";
        AppSettings.userName = "";
        AppSettings.userEmail = "";
        AppSettings.statusText = "";
        AppSettings.userRegion = "";
        AppSettings.volumeText = "";
        AppSettings.redirectUri = "";
        AppSettings.authCodeText = "";
        AppSettings.deviceSerial = "";
        AppSettings.scopeText = "";
        AppSettings.timeText = "";
        AppSettings.productIdText = "";
        // 0 clears the unavailable state that updateUi shows.
        AppSettings.errorCode = 0;
    }

    /**
     * Starts RDAService's /playinfo polling ("get") and the notification with the station name
     * through AppService, then the refresh.
     */
    private void startRdaService() {
        AppSettings.isUpdating = true;
        Intent intent = new Intent();
        intent.setClass(this, RDAService.class);
        intent.putExtra("option", "get");
        // From Android O, startForegroundService is the call for a service started this way; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Started after RDAService, whose own first notification shows only the app name.
        Intent notice = new Intent();
        notice.setClass(this, AppService.class);
        notice.putExtra("act", AppSettings.appPackage + ".RDAActivity");
        notice.putExtra("path", AppSettings.yearFilter);
        startService(notice);
        startRefresh();
    }

    private void stopRdaService() {
        Intent intent = new Intent();
        intent.setClass(this, RDAService.class);
        stopService(intent);
    }

    /** Redraws the screen from AppSettings every second until cancelTimers. */
    private void startRefresh() {
        AppSettings.isUpdating = true;
        // Old callbacks are removed first. Each command ends by calling this, and without the
        // removal repeated calls would stack several redraw loops.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While a request holds the session the redraw is skipped, but the loop stays
                // alive for the next tick.
                if (AppSettings.isSessionReady) {
                    updateUi();
                }
                refreshHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Stops the refresh and any pending request chain. Clearing isUpdating also pauses
     * RDAService's /playinfo polling while a command runs.
     */
    private void cancelTimers() {
        AppSettings.isUpdating = false;
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Copies the fields RDAService stored in AppSettings into the views. An exception, for example
     * from a null AppSettings.timeText in the switch, ends only that tick's redraw; the next tick
     * tries again.
     */
    private void updateUi() {
        try {
            if (idle) {
                loadingLayout.setVisibility(View.GONE);
            }
            // A non-empty AppSettings.userEmail replaces the title. It is written only when it
            // changes, so the marquee does not restart every second; while it is empty the station
            // name from startPlayback stays.
            String title = AppSettings.userEmail;
            if (title != null && !title.equals("") && !title.equals(shownTitle)) {
                shownTitle = title;
                titleText.setText(title);
                titleText.setSelected(true);
            }
            // StnUnavailable 1: the radio cannot reach the station.
            if (AppSettings.errorCode == 1) {
                statusText.setText(R.string.stn_unavailable);
            } else if (AppSettings.statusText != null && !AppSettings.statusText.equals("")) {
                statusText.setText(AppSettings.statusText);
            }
            showText(infoText, AppSettings.userRegion);
            showText(rdsText, AppSettings.volumeText);
            showText(artistText, AppSettings.redirectUri);
            showText(songText, AppSettings.authCodeText);
            showText(songwriterText, AppSettings.deviceSerial);
            showText(composerText, AppSettings.scopeText);
            showText(timeText, AppSettings.productIdText);
            // "1" to "3" pick the signal bars; any other value, including "" after resetState,
            // shows no signal.
            switch (AppSettings.timeText) {
                case "1":
                    signalImage.setImageResource(R.drawable.ic_signal_wifi_1);
                    break;
                case "2":
                    signalImage.setImageResource(R.drawable.ic_signal_wifi_2);
                    break;
                case "3":
                    signalImage.setImageResource(R.drawable.ic_signal_wifi_3);
                    break;
                default:
                    signalImage.setImageResource(R.drawable.ic_signal_wifi_0);
                    break;
            }
            // The max is set before the progress because SeekBar clamps progress to the current
            // max; a level above the old max would otherwise be cut.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            showMute(AppSettings.scanProgress == 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the view for null or empty text. Otherwise it writes only when the text changed, which
     * keeps the marquee position, and always makes the view visible.
     */
    private static void showText(TextView view, String text) {
        if (text == null || text.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            if (!text.contentEquals(view.getText())) {
                view.setText(text);
                view.setSelected(true);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of the two icons is visible after each call.
     */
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
            // Pauses polling and the redraw first, so a refresh tick does not overwrite the
            // seekbar and icon state set next.
            cancelTimers();
            volumeSeekBar.setProgress(vol);
            showMute(mute == 1);
            volumeCommand = "http://DDD/setvol?vol=" + vol + "&mute=" + mute;
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Waits in 100 ms steps for the session and sends. After 500 ms it polls in
                    // 200 ms steps until the reply is ready.
                    if (AppSettings.isSessionReady) {
                        new HttpRequest(volumeCommand.replace("DDD", AppSettings.serverAddress), 3000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    readVolumeState();
                                } else {
                                    mainHandler.postDelayed(this, 200);
                                }
                            }
                        }, 500);
                    } else {
                        mainHandler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            // On a failure readVolumeState still runs, which restores idle and the refresh.
            readVolumeState();
        }
    }

    /** Copies vol and mute of the setvol reply into AppSettings and restarts the refresh. */
    private void readVolumeState() {
        try {
            // Set before parsing so idle comes back even when the reply is not XML.
            idle = true;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    // Remembers the last opened element and matches TEXT events against it.
                    // Example: <vol>12</vol><mute>0</mute> sets shuffleMode to 12 and scanProgress
                    // to 0.
                    tag = xpp.getName();
                } else if (type == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("vol")) {
                        AppSettings.shuffleMode = Integer.parseInt(xpp.getText());
                    } else if (tag.equals("mute")) {
                        AppSettings.scanProgress = Integer.parseInt(xpp.getText());
                    }
                }
            }
            // Reached only when the reply parsed without an exception; a parse failure skips
            // forwarding to the grouped speakers.
            if (AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("vol", volumeCommand);
            }
        } catch (Exception ignored) {
        } finally {
            // finally restarts the refresh whether the reply parsed or not.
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
        // AppSettings.historyItems holds the hot key list.
        JSONArray presets = AppSettings.historyItems;
        // Example: presetCount 4 and two cached hot keys show names in slots 1 and 2, the empty
        // label in slots 3 and 4, and hide slot 5.
        for (int i = 0; i < slots.length; i++) {
            // Slots count from 1, so position 0 is left for adding without a slot.
            final int position = i + 1;
            String name = presets.length() > i ? presets.optJSONObject(i).optString("name", getString(R.string.empty))
                    : getString(R.string.empty);
            slots[i].setText(name);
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
        closeIcon.setOnClickListener(v -> {
            // Closing restores idle because nothing is sent. The slot and add actions leave idle
            // cleared for the save request.
            idle = true;
            dialog.dismiss();
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Not cancelable, so back cannot dismiss it while idle is false. Only the close icon or a
        // choice ends it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows the overlay, pauses polling and runs IrSaveTask on a new mainHandler after 100 ms.
     * Position 0 adds without a slot; 1 to 5 come from the slot list in onAddClick.
     */
    private void savePreset(int position) {
        loadingLayout.setVisibility(View.VISIBLE);
        cancelTimers();
        mainHandler = new Handler();
        mainHandler.postDelayed(new IrSaveTask(this, position), 100);
    }

    /**
     * Shows the result of SaveGlobeIR (rt OK or EXIST, or a reson). After OK into a slot the
     * cached hot key entry of that slot takes the station's name.
     */
    void handleHotkeyResponse(int position) {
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
            // Example: OK for position 2 with three cached hot keys renames entry 1 to the station
            // name. Position 0, or a position beyond the cache, changes nothing.
            if (result.equals("OK") && position > 0 && position <= AppSettings.historyItems.length()) {
                JSONObject preset = AppSettings.historyItems.getJSONObject(position - 1);
                preset.put("name", AppSettings.yearFilter);
                preset.put("status", "file");
            }
        } catch (Exception ignored) {
        }
        // Runs after parsing whatever happened, so idle and the overlay always recover.
        idle = true;
        loadingLayout.setVisibility(View.GONE);
        switch (result) {
            case "OK":
                Toast.makeText(this, R.string.preset_add, Toast.LENGTH_SHORT).show();
                break;
            case "EXIST":
                Toast.makeText(this, R.string.preset_exist, Toast.LENGTH_SHORT).show();
                break;
            // An empty result from an unparsable reply, or any reason text, counts as a failure.
            default:
                Toast.makeText(this, R.string.add_fail, Toast.LENGTH_SHORT).show();
                break;
        }
        startRefresh();
    }

    /**
     * recordStatus 2 shows the failure image and any other value the normal one. It also
     * re-enables the button that startRecording disables.
     */
    private void updateRecButton() {
        recButton.setImageResource(AppSettings.recordStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
        recButton.setEnabled(true);
    }

    /**
     * While recording (rec_sts 1, kept in recordStatus) the record button blinks; recordOp is the
     * next request.
     */
    private void startBlinking() {
        blinkCount = 0;
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
        blinkHandler = new Handler();
        blinkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // recordOp follows recordStatus: 0 while it is 1, otherwise 1, and startRecording
                // sends this value.
                if (AppSettings.recordStatus == 1) {
                    AppSettings.recordOp = 0;
                    blinkCount++;
                    // The image alternates each tick: blinkCount 1 shows btn_rec_dis and 2 shows
                    // btn_rec.
                    recButton.setImageResource(blinkCount % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
                } else {
                    AppSettings.recordOp = 1;
                    updateRecButton();
                }
                blinkHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Sends RecordRequest with recordOp and disables the button. It then waits in 1 s steps for
     * the session before restoring idle, the button image and the refresh.
     */
    private void startRecording() {
        cancelTimers();
        new RecordRequest(AppSettings.recordOp);
        loadingLayout.setVisibility(View.VISIBLE);
        recButton.setEnabled(false);
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    idle = true;
                    loadingLayout.setVisibility(View.GONE);
                    updateRecButton();
                    startRefresh();
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * The common exit step. It sets navigating so onStop does not flag auto-play, then stops the
     * redraw, any pending chain, RDAService and the blink loop.
     */
    private void leave() {
        navigating = true;
        cancelTimers();
        stopRdaService();
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Back: a station of a device list returns to that list (its stn_id up to the last "_"); any
     * other station returns to the Global radio home.
     */
    private void returnToList() {
        leave();
        Bundle bundle = new Bundle();
        if (stationId.contains("_") && !sourceTag.equals("BPM") && !sourceTag.equals("HotKey")) {
            // Example: stationId "5_2_9" returns to list "5_2", with the "from" tag as the path.
            bundle.putString("list", stationId.substring(0, stationId.lastIndexOf('_')));
            bundle.putString("path", sourceTag);
        } else {
            bundle.putString("child", "rda");
            bundle.putString("path", getString(R.string.global_radio));
        }
        Intent intent = new Intent();
        intent.setClass(this, ListActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        // overridePendingTransition follows startActivity and finish so the slide applies to this
        // switch.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /** Home: gochild?id=1 once the session is ready, then the main screen. */
    private void goHome() {
        loadingLayout.setVisibility(View.VISIBLE);
        // leave runs first, so this screen's loops and RDAService are stopped before the gochild
        // chain starts on a new mainHandler.
        leave();
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    new HttpRequest("http://" + AppSettings.serverAddress + "/gochild?id=1", 30000);
                    mainHandler = new Handler();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                    // Reply INVALID_CMD restarts the app instead of opening
                                    // MainActivity.
                                    AllApplication.getInstance().restartApp(hostActivity);
                                } else {
                                    startActivity(new Intent(hostActivity, MainActivity.class));
                                    finish();
                                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                                }
                            } else {
                                mainHandler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                } else {
                    mainHandler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    /** The radio refused the play request (INVALID_CMD): its session is gone, so start over. */
    private void exitApp() {
        leave();
        AllApplication.getInstance().restartApp(hostActivity);
    }

    /**
     * Lists the known devices (AppSettings.foundDevices) to control another one. Confirming a
     * different device ends the session with the current one, then connects with the PIN saved
     * for the new one's MAC.
     */
    private void showSwapDialog() {
        View view = View.inflate(this, R.layout.choice, null);
        TextView title = view.findViewById(R.id.tv_title);
        TextView ok = view.findViewById(R.id.tv_ok);
        ImageView closeIcon = view.findViewById(R.id.iv_close);
        RadioGroup group = view.findViewById(R.id.rg);
        view.findViewById(R.id.tv_op).setVisibility(View.GONE);
        title.setText(R.string.device_choose);
        int checked = 0;
        for (int i = 0; i < AppSettings.foundDevices.length(); i++) {
            JSONObject device = AppSettings.foundDevices.optJSONObject(i);
            RadioButton button = new RadioButton(this);
            // Each radio id equals its index in foundDevices, so the checked id reads the device
            // straight back.
            button.setId(i);
            button.setText(device.optString("name"));
            group.addView(button);
            if (device.optString("ip").equals(AppSettings.serverAddress)) {
                // Preselects the current device; with no match the first entry stays checked.
                checked = i;
            }
        }
        group.check(checked);
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeIcon.setOnClickListener(v -> {
            idle = true;
            dialog.dismiss();
        });
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            JSONObject device = AppSettings.foundDevices.optJSONObject(group.getCheckedRadioButtonId());
            // Nothing happens when no button is checked (id -1 gives null), the entry has no ip,
            // or it is the current device; idle is restored in each case.
            if (device == null || device.optString("ip").equals("")
                    || device.optString("ip").equals(AppSettings.serverAddress)) {
                idle = true;
                return;
            }
            loadingLayout.setVisibility(View.VISIBLE);
            cancelTimers();
            stopRdaService();
            new ServerShutdownTask(hostActivity);
            savedServerAddress = AppSettings.serverAddress;
            savedStreamUrl = AppSettings.streamUrl;
            savedPinKey = AppSettings.pinPreferenceKey;
            String mac = device.optString("mac_address", "");
            AppSettings.serverAddress = device.optString("ip");
            AppSettings.errorMessage = AppSettings.streamUrl = device.optString("name");
            AppSettings.pinPreferenceKey = mac;
            // The PIN comes from the "PIN" preferences keyed by MAC, and is "" when none was
            // saved.
            connectToDevice(mac, getSharedPreferences("PIN", Context.MODE_PRIVATE).getString(mac, ""));
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Runs ConnectWaitTask after 1 s on a new mainHandler, so a later cancelTimers can still drop
     * it.
     */
    private void connectToDevice(String mac, String pin) {
        mainHandler = new Handler();
        mainHandler.postDelayed(new ConnectWaitTask(this, pin, mac), 1000);
    }

    /** The PIN was accepted: the new device's main screen (or Wi-Fi setup while in setup mode). */
    void returnToMain() {
        // Set so onStop leaves isAutoPlay false and onDestroy does not tell AppService to quit.
        navigating = true;
        Intent intent = new Intent();
        intent.setClass(this, AppSettings.isLoggedIn ? WifiActivity.class : MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Asks for the PIN of the device with this MAC. Closing the dialog goes back to the previous
     * device, reconnecting only if a PIN was tried.
     */
    void showPinDialog(String mac) {
        try {
            loadingLayout.setVisibility(View.GONE);
            View view = View.inflate(this, R.layout.pin, null);
            TextView title = view.findViewById(R.id.tv_title);
            TextView message = view.findViewById(R.id.tv_msg);
            EditText pinEdit = view.findViewById(R.id.edit_pin);
            TextView reset = view.findViewById(R.id.tv_reset);
            TextView ok = view.findViewById(R.id.tv_ok);
            ImageView closeIcon = view.findViewById(R.id.iv_close);
            // Both strings hold a * placeholder that is replaced with PIN.
            title.setText(getString(R.string.pls_enter_column).replace("*", "PIN"));
            final String wrong = getString(R.string.wrong_x).replace("*", "PIN");
            message.setText(wrong);
            // PIN_Result 2 means the PIN just sent was wrong.
            message.setVisibility(AppSettings.pinAttempts == 2 ? View.VISIBLE : View.GONE);
            final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            closeIcon.setOnClickListener(v -> {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
                }
                dialog.dismiss();
                onConnectFail(AppSettings.pinAttempts > 0);
            });
            reset.setOnClickListener(v -> pinEdit.setText(null));
            ok.setOnClickListener(v -> {
                String pin = pinEdit.getText().toString().trim();
                // An empty entry keeps the dialog open and shows the wrong-PIN text as a toast.
                if (pin.equals("")) {
                    Toast.makeText(hostActivity, wrong, Toast.LENGTH_SHORT).show();
                } else {
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
                    }
                    dialog.dismiss();
                    loadingLayout.setVisibility(View.VISIBLE);
                    // Retries the same MAC with the typed PIN through the same wait task as the
                    // swap.
                    connectToDevice(mac, pin);
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            // If the dialog cannot be built, it falls back to the previous device and reconnects.
            onConnectFail(true);
        }
    }

    /**
     * The swap failed: puts the previous device back and, with reconnect, connects to it again
     * with its PIN.
     */
    void onConnectFail(boolean reconnect) {
        loadingLayout.setVisibility(View.GONE);
        idle = true;
        // null when no swap has been tried in this process; the current settings then stay as they
        // are.
        if (savedServerAddress != null) {
            AppSettings.serverAddress = savedServerAddress;
            AppSettings.errorMessage = AppSettings.streamUrl = savedStreamUrl;
            AppSettings.pinPreferenceKey = savedPinKey;
        }
        if (reconnect) {
            Toast.makeText(hostActivity, R.string.conn_fail, Toast.LENGTH_SHORT).show();
            loadingLayout.setVisibility(View.VISIBLE);
            // Reconnects with pinCode as the PIN for the restored device.
            connectToDevice(AppSettings.pinPreferenceKey, AppSettings.pinCode);
        } else {
            // Without reconnect only polling and the redraw restart, on the restored device.
            startRdaService();
        }
    }

    /**
     * Asks before quitting; confirming pauses polling and hands shutdown to AppExitHelper. It does
     * not check or clear idle, so it works while a request is pending.
     */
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
        menu.findItem(R.id.action_swap).setVisible(AppSettings.macAddress.equals("Y") && AppSettings.alexaLinked.equals("N") && AppSettings.foundDevices.length() > 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up, Home and Swap are ignored while a request runs, but they are still consumed by
        // returning true; Quit always opens its dialog.
        if (itemId == android.R.id.home) {
            if (idle) {
                idle = false;
                returnToList();
            }
            return true;
        } else if (itemId == R.id.action_home) {
            if (idle) {
                idle = false;
                goHome();
            }
            return true;
        } else if (itemId == R.id.action_swap) {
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so the system never finishes the activity directly;
        // returnToList does the navigation once idle allows it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (idle) {
                idle = false;
                returnToList();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppSettings.isAutoPlay = !navigating && !isChangingConfigurations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Only the callbacks: isUpdating may already belong to the next screen.
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            if (blinkHandler != null) {
                blinkHandler.removeCallbacksAndMessages(null);
            }
            // True only when the last onStop saw neither navigating nor a configuration change;
            // AppService then gets "quit".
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
