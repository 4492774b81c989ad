/*
 * Runs a remote-control screen that sends numeric key codes to a server over HTTP and handles the
 * session and PIN handshake around them. onCreate checks for a local network address, picks a
 * layout from the screen size, starts AppService and wires every button to sendKey, which waits
 * for AppSettings.isSessionReady, issues a Sendkey request and then re-arms itself. A back press,
 * from the hardware key or the on-screen button, runs waitForServer with the stored PIN; it polls
 * AppSettings.pinState and posts a message to handleMessage. handleMessage then opens the home
 * screen, asks for a PIN or reconnects. State is shared through static fields and AppSettings, and
 * onStop and onDestroy use navigatingAway to decide whether AppService is told to quit.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app2.AppSettings;

/**
 * Both Handlers are created on the main thread without an explicit Looper, so the polling
 * runnables, handleMessage and the click listeners all run on that one thread, one at a time.
 */
public class RemoteControlActivity extends Activity {

    /**
     * Set true in onCreate and after each non-quit key finishes; resumeConnection clears it, so
     * repeated back presses start only one server wait per arming. Being static, it and the fields
     * below keep their values across instances of this activity in the process.
     */
    private static boolean reconnectPending;
    /**
     * Gate that allows only one key request at a time; sendKey clears it and the second poll of a
     * non-quit key sets it again.
     */
    private static boolean canSendKey;
    /**
     * True when this activity leaves on purpose (home screen or app restart); onStop turns it into
     * AppSettings.isAutoPlay.
     */
    private static boolean navigatingAway;
    /**
     * Counts polls made after the session became ready; waitForServer resets it and handleMessage
     * treats a value above 10 as a timeout.
     */
    private static int retryCount;
    /**
     * Receives the single empty message from a waitForServer poll and runs handleMessage; created
     * last in onCreate.
     */
    private static Handler messageHandler;
    /**
     * Shared by sendKey and waitForServer and replaced each time a new timer chain starts; the
     * runnables read it when they run, so retries go to whichever instance is current.
     */
    private static Handler delayHandler;
    /**
     * Loading overlay shown while waiting for the server; bindButtons looks it up again after
     * every setContentView.
     */
    private LinearLayout loadLayout;
    /**
     * Set to this only when the network check in onCreate passes; used as the context for toasts,
     * intents and AppExitHelper.
     */
    private Activity hostActivity;

    /**
     * Opens the Pin Dialog.
     */
    private void showPinDialog() {
        // Any exception while building or showing the dialog is swallowed, leaving no dialog and
        // starting no new server wait.
        try {
            String pinPrompt = getResources().getString(R.string.pls_enter_column);
            // Every "*" in the resource text becomes "PIN"; the wrong-PIN text below is built the
            // same way.
            pinPrompt = pinPrompt.replace("*", "PIN");

            View pinLayout = View.inflate(this, R.layout.pin, null);
            TextView promptTextView = (TextView) pinLayout.findViewById(R.id.tv_title);
            promptTextView.setText(pinPrompt);

            ImageView closeButton = (ImageView) pinLayout.findViewById(R.id.iv_close);
            final TextView pinMessageView = (TextView) pinLayout.findViewById(R.id.tv_msg);
            final String pinError = getResources().getString(R.string.wrong_x).replace("*", "PIN");
            pinMessageView.setText(pinError);

            // The error line is visible only when AppSettings.pinAttempts is exactly 2; any other
            // count, higher ones included, hides it.
            if (AppSettings.pinAttempts == 2)
                pinMessageView.setVisibility(View.VISIBLE);
            else
                pinMessageView.setVisibility(View.GONE);

            final EditText pinInput = (EditText) pinLayout.findViewById(R.id.edit_pin);
            TextView resetPinButton = (TextView) pinLayout.findViewById(R.id.tv_reset);
            TextView confirmPinButton = (TextView) pinLayout.findViewById(R.id.tv_ok);
            final Dialog pinDialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Closing without a PIN hides the keyboard, restarts the wait with the stored PIN
            // through reconnect, then dismisses.
            closeButton.setOnClickListener(v -> closePinDialog(inputManager, pinInput, pinDialog, v));

            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pinDialog.setContentView(pinLayout);

            confirmPinButton.setOnClickListener(v -> submitPin(pinInput, pinError, inputManager, pinDialog, v));

            resetPinButton.setOnClickListener(v -> clearText(pinInput, v));

            // Not cancelable, so the back key and outside touches do not close it; only the close
            // icon or a non-empty OK does.
            pinDialog.setCancelable(false);
            pinDialog.show();
            pinInput.setSelected(true);
        } catch (Exception ex) {

        }
    }

