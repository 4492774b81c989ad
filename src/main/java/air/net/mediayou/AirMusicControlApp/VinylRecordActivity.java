/*
 * Drives a remote record button and volume controls over HTTP URLs built from
 * AppSettings.serverAddress, keeping shared state in static AppSettings fields. Each request runs
 * as a chain of Handler callbacks: wait for AppSettings.isSessionReady, send, wait again, then
 * parse AppSettings.serverResponse with XmlPullParser. The static sendReady flag gates user input;
 * most actions clear it before sending and a later callback sets it again. pollHandler and
 * statusHandler hold the pending callbacks, and stopHandlers clears both before volume, record and
 * navigation requests. After a reply, status is tracked either by a local ticker
 * (startStatusHandler) or by polling /GetVinylRecord, chosen by firmwareVersion and
 * connectionRetries.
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class VinylRecordActivity extends AppCompatActivity {
    /**
     * Query appended to /setvol?, in the form vol=N&mute=M. Buttons, icon touches and the seek bar
     * listener write it; sendVolume's callback reads it only when it fires, so the last value
     * written before then is what gets sent.
     */
    private static String volumeQuery;
    /**
     * Counter whose parity picks one of two images while recordStatus is 1. It is reset to 0
     * whenever polling or the ticker starts.
     */
    private int blinkTick;
    /**
     * Static, so it outlives a single activity instance. True means no volume or navigation
     * request is in flight and input may start one.
     */
    private static boolean sendReady;
    /**
     * Replaced with a new Handler at the start of each chain. Callbacks repost through this field,
     * so they land on whichever Handler it holds at that moment.
     */
    private Handler pollHandler;
    private FloatingActionButton recordButton;
    private ImageView volumeIcon;
    private ImageView muteIcon;
    /**
     * Static flag that onStop turns into AppSettings.isAutoPlay; quit and handleSwUpdate set it
     * before leaving.
     */
    private static boolean exitRequested;
    private SeekBar volumeSeekBar;
    /**
     * Carries the 1 s follow-up parse during polling, or the repeating ticker.
     */
    private Handler statusHandler;
    private LinearLayout loadingLayout;
    /**
     * Set to this only in onCreate's success branch; used as the Context for dialogs, intents and
     * helpers.
     */
    private Activity activity;

    /**
     * Raises the level by one from shuffleMode, capped at volumeLevel. Example: shuffleMode 9,
     * volumeLevel 10 gives 10 and sends vol=10&mute=0; at shuffleMode 10, 11 exceeds the cap,
     * nothing is sent, sendReady is restored and the bar stays at 10.
     */
    private void onVolumeUpClick(View ignored) {
        if (sendReady) {
            sendReady = false;
            int nextLevel = AppSettings.shuffleMode + 1;
            int maxLevel = AppSettings.volumeLevel;
            if (nextLevel > maxLevel) {
                sendReady = true;
                nextLevel = maxLevel;
            } else {
                volumeQuery = "vol=" + nextLevel + "&mute=0";
                sendVolume();
            }
            // setProgress fires the seek bar listener, which rebuilds volumeQuery from the new
            // progress before the 200 ms delayed send reads it. The icons switch to unmuted at
            // once, without waiting for the reply.
            volumeSeekBar.setProgress(nextLevel);
            muteIcon.setVisibility(View.GONE);
            volumeIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Touching the mute icon unmutes. Pending callbacks are dropped on press, and on release
     * vol=shuffleMode&mute=0 is sent. Returning true for every event consumes the touch.
     */
    private boolean onMuteTouch(View ignored, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (sendReady)
                stopHandlers();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Icons flip before the request, so the screen shows the new state even if the send is
            // skipped because sendReady is false.
            muteIcon.setVisibility(View.GONE);
            volumeIcon.setVisibility(View.VISIBLE);
            if (sendReady) {
                sendReady = false;
                volumeQuery = "vol=" + AppSettings.shuffleMode + "&mute=0";
                sendVolume();
            }
        }
        return true;
    }

    /**
     * Mirror of onMuteTouch: touching the volume icon mutes, sending the current shuffleMode level
     * with mute=1.
     */
    private boolean onVolumeTouch(View ignored, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (sendReady)
                stopHandlers();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            muteIcon.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.GONE);
            if (sendReady) {
                sendReady = false;
                volumeQuery = "vol=" + AppSettings.shuffleMode + "&mute=1";
                sendVolume();
            }
        }
        return true;
    }

    /**
     * Null checks cover touches that arrive before either handler exists.
     * removeCallbacksAndMessages(null) drops every pending callback on that handler.
     */
    private void stopHandlers() {
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts a loop whose first run comes after 500 ms and then every 1000 ms. Each run, when the
     * session is ready, requests /GetVinylRecord and schedules parseRecordStatus 1 s later on
     * statusHandler. sendReady is set to true so input is accepted while polling.
     */
    private void startRecordPolling() {
        try {
            sendReady = true;
            blinkTick = 0;
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the session is not ready, the request is skipped but the loop keeps
                    // going through the repost below.
                    if (AppSettings.isSessionReady) {
                        String statusUrl = "http://" + AppSettings.serverAddress + "/GetVinylRecord";
                        new HttpRequest(statusUrl, 0);
                        Handler handler = new Handler();
                        // Stored in the field so stopHandlers can cancel a parse that is still
                        // pending.
                        statusHandler = handler;
                        handler.postDelayed(this::tickRecord, 1000L);
                    }
                    // Reposts unconditionally, so the loop runs until stopHandlers clears
                    // pollHandler.
                    pollHandler.postDelayed(this, 1000L);
                }

                // blinkTick is incremented before each parse, so successive parses see alternating
                // parity.
                private void tickRecord() {
                    blinkTick++;
                    parseRecordStatus();
                }
            }, 500L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads rt, vol and mute from the last reply. rt drives the record button: 0 and 2 give a
     * steady image (2 shows the failure image), and 1 makes it blink. recordOp becomes the mode
     * of the next record command, 0 while rt is 1 and 1 otherwise. Any parse or number error
     * leaves the previous values and changes nothing on screen.
     */
    private void parseRecordStatus() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xml = factory.newPullParser();
            // Reads the shared reply rather than a passed value, so it parses whatever request
            // last filled serverResponse.
            xml.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null) {
                    String value;
                    switch (tag) {
                        case "rt":
                            value = xml.getText();
                            if (value != null)
                                AppSettings.recordStatus = Integer.parseInt(value);
                            break;
                        case "vol":
                            value = xml.getText();
                            if (value != null)
                                AppSettings.shuffleMode = Integer.parseInt(value);
                            break;
                        case "mute":
                            value = xml.getText();
                            if (value != null)
                                AppSettings.scanProgress = Integer.parseInt(value);
                            break;
                    }
                }
                eventType = xml.next();
            }
            // Values other than 0, 1 and 2 leave recordOp and the button unchanged.
            if (AppSettings.recordStatus == 0) {
                AppSettings.recordOp = 1;
                updateRecordButton();
            } else if (AppSettings.recordStatus == 1) {
                AppSettings.recordOp = 0;
                // Example: blinkTick 1 shows btn_rec_dis and 2 shows btn_rec, so with a parse
                // every second the button flashes.
                if (blinkTick % 2 == 0) {
                    recordButton.setImageResource(R.drawable.btn_rec);
                } else {
                    recordButton.setImageResource(R.drawable.btn_rec_dis);
                }
            } else if (AppSettings.recordStatus == 2) {
                AppSettings.recordOp = 1;
                updateRecordButton();
            }
            // Guarded by sendReady so that, while a volume change is in flight, a polled level
            // does not move the bar or hide the loading overlay.
            if (sendReady) {
                loadingLayout.setVisibility(View.GONE);
                updateVolumeView();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads mute into scanProgress and vol into shuffleMode from the /setvol reply. The finally
     * block runs on success and on parse failure alike: it re-enables input, redraws, and restarts
     * status tracking.
     */
    private void parseVolumeStatus() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xml = factory.newPullParser();
            xml.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null) {
                    String value;
                    switch (tag) {
                        case "mute":
                            value = xml.getText();
                            if (value != null)
                                AppSettings.scanProgress = Integer.parseInt(value);
                            break;
                        case "vol":
                            value = xml.getText();
                            if (value != null)
                                AppSettings.shuffleMode = Integer.parseInt(value);
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            sendReady = true;
            updateVolumeView();
            // Same choice as onCreate and sendRecordCommand: the ticker when firmwareVersion is at
            // least the threshold and connectionRetries is exactly 1, otherwise polling.
            if (AppSettings.firmwareVersion >= 20191224 && AppSettings.connectionRetries == 1)
                startStatusHandler();
            else
                startRecordPolling();
        }
    }

    /**
     * Callers clear sendReady first. After 200 ms it sends /setvol once the session is ready,
     * retrying every 500 ms until then. 500 ms after sending, it waits for the session again,
     * checking every 200 ms, then calls parseVolumeStatus.
     */
    private void sendVolume() {
        try {
            stopHandlers();
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // volumeQuery is read here, at send time, not when sendVolume was called.
                        String url = "http://" + AppSettings.serverAddress + "/setvol?" + volumeQuery;
                        new HttpRequest(url, 3000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    sendReady = true;
                                    parseVolumeStatus();
                                } else {
                                    pollHandler.postDelayed(this, 200L);
                                }
                            }
                        }, 500L);
                    } else {
                        pollHandler.postDelayed(this, 500L);
                    }
                }
            }, 200L);
        } catch (Exception e) {
            // If scheduling throws, no callback will restore sendReady, so it is restored here.
            sendReady = true;
        }
    }

    /**
     * Every status except 2 shows the normal image. Also re-enables the button that
     * sendRecordCommand disabled.
     */
    private void updateRecordButton() {
        if (AppSettings.recordStatus != 2)
            recordButton.setImageResource(R.drawable.btn_rec);
        else
            recordButton.setImageResource(R.drawable.btn_rec_fail);
        recordButton.setEnabled(true);
    }

    /**
     * scanProgress 1 shows the mute icon; any other value shows the volume icon. setProgress also
     * fires the listener, which rewrites volumeQuery from the bar.
     */
    private void updateVolumeView() {
        try {
            // The try keeps a redraw failure from escaping parseVolumeStatus's finally block,
            // which would skip the restart of status tracking.
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            if (AppSettings.scanProgress == 1) {
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);
            } else {
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    private static void closeDialog(Dialog dialog, View ignored) {
        dialog.dismiss();
    }

    /**
     * Runs from the delayed callback set up in onQuitConfirmed and hands the stored activity to
     * AppExitHelper.
     */
    private void openMainScreen() {
        new AppExitHelper(activity);
    }

    /**
     * Stops input and callbacks and shows the loading overlay before leaving. If recording (status
     * 1) it first sends the record command and waits 2000 ms; otherwise it waits 100 ms.
     */
    private void onQuitConfirmed(Dialog dialog, View ignored) {
        sendReady = false;
        // Makes onStop set isAutoPlay to false.
        exitRequested = true;
        stopHandlers();
        loadingLayout.setVisibility(View.VISIBLE);
        int delay;
        if (AppSettings.recordStatus == 1) {
            delay = 2000;
            sendRecordCommand();
        } else {
            delay = 100;
        }
        try {
            pollHandler = new Handler();
            pollHandler.postDelayed(this::openMainScreen, delay);
        } catch (Exception e) {
            // If scheduling fails, exits at once without the delay.
            new AppExitHelper(activity);
        }
        dialog.dismiss();
    }

    /**
     * Lowers the level by one. Example: shuffleMode 1 gives 0, sends vol=0&mute=0 and shows the
     * mute icon; shuffleMode 0 gives -1, nothing is sent, sendReady is restored and the bar is
     * clamped to 0.
     */
    private void onVolumeDownClick(View ignored) {
        if (sendReady) {
            sendReady = false;
            int prevLevel = AppSettings.shuffleMode - 1;
            if (prevLevel >= 0) {
                volumeQuery = "vol=" + prevLevel + "&mute=0";
                sendVolume();
            } else {
                sendReady = true;
            }
            boolean isMuted = false;
            if (prevLevel == 0 || prevLevel < 0) {
                prevLevel = 0;
                isMuted = true;
            }
            // When progress goes from 1 to 0, the listener rewrites volumeQuery to vol=0&mute=1
            // before the delayed send reads it, so reaching zero sends a mute.
            volumeSeekBar.setProgress(prevLevel);
            if (isMuted) {
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);
            } else {
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Local ticker that only redraws the record button from the stored recordStatus every second and
     * sends no requests. It clears its own previous callbacks so two tickers never run at once.
     */
    public void startStatusHandler() {
        try {
            // The count restarts at 0, so the first tick in status 1 makes it 1 and shows
            // btn_rec_dis.
            blinkTick = 0;
            if (statusHandler != null) {
                statusHandler.removeCallbacksAndMessages(null);
            }
            statusHandler = new Handler();
            statusHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Uses recordStatus exactly as it was last stored elsewhere; nothing is parsed
                    // or requested here.
                    if (AppSettings.recordStatus == 0) {
                        AppSettings.recordOp = 1;
                        updateRecordButton();
                    } else if (AppSettings.recordStatus == 1) {
                        AppSettings.recordOp = 0;
                        // Incremented before the parity check, and only in status 1.
                        blinkTick++;
                        if (blinkTick % 2 == 0) {
                            recordButton.setImageResource(R.drawable.btn_rec);
                        } else {
                            recordButton.setImageResource(R.drawable.btn_rec_dis);
                        }
                    } else if (AppSettings.recordStatus == 2) {
                        AppSettings.recordOp = 1;
                        updateRecordButton();
                    }
                    // Reposts every second whatever the status, until statusHandler is cleared.
                    statusHandler.postDelayed(this, 1000L);
                }
            }, 1000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing while a request is pending. Otherwise it clears state and, after 1000 ms,
     * requests /gochild?id=1 once the session is ready, retrying every 500 ms. It then waits 1000
     * ms and for the session again before calling handleSwUpdate.
     */
    public void navigateBack() {
        if (sendReady) {
            sendReady = false;
            stopHandlers();
            // Resets shared browsing state before leaving this screen.
            AppSettings.isSearching = false;
            AppSettings.artworkUrl = "N";
            int delay = 1000;
            // While recording with connectionRetries 0, the record command is sent first and the
            // navigation request is delayed to 2000 ms.
            if (AppSettings.recordStatus == 1 && AppSettings.connectionRetries == 0) {
                delay = 2000;
                sendRecordCommand();
            }
            loadingLayout.setVisibility(View.VISIBLE);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                        new HttpRequest(url, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    handleSwUpdate();
                                } else {
                                    pollHandler.postDelayed(this, 500L);
                                }
                            }
                        }, 1000L);
                    } else {
                        pollHandler.postDelayed(this, 500L);
                    }
                }
            }, delay);
        }
    }

    /**
     * Stores the text of an SWUpdate element in currentYear. A parse failure restarts the app. On
     * success, a reply without INVALID_CMD that is not exactly "Error" opens MainActivity; any
     * other reply restarts the app.
     */
    public void handleSwUpdate() {
        String response = AppSettings.serverResponse;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xml = factory.newPullParser();
            xml.setInput(new StringReader(response));
            String tag = null;
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null && tag.equals("SWUpdate")) {
                    AppSettings.currentYear = xml.getText();
                }
                eventType = xml.next();
            }
        } catch (Exception ignored) {
            // exitRequested is set on every outcome, so onStop records isAutoPlay as false.
            exitRequested = true;
            AllApplication.getInstance().restartApp(activity);
            return;
        }
        exitRequested = true;
        // sendReady is restored only on the path that moves on to MainActivity.
        if (!response.contains("INVALID_CMD") && !response.equals("Error")) {
            sendReady = true;
            Intent homeIntent = new Intent();
            homeIntent.setClass(activity, MainActivity.class);
            startActivity(homeIntent);
            finish();
            // Called after finish so the right_in and right_out animations apply to the
            // transition.
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            AllApplication.getInstance().restartApp(activity);
        }
    }

    /**
     * Builds the dialog from the alert layout. The close icon only dismisses it, and the yes label
     * runs onQuitConfirmed.
     */
    public void showQuitDialog() {
        View dialogView = View.inflate(activity, R.layout.alert, null);
        TextView titleView = dialogView.findViewById(R.id.tv_alert_title);
        TextView messageView = dialogView.findViewById(R.id.tv_alert_msg);
        TextView yesView = dialogView.findViewById(R.id.tv_ok);
        ImageView closeView = dialogView.findViewById(R.id.iv_close);

        titleView.setText(R.string.quit);
        messageView.setText(R.string.msg_exit);

        Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeView.setOnClickListener(ignored -> closeDialog(dialog, ignored));
        yesView.setText(R.string.yes);
        yesView.setOnClickListener(ignored -> onQuitConfirmed(dialog, ignored));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // Not cancelable, so the back key and outside touches leave it open; its two buttons are
        // the only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Toggles recording with the mode set by the last status parse. mode is captured first because
     * later parses may change recordOp.
     */
    public void sendRecordCommand() {
        // Stops polling so no parse redraws the button or moves the bar while the command is
        // pending.
        stopHandlers();
        final int mode = AppSettings.recordOp;
        // RecordRequest is constructed with the captured mode.
        new RecordRequest(mode);
        loadingLayout.setVisibility(View.VISIBLE);
        // Stays disabled until the callback below or updateRecordButton enables it again.
        recordButton.setEnabled(false);
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    // During navigateBack or quit, sendReady is false, so the overlay stays up
                    // while leaving.
                    if (sendReady) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);

                    // Process the server response
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && mode == 0) {
                        // Reached only when the reply contains <rt>OK</rt> and mode was 0;
                        // tracking is not restarted. Every other outcome restarts the ticker or
                        // polling under the usual firmware and retry condition.
                        updateRecordButton();
                    } else if (AppSettings.firmwareVersion >= 20191224 && AppSettings.connectionRetries == 1) {
                        startStatusHandler();
                    } else {
                        startRecordPolling();
                    }
                } else {
                    pollHandler.postDelayed(this, 1000L);
                }
            }
        }, 1000L);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the stored activity to ScreenSizeReader after a configuration change.
        new ScreenSizeReader(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView.
        new ScreenSizeReader(this);
        setContentView(R.layout.vinyl_record);

        try {
            AllApplication.getInstance().addActivity(this);
            // When address resolution returns false, this goes straight to navigateBack; activity
            // and the views are not assigned on that branch.
            if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
                navigateBack();
            } else {
                activity = this;
                // The statics persist across instances, so they are reset for this screen.
                // sendReady stays false until the first reply arrives.
                sendReady = false;
                exitRequested = false;
                loadingLayout = findViewById(R.id.ll_load);
                loadingLayout.setVisibility(View.VISIBLE);

                Bundle extras = getIntent().getExtras();
                String path = "";
                String childId = "";
                if (extras != null) {
                    path = extras.getString("path", "");
                    childId = extras.getString("child", "");
                }

                // Without a child id it navigates back. sendReady is set first because
                // navigateBack does nothing unless it is true.
                if (childId == null || childId.equals("")) {
                    sendReady = true;
                    navigateBack();
                } else {
                    // Final copy so the anonymous callback can use it.
                    final String builtChildId = childId;
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 100 ms it requests /gochild with the child id once the session
                            // is ready, retrying every 500 ms. Then, after 1000 ms and a ready
                            // session, it inspects the reply, rechecking every 1000 ms.
                            if (AppSettings.isSessionReady) {
                                String golink = "http://" + AppSettings.serverAddress + "/gochild?id=" + builtChildId;
                                new HttpRequest(golink, 30000);
                                pollHandler = new Handler();
                                pollHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AppSettings.isSessionReady) {
                                            sendReady = true;
                                            // A reply containing INVALID_CMD leaves the screen.
                                            if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                                                navigateBack();
                                            } else {
                                                loadingLayout.setVisibility(View.GONE);
                                                // isSearching records which tracking mode was
                                                // chosen: true for the ticker, false for polling.
                                                if (AppSettings.firmwareVersion >= 20191224 && AppSettings.connectionRetries == 1) {
                                                    AppSettings.isSearching = true;
                                                    startStatusHandler();
                                                } else {
                                                    AppSettings.isSearching = false;
                                                    startRecordPolling();
                                                }
                                            }
                                        } else {
                                            pollHandler.postDelayed(this, 1000L);
                                        }
                                    }
                                }, 1000L);
                            } else {
                                pollHandler.postDelayed(this, 500L);
                            }
                        }
                    }, 100L);

                    volumeIcon = findViewById(R.id.iv_volume);
                    muteIcon = findViewById(R.id.iv_mute);
                    findViewById(R.id.iv_vol_down).setOnClickListener(v -> onVolumeDownClick(v));
                    findViewById(R.id.iv_vol_up).setOnClickListener(v -> onVolumeUpClick(v));

                    // Only one of the two icons is visible, chosen from the stored mute flag.
                    if (AppSettings.scanProgress == 1) {
                        volumeIcon.setVisibility(View.GONE);
                    } else {
                        muteIcon.setVisibility(View.GONE);
                    }
                    muteIcon.setOnTouchListener((v, e) -> onMuteTouch(v, e));
                    volumeIcon.setOnTouchListener((v, e) -> onVolumeTouch(v, e));

                    volumeSeekBar = findViewById(R.id.sb);
                    // Range is 0 to volumeLevel, starting at the stored level.
                    volumeSeekBar.setMax(AppSettings.volumeLevel);
                    volumeSeekBar.setProgress(AppSettings.shuffleMode);
                    volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            int muteFlag = 0;
                            // Zero counts as muted. Example: progress 0 gives vol=0&mute=1, and
                            // progress 5 gives vol=5&mute=0.
                            if (seekBar.getProgress() == 0) {
                                muteFlag = 1;
                                muteIcon.setVisibility(View.VISIBLE);
                                volumeIcon.setVisibility(View.GONE);
                            } else {
                                muteIcon.setVisibility(View.GONE);
                                volumeIcon.setVisibility(View.VISIBLE);
                            }
                            // The listener only builds the query; onStopTrackingTouch sends it, so
                            // a drag sends a single request for the final position.
                            volumeQuery = "vol=" + progress + "&mute=" + muteFlag;
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Stopping callbacks keeps a status parse, which calls
                            // updateVolumeView while sendReady is true, from moving the bar under
                            // the finger.
                            if (sendReady)
                                stopHandlers();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (sendReady) {
                                sendReady = false;
                                sendVolume();
                            }
                        }
                    });

                    // The record button can be dragged; a touch with few moves counts as a click.
                    recordButton = findViewById(R.id.fab_rec);
                    recordButton.setOnTouchListener(new View.OnTouchListener() {
                        // Counts move events so the release can tell a tap from a drag.
                        private int moveCount = 0;
                        private float startX;
                        private float startY;
                        private float newX;
                        private float newY;

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            int action = motionEvent.getActionMasked();
                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    moveCount = 0;
                                    // Stores the offset between the view's position and the raw
                                    // finger position, so the button keeps the point where it was
                                    // grabbed.
                                    startX = view.getX() - motionEvent.getRawX();
                                    startY = view.getY() - motionEvent.getRawY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    recordButton.setImageResource(R.drawable.btn_rec_click);
                                    moveCount++;
                                    newX = startX + motionEvent.getRawX();
                                    // X is clamped to 0 through progressSeconds minus 200.
                                    if (newX < 0) {
                                        newX = 0.0f;
                                    } else if (newX > AppSettings.progressSeconds - 200) {
                                        newX = AppSettings.progressSeconds - 200;
                                    }
                                    newY = startY + motionEvent.getRawY();
                                    // Y is clamped to 200 through currentIndex minus 200. Example:
                                    // with currentIndex 1920, Y stays between 200 and 1720.
                                    if (newY < 200.0f) {
                                        newY = 200.0f;
                                    } else if (newY > AppSettings.currentIndex - 200) {
                                        newY = AppSettings.currentIndex - 200;
                                    }
                                    view.setX(newX);
                                    view.setY(newY);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    recordButton.setImageResource(R.drawable.btn_rec);
                                    // A release after at most 8 moves counts as a tap and sends
                                    // the record command; more moves count as a drag and only
                                    // restore the image.
                                    if (moveCount <= 8) {
                                        view.performClick();
                                        sendRecordCommand();
                                    }
                                    break;
                                default:
                                    // Any other action restores the image and returns false, so
                                    // the event is not consumed.
                                    recordButton.setImageResource(R.drawable.btn_rec);
                                    return false;
                            }
                            return true;
                        }
                    });
                }

                // Start background service
                String title = AppSettings.appPackage + ".VinylRecordActivity";
                // Runs on every success-branch path, including when an empty child id has already
                // triggered navigateBack.
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(this, AppService.class);
                serviceIntent.putExtra("act", title);
                serviceIntent.putExtra("path", path);
                startService(serviceIntent);

                Toolbar toolbar = findViewById(R.id.tb);
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    // The toolbar title is the path extra, which is empty when no extras were
                    // passed.
                    getSupportActionBar().setTitle(path);
                }
            }
        } catch (Exception e) {
            // Any exception during setup falls back to navigateBack.
            navigateBack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The home item is hidden on this screen.
        MenuItem homeItem = menu.findItem(R.id.action_home);
        homeItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopHandlers();
            // onStop normally runs first and sets isAutoPlay to the opposite of exitRequested, so
            // "quit" is sent only when the activity is destroyed without quit or handleSwUpdate
            // having set exitRequested.
            if (AppSettings.isAutoPlay) {
                Intent serviceIntent = new Intent();
                serviceIntent.putExtra("path", "quit");
                serviceIntent.setClass(activity, AppService.class);
                startService(serviceIntent);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Back goes through navigateBack, which ignores presses while sendReady is false.
        navigateBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves the same as the back key.
        if (id == android.R.id.home) {
            navigateBack();
            return true;
        }
        if (id == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // False after a deliberate exit, and true when the screen is only stopped, such as being
        // sent to the background.
        AppSettings.isAutoPlay = !exitRequested;
    }
}
