/*
 * Drives a networked device's AUX screen through HTTP commands to AppSettings.serverAddress. It
 * enters node 47, then either lists its sub-options as radio buttons or shows a volume panel that
 * polls /playinfo once a second. Each network step fires an HttpRequest and then posts delayed
 * Runnables that wait for AppSettings.isSessionReady before reading AppSettings.serverResponse as
 * the reply. The static ready flag gates user actions: a volume or home action clears it and the
 * reply path sets it again. goHome sends /gochild?id=1, and handleUpdateResult then opens
 * MainActivity or restarts the app, while recordHandler separately refreshes the record button
 * each second.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class AuxInActivity extends AppCompatActivity {
    /**
     * Query string of the form "vol=N&mute=M", built by the buttons, icon touches or seek bar.
     * sendVolume reads it only when its delayed step fires, so the latest value at that moment is
     * what gets sent.
     */
    private static String volumeCommand;
    /**
     * Option chosen in the list, taken from a tap or from the server's select=1 item;
     * reloadSelected navigates to it.
     */
    private static String selectedId;
    private static String selectedName;
    /**
     * Cleared when a volume or home action starts and set again once the reply is handled, so a
     * second tap before then does nothing.
     */
    private static boolean ready;
    /**
     * Set when the user leaves on purpose (quit or home). onStop copies its negation into
     * AppSettings.isAutoPlay, which onDestroy checks.
     */
    private static boolean exiting;
    private LinearLayout auxLayout;
    private LinearLayout menuLayout;
    private LinearLayout loadingLayout;
    private TextView titleText;
    private ImageView auxIcon;
    private ImageView settingButton;
    private RadioGroup optionGroup;
    /**
     * The button that showOptions marked from select=1, not the last one tapped.
     */
    private RadioButton selectedButton;
    private TextView okText;
    private ImageView muteIcon;
    private ImageView volumeIcon;
    private SeekBar volumeBar;
    private FloatingActionButton recordButton;
    /**
     * Tick counter for the record blink; only its parity is used.
     */
    private int recordTicks;
    /**
     * Owns the once-per-second record loop, kept apart from taskHandler so cancelTasks leaves it
     * running.
     */
    private Handler recordHandler;
    /**
     * Holds the current network chain. Several methods replace it with a new Handler, so
     * cancelTasks reaches only the most recent one.
     */
    private Handler taskHandler;
    private Handler playHandler;
    /**
     * Self-reference set in onCreate and used as the Context for dialogs, intents and helpers.
     */
    private Activity activity;

    /**
     * Close-icon handler for the quit dialog; it only dismisses and changes no state.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void confirmExit(Dialog dialog, View view) {
        dialog.dismiss();
        // Visibility 0 is VISIBLE and 8 is GONE throughout this class.
        loadingLayout.setVisibility(0);
        // Set before AppExitHelper runs, so onStop stores isAutoPlay as false and onDestroy sends
        // no "quit" to AppService.
        exiting = true;
        new AppExitHelper(activity);
    }

    /**
     * Unchecks the server-selected button unless it is the one tapped, then checks the tapped
     * button in the group; nothing is sent until OK.
     */
    private void selectOption(String id, String name, RadioButton button, View view) {
        selectedId = id;
        selectedName = name;
        RadioButton previous = selectedButton;
        if (previous != null) {
            previous.setChecked(previous == button);
        }
        optionGroup.check(button.getId());
    }

    /**
     * Bound to the OK text in showOptions; sends /gochild for the chosen option, which then goes
     * to the volume panel because its id is not 47.
     */
    private void reloadSelected(View view) {
        navigateTo(selectedId, selectedName);
    }

    private void openSettings(View view) {
        navigateTo("47", "AUX");
    }

    /**
     * Works from AppSettings.shuffleMode, the level last parsed from the server, and does not
     * store the new level locally. Example: level 3 gives "vol=2&mute=0", the bar shows 2 and the
     * speaker icon. At level 0 the decrement gives -1, so no request is sent and ready is restored
     * at once.
     */
    private void volumeDown(View view) {
        if (ready) {
            ready = false;
            int level = AppSettings.shuffleMode;
            if (--level >= 0) {
                volumeCommand = "vol=" + level + "&mute=0";
                sendVolume();
            } else {
                ready = true;
            }
            // A result of 0 or below shows the mute icon even though the request (if any) sent
            // mute=0. Example: level 1 sends vol=0 and the bar shows 0 with the mute icon.
            int muteState = 0;
            if (level == 0 || level < 0) {
                level = 0;
                muteState = 1;
            }
            volumeBar.setProgress(level);
            if (muteState == 1) {
                muteIcon.setVisibility(0);
                volumeIcon.setVisibility(8);
            } else {
                muteIcon.setVisibility(8);
                volumeIcon.setVisibility(0);
            }
        }
    }

    /**
     * Example: with AppSettings.volumeLevel 20 and level 20, the step gives 21, which is clamped
     * to 20. Ready comes back at once and no request is sent.
     */
    private void volumeUp(View view) {
        if (ready) {
            ready = false;
            int level = AppSettings.shuffleMode + 1;
            int max = AppSettings.volumeLevel;
            if (level > max) {
                ready = true;
                level = max;
            } else {
                volumeCommand = "vol=" + level + "&mute=0";
                sendVolume();
            }
            volumeBar.setProgress(level);
            muteIcon.setVisibility(8);
            volumeIcon.setVisibility(0);
        }
    }

    /**
     * Touching the mute icon unmutes. Press (action 0) cancels polling so a playinfo reply can't
     * flip the icons mid-touch. Release (action 1) resends the current level with mute=0.
     * Returning true on press is what lets the release arrive.
     */
    private boolean onMuteTouch(View view, MotionEvent event) {
        if (event.getAction() == 0) {
            if (ready) {
                cancelTasks();
            }
            return true;
        }
        if (event.getAction() == 1) {
            muteIcon.setVisibility(8);
            volumeIcon.setVisibility(0);
            if (ready) {
                ready = false;
                volumeCommand = "vol=" + AppSettings.shuffleMode + "&mute=0";
                sendVolume();
            }
        }
        return true;
    }

    /**
     * Mirror of onMuteTouch for the speaker icon: release shows the mute icon and sends the
     * current level with mute=1.
     */
    private boolean onVolumeTouch(View view, MotionEvent event) {
        if (event.getAction() == 0) {
            if (ready) {
                cancelTasks();
            }
            return true;
        }
        if (event.getAction() == 1) {
            muteIcon.setVisibility(0);
            volumeIcon.setVisibility(8);
            if (ready) {
                ready = false;
                volumeCommand = "vol=" + AppSettings.shuffleMode + "&mute=1";
                sendVolume();
            }
        }
        return true;
    }

    /**
     * Switches to the volume panel and starts a loop that keeps going until cancelTasks. Each
     * second, if the session is ready, it requests /playinfo and parses the volume one second
     * later on playHandler.
     */
    private void pollPlayInfo() {
        try {
            cancelTasks();
            loadingLayout.setVisibility(8);
            auxLayout.setVisibility(0);
            menuLayout.setVisibility(8);
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                // Guards the parse, since the session can become busy again in the second between
                // request and read.
                private void readIfReady() {
                    if (AppSettings.isSessionReady) {
                        readVolumeStatus();
                    }
                }

                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/playinfo";
                        new HttpRequest(url, 0);
                        // A fresh playHandler each tick, so cancelTasks clears only the latest
                        // pending parse.
                        playHandler = new Handler();
                        playHandler.postDelayed(() -> readIfReady(), 1000L);
                    }
                    // Reposts whether or not the session was ready, so the poll never ends on its
                    // own.
                    taskHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    private void cancelTasks() {
        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
        }
        if (playHandler != null) {
            playHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Requests the first 15 children of node 47. After an initial 1 s it checks every 500 ms until
     * the session is ready and the reply is non-empty.
     */
    private void pollChildList() {
        try {
            cancelTasks();
            String url = "http://" + AppSettings.serverAddress + "/list?id=47&start=1&count=15";
            new HttpRequest(url, 30000);
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                        if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                            // Forced true so goHome's ready gate lets it through.
                            ready = true;
                            goHome();
                        } else {
                            showOptions(AppSettings.serverResponse);
                        }
                    } else {
                        taskHandler.postDelayed(this, 500L);
                    }
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Two stages. After 100 ms it waits (500 ms retries) for the session and sends /gochild for
     * the id. One second later it waits again (1 s retries) and branches on the reply. Only id 47
     * with <AUXSub>1</AUXSub> leads to the option list; any other id or reply opens the volume
     * panel unless it holds INVALID_CMD.
     */
    private void navigateTo(String id, String title) {
        try {
            loadingLayout.setVisibility(0);
            auxLayout.setVisibility(8);
            menuLayout.setVisibility(8);
            titleText.setText(title);
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/gochild?id=" + id;
                        new HttpRequest(url, 30000);
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                        ready = true;
                                        goHome();
                                    } else if (AppSettings.serverResponse.contains("<AUXSub>1</AUXSub>") && id.equals("47")) {
                                        pollChildList();
                                    } else {
                                        pollPlayInfo();
                                    }
                                } else {
                                    taskHandler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        taskHandler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        } catch (Exception ignored) {
        }
    }

    // Reads the volume and mute state from the last server response.
    private void readVolumeStatus() {
        // Pull-parser events: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG and 4 TEXT. Text is
        // matched to the most recent start tag: vol goes to shuffleMode and mute to scanProgress.
        int eventType;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));
            eventType = parser.getEventType();
            String tagName = null;
            while (eventType != 1) {
                if (eventType == 2) {
                    tagName = parser.getName();
                } else if (eventType == 4 && tagName != null) {
                    int tagIndex = -1;
                    // Switch on the tag's hash, with equals confirming the match, so a hash
                    // collision can't map another tag.
                    switch (tagName.hashCode()) {
                        case 116947:
                            if (tagName.equals("vol")) {
                                tagIndex = 0;
                                break;
                            }
                            break;
                        case 3363353:
                            if (tagName.equals("mute")) {
                                tagIndex = 1;
                                break;
                            }
                            break;
                    }
                    if (tagIndex == 0) {
                        String text = parser.getText();
                        if (text != null) {
                            AppSettings.shuffleMode = Integer.parseInt(text);
                        }
                    } else if (tagIndex == 1) {
                        String text = parser.getText();
                        if (text != null) {
                            AppSettings.scanProgress = Integer.parseInt(text);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ignored) {
        } finally {
            // In finally, so a malformed reply still re-enables input and redraws the panel from
            // whatever values were parsed before the failure.
            ready = true;
            refreshVolumeUi();
        }
    }

    /**
     * Cancels polling, then after 500 ms waits (500 ms retries) for the session and sends /setvol
     * with volumeCommand. After another 500 ms it waits again and handles the reply.
     */
    private void sendVolume() {
        try {
            cancelTasks();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/setvol?" + volumeCommand;
                        new HttpRequest(url, 3000);
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    // Set before the branch so goHome, which needs ready true, can
                                    // proceed after an INVALID_CMD reply.
                                    ready = true;
                                    if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                        goHome();
                                    } else {
                                        readVolumeStatus();
                                        // Restarts the playinfo loop that cancelTasks stopped at
                                        // the top.
                                        pollPlayInfo();
                                    }
                                } else {
                                    taskHandler.postDelayed(this, 500L);
                                }
                            }
                        }, 500L);
                    } else {
                        taskHandler.postDelayed(this, 500L);
                    }
                }
            }, 500L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one JSON object per <item> from its id, name (trimmed) and select texts, then one
     * radio button per object. Example: <item><id>48</id><name> Line
     * </name><select>1</select></item> gives {"id":"48","name":"Line","select":"1"} and a
     * pre-checked button.
     */
    private void showOptions(String response) {
        int eventType;
        try {
            loadingLayout.setVisibility(0);
            optionGroup.removeAllViews();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            eventType = parser.getEventType();
            String tagName = null;
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            while (eventType != 1) {
                if (eventType == 2) {
                    tagName = parser.getName();
                } else if (eventType == 4 && tagName != null) {
                    switch (tagName) {
                        case "id":
                            String id = parser.getText();
                            if (id != null) {
                                object.put("id", id);
                                break;
                            }
                            break;
                        case "name":
                            String name = parser.getText();
                            if (name != null) {
                                object.put("name", name.trim());
                                break;
                            }
                            break;
                        case "select":
                            String select = parser.getText();
                            if (select != null) {
                                object.put("select", select);
                                break;
                            }
                            break;
                    }
                } else if (eventType == 3 && parser.getName().equals("item")) {
                    if (!object.isNull("id")) {
                        array.put(object);
                    }
                    object = new JSONObject();
                }
                eventType = parser.next();
            }
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject item = array.getJSONObject(i);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    // getString throws when a key is missing, so an item lacking name or select is
                    // skipped by the inner catch without stopping the rest.
                    String select = item.getString("select");
                    RadioButton button = new RadioButton(this);
                    // Width is taken from AppSettings.progressSeconds, the same value that bounds
                    // the record button's X drag.
                    button.setWidth(AppSettings.progressSeconds);
                    button.setBackgroundResource(R.color.transparent);
                    button.setButtonDrawable(R.drawable.check_option);
                    button.setPadding(50, 20, 20, 20);
                    button.setText(name);
                    button.setTextColor(getResources().getColor(R.color.white));
                    button.setTextSize(40.0f);
                    button.setOnClickListener(view -> selectOption(id, name, button, view));
                    if (select.equals("1")) {
                        selectedId = id;
                        selectedName = name;
                        selectedButton = button;
                        button.setChecked(true);
                    }
                    optionGroup.addView(button);
                } catch (Exception ignored) {
                }
            }
            okText.setOnClickListener(this::reloadSelected);
        } catch (Exception ignored) {
        } finally {
            // In finally, so the menu panel is shown with the settings icon even when parsing
            // fails, possibly with no buttons.
            loadingLayout.setVisibility(8);
            auxLayout.setVisibility(8);
            auxIcon.setVisibility(8);
            settingButton.setVisibility(0);
            menuLayout.setVisibility(0);
        }
    }

    /**
     * Compares the text before the first "_" in statusMessage and albumArtPath. Example: "122_x"
     * gives "122", which disables recording with the forbid image. Otherwise the button shows the
     * fail image when recordStatus is 2 and the normal image for any other value.
     */
    private void updateRecordButton() {
        String message = AppSettings.statusMessage;
        String statusPrefix = message == null ? "" : message.split("_")[0];
        String artPrefix = AppSettings.albumArtPath.equals("") ? "" : AppSettings.albumArtPath.split("_")[0];
        if (statusPrefix.equals("7") || statusPrefix.equals("122") || artPrefix.equals("7") || artPrefix.equals("122")) {
            recordButton.setImageResource(R.drawable.btn_rec_forbid);
            recordButton.setEnabled(false);
        } else {
            if (AppSettings.recordStatus == 2) {
                recordButton.setImageResource(R.drawable.btn_rec_fail);
            } else {
                recordButton.setImageResource(R.drawable.btn_rec);
            }
            recordButton.setEnabled(true);
        }
    }

    /**
     * Draws the panel from the parsed values: shuffleMode sets the bar, and a scanProgress of 1
     * shows the mute icon.
     */
    private void refreshVolumeUi() {
        loadingLayout.setVisibility(8);
        ready = true;
        volumeBar.setProgress(AppSettings.shuffleMode);
        if (AppSettings.scanProgress == 1) {
            muteIcon.setVisibility(0);
            volumeIcon.setVisibility(8);
        } else {
            muteIcon.setVisibility(8);
            volumeIcon.setVisibility(0);
        }
    }

    /**
     * Resets the blink counter and clears any earlier record loop before starting a new one, so
     * two loops never blink together.
     */
    public void startRecordTimer() {
        try {
            recordTicks = 0;
            if (recordHandler != null) {
                recordHandler.removeCallbacksAndMessages(null);
            }
            recordHandler = new Handler();
            recordHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // recordStatus 1 blinks the button once per second (odd ticks show btn_rec_dis)
                    // and sets recordOp 0. Any other value sets recordOp 1. startRecording sends
                    // recordOp as its mode, so the next press follows the state shown.
                    int state = AppSettings.recordStatus;
                    if (state != 0) {
                        if (state == 1) {
                            AppSettings.recordOp = 0;
                            recordTicks++;
                            if (recordTicks % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                        } else if (state == 2) {
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                        }
                    } else {
                        AppSettings.recordOp = 1;
                        updateRecordButton();
                    }
                    // Reposts every second until stopRecordTimer clears recordHandler.
                    recordHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * The ready gate means repeated back presses start only one home chain. After 100 ms it waits
     * (500 ms retries) for the session, sends /gochild?id=1, then after 1 s waits (1 s retries)
     * and hands off to handleUpdateResult.
     */
    public void goHome() {
        if (ready) {
            ready = false;
            loadingLayout.setVisibility(0);
            cancelTasks();
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                        new HttpRequest(url, 30000);
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    handleUpdateResult();
                                } else {
                                    taskHandler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        taskHandler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        }
    }

    /**
     * Copies the text under SWUpdate into AppSettings.currentYear. Whatever happens, it then stops
     * both loops and marks the exit. A parse failure, an INVALID_CMD reply or a reply of "Error"
     * restarts the app; any other reply opens MainActivity with a slide transition and finishes
     * this screen.
     */
    public void handleUpdateResult() {
        String response = AppSettings.serverResponse;
        int eventType;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            eventType = parser.getEventType();
            String tagName = null;
            while (eventType != 1) {
                if (eventType == 2) {
                    tagName = parser.getName();
                } else if (eventType == 4 && tagName != null && tagName.equals("SWUpdate")) {
                    AppSettings.currentYear = parser.getText();
                }
                eventType = parser.next();
            }
        } catch (Exception ignored) {
            exiting = true;
            cancelTasks();
            stopRecordTimer();
            AllApplication.getInstance().restartApp(activity);
            return;
        }
        exiting = true;
        cancelTasks();
        stopRecordTimer();
        if (response.contains("INVALID_CMD") || response.equals("Error")) {
            AllApplication.getInstance().restartApp(activity);
        } else {
            ready = true;
            Intent intent = new Intent();
            intent.setClass(activity, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * The dialog is not cancelable, so only the close icon or the yes text dismisses it. Yes goes
     * through confirmExit.
     */
    public void showQuitDialog() {
        View view = View.inflate(activity, R.layout.alert, null);
        TextView titleView = view.findViewById(R.id.tv_alert_title);
        TextView messageView = view.findViewById(R.id.tv_alert_msg);
        TextView okView = view.findViewById(R.id.tv_ok);
        ImageView closeView = view.findViewById(R.id.iv_close);
        titleView.setText(R.string.quit);
        messageView.setText(R.string.msg_exit);
        Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeView.setOnClickListener(clickView -> dismissDialog(dialog, clickView));
        okView.setText(R.string.yes);
        okView.setOnClickListener(clickView -> confirmExit(dialog, clickView));
        // Feature 1 is Window.FEATURE_NO_TITLE.
        dialog.requestWindowFeature(1);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Captures recordOp when the press happens, since the record loop can change it before the
     * reply. The button stays disabled and the loader shown until the session is ready (1 s
     * checks).
     */
    public void startRecording() {
        final int recordMode = AppSettings.recordOp;
        new RecordRequest(recordMode);
        loadingLayout.setVisibility(0);
        recordButton.setEnabled(false);
        taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(8);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    // Only an OK reply to mode 1 restarts the record loop. Any other reply redraws
                    // the button once from the current status.
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && recordMode == 1) {
                        startRecordTimer();
                    } else {
                        updateRecordButton();
                    }
                } else {
                    taskHandler.postDelayed(this, 1000L);
                }
            }
        }, 1000L);
    }

    public void stopRecordTimer() {
        if (recordHandler != null) {
            recordHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Builds a new ScreenSizeReader with the activity after each configuration change.
        new ScreenSizeReader(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aux_in);
        AllApplication.getInstance().addActivity(this);
        // When resolveLocalAddress returns false, only the loader view is bound before going home.
        // The other view fields stay null on this path, and goHome and handleUpdateResult use only
        // the loader.
        if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
            activity = this;
            loadingLayout = findViewById(R.id.ll_load);
            // ready must be true here or goHome's gate would skip the whole chain.
            ready = true;
            goHome();
        } else {
            activity = this;
            ready = true;
            exiting = false;
            new ScreenSizeReader(this);
            auxLayout = findViewById(R.id.ll_aux);
            menuLayout = findViewById(R.id.ll_aux_menu);
            loadingLayout = findViewById(R.id.ll_load);
            loadingLayout.setVisibility(0);
            titleText = findViewById(R.id.tv_aux);
            auxIcon = findViewById(R.id.iv_aux);
            settingButton = findViewById(R.id.iv_setting);
            settingButton.setOnClickListener(this::openSettings);
            optionGroup = findViewById(R.id.rg);
            okText = findViewById(R.id.tv_ok);
            TextView titleText2 = findViewById(R.id.tv_aux);
            muteIcon = findViewById(R.id.iv_mute);
            volumeIcon = findViewById(R.id.iv_volume);
            ImageView volumeDown = findViewById(R.id.iv_vol_down);
            ImageView volumeUp = findViewById(R.id.iv_vol_up);
            volumeDown.setOnClickListener(this::volumeDown);
            volumeUp.setOnClickListener(this::volumeUp);
            // The icon shown at start follows the stored mute state: scanProgress 1 leaves only
            // the mute icon visible.
            if (AppSettings.scanProgress == 1) {
                volumeIcon.setVisibility(8);
            } else {
                muteIcon.setVisibility(8);
            }
            muteIcon.setOnTouchListener((view, event) -> onMuteTouch(view, event));
            volumeIcon.setOnTouchListener((view, event) -> onVolumeTouch(view, event));
            volumeBar = findViewById(R.id.sb);
            // The bar spans 0 to AppSettings.volumeLevel, the same upper bound volumeUp clamps to.
            volumeBar.setMax(AppSettings.volumeLevel);
            volumeBar.setProgress(AppSettings.shuffleMode);
            // Dragging only builds volumeCommand; the request goes out when the touch ends.
            // Example: releasing at 0 sends "vol=0&mute=1", and releasing at 5 sends
            // "vol=5&mute=0".
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    int progress = seekBar.getProgress();
                    int muteState = 0;
                    if (progress == 0) {
                        muteIcon.setVisibility(0);
                        volumeIcon.setVisibility(8);
                        muteState = 1;
                    } else {
                        muteIcon.setVisibility(8);
                        volumeIcon.setVisibility(0);
                    }
                    volumeCommand = "vol=" + value + "&mute=" + muteState;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops polling during the drag so a playinfo reply can't move the bar under
                    // the finger.
                    if (ready) {
                        cancelTasks();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The ready gate drops this release if an earlier volume request is still
                    // pending.
                    if (ready) {
                        ready = false;
                        sendVolume();
                    }
                }
            });
            recordButton = findViewById(R.id.fab_rec);
            recordButton.hide();
            // The record button appears and its loop starts only when
            // AppSettings.connectionRetries equals 1.
            if (AppSettings.connectionRetries == 1) {
                startRecordTimer();
                updateRecordButton();
                recordButton.show();
                // The record button can be dragged; a touch with few moves counts as a click.
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    float offsetX;
                    float offsetY;
                    float posX;
                    float posY;
                    int moveCount;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Stores the gap between the view and the finger so the button
                                // keeps its grip point while moving.
                                offsetX = view.getX() - event.getRawX();
                                offsetY = view.getY() - event.getRawY();
                                moveCount = 0;
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                posX = event.getRawX() + offsetX;
                                // X is held within 0 and progressSeconds minus repeatMode.
                                // Example: 1080 and 150 give a right limit of 930.
                                if (posX < 0.0f) {
                                    posX = 0.0f;
                                } else if (posX > AppSettings.progressSeconds - AppSettings.repeatMode) {
                                    posX = AppSettings.progressSeconds - AppSettings.repeatMode;
                                }
                                posY = event.getRawY() + offsetY;
                                // Y is held between durationSeconds and currentIndex minus
                                // durationSeconds, a margin of the same size at top and bottom.
                                if (posY < AppSettings.durationSeconds) {
                                    posY = AppSettings.durationSeconds;
                                } else if (posY > AppSettings.currentIndex - AppSettings.durationSeconds) {
                                    posY = AppSettings.currentIndex - AppSettings.durationSeconds;
                                }
                                view.setX(posX);
                                view.setY(posY);
                                moveCount++;
                                return true;
                            case MotionEvent.ACTION_UP:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // Eight or fewer move events count as a tap and start recording; a
                                // longer drag only moves the button.
                                if (moveCount <= 8) {
                                    view.performClick();
                                    startRecording();
                                }
                                return true;
                            default:
                                // Any other action, such as a cancel, restores the normal image
                                // and returns false.
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                    }
                });
            }
            // The "path" extra becomes the title and is forwarded to AppService with this
            // activity's class name. It stays empty when the intent has no extras.
            Bundle extras = getIntent().getExtras();
            String path = "";
            if (extras != null) {
                path = extras.getString("path", "");
                titleText2.setText(path);
            }
            String activityName = AppSettings.appPackage + ".AuxInActivity";
            Intent intent = new Intent();
            intent.setClass(this, AppService.class);
            intent.putExtra("act", activityName);
            intent.putExtra("path", path);
            startService(intent);
            setSupportActionBar(findViewById(R.id.tb));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // First navigation into node 47, after all views and listeners are bound.
            navigateTo("47", "AUX");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Hides the home action, leaving back or the up arrow to route through goHome.
        menu.findItem(R.id.action_home).setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // isAutoPlay was written by onStop, so "quit" goes to AppService only when the screen
            // is torn down without exiting having been set.
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(activity, AppService.class);
                startService(intent);
            }
            cancelTasks();
            stopRecordTimer();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through goHome's server round-trip instead of closing the activity. Other keys
        // return false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow acts like back.
        if (itemId == android.R.id.home) {
            goHome();
            return true;
        }
        if (itemId == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records whether this stop was an intentional exit, for onDestroy to read.
        AppSettings.isAutoPlay = !exiting;
    }
}