    /**
     * Starts waiting for the server again with the stored PIN, once per pending request.
     */
    private void resumeConnection() {
        if (reconnectPending) {
            reconnectPending = false;
            waitForServer(AppSettings.pinCode);
        }
    }

    /**
     * The finally block runs reconnect and dismiss even if hiding the keyboard throws.
     */
    private void closePinDialog(InputMethodManager inputManager, EditText pinInput, Dialog pinDialog, View v) {
        try {
            if (inputManager != null)
                inputManager.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
        } catch (Exception ex) {

        } finally {
            reconnect();
            pinDialog.dismiss();
        }
    }

    private void submitPin(EditText pinInput, String pinError, InputMethodManager inputManager, Dialog pinDialog, View v) {
        try {
            String inputPin = pinInput.getText().toString().trim();
            // After trimming, an empty entry shows the wrong-PIN toast and returns with the dialog
            // still open for another try.
            if (inputPin.equals("")) {
                Toast.makeText(getApplicationContext(), pinError,
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
                pinDialog.dismiss();
                // The PIN is not saved here; waitForServer stores it only after the server state
                // becomes "Y".
                waitForServer(inputPin);
            }
        } catch (Exception ex) {
            // On failure the dialog still closes, but no server wait is started.
            pinDialog.dismiss();
        }
    }

    private static void clearText(EditText editText, View v) {
        editText.setText(null);
    }

    /**
     * Shows the overlay, creates an InitLoader with the PIN, then polls every 500 ms and sends one
     * message to handleMessage when it reaches a decision.
     */
    private void waitForServer(String inputPin) {
        try {

            loadLayout.setVisibility(View.VISIBLE);

            // This method sees the outcome only through AppSettings.isSessionReady and
            // AppSettings.pinState, which the poll below reads.
            new InitLoader(inputPin);
            // Reset before the first poll, so each wait gets its own budget of ten ready polls.
            retryCount = 0;

            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // While the session is not ready, polls repeat every 500 ms without counting,
                    // so this phase has no limit.
                    if (AppSettings.isSessionReady) {
                        retryCount++;
                        try {
                            // Example with pinState stuck at "I": ready polls 1 to 10 re-post;
                            // poll 11 falls through and sends the message; handleMessage sees
                            // retryCount 11 and reconnects, about 5.5 seconds after the session
                            // was ready.
                            if (AppSettings.pinState.equals("I") && retryCount <= 10)
                                delayHandler.postDelayed(this, 500);
                            else {
                                // Only an accepted PIN is saved, both in AppSettings.pinCode and
                                // in the private "PIN" preferences file; apply writes in the
                                // background.
                                if (AppSettings.pinState.equals("Y")) {
                                    AppSettings.pinCode = inputPin;
                                    SharedPreferences.Editor editor = getSharedPreferences("PIN", MODE_PRIVATE).edit();
                                    editor.putString(AppSettings.pinPreferenceKey, inputPin);
                                    editor.apply();
                                }
                                // The message carries no data; handleMessage reads the outcome
                                // from AppSettings. messageHandler must already exist, which
                                // onCreate ensures.
                                messageHandler.sendMessage(new Message());
                            }
                        } catch (Exception ex) {
                            // Any exception in a poll is turned into state "E", so handleMessage
                            // reconnects.
                            AppSettings.pinState = "E";
                            messageHandler.sendMessage(new Message());
                        }
                    } else
                        delayHandler.postDelayed(this, 500);
                }
            }, 500);
        } catch (Exception ex) {
            // If the wait cannot be started, reconnect retries it.
            reconnect();
        }
    }

    private void reconnect() {
        try {
            // The overlay is hidden first; waitForServer shows it again straight away.
            loadLayout.setVisibility(View.GONE);
            waitForServer(AppSettings.pinCode);
            Toast.makeText(hostActivity, R.string.notice_recon, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // If restarting the wait throws, the whole app is restarted through AllApplication.
            AllApplication.getInstance().restartApp(hostActivity);
        }
    }

    private boolean handleMessage(Message msg) {
        if (AppSettings.pinState.equals("Y"))
            openHomeScreen();
        else if (AppSettings.pinState.equals("P"))
            showPinDialog();
        else if (AppSettings.pinState.equals("E") || retryCount > 10)
            reconnect();
        // Returning true marks the message as handled.
        return true;
    }

    /**
     * Reloads the layout matching the new orientation and screen height.
     *
     * @param newConfig {@link Configuration}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int resId;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            resId = R.layout.remote_control_landscape;
        else if (AppSettings.currentIndex < 1794)
            resId = R.layout.remote_control_s;
        else
            resId = R.layout.remote_control;
        setContentView(resId);
        // setContentView replaces all views, so listeners and loadLayout must be bound again.
        bindButtons();
    }

    /**
     * Checks the network, picks the layout, starts the service and binds the buttons.
     *
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int resId;
        super.onCreate(savedInstanceState);

        AllApplication.getInstance().addActivity(this);

        NetworkAddressResolver wifiIpManager = new NetworkAddressResolver();
        // Without a local address the app restarts. navigatingAway is set so that onStop records
        // isAutoPlay as false, and none of the fields, views or handlers below are set up.
        if (!wifiIpManager.resolveLocalAddress(this)) {
            navigatingAway = true;
            AllApplication.getInstance().restartApp(this);
        } else {
            hostActivity = this;
            // Armed so that the first back press starts a server wait.
            reconnectPending = true;
            canSendKey = true;
            navigatingAway = false;

            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            // The pixel height and width are stored in these AppSettings fields;
            // onConfigurationChanged reads the height back later.
            AppSettings.currentIndex = metrics.heightPixels;
            AppSettings.progressSeconds = metrics.widthPixels;
            // Examples: 1080 wide by 1920 high gives remote_control; 720 by 1280 gives
            // remote_control_s (1280 < 1794); 1920 by 1080 gives the landscape layout, because
            // height is below width.
            if (AppSettings.currentIndex < AppSettings.progressSeconds)
                resId = R.layout.remote_control_landscape;
            else if (AppSettings.currentIndex < 1794)
                resId = R.layout.remote_control_s;
            else
                resId = R.layout.remote_control;
            setContentView(resId);

            // Tells AppService the fully qualified name of this activity, built from
            // AppSettings.appPackage.
            String activityPath = AppSettings.appPackage + ".RemoteControlActivity";
            Intent intent = new Intent();
            intent.setClass(RemoteControlActivity.this, AppService.class);
            intent.putExtra("act", activityPath);
            startService(intent);

            new ServerShutdownTask(RemoteControlActivity.this);

            bindButtons();

            // Created after the buttons are bound; the first wait can only begin from a back
            // press, which comes after onCreate.
            messageHandler = new Handler(this::handleMessage);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // isAutoPlay as last set in onStop is true only if the activity stopped without
            // navigatingAway; in that case AppService gets "path" set to "quit".
            if (AppSettings.isAutoPlay) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(hostActivity, AppService.class);
                startService(intent);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and never finishes the activity; it only starts a server wait when one
        // is armed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resumeConnection();
            return true;
        }
        // Other keys return false without calling super.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stop caused by leaving on purpose records false here, which stops onDestroy from
        // sending the quit request.
        AppSettings.isAutoPlay = !navigatingAway;
    }

    private void openHomeScreen() {
        // Set before finish, so the onStop that follows sees it.
        navigatingAway = true;
        Intent intent = new Intent();
        if (AppSettings.isLoggedIn)
            intent.setClass(hostActivity, WifiActivity.class);
        else
            intent.setClass(hostActivity, MainActivity.class);
        startActivity(intent);
        finish();
        // Called after finish so the closing transition fades.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void sendKey(final String key) {
        try {
            // While a key is in flight, further taps are dropped, not queued.
            if (canSendKey) {
                canSendKey = false;
                // "7" and "57", the standby click and long press, are quit keys: they show the
                // quit toast now and end in AppExitHelper instead of re-arming.
                if (key.equals("7") || key.equals("57"))
                    Toast.makeText(hostActivity, getResources().getString(R.string.quit), Toast.LENGTH_SHORT).show();
                delayHandler = new Handler();
                // First check after 100 ms, then every 500 ms until the session is ready, with no
                // limit.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            // For key "9" this builds the Sendkey path with query key=9 on
                            // AppSettings.serverAddress and passes it to HttpRequest.
                            final String COMMAND = "http://" + AppSettings.serverAddress + "/Sendkey?key=" + key;
                            new HttpRequest(COMMAND, 0);
                            delayHandler = new Handler();
                            // After sending, polls again until the session is ready before
                            // deciding how to finish.
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        if (!key.equals("7") && !key.equals("57")) {
                                            // Re-arms sending and the back-press wait. In the quit
                                            // branch canSendKey stays false, so later keys are
                                            // ignored.
                                            reconnectPending = true;
                                            canSendKey = true;
                                        } else
                                            new AppExitHelper(hostActivity);
                                    } else
                                        delayHandler.postDelayed(this, 500);
                                }
                            }, 500);
                        } else
                            delayHandler.postDelayed(this, 500);
                    }
                }, 100);
            }
        } catch (Exception ex) {
            // Re-enables sending if anything above throws, so the buttons do not stay locked.
            canSendKey = true;
        }
    }

    /**
     * Runs after every setContentView; each layout variant must contain every view looked up here
     * without a condition, because the results are used with no null check.
     */
    private void bindButtons() {
        ImageView backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(v -> onBackClick(v));

        ImageButton powerButton = findViewById(R.id.btn_rc_sb);
        powerButton.setOnClickListener(v -> onStandbyClick(v));
        powerButton.setOnLongClickListener(v -> onStandbyLongClick(v));

        ImageButton upButton = findViewById(R.id.btn_rc_up);
        upButton.setOnClickListener(v -> onUpClick(v));
        upButton.setOnLongClickListener(v -> onUpLongClick(v));

        ImageButton downButton = findViewById(R.id.btn_rc_down);
        downButton.setOnClickListener(v -> onDownClick(v));
        downButton.setOnLongClickListener(v -> onDownLongClick(v));

        ImageButton leftButton = findViewById(R.id.btn_rc_prev);
        leftButton.setOnClickListener(v -> onPrevClick(v));
        leftButton.setOnLongClickListener(v -> onPrevLongClick(v));

        ImageButton rightButton = findViewById(R.id.btn_rc_next);
        rightButton.setOnClickListener(v -> onNextClick(v));
        rightButton.setOnLongClickListener(v -> onNextLongClick(v));

        ImageButton okButton = findViewById(R.id.btn_rc_ok);
        okButton.setOnClickListener(v -> onOkClick(v));
        okButton.setOnLongClickListener(v -> onOkLongClick(v));

        ImageButton muteButton = findViewById(R.id.btn_rc_mute);
        muteButton.setOnClickListener(v -> onMuteClick(v));
        muteButton.setOnLongClickListener(v -> onMuteLongClick(v));

        ImageButton volumeUpButton = findViewById(R.id.btn_rc_vol_up);
        volumeUpButton.setOnClickListener(v -> onVolumeUpClick(v));
        volumeUpButton.setOnLongClickListener(v -> onVolumeUpLongClick(v));

        ImageButton volumeDownButton = findViewById(R.id.btn_rc_vol_down);
        volumeDownButton.setOnClickListener(v -> onVolumeDownClick(v));
        volumeDownButton.setOnLongClickListener(v -> onVolumeDownLongClick(v));

        ImageButton homeButton = findViewById(R.id.btn_rc_home);
        homeButton.setOnClickListener(v -> onHomeClick(v));
        homeButton.setOnLongClickListener(v -> onHomeLongClick(v));

        ImageButton favoritesButton = findViewById(R.id.btn_rc_preset);
        favoritesButton.setOnClickListener(v -> onPresetClick(v));
        favoritesButton.setOnLongClickListener(v -> onPresetLongClick(v));

        ImageButton sleepButton = findViewById(R.id.btn_rc_sleep);
        sleepButton.setOnClickListener(v -> onSleepClick(v));
        sleepButton.setOnLongClickListener(v -> onSleepLongClick(v));

        ImageButton alarmButton = findViewById(R.id.btn_rc_alarm);
        alarmButton.setOnClickListener(v -> onAlarmClick(v));
        alarmButton.setOnLongClickListener(v -> onAlarmLongClick(v));

        ImageButton dimmerButton = findViewById(R.id.btn_rc_dimmer);
        dimmerButton.setOnClickListener(v -> onDimmerClick(v));
        dimmerButton.setOnLongClickListener(v -> onDimmerLongClick(v));

        ImageButton previousButton = findViewById(R.id.btn_rc_backward);
        previousButton.setOnClickListener(v -> onBackwardClick(v));
        previousButton.setOnLongClickListener(v -> onBackwardLongClick(v));

        ImageButton playPauseButton = findViewById(R.id.btn_rc_play_pause);
        playPauseButton.setOnClickListener(v -> onPlayPauseClick(v));
        playPauseButton.setOnLongClickListener(v -> onPlayPauseLongClick(v));

        ImageButton nextButton = findViewById(R.id.btn_rc_forward);
        nextButton.setOnClickListener(v -> onForwardClick(v));
        nextButton.setOnLongClickListener(v -> onForwardLongClick(v));

        LinearLayout nodeLinear = findViewById(R.id.linear_key);

        TextView phraseMode = findViewById(R.id.text_mode);
        phraseMode.setOnClickListener(v -> onTextModeClick(v));
        phraseMode.setOnLongClickListener(v -> onTextModeLongClick(v));
        // The extra key row is shown and wired only when AppSettings.currentTitle equals "1";
        // otherwise it stays as the layout declares it.
        if(AppSettings.currentTitle.equals("1")){
            nodeLinear.setVisibility(View.VISIBLE);
            TextView nodeButton = findViewById(R.id.text_key);
            nodeButton.setOnClickListener(v -> onTextKeyClick(v));
            nodeButton.setOnLongClickListener(v -> onTextKeyLongClick(v));
        }

        TextView rc1Button = findViewById(R.id.tv_rc1);
        rc1Button.setOnClickListener(v -> onRc1Click(v));
        rc1Button.setOnLongClickListener(v -> onRc1LongClick(v));

        TextView rc2Button = findViewById(R.id.tv_rc2);
        rc2Button.setOnClickListener(v -> onRc2Click(v));
        rc2Button.setOnLongClickListener(v -> onRc2LongClick(v));

        TextView rc3Button = findViewById(R.id.tv_rc3);
        rc3Button.setOnClickListener(v -> onRc3Click(v));
        rc3Button.setOnLongClickListener(v -> onRc3LongClick(v));

        TextView rc4Button = findViewById(R.id.tv_rc4);
        rc4Button.setOnClickListener(v -> onRc4Click(v));
        rc4Button.setOnLongClickListener(v -> onRc4LongClick(v));

        TextView rc5Button = findViewById(R.id.tv_rc5);
        rc5Button.setOnClickListener(v -> onRc5Click(v));
        rc5Button.setOnLongClickListener(v -> onRc5LongClick(v));

        LinearLayout equalizerLayout = findViewById(R.id.ll_eq);

        TextView equalizerButton = findViewById(R.id.tv_rc_eq);
        equalizerButton.setOnClickListener(v -> onEqClick(v));

        // The equalizer row is hidden when AppSettings.pageNumber is 0, though its button is still
        // wired.
        if (AppSettings.pageNumber == 0)
            equalizerLayout.setVisibility(View.GONE);

        // Looked up last, so waitForServer and reconnect act on the overlay of the current layout.
        loadLayout = findViewById(R.id.ll_load);
    }

    /**
     * Same action as the hardware back key.
     */
    private void onBackClick(View v) {
        resumeConnection();
    }

    /**
     * Each click handler below sends one fixed code through sendKey; the code strings are the only
     * mapping kept here.
     */
    private void onPresetClick(View v) {
        sendKey("15");
    }

    private void onHomeClick(View v) {
        sendKey("1");
    }

    /**
     * "7" is a quit key, so this press ends in AppExitHelper instead of re-arming.
     */
    private void onStandbyClick(View v) {
        sendKey("7");
    }

    private void onVolumeDownClick(View v) {
        sendKey("10");
    }

    private void onVolumeUpClick(View v) {
        sendKey("9");
    }

    private void onMuteClick(View v) {
        sendKey("8");
    }

    private void onUpClick(View v) {
        sendKey("2");
    }

    private void onDownClick(View v) {
        sendKey("3");
    }

    private void onPrevClick(View v) {
        sendKey("4");
    }

    private void onNextClick(View v) {
        sendKey("5");
    }

    private void onOkClick(View v) {
        sendKey("6");
    }

    private void onBackwardClick(View v) {
        sendKey("32");
    }

    private void onPlayPauseClick(View v) {
        sendKey("29");
    }

    private void onForwardClick(View v) {
        sendKey("31");
    }

    private void onTextModeClick(View v) {
        sendKey("28");
    }

    private void onTextKeyClick(View v) {
        sendKey("168");
    }

    private void onRc1Click(View v) {
        sendKey("115");
    }

    private void onRc2Click(View v) {
        sendKey("116");
    }

    private void onRc3Click(View v) {
        sendKey("117");
    }

    private void onRc4Click(View v) {
        sendKey("118");
    }

    private void onRc5Click(View v) {
        sendKey("119");
    }

    private void onEqClick(View v) {
        sendKey("106");
    }

    private void onSleepClick(View v) {
        sendKey("12");
    }

    private void onAlarmClick(View v) {
        sendKey("11");
    }

    private void onDimmerClick(View v) {
        sendKey("14");
    }

    /**
     * Long click actions
     */

    private boolean onStandbyLongClick(View v) {
        // "57" is the other quit key handled specially in sendKey.
        sendKey("57");
        // Returning false leaves the long press unconsumed, so a click may follow on release; its
        // sendKey is dropped while canSendKey is still false.
        return false;
    }

    private boolean onUpLongClick(View v) {
        sendKey("52");
        return false;
    }

    private boolean onDownLongClick(View v) {
        sendKey("53");
        return false;
    }

    private boolean onPrevLongClick(View v) {
        sendKey("54");
        return false;
    }

    private boolean onNextLongClick(View v) {
        sendKey("55");
        return false;
    }

    private boolean onOkLongClick(View v) {
        sendKey("56");
        return false;
    }

    private boolean onMuteLongClick(View v) {
        sendKey("58");
        return false;
    }

    private boolean onVolumeUpLongClick(View v) {
        sendKey("59");
        return false;
    }

    private boolean onVolumeDownLongClick(View v) {
        sendKey("60");
        return false;
    }

    private boolean onRc1LongClick(View v) {
        // Sends "125", the same code as the play/pause long press.
        sendKey("125");
        return false;
    }

    private boolean onHomeLongClick(View v) {
        sendKey("51");
        return false;
    }

    private boolean onPresetLongClick(View v) {
        sendKey("65");
        return false;
    }

    private boolean onSleepLongClick(View v) {
        sendKey("62");
        return false;
    }

    private boolean onAlarmLongClick(View v) {
        sendKey("61");
        return false;
    }

    private boolean onDimmerLongClick(View v) {
        sendKey("64");
        return false;
    }

    private boolean onBackwardLongClick(View v) {
        sendKey("128");
        return false;
    }

    private boolean onPlayPauseLongClick(View v) {
        sendKey("125");
        return false;
    }

    private boolean onForwardLongClick(View v) {
        sendKey("127");
        return false;
    }

    private boolean onTextModeLongClick(View v) {
        sendKey("124");
        return false;
    }

    private boolean onTextKeyLongClick(View v) {
        sendKey("169");
        return false;
    }

    private boolean onRc2LongClick(View v) {
        sendKey("126");
        return false;
    }

    private boolean onRc3LongClick(View v) {
        sendKey("127");
        return false;
    }

    private boolean onRc4LongClick(View v) {
        sendKey("128");
        return false;
    }

    private boolean onRc5LongClick(View v) {
        sendKey("129");
        return false;
    }
}
