/*
 * Drives the home screen of a remote control for a networked audio device. It asks the device for
 * its sources and presets, builds the drawer entries and preset buttons from the answers, and
 * shows a small player bar with volume, mute and play controls while something plays. Most
 * requests go out as HttpRequest objects; the code then polls on the main thread with
 * Handler.postDelayed until AppSettings.isSessionReady is set, and reads the XML reply from
 * AppSettings.serverResponse. Startup runs onCreate, then initViews, then showAlert, which may
 * check for new device software through preSw before loading hot keys (parseHotkeyList) and
 * sources (searchList, preSearch), ending in createPresets. The static isReady flag lets only one
 * multi-step user action run at a time, and isFinishing must be set before any deliberate move to
 * another screen so onStop does not mark the app for shutdown.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.DataOutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class MainActivity extends AppCompatActivity {

    /**
     * Trimmed contact form values. contactPost writes these three before posting rRunnable, which
     * reads them on the SendPost thread to build the POST body.
     */
    private static String user_name;
    private static String user_email;
    private static String user_desc;
    /**
     * Text of the last contact form toast, built from ERROR_FIELD_REQUIRED_FORMAT during
     * validation or from a result string in resHandler's callback.
     */
    private static String status_msg;
    /**
     * Loaded from a string resource each time the contact dialog opens. contactPost replaces each
     * "*" with the label of the missing field, so it is set before the submit button can reach
     * contactPost.
     */
    private static String ERROR_FIELD_REQUIRED_FORMAT;
    /**
     * Volume command template holding the literal host placeholder DDD, which commandSender2 swaps
     * for AppSettings.serverAddress. The seek bar listener and the mute and volume touches write
     * it, and parseDeviceInfo forwards it unchanged to RemoteCommandSender.
     */
    private static String volumeUrl;
    /**
     * Static gate for the user actions of this screen. An action checks it, clears it before its
     * first step and sets it back on completion or failure, so taps that arrive in between are
     * ignored. It is package-visible, and refreshPlayerState reopens it on each poll tick.
     */
    static boolean isReady;
    /**
     * True until the first back press. onBackPressed then shows a hint, and the next press exits;
     * initViews and any drawer selection set it back to true.
     */
    private static boolean firstBackPress;
    /**
     * Cached by initViews. The contact dialog and contactPost check it for null before hiding the
     * keyboard, while the search field's click listener uses it directly.
     */
    private static InputMethodManager inputMethodManager;
    /**
     * Read in onStop, which stores !isFinishing into AppSettings.isAutoPlay, and onDestroy then
     * exits the whole app. Set this to true before any intended move to another screen, or
     * finishing this activity also shuts the app down.
     */
    private static boolean isFinishing;

    /**
     * This activity, assigned at the start of initViews; code that runs before initViews, such as
     * the restart path in onCreate, passes this instead.
     */
    private Activity co;
    private DrawerLayout dl;
    private LinearLayout loadingLayout;
    private LinearLayout ll_presets;
    private LinearLayout ll_player;
    private LinearLayout ll_player_spotify;
    private TextView tv_LR;
    private TextView tv_USB;
    private TextView tv_UPnP;
    private TextView tv_IR;
    private TextView tv_BOB;
    private TextView tv_sleep;
    private TextView tv_MC;
    private TextView tv_FM;
    private TextView tv_DAB;
    private TextView tv_HD;
    private TextView tv_CD;
    private TextView tv_VR;
    private TextView tv_Spotify;
    private TextView tv_AI;
    private TextView tv_BT;
    private TextView tv_play_background;
    private TextView tv_play_spotify;
    private TextView tv_DAB8;
    private TextView tv_FM8;
    private TextView tv_LR8;
    private TextView tv_BT8;
    private TextView tv_USB8;
    private TextView tv_AUX;
    private TextView tv_SLP;
    private TextView tv_GR;
    private TextView tv_BTB;
    private TextView tv_SpotifyB;
    private TextView tv_POD;
    private TextView tv_MCB;
    private TextView tv_IRB;
    private TextView tv_CGB;
    private ImageView iv_p1;
    private ImageView iv_p2;
    private ImageView iv_p3;
    private ImageView iv_p4;
    private ImageView iv_p5;
    private ImageButton ib_stop;
    private ImageButton ib_play;
    private ImageButton ib_pause;
    private ImageButton ib_mute;
    private ImageButton ib_volume;
    private ImageButton ib_back_play;
    private ImageButton ib_open_spotify;
    private SeekBar sb;
    private FloatingActionButton fab_alexa;
    private FloatingActionButton fab_rec;
    private Dialog dialog;
    /**
     * Counter shared by two loops: startRecBlink uses its parity to alternate the record icon, and
     * the software update loop in showAlert counts sent update requests for getStatus's toast on
     * every third one. Each loop resets it to 0 when it starts.
     */
    private int updateCount;
    /**
     * Registered in onCreate only when null, and set back to null after each unregister in onPause
     * and onDestroy, so the receiver is unregistered at most once per registration.
     */
    private ShutdownReceiver shutdownReceiver;
    /**
     * Main-thread handler for one-shot request chains. Each chain stores a fresh Handler here, and
     * removeStatePollCallbacks, onNavItemSelected and onDestroy clear only the messages of the
     * instance stored at that moment.
     */
    Handler pollHandler;
    /**
     * Carries the one-second refreshPlayerState loop from startStatePolling and the delayed
     * getStatus checks of the software update loop; onStop, removeStatePollCallbacks and
     * startStatePolling clear it.
     */
    private Handler stateHandler;
    /**
     * Carries the record button blink loop from startRecBlink; removeRecPollCallbacks clears it
     * before this screen is left.
     */
    private Handler recHandler;
    /**
     * Bound to the SendPost HandlerThread in contactPost. rRunnable runs on that thread and sends
     * its result message back to this same handler, whose callback shows the outcome, dismisses
     * the dialog and quits the thread.
     */
    private Handler resHandler;
    /**
     * Offset between fab_alexa's position and the finger, taken on ACTION_DOWN so the button keeps
     * the same distance to the finger while dragged instead of jumping under it.
     */
    private float alexaDx;
    private float alexaDy;

    /**
     * Posts the contact form to the server and reports the result to resHandler.
     */
    private final Runnable rRunnable = new Runnable() {
        @Override
        public void run() {
            // The bundle starts empty, so any failure before the result is stored leaves no
            // "result" key, and resHandler's callback falls back to "" and reports an error.
            Bundle bundle = new Bundle();
            try {
                URL url = new URL("https://www.vendor.example/embedded/GetContact_Android.php");
                // A POST with output enabled and caching off; setDoOutput(true) has to be set
                // before getOutputStream can be used for the request body.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.connect();
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                // Form-urlencoded body: each key and value is URL-encoded as UTF-8 and the pairs
                // are joined with "&". The version field carries AppSettings.trackUri and
                // cont_type is fixed. A null value makes URLEncoder.encode throw, which ends in
                // the error report in finally.
                String content = URLEncoder.encode("lan", "UTF-8") + "=" + URLEncoder.encode(AppSettings.langCode, "UTF-8")
                        + "&" + URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode(user_name, "UTF-8")
                        + "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(user_email, "UTF-8")
                        + "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode(AppSettings.trackUri, "UTF-8")
                        + "&" + URLEncoder.encode("cont_info", "UTF-8") + "=" + URLEncoder.encode(user_desc, "UTF-8")
                        + "&" + URLEncoder.encode("cont_type", "UTF-8") + "=" + URLEncoder.encode("AA", "UTF-8");
                // After URL encoding the body holds only ASCII characters, so getBytes with the
                // platform charset gives the same bytes as UTF-8.
                out.write(content.getBytes());
                out.flush();
                out.close();
                // getResponseMessage is the HTTP status text of the reply, not its body. The
                // handler reports success only for "OK".
                String result = connection.getResponseMessage();
                bundle.putString("result", result);
            } catch (Exception exception) {
                // the empty result is reported below
            } finally {
                // Runs on success and failure alike, so exactly one message reaches resHandler,
                // and its callback closes the dialog and quits the SendPost thread in both cases.
                Message msg = new Message();
                msg.setData(bundle);
                resHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Displays a dialog prompting the user to rate the app on Google Play.
     */
    public void showRankDialog() {
        try {
            // The dialog holds the isReady gate until one of its buttons reopens it. Setting
            // isFinishing first means that leaving for the rating page is not taken by onStop as
            // the user leaving the app.
            if (isReady) {
                isReady = false;
                isFinishing = true;
                View view = View.inflate(co, R.layout.alert, null);
                TextView tv_alert_title = (TextView) view.findViewById(R.id.tv_alert_title);
                TextView tv_alert_msg = (TextView) view.findViewById(R.id.tv_alert_msg);
                TextView tv_op = (TextView) view.findViewById(R.id.tv_op);
                TextView tv_ok = (TextView) view.findViewById(R.id.tv_ok);
                ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
                LinearLayout ll_star = (LinearLayout) view.findViewById(R.id.ll_star);
                ll_star.setVisibility(View.VISIBLE);
                // The title shows the application name followed by AppSettings.versionName,
                // separated by a space.
                tv_alert_title.setText(getString(R.string.app_name) + " " + AppSettings.versionName);
                tv_alert_msg.setText(R.string.rank_msg);
                dialog = new Dialog(co, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                // The close icon only reopens the gate and records nothing, so createPresets may
                // offer the dialog again later.
                iv_close.setOnClickListener(v -> {
                    isReady = true;
                    dialog.dismiss();
                });
                tv_op.setVisibility(View.VISIBLE);
                tv_op.setOnClickListener(v -> {
                    isReady = true;
                    dialog.dismiss();
                });
                tv_op.setText(R.string.no_thx);
                // This choice both reopens the gate and stores the ranked flag, so createPresets
                // stops offering the dialog.
                tv_op.setOnClickListener(v -> {
                    isReady = true;
                    saveRankedFlag();
                    dialog.dismiss();
                });
                tv_ok.setText(R.string.ok);
                tv_ok.setOnClickListener(v -> {
                    try {
                        // A market: link opens the store app; when no app handles it,
                        // startActivity throws and the https page for the same package opens in a
                        // browser instead.
                        Uri uri = Uri.parse("market://details?id=" + AppSettings.appPackage);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception exception) {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + AppSettings.appPackage);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } finally {
                        // Whichever page opened, the app counts as rated from now on and the
                        // dialog closes.
                        isReady = true;
                        saveRankedFlag();
                        dialog.dismiss();
                    }
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                // Not cancelable, so back or an outside tap cannot close it and leave isReady
                // false; only its own buttons close it.
                dialog.setCancelable(false);
                dialog.show();
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Persists a flag indicating that the app has already been rated.
     */
    private void saveRankedFlag() {
        try {
            // Private "rank" preferences file with the single boolean "ranked", which
            // createPresets reads. apply writes in the background without blocking the UI thread.
            SharedPreferences sp = getSharedPreferences("rank", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("ranked", true);
            editor.apply();
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Lets the user drag the Alexa floating action button; a release triggers the Alexa action.
     */
    private boolean AlexaTouch(View v, MotionEvent event) {
        // ACTION_DOWN records the offset, ACTION_MOVE drags with clamping, and ACTION_UP fires the
        // button's action; unlike fab_rec, a release after a long drag still counts as a click.
        // Any other action, such as a cancel, restores the idle image and returns false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                alexaDx = v.getX() - event.getRawX();
                alexaDy = v.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                fab_alexa.setImageResource(R.drawable.alexa_button_press);
                // The new X is the raw finger X plus the offset, clamped to 0 on the left and to
                // progressSeconds minus repeatMode on the right. Example: the view at X 100 and
                // the finger at 150 on down give an offset of -50; a finger at 300 then puts the
                // view at 250 unless that passes the right bound.
                float newX = event.getRawX() + alexaDx;
                if (newX < 0) {
                    newX = 0;
                } else {
                    if (newX > AppSettings.progressSeconds - AppSettings.repeatMode) {
                        newX = AppSettings.progressSeconds - AppSettings.repeatMode;
                    }
                }
                // Y is clamped between durationSeconds and currentIndex minus durationSeconds, the
                // same bounds the fab_rec drag uses.
                float newY = event.getRawY() + alexaDy;
                if (newY < AppSettings.durationSeconds) {
                    newY = AppSettings.durationSeconds;
                } else {
                    if (newY > AppSettings.currentIndex - AppSettings.durationSeconds) {
                        newY = AppSettings.currentIndex - AppSettings.durationSeconds;
                    }
                }
                v.setX(newX);
                v.setY(newY);
                break;
            case MotionEvent.ACTION_UP:
                fab_alexa.setImageResource(R.drawable.alexa_button);
                // Sends the click through the view's normal click handling before running
                // onAlexaClick.
                v.performClick();
                onAlexaClick();
                break;
            default:
                fab_alexa.setImageResource(R.drawable.alexa_button);
                return false;
        }
        return true;
    }

    /**
     * Sends the pending volume/mute command to the device and then re-reads its volume state.
     */
    private void commandSender2() {
        // Runs in timed stages on pollHandler: after 500 ms it waits for a ready session and sends
        // volumeUrl with a timeout of 2000, then 1000 ms later it waits again and reads the reply.
        // State polling is stopped first, so refreshPlayerState cannot move the seek bar back
        // while the command is in flight.
        try {
            // Without a pending command or a known server there is nothing to send, so only the
            // gate is reopened.
            if (volumeUrl != null && AppSettings.serverAddress != null) {
                removeStatePollCallbacks("N");
                pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String url = volumeUrl.replace("DDD", AppSettings.serverAddress);
                            new HttpRequest(url, 2000);
                            pollHandler = new Handler();
                            pollHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        // Setting isSearching back to true lets refreshPlayerState
                                        // hide the loading view again once polling restarts.
                                        AppSettings.isSearching = true;
                                        isReady = true;
                                        String result = AppSettings.serverResponse;
                                        // A reply containing INVALID_CMD skips parseDeviceInfo, so
                                        // neither the stored volume nor the mute state is updated
                                        // from it.
                                        if (!result.contains("INVALID_CMD")) {
                                            parseDeviceInfo();
                                        }
                                    } else {
                                        // Retries every 500 ms until the session reports ready,
                                        // with no retry limit.
                                        pollHandler.postDelayed(this, 500);
                                    }
                                }
                            }, 1000);
                        } else {
                            pollHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            } else {
                isReady = true;
            }
        } catch (Exception exception) {
            // Any failure while setting up the chain reopens the gate and restarts state polling
            // so the player bar keeps updating.
            AppSettings.isSearching = true;
            isReady = true;
            startStatePolling();
        }
    }

    /**
     * Sends the play/pause operation command to the device.
     */
    private void indKeySender(final String uot) {
        // isSearching false keeps refreshPlayerState from hiding the loading view, which shows the
        // wait text until the command finishes.
        try {
            AppSettings.isSearching = false;
            loadingLayout.setVisibility(View.VISIBLE);
            tv_play_background.setText(R.string.pls_wait);
            // The icons swap at once: after "pause" the play button shows, after anything else the
            // pause button. Both cases send the same PlayPause toggle, so uot only picks the icon.
            if (uot.equals("pause")) {
                ib_pause.setVisibility(View.GONE);
                ib_play.setVisibility(View.VISIBLE);
            } else {
                ib_pause.setVisibility(View.VISIBLE);
                ib_play.setVisibility(View.GONE);
            }
            // Also forwards the command through RemoteCommandSender when isDebugMode is set and
            // multiRoomIps is not empty.
            if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }
            // Two-stage wait: 500 ms before sending, a timeout of 30000 for the request, then a
            // check 1000 ms later; each stage retries every 500 ms until the session is ready.
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
                        new HttpRequest(url, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    isReady = true;
                                    // Restarting polling lets refreshPlayerState set the play and
                                    // pause icons again from AppSettings.userName.
                                    startStatePolling();
                                } else {
                                    pollHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception exception) {
            // On failure the loading view is hidden and the gate reopened; the icons keep their
            // swapped state.
            loadingLayout.setVisibility(View.GONE);
            isReady = true;
        }
    }

    /**
     * Starts the Spotify app or opens the Play Store if not installed.
     */
    private void loadSpotifyApp() {
        // Guarded by isReady; the gate is reopened in finally whether the app launched, the store
        // page opened or both attempts failed.
        if (isReady) {
            isReady = false;
            try {
                removeStatePollCallbacks("N");
                // Starts an explicit component of another installed app. If that app or component
                // is missing, startActivity throws and the store page for its package is tried,
                // with a second failure ignored.
                Intent intent = new Intent("android.intent.action.MAIN");
                ComponentName cn = new ComponentName("com.spotify.music", "com.spotify.music.MainActivity");
                intent.setComponent(cn);
                startActivity(intent);
            } catch (Exception exception) {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.spotify.music"));
                    startActivity(intent);
                } catch (Exception e2) {
                    // No action
                }
            } finally {
                // isFirstRun makes onStart run InitRequester and restart state polling when the
                // user comes back. removeStatePollCallbacks had set isFinishing to true; putting
                // it back to false means onStop treats this hand-off like the user leaving, so
                // isAutoPlay becomes true.
                AppSettings.isFirstRun = true;
                isReady = true;
                isFinishing = false;
                new ServerShutdownTask(co);
            }
        }
    }

    /**
     * Opens the Spotify flow screen.
     */
    private void openSpotifyFlow() {
        try {
            // Order matters: polling stops, the gate closes and isFinishing is set before finish,
            // so onStop keeps isAutoPlay false and the app is not shut down when this activity is
            // destroyed. The transition call follows startActivity and finish so it applies to
            // this switch.
            removeStatePollCallbacks("N");
            isReady = false;
            isFinishing = true;
            Intent intent = new Intent();
            intent.setClass(co, SpotifyFlowActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Touch on the mute button: sends a mute=0 command and shows the volume icon.
     */
    private boolean muteOnTouch(View view, MotionEvent event) {
        // On ACTION_DOWN state polling is paused only when no action is running, so
        // refreshPlayerState cannot swap the icons under the finger. Returning true consumes the
        // whole gesture, so the up event also arrives here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isReady) {
                removeStatePollCallbacks("N");
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && isReady) {
            isReady = false;
            ib_mute.setVisibility(View.GONE);
            ib_volume.setVisibility(View.VISIBLE);
            volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
            commandSender2();
        }
        return true;
    }

    /**
     * Touch on the volume button: sends a mute=1 command and shows the mute icon.
     */
    private boolean volumeOnTouch(View view, MotionEvent event) {
        // Mirror of muteOnTouch: the release shows the mute icon and sends mute=1 at the current
        // volume.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isReady) {
                removeStatePollCallbacks("N");
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && isReady) {
            isReady = false;
            ib_mute.setVisibility(View.VISIBLE);
            ib_volume.setVisibility(View.GONE);
            volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
            commandSender2();
        }
        return true;
    }

    /**
     * Parses the source list retrieved from the server and shows it.
     */
    public void preSearch() {
        // The reply is read once up front, so a later request overwriting serverResponse does not
        // change the checks made after parsing.
        String response = AppSettings.serverResponse;
        try {
            // queueItems is replaced rather than appended to, so entries from an earlier scan do
            // not survive.
            AppSettings.queueItems = new JSONArray();
            JSONObject item = new JSONObject();
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(response));
            String name = null;
            // Tracks the last start tag name. Text under id or name goes into the current item,
            // and each closing item tag stores the item if it has a name and starts a new one.
            // Example: "<item><id>A</id><name>B</name></item>" adds {"id":"A","name":"B"}.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null) {
                    String text;
                    switch (name) {
                        case "id":
                            text = parser.getText();
                            if (text != null) {
                                item.put("id", text);
                            }
                            break;
                        case "name":
                            text = parser.getText();
                            if (text != null) {
                                item.put("name", text);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    // Items without a name are dropped.
                    if (!item.isNull("name")) {
                        AppSettings.queueItems.put(item);
                    }
                    item = new JSONObject();
                }
            }
        } catch (Exception exception) {
            // A reply that cannot be parsed triggers a full rescan and restart.
            sSearch("scan", null, null, null);
            return;
        }
        // Checked only after a successful parse: INVALID_CMD restarts the app, the literal "Error"
        // rescans, and anything else builds the menu from queueItems.
        if (response.contains("INVALID_CMD")) {
            isFinishing = true;
            AllApplication.getInstance().restartApp(co);
            return;
        }
        if (!response.equals("Error")) {
            createPresets();
            return;
        }
        sSearch("scan", null, null, null);
    }

    /**
     * Parses the volume and mute state returned by the device.
     */
    private void parseDeviceInfo() {
        // vol becomes AppSettings.shuffleMode and mute becomes AppSettings.scanProgress, where 1
        // is the muted state for the icon logic in createPresets and refreshPlayerState. A
        // non-numeric value throws and leaves the later tags unread.
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null) {
                    String text;
                    switch (name) {
                        case "vol":
                            text = parser.getText();
                            if (text != null) {
                                AppSettings.shuffleMode = Integer.parseInt(text);
                            }
                            break;
                        case "mute":
                            text = parser.getText();
                            if (text != null) {
                                AppSettings.scanProgress = Integer.parseInt(text);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // The same volumeUrl is also forwarded through RemoteCommandSender when multiRoomIps is not empty.
            if (AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("vol", volumeUrl);
            }
        } catch (Exception exception) {
            // ignored
        } finally {
            // Runs after success and failure alike, so the gate reopens and the refresh loop
            // restarts after every volume command that reaches this method.
            isReady = true;
            startStatePolling();
        }
    }

    /**
     * Processes the update-status XML response and shows the result or failure.
     */
    private void getStatus() {
        // sp starts as the whole reply and is replaced by the text of a result element if there is
        // one.
        String sp = AppSettings.serverResponse;
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(sp));
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null && name.equals("result")) {
                    String text = parser.getText();
                    if (text != null) {
                        sp = text;
                    }
                }
            }
        } catch (Exception exception) {
            // An unreadable reply ends the update wait as a failure.
            removeStatePollCallbacks("N");
            loadingLayout.setVisibility(View.GONE);
            AppSettings.currentYear = "FAIL";
            showAlert("FAIL");
            return;
        }
        // Any answer other than PROCESSING stops the update loop; only "OK" counts as success, and
        // both outcomes go to showAlert. While PROCESSING, the loop keeps running and a progress
        // toast shows on every third request: updateCount 3 and 6 show it, 4 and 5 do not.
        if (!sp.equals("PROCESSING")) {
            removeStatePollCallbacks("N");
            loadingLayout.setVisibility(View.GONE);
            if (sp.equals("OK")) {
                AppSettings.currentYear = "OK";
            } else {
                AppSettings.currentYear = "FAIL";
            }
            showAlert(AppSettings.currentYear);
        } else if (updateCount % 3 == 0) {
            Toast.makeText(co, getResources().getString(R.string.sw_update), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the result of the software check and shows the matching alert.
     */
    private void preSw() {
        // res ends as the text of the last result element; when the reply has none, res stays the
        // whole reply. Any value showAlert does not list falls to its default branch, which checks
        // again.
        String res = AppSettings.serverResponse;
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(res));
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null && name.equals("result")) {
                    res = parser.getText();
                }
            }
        } catch (Exception exception) {
            // A parser failure reports ERROR, which showAlert treats as a failed check.
            res = "ERROR";
        } finally {
            // finally always hands a value to showAlert, which continues the startup path.
            showAlert(res);
        }
    }

    /**
     * Launches the specified activity with optional extras, or stops the current playback first.
     */
    private void sJump(String safe, Class<?> dest, Bundle extras) {
        // If something plays (artworkUrl or shareUrl "Y"), the jump goes through sSearch("mode"),
        // which stops playback, sets both flags to "N", reopens the gate and calls sJump again;
        // that second call takes the direct branch. safe is passed on as the mode that
        // removeStatePollCallbacks stores in loginState.
        if (isReady) {
            isReady = false;
            // The record blink loop stops on every path that passes the gate.
            removeRecPollCallbacks();
            try {
                if (AppSettings.artworkUrl.equals("Y") || AppSettings.shareUrl.equals("Y")) {
                    sSearch("mode", safe, dest, extras);
                } else {
                    removeStatePollCallbacks(safe);
                    Intent intent = new Intent();
                    intent.setClass(co, dest);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    // Starts the destination and finishes this activity; removeStatePollCallbacks
                    // has already set isFinishing, so onStop will not mark the app for shutdown.
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            } catch (Exception exception) {
                // ignored
            } finally {
                // Reopened in every case, including when startActivity throws.
                isReady = true;
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Validates inputs and posts the contact/feedback form to the server.
     */
    private void contactPost(EditText et_user, EditText et_email, EditText et_desc, ImageView iv_close, TextView tv_submit, View view) {
        try {
            // Fields are trimmed, so input made only of spaces counts as empty.
            user_name = (et_user.getText().toString()).trim();
            user_email = (et_email.getText().toString()).trim();
            user_desc = (et_desc.getText().toString()).trim();
            Toast toast;
            boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(user_email).matches();
            // Checks run in the order name, empty email, email pattern, description; the first
            // failure focuses that field, shows its message and stops. Example: a filled name with
            // "abc" as email fails the pattern check.
            if (user_name.length() == 0) {
                et_user.requestFocus();
                status_msg = (ERROR_FIELD_REQUIRED_FORMAT).replace("*", getResources().getString(R.string.user));
                toast = Toast.makeText(getApplicationContext(), status_msg, Toast.LENGTH_SHORT);
                toast.show();
            } else if (user_email.length() == 0) {
                et_email.requestFocus();
                status_msg = (ERROR_FIELD_REQUIRED_FORMAT).replace("*", getResources().getString(R.string.email));
                toast = Toast.makeText(getApplicationContext(), status_msg, Toast.LENGTH_SHORT);
                toast.show();
            } else if (!isEmail) {
                et_email.requestFocus();
                toast = Toast.makeText(getApplicationContext(), R.string.email_error, Toast.LENGTH_SHORT);
                toast.show();
            } else if (user_desc.length() == 0) {
                et_desc.requestFocus();
                status_msg = (ERROR_FIELD_REQUIRED_FORMAT).replace("*", getResources().getString(R.string.desc));
                toast = Toast.makeText(getApplicationContext(), status_msg, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast.makeText(getApplicationContext(), AppSettings.sessionToken, Toast.LENGTH_LONG).show();
                // Disables every input and the close icon, so the form cannot change or close
                // while the POST runs.
                iv_close.setEnabled(false);
                et_user.setEnabled(false);
                et_email.setEnabled(false);
                et_desc.setEnabled(false);
                tv_submit.setEnabled(false);
                // A HandlerThread named SendPost runs the request off the main thread, since
                // Android does not allow network calls on the main thread.
                HandlerThread thread = new HandlerThread("SendPost");
                thread.start();
                resHandler = new Handler(thread.getLooper(), msg -> {
                    Bundle bundle = msg.getData();
                    String sv = bundle.getString("result", "");
                    if (!sv.equals("OK")) {
                        status_msg = getResources().getString(R.string.error_submit);
                    } else {
                        status_msg = getResources().getString(R.string.received_msg);
                    }
                    Toast toast1 = Toast.makeText(co, status_msg, Toast.LENGTH_LONG);
                    toast1.show();
                    isReady = true;
                    dialog.dismiss();
                    thread.quit();
                    return true;
                });
                // The callback is bound to the same thread's looper, so rRunnable and the result
                // handling both run on SendPost, and the callback ends the thread with quit.
                resHandler.post(rRunnable);
            }
        } catch (Exception exception) {
            isReady = true;
            dialog.dismiss();
        } finally {
            // The keyboard is hidden after every submit attempt, valid or not.
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(et_user.getWindowToken(), 0);
            }
        }
    }

    /**
     * Validates the search input and either opens the result list or polls until the server is ready.
     */
    private void searcher(String search, EditText et_search) {
        try {
            // isSearching stays false while a search starts, so refreshPlayerState keeps the
            // loading view up; an empty query sets it back to true.
            AppSettings.isSearching = false;
            if (search.equals("")) {
                AppSettings.isSearching = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_enter), Toast.LENGTH_SHORT).show();
            } else {
                // The gate is checked only for non-empty input.
                if (isReady) {
                    isReady = false;
                    loadingLayout.setVisibility(View.VISIBLE);
                    // retryCount 1 opens the result list with the key directly. Otherwise SearchTask
                    // runs after 100 ms.
                    if (AppSettings.retryCount == 1) {
                        isFinishing = true;
                        removeRecPollCallbacks();
                        Bundle bundle = new Bundle();
                        bundle.putString("child", "search");
                        bundle.putString("path", getString(R.string.search));
                        bundle.putString("key", search);
                        Intent intent = new Intent();
                        intent.setClass(co, ListActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    } else {
                        // SearchTask is posted on pollHandler after 100 ms, so
                        // removeStatePollCallbacks can still cancel it before it runs.
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new SearchTask(this, search), 100);
                    }
                }
                // The keyboard is hidden even when the gate was closed and nothing started.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                }
            }
        } catch (Exception exception) {
            // A failure reopens the gate.
            isReady = true;
        }
    }

    /**
     * Displays the software update dialog for the given status (OK, YES, NO, FAIL, etc.),
     * or checks for a new software version when the status is unknown.
     */
    private void showAlert(String status) {
        // The view is inflated for every status, even when the chosen case builds no dialog.
        View view = View.inflate(co, R.layout.alert, null);
        TextView tv_alert_title = (TextView) view.findViewById(R.id.tv_alert_title);
        TextView tv_alert_msg = (TextView) view.findViewById(R.id.tv_alert_msg);
        TextView tv_op = (TextView) view.findViewById(R.id.tv_op);
        TextView tv_ok = (TextView) view.findViewById(R.id.tv_ok);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        switch (status) {
            // NO and DONE only mark the check as finished; the block after the switch then loads
            // the home content.
            case "NO":
            case "DONE":
                AppSettings.currentYear = "DONE";
                break;
            // OK ends in a dialog with no close icon that exits the app when confirmed. This case
            // does not set currentYear, so the content block below runs only if it already reads
            // DONE.
            case "OK":
                tv_alert_title.setText(R.string.sw_latest);
                tv_alert_msg.setText(R.string.msg_sw_update);
                dialog = new Dialog(co, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                iv_close.setVisibility(View.GONE);
                tv_ok.setText(R.string.ok);
                tv_ok.setOnClickListener(v -> {
                    dialog.dismiss();
                    new AppExitHelper(co);
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                dialog.setCancelable(false);
                dialog.show();
                break;
            // ERROR, FAIL and PROCESSING all count as a failed check: currentYear becomes DONE, a
            // toast reports it, and content loading continues below.
            case "ERROR":
            case "FAIL":
            case "PROCESSING":
                AppSettings.currentYear = "DONE";
                String msg = getResources().getString(R.string.sw_text) + " : " + getResources().getString(R.string.sw_fail);
                Toast.makeText(co, msg, Toast.LENGTH_LONG).show();
                break;
            // YES asks the user; until a button is pressed currentYear is unchanged and no content
            // loads. Close and No both mark DONE and call showAlert("DONE") again, which loads the
            // content.
            case "YES":
                tv_alert_title.setText(R.string.sw_text);
                tv_alert_msg.setText(R.string.sw_msg);
                dialog = new Dialog(co, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                iv_close.setOnClickListener(v -> {
                    dialog.dismiss();
                    AppSettings.currentYear = "DONE";
                    showAlert("DONE");
                });
                tv_op.setText(R.string.no);
                tv_op.setVisibility(View.VISIBLE);
                tv_op.setOnClickListener(v -> {
                    dialog.dismiss();
                    AppSettings.currentYear = "DONE";
                    showAlert("DONE");
                });
                tv_ok.setText(R.string.yes);
                // Yes hides the dialog, shows the loading view, resets the request count and
                // starts the update loop.
                tv_ok.setOnClickListener(v -> {
                    dialog.dismiss();
                    loadingLayout.setVisibility(View.VISIBLE);
                    updateCount = 0;
                    Toast.makeText(co, getResources().getString(R.string.sw_update), Toast.LENGTH_LONG).show();
                    pollHandler = new Handler();
                    // The outer runnable reposts itself every 1000 ms whether or not the session
                    // was ready. Each ready tick sends updatenewsw with a timeout of 5000, counts
                    // it in updateCount and schedules getStatus on stateHandler a second later.
                    // Only getStatus stops the loop, through removeStatePollCallbacks, once the
                    // result is no longer PROCESSING.
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                String url = "http://" + AppSettings.serverAddress + "/updatenewsw";
                                new HttpRequest(url, 5000);
                                updateCount++;
                                stateHandler = new Handler();
                                stateHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AppSettings.isSessionReady) {
                                            getStatus();
                                        } else {
                                            stateHandler.postDelayed(this, 1000);
                                        }
                                    }
                                }, 1000);
                            }
                            pollHandler.postDelayed(this, 1000);
                        }
                    }, 1000);
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                dialog.setCancelable(false);
                dialog.show();
                break;
            default:
                // Any other status, such as the "NONE" set by initViews, asks the device for new
                // software and waits on pollHandler for the reply, which preSw turns into another
                // showAlert call.
                String url = "http://" + AppSettings.serverAddress + "/checknewsw";
                new HttpRequest(url, 5000);
                pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            preSw();
                        } else {
                            pollHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
                break;
        }
        // With the check done, hot keys come first: userToken "1" with no hot keys yet fetches
        // hotkeylist with a timeout of 60000, first checked after 100 ms and then every 500 ms. An
        // "Error" reply skips the hot keys and goes on to the sources.
        if (AppSettings.currentYear.equals("DONE")) {
            if (AppSettings.userToken.equals("1") && AppSettings.historyItems.length() == 0) {
                String url = "http://" + AppSettings.serverAddress + "/hotkeylist";
                new HttpRequest(url, 60000);
                pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            if (AppSettings.serverResponse.equals("Error")) {
                                if (AppSettings.queueItems.length() > 0) {
                                    createPresets();
                                } else {
                                    searchList();
                                }
                            } else {
                                parseHotkeyList();
                            }
                        } else {
                            pollHandler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            } else {
                // Without the hot key fetch, a cached source list builds the menu at once and an
                // empty one is requested from the device.
                if (AppSettings.queueItems.length() > 0) {
                    createPresets();
                } else {
                    searchList();
                }
            }
        }
    }

    /**
     * Cancels the pending state and poll callbacks and stores the given mode.
     */
    private void removeStatePollCallbacks(String mode) {
        try {
            // Callers use this to stop the running loops before leaving or before sending a
            // command: isSearching is cleared and both handlers emptied. isFinishing stays true
            // afterwards, so a later onStop keeps isAutoPlay false until something sets it back.
            AppSettings.isSearching = false;
            if (stateHandler != null) {
                stateHandler.removeCallbacksAndMessages(null);
            }
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            isFinishing = true;
            // mode is kept for the next screen; callers that pass null store "N", the flag's
            // default, since the playback services compare it with equals.
            AppSettings.loginState = mode == null ? "N" : mode;
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Plays a preset (hot key) on the device, resolving its stream URL first when supported.
     */
    private void playHotKey(String playId, String hotKeyId, String name, String status) {
        try {
            // Gated like the other actions; both polling loops stop before the preset starts.
            if (isReady) {
                isReady = false;
                removeStatePollCallbacks("N");
                removeRecPollCallbacks();
                loadingLayout.setVisibility(View.VISIBLE);
                // A preset whose status is "content" opens the preset list (child "75") instead of
                // playing.
                if (status.equals("content")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("child", "75");
                    bundle.putString("path", getString(R.string.preset));
                    Intent intent = new Intent();
                    intent.setClass(co, ListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else if (AppSettings.macAddress.equals("Y") && !AppSettings.alexaRegion.equals("HUAWEI") && Build.VERSION.SDK_INT > 21) {
                    String url = "http://" + AppSettings.serverAddress + "/play_url?id=" + playId;
                    new HttpRequest(url, 0);
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                parseUrl(hotKeyId, name);
                            } else {
                                pollHandler.postDelayed(this, 500);
                            }
                        }
                    }, 100);
                } else {
                    // Otherwise the player opens with an empty file; openHotKeyPlayer reopens the
                    // gate and goes through sJump.
                    openHotKeyPlayer(hotKeyId, name, "");
                }
            }
        } catch (Exception exception) {
            isReady = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes sure the state polling job is scheduled and polls the player state every second.
     */
    private void startStatePolling() {
        try {
            // isSearching true lets refreshPlayerState hide the loading view, provided
            // AppSettings.isAuthorized is false.
            AppSettings.isSearching = true;
            boolean scheduled = false;
            // Only a pending job with id 3388200 counts as scheduled. When none matches,
            // ServiceStarter is created again.
            for (JobInfo job : ((JobScheduler) co.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
                if (job.getId() == 3388200) {
                    scheduled = true;
                    break;
                }
            }
            if (!scheduled) {
                new ServiceStarter(co);
            }
            // Clearing first keeps a restart from leaving the previous loop queued on the old
            // handler.
            if (stateHandler != null) {
                stateHandler.removeCallbacksAndMessages(null);
            }
            stateHandler = new Handler();
            // The first refresh comes after 500 ms, then one every 1000 ms while no searchText is
            // pending. isLinkingInProgress ends the loop by stopping playback instead of posting again.
            stateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isLinkingInProgress) {
                        sSearch("stop", null, null, null);
                    } else {
                        refreshPlayerState();
                        if (AppSettings.searchText.equals("")) {
                            stateHandler.postDelayed(this, 1000);
                        }
                    }
                }
            }, 500);
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Updates the record button every second, blinking it while a recording is running.
     */
    private void startRecBlink() {
        try {
            // Restarts the blink count and removes an earlier loop, so only one loop changes the
            // icon. The loop ticks every 1000 ms until removeRecPollCallbacks clears it.
            updateCount = 0;
            if (recHandler != null) {
                recHandler.removeCallbacksAndMessages(null);
            }
            recHandler = new Handler();
            recHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // recordStatus 0 and 2 set recordOp to 1 and redraw the button. Status 1 sets
                    // it to 0 and swaps between two images each second, giving a two-second blink
                    // cycle. Other values change nothing.
                    int status = AppSettings.recordStatus;
                    if (status == 0) {
                        AppSettings.recordOp = 1;
                        updateRecButton();
                    } else if (status == 1) {
                        AppSettings.recordOp = 0;
                        updateCount++;
                        if (updateCount % 2 == 0) {
                            fab_rec.setImageResource(R.drawable.btn_rec);
                        } else {
                            fab_rec.setImageResource(R.drawable.btn_rec_dis);
                        }
                    } else if (status == 2) {
                        AppSettings.recordOp = 1;
                        updateRecButton();
                    }
                    recHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Parses the resolved stream URL and then opens the hot key player.
     */
    private void parseUrl(String id, String name) {
        // sp stays empty if the reply has no url element or cannot be parsed; finally opens the
        // player either way, so the preset flow does not stall on a bad reply.
        String sp = "";
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null && tag.equals("url")) {
                    sp = parser.getText();
                }
            }
        } catch (Exception exception) {
            // ignored
        } finally {
            openHotKeyPlayer(id, name, sp);
        }
    }

    /**
     * Stops the current playback, then continues with the given action ("mode", "scan" or "stop").
     */
    private void sSearch(String action, String mode, Class<?> dest, Bundle extras) {
        try {
            // Order: show the loading view with the stop text, stop polling while storing mode,
            // hide the player bar, clear artworkUrl and shareUrl, start StopRequestScheduler,
            // reopen the gate, then run the action. Clearing the flags before "mode" makes the
            // nested sJump take its direct branch instead of coming back here.
            loadingLayout.setVisibility(View.VISIBLE);
            tv_play_background.setText(R.string.stop);
            removeStatePollCallbacks(mode);
            ll_player.setVisibility(View.GONE);
            AppSettings.artworkUrl = "N";
            AppSettings.shareUrl = "N";
            new StopRequestScheduler();
            isReady = true;
            switch (action) {
                case "mode":
                    sJump(mode, dest, extras);
                    break;
                case "scan":
                    // scan sets isFinishing so the restart is not taken by onStop as the user
                    // leaving.
                    isFinishing = true;
                    AllApplication.getInstance().restartApp(co);
                    break;
                default:
                    // Any other action, such as "stop", stays on this screen and redraws the
                    // record button now that nothing plays.
                    loadingLayout.setVisibility(View.GONE);
                    updateRecButton();
                    break;
            }
        } catch (Exception exception) {
            isReady = true;
        } finally {
            // Both player bars and the loading view end hidden, whatever the action did.
            loadingLayout.setVisibility(View.GONE);
            ll_player.setVisibility(View.GONE);
            ll_player_spotify.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the hot key (preset) list of the device.
     */
    private void parseHotkeyList() {
        String res = AppSettings.serverResponse;
        try {
            // historyItems is rebuilt from scratch. Each item collects id, name and status, with
            // the defaults "", the empty label and "emptyfile" when a text is null.
            AppSettings.historyItems = new JSONArray();
            JSONObject item = new JSONObject();
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(res));
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String text;
                    switch (tag) {
                        case "item_return":
                            // presetCount is capped at 5; an item_return of 8 stores 5.
                            // Non-numeric text throws and falls into the fallback path below.
                            AppSettings.presetCount = Integer.parseInt(parser.getText());
                            if (AppSettings.presetCount > 5) {
                                AppSettings.presetCount = 5;
                            }
                            break;
                        case "id":
                            text = parser.getText();
                            if (text == null) {
                                text = "";
                            }
                            // Once five items are stored, later items get no fields, their name
                            // stays null, and the isNull check drops them.
                            if (AppSettings.historyItems.length() < 5) {
                                item.put("id", text);
                            }
                            break;
                        case "name":
                            text = parser.getText();
                            if (text == null) {
                                text = getString(R.string.empty);
                            }
                            if (AppSettings.historyItems.length() < 5) {
                                item.put("name", text);
                            }
                            break;
                        case "status":
                            text = parser.getText();
                            if (text == null) {
                                text = "emptyfile";
                            }
                            if (AppSettings.historyItems.length() < 5) {
                                item.put("status", text);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    if (!item.isNull("name")) {
                        AppSettings.historyItems.put(item);
                    }
                    item = new JSONObject();
                }
            }
        } catch (Exception exception) {
            // A failed parse still continues startup without hot keys: cached sources build the
            // menu, otherwise the source list is requested.
            if (AppSettings.queueItems.length() > 0) {
                createPresets();
            } else {
                searchList();
            }
            return;
        }
        // After a good parse INVALID_CMD restarts the app; any other reply continues the same way
        // as the failure path.
        if (res.contains("INVALID_CMD")) {
            isFinishing = true;
            AllApplication.getInstance().restartApp(co);
            return;
        }
        if (AppSettings.queueItems.length() > 0) {
            createPresets();
        } else {
            searchList();
        }
    }

    /**
     * Opens the hot key player screen.
     */
    private void openHotKeyPlayer(String id, String name, String file) {
        try {
            // playHotKey closed the gate; it is reopened here because sJump does nothing while the
            // gate is closed.
            isReady = true;
            Bundle bundle = new Bundle();
            // Extras for the player: id is the hot key number "1" to "5", from is "HotKey", and
            // file is the stream URL from parseUrl or "".
            bundle.putString("id", id);
            bundle.putString("name", name);
            bundle.putString("from", "HotKey");
            bundle.putString("file", file);
            sJump("N", IRActivity.class, bundle);
        } catch (Exception exception) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the search result list, or restarts the app when the device rejected the command.
     */
    final void openSearchResult(String path) {
        try {
            // Sets isFinishing and loginState "N" directly instead of through
            // removeStatePollCallbacks, and stops only the record loop. INVALID_CMD in the reply
            // restarts the app; otherwise the result list opens with child "100" and this activity
            // finishes.
            isFinishing = true;
            AppSettings.loginState = "N";
            String response = AppSettings.serverResponse;
            removeRecPollCallbacks();
            if (response.contains("INVALID_CMD")) {
                AllApplication.getInstance().restartApp(co);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("child", "100");
                bundle.putString("path", path);
                Intent intent = new Intent();
                intent.setClass(co, ListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    private void openCd(String path, String child) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("child", child);
        // With currentGenre "Y" the CD entry opens UartCDActivity. Otherwise its list opens through
        // openList with safe=true.
        if (AppSettings.currentGenre.equals("Y")) {
            sJump("Y", UartCDActivity.class, bundle);
        } else {
            openList(child, path, true);
        }
    }

    /**
     * Unlike openCd, always opens UartCDActivity, passing "Y" as the mode.
     */
    private void openUartCd(String path, String child) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("child", child);
        sJump("Y", UartCDActivity.class, bundle);
    }

    /**
     * Opens VinylRecordActivity with the fixed child "181" and mode "N".
     */
    private void openVinylRecord(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("child", "181");
        sJump("N", VinylRecordActivity.class, bundle);
    }

    /**
     * openAuxIn and openBluetooth pass only the entry's label as path, with mode "N".
     */
    private void openAuxIn(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        sJump("N", AuxInActivity.class, bundle);
    }

    private void openBluetooth(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        sJump("N", BluetoothActivity.class, bundle);
    }

    /**
     * Shows the menu entries of the device sources, the preset panel and the player bars.
     */
    private void createPresets() {
        try {
            isReady = true;
            // The menu entries and the preset panel are hidden first, so only ids listed in
            // queueItems show up. Each known id gets the label sent by the device and a click
            // action; unknown ids are ignored.
            loadingLayout.setVisibility(View.GONE);
            tv_LR.setVisibility(View.GONE);
            tv_USB.setVisibility(View.GONE);
            tv_UPnP.setVisibility(View.GONE);
            tv_IR.setVisibility(View.GONE);
            tv_BOB.setVisibility(View.GONE);
            tv_sleep.setVisibility(View.GONE);
            tv_MC.setVisibility(View.GONE);
            tv_FM.setVisibility(View.GONE);
            tv_DAB.setVisibility(View.GONE);
            tv_HD.setVisibility(View.GONE);
            tv_CD.setVisibility(View.GONE);
            tv_VR.setVisibility(View.GONE);
            tv_Spotify.setVisibility(View.GONE);
            tv_AI.setVisibility(View.GONE);
            tv_BT.setVisibility(View.GONE);
            ll_presets.setVisibility(View.GONE);
            tv_DAB8.setVisibility(View.GONE);
            tv_FM8.setVisibility(View.GONE);
            tv_LR8.setVisibility(View.GONE);
            tv_BT8.setVisibility(View.GONE);
            tv_USB8.setVisibility(View.GONE);
            tv_AUX.setVisibility(View.GONE);
            tv_SLP.setVisibility(View.GONE);
            tv_GR.setVisibility(View.GONE);
            tv_POD.setVisibility(View.GONE);
            isReady = true;
            // i1 and j1 are fresh locals for each item, so each lambda keeps its own id and label.
            // Many ids fill two or three views, the same entry in the alternate menu layouts that
            // initViews shows or hides.
            for (int i = 0; i < AppSettings.queueItems.length(); i++) {
                JSONObject item = AppSettings.queueItems.getJSONObject(i);
                String i1 = item.getString("id");
                String j1 = item.getString("name");
                switch (i1) {
                    case "87":
                        tv_LR.setText(j1);
                        tv_LR.setOnClickListener(v -> openList(i1, j1, false));
                        tv_LR.setVisibility(View.VISIBLE);
                        tv_LR8.setText(j1);
                        tv_LR8.setOnClickListener(v -> openList(i1, j1, false));
                        tv_LR8.setVisibility(View.VISIBLE);
                        break;
                    case "122":
                        tv_USB.setText(j1);
                        tv_USB.setOnClickListener(v -> openList(i1, j1, false));
                        tv_USB.setVisibility(View.VISIBLE);
                        tv_USB8.setText(j1);
                        tv_USB8.setOnClickListener(v -> openList(i1, j1, false));
                        tv_USB8.setVisibility(View.VISIBLE);
                        break;
                    case "8":
                        tv_UPnP.setText(j1);
                        tv_UPnP.setOnClickListener(v -> openList(i1, j1, false));
                        tv_UPnP.setVisibility(View.VISIBLE);
                        break;
                    case "52":
                        tv_IR.setText(j1);
                        tv_IR.setOnClickListener(v -> openList(i1, j1, false));
                        tv_IR.setVisibility(View.VISIBLE);
                        tv_IRB.setText(j1);
                        tv_IRB.setOnClickListener(v -> openList(i1, j1, false));
                        tv_IRB.setVisibility(View.VISIBLE);
                        break;
                    case "164":
                        tv_BOB.setText(j1);
                        tv_BOB.setOnClickListener(v -> openList(i1, j1, false));
                        tv_BOB.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        tv_MC.setText(j1);
                        tv_MC.setOnClickListener(v -> openList(i1, j1, false));
                        tv_MC.setVisibility(View.VISIBLE);
                        tv_MCB.setText(j1);
                        tv_MCB.setOnClickListener(v -> openList(i1, j1, false));
                        tv_MCB.setVisibility(View.VISIBLE);
                        break;
                    case "154":
                        tv_sleep.setText(j1);
                        tv_sleep.setOnClickListener(v -> openList(i1, j1, false));
                        tv_sleep.setVisibility(View.VISIBLE);
                        tv_SLP.setText(j1);
                        tv_SLP.setOnClickListener(v -> openList(i1, j1, false));
                        tv_SLP.setVisibility(View.VISIBLE);
                        break;
                    // Ids "5" and "170" both fill tv_FM: "5" opens FMActivity, "170" opens a list
                    // with safe true. If both arrive, the later item in queueItems sets the label
                    // and click action. Ids "91" and "169" share tv_DAB, and "146" and "171" share
                    // tv_CD, in the same way.
                    case "5":
                        tv_FM.setText(j1);
                        tv_FM.setOnClickListener(v -> sJump("N", FMActivity.class, null));
                        tv_FM.setVisibility(View.VISIBLE);
                        tv_FM8.setText(j1);
                        tv_FM8.setOnClickListener(v -> sJump("N", FMActivity.class, null));
                        tv_FM8.setVisibility(View.VISIBLE);
                        break;
                    case "170":
                        // At or above this firmwareVersion value the entry gets a different icon; the same
                        // threshold applies to the DAB and HD entries.
                        if (AppSettings.firmwareVersion >= 20200717) {
                            tv_FM.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_fm_wifi, 0, 0, 0);
                        }
                        tv_FM.setText(j1);
                        tv_FM.setOnClickListener(v -> openList(i1, j1, true));
                        tv_FM.setVisibility(View.VISIBLE);
                        break;
                    case "91":
                        tv_DAB.setText(j1);
                        // safe true routes through sJump, which stops any playback first; false
                        // opens the list directly. tv_DAB and tv_DAB8 use different values here.
                        tv_DAB.setOnClickListener(v -> openList(i1, j1, true));
                        tv_DAB.setVisibility(View.VISIBLE);
                        tv_DAB8.setText(j1);
                        tv_DAB8.setOnClickListener(v -> openList(i1, j1, false));
                        tv_DAB8.setVisibility(View.VISIBLE);
                        break;
                    case "169":
                        if (AppSettings.firmwareVersion >= 20200717) {
                            tv_DAB.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_dab_wifi, 0, 0, 0);
                        }
                        tv_DAB.setText(j1);
                        tv_DAB.setOnClickListener(v -> openList(i1, j1, true));
                        tv_DAB.setVisibility(View.VISIBLE);
                        break;
                    case "168":
                        if (AppSettings.firmwareVersion >= 20200717) {
                            tv_HD.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hd_wifi, 0, 0, 0);
                        }
                        tv_HD.setText(j1);
                        tv_HD.setOnClickListener(v -> openList(i1, j1, true));
                        tv_HD.setVisibility(View.VISIBLE);
                        break;
                    // Id "146" goes through openCd, which checks currentGenre; "171" always opens
                    // UartCDActivity.
                    case "146":
                        tv_CD.setText(j1);
                        tv_CD.setOnClickListener(v -> openCd(j1, i1));
                        tv_CD.setVisibility(View.VISIBLE);
                        break;
                    case "171":
                        tv_CD.setText(j1);
                        tv_CD.setOnClickListener(v -> openUartCd(j1, i1));
                        tv_CD.setVisibility(View.VISIBLE);
                        break;
                    case "181":
                        tv_VR.setText(j1);
                        tv_VR.setOnClickListener(v -> openVinylRecord(j1));
                        tv_VR.setVisibility(View.VISIBLE);
                        break;
                    case "136":
                        tv_Spotify.setText(j1);
                        tv_Spotify.setOnClickListener(v -> openSpotifyFlow());
                        tv_Spotify.setVisibility(View.VISIBLE);
                        tv_SpotifyB.setText(j1);
                        tv_SpotifyB.setOnClickListener(v -> openSpotifyFlow());
                        tv_SpotifyB.setVisibility(View.VISIBLE);
                        break;
                    case "47":
                        tv_AI.setText(j1);
                        tv_AI.setOnClickListener(v -> openAuxIn(j1));
                        tv_AI.setVisibility(View.VISIBLE);
                        tv_AUX.setText(j1);
                        tv_AUX.setOnClickListener(v -> openAuxIn(j1));
                        tv_AUX.setVisibility(View.VISIBLE);
                        break;
                    case "104":
                        tv_BT.setText(j1);
                        tv_BT.setOnClickListener(v -> openBluetooth(j1));
                        tv_BT.setVisibility(View.VISIBLE);
                        tv_BT8.setText(j1);
                        tv_BT8.setOnClickListener(v -> openBluetooth(j1));
                        tv_BT8.setVisibility(View.VISIBLE);
                        tv_BTB.setText(j1);
                        tv_BTB.setOnClickListener(v -> openBluetooth(j1));
                        tv_BTB.setVisibility(View.VISIBLE);
                        break;
                    case "191":
                        tv_POD.setText(j1);
                        tv_POD.setOnClickListener(v -> openList(i1, j1, false));
                        tv_POD.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
            // retryCount 1 adds the tv_GR entry, which opens the "rda" list.
            if (AppSettings.retryCount == 1) {
                tv_GR.setVisibility(View.VISIBLE);
                tv_GR.setOnClickListener(v -> openList("rda", getString(R.string.global_radio), false));
            }
            // The preset panel shows only with userToken "1" and retryCount 0; presetCount 0
            // leaves it visible with the buttons unchanged.
            if (AppSettings.userToken.equals("1") && AppSettings.retryCount == 0) {
                ll_presets.setVisibility(View.VISIBLE);
                int allSize1 = AppSettings.historyItems.length();
                // All five buttons start disabled, and only entries whose status is not
                // "emptyfile" are enabled. With presetCount 3, iv_p4 and iv_p5 are hidden unless
                // historyItems holds a fourth or fifth entry, which shows them again.
                if (AppSettings.presetCount > 0) {
                    iv_p1.setEnabled(false);
                    iv_p2.setEnabled(false);
                    iv_p3.setEnabled(false);
                    iv_p4.setEnabled(false);
                    iv_p5.setEnabled(false);
                    if (AppSettings.presetCount < 4) {
                        iv_p4.setVisibility(View.GONE);
                    }
                    if (AppSettings.presetCount < 5) {
                        iv_p5.setVisibility(View.GONE);
                    }
                    // Item index i maps to slot i + 1 with playId "75_" plus i; for example the
                    // third item makes iv_p3 call playHotKey("75_2", "3", name, status). Items
                    // past the fifth fall to the default case.
                    for (int i = 0; i < allSize1; i++) {
                        final JSONObject item = AppSettings.historyItems.getJSONObject(i);
                        final String pI = item.getString("name");
                        final String pS = item.getString("status");
                        switch (i) {
                            case 0:
                                if (!pS.equals("emptyfile")) {
                                    iv_p1.setEnabled(true);
                                    iv_p1.setOnClickListener(v -> playHotKey("75_0", "1", pI, pS));
                                }
                                break;
                            case 1:
                                if (!pS.equals("emptyfile")) {
                                    iv_p2.setEnabled(true);
                                    iv_p2.setOnClickListener(v -> playHotKey("75_1", "2", pI, pS));
                                }
                                break;
                            case 2:
                                if (!pS.equals("emptyfile")) {
                                    iv_p3.setEnabled(true);
                                    iv_p3.setOnClickListener(v -> playHotKey("75_2", "3", pI, pS));
                                }
                                break;
                            case 3:
                                iv_p4.setVisibility(View.VISIBLE);
                                if (!pS.equals("emptyfile")) {
                                    iv_p4.setEnabled(true);
                                    iv_p4.setOnClickListener(v -> playHotKey("75_3", "4", pI, pS));
                                }
                                break;
                            case 4:
                                iv_p5.setVisibility(View.VISIBLE);
                                if (!pS.equals("emptyfile")) {
                                    iv_p5.setEnabled(true);
                                    iv_p5.setOnClickListener(v -> playHotKey("75_4", "5", pI, pS));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            ll_player.setVisibility(View.GONE);
            // The player bar appears only when both artworkUrl and lastCommand are "Y", and state
            // polling restarts to keep it current.
            if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y")) {
                AppSettings.isSearching = true;
                startStatePolling();
                ll_player.setVisibility(View.VISIBLE);
                // currentAlbum "Y" makes both the bar and ib_back_play open the matching player
                // screen through sOpen, gated by isReady.
                if (AppSettings.currentAlbum.equals("Y")) {
                    ll_player.setOnClickListener(v -> {
                        if (isReady) {
                            isReady = false;
                            sOpen();
                        }
                    });
                    ib_back_play.setVisibility(View.VISIBLE);
                    ib_back_play.setOnClickListener(v -> {
                        if (isReady) {
                            isReady = false;
                            sOpen();
                        }
                    });
                }
                // The play and pause buttons depend on the part of albumArtPath before the first
                // "_"; "52_7" gives "52". Sources listed in playCodes, on a device at or above the
                // firmwareVersion threshold, get play or pause; others get only stop. userName "9" shows
                // play instead of pause.
                String artId = AppSettings.albumArtPath.split("_")[0];
                if (Arrays.asList(AppSettings.playCodes).contains(artId) && AppSettings.firmwareVersion >= 20191224) {
                    ib_stop.setVisibility(View.GONE);
                    if (!AppSettings.userName.equals("9")) {
                        ib_play.setVisibility(View.GONE);
                        ib_pause.setVisibility(View.VISIBLE);
                    } else {
                        ib_play.setVisibility(View.VISIBLE);
                        ib_pause.setVisibility(View.GONE);
                    }
                } else {
                    ib_stop.setVisibility(View.VISIBLE);
                    ib_play.setVisibility(View.GONE);
                    ib_pause.setVisibility(View.GONE);
                }
                // Each button closes the gate before its command; stop goes through sSearch, play
                // and pause through indKeySender.
                ib_stop.setOnClickListener(v -> {
                    if (isReady) {
                        isReady = false;
                        sSearch("stop", null, null, null);
                    }
                });
                ib_play.setOnClickListener(v -> {
                    if (isReady) {
                        isReady = false;
                        indKeySender("play");
                    }
                });
                ib_pause.setOnClickListener(v -> {
                    if (isReady) {
                        isReady = false;
                        indKeySender("pause");
                    }
                });
                // scanProgress 1 is the muted state, so only the mute icon stays; otherwise only
                // the volume icon.
                if (AppSettings.scanProgress == 1) {
                    ib_volume.setVisibility(View.GONE);
                } else {
                    ib_mute.setVisibility(View.GONE);
                }
                ib_mute.setOnTouchListener((view, event) -> muteOnTouch(view, event));
                ib_volume.setOnTouchListener((view, event) -> volumeOnTouch(view, event));
                // The bar's range comes from volumeLevel and its position from shuffleMode, the
                // volume parsed by parseDeviceInfo.
                sb.setMax(AppSettings.volumeLevel);
                sb.setProgress(AppSettings.shuffleMode);
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        int v;
                        if (sb.getProgress() == 0) {
                            ib_mute.setVisibility(View.VISIBLE);
                            ib_volume.setVisibility(View.GONE);
                            v = 1;
                        } else {
                            ib_mute.setVisibility(View.GONE);
                            ib_volume.setVisibility(View.VISIBLE);
                            v = 0;
                        }
                        volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + v;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Touching the bar pauses polling so refreshPlayerState cannot move it
                        // mid-drag.
                        if (isReady) {
                            removeStatePollCallbacks("N");
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The command goes out once on release, not for each step of the drag.
                        if (isReady) {
                            isReady = false;
                            commandSender2();
                        }
                    }
                });
                // A non-empty yearFilter becomes the bar title; setSelected(true) is what a
                // marquee TextView needs to scroll.
                if (!AppSettings.yearFilter.equals("")) {
                    tv_play_background.setText(AppSettings.yearFilter);
                    tv_play_background.setSelected(true);
                }
            }
            ll_player_spotify.setVisibility(View.GONE);
            // shareUrl "Y" shows the second player bar; its title and button hand off to the
            // external app through loadSpotifyApp, and polling restarts to keep the title current.
            if (AppSettings.shareUrl.equals("Y")) {
                ll_player_spotify.setVisibility(View.VISIBLE);
                if (!AppSettings.yearFilter.equals("")) {
                    tv_play_spotify.setText(AppSettings.yearFilter);
                    tv_play_spotify.setSelected(true);
                }
                tv_play_spotify.setOnClickListener(v -> loadSpotifyApp());
                ib_open_spotify.setOnClickListener(v -> loadSpotifyApp());
                AppSettings.isSearching = true;
                startStatePolling();
            }
            if (!getSharedPreferences("rank", MODE_PRIVATE).getBoolean("ranked", false)) {
                // Unless already rated, the rating dialog shows with a chance of one in five:
                // (int)(Math.random() * 5) gives 0 to 4 with equal chance, and only 3 matches.
                if ((int) (Math.random() * 5) == 3) {
                    showRankDialog();
                }
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Sets up the views, the drawer, the search field and the floating buttons.
     */
    private void initViews() {
        try {
            // Resets the per-screen statics so a new instance or a new intent starts with an open
            // gate and isFinishing false. statusMessage "1" is the id updateRecButton reads first.
            co = this;
            firstBackPress = true;
            isReady = true;
            isFinishing = false;
            AppSettings.statusMessage = "1";
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            new ScreenSizeReader(co);
            // AppService is started on every initViews; startService on an already running service
            // only delivers the intent to it again.
            Intent service = new Intent();
            service.setClass(co, AppService.class);
            startService(service);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Option "scan" rescans and "exit" closes the gate and exits; setup continues
                // after both.
                String option = extras.getString("option", "");
                switch (option) {
                    case "scan":
                        sSearch("scan", null, null, null);
                        break;
                    case "exit":
                        isReady = false;
                        new AppExitHelper(co);
                        break;
                    default:
                        break;
                }
            }
            dl = (DrawerLayout) findViewById(R.id.dl);
            NavigationView nv = (NavigationView) findViewById(R.id.nv);
            // The toggle ties the toolbar's navigation icon to the drawer, and syncState sets that
            // icon to the current drawer state.
            nv.setCheckedItem(0);
            nv.setNavigationItemSelectedListener(item -> onNavItemSelected(item));
            Toolbar toolbar = (Toolbar) findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, dl, toolbar, R.string.sp_open, R.string.cancel);
            dl.addDrawerListener(toggle);
            toggle.syncState();
            loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
            // The loading view stays up until createPresets or a failure path hides it.
            loadingLayout.setVisibility(View.VISIBLE);
            LinearLayout ll_m6 = (LinearLayout) findViewById(R.id.ll_m6);
            LinearLayout ll_m6b = (LinearLayout) findViewById(R.id.ll_m6b);
            LinearLayout ll_m8i = (LinearLayout) findViewById(R.id.ll_m8i);
            // retryCount 1 shows the ll_m8i menu. Otherwise totalPages 1 chooses ll_m6b over
            // ll_m6.
            if (AppSettings.retryCount == 1) {
                ll_m6.setVisibility(View.GONE);
                ll_m6b.setVisibility(View.GONE);
                ll_m8i.setVisibility(View.VISIBLE);
            } else {
                if (AppSettings.totalPages == 1) {
                    ll_m6.setVisibility(View.GONE);
                    ll_m6b.setVisibility(View.VISIBLE);
                } else {
                    ll_m6.setVisibility(View.VISIBLE);
                    ll_m6b.setVisibility(View.GONE);
                }
                ll_m8i.setVisibility(View.GONE);
            }
            EditText et_search = (EditText) findViewById(R.id.et_search);
            ImageView iv_send = (ImageView) findViewById(R.id.iv_send);
            ImageView iv_reset = (ImageView) findViewById(R.id.iv_reset);
            // Only the keyboard's search or send action runs a search; other actions are left to
            // default handling.
            et_search.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_SEND) {
                    return false;
                }
                searcher(et_search.getText().toString().trim(), et_search);
                return true;
            });
            et_search.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // The send and reset icons show only while the field holds text.
                    int visibility;
                    if (editable.length() > 0) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    iv_send.setVisibility(visibility);
                    iv_reset.setVisibility(visibility);
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                }
            });
            // A tap clears focus and asks for the keyboard.
            et_search.setOnClickListener(v -> {
                et_search.clearFocus();
                inputMethodManager.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
            });
            iv_send.setOnClickListener(v -> {
                iv_send.setVisibility(View.GONE);
                searcher(et_search.getText().toString().trim(), et_search);
            });
            // Reset empties the field, which hides both icons through the watcher.
            iv_reset.setOnClickListener(v -> {
                et_search.setText("");
                et_search.clearFocus();
            });
            tv_LR = (TextView) findViewById(R.id.tv_LR);
            tv_USB = (TextView) findViewById(R.id.tv_USB);
            tv_UPnP = (TextView) findViewById(R.id.tv_UPnP);
            tv_IR = (TextView) findViewById(R.id.tv_IR);
            tv_BOB = (TextView) findViewById(R.id.tv_BOB);
            tv_sleep = (TextView) findViewById(R.id.tv_sleep);
            tv_MC = (TextView) findViewById(R.id.tv_MC);
            tv_FM = (TextView) findViewById(R.id.tv_FM);
            tv_DAB = (TextView) findViewById(R.id.tv_DAB);
            tv_HD = (TextView) findViewById(R.id.tv_HD);
            tv_CD = (TextView) findViewById(R.id.tv_CD);
            tv_VR = (TextView) findViewById(R.id.tv_VR);
            tv_Spotify = (TextView) findViewById(R.id.tv_Spotify);
            tv_AI = (TextView) findViewById(R.id.tv_AI);
            tv_BT = (TextView) findViewById(R.id.tv_BT);
            tv_DAB8 = (TextView) findViewById(R.id.tv_DAB8);
            tv_FM8 = (TextView) findViewById(R.id.tv_FM8);
            tv_LR8 = (TextView) findViewById(R.id.tv_LR8);
            tv_BT8 = (TextView) findViewById(R.id.tv_BT8);
            tv_USB8 = (TextView) findViewById(R.id.tv_USB8);
            tv_AUX = (TextView) findViewById(R.id.tv_AUX);
            tv_SLP = (TextView) findViewById(R.id.tv_SLP);
            tv_GR = (TextView) findViewById(R.id.tv_GR);
            tv_BTB = (TextView) findViewById(R.id.tv_BTB);
            tv_SpotifyB = (TextView) findViewById(R.id.tv_SpotifyB);
            tv_MCB = (TextView) findViewById(R.id.tv_MCB);
            tv_IRB = (TextView) findViewById(R.id.tv_IRB);
            tv_CGB = (TextView) findViewById(R.id.tv_CGB);
            tv_POD = (TextView) findViewById(R.id.tv_POD);
            fab_alexa = (FloatingActionButton) findViewById(R.id.fab_alexa);
            // With shuffleFlag "N" the button gets no touch listener. When any of the three ids
            // is empty, AlexaLoginRequester runs first.
            if (AppSettings.shuffleFlag.equals("N")) {
                fab_alexa.hide();
            } else {
                if (AppSettings.codeVerifier.equals("") || AppSettings.productIdValue.equals("") || AppSettings.deviceSerialValue.equals("")) {
                    new AlexaLoginRequester();
                }
                fab_alexa.show();
                fab_alexa.setOnTouchListener((view, event) -> AlexaTouch(view, event));
            }
            ll_presets = (LinearLayout) findViewById(R.id.ll_presets);
            iv_p1 = (ImageView) findViewById(R.id.iv_p1);
            iv_p2 = (ImageView) findViewById(R.id.iv_p2);
            iv_p3 = (ImageView) findViewById(R.id.iv_p3);
            iv_p4 = (ImageView) findViewById(R.id.iv_p4);
            iv_p5 = (ImageView) findViewById(R.id.iv_p5);
            ll_player = (LinearLayout) findViewById(R.id.ll_player);
            ib_stop = (ImageButton) findViewById(R.id.ib_stop);
            ib_play = (ImageButton) findViewById(R.id.ib_play);
            ib_pause = (ImageButton) findViewById(R.id.ib_pause);
            ib_mute = (ImageButton) findViewById(R.id.ib_mute);
            ib_volume = (ImageButton) findViewById(R.id.ib_volume);
            sb = (SeekBar) findViewById(R.id.sb);
            tv_play_background = (TextView) findViewById(R.id.tv_play_background);
            ib_back_play = (ImageButton) findViewById(R.id.ib_back_play);
            ll_player_spotify = (LinearLayout) findViewById(R.id.ll_player_spotify);
            tv_play_spotify = (TextView) findViewById(R.id.tv_play_spotify);
            ib_open_spotify = (ImageButton) findViewById(R.id.ib_open_spotify);
            fab_rec = (FloatingActionButton) findViewById(R.id.fab_rec);
            fab_rec.hide();
            // The record button gets its blink loop and touch listener only when connectionRetries is
            // 1.
            if (AppSettings.connectionRetries == 1) {
                startRecBlink();
                updateRecButton();
                fab_rec.show();
                // draggable record button; a release after only a few moves counts as a click
                fab_rec.setOnTouchListener(new View.OnTouchListener() {
                    float dX;
                    float dY;
                    float newX;
                    float newY;
                    int moveCount;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                dX = view.getX() - event.getRawX();
                                dY = view.getY() - event.getRawY();
                                moveCount = 0;
                                break;
                            case MotionEvent.ACTION_UP:
                                fab_rec.setImageResource(R.drawable.btn_rec);
                                // Eight or fewer move events count as a tap and toggle recording;
                                // a longer drag only moves the button.
                                if (moveCount <= 8) {
                                    view.performClick();
                                    toggleRecord();
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                fab_rec.setImageResource(R.drawable.btn_rec_click);
                                newX = event.getRawX() + dX;
                                if (newX < 0) {
                                    newX = 0;
                                } else if (newX > AppSettings.progressSeconds - AppSettings.repeatMode) {
                                    newX = AppSettings.progressSeconds - AppSettings.repeatMode;
                                }
                                newY = event.getRawY() + dY;
                                if (newY < AppSettings.durationSeconds) {
                                    newY = AppSettings.durationSeconds;
                                } else if (newY > AppSettings.currentIndex - AppSettings.durationSeconds) {
                                    newY = AppSettings.currentIndex - AppSettings.durationSeconds;
                                }
                                view.setX(newX);
                                view.setY(newY);
                                moveCount++;
                                break;
                            default:
                                fab_rec.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }
            // An empty currentYear becomes "NONE", which showAlert's default branch turns into
            // an update check before the home content loads.
            if (AppSettings.currentYear.equals("")) {
                AppSettings.currentYear = "NONE";
            }
            showAlert(AppSettings.currentYear);
            // Rebuilds the options menu so onCreateOptionsMenu reads the current AppSettings
            // flags.
            invalidateOptionsMenu();
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Handles a click in the navigation drawer.
     */
    private boolean onNavItemSelected(MenuItem item) {
        // Any drawer choice resets the back-press hint and closes the drawer; returning false
        // keeps the item from being shown as selected.
        firstBackPress = true;
        dl.closeDrawer(Gravity.START);
        int itemId = item.getItemId();
        // Settings opens on top without finishing this screen: polling stops and isFinishing is
        // false, so onStop records isAutoPlay true.
        if (itemId == R.id.nav_setting) {
            if (!isReady) {
                return false;
            }
            isFinishing = false;
            AppSettings.isSearching = false;
            if (stateHandler != null) {
                stateHandler.removeCallbacksAndMessages(null);
            }
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            startActivity(new Intent(co, ConfigurationActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (itemId == R.id.nav_contact) {
            // The contact dialog keeps the gate closed until it is closed or the submit finishes;
            // the format string is loaded first for contactPost.
            if (isReady) {
                isReady = false;
                ERROR_FIELD_REQUIRED_FORMAT = getResources().getString(R.string.pls_enter_column);
                View view = View.inflate(co, R.layout.contact, null);
                EditText et_user = (EditText) view.findViewById(R.id.edit_user);
                EditText et_email = (EditText) view.findViewById(R.id.edit_email);
                EditText et_desc = (EditText) view.findViewById(R.id.edit_desc);
                TextView tv_submit = (TextView) view.findViewById(R.id.tv_submit);
                ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
                dialog = new Dialog(co, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                iv_close.setOnClickListener(v -> {
                    try {
                        isReady = true;
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(et_user.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                    } catch (Exception exception) {
                        // ignored
                    }
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                tv_submit.setOnClickListener(v -> contactPost(et_user, et_email, et_desc, iv_close, tv_submit, v));
                dialog.setCancelable(false);
                dialog.show();
            }
        } else if (itemId == R.id.nav_pp) {
            // The privacy policy opens on top without closing the gate or stopping polling.
            if (!isReady) {
                return false;
            }
            Intent intent = new Intent();
            intent.setClass(co, PrivacyPolicyActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else if (itemId == R.id.nav_about) {
            showRankDialog();
        } else if (itemId == R.id.nav_exit) {
            // Exit closes the gate and shows the loading view while AppExitHelper runs.
            loadingLayout.setVisibility(View.VISIBLE);
            isReady = false;
            new AppExitHelper(co);
        }
        return false;
    }

    /**
     * Opens the cloud music detail page when the BPM response reports an Amazon notice.
     */
    private void handleBpmResponse(String sf) {
        try {
            // The gate reopens first. Empty or "null" input stops playback through sSearch("mode")
            // with no destination. Otherwise the text must be a JSON object whose "id" is itself a
            // JSON array string, and only a third element "notice" with the matching cacheKey
            // opens CloudMusicActivity; {"id":"[\"a\",\"b\",\"notice\"]"} gives "notice".
            isReady = true;
            if (sf.equals("") || sf.equals("null")) {
                sSearch("mode", "N", null, null);
            } else {
                JSONObject fi = new JSONObject(sf);
                String fs = fi.getString("id");
                JSONArray fa = new JSONArray(fs);
                String scc = fa.get(2).toString();
                if (scc.equals("notice") && AppSettings.cacheKey.equals("amazon")) {
                    removeStatePollCallbacks("N");
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent();
                    bundle.putString("service", AppSettings.cacheKey);
                    bundle.putString("name", AppSettings.yearFilter);
                    bundle.putString("stream", AppSettings.currentPlayUrl);
                    bundle.putString("from", "BPM");
                    intent.putExtras(bundle);
                    intent.setClass(co, CloudMusicActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception exception) {
            // Malformed JSON or an array shorter than three elements also ends playback the same
            // way.
            loadingLayout.setVisibility(View.GONE);
            sSearch("mode", "N", null, null);
        }
    }

    /**
     * Enables the record button, or shows it as forbidden for sources that cannot be recorded.
     */
    private void updateRecButton() {
        // Two ids are compared: the part of statusMessage before "_" and the part of albumArtPath
        // before "_". If either is "7" or "122" the button is disabled with the forbidden image;
        // albumArtPath "122_4" gives "122", so recording is blocked.
        String current = AppSettings.statusMessage;
        String playingId = "";
        String currentId;
        if (current != null) {
            currentId = current.split("_")[0];
        } else {
            currentId = "";
        }
        if (!AppSettings.albumArtPath.equals("")) {
            playingId = AppSettings.albumArtPath.split("_")[0];
        }
        if (!currentId.equals("7") && !currentId.equals("122") && !playingId.equals("7") && !playingId.equals("122")) {
            // recordStatus 2 shows the failure image but keeps the button enabled.
            if (AppSettings.recordStatus == 2) {
                fab_rec.setImageResource(R.drawable.btn_rec_fail);
            } else {
                fab_rec.setImageResource(R.drawable.btn_rec);
            }
            fab_rec.setEnabled(true);
        } else {
            fab_rec.setImageResource(R.drawable.btn_rec_forbid);
            fab_rec.setEnabled(false);
        }
    }

    /**
     * Stops only the blink loop; the record button keeps its last image.
     */
    private void removeRecPollCallbacks() {
        if (recHandler != null) {
            recHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Refreshes the loading indicator, the volume controls and the title of the player bars.
     */
    private void refreshPlayerState() {
        // The loading view hides only when isAuthorized is false and isSearching is true; commands
        // clear isSearching to keep it shown until they finish.
        if (!AppSettings.isAuthorized && AppSettings.isSearching) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        if (!AppSettings.searchText.equals("")) {
            // A pending searchText stops polling before the handoff, since handleBpmResponse may
            // leave this screen.
            removeStatePollCallbacks("N");
            handleBpmResponse(AppSettings.searchText);
        }
        // Each tick reopens the gate, so while this loop runs a closed gate lasts about a second
        // at most.
        isReady = true;
        // The seek bar position and the mute icons follow shuffleMode and scanProgress, the values
        // parseDeviceInfo stores.
        sb.setProgress(AppSettings.shuffleMode);
        if (AppSettings.scanProgress == 1) {
            ib_volume.setVisibility(View.GONE);
            ib_mute.setVisibility(View.VISIBLE);
        } else {
            ib_volume.setVisibility(View.VISIBLE);
            ib_mute.setVisibility(View.GONE);
        }
        // Play and pause follow userName only for sources in playCodes on firmwareVersion 20191224
        // or later, the same rule createPresets uses; otherwise the buttons are left as they are.
        String artId = AppSettings.albumArtPath.split("_")[0];
        if (AppSettings.firmwareVersion >= 20191224 && Arrays.asList(AppSettings.playCodes).contains(artId)) {
            if (AppSettings.userName.equals("9")) {
                ib_play.setVisibility(View.VISIBLE);
                ib_pause.setVisibility(View.GONE);
            } else {
                ib_play.setVisibility(View.GONE);
                ib_pause.setVisibility(View.VISIBLE);
            }
        }
        // userName "1" or "3" shows the connecting text and "99" the wait text; any other value
        // shows yearFilter. The title is written only when it differs, so an unchanged title is
        // not rewritten every second.
        switch (AppSettings.userName) {
            case "1":
            case "3":
                tv_play_background.setText(R.string.connecting);
                break;
            case "99":
                tv_play_background.setText(R.string.pls_wait);
                break;
            default:
                if (!AppSettings.yearFilter.equals("")) {
                    if (AppSettings.shareUrl.equals("Y") && !tv_play_spotify.getText().equals(AppSettings.yearFilter)) {
                        tv_play_spotify.setText(AppSettings.yearFilter);
                    } else if (!tv_play_background.getText().equals(AppSettings.yearFilter)) {
                        tv_play_background.setText(AppSettings.yearFilter);
                    }
                }
                break;
        }
    }

    /**
     * Handles a release on the Alexa button depending on the Alexa state of the device.
     */
    public void onAlexaClick() {
        try {
            // Works only with the gate open. alexaAuthState "E" reports an error, "Y" sends key
            // 176 and keeps the gate closed until the session is ready, and any other state opens
            // AlexaFlowActivity on top of this screen.
            if (isReady) {
                switch (AppSettings.alexaAuthState) {
                    case "E":
                        Toast.makeText(co, getString(R.string.error_submit), Toast.LENGTH_SHORT).show();
                        break;
                    case "Y":
                        isReady = false;
                        String url = "http://" + AppSettings.serverAddress + "/Sendkey?key=176";
                        new HttpRequest(url, 1000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    isReady = true;
                                } else {
                                    pollHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                        break;
                    default:
                        Intent intent = new Intent();
                        intent.setClass(co, AlexaFlowActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.left_in, R.anim.left_out);
                        break;
                }
            }
        } catch (Exception exception) {
            Toast.makeText(co, getString(R.string.error_submit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the player screen that matches what is currently playing.
     */
    public void sOpen() {
        try {
            // The destination starts as USBCDUPnPActivity and is chosen in priority order: a
            // non-empty cacheKey picks CloudMusicActivity; retryCount 1 picks RDAActivity unless
            // the source id is in volumeCodes; a non-empty lastSyncDate picks PodcastActivity;
            // otherwise IRActivity or UartCDActivity, unless hostName is "Y" and the id is in
            // volumeCodes.
            Class<?> dest = USBCDUPnPActivity.class;
            String p;
            // p is the source id before the first "_", or "" when nothing plays; albumArtPath
            // "171_2" with hostName "N" gives p "171" and UartCDActivity with child "171".
            if (!AppSettings.albumArtPath.equals("")) {
                p = AppSettings.albumArtPath.split("_")[0];
            } else {
                p = "";
            }
            // loginState is stored as the mode for the next screen.
            removeStatePollCallbacks(AppSettings.loginState);
            Bundle bundle = new Bundle();
            Intent intent = new Intent();
            if (!AppSettings.cacheKey.equals("")) {
                bundle.putString("service", AppSettings.cacheKey);
                bundle.putString("name", AppSettings.yearFilter);
                bundle.putString("stream", AppSettings.currentPlayUrl);
                dest = CloudMusicActivity.class;
            } else if (AppSettings.retryCount == 1) {
                if (!Arrays.asList(AppSettings.volumeCodes).contains(p)) {
                    bundle.putString("data", AppSettings.pinLabel);
                    dest = RDAActivity.class;
                } else {
                    bundle.putString("id", AppSettings.albumArtPath);
                    bundle.putString("name", AppSettings.yearFilter);
                    bundle.putString("file", AppSettings.currentPlayUrl);
                    bundle.putString("fid", p);
                }
            } else if (!AppSettings.lastSyncDate.equals("")) {
                bundle.putString("id", AppSettings.albumArtPath);
                bundle.putString("title", AppSettings.yearFilter);
                dest = PodcastActivity.class;
            } else {
                bundle.putString("id", AppSettings.albumArtPath);
                bundle.putString("name", AppSettings.yearFilter);
                bundle.putString("file", AppSettings.currentPlayUrl);
                bundle.putString("fid", p);
                if (!AppSettings.hostName.equals("Y") || !Arrays.asList(AppSettings.volumeCodes).contains(p)) {
                    if (p.equals("171")) {
                        bundle.putString("child", "171");
                        dest = UartCDActivity.class;
                    } else {
                        dest = IRActivity.class;
                    }
                }
            }
            intent.setClass(co, dest);
            // Every destination receives from "BPM".
            bundle.putString("from", "BPM");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Requests the source list of the device, or rescans when the network is not available.
     */
    public void searchList() {
        // Without a local network address the app rescans. Otherwise it asks for entries 1 to 15
        // of list 1 with a timeout of 30000 and polls, first after 1000 ms and then every 500 ms,
        // until the session is ready with a non-empty reply.
        if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
            sSearch("scan", null, null, null);
        } else {
            String url = "http://" + AppSettings.serverAddress + "/list?id=1&start=1&count=15";
            new HttpRequest(url, 30000);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                        // The network is checked again before parsing; "Error", INVALID_CMD or a
                        // lost address all lead to a rescan.
                        if (!AppSettings.serverResponse.equals("Error") && !AppSettings.serverResponse.contains("INVALID_CMD")
                                && new NetworkAddressResolver().resolveLocalAddress(co)) {
                            preSearch();
                        } else {
                            sSearch("scan", null, null, null);
                        }
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Navigates to ListActivity for the given list id.
     */
    public void openList(String child, String path, boolean safe) {
        try {
            // safe true reopens the gate because sJump checks it and may stop playback first; safe
            // false stops polling and opens the list directly. finally reopens the gate in every
            // case.
            if (isReady) {
                isReady = false;
                removeRecPollCallbacks();
                Bundle bundle = new Bundle();
                bundle.putString("child", child);
                bundle.putString("path", path);
                if (safe) {
                    isReady = true;
                    sJump("N", ListActivity.class, bundle);
                } else {
                    removeStatePollCallbacks("N");
                    Intent intent = new Intent();
                    intent.setClass(co, ListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            }
        } catch (Exception exception) {
            // ignored
        } finally {
            isReady = true;
        }
    }

    /**
     * Starts or stops a recording and waits for the device to confirm.
     */
    public void toggleRecord() {
        // Kept in a local so the check below compares with the command actually sent, even if
        // startRecBlink changes recordOp in the meantime.
        int command = AppSettings.recordOp;
        // RecordRequest carries the command; the button stays disabled and the loading view up
        // until the session is ready, checked every 1000 ms. This method has no gate check of its
        // own.
        new RecordRequest(command);
        loadingLayout.setVisibility(View.VISIBLE);
        fab_rec.setEnabled(false);
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    fab_rec.setEnabled(true);
                    fab_rec.setImageResource(R.drawable.btn_rec);
                    // Only command 0 with an OK rt element redraws at once; otherwise the plain
                    // record image stays until the blink loop's next tick.
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && command == 0) {
                        updateRecButton();
                    }
                } else {
                    pollHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise the first press shows a hint and the second
        // exits through AppExitHelper, with no time limit between the two presses.
        if (dl.isDrawerOpen(Gravity.START)) {
            dl.closeDrawer(Gravity.START);
        } else if (firstBackPress) {
            firstBackPress = false;
            Toast.makeText(co, R.string.back_exit, Toast.LENGTH_SHORT).show();
        } else {
            new AppExitHelper(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // ScreenSizeReader runs again so it sees the new configuration.
        new ScreenSizeReader(co);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Registers this activity with AllApplication first, before the network check may restart
        // the app.
        AllApplication.getInstance().addActivity(this);
        // Without a local address the app restarts at once and initViews is never called, so no
        // view field is set; isFinishing keeps onStop from marking the app for shutdown.
        if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
            isFinishing = true;
            AllApplication.getInstance().restartApp(this);
        } else {
            try {
                // Registered once per instance for the shutdown, quick power-off and reboot
                // broadcasts.
                if (shutdownReceiver == null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.ACTION_SHUTDOWN");
                    filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
                    filter.addAction("android.intent.action.REBOOT");
                    shutdownReceiver = new ShutdownReceiver();
                    registerReceiver(shutdownReceiver, filter);
                }
                Intent intent = new Intent();
                intent.setClass(this, ScanService.class);
                intent.putExtra("option", "stop");
                // API 26 and later restrict starting services from the background, so
                // startForegroundService is used there and startService on older versions.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } catch (Exception exception) {
                // ignored
            }
            // initViews runs even if registering the receiver or starting the service failed.
            initViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every optional item is hidden first and then shown per flag: action_rc with lastError
        // "Y", action_start with wifiSsid "Y", action_record with sessionId "1", action_mic with
        // accountName "1", action_lf with ipAddress "Y" and retryCount 0. action_home and
        // action_quit stay hidden, and action_alarm keeps the visibility from the menu resource.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_rc).setVisible(false);
        menu.findItem(R.id.action_start).setVisible(false);
        menu.findItem(R.id.action_record).setVisible(false);
        menu.findItem(R.id.action_mic).setVisible(false);
        menu.findItem(R.id.action_lf).setVisible(false);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_quit).setVisible(false);
        if (AppSettings.lastError.equals("Y")) {
            menu.findItem(R.id.action_rc).setVisible(true);
        }
        if (AppSettings.wifiSsid.equals("Y")) {
            menu.findItem(R.id.action_start).setVisible(true);
        }
        if (AppSettings.sessionId.equals("1")) {
            menu.findItem(R.id.action_record).setVisible(true);
        }
        if (AppSettings.accountName.equals("1")) {
            menu.findItem(R.id.action_mic).setVisible(true);
        }
        if (AppSettings.ipAddress.equals("Y") && AppSettings.retryCount == 0) {
            menu.findItem(R.id.action_lf).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The gate closes so no late callback starts a new action.
        isReady = false;
        try {
            // isAutoPlay was set in onStop. When true, the app exits and AppService is told to
            // quit with path "quit".
            if (AppSettings.isAutoPlay) {
                new AppExitHelper(co);
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(co, AppService.class);
                startService(intent);
                if (shutdownReceiver != null) {
                    unregisterReceiver(shutdownReceiver);
                    shutdownReceiver = null;
                }
            }
            // Both handlers are emptied in every case, so queued runnables on them do not touch
            // this activity's views after it is gone.
            if (stateHandler != null) {
                stateHandler.removeCallbacksAndMessages(null);
            }
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent, here and in initViews, return the new intent's extras.
        setIntent(intent);
        // errorMessage falls back to streamUrl only while it is still null.
        if (AppSettings.errorMessage == null) {
            AppSettings.errorMessage = AppSettings.streamUrl;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        Intent service = new Intent();
        service.setClass(co, AppService.class);
        startService(service);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String option = extras.getString("option", "");
            // "exit" and "exit_local" both exit, and "scan" rescans; initViews then rebuilds the
            // screen and reads the same extras again.
            switch (option) {
                case "exit":
                case "exit_local":
                    isReady = false;
                    new AppExitHelper(co);
                    break;
                case "scan":
                    sSearch("scan", null, null, null);
                    break;
                default:
                    break;
            }
        }
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // RemoteControlActivity is used only when isConnected is false and retryCount is not 1;
        // otherwise RemoteControlM8Activity. isFinishing is set before finish so onStop keeps
        // isAutoPlay false.
        if (itemId == R.id.action_rc) {
            if (isReady) {
                isReady = false;
                isFinishing = true;
                removeStatePollCallbacks("N");
                Intent intent = new Intent();
                if (!AppSettings.isConnected && AppSettings.retryCount != 1) {
                    intent.setClass(co, RemoteControlActivity.class);
                } else {
                    intent.setClass(co, RemoteControlM8Activity.class);
                }
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        } else if (itemId == R.id.action_start) {
            // The other items go through sJump with mode "N", which stops playback first when
            // needed; action_record and action_mic open the same BroadcastActivity with option
            // "message" or "broadcast".
            sJump("N", StartUpActivity.class, null);
        } else if (itemId == R.id.action_record) {
            Bundle bundle = new Bundle();
            bundle.putString("option", "message");
            sJump("N", BroadcastActivity.class, bundle);
        } else if (itemId == R.id.action_mic) {
            Bundle bundle = new Bundle();
            bundle.putString("option", "broadcast");
            sJump("N", BroadcastActivity.class, bundle);
        } else if (itemId == R.id.action_lf) {
            Bundle bundle = new Bundle();
            bundle.putString("path", getResources().getString(R.string.local_file));
            sJump("N", LocalListActivity.class, bundle);
        } else if (itemId == R.id.action_alarm) {
            showAlarmDialog();
        }
        // Every item also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null after unregistering so onDestroy does not unregister it again; onCreate is the only
        // place it is registered.
        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // isServerOnline is a one-shot flag, cleared before the restart.
            if (AppSettings.isServerOnline) {
                AppSettings.isServerOnline = false;
                isFinishing = true;
                AllApplication.getInstance().restartApp(co);
            }
            // isFirstRun, set by loadSpotifyApp, reinitializes the session through InitRequester
            // on return and restarts state polling once it is ready; the first check runs after
            // 100 ms, then every 1000 ms.
            if (AppSettings.isFirstRun) {
                AppSettings.isFirstRun = false;
                loadingLayout.setVisibility(View.VISIBLE);
                new InitRequester();
                pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            loadingLayout.setVisibility(View.GONE);
                            startStatePolling();
                        } else {
                            pollHandler.postDelayed(this, 1000);
                        }
                    }
                }, 100);
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The refresh loop stops while the screen is not visible; startStatePolling restarts it.
        if (stateHandler != null) {
            stateHandler.removeCallbacksAndMessages(null);
        }
        // An intended navigation sets isFinishing first, so isAutoPlay stays false. Any other
        // stop, such as the user leaving the app, lets onDestroy exit it.
        AppSettings.isAutoPlay = !isFinishing;
    }

    /**
     * Shows the alarm dialog.
     */
    public void showAlarmDialog() {
        try {
            // The dialog holds the gate until its close icon is tapped, and since it is not
            // cancelable that icon is the only way out. isFinishing is set true and stays so after
            // the dialog closes.
            if (isReady) {
                isReady = false;
                isFinishing = true;
                View view = View.inflate(co, R.layout.alarm, null);
                ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
                dialog = new Dialog(co, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                iv_close.setOnClickListener(v -> {
                    isReady = true;
                    dialog.dismiss();
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                dialog.setCancelable(false);
                dialog.show();
            }
        } catch (Exception exception) {
            // ignored
        }
    }
}
