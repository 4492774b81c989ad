/*
 * Drives a remote device's Bluetooth receiver mode over HTTP from an Android screen. Most actions
 * build a URL on AppSettings.serverAddress, start an HttpRequest, and poll
 * AppSettings.isSessionReady on a Handler before reading AppSettings.serverResponse. Navigation
 * starts with goToChild("104"), whose reply leads to status polling, the device-choice dialog, or
 * the pairing path through checkMatchStatus and enableBluetooth; goToRoot leaves the screen
 * through checkSwUpdateAndLeave. Each step stores a fresh Handler in mainHandler, and
 * cancelPendingRequests clears the current mainHandler and statusHandler before a new chain
 * starts. The static flags commandReady and navReady block new commands and navigation while a
 * request is in flight, and most reply handlers set them again.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app2.AppSettings;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BluetoothActivity extends AppCompatActivity {
    /**
     * Set only by enableBluetooth. onDestroy turns Bluetooth off through it unless btWasEnabled is
     * set, and skips that while it is still null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * recordHandler runs the record-button loop, mainHandler holds the current request chain or
     * the status loop, and statusHandler holds the single parse queued after each /GetBTStatus.
     * Each is replaced by a fresh Handler before posting.
     */
    private Handler recordHandler, mainHandler, statusHandler;
    private TextView btNameText;
    private ImageView playPauseButton, nextButton, prevButton, muteIcon, volumeIcon, btStatusIcon;
    /**
     * These are static, so their values outlive one instance. volumeParams is the query string
     * sendVolume sends, read only when its delayed step runs. btDeviceName comes from the status
     * reply, selectedDeviceId is what the choice dialog confirms, and lastResponse is
     * checkMatchStatus's working copy of the reply.
     */
    private static String volumeParams, btDeviceName, selectedDeviceId, lastResponse;
    private SeekBar volumeSeekBar;
    /**
     * commandReady is cleared when a command or volume change starts and set again when its reply
     * or a status tick arrives, so taps in between are dropped. navReady does the same for goBack
     * and goToRoot. exiting marks a deliberate leave for onStop, and showBtMenu decides whether
     * the options-menu Bluetooth item shows.
     */
    private static boolean commandReady, navReady, btWasEnabled, exiting, showBtMenu;
    private LinearLayout loadingLayout;
    private FloatingActionButton recordButton;
    private Activity activity;
    /**
     * Tick counter for startRecordPolling. Its parity picks the blinking record icon, and it is
     * reset to 0 each time polling starts.
     */
    private int recordClicks;
    /**
     * The device-choice dialog. parseDeviceList dismisses any earlier one before building a new
     * one, and each dialog control dismisses it.
     */
    private Dialog choiceDialog;

    /**
     * Tapping the dialog's extra action, the entry whose id is "188_0", navigates into that entry
     * instead of a device and then closes the dialog.
     */
    private void onChoiceCancelClicked(View view) {
        goToChild("188_0");
        choiceDialog.dismiss();
    }

    /**
     * Sends a playback command code to /BTCMD. The loading overlay appears even when the command
     * is dropped because commandReady is false. The chain waits 100 ms and retries every 500 ms
     * until a session is ready. It then sends, waits 1 s, and retries every second before it
     * unblocks commands.
     */
    private void sendBtCommand(final String cmd) {
        loadingLayout.setVisibility(View.VISIBLE);
        if (!commandReady) return;
        commandReady = false;
        // Clears status polling and any earlier chain before this one starts. Status polling
        // restarts only when the command chain completes.
        cancelPendingRequests();
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    final String url = "http://" + AppSettings.serverAddress + "/BTCMD?cmd=" + cmd;
                    new HttpRequest(url, 5000);
                    mainHandler = new Handler();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                // Commands are accepted again only once the session is ready after
                                // the send, and status polling then refreshes the transport
                                // buttons.
                                commandReady = true;
                                startStatusPolling();
                            } else {
                                mainHandler.postDelayed(this, 1000L);
                            }
                        }
                    }, 1000L);
                } else {
                    mainHandler.postDelayed(this, 500L);
                }
            }
        }, 100L);
    }

    /**
     * Confirming navigates into the selected device. commandReady is set first so the following
     * flow is not blocked. If anything in the try throws, status polling resumes instead, and the
     * dialog closes either way.
     */
    private void onChoiceConfirmClicked(View view) {
        commandReady = true;
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            // selectedDeviceId holds the preselected entry from parseDeviceList or the last radio
            // button picked. Because the field is static and never cleared, it keeps an earlier
            // value when neither happened.
            goToChild(selectedDeviceId);
        } catch (Exception ignored) {
            startStatusPolling();
        } finally {
            choiceDialog.dismiss();
        }
    }

    /**
     * Starts pairing after a pairing tap. It waits 1 s and retries every second until a session is
     * ready, then requests /StartBTMatch. It waits the same way again and hands off to
     * onMatchDone, which unblocks commands.
     */
    private void startBtMatch() {
        try {
            cancelPendingRequests();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        final String url = "http://" + AppSettings.serverAddress + "/StartBTMatch";
                        new HttpRequest(url, 5000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    onMatchDone();
                                } else {
                                    mainHandler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        mainHandler.postDelayed(this, 1000L);
                    }
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closing the dialog steps back one level through goBack, which does nothing while navReady is
     * false. Commands are unblocked first.
     */
    private void onChoiceCloseClicked(View view) {
        try {
            commandReady = true;
            goBack();
            choiceDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the adapter on only if it is off, and records when it was already on, so onDestroy
     * turns it back off only in the first case. Then opens the system Bluetooth settings so the
     * user can pick the device named by AppSettings.streamUrl.
     */
    private void enableBluetooth() {
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without an adapter only a message is shown, but status polling still restarts below.
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Device doesn't support bluetooth!", Toast.LENGTH_LONG).show();
            } else {
                // The "*" placeholder in please_select is replaced with AppSettings.streamUrl.
                Toast.makeText(this, getString(R.string.please_select).replace("*", AppSettings.streamUrl), Toast.LENGTH_LONG).show();
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                } else {
                    btWasEnabled = true;
                }
                Intent btIntent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                startActivity(btIntent);
                // Clearing exiting makes onStop store AppSettings.isAutoPlay as true while the
                // settings screen covers this one.
                exiting = false;
            }
            startStatusPolling();
        } catch (Exception ignored) {
        }
    }

    /**
     * Radio buttons use their index in the parsed list as their view id, so checkedId indexes list
     * directly, and ids at or past total are ignored. A failed lookup unblocks commands and closes
     * the dialog.
     */
    private void onDeviceChecked(int total, JSONArray list, RadioGroup group, int checkedId) {
        if (checkedId >= total) return;
        try {
            selectedDeviceId = list.getJSONObject(checkedId).optString("id");
        } catch (Exception ignored) {
            commandReady = true;
            choiceDialog.dismiss();
        }
    }

    /**
     * Starts the repeating status loop. Every second, when a session is ready, it requests
     * /GetBTStatus; one second later, if a session is still ready, it parses the reply into the
     * views. The loop reposts itself whether or not the session was ready, until
     * cancelPendingRequests clears it.
     */
    private void startStatusPolling() {
        try {
            cancelPendingRequests();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                final Runnable parseStatusCheck = new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            parseStatusXml();
                        }
                    }
                };

                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        final String url = "http://" + AppSettings.serverAddress + "/GetBTStatus";
                        new HttpRequest(url, 0);
                        statusHandler = new Handler();
                        // The parse runs on its own statusHandler, so cancelPendingRequests has to
                        // clear both handlers to stop a queued parse.
                        statusHandler.postDelayed(parseStatusCheck, 1000L);
                    }
                    // The mainHandler field is read when this runs, so the loop reposts on
                    // whichever handler the field holds at that moment.
                    mainHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * The view argument only fits the click-listener shape; the dialog is simply dismissed.
     */
    private static void dismissDialog(Dialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Removes callbacks only from the handler objects the fields hold now. A chain is stopped here
     * only if its handler is stored in mainHandler or statusHandler.
     */
    private void cancelPendingRequests() {
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        if (statusHandler != null) statusHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Confirms quitting. It shows the loading overlay and sets exiting, so onStop stores
     * AppSettings.isAutoPlay as false, before AppExitHelper takes over.
     */
    private void confirmQuit(Dialog alertDialog, View view) {
        alertDialog.dismiss();
        loadingLayout.setVisibility(View.VISIBLE);
        exiting = true;
        new AppExitHelper(activity);
    }

    /**
     * Turns a device-list reply into a modal choice dialog. Each item becomes a JSON object of id,
     * trimmed name and select, and items without an id are dropped. Example: items with ids "a"
     * (select 1), "188_0" and "b" give a list of three. The dialog shows two radio buttons with
     * view ids 0 and 2, the first one checked, and the "188_0" name as the extra action text.
     */
    private void parseDeviceList(String xmlDoc) {
        try {
            String selectedFlag;
            String opName = "";
            // Hidden first so the overlay is gone even when building the dialog fails.
            loadingLayout.setVisibility(View.GONE);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlDoc));
            int eventType = parser.getEventType();
            JSONObject device = new JSONObject();
            String tag = null;
            JSONArray deviceList = new JSONArray();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // The latest start tag's name is kept until the next start tag, so every text
                    // event after it is credited to that tag.
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        // item_total and status are matched but not stored.
                        case "item_total":
                            break;
                        case "id":
                            String idValue = parser.getText();
                            if (idValue != null) {
                                device.put("id", idValue);
                            }
                            break;
                        case "name":
                            String nameValue = parser.getText();
                            if (nameValue != null) {
                                device.put("name", nameValue.trim());
                            }
                            break;
                        case "status":
                            break;
                        case "select":
                            String selectValue = parser.getText();
                            if (selectValue != null) {
                                device.put("select", selectValue);
                            }
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    if (!device.isNull("id")) {
                        deviceList.put(device);
                    }
                    device = new JSONObject();
                }
                eventType = parser.next();
            }
            View dialogView = View.inflate(activity, R.layout.choice, null);
            TextView dialogTitle = dialogView.findViewById(R.id.tv_title);
            TextView dialogOp = dialogView.findViewById(R.id.tv_op);
            TextView dialogOk = dialogView.findViewById(R.id.tv_ok);
            ImageView dialogClose = dialogView.findViewById(R.id.iv_close);
            TextView dialogMsg = dialogView.findViewById(R.id.tv_msg);
            RadioGroup radioGroup = dialogView.findViewById(R.id.rg);
            if (choiceDialog != null) choiceDialog.dismiss();
            choiceDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            dialogTitle.setText(R.string.device_choose);
            dialogClose.setOnClickListener(this::onChoiceCloseClicked);
            int deviceCount = deviceList.length();
            // Each row is two and a half title lines tall; for example, a 40 px line height gives
            // 100 px rows.
            int itemHeight = (int) (dialogTitle.getLineHeight() * 2.5D);
            // Cleared here, and filled again by the next status parse.
            btDeviceName = "";
            if (deviceCount > 0) {
                for (int i = 0; i < deviceCount; i++) {
                    try {
                        JSONObject btDevice = deviceList.getJSONObject(i);
                        String deviceId = btDevice.optString("id");
                        String deviceName = btDevice.optString("name");
                        selectedFlag = btDevice.optString("select");
                        if (!deviceId.equals("188_0")) {
                            RadioButton radioButton = new RadioButton(activity);
                            radioButton.setText(deviceName);
                            radioButton.setTextSize(16.0F);
                            // The view id is the list index i, which onDeviceChecked relies on.
                            // The "188_0" entry uses up an index, so ids can skip a number.
                            radioButton.setId(i);
                            radioButton.setHeight(itemHeight);
                            // A select value of "1" marks the device the reply flags. It is
                            // checked and stored as selectedDeviceId, so confirming without a tap
                            // picks it.
                            if (selectedFlag.equals("1")) {
                                radioButton.setChecked(true);
                                selectedDeviceId = deviceId;
                            } else {
                                radioButton.setChecked(false);
                            }
                            radioGroup.addView(radioButton);
                        } else {
                            // the "188_0" entry is the dialog's extra action, not a device
                            opName = deviceName;
                        }
                    } catch (Exception e) {
                        // A bad entry ends the loop, and the buttons added so far stay.
                        break;
                    }
                }
            }
            // opName stays empty when no "188_0" entry was listed, but the action text is still
            // made visible.
            dialogOp.setText(opName);
            dialogOp.setVisibility(View.VISIBLE);
            // The message view appears only when the reply listed no devices at all.
            if (deviceCount < 1) {
                dialogMsg.setVisibility(View.VISIBLE);
            }
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> BluetoothActivity.this.onDeviceChecked(deviceCount, deviceList, group, checkedId));
            choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            choiceDialog.setContentView(dialogView);
            dialogOp.setOnClickListener(BluetoothActivity.this::onChoiceCancelClicked);
            dialogOk.setOnClickListener(this::onChoiceConfirmClicked);
            // The dialog is not cancelable, so it closes only through its own controls, each of
            // which dismisses it.
            choiceDialog.setCancelable(false);
            choiceDialog.show();
        } catch (Exception ignored) {
            // Any parse or layout failure unblocks commands and leaves no overlay or dialog on
            // screen.
            commandReady = true;
            loadingLayout.setVisibility(View.GONE);
            if (choiceDialog != null) choiceDialog.dismiss();
        }
    }

    /**
     * On a pairing tap the overlay shows regardless, but pairing starts only when no command is in
     * flight.
     */
    private void onPairingClicked(View view) {
        loadingLayout.setVisibility(View.VISIBLE);
        if (commandReady) {
            commandReady = false;
            startBtMatch();
        }
    }

    /**
     * Requests list 188 with start=1 and count=15. Unlike the other waits, this one also needs a
     * non-empty AppSettings.serverResponse before reading it, and it polls every 500 ms after the
     * first second.
     */
    private void requestDeviceList() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPendingRequests();
            String url = "http://" + AppSettings.serverAddress + "/list?id=188&start=1&count=15";
            new HttpRequest(url, 30000);
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                        // An INVALID_CMD reply goes to the root node instead of showing a dialog.
                        if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                            commandReady = true;
                            goToRoot();
                        } else {
                            parseDeviceList(AppSettings.serverResponse);
                        }
                    } else {
                        mainHandler.postDelayed(this, 500L);
                    }
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Play/pause sends code "1", next sends "3" and previous sends "4", all through sendBtCommand.
     */
    private void onPlayPauseClicked(View view) {
        sendBtCommand("1");
    }

    private void onPrevClicked(View view) {
        sendBtCommand("4");
    }

    private void onNextClicked(View view) {
        sendBtCommand("3");
    }

    /**
     * Navigates the server into a child node and routes on the reply, in this order. INVALID_CMD
     * goes to root. For "104", a reply with <BTList>1</BTList> shows the Bluetooth menu item and
     * starts polling. "188" fetches the device list. Any other reply lacking <id>188</id> goes to
     * checkMatchStatus, and the rest only poll status. For example, "104" without
     * <BTList>1</BTList> falls through to the later checks.
     */
    private void goToChild(final String deviceId) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            // The device name stays hidden until the next status parse shows it again.
            btNameText.setVisibility(View.GONE);
            cancelPendingRequests();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/gochild?id=" + deviceId;
                        new HttpRequest(url, 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                        commandReady = true;
                                        goToRoot();
                                    } else if (AppSettings.serverResponse.contains("<BTList>1</BTList>") && deviceId.equals("104")) {
                                        showBtMenu = true;
                                        // Rebuilds the options menu so onCreateOptionsMenu reads
                                        // the new showBtMenu.
                                        invalidateOptionsMenu();
                                        startStatusPolling();
                                    } else if (deviceId.equals("188")) {
                                        requestDeviceList();
                                    } else if (!AppSettings.serverResponse.contains("<id>188</id>")) {
                                        checkMatchStatus();
                                    } else {
                                        startStatusPolling();
                                    }
                                } else {
                                    mainHandler.postDelayed(this, 500L);
                                }
                            }
                        }, 1000L);
                    } else {
                        mainHandler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lowers the volume one step from AppSettings.shuffleMode, which holds the last known volume.
     * When the step would reach -1, nothing is sent and commands are unblocked, but the bar still
     * shows 0 with the mute icon.
     */
    private void onVolumeDownClicked(View view) {
        if (!commandReady) return;
        commandReady = false;
        int newVol = AppSettings.shuffleMode - 1;
        if (newVol >= 0) {
            volumeParams = "vol=" + newVol + "&mute=0";
            sendVolume();
        } else {
            commandReady = true;
        }
        int muteFlag;
        // Zero or below counts as muted in the view; for example, newVol 0 or -1 shows progress 0
        // and the mute icon.
        if (newVol != 0 && newVol >= 0) {
            muteFlag = 0;
        } else {
            newVol = 0;
            muteFlag = 1;
        }
        // sendVolume builds its URL only after its 200 ms delay. When setProgress changes the
        // value, it fires the seek-bar listener, which rewrites volumeParams with a mute flag
        // taken from the new value. Example: shuffleMode 1 gives newVol 0, and the request goes
        // out as vol=0&mute=1.
        volumeSeekBar.setProgress(newVol);
        if (muteFlag == 1) {
            muteIcon.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.GONE);
        } else {
            muteIcon.setVisibility(View.GONE);
            volumeIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raises the volume one step, capped at AppSettings.volumeLevel, which is also the bar's
     * maximum. Example: with a maximum of 30 and a current volume of 30, newVol 31 is clamped to
     * 30, nothing is sent, and commands are unblocked.
     */
    private void onVolumeUpClicked(View view) {
        if (!commandReady) return;
        commandReady = false;
        int newVol = AppSettings.shuffleMode + 1;
        int maxVol = AppSettings.volumeLevel;
        if (newVol > maxVol) {
            commandReady = true;
            newVol = maxVol;
        } else {
            volumeParams = "vol=" + newVol + "&mute=0";
            sendVolume();
        }
        volumeSeekBar.setProgress(newVol);
        // Any step up shows the speaker icon, even when the cap stopped the request.
        muteIcon.setVisibility(View.GONE);
        volumeIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Decides between pairing and leaving from the reply that is current on entry. When that reply
     * is valid and a session is ready, it also sends /StartBTMatch and schedules a reread of the
     * reply two seconds later. The finally block does not wait for that reread.
     */
    private void checkMatchStatus() {
        lastResponse = AppSettings.serverResponse;
        try {
            if (lastResponse.contains("INVALID_CMD")) {
                lastResponse = "INVALID";
            } else if (AppSettings.isSessionReady) {
                String url = "http://" + AppSettings.serverAddress + "/StartBTMatch";
                new HttpRequest(url, 5000);
                mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            lastResponse = AppSettings.serverResponse;
                            if (lastResponse.contains("INVALID_CMD")) {
                                lastResponse = "INVALID";
                            }
                        } else {
                            mainHandler.postDelayed(this, 1000L);
                        }
                    }
                }, 2000L);
            }
        } catch (Exception e) {
            lastResponse = "INVALID";
        } finally {
            // Anything other than INVALID or Error goes on to enableBluetooth, and those two go to
            // root. Example: a reply containing INVALID_CMD becomes INVALID and leads to goToRoot,
            // and a reply that is exactly Error does the same.
            if (!lastResponse.equals("INVALID") && !lastResponse.equals("Error")) {
                enableBluetooth();
            } else {
                goToRoot();
            }
        }
    }

    /**
     * Touch handler on the mute icon, which is visible while muted. A press clears pending
     * requests when no command is in flight, which pauses status polling. A release switches to
     * the speaker icon and sends the current volume with mute=0. Returning true consumes every
     * event of the gesture.
     */
    private boolean onMuteTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (commandReady) cancelPendingRequests();
            return true;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            muteIcon.setVisibility(View.GONE);
            volumeIcon.setVisibility(View.VISIBLE);
            if (commandReady) {
                commandReady = false;
                volumeParams = "vol=" + AppSettings.shuffleMode + "&mute=0";
                sendVolume();
            }
        }
        return true;
    }

    /**
     * Runs after the /StartBTMatch reply. It unblocks commands; then an INVALID_CMD reply goes to
     * root, and anything else leads to enableBluetooth.
     */
    private void onMatchDone() {
        commandReady = true;
        if (AppSettings.serverResponse.contains("INVALID_CMD")) {
            goToRoot();
        } else {
            enableBluetooth();
        }
    }

    /**
     * Counterpart of onMuteTouch for the speaker icon. A release shows the mute icon and sends the
     * current volume with mute=1.
     */
    private boolean onUnmuteTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (commandReady) cancelPendingRequests();
            return true;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            muteIcon.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.GONE);
            if (commandReady) {
                commandReady = false;
                volumeParams = "vol=" + AppSettings.shuffleMode + "&mute=1";
                sendVolume();
            }
        }
        return true;
    }

    /**
     * Reads vol, mute, Status and name from the latest status reply. The -1 start values mean not
     * seen. Volume and mute are stored only when volume is above 0 and mute was read, so a
     * reported volume of 0 leaves the old values. The views update in finally, even after a parse
     * error, with whatever status was read, or "" when none was.
     */
    private void parseStatusXml() {
        int volume = -1, mute = -1;
        String status = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = parser.getEventType();
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "vol":
                            String volValue = parser.getText();
                            if (volValue != null) {
                                // A non-numeric value throws and ends the parse, but values read
                                // before it still reach finally.
                                volume = Integer.parseInt(volValue);
                            }
                            break;
                        case "mute":
                            String muteValue = parser.getText();
                            if (muteValue != null) {
                                mute = Integer.parseInt(muteValue);
                            }
                            break;
                        case "Status":
                            status = parser.getText();
                            break;
                        case "name":
                            // Written straight into the static name field, so a name from an
                            // earlier reply stays when this reply has none.
                            btDeviceName = parser.getText();
                            break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ignored) {
        } finally {
            if (volume > 0 && mute >= 0) {
                AppSettings.shuffleMode = volume;
                AppSettings.scanProgress = mute;
            }
            updateStatusViews(status);
        }
    }

    /**
     * Parses the /setvol reply and stores vol and mute into AppSettings directly, without the
     * above-zero check the status parse uses. A parse failure keeps the earlier values, and
     * finally always unblocks commands and restarts status polling.
     */
    private void parseVolumeXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = parser.getEventType();
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "vol":
                            String volValue = parser.getText();
                            if (volValue != null) {
                                AppSettings.shuffleMode = Integer.parseInt(volValue);
                            }
                            break;
                        case "mute":
                            String muteValue = parser.getText();
                            if (muteValue != null) {
                                AppSettings.scanProgress = Integer.parseInt(muteValue);
                            }
                            break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ignored) {
        } finally {
            commandReady = true;
            startStatusPolling();
        }
    }

    /**
     * Sends volumeParams to /setvol after 200 ms, retrying every 500 ms until a session is ready,
     * then checks the reply 500 ms later. Commands are unblocked before routing, so the volume
     * parse or goToRoot starts with commandReady already set.
     */
    private void sendVolume() {
        try {
            cancelPendingRequests();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/setvol?" + volumeParams;
                        new HttpRequest(url, 5000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    commandReady = true;
                                    if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                        goToRoot();
                                    } else {
                                        parseVolumeXml();
                                    }
                                } else {
                                    mainHandler.postDelayed(this, 500L);
                                }
                            }
                        }, 500L);
                    } else {
                        mainHandler.postDelayed(this, 500L);
                    }
                }
            }, 200L);
        } catch (Exception ignored) {
            commandReady = true;
        }
    }

    /**
     * Compares the part before the first "_" of AppSettings.statusMessage and
     * AppSettings.albumArtPath. "7" or "122" in either, e.g. "122_3", disables recording.
     * Otherwise the icon shows btn_rec_fail while recordStatus is 2.
     */
    private void updateRecordButton() {
        // A null statusMessage counts as no prefix, while albumArtPath is compared with "" and so
        // must not be null here.
        String msgPrefix = AppSettings.statusMessage != null ? AppSettings.statusMessage.split("_")[0] : "";
        String artPrefix = !AppSettings.albumArtPath.equals("") ? AppSettings.albumArtPath.split("_")[0] : "";
        if (msgPrefix.equals("7") || msgPrefix.equals("122") || artPrefix.equals("7") || artPrefix.equals("122")) {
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
     * Pushes the stored state into the views and marks the screen ready, hiding the overlay and
     * unblocking commands on every status tick. Example: status "3" enables prev, play/pause and
     * next and shows the matched icon. "2" disables them and shows the matching icon, and "" or
     * any unknown value shows the unmatched icon.
     */
    private void updateStatusViews(String status) {
        try {
            loadingLayout.setVisibility(View.GONE);
            commandReady = true;
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            // The name label shows a non-empty name; otherwise it is hidden.
            if (!btDeviceName.equals("")) {
                btNameText.setText(btDeviceName);
                btNameText.setVisibility(View.VISIBLE);
            } else {
                btNameText.setVisibility(View.GONE);
            }
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            // AppSettings.scanProgress holds the mute flag from the last reply, where 1 means
            // muted.
            if (AppSettings.scanProgress == 1) {
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);
            } else {
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
            }
            if (status.equals("3") || status.equals("4")) {
                prevButton.setEnabled(true);
                playPauseButton.setEnabled(true);
                nextButton.setEnabled(true);
            } else {
                prevButton.setEnabled(false);
                playPauseButton.setEnabled(false);
                nextButton.setEnabled(false);
            }
            switch (status) {
                default:
                    btStatusIcon.setImageResource(R.drawable.img_bt_unmatched);
                    break;
                case "2":
                    btStatusIcon.setImageResource(R.drawable.img_bt_matching);
                    break;
                case "3":
                    btStatusIcon.setImageResource(R.drawable.img_bt_matched);
                    break;
                case "4":
                    btStatusIcon.setImageResource(R.drawable.img_bt_playing);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs once a second until stopRecordPolling. recordStatus 1 sets recordOp 0 and alternates
     * btn_rec and btn_rec_dis each tick. Values 0 and 2 set recordOp 1 and refresh the icon, and
     * other values change nothing.
     */
    public void startRecordPolling() {
        try {
            // Restarting resets the blink phase. The old handler is cleared first, so only one
            // loop runs.
            recordClicks = 0;
            if (recordHandler != null) {
                recordHandler.removeCallbacksAndMessages(null);
            }
            recordHandler = new Handler();
            recordHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppSettings.recordStatus) {
                        default:
                            break;
                        case 0:
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                            break;
                        case 1:
                            AppSettings.recordOp = 0;
                            recordClicks++;
                            if (recordClicks % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 2:
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                            break;
                    }
                    // Reposts every second whatever the status, until stopRecordPolling clears
                    // recordHandler.
                    recordHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Steps the server back one level with /back. navReady blocks another goBack or goToRoot until
     * this reply arrives; the reply then hides the overlay and restarts status polling.
     */
    public void goBack() {
        if (navReady) {
            navReady = false;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPendingRequests();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/back";
                        new HttpRequest(url, 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    navReady = true;
                                    loadingLayout.setVisibility(View.GONE);
                                    startStatusPolling();
                                } else {
                                    mainHandler.postDelayed(this, 200L);
                                }
                            }
                        }, 1000L);
                    } else {
                        mainHandler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        }
    }

    /**
     * Returns the server to node 1 and then leaves the screen through checkSwUpdateAndLeave.
     * navReady is cleared and not set again on this path, so later goBack and goToRoot calls are
     * ignored until onCreate sets it.
     */
    public void goToRoot() {
        if (navReady) {
            navReady = false;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPendingRequests();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                        new HttpRequest(url, 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    checkSwUpdateAndLeave();
                                } else {
                                    mainHandler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        mainHandler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        }
    }

    /**
     * Final step of goToRoot. Any SWUpdate text in the reply is saved into
     * AppSettings.currentYear, and the screen then always leaves. An INVALID_CMD or Error reply,
     * or one that cannot be parsed, restarts the app through AllApplication; otherwise
     * MainActivity opens and this screen finishes with a slide animation.
     */
    public void checkSwUpdateAndLeave() {
        String serverResponse = AppSettings.serverResponse;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(serverResponse));
            int eventType = parser.getEventType();
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null && tag.equals("SWUpdate")) {
                    AppSettings.currentYear = parser.getText();
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // an unreadable response is handled like an error response
            serverResponse = "Error";
        } finally {
            // exiting makes onStop store AppSettings.isAutoPlay as false, so onDestroy does not
            // send quit to AppService. Both loops are stopped before leaving.
            exiting = true;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPendingRequests();
            stopRecordPolling();
            if (serverResponse.contains("INVALID_CMD") || serverResponse.equals("Error")) {
                AllApplication appInstance = AllApplication.getInstance();
                appInstance.restartApp(this.activity);
            } else {
                commandReady = true;
                Intent intent = new Intent();
                intent.setClass(this.activity, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        }
    }

    /**
     * Builds a non-cancelable dialog. Its close icon only dismisses it, and its yes text goes
     * through confirmQuit.
     */
    public void showQuitDialog() {
        View dialogView = View.inflate(activity, R.layout.alert, null);
        TextView titleText = dialogView.findViewById(R.id.tv_alert_title);
        TextView messageText = dialogView.findViewById(R.id.tv_alert_msg);
        TextView okText = dialogView.findViewById(R.id.tv_ok);
        ImageView closeIcon = dialogView.findViewById(R.id.iv_close);
        titleText.setText(R.string.quit);
        messageText.setText(R.string.msg_exit);
        final Dialog alertDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeIcon.setOnClickListener(view -> dismissDialog(alertDialog, view));
        okText.setText(R.string.yes);
        okText.setOnClickListener(view -> confirmQuit(alertDialog, view));
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(dialogView);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * recordOp is read once and kept, so the reply check uses the value the request started with.
     * Record polling restarts only when the reply has <rt>OK</rt> and recordOp was 1; otherwise
     * the icon is refreshed once.
     */
    public void startRecording() {
        int recordOp = AppSettings.recordOp;
        new RecordRequest(recordOp);
        loadingLayout.setVisibility(View.VISIBLE);
        // The button stays disabled, with the overlay shown, until a session is ready again,
        // checked each second after the first.
        recordButton.setEnabled(false);
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && recordOp == 1) {
                        startRecordPolling();
                    } else {
                        updateRecordButton();
                    }
                } else {
                    mainHandler.postDelayed(this, 1000L);
                }
            }
        }, 1000L);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenSizeReader(activity);
    }

    /**
     * Takes one of two paths. If resolveLocalAddress returns false, only what goToRoot needs is
     * set up and the screen leaves at once. Otherwise the static flags are reset, since they
     * outlive instances, the views and listeners are wired, AppService is told this screen is in
     * front, and navigation starts with goToChild("104").
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth);
        AllApplication.getInstance().addActivity(this);
        if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
            activity = this;
            navReady = true;
            loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
            goToRoot();
        } else {
            activity = this;
            navReady = true;
            commandReady = true;
            // Marks a session ready so the first goToChild step can send at once.
            AppSettings.isSessionReady = true;
            btWasEnabled = false;
            showBtMenu = false;
            exiting = false;
            btDeviceName = "";
            new ScreenSizeReader(this);
            loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.VISIBLE);
            btNameText = (TextView) findViewById(R.id.tv_bt);
            ImageView pairingButton = (ImageView) findViewById(R.id.iv_pairing);
            prevButton = (ImageView) findViewById(R.id.iv_prev);
            playPauseButton = (ImageView) findViewById(R.id.iv_play_pause);
            nextButton = (ImageView) findViewById(R.id.iv_next);
            prevButton.setColorFilter(ContextCompat.getColor(this.activity, R.color.default_focus), PorterDuff.Mode.MULTIPLY);
            playPauseButton.setColorFilter(ContextCompat.getColor(this.activity, R.color.default_focus), PorterDuff.Mode.MULTIPLY);
            nextButton.setColorFilter(ContextCompat.getColor(this.activity, R.color.default_focus), PorterDuff.Mode.MULTIPLY);
            btStatusIcon = (ImageView) findViewById(R.id.iv_bt_stu);
            pairingButton.setOnClickListener(this::onPairingClicked);
            playPauseButton.setOnClickListener(this::onPlayPauseClicked);
            prevButton.setOnClickListener(this::onPrevClicked);
            nextButton.setOnClickListener(this::onNextClicked);
            muteIcon = (ImageView) findViewById(R.id.iv_mute);
            volumeIcon = (ImageView) findViewById(R.id.iv_volume);
            ImageView volDownButton = (ImageView) findViewById(R.id.iv_vol_down);
            ImageView volUpButton = (ImageView) findViewById(R.id.iv_vol_up);
            volDownButton.setOnClickListener(this::onVolumeDownClicked);
            volUpButton.setOnClickListener(this::onVolumeUpClicked);
            (AppSettings.scanProgress == 1 ? volumeIcon : muteIcon).setVisibility(View.GONE);
            muteIcon.setOnTouchListener((view, event) -> {
                return this.onMuteTouch(view, event);
            });
            volumeIcon.setOnTouchListener((view, event) -> {
                return this.onUnmuteTouch(view, event);
            });
            volumeSeekBar = (SeekBar) findViewById(R.id.sb);
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int muteFlag;
                    int progressValue = seekBar.getProgress();
                    if (progressValue == 0) {
                        muteFlag = 1;
                        BluetoothActivity.this.muteIcon.setVisibility(View.VISIBLE);
                        BluetoothActivity.this.volumeIcon.setVisibility(View.GONE);
                    } else {
                        muteFlag = 0;
                        BluetoothActivity.this.muteIcon.setVisibility(View.GONE);
                        BluetoothActivity.this.volumeIcon.setVisibility(View.VISIBLE);
                    }
                    volumeParams = "vol=" + progress + "&mute=" + muteFlag;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pauses status polling during a drag, so a status tick's setProgress cannot
                    // move the bar under the finger.
                    if (commandReady) cancelPendingRequests();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The volume goes out once, when the finger lifts. If a command is in flight,
                    // the new value is not sent, though volumeParams keeps it.
                    if (commandReady) {
                        commandReady = false;
                        sendVolume();
                    }
                }
            });
            recordButton = (FloatingActionButton) findViewById(R.id.fab_rec);
            recordButton.hide();
            // The record button shows only when AppSettings.connectionRetries is 1. Otherwise it
            // stays hidden, and neither record polling nor touch handling is set up.
            if (AppSettings.connectionRetries == 1) {
                startRecordPolling();
                updateRecordButton();
                recordButton.show();
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    // Drag state for one gesture, kept on the listener and reset on each press.
                    float newX, newY, offsetX, offsetY;
                    int moveCount;

                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // The offsets between the button's position and the finger keep
                                // the button from jumping to the touch point.
                                offsetX = view.getX() - event.getRawX();
                                offsetY = view.getY() - event.getRawY();
                                moveCount = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                // X stays within 0 and progressSeconds minus the button width, e.g.
                                // 1080 and 150 give 0 to 930. Y stays within durationSeconds
                                // and currentIndex minus durationSeconds.
                                newX = event.getRawX() + offsetX;

                                // keep the button inside the screen while dragging
                                if (newX < 0.0F) {
                                    newX = 0.0F;
                                } else if (newX > (float) (AppSettings.progressSeconds - AppSettings.repeatMode)) {
                                    newX = (float) (AppSettings.progressSeconds - AppSettings.repeatMode);
                                }
                                newY = event.getRawY() + offsetY;
                                if (newY < (float) AppSettings.durationSeconds) {
                                    newY = AppSettings.durationSeconds;
                                } else if (newY > (float) (AppSettings.currentIndex - AppSettings.durationSeconds)) {
                                    newY = (float) (AppSettings.currentIndex - AppSettings.durationSeconds);
                                }
                                view.setX(newX);
                                view.setY(newY);
                                // Counts move events rather than distance, and this count decides
                                // on release whether recording starts.
                                ++moveCount;
                                break;
                            case MotionEvent.ACTION_UP:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // only a short drag counts as a click
                                if (moveCount <= 8) {
                                    view.performClick();
                                    startRecording();
                                }
                                break;
                            default:
                                // Other actions, such as a cancel, restore the icon and are not
                                // consumed.
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }
            // Tells AppService which screen is in front. The path extra carries the text its
            // notification shows.
            String title = AppSettings.appPackage + ".BluetoothActivity";
            Intent intent = new Intent();
            intent.setClass(this, AppService.class);
            intent.putExtra("act", title);
            intent.putExtra("path", getString(R.string.hint_bt));
            startService(intent);
            // Home-as-up shows the back arrow, which onOptionsItemSelected handles as goToRoot.
            setSupportActionBar((Toolbar) findViewById(R.id.tb));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setTitle(R.string.hint_bt);
            }
            // Enters node 104. Its reply decides whether the Bluetooth menu item appears and
            // status polling begins.
            goToChild("104");
        }
    }

    /**
     * The home item is always hidden. The Bluetooth item follows showBtMenu, which goToChild sets
     * and invalidateOptionsMenu applies.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_bt).setVisible(showBtMenu);
        return true;
    }

    /**
     * Stops the record loop, and tells AppService to quit when onStop left isAutoPlay true, which
     * happens when the screen stopped without exiting set. It turns Bluetooth off when this screen
     * switched it on, then clears pending requests. An error in any step skips the rest.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
            stopRecordPolling();
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(activity, AppService.class);
                startService(intent);
            }
            if (!btWasEnabled && bluetoothAdapter != null) {
                bluetoothAdapter.disable();
            }
            cancelPendingRequests();
        } catch (Exception ignored) {
        }
    }

    /**
     * Key code 4 is KeyEvent.KEYCODE_BACK. Back goes to the root node instead of the default back
     * handling, and other keys return false without calling super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            goToRoot();
            return true;
        }
        return false;
    }

    /**
     * The Bluetooth item reopens the device choice through node 188, home goes to root, and quit
     * asks for confirmation first.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_bt:
                goToChild("188");
                return true;
            case android.R.id.home:
                goToRoot();
                return true;
            case R.id.action_quit:
                showQuitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onStop() {
        super.onStop();
        // isAutoPlay becomes true whenever the screen stops without exiting set, for example when
        // the Bluetooth settings screen opens over it.
        AppSettings.isAutoPlay = !exiting;
    }

    /**
     * Stops the record-button loop, and does nothing before startRecordPolling has created
     * recordHandler.
     */
    public void stopRecordPolling() {
        if (null != recordHandler) {
            recordHandler.removeCallbacksAndMessages(null);
        }

    }
}
