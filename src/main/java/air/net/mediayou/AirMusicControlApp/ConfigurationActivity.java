/*
 * Builds a preference screen for the connected device that lets the user rename it, edit its SMS
 * text, check for and install software updates, switch to another discovered device, rescan, and
 * open the network and Alexa screens. The static idle flag is a single busy gate: every action
 * except opening the network screen starts only when idle is true and clears it, and the action's
 * close, result or failure path sets it back. Switching devices overwrites the AppSettings
 * connection fields, so onCreate snapshots them first and restoreOriginalDevice writes them back
 * when a connection or PIN step fails. A switch runs startConnection, then
 * SettingsConnectRunnable, then PinSaveRunnable, which either leaves for the next screen or calls
 * back into the fragment.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app2.AppSettings;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Settings screen for the connected device. All state is static so the nested fragment's static
 * listeners and the runnables in SettingsConnectRunnable and PinSaveRunnable share it. Every
 * server call follows one pattern: start an HttpRequest, poll AppSettings.isSessionReady on a
 * Handler, then read AppSettings.serverResponse.
 */
public class ConfigurationActivity extends AppCompatActivity {
    /**
     * Busy gate shared by all dialogs and requests: true means no operation is running, so a
     * second tap while one is in progress is ignored.
     */
    private static boolean idle;
    /**
     * Set once showUpdateResult handles NO or DONE; while true the update preference ignores
     * clicks. Only onCreate clears it again.
     */
    private static boolean updateFinished;
    /**
     * Prompt text read from R.string.pls_enter_column; saveDeviceName and saveSmsMessage replace
     * its * with their field label to build the empty-input toast.
     */
    private static String enterTemplate;
    /**
     * Last toast text built for an empty name or empty SMS entry.
     */
    private static String message;
    /**
     * Trimmed text from the rename dialog, kept static so sendDeviceName can read it after
     * saveDeviceName has validated it.
     */
    private static String deviceNameInput;
    /**
     * Device picked in the choice dialog. showDeviceChoiceDialog seeds these with the current
     * device and an empty MAC, onDeviceSelected overwrites them from foundDevices, and
     * confirmDeviceChoice applies them to AppSettings.
     */
    private static String selectedIp;
    private static String selectedName;
    private static String selectedMac;
    /**
     * Snapshot of AppSettings streamUrl, serverAddress and pinPreferenceKey taken in onCreate;
     * restoreOriginalDevice copies them back so a failed switch returns to the device the screen
     * opened with.
     */
    private static String originalName;
    private static String originalIp;
    private static String originalMac;
    /**
     * Used to hide the soft keyboard when a dialog closes or submits; every use is null-checked.
     */
    private static InputMethodManager inputManager;
    /**
     * The one dialog the screen tracks: loading, rename, choice, SMS or update. Each new dialog
     * replaces the field, so close, result and failure paths dismiss whichever was opened last;
     * showPinDialog keeps its PIN dialog in a local variable instead.
     */
    private static Dialog dialog;
    /**
     * Number of updatenewsw requests sent since the user confirmed an update; pollUpdateStatus
     * shows the waiting toast when it is a multiple of 3.
     */
    private static int updateCounter;
    /**
     * Handler that every polling loop reposts to. Each new request replaces it, and the runnables
     * read this field rather than a captured copy, so a loop still running moves to the newest
     * Handler on its next repost. SettingsConnectRunnable and PinSaveRunnable post through it too.
     */
    static Handler handler;
    /**
     * Count of PIN status checks made after the session became ready; SettingsConnectRunnable
     * zeroes it and PinSaveRunnable gives up once it passes 10.
     */
    static int retryCount;
    /**
     * Handler for the update progress polls started after the user confirms an update;
     * pollUpdateStatus and restoreOriginalDevice clear its queued callbacks.
     */
    private static Handler updateHandler;

