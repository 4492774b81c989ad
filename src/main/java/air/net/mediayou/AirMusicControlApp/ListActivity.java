/*
 * Hosts one fragment container (R.id.content) whose fragment onCreate picks from the intent
 * extras, and leaves for other screens by starting an activity with a Bundle, finishing itself and
 * playing a slide transition. Shared state lives in static AppSettings fields, and so does the
 * static childId here; several flows send a request, then poll AppSettings.isSessionReady through
 * pollHandler every 500 or 1000 ms before taking the next step. canNavigate lets one back, home or
 * eject sequence run at a time, and readUpdateVersion or the last eject stage turns it back on. A
 * draggable record button, shown only when connectionRetries is 1, is driven by a 1000 ms blink
 * loop on delayHandler. The leaving flag decides in onStop whether isAutoPlay is set, and
 * onDestroy then starts AppService with "quit" when it is.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app2.AppSettings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ListActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this instance and is reassigned in each onCreate; every fragment swap
     * in this class goes through it.
     */
    private static FragmentManager fragmentManager;
    /**
     * Static and shared; each swap opens a fresh transaction with beginTransaction, assigns it
     * here and commits it before returning.
     */
    private static FragmentTransaction fragmentTransaction;
    private FloatingActionButton recButton;
    /**
     * Static; holds the "child" extra from the latest onCreate, or "75" after the favourites item
     * is chosen, and goHome, openMainScreen and onCreateOptionsMenu read it.
     */
    private static String childId;
    /**
     * True once this screen is navigating away through its own methods; onStop stores !leaving
     * into AppSettings.isAutoPlay.
     */
    private boolean leaving;
    private LinearLayout loadingLayout;
    /**
     * delayHandler carries only the record-button blink loop; pollHandler carries the
     * session-readiness polls and is replaced at each stage of a chain.
     */
    private Handler delayHandler, pollHandler;
    /**
     * Ticks of the blink loop since the last startRecordBlink; its parity picks the blinking
     * image.
     */
    private int blinkCount;
    /**
     * Entry guard for returnToMenu, ejectDevice and goHome; cleared while a home or eject chain
     * runs and in onDestroy.
     */
    private boolean canNavigate;
    private Activity activity;
    /**
     * dispatchTouchEvent hands every touch to each entry here before normal dispatch.
     */
    private final ArrayList<TouchListener> touchListeners = new ArrayList<>();

    /**
     * Takes the part before the first "_" of statusMessage (which onCreate sets to the child id)
     * and of albumArtPath; e.g. albumArtPath "122_abc" gives "122", so the button shows
     * btn_rec_forbid and is disabled.
     */
    private void updateRecordButton() {
        // A null statusMessage counts as ""; a value without "_" is used whole, since split then
        // returns the full string.
        String statusCode = AppSettings.statusMessage != null ? AppSettings.statusMessage.split("_")[0] : "";
        String albumCode = AppSettings.albumArtPath.equals("") ? "" : AppSettings.albumArtPath.split("_")[0];
        // Codes 7 and 122 disable recording. This is the same pair that makes openPlayer start
        // RecordRequest(0).
        if (statusCode.equals("7") || statusCode.equals("122") || albumCode.equals("7") || albumCode.equals("122")) {
            recButton.setImageResource(R.drawable.btn_rec_forbid);
            recButton.setEnabled(false);
        } else {
            // Outside the forbidden codes, recordStatus 2 shows the fail image, and any other
            // status shows the normal one; either way the button is re-enabled.
            recButton.setImageResource(AppSettings.recordStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
            recButton.setEnabled(true);
        }
    }

    /**
     * Click handler for the quit dialog's close icon; it only dismisses, leaving the activity as
     * it was.
     */
    private static void dismissDialog(Dialog dialogInstance, View clickedView) {
        dialogInstance.dismiss();
    }

    /**
     * Bound to the quit dialog's yes button; the loading overlay is shown before either the
     * multi-room stop or the app exit starts.
     */
    private void onExitConfirmed(Dialog dialogInstance, View clickedView) {
        dialogInstance.dismiss();
        loadingLayout.setVisibility(View.VISIBLE);
        // A multi-room stop is sent instead of exiting only when artworkUrl and lastCommand are
        // both "Y" and multiRoomIps is not empty.
        if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y") && AppSettings.multiRoomIps.size() > 0)
            new RemoteCommandSender("multi_stop", "");
        else
            new AppExitHelper(activity);
    }

    /**
     * Picks a destination in a fixed order, all tagged "BPM": a non-empty cacheKey opens cloud
     * music; otherwise retryCount 1 opens the player when the id is in volumeCodes and RDA when it
     * isn't; any other retryCount opens a podcast when lastSyncDate is set and the player when it
     * isn't.
     */
    public void playBpmSong() {
        // The id is the leading segment only when albumArtPath contains "_"; "8_x" gives "8",
        // while plain "8" gives "", which then matches no volume code.
        String id = AppSettings.albumArtPath.contains("_") ? AppSettings.albumArtPath.split("_")[0] : "";
        if (!AppSettings.cacheKey.equals(""))
            openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
        else {
            if (AppSettings.retryCount == 1) {
                if (Arrays.asList(AppSettings.volumeCodes).contains(id)) {
                    openPlayer(AppSettings.albumArtPath, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
                } else {
                    openRda(AppSettings.pinLabel, "BPM");
                }
            } else {
                if (!AppSettings.lastSyncDate.equals(""))
                    openPodcast(AppSettings.albumArtPath, AppSettings.yearFilter, "BPM");
                else
                    openPlayer(AppSettings.albumArtPath, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            }
        }
    }

    /**
     * Starts a 1000 ms loop that re-posts itself. Clearing the old handler first keeps a single
     * loop alive. The loop stops only through resetPending, onDestroy or a later call to this method.
     */
    public void startRecordBlink() {
        try {
            // Starting from zero makes the first blinking tick odd, so the button first shows
            // btn_rec_dis one second after the call.
            blinkCount = 0;
            if (delayHandler != null)
                delayHandler.removeCallbacksAndMessages(null);
            // A fresh Handler is bound to the calling thread's Looper; the loop below always
            // re-posts through delayHandler, so removing its callbacks ends the loop.
            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // recordStatus 1 blinks the button: odd ticks show btn_rec_dis and even ticks
                    // show btn_rec, so one on-off cycle takes 2 s. recordOp is 0 while blinking
                    // and 1 otherwise, and onRecordClicked passes that value to
                    // RecordRequest. Any other recordStatus leaves the button alone but keeps
                    // the loop running.
                    switch (AppSettings.recordStatus) {
                        // States 0 and 2 re-run updateRecordButton on every tick, so a change in
                        // statusMessage or albumArtPath shows up within a second.
                        case 0 -> {
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                        }
                        case 1 -> {
                            AppSettings.recordOp = 0;
                            blinkCount++;
                            recButton.setImageResource(blinkCount % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
                        }
                        case 2 -> {
                            AppSettings.recordOp = 1;
                            updateRecordButton();
                        }
                    }
                    // The re-post sits after the switch, so the loop keeps ticking whatever
                    // recordStatus is.
                    delayHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the container with a RadioBrowseFragment and pushes it on the back stack; a failure
     * to commit is swallowed and the screen stays as it was.
     */
    public void showHomeFragment() {
        try {
            RadioBrowseFragment fragment = new RadioBrowseFragment();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        } catch (Exception ex) {
        }
    }

    /**
     * Back key, back press and the toolbar home icon all end here; alexaLinked is cleared before
     * the guard, so it is reset even while navigation is blocked.
     */
    public void returnToMenu() {

        AppSettings.alexaLinked = "N";

        if (!canNavigate) return;
        try {
            // Back handling is left to the current fragment; a fragment that isn't BackNavigable
            // makes back do nothing here.
            Fragment fragment = fragmentManager.findFragmentById(R.id.content);
            if (fragment instanceof BackNavigable)
                ((BackNavigable) fragment).handleBack();
        } catch (Exception e) {
        }
    }

    /**
     * Runs three waits in turn, each first checked after its delay and then every 500 ms until the
     * session is ready: after 100 ms it sends the Eject command, after 1000 ms more it clears
     * artworkUrl and isSearching, and after 5000 ms more it calls goHome, so the shortest path
     * takes about 6.1 s.
     */
    public void ejectDevice() {
        if (!canNavigate) return;
        // Blocks a second eject and any back or home request until the chain itself turns
        // canNavigate back on.
        canNavigate = false;
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    final String url = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=Eject";
                    // Sent through HttpRequest with 3000 as its second argument; the next stage is
                    // gated only by isSessionReady, not by reading the result here.
                    new HttpRequest(url, 3000);
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                AppSettings.artworkUrl = "N";
                                AppSettings.isSearching = false;
                                pollHandler = new Handler();
                                pollHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AppSettings.isSessionReady) {
                                            // goHome returns at once when canNavigate is false, so
                                            // it has to be set back to true right before the call.
                                            canNavigate = true;
                                            goHome();
                                        } else
                                            pollHandler.postDelayed(this, 500);
                                    }
                                }, 5000);
                            } else
                                pollHandler.postDelayed(this, 500);
                        }
                    }, 1000);
                } else
                    pollHandler.postDelayed(this, 500);
            }
        }, 100);
    }

    /**
     * playbackActive is cleared before the guard, so it is reset even when the call is rejected.
     */
    public void goHome() {

        AppSettings.playbackActive = false;

        if (!canNavigate) return;
        canNavigate = false;
        // Stops the blink loop and clears pendingCommand and isSearching before the wait starts.
        resetPending();
        // Children 91 and 137 are the ones onCreate shows with DabSourceFragment; leaving them
        // also sets artworkUrl to "N".
        if (childId.equals("91") || childId.equals("137")) {
            AppSettings.artworkUrl = "N";
        }
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    final String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                    // After asking the server to go to child 1, the next stage waits 1000 ms and
                    // then polls every 500 ms for the session before reading the reply.
                    new HttpRequest(url, 60000);
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                // readUpdateVersion turns canNavigate back on and opens
                                // MainActivity, which ends this chain.
                                readUpdateVersion();
                            } else
                                pollHandler.postDelayed(this, 500);
                        }
                    }, 1000);
                } else
                    pollHandler.postDelayed(this, 500);
            }
        }, 100);
    }

    /**
     * Used as the way back to MainActivity; it slides in with right_in/right_out, the reverse of
     * the left_in/left_out used by the forward openers.
     */
    public void openMainScreen() {
        try {
            AppSettings.playbackActive = false;
            // The artworkUrl reset here applies only when alexaLinked is "Y" and the current child
            // is 146 or 171.
            if (AppSettings.alexaLinked.equals("Y") && (childId.equals("146") || childId.equals("171"))) {
                AppSettings.artworkUrl = "N";
            }
            resetPending();
            Intent intent = new Intent();
            intent.setClass(activity, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } catch (Exception ex) {
        }
    }

    /**
     * id may carry a suffix after "_"; the full id goes out as "id" and only the leading segment
     * as "fid", and that segment picks the target screen.
     */
    public void openPlayer(String id, String name, String file, String mode) {
        Intent intent = new Intent();
        String targetId = "";
        try {
            resetPending();
            // "146_3" gives targetId "146"; an empty id gives "", which matches none of the
            // routing rules and leads to IRActivity.
            targetId = id.equals("") ? "" : id.split("_")[0];
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("name", name);
            bundle.putString("file", file);
            bundle.putString("from", mode);
            bundle.putString("fid", targetId);
            String[] deviceIds = {"8", "122", "146", "7"};
            Class<?> cl;
            // Order decides: with hostName "Y", ids 8, 122, 146 and 7 go to USBCDUPnPActivity; 171
            // goes to UartCDActivity whatever hostName is; everything else, including 8 when
            // hostName isn't "Y", goes to IRActivity.
            if (AppSettings.hostName.equals("Y") && Arrays.asList(deviceIds).contains(targetId)) {
                cl = USBCDUPnPActivity.class;
            } else if (targetId.equals("171")) {
                bundle.putString("child", "171");
                cl = UartCDActivity.class;
            } else {
                cl = IRActivity.class;
            }
            intent.setClass(activity, cl);
            intent.putExtras(bundle);
            // With connectionRetries 1, entering the players for 7 or 122, the codes that disable
            // the record button, also sends RecordRequest(0).
            if (AppSettings.connectionRetries == 1 && (targetId.equals("7") || targetId.equals("122")))
                new RecordRequest(0);

        } catch (Exception ex) {
        } finally {
            // Start, finish and transition sit in finally, so they run whether or not building the
            // bundle threw.
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }

    /**
     * Sets leaving but does not call resetPending, so pendingCommand and the blink loop are left
     * for onDestroy to deal with.
     */
    public void openCloudMusic(String cloudId, int type, String name, String url, String from) {
        try {
            leaving = true;
            Bundle bundle = new Bundle();
            bundle.putString("service", cloudId);
            bundle.putInt("index", type);
            bundle.putString("name", name);
            bundle.putString("stream", url);
            bundle.putString("from", from);

            Intent intent = new Intent();
            intent.setClass(activity, CloudMusicActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs resetPending first, then forwards id, name and category to DABActivity.
     */
    public void openDab(String id, String name, String category) {
        try {
            resetPending();
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("name", name);
            bundle.putString("from", category);

            Intent intent = new Intent();
            intent.setClass(activity, DABActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            // Ids containing "137_" slide in from the right and all others from the left; e.g.
            // "137_5" uses right_in/right_out.
            int animIn = id.contains("137_") ? R.anim.right_in : R.anim.left_in;
            int animOut = id.contains("137_") ? R.anim.right_out : R.anim.left_out;
            overridePendingTransition(animIn, animOut);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends the name as "title" rather than "name", and sets leaving so onStop won't flag
     * auto-play.
     */
    public void openPodcast(String id, String name, String from) {
        try {
            leaving = true;
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("title", name);
            bundle.putString("from", from);

            Intent intent = new Intent();
            intent.setClass(activity, PodcastActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } catch (Exception ex) {
        }
    }

    /**
     * The pin label travels under the "data" key; like the other openers it finishes this screen.
     */
    public void openRda(String pin, String from) {
        try {
            leaving = true;
            Bundle bundle = new Bundle();
            bundle.putString("data", pin);
            bundle.putString("from", from);

            Intent intent = new Intent();
            intent.setClass(activity, RDAActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } catch (Exception ex) {
        }
    }

    /**
     * Shared cleanup before leaving: marks the exit as intended, clears the search flag and any
     * pending command, and ends the blink loop; pollHandler chains are not touched.
     */
    public void resetPending() {
        leaving = true;
        AppSettings.isSearching = false;
        AppSettings.pendingCommand = "";
        if (delayHandler != null)
            delayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back is consumed and routed to returnToMenu; every other key returns false from here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMenu();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        returnToMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size is read again from the new configuration through ScreenSizeReader.
        new ScreenSizeReader(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the size is read before any view is built.
        new ScreenSizeReader(this);
        setContentView(R.layout.fragment);
        activity = this;

        try {
            AllApplication.getInstance().addActivity(activity);

            // When the local address can't be resolved, the app is restarted and the return skips
            // all further setup, including the record button.
            if (!new NetworkAddressResolver().resolveLocalAddress(activity)) {
                leaving = true;
                AllApplication.getInstance().restartApp(activity);
                return;
            }

            // Navigation is allowed from here on, until a home, eject or destroy clears it again.
            canNavigate = true;
            fragmentManager = getSupportFragmentManager();
            String childIdTemp = "", listFlag = "", pathName = "", fromMode = "", scanFlag = "", searchKey = "", podcastName = "";

            loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.GONE);
            AppSettings.pendingCommand = "";

            // Filled once from the logo bitmap: listOffset takes its width and listLimit its
            // height, and a non-zero pair is kept on later launches.
            if (AppSettings.listOffset == 0 || AppSettings.listLimit == 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_logo_s);
                AppSettings.listOffset = bitmap.getWidth();
                AppSettings.listLimit = bitmap.getHeight();
            }

            Bundle bundle = getIntent().getExtras();
            // Without extras the app is restarted, but setup goes on below, so the record-button
            // block still runs.
            if (bundle == null) {
                leaving = true;
                AllApplication.getInstance().restartApp(activity);
            } else {
                childIdTemp = bundle.getString("child", "");
                listFlag = bundle.getString("list", "");
                pathName = bundle.getString("path", "");
                fromMode = bundle.getString("from", "");
                scanFlag = bundle.getString("scan", "");
                searchKey = bundle.getString("key", "");
                podcastName = bundle.getString("podcast", "");

                // childId and statusMessage both mirror the "child" extra; updateRecordButton
                // reads statusMessage.
                childId = childIdTemp;
                AppSettings.statusMessage = childId;

                // With neither child nor list given, the path is handed to AppService and the
                // screen is replaced by LaunchActivity.
                if (childIdTemp.equals("") && listFlag.equals("")) {
                    leaving = true;
                    Intent intent = new Intent();
                    intent.putExtra("path", pathName);
                    intent.setClass(activity, AppService.class);
                    startService(intent);

                    Intent intent2 = new Intent();
                    intent2.setClass(activity, LaunchActivity.class);
                    startActivity(intent2);
                    finish();
                } else {
                    leaving = false;
                    Toolbar toolbar = (Toolbar) findViewById(R.id.tb);
                    toolbar.setTitle(pathName);
                    setSupportActionBar(toolbar);

                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    // Both candidates are built up front; fragment starts as the
                    // RadioListFragment, which the older-firmware branch uses as it is.
                    PlaybackController stationFragment = new PlaybackController();
                    RadioListFragment radioFragment = new RadioListFragment();
                    Fragment fragment = radioFragment;
                    Bundle fragBundle = new Bundle();
                    fragBundle.putString("path", pathName);

                    if (!childIdTemp.equals("")) {
                        fragBundle.putString("child", childIdTemp);
                        // Each case replaces the container: DAB ids get DabSourceFragment, cloud
                        // ids get MusicControlFragment, "rda" gets RadioBrowseFragment, "search"
                        // gets SearchFragment, and any other id falls to the default branch.
                        switch (childIdTemp) {
                            case "91", "137" -> {
                                // DAB
                                fragBundle.putString("from", fromMode);
                                fragBundle.putString("scan", scanFlag);
                                fragment = new DabSourceFragment();
                                fragment.setArguments(fragBundle);
                                fragmentTransaction.replace(R.id.content, fragment);
                            }
                            case "cloud", "cloud_back" -> {
                                String jsonData = bundle.getString("json", "");
                                if (jsonData != null)
                                    fragBundle.putString("json", jsonData);
                                fragBundle.putBoolean("home", bundle.getBoolean("home", false));
                                // The child id itself is passed on as "from", so the fragment can
                                // tell "cloud" from "cloud_back".
                                fragBundle.putString("from", childIdTemp);
                                fragment = new MusicControlFragment();
                                fragment.setArguments(fragBundle);
                                fragmentTransaction.replace(R.id.content, fragment);
                            } // Music Cloud
                            case "rda" -> {
                                // shown without arguments
                                fragment = new RadioBrowseFragment();
                                fragmentTransaction.replace(R.id.content, fragment);
                            }
                            case "search" -> {
                                // Search
                                fragBundle.putString("key", searchKey);
                                fragment = new SearchFragment();
                                fragment.setArguments(fragBundle);
                                fragmentTransaction.replace(R.id.content, fragment);
                            }
                            default -> {
                                // A firmwareVersion below the threshold keeps the
                                // RadioListFragment unless retryCount is 1; otherwise "episode"
                                // mode shows ControlHandler and any other mode shows
                                // PlaybackController.
                                if (AppSettings.firmwareVersion < 20200717 && AppSettings.retryCount != 1) {
                                    fragment.setArguments(fragBundle);
                                    fragmentTransaction.replace(R.id.content, fragment);
                                } else {
                                    if (fromMode.equals("episode")) {
                                        // Podcast Detail
                                        fragBundle.putString("list", listFlag);
                                        fragBundle.putString("podcast", podcastName);
                                        fragment = new ControlHandler();
                                        fragment.setArguments(fragBundle);
                                        fragmentTransaction.replace(R.id.content, fragment);
                                    } else {
                                        // Station List
                                        stationFragment.setArguments(fragBundle);
                                        fragmentTransaction.replace(R.id.content, stationFragment);
                                    }
                                }
                            }
                        }

                    } else {
                        // With no child id, the list flag goes in the arguments and the same
                        // firmware and mode rule picks the fragment.
                        fragBundle.putString("list", listFlag);
                        if (AppSettings.firmwareVersion < 20200717 && AppSettings.retryCount != 1) {
                            fragment.setArguments(fragBundle);
                            fragmentTransaction.replace(R.id.content, fragment);
                        } else {
                            if (fromMode.equals("episode")) {
                                // Podcast Detail
                                fragBundle.putString("list", listFlag);
                                fragBundle.putString("podcast", podcastName);
                                fragment = new ControlHandler();
                                fragment.setArguments(fragBundle);
                                fragmentTransaction.replace(R.id.content, fragment);
                            } else {
                                // Station List
                                stationFragment.setArguments(fragBundle);
                                fragmentTransaction.replace(R.id.content, stationFragment);
                            }
                        }
                    }

                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }

            // Hidden by default; only connectionRetries 1 shows it and wires the blink loop and
            // drag handling.
            recButton = findViewById(R.id.fab_rec);
            recButton.hide();
            if (AppSettings.connectionRetries == 1) {
                startRecordBlink();
                // The loop's first tick is 1000 ms away, so the button is set right away here.
                updateRecordButton();

                recButton.show();
                recButton.setOnTouchListener(new View.OnTouchListener() {
                    // Per-gesture state kept inside the listener: the current position, the offset
                    // from finger to view at touch-down, and how many move events have arrived.
                    float posX = 0f, posY = 0f;
                    float downOffsetX = 0f, downOffsetY = 0f;
                    int moveCount = 0;

                    @Override
                    public boolean onTouch(View targetView, MotionEvent event) {
                        int eventType = event.getActionMasked();
                        switch (eventType) {
                            case MotionEvent.ACTION_DOWN -> {
                                // The offset between the view's corner and the raw finger position
                                // keeps the button from jumping under the finger while it is
                                // dragged.
                                downOffsetX = targetView.getX() - event.getRawX();
                                downOffsetY = targetView.getY() - event.getRawY();
                                moveCount = 0;
                            }
                            case MotionEvent.ACTION_MOVE -> {
                                recButton.setImageResource(R.drawable.btn_rec_click);
                                posX = event.getRawX() + downOffsetX;
                                // X is clamped to [0, progressSeconds - repeatMode]; e.g. with
                                // 1080 and 150 a drag to 1000 stops at 930.
                                if (posX < 0) posX = 0;
                                else if (posX > AppSettings.progressSeconds - AppSettings.repeatMode)
                                    posX = (float) AppSettings.progressSeconds - AppSettings.repeatMode;

                                posY = event.getRawY() + downOffsetY;
                                // Y is clamped to [durationSeconds, currentIndex -
                                // durationSeconds], keeping the same margin at the top and the
                                // bottom.
                                if (posY < AppSettings.durationSeconds)
                                    posY = AppSettings.durationSeconds;
                                else if (posY > AppSettings.currentIndex - AppSettings.durationSeconds)
                                    posY = AppSettings.currentIndex - AppSettings.durationSeconds;

                                targetView.setX(posX);
                                targetView.setY(posY);
                                moveCount++;
                            }
                            case MotionEvent.ACTION_UP -> {
                                recButton.setImageResource(R.drawable.btn_rec);
                                // Up to 8 move events still count as a tap and send the record
                                // request; a longer drag only moves the button.
                                if (moveCount <= 8) {
                                    targetView.performClick();
                                    onRecordClicked();
                                }
                            }
                            // Any other action, such as a cancel, restores the image and returns
                            // false, so the event is not consumed.
                            default -> {
                                recButton.setImageResource(R.drawable.btn_rec);
                                return false;
                            }
                        }
                        return true;
                    }
                });
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Visibility is decided each time the menu is built; invalidateOptionsMenu after a favourites
     * switch makes it run again with the new childId.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu sysMenu) {
        getMenuInflater().inflate(R.menu.main, sysMenu);

        // Eject is shown only while alexaLinked is "Y", and returnToMenu resets that flag.
        if (AppSettings.alexaLinked.equals("Y")) {
            MenuItem menuItem = sysMenu.findItem(R.id.action_eject);
            menuItem.setVisible(true);
        }
        if (childId.equals("171")) {
            MenuItem menuItem = sysMenu.findItem(R.id.action_home);
            menuItem.setVisible(false);
        }
        MenuItem menuItem = sysMenu.findItem(R.id.action_fav);
        // Favourites show when retryCount is 1 and the child is 87 or 154 or playback is active,
        // or when retryCount is 0 and the child is in either command-code list; any other
        // retryCount hides it. E.g. retryCount 1 with childId "87" shows it.
        boolean isVisible = (AppSettings.retryCount == 1 && (childId.equals("87") || childId.equals("154") || AppSettings.playbackActive)) ||
                (AppSettings.retryCount == 0 && (Arrays.asList(AppSettings.commandCodesFull).contains(childId) || Arrays.asList(AppSettings.commandCodesShort).contains(childId)));
        menuItem.setVisible(isVisible);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes the guarded entry points reject calls from handler runnables that fire after
        // destruction.
        canNavigate = false;
        if (delayHandler != null)
            delayHandler.removeCallbacksAndMessages(null);

        // isAutoPlay was set in onStop from !leaving, so only a screen that stopped without its
        // own navigation starts AppService with "quit" here.
        if (AppSettings.isAutoPlay) {
            Intent intent = new Intent();
            intent.putExtra("path", "quit");
            intent.setClass(activity, AppService.class);
            startService(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Any menu choice counts as user action and clears auto-play before the item is handled.
        AppSettings.isAutoPlay = false;

        if (id == android.R.id.home) {
            returnToMenu();
        } else if (id == R.id.action_eject) {
            loadingLayout.setVisibility(View.VISIBLE);
            ejectDevice();
        } else if (id == R.id.action_fav) {
            RadioListFragment fragment = new RadioListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("path", getString(R.string.preset));
            bundle.putString("child", "75");
            // The previous childId is passed as "from" before it is replaced by "75" below, so
            // this order has to stay.
            bundle.putString("from", childId);
            fragment.setArguments(bundle);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            childId = "75";
            AppSettings.playbackActive = false;
            // Rebuilds the menu so the favourites rule is checked again for child 75 with playback
            // cleared.
            invalidateOptionsMenu();
        } else if (id == R.id.action_home) {
            loadingLayout.setVisibility(View.VISIBLE);
            goHome();
        } else if (id == R.id.action_quit) {
            showQuitDialog();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // pendingCommand is left by another screen; the empty value that onCreate and resetPending
        // leave matches neither case.
        switch (AppSettings.pendingCommand) {
            case "done" -> showPresetFragment();
            case "cancel" -> openMainScreen();
        }
        if (AppSettings.pendingCommand.equals("cancel")) {
            openMainScreen();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reaching onStop without leaving set, e.g. when the user switches apps, marks auto-play
        // for onDestroy.
        AppSettings.isAutoPlay = !leaving;
    }

    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    /**
     * Each registered listener sees the event before the views do, and its boolean result is not
     * used.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ArrayList's iterator rejects changes to the list during this loop, so listeners must not
        // add or remove themselves inside onTouch2.
        for (TouchListener listener : touchListeners) {
            listener.onTouch2(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reached from onStart when pendingCommand is "done"; shows PlaybackController for child 87 on
     * top of the back stack.
     */
    public void showPresetFragment() {
        Fragment fragment = new PlaybackController();
        Bundle bundle = new Bundle();
        bundle.putString("child", "87");
        fragment.setArguments(bundle);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Unlike the other openers this does not finish, so this screen stays under OptionActivity and
     * leaving is left as it was.
     */
    public void openOptions(String path) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", path);

            Intent intent = new Intent();
            intent.setClass(activity, OptionActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.top_in, R.anim.down_out);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads AppSettings.serverResponse, filled by the earlier gochild request, and copies SWUpdate
     * text into currentYear; e.g. "<r><SWUpdate>V2</SWUpdate></r>" stores "V2".
     */
    public void readUpdateVersion() {
        String responseText = AppSettings.serverResponse;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(responseText));
            // Holds the name of the latest start tag; end tags don't reset it.
            String currentTag = null;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG)
                    currentTag = parser.getName();
                else if (eventType == XmlPullParser.TEXT && currentTag != null && currentTag.equals("SWUpdate")) {
                    String text = parser.getText();
                    if (text != null)
                        AppSettings.currentYear = text;
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
        } finally {
            // In finally, so a parse error or an empty response still restores navigation and
            // returns to MainActivity.
            canNavigate = true;
            openMainScreen();
        }
    }

    /**
     * Builds the quit prompt from R.layout.alert in a dialog that can't be cancelled by back or an
     * outside touch; only the close icon or the yes button ends it.
     */
    public void showQuitDialog() {
        try {
            final View dialogView = View.inflate(activity, R.layout.alert, null);
            TextView titleText = dialogView.findViewById(R.id.tv_alert_title);
            TextView messageText = dialogView.findViewById(R.id.tv_alert_msg);
            TextView okBtn = dialogView.findViewById(R.id.tv_ok);
            ImageView closeBtn = dialogView.findViewById(R.id.iv_close);

            titleText.setText(R.string.quit);
            messageText.setText(R.string.msg_exit);
            final Dialog exitDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeBtn.setOnClickListener(v -> dismissDialog(exitDialog, v));
            okBtn.setText(R.string.yes);
            okBtn.setOnClickListener(v -> onExitConfirmed(exitDialog, v));

            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(dialogView);
            exitDialog.setCancelable(false);
            exitDialog.show();

        } catch (Exception ex) {
            // If the dialog can't be built or shown, the app exits right away instead of asking.
            new AppExitHelper(activity);
        }
    }

    /**
     * checkMode captures recordOp before the wait, because the blink loop can change recordOp
     * meanwhile. isUpdating stays false until the session is ready. The button and the loading
     * overlay are locked during the wait, which polls once a second.
     */
    public void onRecordClicked() {
        int checkMode = AppSettings.recordOp;
        AppSettings.isUpdating = false;
        // recordOp is 0 while the blink loop is in state 1 and 1 otherwise, so the request sent
        // matches what the button shows.
        new RecordRequest(AppSettings.recordOp);

        loadingLayout.setVisibility(View.VISIBLE);
        recButton.setEnabled(false);
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingLayout.setVisibility(View.GONE);
                    recButton.setEnabled(true);
                    recButton.setImageResource(R.drawable.btn_rec);
                    AppSettings.isUpdating = true;
                    // Blinking resumes only when the reply holds "<rt>OK</rt>" and the request was
                    // sent with mode 1; any other result redraws the button from the current codes
                    // and status.
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && checkMode == 1)
                        startRecordBlink();
                    else
                        updateRecordButton();
                } else
                    pollHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Lets other components watch raw touches on this activity through addTouchListener and
     * removeTouchListener; the boolean onTouch2 returns is not used by dispatchTouchEvent.
     */
    public interface TouchListener {
        public boolean onTouch2(MotionEvent event);
    }
}
