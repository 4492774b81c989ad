/*
 * Records a short voice clip from a push-to-talk button and hands it to BroadcastService as either
 * a broadcast or a message. It then polls the device until the send ends and usually returns to
 * MainActivity. Holding the button starts AudioRecorder with a once-a-second timer capped at 30
 * seconds; releasing the button or reaching the cap calls finishRecording, which pads the file,
 * starts the services and begins polling. Static flags shared by handlers and dialogs steer the
 * flow: idle blocks re-entry while a dialog, exit or send is running, and navigating tells onStop
 * and onDestroy whether an in-app screen change is under way. Menu actions rescan through
 * ScanService and then either swap the connected device, reconnecting through ConnectRunnable and
 * PinPollRunnable, or pick extra multi-room targets. Several Handlers post delayed Runnables that
 * read AppSettings flags set elsewhere; goToMain and stopBroadcast cancel them before leaving.
 */
package air.net.mediayou.AirMusicControlApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app2.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BroadcastActivity extends AppCompatActivity {


    /**
     * Snapshot of AppSettings.streamUrl taken in onCreate. restoreAfterFailure writes it back,
     * together with savedServerAddress and savedPinKey, after a device swap fails or its PIN
     * dialog is closed.
     */
    private String savedStreamUrl;
    private String savedServerAddress;
    private String savedPinKey;
    /**
     * True from a long press until release or the 30-second tick. The timer Runnable stops
     * rescheduling once it is false. It is static, so it is shared by every instance.
     */
    private static boolean recording;
    private LinearLayout loadingLayout;
    private TextView statusText;
    private String title;
    /**
     * Created anew on each long press, then stopped, released and reset in finishRecording.
     */
    private AudioRecorder audioRecorder;
    private ImageButton recordButton;
    /**
     * Intent extra that defaults to "broadcast", the other value handled being "message". It
     * decides the title, which polling loop runs after sending, and whether MultiRoomService and
     * the swap/multi menu items are used.
     */
    private String option;
    /**
     * Counts ticks of the recording timer and is reset on every long press and short tap.
     * finishRecording sends the clip only when this exceeds 1, and the recording stops at 30.
     */
    private static int recordSeconds;
    private Activity hostActivity;
    private File recordFile;
    private String filePath;
    /**
     * Set by finishRecording. It makes handleExit notify the device through /gochild and parse the
     * reply before leaving, instead of going straight to the main screen.
     */
    private static boolean sendStarted;
    /**
     * Counts the once-a-second /playinfo ticks in broadcast mode; handleStatus stops the broadcast
     * once it passes 30.
     */
    private static int playPollCount;
    /**
     * Ticks of the scan countdown in startScan; the sixth tick ends the scan.
     */
    private static int scanCount;
    private String selectedDeviceName;
    private String selectedDeviceIp;
    private String selectedMac;
    /**
     * pollHandler runs the delayed status parse and scanHandler the scan countdown. mainHandler is
     * replaced by whichever flow starts next, so cancelling it only removes posts made on the
     * latest instance.
     */
    private Handler pollHandler;
    private Handler scanHandler;
    Handler mainHandler;
    /**
     * Gate for user-started actions. handleExit and the swap and multi menu items run only while
     * it is true, and they clear it. Each dialog close, failure or completed step sets it back.
     */
    private static boolean idle;
    /**
     * Set before any in-app screen change. onStop stores its negation in
     * AppSettings.isAutoPlay, so leaving without it set makes onDestroy tell AppService to
     * quit.
     */
    private static boolean navigating;
    /**
     * Chooses which dialog onScanFinished opens after a rescan. Only the rescan button inside the
     * swap dialog sets it, and onCreate resets it.
     */
    private static boolean swapMode;
    /**
     * Counts the message-mode ticks that see AppSettings.artistName equal to Done.
     */
    private static int sendPollCount;
    /**
     * Package-visible so that PinPollRunnable can count its polls; ConnectRunnable resets it
     * before each connection attempt.
     */
    static int connectPollCount;
    private ViewGroup dialogContainer = null;
    private AlertDialog deviceDialog;
    /**
     * deviceNames, deviceIps and deviceChecked are parallel arrays for the multi-room list. Index
     * 0 is the "all" row with an empty IP. Indices from 1 hold every found device except the
     * connected one.
     */
    private static String[] deviceNames;
    private static String[] deviceIps;
    private ListView deviceListView = null;
    private static boolean[] deviceChecked;
    /**
     * Any button makes the screen idle again. Only OK copies the ticked IPs into
     * AppSettings.multiRoomIps, which later decides whether MultiRoomService is started.
     */
    static DialogInterface.OnClickListener deviceOkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            BroadcastActivity.idle = true;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    if (BroadcastActivity.deviceChecked != null && BroadcastActivity.deviceChecked.length > 0) {
                        // The list is rebuilt on each OK, so devices unticked in the dialog drop
                        // out of the multi-room targets.
                        AppSettings.multiRoomIps = new ArrayList<>();
                        // Starts at 1 to skip the "all" row. For example, rows [all, A, B] with
                        // ticks [false, true, false] store only A's IP.
                        for (int i = 1; i < deviceChecked.length; i++) {
                            if (deviceChecked[i]) {
                                AppSettings.multiRoomIps.add(deviceIps[i]);
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    };

    // Long press starts recording
    private class RecordLongClickListener implements View.OnLongClickListener {
        public boolean onLongClick(View v) {
            // The counter restarts at 0 so that the label and the 30-second cap count from this
            // press.
            recording = true;
            recordSeconds = 0;
            recordButton.setBackgroundResource(R.drawable.btn_ptk_rec);
            startRecording();
            return true;
        }
    }

    // Releasing the button ends the recording
    private class RecordTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (recording) {
                    recording = false;
                    recordButton.setBackgroundResource(R.drawable.btn_intercom);
                    // Once the 30-second tick has finished the recording, it also clears
                    // recording, so a later release does nothing here. The seconds check guards
                    // against finishing twice.
                    if (recordSeconds < 30) {
                        finishRecording();
                    }
                }
            }
            // Returning false leaves the event to the view's own click and long-click handling, so
            // the long press can still fire.
            return false;
        }
    }

    // A short tap only resets the counter and shows the hint
    private class RecordClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // A tap too short to trigger the long press records nothing; it only shows the
            // hold-to-record hint.
            recordSeconds = 0;
            statusText.setText(R.string.rec_msg);
        }
    }

    /**
     * Runs once per idle period. Clearing idle at once makes repeated back or home presses ignored
     * while the exit is in progress.
     */
    public void handleExit() {
        if (BroadcastActivity.idle) {
            BroadcastActivity.idle = false;
            loadingLayout.setVisibility(View.VISIBLE);
            // After a send, the device is first told through /gochild?id=1 and the reply is parsed
            // before leaving. The first check comes after 500 ms and repeats every 200 ms until
            // AppSettings.isSessionReady. After the request, there is another 500 ms wait, then
            // checks every 500 ms, before parseSwResponse runs.
            if (sendStarted) {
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
                                        parseSwResponse();
                                    } else {
                                        mainHandler.postDelayed(this, 500);
                                    }
                                }
                            }, 500);
                        } else {
                            mainHandler.postDelayed(this, 200);
                        }
                    }
                }, 500);
            } else {
                // With nothing sent there is no device state to reset, so the screen leaves at
                // once and idle is restored.
                BroadcastActivity.idle = true;
                goToMain();
            }
        }
    }

    /**
     * Cancels all three handlers first so that no pending poll or scan tick runs after finish. It
     * sets navigating so that onStop leaves isAutoPlay false and onDestroy does not send quit to
     * AppService.
     */
    private void goToMain() {
        loadingLayout.setVisibility(View.VISIBLE);
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        }
        BroadcastActivity.navigating = true;
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Reads SWUpdate from the last server reply into AppSettings.currentYear and deletes the recorded
     * file. A parse failure, a reply containing INVALID_CMD or a reply of exactly "Error" restarts
     * the app. Anything else returns to the main screen.
     */
    public void parseSwResponse() {
        String response = AppSettings.serverResponse;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // A null reply makes the StringReader constructor throw inside the try, which takes
            // the restart path below.
            xpp.setInput(new StringReader(response));
            String field = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // field remembers the most recent start tag, and each TEXT event is credited to
                // it. So only the text that directly follows a SWUpdate tag is stored.
                if (eventType == XmlPullParser.START_TAG) {
                    field = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (field != null) {
                        switch (field) {
                            case "SWUpdate":
                                AppSettings.currentYear = xpp.getText();
                                break;
                        }
                    }
                }
                eventType = xpp.next();
            }
            // The file is deleted only after a parse that did not throw; a failed parse leaves
            // msg.wav in place.
            if (recordFile != null) {
                recordFile.delete();
            }
        } catch (Exception e) {
            BroadcastActivity.navigating = true;
            AllApplication.getInstance().restartApp(hostActivity);
            return;
        }
        // navigating is set before either branch so that leaving through a restart or through
        // goToMain is not treated as the user quitting.
        BroadcastActivity.navigating = true;
        if (response.contains("INVALID_CMD") || response.equals("Error")) {
            AllApplication.getInstance().restartApp(hostActivity);
        } else {
            BroadcastActivity.idle = true;
            goToMain();
        }
    }

    /**
     * Installs the push-to-talk listeners, replacing the click listener set in onCreate that only
     * asked for permissions. It fixes the output file as msg.wav in app-specific external storage,
     * or in internal storage when external storage is not mounted.
     */
    public void initRecordButton() {
        recordButton.setOnLongClickListener(new RecordLongClickListener());
        recordButton.setOnTouchListener(new RecordTouchListener());
        recordButton.setOnClickListener(new RecordClickListener());
        try {
            File os_path = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                os_path = this.getExternalFilesDir(null);
            } else {
                os_path = getFilesDir();
            }
            // getExternalFilesDir can return null. In that case new File(null, "msg.wav") yields a
            // path relative to the process working directory.
            if (os_path != null) {
                if (!os_path.exists()) {
                    os_path.mkdirs();
                }
            }
            recordFile = new File(os_path, "msg.wav");
            filePath = recordFile.getPath();
        } catch (Exception e) {
            // do nothing
        }
    }

    private static void closeChoiceDialog(Dialog exitDialog, View view) {
        // Restores idle so that the swap and multi menu items work again after the chooser is
        // closed without a choice.
        BroadcastActivity.idle = true;
        exitDialog.dismiss();
    }

    /**
     * Stops the scan service and countdown, then fills a radio group with one button per found
     * device. It preselects the button whose IP matches the current server address, or index 0
     * when none matches.
     */
    private void showSwapDialog() {
        try {
            loadingLayout.setVisibility(View.GONE);
            statusText.setText(title);
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            Intent intent = new Intent();
            intent.setClass(hostActivity, ScanService.class);
            intent.putExtra("option", "stop");
            startService(intent);
            View view = View.inflate(hostActivity, R.layout.choice, null);
            LinearLayout ll = view.findViewById(R.id.ll_choice);
            TextView titleView = view.findViewById(R.id.tv_title);
            TextView opView = view.findViewById(R.id.tv_op);
            TextView okView = view.findViewById(R.id.tv_ok);
            ImageView closeView = view.findViewById(R.id.iv_close);
            RadioGroup rg = view.findViewById(R.id.rg);
            opView.setVisibility(View.VISIBLE);
            final Dialog dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            titleView.setText(R.string.device_choose);
            closeView.setOnClickListener(view1 -> closeChoiceDialog(dialog, view1));
            // Preloading the current device means that OK without a new selection changes nothing
            // in confirmSwap.
            selectedDeviceName = AppSettings.streamUrl;
            selectedDeviceIp = AppSettings.serverAddress;
            selectedMac = "";
            JSONArray foundDevices = AppSettings.foundDevices;
            int slct = 0;
            int nrCount = foundDevices.length();
            // Each radio row is two and a half text lines tall; for example, a 24 px line height
            // gives 60 px.
            int radioHeight = (int) (titleView.getLineHeight() * 2.5);
            if (nrCount > 0) {
                try {
                    for (int i = 0; i < nrCount; i++) {
                        JSONObject o = foundDevices.getJSONObject(i);
                        String ip = o.optString("ip");
                        String name = o.optString("name");
                        RadioButton newRadio = new RadioButton(hostActivity);
                        newRadio.setText(name);
                        newRadio.setTextSize(16);
                        // The radio ID equals the list index, and onDeviceChecked uses it to index
                        // AppSettings.foundDevices.
                        newRadio.setId(i);
                        newRadio.setHeight(radioHeight);
                        if (ip.equals(AppSettings.serverAddress)) {
                            slct = i;
                        }
                        rg.addView(newRadio);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
            // With an empty device list there is no child, so nothing is checked.
            if (rg.getChildAt(slct) != null) {
                rg.check(rg.getChildAt(slct).getId());
            }
            rg.setOnCheckedChangeListener((group, which) -> onDeviceChecked(rg, nrCount, dialog, group, which));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            opView.setOnClickListener(view1 -> onSwapClick(dialog, view1));
            okView.setOnClickListener(view13 -> confirmSwap(ll, dialog, view13));
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            // A failure while building the dialog restores idle so that the menu can be used
            // again.
            BroadcastActivity.idle = true;
            if (deviceDialog != null) {
                deviceDialog.dismiss();
            }
        }
    }

    /**
     * Acts only when the selection has a non-empty IP that differs from the current server. It
     * then shuts down the current connection and points AppSettings at the new device. Finally it
     * reconnects with the PIN stored under the device's MAC in the "PIN" preferences; the PIN is
     * empty when there is no MAC or no stored value.
     */
    private void confirmSwap(LinearLayout ll, Dialog dialog, View view) {
        // ip starts empty for the comparison below and is later reused to hold the stored PIN.
        String ip = "";
        BroadcastActivity.idle = true;
        try {
            if (!selectedDeviceIp.equals(AppSettings.serverAddress) && !selectedDeviceIp.equals(ip)) {
                loadingLayout.setVisibility(View.VISIBLE);
                ll.setVisibility(View.GONE);
                new ServerShutdownTask(hostActivity);
                AppSettings.errorMessage = AppSettings.streamUrl = selectedDeviceName;
                AppSettings.serverAddress = selectedDeviceIp;
                AppSettings.pinPreferenceKey = selectedMac;
                if (!selectedMac.equals("")) {
                    SharedPreferences pinPreferences = getSharedPreferences("PIN", Context.MODE_PRIVATE);
                    ip = pinPreferences.getString(selectedMac, "");
                }
                connectToDevice(selectedMac, ip);
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            // The dialog is dismissed on every path, including the no-change case and exceptions.
            dialog.dismiss();
        }
    }

    /**
     * Reads the checked radio's ID, which equals its index in AppSettings.foundDevices, and copies
     * that device's IP, name and MAC into the selection fields. A missing mac_address gives an
     * empty string, so confirmSwap then skips the stored-PIN lookup.
     */
    private void onDeviceChecked(RadioGroup rg, int nrCount, Dialog dialog, RadioGroup group, int which) {
        try {
            int index = group.getChildAt(which).getId();
            if (index < nrCount) {
                JSONObject o = AppSettings.foundDevices.getJSONObject(index);
                selectedDeviceIp = o.optString("ip");
                selectedDeviceName = o.optString("name");
                selectedMac = o.optString("mac_address", "");
            }
        } catch (Exception e) {
            BroadcastActivity.idle = true;
            dialog.dismiss();
        }
    }

    /**
     * Closes the dialog and rescans. swapMode makes onScanFinished reopen the swap dialog with the
     * fresh, sorted device list.
     */
    private void onSwapClick(Dialog dialog, View view) {
        dialog.dismiss();
        swapMode = true;
        startScan();
    }

    /**
     * Stops the scan, then builds a multi-choice list of every found device except the connected
     * one, under an "all" row. Ticks are preset from AppSettings.multiRoomIps and each device's
     * status. OK saves the ticked IPs through deviceOkListener, and rescan runs startScan again.
     */
    private void showMultiDialog() {
        try {
            loadingLayout.setVisibility(View.GONE);
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            Intent intent = new Intent();
            intent.setClass(this, ScanService.class);
            intent.putExtra("option", "stop");
            startService(intent);
            if (deviceDialog != null) {
                deviceDialog.dismiss();
            }
            // dialogContainer is only ever null here, so inflate returns the inflated layout
            // itself, which is used as the dialog's custom title.
            View view = hostActivity.getLayoutInflater().inflate(R.layout.multi_device, dialogContainer);
            ImageView closeView = view.findViewById(R.id.iv_close);
            closeView.setOnClickListener(v -> onMultiCloseClick(v));
            TextView currView = view.findViewById(R.id.tv_curr_device);
            currView.setText(AppSettings.streamUrl);
            JSONArray foundDevices = AppSettings.foundDevices;
            int nrCount = foundDevices.length();
            // With at most one found device, a dialog with only the empty message and the rescan
            // button is shown instead of a list.
            if (nrCount > 1) {
                // Sized for one "all" row plus every device other than the current one.
                int others = 0;
                for (int i = 0; i < nrCount; i++) {
                    if (!foundDevices.getJSONObject(i).optString("ip").equals(AppSettings.serverAddress)) {
                        others++;
                    }
                }
                // For example, four found devices with one current give others = 3, so each array
                // holds four entries.
                deviceNames = new String[others + 1];
                deviceIps = new String[others + 1];
                deviceChecked = new boolean[others + 1];
                deviceNames[0] = hostActivity.getResources().getString(R.string.all);
                deviceIps[0] = "";
                deviceChecked[0] = false;
                int count = 0;
                int tally = 1;
                // index 0 is the "all" entry, the current device is left out
                for (int i = 0; i < nrCount; i++) {
                    JSONObject o = foundDevices.getJSONObject(i);
                    String ip = o.optString("ip");
                    String name = o.optString("name");
                    String status = o.optString("status");
                    if (!ip.equals(AppSettings.serverAddress)) {
                        deviceIps[tally] = ip;
                        deviceNames[tally] = name;
                        boolean isSet = false;
                        if (AppSettings.multiRoomIps.size() > 0) {
                            for (int k = 0; k < AppSettings.multiRoomIps.size(); k++) {
                                String lineIp = AppSettings.multiRoomIps.get(k);
                                if (lineIp.equals(ip)) {
                                    // A device starts ticked only if it was chosen before and its
                                    // status is OK or NONE; any other status starts unticked even
                                    // if it was chosen.
                                    if (status.equals("OK") || status.equals("NONE")) {
                                        count++;
                                        isSet = true;
                                        break;
                                    }
                                }
                            }
                        }
                        deviceChecked[tally] = isSet;
                        tally++;
                    }
                }
                // When every listed device is ticked, the "all" row starts ticked. With 3 of 3
                // ticked, as in the example above, deviceChecked[0] becomes true.
                if (count == deviceNames.length - 1) {
                    deviceChecked[0] = true;
                }
                deviceDialog = new AlertDialog.Builder(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                        .setCustomTitle(view)
                        .setMultiChoiceItems(deviceNames, deviceChecked, (dialog, which, isChecked) -> onDeviceCheckChanged(dialog, which, isChecked))
                        .setPositiveButton(R.string.ok, deviceOkListener)
                        .setNegativeButton(R.string.device_rescan, (dialog, which) -> onMultiRescan(dialog, which)).create();
                // Kept so that onDeviceCheckChanged can tick or untick rows on screen and not only
                // in the array.
                deviceListView = deviceDialog.getListView();
                deviceDialog.setCancelable(false);
            } else {
                deviceDialog = new AlertDialog.Builder(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                        .setCustomTitle(view).setMessage(R.string.empty)
                        .setPositiveButton(R.string.ok, deviceOkListener)
                        .setNegativeButton(R.string.device_rescan, (dialog, which) -> onEmptyRescanClick(dialog, which)).create();
                deviceDialog.setCancelable(false);
            }
            deviceDialog.show();
        } catch (Exception e) {
            // do nothing
        }
    }

    private void onMultiRescan(DialogInterface dialog, int which) {
        // The builder closes the dialog on this button. onScanFinished then chooses the next
        // dialog by swapMode.
        startScan();
    }

    private void onMultiCloseClick(View v) {
        // Closing without OK keeps AppSettings.multiRoomIps as it was.
        BroadcastActivity.idle = true;
        deviceDialog.dismiss();
    }

    private void onEmptyRescanClick(DialogInterface dialog, int which) {
        startScan();
    }

    /**
     * Keeps the "all" row consistent with the device rows. For example, with three devices,
     * ticking the third while two are ticked also ticks "all", and unticking any device unticks
     * it. Toggling "all" sets every row the same way.
     */
    private void onDeviceCheckChanged(DialogInterface dialog, int which, boolean isChecked) {
        deviceChecked[which] = isChecked;
        if (which != 0) {
            int count = 0;
            for (int i = 1; i < deviceNames.length; i++) {
                if (deviceChecked[i]) {
                    count++;
                }
            }
            if (count == deviceNames.length - 1) {
                deviceListView.setItemChecked(0, true);
                deviceChecked[0] = true;
            } else {
                deviceListView.setItemChecked(0, false);
                deviceChecked[0] = false;
            }
        } else {
            if (isChecked) {
                for (int i = 0; i < deviceNames.length; i++) {
                    deviceListView.setItemChecked(i, true);
                    deviceChecked[i] = true;
                }
            } else {
                for (int i = 0; i < deviceNames.length; i++) {
                    deviceListView.setItemChecked(i, false);
                    deviceChecked[i] = false;
                }
            }
        }
    }

    /**
     * After 1 s it starts ConnectRunnable with the new device's MAC and PIN (the swap's
     * ServerShutdownTask has left the old device).
     */
    private void connectToDevice(String mac, String pin) {
        try {
            Toast.makeText(hostActivity, R.string.pls_wait, Toast.LENGTH_SHORT).show();
            // ConnectRunnable and PinPollRunnable keep posting on this mainHandler until the
            // attempt ends.
            mainHandler = new Handler();
            ConnectRunnable connectRunnable = new ConnectRunnable(this, pin, mac);
            mainHandler.postDelayed(connectRunnable, 1000);
        } catch (Exception e) {
            // A failure here retries the saved device through restoreAfterFailure, which calls
            // this method again.
            restoreAfterFailure(true);
        }
    }

    /**
     * Returns AppSettings to the device saved in onCreate and hides the loading view. With b true,
     * it also reconnects to that device using its stored key and AppSettings.pinCode and shows a
     * failure toast. With b false, it only restores the settings.
     */
    final void restoreAfterFailure(boolean b) {
        try {
            loadingLayout.setVisibility(View.GONE);
            BroadcastActivity.idle = true;
            AppSettings.streamUrl = savedStreamUrl;
            AppSettings.serverAddress = savedServerAddress;
            AppSettings.pinPreferenceKey = savedPinKey;
            if (b) {
                connectToDevice(AppSettings.pinPreferenceKey, AppSettings.pinCode);
                Toast.makeText(hostActivity, R.string.conn_fail, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Shown by PinPollRunnable when AppSettings.pinState asks for a PIN. The title and error texts
     * replace "*" in their string resources with "PIN". The error line is visible only when
     * AppSettings.pinAttempts equals 2.
     */
    final void showPinDialog(String mac) {
        try {
            String column = "PIN";
            String temp = getResources().getString(R.string.pls_enter_column).replace("*", column);
            final String empty = temp;
            View view = View.inflate(this, R.layout.pin, null);
            TextView tv = view.findViewById(R.id.tv_title);
            tv.setText(empty);
            ImageView closeView = view.findViewById(R.id.iv_close);
            TextView msgView = view.findViewById(R.id.tv_msg);
            temp = getResources().getString(R.string.wrong_x).replace("*", column);
            final String wrong = temp;
            msgView.setText(wrong);
            if (AppSettings.pinAttempts == 2) {
                msgView.setVisibility(View.VISIBLE);
            } else {
                msgView.setVisibility(View.GONE);
            }
            final EditText editText1 = view.findViewById(R.id.edit_pin);
            TextView tv_reset = view.findViewById(R.id.tv_reset);
            TextView tv_ok = view.findViewById(R.id.tv_ok);
            final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            closeView.setOnClickListener(view14 -> onPinCloseClick(imm, editText1, dialog, view14));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            tv_ok.setOnClickListener(view13 -> submitPin(editText1, wrong, imm, dialog, mac, view13));
            tv_reset.setOnClickListener(view12 -> clearPin(editText1, view12));
            dialog.setCancelable(false);
            dialog.show();
            // Called after show so the PIN field is marked selected once the dialog is on screen.
            editText1.setSelected(true);
        } catch (Exception e) {
            BroadcastActivity.idle = true;
        }
    }

    /**
     * A blank or whitespace-only entry shows the error toast and keeps the dialog open. Otherwise
     * the keyboard is hidden and connectToDevice retries with the same MAC and the entered PIN,
     * which starts a new ConnectRunnable and PinPollRunnable cycle.
     */
    private void submitPin(EditText editText1, String wrong, InputMethodManager imm, Dialog dialog, String mac, View view) {
        try {
            String pin = editText1.getText().toString().trim();
            if (pin.equals("")) {
                Toast.makeText(getApplicationContext(), wrong, Toast.LENGTH_SHORT).show();
            } else {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
                }
                dialog.dismiss();
                connectToDevice(mac, pin);
            }
        } catch (Exception e) {
            dialog.dismiss();
        }
    }

    /**
     * Only empties the field; the dialog stays open for a new entry.
     */
    private static void clearPin(EditText editText1, View view) {
        editText1.setText(null);
    }

    /**
     * Closing the PIN dialog reverts to the saved device. It reconnects to that device only if
     * AppSettings.pinAttempts is above 0.
     */
    private void onPinCloseClick(InputMethodManager imm, EditText editText1, Dialog dialog, View view) {
        if (imm != null) {
            try {
                imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
            } catch (Exception e) {
                // do nothing
            }
        }
        BroadcastActivity.idle = true;
        restoreAfterFailure(AppSettings.pinAttempts > 0);
        dialog.dismiss();
    }

    /**
     * Called by PinPollRunnable once a PIN is accepted. AppSettings.isLoggedIn picks WifiActivity;
     * otherwise MainActivity is opened.
     */
    final void openWifiOrMain() {
        BroadcastActivity.navigating = true;
        Intent intent = new Intent();
        if (AppSettings.isLoggedIn) {
            intent.setClass(hostActivity, WifiActivity.class);
        } else {
            intent.setClass(hostActivity, MainActivity.class);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Checks the storage-read and microphone permissions. When both are held, or below Android 6.0
     * where runtime requests do not apply, it installs the record listeners. Otherwise it requests
     * the permissions while a rationale is due or either stored request count is still 0. After
     * that it shows a dialog that leads to the app's settings page.
     */
    public void checkPermissions() {
        SharedPreferences prefsSd = hostActivity.getSharedPreferences("permission_SD", MODE_PRIVATE);
        // Each counter lives in its own preferences file under the key "check" and records how
        // many times the request was made.
        int countSd = prefsSd.getInt("check", 0);
        SharedPreferences prefsRec = hostActivity.getSharedPreferences("permission_Record", MODE_PRIVATE);
        int countRec = prefsRec.getInt("check", 0);
        // Despite the names, these are true when the permission is missing.
        Boolean sdPermit = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        Boolean recordPermit = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        if ((sdPermit || recordPermit) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String message = "";
            if (sdPermit) {
                message += "--- " + getResources().getString(R.string.storage_unauthorized) + "\n";
            }
            if (recordPermit) {
                message += "--- " + getResources().getString(R.string.unauthorized) + " : " + getResources().getString(R.string.mic) + "\n";
            }
            // once both were denied for good, only the app settings can grant them
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || countSd == 0 || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || countRec == 0) {
                // Both counters are bumped on every request. After the first request, only the
                // rationale flags can trigger another one.
                SharedPreferences.Editor editor = null;
                editor = prefsSd.edit();
                editor.putInt("check", countSd + 1);
                editor.apply();
                editor = prefsRec.edit();
                editor.putInt("check", countRec + 1);
                editor.apply();
                final int REQUEST_STORAGE_AND_AUDIO = 291;
                ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO}, REQUEST_STORAGE_AND_AUDIO);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                builder.setTitle(R.string.intercom);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.set_permissions, (dialog, which) -> openAppSettings(dialog, which));
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        } else {
            initRecordButton();
        }
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        // navigating is cleared because this leaves the app. If the activity stops now, onStop
        // sets isAutoPlay true, and a later onDestroy sends quit to AppService.
        BroadcastActivity.navigating = false;
        Uri uri = Uri.parse("package:" + AppSettings.appPackage);
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        startActivity(settingsIntent);
    }

    /**
     * Starts ScanService and waits a fixed time rather than for a result. The first tick comes
     * after 200 ms and the rest every 1000 ms. The sixth tick, about 5.2 s in, calls
     * onScanFinished, which uses whatever AppSettings.foundDevices holds then.
     */
    private void startScan() {
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText(R.string.scan);
        Intent intent = new Intent();
        intent.setClass(this, ScanService.class);
        intent.putExtra("option", "scan");
        startService(intent);
        scanCount = 0;
        scanHandler = new Handler();
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanCount++;
                if (scanCount > 5) {
                    onScanFinished();
                } else {
                    scanHandler.postDelayed(this, 1000);
                }
            }
        }, 200);
    }

    /**
     * Until permissions are held, tapping the record button only repeats the permission check,
     * which may request them or show the settings dialog.
     */
    private void onIntercomClick(View v) {
        checkPermissions();
    }

    /**
     * Sorts AppSettings.foundDevices by name before either dialog is shown, so radio IDs and list
     * positions follow that order. swapMode decides which dialog opens.
     */
    private void onScanFinished() {
        try {
            statusText.setText(title);
            int nrCount = AppSettings.foundDevices.length();
            JSONArray jsonArray = AppSettings.foundDevices;
            // The list is copied out, sorted and rebuilt into a new JSONArray, because JSONArray
            // has no sort. An empty list is left as it is.
            if (nrCount > 0) {
                List<JSONObject> jsonValues = new ArrayList<>();
                for (int i = 0; i < nrCount; i++) {
                    jsonValues.add(jsonArray.getJSONObject(i));
                }
                Collections.sort(jsonValues, (first, second) -> compareByName(first, second));
                JSONArray jsonArraySorted = new JSONArray();
                for (int i = 0; i < nrCount; i++) {
                    jsonArraySorted.put(jsonValues.get(i));
                }
                AppSettings.foundDevices = jsonArraySorted;
            }
            if (swapMode) {
                showSwapDialog();
            } else {
                showMultiDialog();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Reads status and sid from the last server reply, keeping the text that follows each matching
     * tag. handleStatus runs from finally, so a parse error still reaches it with whatever was
     * read, or with empty strings if nothing was.
     */
    private void parseStatusXml() {
        XmlPullParser xpp = null;
        String status = "";
        String sid = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            String field = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    field = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (field != null) {
                        switch (field) {
                            case "status":
                                status = xpp.getText();
                                break;
                            case "sid":
                                sid = xpp.getText();
                                break;
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            handleStatus(status, sid);
        }
    }

    /**
     * Decides whether a broadcast poll should stop. Within 30 polls, an empty sid with an empty or
     * stop status stops; sid 6 shows the broadcast text; sid 7 or 14 stops; anything else keeps
     * polling. Past 30 polls, for example the 31st tick about 31 s after sending, it stops
     * regardless.
     */
    private void handleStatus(String status, String sid) {
        if (playPollCount <= 30) {
            if (sid.equals("") && (status.equals("") || status.equals("Stop Playing") || status.equals("Wiedergabe stoppen"))) {
                // idle must be true before stopBroadcast, because its handleExit call proceeds
                // only when idle is set.
                BroadcastActivity.idle = true;
                stopBroadcast(status);
                return;
            }
            switch (sid) {
                case "6":
                    statusText.setText(R.string.broadcast);
                    break;
                case "7":
                case "14":
                    BroadcastActivity.idle = true;
                    stopBroadcast("");
                    break;
                default:
                    break;
            }
        } else {
            BroadcastActivity.idle = true;
            stopBroadcast("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ScreenSizeReader(this);
        setContentView(R.layout.broadcast);
        AllApplication.getInstance().addActivity(this);
        NetworkAddressResolver resolver = new NetworkAddressResolver();
        // When the local address cannot be resolved, the screen goes straight to MainActivity
        // without setting up anything else.
        boolean z = resolver.resolveLocalAddress(this);
        if (z) {
            hostActivity = this;
            BroadcastActivity.idle = true;
            BroadcastActivity.navigating = false;
            BroadcastActivity.sendStarted = false;
            AppSettings.isAutoPlay = false;
            swapMode = false;
            // Saved so that a failed swap can return to the device this screen started with.
            savedStreamUrl = AppSettings.streamUrl;
            savedServerAddress = AppSettings.serverAddress;
            savedPinKey = AppSettings.pinPreferenceKey;
            loadingLayout = findViewById(R.id.ll_load);
            statusText = findViewById(R.id.tv_intercom);
            recordButton = findViewById(R.id.ib_intercom);
            // Temporary listener; initRecordButton replaces it once the permissions are held.
            recordButton.setOnClickListener(v -> onIntercomClick(v));
            Bundle bundle = getIntent().getExtras();
            // Without extras there is no mode to run, so the screen leaves immediately.
            if (bundle == null) {
                goToMain();
            } else {
                title = getResources().getString(R.string.intercom);
                option = bundle.getString("option", "broadcast");
                if (option.equals("message")) {
                    title = getResources().getString(R.string.voice_msg);
                }
                statusText.setText(title);
                String act = AppSettings.appPackage + ".BroadcastActivity";
                Intent intent = new Intent();
                intent.setClass(hostActivity, AppService.class);
                intent.putExtra("act", act);
                intent.putExtra("path", title);
                // AppService is told which activity and title are showing. onDestroy later sends
                // it quit if the user left the app.
                startService(intent);
                Toolbar toolbar = findViewById(R.id.tb);
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
                checkPermissions();

            }
        } else {
            BroadcastActivity.navigating = true;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The swap and multi-room items appear only in broadcast mode, when AppSettings.macAddress
        // is "Y", AppSettings.alexaLinked is "N" and the last scan found more than one device. The
        // home item is always hidden.
        if (AppSettings.macAddress.equals("Y") && AppSettings.alexaLinked.equals("N") && option.equals("broadcast")) {
            if (AppSettings.foundDevices.length() > 1) {
                MenuItem item = menu.findItem(R.id.action_swap);
                item.setVisible(true);
                item = menu.findItem(R.id.action_multi);
                item.setVisible(true);
            }
        }
        MenuItem item = menu.findItem(R.id.action_home);
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through handleExit, like the back key, so the device is notified after a
                // send.
                handleExit();
                return true;
            case R.id.action_swap:
                // A second tap while a dialog or send is in progress is ignored because idle is
                // false.
                if (BroadcastActivity.idle) {
                    BroadcastActivity.idle = false;
                    showSwapDialog();
                }
                return true;
            case R.id.action_multi:
                if (BroadcastActivity.idle) {
                    BroadcastActivity.idle = false;
                    showMultiDialog();
                }
                return true;
            case R.id.action_quit:
                showQuitDialog();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExit();
            return true;
        }
        // Other keys return false and are left for further handling.
        return false;
    }

    /**
     * Confirmation dialog for quitting the whole app. The close icon only dismisses it and does
     * not touch idle.
     */
    public void showQuitDialog() {
        View view = View.inflate(hostActivity, R.layout.alert, null);
        TextView titleView = view.findViewById(R.id.tv_alert_title);
        TextView msgView = view.findViewById(R.id.tv_alert_msg);
        TextView okView = view.findViewById(R.id.tv_ok);
        ImageView closeView = view.findViewById(R.id.iv_close);
        titleView.setText(R.string.quit);
        msgView.setText(R.string.msg_exit);
        final Dialog dialog = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeView.setOnClickListener(view1 -> dismissQuit(dialog, view1));
        okView.setText(R.string.yes);
        okView.setOnClickListener(view12 -> confirmQuit(dialog, view12));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    private static void dismissQuit(Dialog exitDialog, View view) {
        exitDialog.dismiss();
    }

    private void confirmQuit(Dialog exitDialog, View view) {
        exitDialog.dismiss();

        // idle stays false and the loading view stays up so that nothing else starts while
        // AppExitHelper shuts the app down. navigating keeps onStop from setting isAutoPlay, so
        // onDestroy sends no separate quit.
        BroadcastActivity.idle = false;
        loadingLayout.setVisibility(View.VISIBLE);
        BroadcastActivity.navigating = true;
        new AppExitHelper(hostActivity);
    }

    @Override
    public void onStop() {
        super.onStop();
        // isAutoPlay is true only when the activity stops without an in-app navigation.
        AppSettings.isAutoPlay = !navigating;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen metrics are read again because the size or orientation may have changed.
        new ScreenSizeReader(hostActivity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // storage and microphone request from checkPermissions
        if (requestCode == 291) {
            boolean success = true;
            // An empty grantResults array, as when the request is interrupted, leaves success true
            // and rechecks.
            for (int g : grantResults) {
                if (g != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }
            // A denial does nothing here; the next tap on the record button runs checkPermissions
            // again.
            if (success) {
                checkPermissions();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // isAutoPlay was set by onStop and is true only if the activity stopped without an
            // in-app navigation; AppService is then told to quit.
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(BroadcastActivity.this.hostActivity, AppService.class);
                startService(intent);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Orders devices by name. A missing name leaves the strings empty: if a lacks a name, both
     * stay empty and the result is 0. If only b lacks one, a sorts after it unless a's own name is
     * empty.
     */
    private static int compareByName(JSONObject a, JSONObject b) {
        String valA = "";
        String valB = "";
        try {
            valA = a.getString("name");
            valB = b.getString("name");
        } catch (JSONException e) {
            // do nothing
        }
        return valA.compareTo(valB);
    }

    /**
     * Starts AudioRecorder on filePath and a timer whose first tick comes after 500 ms, then every
     * 1000 ms while recording is set. The label is shown as 00:MM:SS; for example, 7 gives
     * 00:00:07 and 75 gives 00:01:15.
     */
    private void startRecording() {
        statusText.setText(R.string.hint_time);
        statusText.setTextColor(ContextCompat.getColor(hostActivity, R.color.blue_light));
        audioRecorder = AudioRecorder.create(false);
        audioRecorder.setOutputPath(filePath);
        audioRecorder.prepare();
        audioRecorder.start();
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recording) {
                    recordSeconds += 1;
                    String time = "";
                    if (recordSeconds < 10) {
                        time = "00:00:0" + recordSeconds;
                    } else if (recordSeconds < 60) {
                        time = "00:00:" + recordSeconds;
                    } else {
                        int mins = recordSeconds / 60;
                        int secs = recordSeconds % 60;
                        time = "00:";
                        if (mins < 10) {
                            time += "0";
                        }
                        time += mins + ":";
                        if (secs < 10) {
                            time += "0";
                        }
                        time += secs;
                    }
                    // recordings are limited to 30 seconds
                    if (recordSeconds >= 30) {
                        recording = false;
                        recordButton.setBackgroundResource(R.drawable.btn_intercom);
                        finishRecording();
                        time = "";
                    }
                    statusText.setText(time);
                    // The repost also happens on the 30th tick, but the next run then finds
                    // recording false and stops.
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 500);
    }

    /**
     * Stops the recorder. If the clip lasted more than one tick, it disables the button, sends the
     * file through BroadcastService and starts polling: /playinfo every second in broadcast mode,
     * or AppSettings.artistName in message mode. In broadcast mode, multi-room targets also get
     * the file through MultiRoomService. A clip of one tick or less is not sent, and the button
     * and hint are reset.
     */
    private void finishRecording() {
        // Set before the length check, so even an unsent clip makes handleExit go through
        // /gochild.
        sendStarted = true;
        if (mainHandler != null) {
            // Stops the recording timer before a new mainHandler is created for polling.
            mainHandler.removeCallbacksAndMessages(null);
        }
        statusText.setTextColor(ContextCompat.getColor(hostActivity, R.color.white));
        audioRecorder.stop();
        audioRecorder.release();
        audioRecorder.reset();
        // pad the end of the recording with silence
        byte[] pad = new byte[22050];
        // Opened in append mode, so 2 × 22050 = 44100 zero bytes are added after the recorded
        // data.
        try (FileOutputStream out = new FileOutputStream(filePath, true)) {
            out.write(pad, 0, pad.length);
            out.write(pad, 0, pad.length);
        } catch (Exception e) {
            // do nothing
        }
        if (recordFile.exists() && recordSeconds > 1) {
            recordButton.setEnabled(false);
            BroadcastActivity.idle = false;
            // Measured after padding, so the reported size includes the appended bytes.
            String size = String.valueOf(recordFile.length());
            mainHandler = new Handler();
            if (option.equals("broadcast")) {
                statusText.setText(R.string.send_msg);
                playPollCount = 0;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playPollCount += 1;
                        if (AppSettings.isSessionReady) {
                            String url = "http://" + AppSettings.serverAddress + "/playinfo";
                            new HttpRequest(url, 3000);
                            pollHandler = new Handler();
                            Runnable rnbl = new Runnable() {
                                @Override
                                public void run() {
                                    connectPoll();
                                }
                            };
                            // The status reply is parsed 500 ms after the request. A new
                            // pollHandler is created on every tick, so stopBroadcast cancels only
                            // the latest parse.
                            pollHandler.postDelayed(rnbl, 200 * 2 + 100);
                        }
                        mainHandler.postDelayed(this, 1000);
                    }
                }, 200);
            } else {
                statusText.setText(R.string.send_msg);
                AppSettings.artistName = "Send";
                sendPollCount = 0;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once AppSettings.artistName reads Done, the loop counts ticks. With the
                        // counter starting at 0, it stops on the fourth tick that sees Done, about
                        // 3 s later.
                        if (AppSettings.artistName.equals("Done")) {
                            if (sendPollCount > 2) {
                                BroadcastActivity.idle = true;
                                stopBroadcast("");
                                return;
                            } else {
                                sendPollCount += 1;
                            }
                        }
                        mainHandler.postDelayed(this, 1000);
                    }
                }, 500);
            }
            try {
                Intent intent = new Intent();
                intent.setClass(hostActivity, BroadcastService.class);
                intent.putExtra("option", "send");
                intent.putExtra("type", option);
                intent.putExtra("path", filePath);
                intent.putExtra("size", size);
                // From Android 8.0, a service that may run while the app is in the background is
                // started with startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intent);
                else
                    startService(intent);
            } catch (Exception e) {
                // do nothing
            }
            // Only the IPs confirmed in the multi-room dialog are targets, and message mode never
            // uses them.
            if (AppSettings.multiRoomIps.size() > 0 && option.equals("broadcast")) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, MultiRoomService.class);
                intent.putExtra("option", "play");
                intent.putExtra("path", filePath);
                intent.putExtra("file_name", getResources().getString(R.string.broadcast));
                intent.putExtra("mine_type", "audio/wav");
                intent.putExtra("size", size);
                startService(intent);
            }
        } else {
            recordButton.setBackgroundResource(R.drawable.btn_intercom);
            statusText.setText(R.string.rec_msg);
        }
    }

    /**
     * Cancels all pending polls, tells BroadcastService to stop, then exits through handleExit,
     * which callers prepare by setting idle. A non-empty message, such as a stop status, replaces
     * the label.
     */
    private void stopBroadcast(String message) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            if (!message.equals("")) {
                statusText.setText(message);
            }
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            Intent intent = new Intent();
            intent.setClass(hostActivity, BroadcastService.class);
            intent.putExtra("option", "stop");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
            handleExit();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Runs 500 ms after a /playinfo request and parses the reply only when the session reports
     * ready.
     */
    private void connectPoll() {
        if (AppSettings.isSessionReady) {
            parseStatusXml();
        }
    }
}