    // Called when Activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception anywhere in this block skips the rest of it, including the fragment
        // transaction, and is swallowed.
        try {
            // keep track of this activity
            AllApplication.getInstance().addActivity(this);
            enterTemplate = getResources().getString(R.string.pls_enter_column);
            inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Both flags are static and outlive the activity, so each opening of the screen clears
            // the busy gate and the update-done state left by a previous visit.
            idle = true;
            updateFinished = false;
            // to keep server's device if changed and reconnect
            originalName = AppSettings.streamUrl;
            originalIp = AppSettings.serverAddress;
            originalMac = AppSettings.pinPreferenceKey;
            ActionBar abar = getSupportActionBar();
            if (abar != null) {
                // show back button on ActionBar
                abar.setDisplayHomeAsUpEnabled(true);
                abar.setDisplayShowHomeEnabled(true);
                abar.setTitle(R.string.settings);
                abar.show();
            }
            // Display the Settings Fragment as the main content.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        } catch (Exception ignored) {
        }
    }

    // Called to create Settings Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu and hides its home and quit items, which
        // onOptionsItemSelected does not handle.
        getMenuInflater().inflate(R.menu.main, menu);
        // hide unused menu options
        MenuItem menuItem = menu.findItem(R.id.action_home);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_quit);
        menuItem.setVisible(false);
        return true;
    }

    // Called to check for selected menu option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the ActionBar up arrow is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // if Home button clicked, close this activity
                finish();
                // Called right after finish() so the fade pair is used for this exit instead of
                // the default animation.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Preference fragment holding all of the screen's actions. Its instance fields, the
     * preferences and the host activity, are set in onCreatePreferences, so every handler below
     * assumes that method has already run.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Its summary shows AppSettings.errorMessage, which this screen uses as the display name
         * of the current device.
         */
        Preference deviceNamePreference;
        /**
         * Summary shows AppSettings.sessionToken while an update check runs and sw_latest once no
         * update is pending.
         */
        Preference updatePreference;
        /**
         * Not selectable; its summary shows AppSettings.trackUri, which parseSystemInfo fills from
         * the SW_Ver tag.
         */
        Preference versionPreference;
        NetworkInfo activeNetwork = null;
        /**
         * Host activity captured in onCreatePreferences; used for dialogs, toasts, the PIN
         * preferences and transitions, including from PinSaveRunnable.
         */
        Activity activity;

        // Recreate the original selected device info
        final void restoreOriginalDevice(boolean allow) {
            // close update processes
            if (updateHandler != null) {
                // Drops queued update polls first so none of them runs again against the restored
                // device.
                updateHandler.removeCallbacksAndMessages(null);
            }
            idle = true;
            if (dialog != null) {
                dialog.dismiss();
            }
            // to keep server's device if changed and reconnect previous device
            AppSettings.streamUrl = originalName;
            AppSettings.serverAddress = originalIp;
            AppSettings.pinPreferenceKey = originalMac;
            // With allow true it reconnects to the restored device through the same
            // startConnection path as a new choice, using the restored MAC and the PIN held in
            // AppSettings.pinCode, and tells the user the switch failed. With allow false only the
            // fields are written back.
            if (allow) {
                startConnection(AppSettings.pinPreferenceKey, AppSettings.pinCode);
                Toast.makeText(activity,
                        R.string.conn_fail,
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Open network info screen
        private boolean openNetInfo(Preference preference) {
            // Call Network Information Activity
            Intent intent = new Intent(activity, ConfigNetInfoActivity.class);
            // Opens regardless of idle, since it starts no request and shows no dialog on this
            // screen.
            startActivity(intent);
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            return true;
        }

        // Open Alexa info screen
        private boolean openAlexaFlow(Preference preference) {
            // Guarded by idle like the other request actions; a tap while busy does nothing but is
            // still reported as handled by returning true.
            if (idle) {
                idle = false;
                Intent intent = new Intent(activity, AlexaFlowActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
            return true;
        }

        // Show device name edit dialog
        private boolean showDeviceNameDialog(Preference preference) {
            // The click is consumed either way, but the dialog opens only when no other operation
            // is running.
            if (idle) {
                idle = false;
                // Shared enter layout: ll_enter is hidden and ll_load shown once a valid name is
                // sent.
                View view1 = View.inflate(getActivity(), R.layout.enter, null);
                LinearLayout processing_layout = view1.findViewById(R.id.ll_load);
                LinearLayout entry_layout = view1.findViewById(R.id.ll_enter);
                TextView title = view1.findViewById(R.id.tv_title);
                TextView key = view1.findViewById(R.id.tv_key);
                TextView clear = view1.findViewById(R.id.tv_reset);
                TextView ok = view1.findViewById(R.id.tv_ok);
                ImageView cancel = view1.findViewById(R.id.iv_close);
                final EditText code = view1.findViewById(R.id.edit_key);
                title.setText(R.string.dev_name_change);
                key.setText(R.string.dev_name);
                // Prefills the field with the current name; saveDeviceName compares against the
                // same value to detect an unchanged entry.
                code.setText(AppSettings.errorMessage);
                // Stored in the static field so the close, result and failure paths can dismiss
                // it.
                dialog = new Dialog(activity,
                        R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                // Close dialog when cancelled
                cancel.setOnClickListener(v12 -> closeNameDialog(code, v12));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view1);
                ok.setText(R.string.save);
                ok.setOnClickListener(v12 -> saveDeviceName(code, processing_layout, entry_layout, v12));
                // Clear the entered device name
                clear.setOnClickListener(v12 -> clearNameInput(code, v12));
                // Not cancelable, so the close icon, a finished save, or a failure path are the
                // ways out, and each of these resets idle.
                dialog.setCancelable(false);
                dialog.show();
            }
            return true;
        }

        // Clear the entered device name
        private static void clearNameInput(EditText code, View v) {
            // Empties the field only; nothing is sent and the dialog stays open.
            code.setText(null);
        }

        // Close the device name dialog
        private static void closeNameDialog(EditText code, View v) {
            try {
                // idle is reset before anything that might throw, so the gate reopens even if
                // hiding the keyboard or dismissing fails.
                idle = true;
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(code.getWindowToken(), 0);
                }
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        // Check and send the entered device name
        private void saveDeviceName(EditText code, LinearLayout processing_layout, LinearLayout entry_layout, View v) {
            try {
                Toast toast;
                // Input is trimmed, so a name made only of spaces counts as empty.
                deviceNameInput = code.getText().toString().trim();
                // Three outcomes: empty shows the enter prompt, unchanged shows no_change,
                // anything else switches to the loading view and sends. The first two leave the
                // dialog open for another try.
                if (deviceNameInput.equals("")) {
                    message = enterTemplate.replace("*",
                            activity.getResources().getString(R.string.dev_name));
                    toast = Toast.makeText(activity.getApplicationContext(),
                            message,
                            Toast.LENGTH_SHORT);
                } else if (deviceNameInput.equals(AppSettings.errorMessage)) {
                    toast = Toast.makeText(activity.getApplicationContext(),
                            R.string.no_change,
                            Toast.LENGTH_SHORT);
                } else {
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(code.getWindowToken(), 0);
                    }
                    processing_layout.setVisibility(View.VISIBLE);
                    // The dialog now stays in its loading view until showDeviceNameResult or the
                    // send failure path dismisses it.
                    entry_layout.setVisibility(View.GONE);
                    // Send entered information to the server
                    sendDeviceName();
                    // Returns before toast.show(), because toast is assigned only on the two
                    // rejection paths.
                    return;
                }
                toast.show();
            } catch (Exception ignored) {
                // close dialog
                idle = true;
            }
        }

        // Send the entered device name to the server and wait for the result
        private void sendDeviceName() {
            try {
                // Form-encodes the name, then doubles each %25, the encoded percent sign. Example:
                // typed 50% encodes to 50%25 and is sent as 50%25%25.
                String name = URLEncoder.encode(deviceNameInput, "UTF-8").replace("%25", "%25%25");
                String sent = name;
                String shown = name;
                // keep the name sent to the server within 64 bytes
                if (name.getBytes(StandardCharsets.UTF_8).length > 64) {
                    // drop whole characters from the typed name until its encoding fits, so no
                    // escape, UTF-8 sequence or doubled %25%25 is cut
                    String part = deviceNameInput;
                    // Encoded text is ASCII, so sent.length() equals the byte count tested above.
                    // Example: 30 copies of é encode to %C3%A9 each, 180 characters; each pass
                    // drops one é, and at 10 left the text is 60 characters and the loop stops.
                    while (sent.length() > 64) {
                        // offsetByCodePoints steps back one code point, so a surrogate pair such
                        // as an emoji is removed whole rather than split.
                        part = part.substring(0, part.offsetByCodePoints(part.length(), -1));
                        sent = URLEncoder.encode(part, "UTF-8").replace("%25", "%25%25");
                    }
                    // shown follows sent, so the name displayed after success matches what the
                    // server received, not the longer typed text.
                    shown = sent;
                }
                // Undoes the doubling and then the form encoding: 50%25%25 becomes 50%25 and then
                // 50%. Declared final so the runnable below can capture it.
                final String newName = URLDecoder.decode(shown.replace("%25%25", "%25"), "UTF-8");
                // The name is appended to the query already encoded; nothing else in the URL is
                // escaped.
                String url = "http://" + AppSettings.serverAddress + "/setdlnaname?name=" + sent;
                new HttpRequest(url, 30000);
                handler = new Handler();
                // Checks the shared ready flag once a second and reposts until it is set; there is
                // no tick limit, so it keeps polling until the flag turns true.
                final Runnable r = new Runnable() {
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            // check the result of the name change
                            showDeviceNameResult(newName);
                        } else {
                            handler.postDelayed(this, 1000);
                        }
                    }
                };
                handler.postDelayed(r, 1000);
            } catch (Exception ignored) {
                // close dialog
                idle = true;
                // Reached when encoding or request setup throws; the loading dialog closes without
                // any message.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }

        // Check the result of the device name update
        private void showDeviceNameResult(String name) {
            // res starts as the raw body, and text under an rt or result tag replaces it, so a
            // reply with neither tag is compared as a whole. tag_name holds the latest start tag
            // and is not cleared at end tags, so the last text event after such a tag is the value
            // kept.
            String res = AppSettings.serverResponse;
            try {
                // Namespace-aware, so getName returns the local tag name without a prefix.
                XmlPullParserFactory f = XmlPullParserFactory.newInstance();
                f.setNamespaceAware(true);
                XmlPullParser xpp = f.newPullParser();
                xpp.setInput(new StringReader(res));
                int eventType = xpp.getEventType();
                String tag_name = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag_name = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag_name != null) {
                            if (tag_name.equals("rt") || tag_name.equals("result")) {
                                res = xpp.getText();
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (Exception ignored) {
            } finally {
                // close dialog
                idle = true;
                // The finally block runs after success and after a parse failure alike, so the
                // dialog closes and idle resets on both.
                if (dialog != null) {
                    //close loading dialog
                    dialog.dismiss();
                }
                // Display the new device name if it was accepted
                if (!name.equals("") && res.equals("OK")) {
                    // Reached only when the result is exactly OK; any other result closes the
                    // dialog without a message and leaves errorMessage as it was.
                    AppSettings.errorMessage = name;
                    deviceNamePreference.setSummary(name);
                    Toast.makeText(getActivity(),
                            R.string.update_success,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Show device choice dialog
        private boolean showDeviceChoiceDialog(Preference preference) {
            if (idle) {
                idle = false;
                try {
                    LinearLayout processing_layout, choice_layout;
                    // ll_choice is hidden and ll_load shown once OK starts a connection.
                    View view1 = View.inflate(activity, R.layout.choice, null);
                    processing_layout = view1.findViewById(R.id.ll_load);
                    choice_layout = view1.findViewById(R.id.ll_choice);
                    TextView title = view1.findViewById(R.id.tv_title);
                    TextView ok = view1.findViewById(R.id.tv_ok);
                    ImageView cancel = view1.findViewById(R.id.iv_close);
                    RadioGroup rg = view1.findViewById(R.id.rg);
                    // Dismisses any earlier dialog still referenced before the static field is
                    // replaced.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = new Dialog(activity,
                            R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    title.setText(R.string.device_choose);
                    // Close dialog when cancelled
                    cancel.setOnClickListener(v12 -> dismissChoiceDialog(v12));
                    int index = 0, id = 0;
                    // Defaults are the current device with an empty MAC. The preselection below is
                    // checked before the change listener is attached, so it does not call
                    // onDeviceSelected; pressing OK without a new pick therefore hits the
                    // unchanged-device exit in confirmDeviceChoice.
                    selectedName = AppSettings.streamUrl;
                    selectedIp = AppSettings.serverAddress;
                    selectedMac = "";
                    RadioButton radioButton;
                    int len = AppSettings.foundDevices.length();
                    // Each row is 2.5 title line heights tall.
                    int height = (int) (2.5 * title.getLineHeight());
                    if (len > 0) {
                        // The do-while runs its body before testing, which the len > 0 check above
                        // allows; a failing entry ends the loop, keeping only the buttons already
                        // added.
                        do {
                            try {
                                JSONObject root = AppSettings.foundDevices.
                                        getJSONObject(index);
                                // optString returns an empty string for a missing key, so an entry
                                // without ip or name still gets a row.
                                String gu_ip = root.optString("ip");
                                String name = root.optString("name");
                                radioButton = new RadioButton(activity);
                                radioButton.setText(name);
                                radioButton.setTextSize(16);
                                // Each radio id equals its index in foundDevices, which is how
                                // onDeviceSelected maps a selection back to its entry.
                                radioButton.setId(index);
                                radioButton.setHeight(height);
                                // Matching is by IP; if no entry matches, id stays 0 and the first
                                // device is preselected.
                                if (gu_ip.equals(AppSettings.serverAddress)) {
                                    // remember the current device
                                    id = index;
                                }
                                rg.addView(radioButton);
                                index++;
                            } catch (Exception ignored) {
                                // abnormal device list
                                break;
                            }
                        } while (index < len);
                    }
                    // Automatically choose the current device as the default option
                    rg.check(rg.getChildAt(id).getId());
                    // Catch selection and alter the display
                    rg.setOnCheckedChangeListener((group, checkedId) ->
                            onDeviceSelected(rg, len, group, checkedId));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(view1);
                    ok.setOnClickListener(v12 -> confirmDeviceChoice(processing_layout, choice_layout, v12));
                    // Not cancelable, so the close icon, a failed selection or OK are the ways
                    // out.
                    dialog.setCancelable(false);
                    dialog.show();
                } catch (Exception ignored) {
                }
            }
            return true;
        }

        // Close device selection dialog
        private static void dismissChoiceDialog(View v) {
            // Cancels without touching the selected fields or AppSettings; the next opening
            // reseeds them.
            try {
                // close dialog
                idle = true;
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        // Handle device selection from list
        private static void onDeviceSelected(RadioGroup rg, int len, RadioGroup group, int checkedId) {
            // rg and group are the same RadioGroup. Because ids equal child indices,
            // getChildAt(checkedId) returns the checked button and id equals checkedId. Example:
            // checking the third row gives checkedId 2, so foundDevices entry 2 is read.
            try {
                int id = rg.getChildAt(checkedId).getId();
                // Only ids inside the list are looked up in foundDevices.
                if (id < len) {
                    JSONObject root = AppSettings.foundDevices.
                            getJSONObject(id);
                    selectedIp = root.optString("ip");
                    selectedName = root.optString("name");
                    // A missing mac_address gives an empty string, which confirmDeviceChoice
                    // treats as having no saved PIN to look up.
                    selectedMac = root.optString("mac_address", "");
                }
            } catch (Exception ignored) {
                // close dialog
                idle = true;
                // A failed lookup closes the dialog and reopens the gate, as the close icon does.
                dialog.dismiss();
            }
        }

        // Connect to the chosen device
        private void confirmDeviceChoice(LinearLayout processing_layout, LinearLayout choice_layout, View v) {
            // close dialog
            idle = true;
            // idle is reset first because every path below either closes the dialog or hands the
            // work to startConnection.
            try {
                // No switch when the chosen IP is the current one or empty; the dialog simply
                // closes.
                if (selectedIp.equals(AppSettings.serverAddress) ||
                        selectedIp.equals("")) {
                    dialog.dismiss();
                    return;
                }
                // to get new server's device if changed
                AppSettings.streamUrl = selectedName;
                // errorMessage takes the new name so the displayed name follows the chosen device.
                AppSettings.errorMessage = AppSettings.streamUrl;
                AppSettings.serverAddress = selectedIp;
                // These four writes are what restoreOriginalDevice undoes if the connection or PIN
                // step fails.
                AppSettings.pinPreferenceKey = selectedMac;
                String pin = "";
                // Check for saved PIN
                if (!selectedMac.equals("")) {
                    // PINs live in the PIN preferences file keyed by MAC, as PinSaveRunnable
                    // writes them; a missing key gives an empty PIN.
                    SharedPreferences getPin = activity.getSharedPreferences("PIN", Context.MODE_PRIVATE);
                    pin = getPin.getString(selectedMac, "");
                }
                // The dialog stays open in its loading view; showPinDialog or
                // restoreOriginalDevice dismisses it later.
                startConnection(selectedMac, pin);
                processing_layout.setVisibility(View.VISIBLE);
                choice_layout.setVisibility(View.GONE);
            } catch (Exception ignored) {
                dialog.dismiss();
            }
        }

        /**
         * Called from PinSaveRunnable when the device reports P. It closes the static dialog
         * first, then shows a PIN dialog held only in a local variable, so later dismissals
         * through the static field do not reach it; mac is passed on to the retry.
         */
        final void showPinDialog(String mac) {
            try {
                String msg;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Title reuses the pls_enter_column template with * replaced by PIN.
                msg = getResources().getString(R.string.pls_enter_column).replace("*", "PIN");
                View view1 = View.inflate(activity, R.layout.pin, null);
                TextView title = view1.findViewById(R.id.tv_title);
                title.setText(msg);
                final ImageView cancel = view1.findViewById(R.id.iv_close);
                TextView message = view1.findViewById(R.id.tv_msg);
                final String wrongMsg = getResources().getString(R.string.wrong_x).replace("*", "PIN");
                message.setText(wrongMsg);
                // The wrong-PIN line shows only when AppSettings.pinAttempts is exactly 2; for any
                // other count it stays hidden.
                if (AppSettings.pinAttempts == 2) message.setVisibility(View.VISIBLE);
                else message.setVisibility(View.GONE);
                final EditText code = view1.findViewById(R.id.edit_pin);
                TextView reset = view1.findViewById(R.id.tv_reset);
                TextView ok = view1.findViewById(R.id.tv_ok);
                // This local shadows the static field; the close and submit handlers receive it as
                // a parameter and dismiss it themselves.
                final Dialog dialog = new Dialog(activity,
                        R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                // A fresh InputMethodManager is fetched here and passed to the handlers instead of
                // the static one.
                final InputMethodManager inputManager = (InputMethodManager) activity.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                cancel.setOnClickListener(v12 -> onPinCloseClicked(inputManager, code, dialog, v12));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view1);
                ok.setOnClickListener(v1 -> onPinSubmitClicked(code, wrongMsg, inputManager, dialog, mac, v1));
                reset.setOnClickListener(v13 -> clearPinInput(code, v13));
                dialog.setCancelable(false);
                dialog.show();
                code.setSelected(true);
            } catch (Exception ignored) {
                // close dialog
                idle = true;
            }
        }

        private void onPinCloseClicked(InputMethodManager inputManager, EditText code, Dialog dialog, View v) {
            // Keyboard errors are ignored so the restore below always runs; it reconnects to the
            // original device only when pinAttempts is above 0, otherwise it just writes the saved
            // fields back.
            try {
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow
                            (code.getWindowToken(), 0);
                }
            } catch (Exception ignored) {
            }
            // close dialog
            idle = true;
            // recreate the original selected device if exists
            restoreOriginalDevice(AppSettings.pinAttempts > 0);
            dialog.dismiss();
        }

        private static void clearPinInput(EditText code, View v) {
            code.setText(null);
        }

        private void onPinSubmitClicked(EditText code, String msg, InputMethodManager inputManager, Dialog dialog, String mac, View v1) {
            try {
                // An empty PIN shows the wrong-PIN text as a toast and keeps the dialog open.
                String pin = code.getText().toString().trim();
                if (pin.equals("")) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).
                            show();
                } else {
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow
                                (code.getWindowToken(), 0);
                    }
                    dialog.dismiss();
                    // Retries the whole connection with the typed PIN; a device answering P again
                    // brings PinSaveRunnable back to showPinDialog.
                    startConnection(mac, pin);
                }
            } catch (Exception ignored) {
                dialog.dismiss();
            }
        }

        // Read the device name from the server response
        private void loadDeviceName() {
            // Text under a name tag is written straight into AppSettings.errorMessage, so a reply
            // without that tag keeps the previous value.
            String res = AppSettings.serverResponse;
            try {
                XmlPullParserFactory f = XmlPullParserFactory.newInstance();
                f.setNamespaceAware(true);
                XmlPullParser xpp = f.newPullParser();
                xpp.setInput(new StringReader(res));
                int eventType = xpp.getEventType();
                String tag_name = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag_name = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag_name != null) {
                            if (tag_name.equals("name")) {
                                AppSettings.errorMessage = xpp.getText();
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (Exception ignored) {
            } finally {
                // Runs even when parsing fails, so the loading dialog opened in
                // onCreatePreferences always closes.
                if (dialog != null) {
                    //close loading dialog
                    dialog.dismiss();
                }
                // Display current device and its version
                deviceNamePreference.setSummary(AppSettings.errorMessage);
                // Summaries are refreshed from AppSettings whether or not a name was found.
                versionPreference.setSummary(AppSettings.trackUri);
                idle = true;
                // Get system info once the device name request has finished
                if (AppSettings.trackUri.equals("")) {
                    // A version already known, even from an earlier visit, skips this request.
                    requestSystemInfo();
                }
            }
        }

        // Start polling for system information
        private void requestSystemInfo() {
            // Polls every 500 ms instead of 1000 ms. It neither checks nor clears idle, so it can
            // start while the name request's gate is still closed, and it replaces the shared
            // handler when it starts.
            String url = "http://" + AppSettings.serverAddress + "/GetSystemInfo";
            new HttpRequest(url, 30000);
            handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        parseSystemInfo();
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            };
            handler.postDelayed(r, 500);
        }

        // Parse system info from server response
        private void parseSystemInfo() {
            // Collects eleven tags into locals, then copies each non-empty one into its
            // AppSettings field, so a missing or empty tag keeps the earlier value.
            String res = AppSettings.serverResponse;
            try {
                XmlPullParserFactory f = XmlPullParserFactory.newInstance();
                f.setNamespaceAware(true);
                XmlPullParser xpp = f.newPullParser();
                xpp.setInput(new StringReader(res));
                int eventType = xpp.getEventType();
                String tag_name;
                // Empty defaults let the copy step tell an absent tag from a real value.
                String r1 = "", r2 = "", r3 = "", r4 = "", r5 = "";
                String r6 = "", r7 = "", r8 = "", r9 = "", r10 = "";
                String r11 = "";
                tag_name = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag_name = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag_name != null) {
                            // Text seen before any start tag, or null text, is ignored.
                            String text = xpp.getText();
                            if (text != null) {
                                // Mapping: SW_Ver to trackUri, status to coverUrl, MAC to
                                // playlistName, SSID to deviceName, IP to lyricsText, Subnet to
                                // genreName, Gateway to yearText, DNS1 to folderPath, DNS2 to
                                // queueName, Signal to searchQuery, Encryption to sortOrder.
                                switch (tag_name) {
                                    case "SW_Ver":
                                        r1 = text;
                                        break;
                                    case "status":
                                        r2 = text;
                                        break;
                                    case "MAC":
                                        r3 = text;
                                        break;
                                    case "SSID":
                                        r4 = text;
                                        break;
                                    case "IP":
                                        r5 = text;
                                        break;
                                    case "Subnet":
                                        r6 = text;
                                        break;
                                    case "Gateway":
                                        r7 = text;
                                        break;
                                    case "DNS1":
                                        r8 = text;
                                        break;
                                    case "DNS2":
                                        r9 = text;
                                        break;
                                    case "Signal":
                                        r10 = text;
                                        break;
                                    case "Encryption":
                                        r11 = text;
                                        break;
                                }
                            }
                        }
                    }
                    eventType = xpp.next();
                }
                // Copies happen only after the whole document parsed; an exception mid-document
                // skips every copy, even for tags already read.
                if (!r1.equals("")) {
                    AppSettings.trackUri = r1;
                }
                if (!r2.equals("")) {
                    AppSettings.coverUrl = r2;
                }
                if (!r3.equals("")) {
                    AppSettings.playlistName = r3;
                }
                if (!r4.equals("")) {
                    AppSettings.deviceName = r4;
                }
                if (!r5.equals("")) {
                    AppSettings.lyricsText = r5;
                }
                if (!r6.equals("")) {
                    AppSettings.genreName = r6;
                }
                if (!r7.equals("")) {
                    AppSettings.yearText = r7;
                }
                if (!r8.equals("")) {
                    AppSettings.folderPath = r8;
                }
                if (!r9.equals("")) {
                    AppSettings.queueName = r9;
                }
                if (!r10.equals("")) {
                    AppSettings.searchQuery = r10;
                }
                if (!r11.equals("")) {
                    AppSettings.sortOrder = r11;
                }
            } catch (Exception ignored) {
            } finally {
                // Resets idle even though this request never cleared it, and refreshes the version
                // summary from whatever trackUri now holds.
                idle = true;
                // Display current device version
                versionPreference.setSummary(AppSettings.trackUri);
            }
        }

        // Read the SMS text from the server response
        private void loadSmsMessage() {
            // text starts empty, so a reply without an SMSMsg tag opens the editor blank.
            String res = AppSettings.serverResponse;
            String text = "";
            try {
                XmlPullParserFactory f = XmlPullParserFactory.newInstance();
                f.setNamespaceAware(true);
                XmlPullParser xpp = f.newPullParser();
                xpp.setInput(new StringReader(res));
                int eventType = xpp.getEventType();
                String tag_name = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag_name = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag_name != null) {
                            if (tag_name.equals("SMSMsg")) {
                                String value = xpp.getText();
                                if (value != null) text = value;
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (Exception ignored) {
                // A parse failure takes the same restart path as an INVALID or Error reply, and
                // returns so no dialog opens.
                AllApplication.getInstance().restartApp(activity);
                return;
            }
            // INVALID matches anywhere in the body, while Error must be the entire body.
            if (res.contains("INVALID") || res.equals("Error")) {
                AllApplication.getInstance().restartApp(activity);
            } else {
                showSmsDialog(text);
            }
        }

        /**
         * Reuses the rename dialog's enter layout with SMS labels; message is the server's current
         * text, passed on to saveSmsMessage for the unchanged check.
         */
        private void showSmsDialog(String message) {
            try {
                // Show a dialog to save updated SMS text
                LinearLayout processing_layout, entry_layout;
                View view1 = View.inflate(getActivity(), R.layout.enter, null);
                processing_layout = view1.findViewById(R.id.ll_load);
                entry_layout = view1.findViewById(R.id.ll_enter);
                TextView title = view1.findViewById(R.id.tv_title);
                TextView key = view1.findViewById(R.id.tv_key);
                TextView clear = view1.findViewById(R.id.tv_reset);
                TextView ok = view1.findViewById(R.id.tv_ok);
                ImageView cancel = view1.findViewById(R.id.iv_close);
                final EditText code = view1.findViewById(R.id.edit_key);
                title.setText(R.string.sms_setup);
                key.setText(R.string.sms);
                code.setText(message);
                // Stored in the static field so closeKeyDialog and showSmsResult can dismiss it.
                dialog = new Dialog(activity,
                        R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                // Close dialog when cancelled
                cancel.setOnClickListener(v12 -> closeKeyDialog(code, v12));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view1);
                ok.setText(R.string.save);
                // Update SMS text on the server
                ok.setOnClickListener(v12 -> saveSmsMessage(code, message, processing_layout, entry_layout, v12));
                // Clear the entered SMS text
                clear.setOnClickListener(v13 -> clearKeyInput(code, v13));
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception ignored) {
            }
        }

        private void saveSmsMessage(EditText code, String message, LinearLayout processing_layout, LinearLayout entry_layout, View v) {
            try {
                Toast toast;
                // Trimmed before checking, so spaces alone count as empty.
                String text = code.getText().toString().trim();
                String coded;
                // Same three-way check as saveDeviceName, plus a length limit on the encoded form.
                if (text.equals("")) {
                    // Qualified with the class name because the parameter message shadows the
                    // static field here.
                    ConfigurationActivity.message = enterTemplate.replace("*",
                            activity.getResources().getString(R.string.sms));
                    toast = Toast.makeText(activity.getApplicationContext(),
                            ConfigurationActivity.message,
                            Toast.LENGTH_SHORT);
                } else if (text.equals(message)) {
                    toast = Toast.makeText(activity.getApplicationContext(),
                            R.string.no_change,
                            Toast.LENGTH_SHORT);
                } else {
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(code.getWindowToken(), 0);
                    }
                    // The 160 limit applies to the form-encoded text, not to what was typed.
                    // Example: hello world encodes to hello+world, 11 characters, while 30 é
                    // characters encode to 180 and are rejected.
                    coded = URLEncoder.encode(text, "UTF-8");
                    if (coded.length() <= 160) {
                        processing_layout.setVisibility(View.VISIBLE);
                        entry_layout.setVisibility(View.GONE);
                        // Send entered text to the server
                        sendSmsMessage(coded);
                        // Returns before toast.show(), since toast is assigned only on the
                        // rejection paths.
                        return;
                    }
                    // Assigns the parameter, not the static field; NN in max_alert becomes 160.
                    message = activity.getResources().getString(R.string.max_alert).replace("NN", "160");
                    toast = Toast.makeText(activity.getApplicationContext(),
                            message,
                            Toast.LENGTH_SHORT);
                }
                toast.show();
            } catch (Exception ignored) {
                // close dialog
                idle = true;
            }
        }

        // Clear the entered SMS text
        private static void clearKeyInput(EditText code, View v) {
            code.setText(null);
        }

        // Close the SMS text dialog
        private static void closeKeyDialog(EditText code, View v) {
            try {
                // idle is reset before the keyboard and dismiss calls so the gate reopens even if
                // they throw.
                idle = true;
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(code.getWindowToken(), 0);
                }
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        // Send the entered SMS text to the server
        private void sendSmsMessage(String text) {
            // text arrives already encoded by saveSmsMessage and is appended as is.
            String url = "http://" + AppSettings.serverAddress + "/SetSMSMsg?msg=" + text;
            new HttpRequest(url, 30000);
            handler = new Handler();
            // Polls once a second with no tick limit until the shared ready flag is set.
            final Runnable r = new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // SMS text sent to the server
                        // Show whether it was updated successfully or not
                        showSmsResult();
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(r, 1000);
        }

        // Check result of SMS text update
        private void showSmsResult() {
            try {
                String msg;
                // Any body containing OK anywhere counts as success; no XML is parsed here.
                if (AppSettings.serverResponse.contains("OK")) {
                    msg = getResources().getString(R.string.update_success);
                } else {
                    msg = getResources().getString(R.string.update_fail);
                }
                Toast.makeText(getActivity(),
                        msg,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            } finally {
                // close dialog
                idle = true;
                // Runs after the toast or after a failed resource lookup, so the gate reopens and
                // the dialog closes either way.
                if (dialog != null) {
                    //close loading dialog
                    dialog.dismiss();
                }
            }
        }

        // initialize all the stuff
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // init fields and options from the corresponding preference XML file
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // Set first because every listener and request below uses it.
            activity = getActivity();
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != (connMgr)) {
                activeNetwork = connMgr.getActiveNetworkInfo();
            }
            // Fetches system info only when no version is known yet. If the device name is also
            // unknown, loadDeviceName fetches it after the name request.
            if (AppSettings.trackUri.equals("") && !AppSettings.streamUrl.equals("")) {
                // Get system info like version number etc.
                requestSystemInfo();
            }
            // findPreference results are used without null checks, so each key used here must
            // exist in R.xml.preferences.
            deviceNamePreference = findPreference(
                    "pf_device_name");
            // To edit device name
            deviceNamePreference.setOnPreferenceClickListener(preference -> showDeviceNameDialog(preference));

            Preference alexaPreference = findPreference(
                    "pf_alexa");
            // shuffleFlag N removes the whole ALEXA category; otherwise the summary offers logout
            // when alexaAuthState is Y and sign-in for any other value.
            if (AppSettings.shuffleFlag.equals("N")) {
                PreferenceCategory amazon = (PreferenceCategory) findPreference("ALEXA");
                getPreferenceScreen().removePreference(amazon);
            } else alexaPreference.setSummary
                    (AppSettings.alexaAuthState.equals("Y") ?
                            R.string.logout : R.string.sign_in_amazon);
            // To open the Alexa screen
            alexaPreference.setOnPreferenceClickListener(preference -> openAlexaFlow(preference));
            updatePreference = findPreference(
                    "pf_sw");
            // To check for software update
            updatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both the gate and updateFinished must allow it; once a check ends with NO or
                    // DONE, later clicks do nothing for the rest of this visit.
                    if (idle && !updateFinished) {
                        idle = false;
                        updatePreference.setSummary
                                (AppSettings.sessionToken);
                        // The reply goes to checkUpdateStatus, which passes its result tag text to
                        // showUpdateResult.
                        String url = "http://" + AppSettings.serverAddress + "/checknewsw";
                        new HttpRequest(url, 30000);
                        handler = new Handler();
                        final Runnable r = new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    // check for software update result
                                    checkUpdateStatus();
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        };
                        handler.postDelayed(r, 1000);
                    }
                    return true;
                }
            });
            // No idle check here; rescanDevices applies the gate itself.
            findPreference(
                    "pf_rescan").setOnPreferenceClickListener(preference ->
                    rescanDevices(preference));
            Preference choosePreference = findPreference("pf_choose");
            // With exactly one found device there is nothing to choose, so the choose entry is
            // removed from the device group; with zero or several devices it opens the choice
            // dialog.
            if (AppSettings.foundDevices.length() == 1) {
                Preference devicePreference = findPreference("device");
                Objects.requireNonNull(devicePreference);
                ((PreferenceGroup) devicePreference).
                        removePreference(choosePreference);
            } else
                choosePreference.setOnPreferenceClickListener(preference ->
                        showDeviceChoiceDialog(preference));
            versionPreference = findPreference(
                    "pf_device_version");
            versionPreference.setSelectable(false);
            findPreference("pf_net").
                    setOnPreferenceClickListener(preference -> openNetInfo(preference));
            Preference smsPreference = findPreference("pf_sms");
            // The SMS category is removed unless playerState is Y.
            if (!AppSettings.playerState.equals("Y")) {
                PreferenceCategory sms = (PreferenceCategory) findPreference("SMS");
                getPreferenceScreen().removePreference(sms);
            }
            smsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Fetches the current SMS text first; the editor opens only after
                    // loadSmsMessage has read it.
                    if (idle) {
                        idle = false;
                        String url = "http://" + AppSettings.serverAddress + "/GetSMSMsg";
                        new HttpRequest(url, 30000);
                        handler = new Handler();
                        final Runnable r = new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    // fetch SMS text information
                                    loadSmsMessage();
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        };
                        handler.postDelayed(r, 1000);
                    }
                    return true;
                }
            });
            // to show loading page
            View view1 = View.inflate(getActivity(), R.layout.choice, null);
            LinearLayout processing_layout = view1.findViewById(R.id.ll_load);
            LinearLayout choice_layout = view1.findViewById(R.id.ll_choice);
            processing_layout.setVisibility(View.VISIBLE);
            choice_layout.setVisibility(View.GONE);
            // An empty streamUrl means no device name is known yet, so a blocking loading dialog
            // stays up while getdlnaname runs; otherwise the stored values are shown at once.
            if (AppSettings.streamUrl.equals("")) {
                // show a loading dialog
                dialog = new Dialog(activity,
                        R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view1);
                dialog.setCancelable(false);
                dialog.show();
                // to load connected device and name if available
                idle = false;
                String url = "http://" + AppSettings.serverAddress + "/getdlnaname";
                new HttpRequest(url, 30000);
                handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            // read the device name
                            loadDeviceName();
                        } else {
                            handler.postDelayed(this, 1000);
                        }
                    }
                };
                handler.postDelayed(r, 1000);
            } else {
                // Display and show the currently saved device information
                if (null == AppSettings.errorMessage) {
                    // Fills errorMessage from streamUrl only when it is null; an empty string is
                    // kept as is.
                    AppSettings.errorMessage = AppSettings.streamUrl;
                }
                deviceNamePreference.setSummary(AppSettings.errorMessage);
                versionPreference.setSummary(AppSettings.trackUri);
            }
        }

        // Close the update dialog and mark the update as done
        private void dismissUpdateDialog(View v) {
            // close loading dialog
            dialog.dismiss();
            // change update status and finish the process
            AppSettings.currentYear = "DONE";
            // DONE makes showUpdateResult reset idle, set updateFinished and show sw_latest, so
            // declining the update stops further checks for this visit.
            showUpdateResult(AppSettings.currentYear);
        }

        /**
         * Runs from the alert shown after a successful update: closes it and hands the activity to
         * AppExitHelper.
         */
        private void onOkClicked(View view12) {
            // close SW Update alert dialog
            dialog.dismiss();
            new AppExitHelper(activity);
        }

        // check for software update result
        private void checkUpdateStatus() {
            // A parse failure maps to ERROR, which showUpdateResult reports as a failed update. A
            // body without a result tag is passed on whole and matches a case only if it is
            // exactly one of the known words.
            String res = AppSettings.serverResponse;
            try {
                XmlPullParserFactory f = XmlPullParserFactory.newInstance();
                f.setNamespaceAware(true);
                XmlPullParser xpp = f.newPullParser();
                xpp.setInput(new StringReader(res));
                int eventType = xpp.getEventType();
                String tag_name = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag_name = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag_name != null) {
                            if (tag_name.equals("result")) {
                                res = xpp.getText();
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (Exception xe) {
                res = "ERROR";
            } finally {
                // update the software update status on the screen
                showUpdateResult(res);
            }
        }

        // Check if software update available or not
        private void showUpdateResult(String res) {
            // Dispatches on the result word: YES offers the update, OK confirms it finished,
            // PROCESSING, ERROR and FAIL report failure, NO and DONE mark the check done. Only YES
            // and OK reach the dialog code at the end; the others return early.
            String msg;
            View view = View.inflate(activity, R.layout.alert, null);
            TextView title = view.findViewById(R.id.tv_alert_title);
            TextView message = view.findViewById(R.id.tv_alert_msg);
            TextView ok = view.findViewById(R.id.tv_ok);
            ImageView cancel = view.findViewById(R.id.iv_close);
            LinearLayout processing_layout = view.findViewById(R.id.ll_load);
            LinearLayout update_layout = view.findViewById(R.id.ll_alert);
            switch (res) {
                case "YES":
                    title.setText(R.string.sw_text);
                    message.setText(R.string.sw_msg);
                    dialog = new Dialog(activity,
                            R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    // Close dialog when cancelled
                    cancel.setOnClickListener(this::dismissUpdateDialog);
                    ok.setText(R.string.yes);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            processing_layout.setVisibility(View.VISIBLE);
                            update_layout.setVisibility(View.GONE);
                            // The send count restarts at 0 for each confirmed update.
                            updateCounter = 0;
                            Toast.makeText(activity,
                                    getResources().getString(R.string.sw_update),
                                    Toast.LENGTH_LONG).show();
                            // Outer loop: every second, when the shared ready flag is set, it
                            // sends updatenewsw, counts the send and starts an inner poll on a new
                            // updateHandler. It reposts itself whether or not it sent, so only
                            // pollUpdateStatus clearing the handlers ends it.
                            handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        // send update command
                                        String url = "http://" + AppSettings.serverAddress + "/updatenewsw";
                                        // Uses a 5000 timeout, shorter than the 30000 used by
                                        // every other request on this screen.
                                        new HttpRequest(url, 5000);
                                        // Counted per send, not per poll.
                                        updateCounter++;
                                        // check the update status
                                        updateHandler = new Handler();
                                        final Runnable r = new Runnable() {
                                            public void run() {
                                                if (AppSettings.isSessionReady) {
                                                    pollUpdateStatus();
                                                } else {
                                                    updateHandler.postDelayed(this, 1000);
                                                }
                                            }
                                        };
                                        updateHandler.postDelayed(r, 1000);
                                    }
                                    // Reposted unconditionally, so sending continues while the
                                    // status stays PROCESSING.
                                    handler.postDelayed(this, 1000);
                                }
                            };
                            handler.postDelayed(r, 1000);
                        }
                    });
                    break;
                case "PROCESSING":
                case "ERROR":
                case "FAIL":
                    // idle reopens and the status becomes DONE, but updateFinished stays false, so
                    // the user can check again.
                    idle = true;
                    // mark the update as done and report the failure
                    AppSettings.currentYear = "DONE";
                    msg = getResources().getString(R.string.sw_text) + " : " + getResources().getString(R.string.sw_fail);
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    return;
                // Shown after pollUpdateStatus sees OK; the close icon is hidden, so the button,
                // which runs onOkClicked, is the only way out.
                case "OK":
                    title.setText(R.string.sw_latest);
                    message.setText(R.string.msg_sw_update);
                    dialog = new Dialog(activity,
                            R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    // hide the close button
                    cancel.setVisibility(View.GONE);
                    ok.setText(R.string.ok);
                    ok.setOnClickListener(this::onOkClicked);
                    break;
                case "NO":
                // Nothing to install: the summary changes to sw_latest and updateFinished blocks
                // further checks on this visit.
                case "DONE":
                    idle = true;
                    updateFinished = true;
                    AppSettings.currentYear = "DONE";
                    updatePreference.setSummary(R.string.sw_latest);
                    return;
                // Any other word returns without a dialog and without touching idle or
                // updateFinished.
                default:
                    return;
            }
            // Reached only from YES and OK, both of which created a new dialog above.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        }

        // check software update progress
        private void pollUpdateStatus() {
            // Same result tag read as checkUpdateStatus, except that null text is skipped and a
            // parse failure is handled as FAIL right away.
            String res = AppSettings.serverResponse;
            try {
                XmlPullParserFactory f = XmlPullParserFactory.newInstance();
                f.setNamespaceAware(true);
                XmlPullParser xpp = f.newPullParser();
                xpp.setInput(new StringReader(res));
                int eventType = xpp.getEventType();
                String tag_name = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag_name = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (tag_name != null) {
                            if (tag_name.equals("result")) {
                                String lang = xpp.getText();
                                if (null != lang)
                                    res = lang;
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (Exception ignored) {
                // close checking the download status
                updateHandler.removeCallbacksAndMessages(null);
                // close update checking status
                handler.removeCallbacksAndMessages(null);
                // close software update loading dialog
                dialog.dismiss();
                // update the Software update status to fail on the list item
                AppSettings.currentYear = "FAIL";
                // A parse failure has already stopped both loops and closed the loading dialog
                // before FAIL is reported.
                showUpdateResult(AppSettings.currentYear);
                return;
            }
            // PROCESSING keeps both loops running; any other word ends the update, and only OK
            // counts as success.
            if (!res.equals("PROCESSING")) {
                // close checking the download status
                updateHandler.removeCallbacksAndMessages(null);
                // close update checking status
                handler.removeCallbacksAndMessages(null);
                // close software update loading dialog
                dialog.dismiss();
                // check whether the software has been updated successfully or not
                if (res.equals("OK")) {
                    // software update successful
                    AppSettings.currentYear = "OK";
                } else {
                    AppSettings.currentYear = "FAIL";
                }
                showUpdateResult(AppSettings.currentYear);
            } else {
                // Software update in process
                // Ask user to wait if software update in process
                if ((updateCounter % 3) == 0) {
                    // The wait toast appears only on polls made while the send count is 3, 6, 9
                    // and so on.
                    Toast.makeText(activity, getResources().getString(R.string.sw_update),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        private boolean rescanDevices(Preference preference) {
            // Leaves through onBackPressed after setting AppSettings.isServerOnline; idle is not
            // reset here, so it stays false until onCreate runs again.
            if (idle) {
                idle = false;
                // set the rescan flag and return to the previous screen
                AppSettings.isServerOnline = true;
                activity.onBackPressed();
            }
            return true;
        }

        // Create a new connection and connect to the server
        private void startConnection(String mac_address, String pin) {
            // Constructs ServerShutdownTask with the activity, then after 1000 ms hands the MAC
            // and PIN to SettingsConnectRunnable, which waits for the session and moves on to
            // PinSaveRunnable. If starting throws, the original device is restored and
            // reconnected.
            try {
                new ServerShutdownTask(activity);
                // A new Handler replaces the shared field, so the connection chain posts through
                // it from here on.
                handler = new Handler();
                // check for connection status message
                handler.postDelayed(new SettingsConnectRunnable(this, pin, mac_address), 1000);
            } catch (Exception e) {
                // recreate the original selected device if exists
                restoreOriginalDevice(true);
            }
        }
    }
}
