package air.net.mediayou.AirMusicControlApp;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/* Fragment that browses the device's menu lists, presets and the mini player */
public class PlaybackController extends Fragment implements BackNavigable {
    /**
     * Every static field here is shared by all instances of this fragment. Opening another
     * PlaybackController runs onCreate and onActivityCreated again, which overwrites the list, ids, flags and
     * transaction that the instance beneath it was using.
     */
    private static FragmentTransaction fragmentTransaction;
    /**
     * Set in onCreate from the host activity. onActivityCreated puts path into its title, and
     * populateList writes the total count into its subtitle. Each use checks for null, because
     * getSupportActionBar may return null.
     */
    private static ActionBar actionBar;
    /**
     * childId is the id sent to /gochild and listId the id sent to /list, and onActivityCreated
     * turns both into "" rather than null. The part of an id before its first "_" is its category,
     * which is matched against the AppSettings code arrays. path is the shown title and is passed
     * on as the playback source. fromSource is read only by routeAfterLoad. volumeUrl holds the
     * setvol request that sendVolume sends next.
     */
    private static String childId, listId, path, fromSource, volumeUrl;
    /**
     * totalLabel is the localized prefix of the subtitle count. searchCode is "199" after a
     * podcast search and "100" after a station search, and openChildList opens it as the next
     * child.
     */
    private static String totalLabel, errorMessage, searchCode;
    /**
     * Built by searchStations from the device address, the search endpoint and the query. It is
     * package-visible, and this class only writes it.
     */
    static String searchUrl;
    /**
     * Ids of the five preset slots, filled by showPresetList. An id without "_" is moved into the
     * matching PlusId field and replaced by "75_" plus the slot index. For example, slot 2 with id
     * "123" ends as preset2Id "75_2" and preset2PlusId "123".
     */
    private static String preset0Id, preset1Id, preset2Id, preset3Id, preset4Id;
    /**
     * Second id passed to openEntry with each slot. For an id that contains "_" it is the
     * podcast_id carried forward by showPresetList. Otherwise it is the raw id itself, and a
     * non-empty value makes openEntry open a ControlHandler.
     */
    private static String preset0PlusId, preset1PlusId, preset2PlusId, preset3PlusId, preset4PlusId;
    /**
     * Parsed list entries as JSON objects with id, name and optional status, sleep_id, plus_id,
     * podcast_id and hot. fetchListTask appends to it, so load-more pages make it grow. It is set
     * to a new empty array when a level opens, after parsePresets, and after a preset delete that
     * needs no hot-key refresh.
     */
    private static JSONArray items;
    /**
     * Adapter rows built from items. A row's index equals its index in items, and click handlers
     * use the adapter position to look it up here. populateList starts a fresh list, and
     * buildItems appends to it.
     */
    private static ArrayList<HashMap<String, Object>> listItems;
    /**
     * Package-visible gate that is true while no request started here is pending. Handlers test
     * it, clear it while their request runs, and the result or failure paths set it true again.
     */
    static boolean idle;
    /**
     * reloadPending lets one back or Up action act per load, and onCreate and bindListAdapter set
     * it again. retried allows a single retry shared by fetchListTask, onResultMessage and
     * parseStatusAndRoute. openedChild records that navigateBack re-entered child "1" from the
     * preset list, and routeAfterLoad checks it.
     */
    private static boolean reloadPending, retried, openedChild;
    /**
     * totalCount is item_total from the last list reply, and each loadList sets it back to 0.
     * startIndex is the 1-based start sent to /list: 1 for a first page and items.length() + 1 for
     * a load-more page.
     */
    private static int totalCount, startIndex;
    private SeekBar volumeBar;
    private Dialog dialog;
    private EditText searchInput;
    private InputMethodManager inputManager;
    private ListActivity activity;
    /**
     * Handler for the current step of a device request chain. Each step creates a new handler and
     * stores it here, so cancelPendingPolls clears the callbacks of the one stored last.
     */
    Handler pollHandler;
    /**
     * resultHandler and viewHandler are made in onCreate on that thread's Looper. listHandler is
     * bound to the newest GetList loader thread. jobHandler runs the one-second refresh loop of
     * the player bar.
     */
    private Handler resultHandler, listHandler, viewHandler, jobHandler;
    /**
     * rootView is the inflated list layout from onCreateView, and every lookup in
     * onActivityCreated goes through it. dialogView is the content of the action dialog built
     * last.
     */
    private View rootView, dialogView;
    private RefreshLayout refreshLayout;
    /**
     * loadingLayout is the busy overlay: it is shown when a request starts and hidden when a
     * result is drawn or a request fails.
     */
    private LinearLayout loadingLayout, presetsLayout, playerLayout, spotifyLayout;
    private TextView emptyText, actionTitle, action1Text, action2Text, playingText, spotifyText;
    private ImageView preset0Image, preset1Image, preset2Image, preset3Image, preset4Image, closeIcon;
    private ListView listView;
    private ImageButton stopButton, playButton, pauseButton, muteButton, volumeButton, backPlayButton, openSpotifyButton;

    /**
     * Binds the views, reads the arguments and starts the first request. With no argument bundle,
     * or with neither child nor list, the activity goes home. A child id goes through enterChild,
     * so the device enters that node first, while a bare list id is fetched at once with loadList.
     * The search row appears only when the opened id's category is in commandCodesShort or
     * alertCodes. Last, AppService is started with this activity's action name and the path. Any
     * exception ends the setup at that point without a message.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            refreshLayout = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.RL);
            refreshLayout.setVisibility(View.VISIBLE);
            // The plain lv list in the same layout is hidden, so the list inside the refresh
            // layout (RL_lv) is the only list shown.
            rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.lv).setVisibility(View.GONE);
            listView = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.RL_lv);
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            loadingLayout = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_load);
            loadingLayout.setVisibility(View.VISIBLE);
            LinearLayout searchLayout = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_search);
            searchLayout.setVisibility(View.GONE);
            searchInput = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.et_search);
            ImageView sendButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_send);
            ImageView resetButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_reset);
            // The editor action listener and the send icon both submit the trimmed text through
            // searchStations, which applies the length rules.
            searchInput.setOnEditorActionListener((view, actionId, event) -> onSearchAction(view, actionId, event));
            searchInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    // The send and reset icons show only while the box has text, and emptying it
                    // hides both.
                    int visibility = editable.length() > 0 ? View.VISIBLE : View.GONE;
                    sendButton.setVisibility(visibility);
                    resetButton.setVisibility(visibility);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            sendButton.setOnClickListener(view -> onSearchSendClick(sendButton, view));
            resetButton.setOnClickListener(this::onClearSearch);
            emptyText = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_empty);
            presetsLayout = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_presets);
            preset0Image = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p1);
            preset1Image = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p2);
            preset2Image = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p3);
            preset3Image = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p4);
            preset4Image = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p5);
            playerLayout = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_player);
            stopButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_stop);
            playButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_play);
            pauseButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_pause);
            muteButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_mute);
            volumeButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_volume);
            volumeBar = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.sb);
            playingText = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_play_background);
            playingText.setSelected(true);
            backPlayButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_back_play);
            spotifyLayout = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_player_spotify);
            spotifyText = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_play_spotify);
            openSpotifyButton = rootView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_open_spotify);
            Bundle extras = getArguments();
            if (extras == null) {
                cancelPendingPolls(false);
                activity.goHome();
            } else {
                // child and list may be absent, so both are turned into "" below and the equals
                // checks after this never see null.
                childId = extras.getString("child");
                listId = extras.getString("list");
                path = extras.getString("path");
                fromSource = extras.getString("from");
                if (childId == null) {
                    childId = "";
                }
                if (listId == null) {
                    listId = "";
                }
                // A level needs at least one of the two ids; with neither the fragment goes home
                // at once.
                if (!childId.equals("") || !listId.equals("")) {
                    idle = false;
                    // AppSettings.statusMessage takes the id being opened: the child, or the list when
                    // there is no child.
                    AppSettings.statusMessage = childId;
                    // items is emptied before the first fetch, because fetchListTask appends to
                    // whatever array is stored here.
                    items = new JSONArray();
                    String categoryId1;
                    String categoryId2;
                    if (!childId.equals("")) {
                        // Only the part before the first "_" is the category: childId "75_3" gives
                        // "75", and an id without "_" is used whole.
                        categoryId2 = childId.split("_")[0];
                        enterChild();
                        categoryId1 = "";
                    } else {
                        AppSettings.statusMessage = listId;
                        categoryId1 = listId.split("_")[0];
                        loadList();
                        categoryId2 = "";
                    }
                    // The id that was not used stays "", so only the opened id's category takes
                    // part in these checks. The hint below shows podcast search only for
                    // alertCodes, as searchStations does.
                    if (Arrays.asList(AppSettings.commandCodesShort).contains(categoryId1) || Arrays.asList(AppSettings.commandCodesShort).contains(categoryId2) || Arrays.asList(AppSettings.alertCodes).contains(categoryId2) || Arrays.asList(AppSettings.alertCodes).contains(categoryId1)) {
                        searchLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(AppSettings.alertCodes).contains(categoryId2) || Arrays.asList(AppSettings.alertCodes).contains(categoryId1)) {
                        searchInput.setHint(air.net.mediayou.AirMusicControlApp.R.string.hint_podcast);
                    } else {
                        searchInput.setHint(air.net.mediayou.AirMusicControlApp.R.string.search_radio);
                    }
                } else {
                    cancelPendingPolls(false);
                    activity.goHome();
                }
                totalLabel = getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.total);
                // The title shows the path argument, or stays blank without one. The subtitle is
                // cleared here until populateList writes the count.
                if (actionBar != null) {
                    if (path != null) {
                        actionBar.setTitle(path);
                    } else {
                        actionBar.setTitle("");
                    }
                    actionBar.setSubtitle("");
                }
                // AppService is sent this activity's action name and the current path each time
                // this fragment's activity is created.
                String action = AppSettings.appPackage + ".ListActivity";
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(activity, AppService.class);
                serviceIntent.putExtra("act", action);
                serviceIntent.putExtra("path", path);
                activity.startService(serviceIntent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Cancels pending polls and the refresh loop so no device poll or refresh tick touches the
     * views of a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPendingPolls(false);
    }

    private boolean onSearchAction(TextView v, int id, KeyEvent event) {
        // Only editor action ids 3 and 4 submit the search and consume the event. Any other action
        // returns false, so the default handling of the text box runs.
        if (id == 3 || id == 4) {
            searchStations(searchInput.getText().toString().trim());
            return true;
        }
        return false;
    }

    /**
     * The send icon is hidden at once, and afterTextChanged shows it again the next time the text
     * changes.
     */
    private void onSearchSendClick(ImageView sendButton, View view) {
        sendButton.setVisibility(View.GONE);
        searchStations(searchInput.getText().toString().trim());
    }

    /**
     * Stop goes through the idle gate. It clears isSearching and every pending poll before
     * startPlayer sends the stop request and hides the bar.
     */
    private void onStopClick(View view) {
        if (idle) {
            idle = false;
            cancelPendingPolls(true);
            startPlayer();
        }
    }

    /**
     * The close and OK handlers dismiss whatever Dialog the dialog field holds, which is the one
     * built last.
     */
    private void onCloseItemMenu(View view) {
        dialog.dismiss();
    }

    private void onCloseFileDialog(View view) {
        dialog.dismiss();
    }

    private void onCloseAlertDialog(View view) {
        dialog.dismiss();
    }

    private void onAlertOkClick(View view) {
        dialog.dismiss();
    }

    /**
     * ViewBinder helper that puts a Bitmap into an ImageView, shows it and reports the view as
     * handled. Any other pair returns false and leaves the view to SimpleAdapter's own binding.
     */
    private static boolean bindThumbnail(View row, Object data, String text) {
        if (row instanceof ImageView && data instanceof Bitmap && !data.equals("null")) {
            ImageView imageView = (ImageView) row;
            imageView.setImageBitmap((Bitmap) data);
            imageView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Releasing the mute icon unmutes. ACTION_DOWN only stops polling, while ACTION_UP, when the
     * gate is open, swaps the icons and sends setvol with the stored level and mute=0. With
     * shuffleMode 12 the request is vol=12&mute=0. Both events return true, so this view consumes
     * the whole gesture.
     */
    private boolean onMuteTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelPendingPolls(true);
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && idle) {
            idle = false;
            muteButton.setVisibility(View.GONE);
            volumeButton.setVisibility(View.VISIBLE);
            volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
            sendVolume();
        }
        return true;
    }

    /**
     * Pull-to-refresh reloads nothing here: the listener only ends the spinner.
     */
    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Cancels pending polls first, then plays. The finally block dismisses the dialog even when
     * playback throws.
     */
    private void onPlayDialogClick(String id, String name, String plusId, View view) {
        try {
            cancelPendingPolls(false);
            requestPlayback(id, name, "", path, plusId);
        } catch (Exception ignored) {
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Same as onPlayDialogClick, but it leaves polls to requestPlayback, which cancels them on
     * each of its routes.
     */
    private void onPlayStationClick(String id, String name, String plusId, View view) {
        try {
            requestPlayback(id, name, "", path, plusId);
        } catch (Exception ignored) {
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Play action of the long-press menu for non-content presets; it works like
     * onPlayStationClick.
     */
    private void onPlayPresetItemClick(String id, String name, String plusId, View view) {
        try {
            requestPlayback(id, name, "", path, plusId);
        } catch (Exception ignored) {
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Play action of the row-button menu in ordinary lists; it works like onPlayStationClick.
     */
    private void onPlayItemClick(String id, String name, String plusId, View view) {
        try {
            requestPlayback(id, name, "", path, plusId);
        } catch (Exception ignored) {
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Sends the play or pause toggle through the idle gate. sendPlayControl reopens the gate once
     * the device answers.
     */
    private void onPlayClick(View view) {
        if (idle) {
            idle = false;
            sendPlayControl("play");
        }
    }

    private void onPauseClick(View view) {
        if (idle) {
            idle = false;
            sendPlayControl("pause");
        }
    }

    /**
     * Emptying the text makes afterTextChanged hide the send and reset icons, and clearing focus
     * stops editing.
     */
    private void onClearSearch(View view) {
        searchInput.setText("");
        searchInput.clearFocus();
    }

    /**
     * Back-play button handler. The order of choice is: a non-empty cacheKey opens cloud music.
     * Otherwise, with retryCount 1, a category outside volumeCodes opens the Rda view. Otherwise,
     * with retryCount not 1, a non-empty lastSyncDate opens the podcast view with lastSyncDate as
     * its id. Every remaining case plays albumArtPath through playStation with source "BPM".
     * onPlayerClick differs only in passing albumArtPath to the podcast view.
     */
    private void onSpotifyPlayerClick(String categoryId, View view) {
        if (idle) {
            idle = false;
            cancelPendingPolls(false);
            if (!AppSettings.cacheKey.equals("")) {
                activity.openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            } else {
                // With retryCount 1 and a category in volumeCodes, this branch falls through to
                // playStation below.
                if (AppSettings.retryCount == 1) {
                    if (!Arrays.asList(AppSettings.volumeCodes).contains(categoryId)) {
                        cancelPendingPolls(false);
                        activity.openRda(AppSettings.pinLabel, "BPM");
                        return;
                    }
                } else if (!AppSettings.lastSyncDate.equals("")) {
                    activity.openPodcast(AppSettings.lastSyncDate, AppSettings.yearFilter, "BPM");
                    return;
                }
                playStation(AppSettings.albumArtPath, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            }
        }
    }

    /**
     * The text and the icon of the second bar both call openSpotify, which has its own gate.
     */
    private void onSpotifyOpenClick(View view) {
        openSpotify();
    }

    private void onSpotifyOpenClick2(View view) {
        openSpotify();
    }

    /**
     * Runs before the view exists. If NetworkAddressResolver cannot resolve a local address, the
     * activity goes home and nothing else runs, so the handlers stay null. Otherwise the shared
     * static state is reset for this level, and the result handlers are bound to the calling
     * thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a ListActivity; any other host fails this cast.
        activity = (ListActivity) getActivity();
        NetworkAddressResolver addressResolver = new NetworkAddressResolver();
        if (!addressResolver.resolveLocalAddress(activity)) {
            activity.goHome();
            return;
        }
        // Needed so that onOptionsItemSelected receives the Up (home) item.
        setHasOptionsMenu(true);
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Every new level starts with reloadPending and idle true, no retry used, and startIndex 1
        // for a first page.
        reloadPending = true;
        idle = true;
        openedChild = false;
        retried = false;
        startIndex = 1;
        // Both handlers are built without an explicit Looper, so they run on the thread that
        // called onCreate. List results posted from the loader thread are therefore drawn there.
        resultHandler = new Handler(this::onResultMessage);
        viewHandler = new Handler(this::onCountMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept for onActivityCreated, which finds every view through it.
        rootView = inflater.inflate(air.net.mediayou.AirMusicControlApp.R.layout.list, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Up only cancels pending polls, once per load, and then defers to the superclass. It does not
     * go back itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (reloadPending) {
                    reloadPending = false;
                    cancelPendingPolls(false);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the session ready and refreshes the marquee title of each active bar from yearFilter.
     * When isFirstRun is set, as openSpotify does before leaving, the activity goes home.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Setting isSessionReady releases any poll loop here that waits on it.
            AppSettings.isSessionReady = true;
            if (AppSettings.artworkUrl.equals("Y") && playingText != null && !AppSettings.yearFilter.equals("")) {
                playingText.setText(AppSettings.yearFilter);
                playingText.setSingleLine(true);
                playingText.setSelected(true);
                playingText.setFocusable(true);
            }
            if (AppSettings.shareUrl.equals("Y") && spotifyText != null && !AppSettings.yearFilter.equals("")) {
                spotifyText.setText(AppSettings.yearFilter);
                spotifyText.setSingleLine(true);
                spotifyText.setSelected(true);
                spotifyText.setFocusable(true);
            }
            // Going home here also cancels polls and shows the loading layout first.
            if (AppSettings.isFirstRun) {
                loadingLayout.setVisibility(View.VISIBLE);
                cancelPendingPolls(false);
                activity.goHome();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A nested fragment in fl that handles back gets the event first. Otherwise /back is sent only
     * once per load: reloadPending and the gate are cleared, and a second back before
     * bindListAdapter sets reloadPending again only shows the loading layout. If any step throws,
     * navigateBack runs.
     */
    @Override
    public void handleBack() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            Fragment fragment = getChildFragmentManager().findFragmentById(air.net.mediayou.AirMusicControlApp.R.id.fl);
            if (fragment instanceof BackNavigable) {
                ((BackNavigable) fragment).handleBack();
            } else if (reloadPending) {
                reloadPending = false;
                idle = false;
                navigateBack();
            }
        } catch (Exception ignored) {
            navigateBack();
        }
    }

    /**
     * Shows and wires the mini player from AppSettings and starts the refresh loop. Calling it again
     * reattaches the same listeners and restarts the loop through ensureBackgroundJob.
     */
    public void syncPlayerControls() {
        try {
            // categoryId is the part of AppSettings.albumArtPath before the first "_", the
            // category of the item now playing.
            String categoryId = AppSettings.albumArtPath.split("_")[0];
            /* Check requirement for control */
            if (AppSettings.firmwareVersion >= 20191224 && Arrays.asList(AppSettings.playCodes).contains(categoryId)) {
                // For these categories stop gives way to play or pause, chosen from userName as
                // updatePlayerUi later keeps doing. Other categories get stop alone.
                stopButton.setVisibility(View.GONE);
                if (!AppSettings.userName.equals("9")) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            } else {
                stopButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            }
            // alexaLinked is "Y" after a reply with in_cd_menu 1, and then stop is hidden whatever
            // the category.
            if (AppSettings.alexaLinked.equals("Y")) {
                stopButton.setVisibility(View.GONE);
            }
            /* Initialize player */
            playerLayout.setVisibility(View.VISIBLE);
            // The gate is reopened, because every control wired below acts only while idle is
            // true.
            idle = true;
            // Tapping the bar or the back-play button opens the full player only when currentAlbum
            // is "Y"; otherwise neither listener is set here.
            if (AppSettings.currentAlbum.equals("Y")) {
                playerLayout.setOnClickListener(view -> onPlayerClick(categoryId, view));
                backPlayButton.setVisibility(View.VISIBLE);
                backPlayButton.setOnClickListener(view -> onSpotifyPlayerClick(categoryId, view));
            }
            // Listeners are set on every call, replacing the earlier ones, so repeated syncs do
            // not stack handlers.
            stopButton.setOnClickListener(this::onStopClick);
            playButton.setOnClickListener(this::onPlayClick);
            pauseButton.setOnClickListener(this::onPauseClick);
            (AppSettings.scanProgress == 1 ? volumeButton : muteButton).setVisibility(View.GONE);
            // The line above hides the volume icon when scanProgress is 1 and the mute icon
            // otherwise. updatePlayerUi sets both icons on each tick.
            muteButton.setOnTouchListener(this::onMuteTouch);
            volumeButton.setOnTouchListener(this::onVolumeTouch);
            // The bar runs from 0 to AppSettings.volumeLevel and starts at AppSettings.shuffleMode,
            // which syncVolume fills from the reply's vol element.
            volumeBar.setMax(AppSettings.volumeLevel);
            volumeBar.setProgress(AppSettings.shuffleMode);
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Each change only rebuilds volumeUrl, and nothing is sent until the drag ends.
                // Progress 0 gives mute=1: dragging to 0 gives vol=0&mute=1 and to 7 gives
                // vol=7&mute=0. The setProgress calls in updatePlayerUi also reach this method and
                // rewrite volumeUrl.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int mute = 0;
                    if (seekBar.getProgress() == 0) {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        mute = 1;
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }
                    volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + mute;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Polls and the refresh loop are cancelled while dragging, because
                    // updatePlayerUi resets the bar to AppSettings.shuffleMode on each tick.
                    if (idle) {
                        cancelPendingPolls(true);
                    }
                }

                // Releasing the bar sends the last volumeUrl once through the gate. syncVolume
                // reopens the gate and restarts the refresh loop.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (idle) {
                        idle = false;
                        sendVolume();
                    }
                }
            });
            // The marquee scrolls only when the text is single-line and selected.
            playingText.setText(AppSettings.yearFilter);
            playingText.setSingleLine(true);
            playingText.setSelected(true);
            playingText.setFocusable(true);
            // ensureBackgroundJob removes earlier loop callbacks before posting, so repeated syncs
            // keep a single loop.
            ensureBackgroundJob();
        } catch (Exception ignored) {}
    }

    /**
     * callType "podcast" shows AppSettings.deviceList; anything else shows AppSettings.historyItems.
     * Nothing is drawn unless presetCount is above 0. All five slots start disabled, and only
     * listed non-emptyfile entries enable theirs.
     */
    public void showPresetList(String callType) {
        try {
            // The loading overlay is hidden as soon as the preset row is handled, before the rows
            // are filled.
            loadingLayout.setVisibility(View.GONE);
            JSONArray presetItems;
            // The "podcast" key serves lists in alertCodes, and the "" key passed by populateList
            // serves lists in commandCodesFull.
            if (callType.equals("podcast")) {
                presetItems = AppSettings.deviceList;
            } else {
                presetItems = AppSettings.historyItems;
            }
            presetsLayout.setVisibility(View.VISIBLE);
            int itemCount = presetItems.length();
            if (AppSettings.presetCount > 0) {
                /* Initialize presets */
                AppSettings.isSessionReady = true;
                preset0Image.setEnabled(false);
                preset1Image.setEnabled(false);
                preset2Image.setEnabled(false);
                preset3Image.setEnabled(false);
                preset4Image.setEnabled(false);
                // presetCount below 4 hides slot 3 and below 5 hides slot 4. Cases 3 and 4 show
                // them again when the list has entries at those indices.
                if (AppSettings.presetCount < 4) {
                    preset3Image.setVisibility(View.GONE);
                }
                if (AppSettings.presetCount < 5) {
                    preset4Image.setVisibility(View.GONE);
                }
                // These values carry over between entries: an entry without id or podcast_id
                // reuses the value of the entry before it, and the first such entry uses "".
                String fallbackId = "";
                String fallbackPlusId = "";
                // The loop reads every entry, but only indices 0 to 4 match a case, so later
                // entries are ignored. A missing name or status throws and ends the loop, leaving
                // the remaining slots disabled.
                for (int i = 0; i < itemCount; i++) {
                    JSONObject item = presetItems.getJSONObject(i);
                    if (item.has("id")) {
                        fallbackId = item.getString("id");
                    }
                    String presetName = item.getString("name");
                    String presetStatus = item.getString("status");
                    if (item.has("podcast_id")) {
                        fallbackPlusId = item.getString("podcast_id");
                    }
                    String finalFallbackId = fallbackId;
                    String finalFallbackPlusId = fallbackPlusId;
                    // Each case applies the same rule to its slot. For slot 0, id "61_4" stays
                    // preset0Id with the carried podcast_id as plus id, while id "987" becomes
                    // preset0Id "75_0" with preset0PlusId "987". An emptyfile entry leaves the
                    // slot disabled and its static ids unchanged.
                    switch (i) {
                        case 0:
                            if (!presetStatus.equals("emptyfile")) {
                                preset0Id = finalFallbackId;
                                preset0PlusId = "";
                                if (!finalFallbackId.contains("_")) {
                                    preset0PlusId = preset0Id;
                                    preset0Id = "75_0";
                                } else {
                                    preset0PlusId = finalFallbackPlusId;
                                }
                                preset0Image.setEnabled(true);
                                // The listener captures this entry's name and status, but it reads
                                // the ids from the static fields when clicked, so a later
                                // showPresetList call changes what an old listener opens.
                                preset0Image.setOnClickListener(view -> onPreset0Click(presetName, presetStatus, view));
                            }
                            break;
                        case 1:
                            if (!presetStatus.equals("emptyfile")) {
                                preset1Id = finalFallbackId;
                                preset1PlusId = "";
                                if (!finalFallbackId.contains("_")) {
                                    preset1PlusId = preset1Id;
                                    preset1Id = "75_1";
                                } else {
                                    preset1PlusId = finalFallbackPlusId;
                                }
                                preset1Image.setEnabled(true);
                                preset1Image.setOnClickListener(view -> onPreset1Click(presetName, presetStatus, view));
                            }
                            break;
                        case 2:
                            if (!presetStatus.equals("emptyfile")) {
                                preset2Id = finalFallbackId;
                                preset2PlusId = "";
                                if (!finalFallbackId.contains("_")) {
                                    preset2PlusId = preset2Id;
                                    preset2Id = "75_2";
                                } else {
                                    preset2PlusId = finalFallbackPlusId;
                                }
                                preset2Image.setEnabled(true);
                                preset2Image.setOnClickListener(view -> onPreset2Click(presetName, presetStatus, view));
                            }
                            break;
                        case 3:
                            // Slots 3 and 4 become visible whenever the list reaches them, even
                            // when presetCount hid them above.
                            preset3Image.setVisibility(View.VISIBLE);
                            if (!presetStatus.equals("emptyfile")) {
                                preset3Id = finalFallbackId;
                                preset3PlusId = "";
                                if (!finalFallbackId.contains("_")) {
                                    preset3PlusId = preset3Id;
                                    preset3Id = "75_3";
                                } else {
                                    preset3PlusId = finalFallbackPlusId;
                                }
                                preset3Image.setEnabled(true);
                                preset3Image.setOnClickListener(view -> onPreset3Click(presetName, presetStatus, view));
                            }
                            break;
                        case 4:
                            preset4Image.setVisibility(View.VISIBLE);
                            if (!presetStatus.equals("emptyfile")) {
                                preset4Id = finalFallbackId;
                                preset4PlusId = "";
                                if (!finalFallbackId.contains("_")) {
                                    preset4PlusId = preset4Id;
                                    preset4Id = "75_4";
                                } else {
                                    preset4PlusId = finalFallbackPlusId;
                                }
                                preset4Image.setEnabled(true);
                                preset4Image.setOnClickListener(view -> onPreset4Click(presetName, presetStatus, view));
                            }
                            break;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /* Opens the full player for the current item */
    private void onPlayerClick(String categoryId, View view) {
        // Same choice as onSpotifyPlayerClick, except that the podcast view gets albumArtPath. The
        // gate stays closed on every route here; the next result path or onCreate reopens it.
        if (idle) {
            idle = false;
            cancelPendingPolls(false);
            if (!AppSettings.cacheKey.equals("")) {
                activity.openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            } else {
                if (AppSettings.retryCount == 1) {
                    if (!Arrays.asList(AppSettings.volumeCodes).contains(categoryId)) {
                        cancelPendingPolls(false);
                        activity.openRda(AppSettings.pinLabel, "BPM");
                        return;
                    }
                } else if (!AppSettings.lastSyncDate.equals("")) {
                    activity.openPodcast(AppSettings.albumArtPath, AppSettings.yearFilter, "BPM");
                    return;
                }
                playStation(AppSettings.albumArtPath, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            }
        }
    }

    private void onCloseContentMenu(View view) {
        dialog.dismiss();
    }

    private void onCloseItemMenu2(View view) {
        dialog.dismiss();
    }

    private void onCloseStationDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Reopens the gate that onStationClick closed for item 14 and hides the keyboard. The finally
     * block always dismisses the add dialog.
     */
    private void onCancelAddRadio(EditText radioInput, Dialog parentDialog, View view) {
        try {
            idle = true;
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(radioInput.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        } finally {
            parentDialog.dismiss();
        }
    }

    private void onSaveRadioStation(EditText nameInput, EditText urlInput, Dialog parentDialog, View view) {
        try {
            String name = nameInput.getText().toString();
            String url = urlInput.getText().toString();
            String required = getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.pls_enter_column);
            if (nameInput.length() == 0) {
                // pls_enter_column contains "*", which is replaced by the label of the empty
                // field.
                errorMessage = required.replace("*", getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.station));
                nameInput.requestFocus();
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            } else if (urlInput.length() == 0) {
                errorMessage = required.replace("*", getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.url));
                urlInput.requestFocus();
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                // The scheme test uses contains, so a prefix anywhere in the text counts, not only
                // at the start.
                if (urlInput.length() > 10 && (url.contains("http://") || url.contains("https://") || url.contains("mms://") || url.contains("rtsp://"))) {
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                    }
                    parentDialog.dismiss();
                    loadingLayout.setVisibility(View.VISIBLE);
                    addRadioStation(name, url);
                } else {
                    errorMessage = getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.incorrect_url) + "\n(http://, https://, mms://, rtsp://)";
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {
            idle = true;
            parentDialog.dismiss();
        }
    }

    /**
     * Mirror of onMuteTouch: releasing the volume icon mutes at the stored level, so shuffleMode
     * 12 gives vol=12&mute=1. The icons swap before the request is sent.
     */
    private boolean onVolumeTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (idle) {
                cancelPendingPolls(true);
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && idle) {
            idle = false;
            muteButton.setVisibility(View.VISIBLE);
            volumeButton.setVisibility(View.GONE);
            volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
            sendVolume();
        }
        return true;
    }

    /**
     * Each slot handler passes a 1-based index string, so slot 0 passes "1". openEntry sends it on
     * as the key for a non-content preset.
     */
    private void onPreset0Click(String presetName, String presetStatus, View view) {
        openEntry(preset0Id, "1", presetName, presetStatus, preset0PlusId);
    }

    private void onPreset1Click(String presetName, String presetStatus, View view) {
        openEntry(preset1Id, "2", presetName, presetStatus, preset1PlusId);
    }

    private void onPreset2Click(String presetName, String presetStatus, View view) {
        openEntry(preset2Id, "3", presetName, presetStatus, preset2PlusId);
    }

    private void onPreset3Click(String presetName, String presetStatus, View view) {
        openEntry(preset3Id, "4", presetName, presetStatus, preset3PlusId);
    }

    private void onPreset4Click(String presetName, String presetStatus, View view) {
        openEntry(preset4Id, "5", presetName, presetStatus, preset4PlusId);
    }

    /* Open favorite station if selected */
    private void openEntry(String presetId, String presetIndex, String presetName, String presetStatus, String plusId) {
        // A content preset opens a new level: with a plus id, a ControlHandler on that child with
        // the plus id as podcast; without one, a PlaybackController on child "75". Any other
        // status is played with path set to "HotKey".
        loadingLayout.setVisibility(View.VISIBLE);
        // Polls are cancelled before either route, so no earlier chain runs once the new level or
        // playback starts.
        cancelPendingPolls(false);
        if (presetStatus.equals("content")) {
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            Fragment containerFragment;
            // A plus id comes from showPresetList, either a carried podcast_id or a raw id that
            // had no "_".
            if (!plusId.equals("")) {
                bundle.putString("child", presetId);
                bundle.putString("path", presetName);
                bundle.putString("podcast", plusId);
                containerFragment = new ControlHandler();
            } else {
                bundle.putString("child", "75");
                bundle.putString("path", getString(air.net.mediayou.AirMusicControlApp.R.string.preset));
                containerFragment = new PlaybackController();
            }
            containerFragment.setArguments(bundle);
            fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, containerFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            // path is static, so "HotKey" stays set for this level after the preset plays, and
            // playFromUrl then uses hotKeyId.
            path = "HotKey";
            requestPlayback(presetId, presetName, presetIndex, "HotKey", plusId);
        }
    }

    /* Play selected favorite */
    public void playFromUrl(String itemId, String itemName, String hotKeyId) {
        // Takes the last url text in AppSettings.serverResponse. The reply "INVALID" or a parse error
        // goes to resetPending and restartApp.
        String xml = AppSettings.serverResponse;
        // url stays "" when the reply has no url element, and playStation is then given an empty
        // url.
        String url = "";
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(xml));
            /* Response processing */
            int event = xpp.getEventType();
            String tag = null;
            // tag keeps the last start tag, so url ends as the last text seen while url was the
            // current tag.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("url")) {
                        url = xpp.getText();
                    }
                }
                event = xpp.next();
            }
        } catch (Exception ignored) {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }
        // Both INVALID routes call resetPending before restartApp, so the activity's pending state
        // is cleared first.
        if (!xml.equals("INVALID")) {
            try {
                cancelPendingPolls(false);
                // Here only a listId containing "_" is checked against volumeCodes. For those
                // lists the current items become AppSettings.playlistItems.
                if (listId.contains("_")) {
                    String categoryId = listId.split("_")[0];
                    if (Arrays.asList(AppSettings.volumeCodes).contains(categoryId)) {
                        AppSettings.playlistItems = items;
                    }
                }
                String playId = itemId;
                // For a hot-key play the id passed on is hotKeyId instead of itemId.
                if (path != null && path.equals("HotKey")) {
                    playId = hotKeyId;
                }
                playStation(playId, itemName, url, path);
            } catch (Exception ignored) {}
        } else {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
        }
    }

    public void sendPlayRequest(String itemId, String itemName, String key) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            pollHandler = new Handler();
            // PlayUrlTask runs after one second on a new pollHandler, so cancelPendingPolls
            // can still stop it.
            pollHandler.postDelayed(new PlayUrlTask(this, itemId, itemName, key), 1000);
        } catch (Exception ignored) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the GetList thread. It copies the result bundle into a new message (what = -1) and
     * sends it to resultHandler, so onResultMessage runs on that handler's thread. It always
     * returns true to mark the message handled.
     */
    private boolean onLoadMessage(Message message) {
        try {
            Bundle bundle = message.getData();
            Message msg = listHandler.obtainMessage();
            msg.what = -1;
            msg.setData(bundle);
            resultHandler.sendMessage(msg);
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Routes a finished fetch by its result string. "Cloud Music" opens the JSON in a
     * MusicControlFragment and "OK" draws the page. Any other result, or a message without a
     * bundle, starts one more loadList unless retried is set, and then populateList shows the
     * empty state. For example, "error" twice in a row gives one retry and then the empty text.
     */
    private boolean onResultMessage(Message message) {
        try {
            Bundle bundle = message.getData();
            if (bundle != null) {
                String result = bundle.getString("result", "");
                // The gate reopens for every result before it is routed.
                idle = true;
                switch (result) {
                    case "Cloud Music":
                        String service = bundle.getString("json", "");
                        openCloudMusic(service);
                        break;
                    case "OK":
                        // A startIndex other than 1 means this was a load-more page. Only the new
                        // rows are added and the adapter is rebuilt at the
                        // same scroll position. A first page goes through populateList.
                        if (startIndex != 1) {
                            /* Add new rows */
                            processItemsAsync();
                            break;
                        }
                        populateList(result);
                        break;
                    default:
                        // The shared retried flag means that a retry already used in fetchListTask
                        // is not repeated here.
                        if (retried) {
                            populateList(result);
                            break;
                        }
                        retried = true;
                        loadList();
                        break;
                }
            } else {
                if (retried) {
                    /* Handle empty response */
                    populateList("");
                    return true;
                }
                retried = true;
                loadList();
            }
        } catch (Exception ignored) {
            populateList("");
        }
        return true;
    }

    /* Runnable for get data */
    private final Runnable fetchListTask = new Runnable() {
        // Runs on the GetList thread started by loadList. It fetches one page of up to 250 entries
        // from /list with the shared authorization header and 60 s connect and read timeouts. A
        // gzip body becomes "Cloud Music" with its raw JSON text. A text body becomes INVALID,
        // error, or OK with its entries parsed into items. requestType stays "Error" when the
        // content type is null.
        @Override
        public void run() {
            /* Setup for acquiring XML result */
            String requestType = "Error";
            Bundle bundle = new Bundle();
            try {
                // For example, listId "71_2" with startIndex 251 requests
                // /list?id=71_2&start=251&count=250.
                String url = "http://" + AppSettings.serverAddress + "/list?id=" + listId + "&start=" + startIndex + "&count=250";
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                if (connection.getContentType() != null) {
                    // The content type must equal "application/zip" exactly; a value with
                    // parameters takes the text path below.
                    if (connection.getContentType().equals("application/zip")) {
                        /* Gzip-compressed list is passed on as JSON */
                        byte[] buffer = new byte[8000];
                        int read;
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        // The whole compressed body is buffered before it is decompressed, and
                        // readLine then joins the lines without line breaks.
                        while ((read = stream.read(buffer)) != -1) {
                            byteStream.write(buffer, 0, read);
                        }
                        byte[] byteArray = byteStream.toByteArray();
                        InputStream gis = new GZIPInputStream(new ByteArrayInputStream(byteArray));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(gis));
                        StringBuilder responseBuilder = new StringBuilder();
                        String output;
                        while ((output = reader.readLine()) != null) {
                            responseBuilder.append(output);
                        }
                        String response = responseBuilder.toString();
                        requestType = "Cloud Music";
                        bundle.putString("json", response);
                    } else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder responseBuilder = new StringBuilder();
                        String output;
                        while ((output = reader.readLine()) != null) {
                            responseBuilder.append(output);
                        }
                        reader.close();
                        stream.close();
                        String response = responseBuilder.toString();
                        response = response.replaceAll("\n", "");
                        /* Note down result */
                        if (response.contains("INVALID_CMD")) {
                            requestType = "INVALID";
                        } else if (response.contains("<error>")) {
                            requestType = "error";
                        } else {
                            /* Escape string sequences */
                            response = response.replace("&", "&#38;").replace("'", "&#39;").replace("\u009d", "");
                            /* Protect known tags with full-width brackets */
                            response = response.replace("<?", "\uff1c?").replace("?>", "?\uff1e");
                            // Three passes let a name that contains "<" or ">" get through the
                            // pull parser. First the listed tags are rewritten with full-width
                            // brackets, then every remaining bracket becomes a numeric entity,
                            // then the listed tags are restored. The "&" escape must run first, or
                            // the "&" of each new "&#60;" would be escaped again. Example:
                            // "<name>Rock <3</name>" parses as the name "Rock <3", and "R&B" comes
                            // back as "R&B".
                            response = response.replace("<menu>", "\uff1cmenu\uff1e").replace("</menu>", "\uff1c/menu\uff1e");
                            response = response.replace("<item_total>", "\uff1citem_total\uff1e");
                            response = response.replace("</item_total>", "\uff1c/item_total\uff1e");
                            response = response.replace("<item_return>", "\uff1citem_return\uff1e");
                            response = response.replace("</item_return>", "\uff1c/item_return\uff1e");
                            response = response.replace("<item>", "\uff1citem\uff1e").replace("</item>", "\uff1c/item\uff1e");
                            response = response.replace("<id>", "\uff1cid\uff1e").replace("</id>", "\uff1c/id\uff1e");
                            response = response.replace("<name>", "\uff1cname\uff1e").replace("</name>", "\uff1c/name\uff1e");
                            response = response.replace("<status>", "\uff1cstatus\uff1e").replace("</status>", "\uff1c/status\uff1e");
                            response = response.replace("<sleep_id>", "\uff1csleep_id\uff1e").replace("</sleep_id>", "\uff1c/sleep_id\uff1e");
                            response = response.replace("<plus_id>", "\uff1cplus_id\uff1e").replace("</plus_id>", "\uff1c/plus_id\uff1e");
                            response = response.replace("<podcast_id>", "\uff1cpodcast_id\uff1e").replace("</podcast_id>", "\uff1c/podcast_id\uff1e");
                            response = response.replace("<pub_date_ms>", "\uff1cpub_date_ms\uff1e").replace("</pub_date_ms>", "\uff1c/pub_date_ms\uff1e");
                            response = response.replace("<download>", "\uff1cdownload\uff1e").replace("</download>", "\uff1c/download\uff1e");
                            response = response.replace("<hot>", "\uff1chot\uff1e").replace("</hot>", "\uff1c/hot\uff1e");
                            /* Escape all other angle brackets */
                            response = response.replace("<", "&#60;").replace(">", "&#62;");
                            /* Recover original token */
                            response = response.replace("\uff1c?", "<?").replace("?\uff1e", "?>");
                            response = response.replace("\uff1cmenu\uff1e", "<menu>").replace("\uff1c/menu\uff1e", "</menu>");
                            response = response.replace("\uff1citem_total\uff1e", "<item_total>");
                            response = response.replace("\uff1c/item_total\uff1e", "</item_total>");
                            response = response.replace("\uff1citem_return\uff1e", "<item_return>");
                            response = response.replace("\uff1c/item_return\uff1e", "</item_return>");
                            response = response.replace("\uff1citem\uff1e", "<item>").replace("\uff1c/item\uff1e", "</item>");
                            response = response.replace("\uff1cid\uff1e", "<id>").replace("\uff1c/id\uff1e", "</id>");
                            response = response.replace("\uff1cname\uff1e", "<name>").replace("\uff1c/name\uff1e", "</name>");
                            response = response.replace("\uff1cstatus\uff1e", "<status>").replace("\uff1c/status\uff1e", "</status>");
                            response = response.replace("\uff1csleep_id\uff1e", "<sleep_id>").replace("\uff1c/sleep_id\uff1e", "</sleep_id>");
                            response = response.replace("\uff1cplus_id\uff1e", "<plus_id>").replace("\uff1c/plus_id\uff1e", "</plus_id>");
                            response = response.replace("\uff1cpodcast_id\uff1e", "<podcast_id>").replace("\uff1c/podcast_id\uff1e", "</podcast_id>");
                            response = response.replace("\uff1cpub_date_ms\uff1e", "<pub_date_ms>").replace("\uff1c/pub_date_ms\uff1e", "</pub_date_ms>");
                            response = response.replace("\uff1cdownload\uff1e", "<download>").replace("\uff1c/download\uff1e", "</download>");
                            response = response.replace("\uff1chot\uff1e", "<hot>").replace("\uff1c/hot\uff1e", "</hot>");
                            /* Response processing */
                            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                            parserFactory.setNamespaceAware(true);
                            XmlPullParser xpp = parserFactory.newPullParser();
                            xpp.setInput(new StringReader(response));
                            int event = xpp.getEventType();
                            String tag = null;
                            String itemTotal = null;
                            String value;
                            JSONObject item = new JSONObject();
                            // item collects fields until its </item>. Only items with an id are
                            // kept, and fields outside the switch, such as download and
                            // pub_date_ms, are not stored.
                            while (event != XmlPullParser.END_DOCUMENT) {
                                if (event == XmlPullParser.START_TAG) {
                                    tag = xpp.getName();
                                } else if (event == XmlPullParser.TEXT && tag != null) {
                                    switch (tag) {
                                        case "item_total":
                                            itemTotal = xpp.getText();
                                            break;
                                        case "id":
                                            value = xpp.getText();
                                            if (value != null) {
                                                item.put("id", value);
                                            }
                                            break;
                                        case "name":
                                            value = xpp.getText();
                                            if (value != null) {
                                                item.put("name", value);
                                            }
                                            break;
                                        case "status":
                                            value = xpp.getText();
                                            if (value != null) {
                                                item.put("status", value);
                                            }
                                            break;
                                        case "sleep_id":
                                            value = xpp.getText();
                                            if (value != null) {
                                                item.put("sleep_id", value);
                                            }
                                            break;
                                        case "plus_id":
                                            value = xpp.getText();
                                            if (value != null) {
                                                item.put("plus_id", value);
                                            }
                                            break;
                                        case "podcast_id":
                                            value = xpp.getText();
                                            if (value != null) {
                                                item.put("podcast_id", value);
                                            }
                                            break;
                                        case "hot":
                                            value = xpp.getText();
                                            if (value != null) {
                                                item.put("hot", value);
                                            }
                                            break;
                                    }
                                } else if (event == XmlPullParser.END_TAG) {
                                    // A fresh object follows every </item>, whether or not the
                                    // last one was kept, so fields never leak between entries.
                                    if (xpp.getName().equals("item")) {
                                        if (!item.isNull("id")) {
                                            items.put(item);
                                        }
                                        item = new JSONObject();
                                    }
                                }
                                event = xpp.next();
                            }
                            // A missing item_total keeps the 0 that loadList set. A non-numeric
                            // one throws into the catch and becomes INVALID.
                            if (itemTotal != null) {
                                totalCount = Integer.parseInt(itemTotal);
                            }
                            requestType = "OK";
                        }
                    }
                }
                connection.disconnect();
            } catch (Exception ignored) {
                // Any exception, such as a timeout, an HTTP error or a parse failure, counts as
                // INVALID, so the finally block can retry once.
                idle = true;
                requestType = "INVALID";
            } finally {
                // A failed or INVALID fetch is retried once through loadList. The retried flag is
                // shared with onResultMessage and parseStatusAndRoute, so only one retry happens
                // in total until onCreate clears it.
                if (requestType.equals("INVALID") && !retried) {
                    /* Retry once */
                    retried = true;
                    loadList();
                } else {
                    bundle.putString("result", requestType);
                    Message msg = new Message();
                    msg.setData(bundle);
                    // The result first goes to the loader thread's Handler. onLoadMessage then
                    // forwards it to resultHandler, which was created in onCreate without a Looper and
                    // so runs on the thread that called onCreate.
                    listHandler.sendMessage(msg);
                }
                // Ends this loader thread after its message is queued. quitSafely still delivers
                // messages already due, so onLoadMessage runs before the thread stops. On the
                // retry path, loadList has already started a new GetList thread.
                Looper.myLooper().quitSafely();
            }
        }
    };

    /**
     * Receives the row count from buildItems and redraws. The count is the full size of items, not
     * only the new rows, and 0 skips the redraw.
     */
    private boolean onCountMessage(Message message) {
        try {
            Bundle bundle = message.getData();
            if (bundle != null) {
                int count = bundle.getInt("count", 0);
                bindListAdapter(count);
            }
        } catch (Exception ignored) {
            populateList("");
        }
        return true;
    }

    /* Delegate for favorite delete response */
    final void onDeleteResult(final String listId, final String itemCount) {
        // Handles a preset delete reply in AppSettings.serverResponse. With OK, userToken "1" and
        // itemCount below 5, the matching hot-key list is fetched, and parsePresets refreshes the
        // preset row before the child is re-entered; an "Error" reply re-enters at once. Other OK
        // cases clear items and re-enter. A reply without OK hides the loading layout and shows
        // del_fail.
        String xml = AppSettings.serverResponse;
        try {
            // childId becomes the list, so every route below re-enters it through enterChild.
            childId = listId;
            if (xml.contains("OK")) {
                // For example, itemCount "3" is below 5 and triggers the hot-key refresh, while
                // "7" skips it. A non-numeric value throws and is swallowed.
                if (Integer.parseInt(itemCount) < 5 && AppSettings.userToken.equals("1")) {
                    String hotKeyUrl = "http://" + AppSettings.serverAddress;
                    if (listId.equals("192")) {
                        hotKeyUrl += "/PodHotKeyList";
                    } else {
                        hotKeyUrl += "/hotkeylist";
                    }
                    // The reply is read later from AppSettings.serverResponse by the poll below,
                    // which waits in 500 ms steps.
                    new HttpRequest(hotKeyUrl, 30000);
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            /* Waiting for gathering information */
                            if (AppSettings.isSessionReady) {
                                if (!AppSettings.serverResponse.equals("Error")) {
                                    /* XML processing */
                                    parsePresets(listId);
                                } else {
                                    enterChild();
                                }
                            } else {
                                pollHandler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                } else {
                    items = new JSONArray();
                    enterChild();
                }
            } else {
                /* Reset loading */
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(activity, activity.getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.del_fail), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * ViewBinder for top-level menu rows: a Bitmap fills the icon and shows it. A null icon
     * returns false, leaving the view to SimpleAdapter's own binding.
     */
    private static boolean bindThumbnailFromRow(View row, Object data, String text) {
        if (row instanceof ImageView && data instanceof Bitmap && !data.equals("null")) {
            ImageView imageView = (ImageView) row;
            imageView.setImageBitmap((Bitmap) data);
            imageView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * ViewBinder for item rows. On the icon view a Bitmap is shown and other values hide it. The
     * "actions" value is a String such as "file_12", and its part before "_" picks the more button
     * of row 12: emptyfile hides it, content gets remove only in lists 75 and 192, and other kinds
     * get play and remove in list 75, nothing in lists 7, 8, 122, 146 and 171, and play and add
     * elsewhere. Text views return false and keep the default binding.
     */
    private boolean bindRowIcon(String actionTag, View row, Object data, String text) {
        try {
            if (row instanceof ImageView) {
                ImageView imageView = (ImageView) row;
                imageView.setVisibility(View.GONE);
                if (data instanceof Bitmap) {
                    imageView.setImageBitmap((Bitmap) data);
                    imageView.setVisibility(View.VISIBLE);
                    return true;
                }
                if (data instanceof String) {
                    String[] tokens = text.split("_");
                    String itemKind = tokens[0];
                    // position is the row index that buildStationList or buildItems put after the
                    // "_", which is also the row's index in listItems.
                    int position = Integer.parseInt(tokens[1]);
                    // Actions are wired only while the list has rows and the gate is open; a row
                    // bound during a request keeps the button hidden.
                    if (listItems.size() > 0 && idle) {
                        String presetId = String.valueOf(listItems.get(position).get("id"));
                        String presetName = String.valueOf(listItems.get(position).get("name"));
                        String plusId = String.valueOf(listItems.get(position).get("plus_id"));
                        switch (itemKind) {
                            case "content":
                                if (!actionTag.equals("75") && !listId.equals("192")) {
                                    imageView.setVisibility(View.VISIBLE);
                                    return true;
                                }
                                imageView.setImageResource(air.net.mediayou.AirMusicControlApp.R.drawable.btn_action);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setOnClickListener(view -> showPresetRemoveDialog(presetName, presetId, view));
                                break;
                            case "emptyfile":
                                imageView.setVisibility(View.GONE);
                                return true;
                            default:
                                switch (actionTag) {
                                    /* Preset list */
                                    case "75":
                                        imageView.setImageResource(air.net.mediayou.AirMusicControlApp.R.drawable.btn_action);
                                        imageView.setVisibility(View.VISIBLE);
                                        imageView.setOnClickListener(view -> showStationActions(presetName, presetId, plusId, view));
                                        break;
                                    /* Remove action button */
                                    case "8":
                                    case "122":
                                    case "146":
                                    case "171":
                                    case "7":
                                        imageView.setVisibility(View.GONE);
                                        return true;
                                    default:
                                        // Under list 154 the action button stays hidden while
                                        // AppSettings.firmwareVersion is below 20210318.
                                        if (actionTag.equals("154") && AppSettings.firmwareVersion < 20210318) {
                                            imageView.setVisibility(View.GONE);
                                            return true;
                                        }
                                        imageView.setImageResource(air.net.mediayou.AirMusicControlApp.R.drawable.btn_action);
                                        imageView.setVisibility(View.VISIBLE);
                                        imageView.setOnClickListener(view -> showListItemActions(position, plusId, view));
                                        break;
                                }
                                break;
                        }
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /* Show the loaded list, presets and player bar */
    private void populateList(String requestType) {
        // Draws the result of a first page. An OK result with entries shows the preset row when it
        // applies, the player bars and the rows. Any other result shows the empty text.
        try {
            // listItems starts empty, so this path redraws the whole list from items, not only the
            // latest page.
            listItems = new ArrayList<>();
            presetsLayout.setVisibility(View.GONE);
            idle = true;
            // For example, totalLabel "Total" and totalCount 42 give the subtitle "Total : 42".
            String subtitle = totalLabel + " : " + totalCount;
            if (actionBar != null) {
                actionBar.setSubtitle(subtitle);
            }
            int itemCount = items.length();
            if (requestType.equals("OK") && itemCount > 0) {
                // Presets show only for userToken "1". Lists in commandCodesFull show
                // historyItems, and lists in alertCodes show deviceList, which loadPodcastHotKeys
                // fetches first when it is still empty. The loading layout is hidden here only
                // when no preset row is drawn, because showPresetList hides it itself.
                if (AppSettings.userToken.equals("1")) {
                    String listKey = "";
                    if (Arrays.asList(AppSettings.commandCodesFull).contains(childId) || Arrays.asList(AppSettings.commandCodesFull).contains(listId)) {
                        showPresetList(listKey);
                    } else if (Arrays.asList(AppSettings.alertCodes).contains(childId) || Arrays.asList(AppSettings.alertCodes).contains(listId)) {
                        if (AppSettings.deviceList.length() == 0) {
                            loadPodcastHotKeys();
                        } else {
                            listKey = "podcast";
                            showPresetList(listKey);
                        }
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                    }
                } else {
                    loadingLayout.setVisibility(View.GONE);
                }
                // The player bar is hidden, then redrawn only when artworkUrl and lastCommand are
                // both "Y". The second bar is redrawn only when shareUrl is "Y".
                playerLayout.setVisibility(View.GONE);
                if (AppSettings.artworkUrl.equals("Y")) {
                    if (AppSettings.lastCommand.equals("Y")) {
                        syncPlayerControls();
                    }
                }
                spotifyLayout.setVisibility(View.GONE);
                if (AppSettings.shareUrl.equals("Y")) {
                    setupSpotifyPlayer();
                }
                buildStationList();
            } else {
                loadingLayout.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // For skipCodes lists, once firmwareVersion reaches 20200717, an empty result goes
                // back after 3 s, but only if the gate is still open then.
                if (AppSettings.firmwareVersion >= 20200717 && Arrays.asList(AppSettings.skipCodes).contains(listId)) {
                    pollHandler = new Handler();
                    pollHandler.postDelayed(() -> retryIfIdle(), 3000);
                }
            }
        } catch (Exception ignored) {
            // A failure part way shows the empty text but leaves the loading layout and the gate
            // as they were.
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one row per entry of items to listItems and sets the adapter. An id without "_" while
     * retryCount is 0 makes a top-level row with a category icon and a plain name. All other
     * entries get a sleep or hot icon, a numbered label in the preset lists and an actions key for
     * bindRowIcon. The adapter and listeners are set again for each entry, so the ones from the
     * last entry stay on the list.
     */
    private void buildStationList() {
        try {
            int count = items.length();
            if (count == 0) {
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < count; i++) {
                    JSONObject item = items.getJSONObject(i);
                    String presetId = item.getString("id");
                    String presetName = item.getString("name");
                    String entryType = "";
                    // status is optional: an entry without it gets "", which onStationClick treats
                    // as a level to open.
                    if (!item.isNull("status")) {
                        entryType = item.getString("status");
                    }
                    String presetType = null, presetPlusLink = null;
                    String plusId = null, codeNode = null;
                    if (!item.isNull("sleep_id")) {
                        presetType = item.getString("sleep_id");
                    }
                    if (!item.isNull("plus_id")) {
                        plusId = item.getString("plus_id");
                    }
                    if (!item.isNull("podcast_id")) {
                        codeNode = item.getString("podcast_id");
                    }
                    if (!item.isNull("hot")) {
                        presetPlusLink = item.getString("hot");
                    }
                    SimpleAdapter adapter;
                    // The row type is chosen per entry, but every adapter is built over the same
                    // listItems.
                    if (!presetId.contains("_") && AppSettings.retryCount == 0) {
                        /* Top-level menu entry with a category icon */
                        Bitmap favoriteIcon = null;
                        // Ids without a case, and "100" when currentArtist is not "N", get no
                        // icon, and bindThumbnailFromRow then returns false for that row.
                        switch (presetId) {
                            case "75":
                            case "192":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_fav);
                                break;
                            case "71":
                            case "200":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_music);
                                break;
                            case "87":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_lr);
                                break;
                            case "153":
                            case "154":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_sleep);
                                break;
                            case "59":
                            case "194":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_history);
                                break;
                            case "100":
                                if (AppSettings.currentArtist.equals("N")) {
                                    favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_service);
                                }
                                break;
                            case "4":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_service);
                                break;
                            case "122":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_usb);
                                break;
                            case "146":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_cd);
                                break;
                            case "8":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_upnp);
                                break;
                            case "159":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_cloud);
                                break;
                            case "191":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_podcast);
                                break;
                            case "193":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_country);
                                break;
                            case "199":
                                favoriteIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_search);
                                break;
                        }
                        HashMap<String, Object> row = new HashMap<>();
                        row.put("img", favoriteIcon);
                        row.put("id", presetId);
                        row.put("name", presetName);
                        listItems.add(row);
                        adapter = new SimpleAdapter(getActivity(), listItems, air.net.mediayou.AirMusicControlApp.R.layout.list_item, new String[]{"img", "name"}, new int[]{air.net.mediayou.AirMusicControlApp.R.id.img_icon, air.net.mediayou.AirMusicControlApp.R.id.tv_item});
                        adapter.setViewBinder((view, value, text) -> bindThumbnailFromRow(view, value, text));
                    } else {
                        Bitmap sleepIcon = null;
                        if (presetType != null) {
                            switch (presetType) {
                                case "1":
                                    sleepIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_birds);
                                    break;
                                case "2":
                                    sleepIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_piano);
                                    break;
                                case "3":
                                    sleepIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_rain);
                                    break;
                                case "4":
                                    sleepIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_spa);
                                    break;
                                case "5":
                                    sleepIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_space);
                                    break;
                                case "6":
                                    sleepIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_wave);
                                    break;
                                case "7":
                                    sleepIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_white_noise);
                                    break;
                                case "8":
                                    sleepIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_lullaby);
                                    break;
                            }
                        }
                        // A hot value replaces the sleep icon: "1" gives the hot icon and any
                        // other value clears the icon to null.
                        if (presetPlusLink != null) {
                            Bitmap hotIcon = null;
                            if (presetPlusLink.equals("1")) {
                                hotIcon = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_hot);
                            }
                            sleepIcon = hotIcon;
                        }
                        // The first presetCount rows of lists 75 and 192 get a 1-based slot
                        // number. For example, presetCount 3 gives "(1) A", "(2) B", "(3) C", and
                        // the fourth row is shown unnumbered.
                        String labelText = (i < AppSettings.presetCount && (listId.equals("75") || listId.equals("192"))) ? "(" + (i + 1) + ") " + presetName : presetName;
                        HashMap<String, Object> row = new HashMap<>();
                        row.put("img", sleepIcon);
                        row.put("id", presetId);
                        row.put("name", presetName);
                        row.put("show", labelText);
                        row.put("status", entryType);
                        // actions joins status and index, for example "content_3", and bindRowIcon
                        // splits it to find row 3.
                        row.put("actions", entryType + "_" + i);
                        row.put("plus_id", plusId);
                        row.put("podcast_id", codeNode);
                        listItems.add(row);
                        // actionTag is listId's category, for example "75" for "75_2", and it
                        // selects the more-button rules in bindRowIcon.
                        String actionTag = listId.split("_")[0];
                        adapter = new SimpleAdapter(getActivity(), listItems, air.net.mediayou.AirMusicControlApp.R.layout.list_item, new String[]{"img", "show", "actions"}, new int[]{air.net.mediayou.AirMusicControlApp.R.id.img_icon, air.net.mediayou.AirMusicControlApp.R.id.tv_item, air.net.mediayou.AirMusicControlApp.R.id.iv_more});
                        adapter.setViewBinder((view, value, text) -> bindRowIcon(actionTag, view, value, text));
                    }
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener((parent, view, position, id) -> onStationClick(parent, view, position, id));
                    // Long press opens the preset menu in lists 75 and 192 and nothing in lists 7,
                    // 8, 122, 146, 154 and 171. In other lists it opens play and add only when
                    // this entry's status is file.
                    if (!entryType.equals("emptyfile")) {
                        String longClickTag = listId.split("_")[0];
                        switch (longClickTag) {
                            case "192":
                            case "75":
                                listView.setOnItemLongClickListener((parent, view, position, id) -> showStationLongPressMenu(longClickTag, parent, view, position, id));
                                break;
                            case "154":
                            case "171":
                            case "146":
                            case "122":
                            case "7":
                            case "8":
                                break;
                            default:
                                if (entryType.equals("file")) {
                                    listView.setOnItemLongClickListener((parent, view, position, id) -> showItemActions(parent, view, position, id));
                                }
                                break;
                        }
                    }
                }
                listView.setVisibility(View.VISIBLE);
                // Pulling down only stops the spinner, and pulling up loads the next page through
                // onLoadMore.
                refreshLayout.setOnRefreshListener(this::stopRefreshing);
                refreshLayout.setOnLoadListener(this::onLoadMore);
            }
        } catch (Exception ignored) {
        } finally {
            // The gate reopens whether or not the rows were built.
            idle = true;
        }
    }

    private void processItemsAsync() {
        // Rows are built on the calling thread, and the count comes back through viewHandler.
        buildItems();
    }

    /**
     * Appends rows for the newest page, from index startIndex - 1 to the end of items, and then
     * always posts the count to viewHandler. After a first page of 250, startIndex is 251, so rows
     * from index 250 on are added. These rows have no img key, so bindRowIcon keeps their icon
     * hidden. An exception before the count is stored posts a message with no count, which
     * onCountMessage reads as 0.
     */
    private void buildItems() {
        Bundle bundle = new Bundle();
        Message msg;
        try {
            String response = items.toString();
            if (response.equals("")) {
                refreshLayout.setLoading(false);
            } else {
                int itemCount = items.length();
                bundle.putInt("count", itemCount);
                if (items.length() != 0) {
                    // startIndex is 1-based while items is 0-based, hence the minus one.
                    int start = startIndex - 1;
                    for (int i = start; i < itemCount; i++) {
                        JSONObject item = items.getJSONObject(i);
                        String presetId = item.getString("id");
                        String presetName = item.getString("name");
                        // Labels follow populateList: only the first presetCount rows of lists 75
                        // and 192 are numbered.
                        String labelText = (i < AppSettings.presetCount && (listId.equals("75") || listId.equals("192"))) ? "(" + (i + 1) + ") " + presetName : presetName;
                        String entryType = "";
                        if (!item.isNull("status")) {
                            entryType = item.getString("status");
                        }
                        String plusId = null, episodeType = null;
                        if (!item.isNull("plus_id")) {
                            plusId = item.getString("plus_id");
                        }
                        if (!item.isNull("podcast_id")) {
                            episodeType = item.getString("podcast_id");
                        }
                        /* Define contents */
                        HashMap<String, Object> row = new HashMap<>();
                        row.put("id", presetId);
                        row.put("name", presetName);
                        row.put("show", labelText);
                        row.put("status", entryType);
                        row.put("actions", entryType + "_" + i);
                        row.put("plus_id", plusId);
                        row.put("podcast_id", episodeType);
                        listItems.add(row);
                    }
                } else {
                    refreshLayout.setLoading(false);
                }
            }
        } catch (Exception ignored) {
        } finally {
            idle = true;
            msg = new Message();
            msg.setData(bundle);
            viewHandler.sendMessage(msg);
        }
    }

    /**
     * Loads the next page only when fewer entries than item_total are held and the gate is open.
     * With 250 of 600 loaded, startIndex becomes 251. When all 600 are held, or a request is
     * running, only the loading footer is closed.
     */
    private void onLoadMore() {
        if (items.length() != totalCount && idle) {
            idle = false;
            startIndex = items.length() + 1;
            loadList();
        } else {
            refreshLayout.setLoading(false);
        }
    }

    /**
     * Rebuilds the item adapter over all of listItems and restores the first visible row, so a
     * load-more keeps the scroll position. It always uses the item-row mapping with bindRowIcon.
     * reloadPending is set again, so back works once more.
     */
    private void bindListAdapter(int count) {
        try {
            idle = true;
            reloadPending = true;
            refreshLayout.setLoading(false);
            if (count > 0) {
                int position = listView.getFirstVisiblePosition();
                String actionTag = listId.split("_")[0];
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems, air.net.mediayou.AirMusicControlApp.R.layout.list_item, new String[]{"img", "show", "actions"}, new int[]{air.net.mediayou.AirMusicControlApp.R.id.img_icon, air.net.mediayou.AirMusicControlApp.R.id.tv_item, air.net.mediayou.AirMusicControlApp.R.id.iv_more});
                adapter.setViewBinder((view, value, text) -> bindRowIcon(actionTag, view, value, text));
                listView.setAdapter(adapter);
                listView.setSelection(position);
            }
        } catch (Exception ignored) {
        }
    }

    /* Make sure the playback status job runs and poll the player state every second */
    private void ensureBackgroundJob() {
        // Starts the refresh loop for the player bars: the first tick runs after one second.
        try {
            // isSearching is set here, so updatePlayerUi hides the loading layout while
            // AppSettings.isAuthorized is false.
            AppSettings.isSearching = true;
            JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Pending jobs are searched for id 3388200, and ServiceStarter is created only when no
            // pending job has it.
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            boolean contains = false;
            for (JobInfo job : jobs) {
                if (job.getId() == 3388200) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                new ServiceStarter(activity);
            }
            // Old callbacks are removed before a new handler is made, so a second call restarts
            // the loop rather than adding a second one.
            if (jobHandler != null) {
                jobHandler.removeCallbacksAndMessages(null);
            }
            jobHandler = new Handler();
            jobHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The loop ends when isLinkingInProgress is set: polls are cancelled and
                    // startPlayer runs. Otherwise updatePlayerUi runs and the loop re-posts itself
                    // every second while searchText is empty.
                    if (AppSettings.isLinkingInProgress) {
                        cancelPendingPolls(true);
                        startPlayer();
                    } else {
                        updatePlayerUi();
                        if (AppSettings.searchText.equals("")) {
                            jobHandler.postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads vol and mute from the setvol reply in AppSettings.serverResponse, stores them and
     * passes volumeUrl to the multi-room sender. For example, <vol>15</vol><mute>0</mute> sets
     * shuffleMode 15 and scanProgress 0, so the next tick shows the volume icon with the bar at
     * 15.
     */
    private void syncVolume() {
        String level;
        String muted;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            int event = xpp.getEventType();
            String tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "vol":
                            level = xpp.getText();
                            if (level != null) {
                                // vol and mute overwrite AppSettings.shuffleMode and
                                // AppSettings.scanProgress, which drive the bar and the mute icon on
                                // the next refresh. A non-numeric value throws and skips the rest,
                                // but finally still reopens the gate and restarts the loop.
                                AppSettings.shuffleMode = Integer.parseInt(level);
                            }
                            break;
                        case "mute":
                            muted = xpp.getText();
                            if (muted != null) {
                                AppSettings.scanProgress = Integer.parseInt(muted);
                            }
                            break;
                    }
                }
                event = xpp.next();
            }
            // RemoteCommandSender gets volumeUrl unchanged, and only when AppSettings.multiRoomIps has
            // entries.
            if (AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("vol", volumeUrl);
            }
        } catch (Exception ignored) {
        } finally {
            idle = true;
            ensureBackgroundJob();
        }
    }

    /**
     * Runs 3 s after an empty skipCodes list and goes back only if no request has started since.
     */
    private void retryIfIdle() {
        if (idle) {
            navigateBack();
        }
    }

    /**
     * Handles the /gochild reply. INVALID_CMD, a second "Retry" or a parse error resets pending
     * state and restarts the app, while a first "Retry" enters the child again once. Otherwise the
     * XML sets alexaLinked from in_cd_menu, currentYear from SWUpdate and listId from id, and
     * LocalSetup is passed to routeAfterLoad.
     */
    private void parseStatusAndRoute() {
        String localSetup = "";
        String status;
        try {
            String response = AppSettings.serverResponse;
            // A "Retry" reply re-enters the child once. A second "Retry" ends in resetPending
            // and a restart, as does INVALID_CMD.
            status = response.equals("Retry") ? "Retry" : "";
            // Parsing is skipped only for a first "Retry". A "Retry" after retried is set is
            // parsed, and either way it ends in the restart below.
            if (!response.equals("Retry") || retried) {
                if (response.contains("INVALID_CMD")) {
                    status = "INVALID";
                } else {
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    XmlPullParser xpp = parserFactory.newPullParser();
                    xpp.setInput(new StringReader(response));
                    int event = xpp.getEventType();
                    String tag = null;
                    String value;
                    // alexaLinked is reset before the scan, so it is "Y" only when this reply has
                    // in_cd_menu 1.
                    AppSettings.alexaLinked = "N";
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            tag = xpp.getName();
                        } else if (event == XmlPullParser.TEXT && tag != null) {
                            switch (tag) {
                                case "LocalSetup":
                                    localSetup = xpp.getText();
                                    break;
                                case "in_cd_menu":
                                    value = xpp.getText();
                                    if (value != null && value.equals("1")) {
                                        AppSettings.alexaLinked = "Y";
                                    }
                                    break;
                                case "SWUpdate":
                                    AppSettings.currentYear = xpp.getText();
                                    break;
                                case "id":
                                    value = xpp.getText();
                                    if (value != null) {
                                        // Each id text overwrites listId, so the last id in the
                                        // reply wins.
                                        listId = value;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        event = xpp.next();
                    }
                }
            }
        } catch (Exception ignored) {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }
        if (!status.equals("INVALID")) {
            if (!status.equals("Retry")) {
                routeAfterLoad(localSetup);
                return;
            }
            if (!retried) {
                retried = true;
                enterChild();
                return;
            }
        }
        activity.resetPending();
        AllApplication.getInstance().restartApp(activity);
    }

    /**
     * A child other than "" or "1" is a real node: LocalSetup "Y" opens the options screen, and
     * otherwise its list is fetched, using childId when the reply gave no id. Child "" or "1" is
     * the root: with retryCount 1 after navigateBack came up from the preset list, it opens
     * RadioBrowseFragment, or a PlaybackController on fromSource when that is 154 or 87; otherwise
     * the activity goes home.
     */
    private void routeAfterLoad(String localSetup) {
        try {
            if (!childId.equals("") && !childId.equals("1")) {
                // The options menu is rebuilt when in_cd_menu was 1, except for child 146.
                if (AppSettings.alexaLinked.equals("Y") && !childId.equals("146")) {
                    activity.invalidateOptionsMenu();
                }
                if (localSetup.equals("Y")) {
                    activity.openOptions(path);
                } else {
                    /* Get browse list */
                    if (listId == null || listId.equals("")) {
                        listId = childId;
                    }
                    loadList();
                }
            } else {
                cancelPendingPolls(false);
                if (AppSettings.retryCount == 1 && openedChild) {
                    fragmentTransaction = getChildFragmentManager().beginTransaction();
                    if (!fromSource.equals("154") && !fromSource.equals("87")) {
                        fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, new RadioBrowseFragment());
                        fragmentTransaction.addToBackStack(null);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("child", fromSource);
                        bundle.putString("path", "");
                        PlaybackController containerFragment = new PlaybackController();
                        containerFragment.setArguments(bundle);
                        fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, containerFragment);
                        fragmentTransaction.addToBackStack(null);
                    }
                    fragmentTransaction.commit();
                } else {
                    activity.goHome();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Long-press menu for lists 75 and 192. childId is set to the list, so the child re-entered
     * after a removal is this list. A content entry gets only remove, and other entries get play
     * and remove. Removal splits the row id at "_" into the list and item parts for removePreset.
     */
    private boolean showStationLongPressMenu(String listId, AdapterView<?> parent, View view, int position, long id) {
        String itemId = String.valueOf(listItems.get(position).get("id"));
        String presetName = String.valueOf(listItems.get(position).get("name"));
        String presetStatus = String.valueOf(listItems.get(position).get("status"));
        String plusId = String.valueOf(listItems.get(position).get("plus_id"));
        childId = listId;
        TextView actionText;
        View.OnClickListener listener;
        if (presetStatus.equals("content")) {
            actionTitle = (dialogView = View.inflate(getActivity(), air.net.mediayou.AirMusicControlApp.R.layout.actions, null)).findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act_title);
            action1Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act1);
            closeIcon = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_close);
            actionTitle.setText(presetName);
            dialog = new Dialog(activity, air.net.mediayou.AirMusicControlApp.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeIcon.setOnClickListener(this::onCloseContentMenu);
            action1Text.setText(air.net.mediayou.AirMusicControlApp.R.string.preset_remove);
            actionText = action1Text;
            listener = view1 -> onRemoveStationClick(itemId, view1);
        } else {
            actionTitle = (dialogView = View.inflate(getActivity(), air.net.mediayou.AirMusicControlApp.R.layout.actions, null)).findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act_title);
            action1Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act1);
            action2Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act2);
            closeIcon = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_close);
            actionTitle.setText(presetName);
            action2Text.setVisibility(View.VISIBLE);
            dialog = new Dialog(activity, air.net.mediayou.AirMusicControlApp.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeIcon.setOnClickListener(this::onCloseItemMenu2);
            action1Text.setText(air.net.mediayou.AirMusicControlApp.R.string.play);
            action1Text.setOnClickListener(view1 -> onPlayPresetItemClick(itemId, presetName, plusId, view1));
            action2Text.setText(air.net.mediayou.AirMusicControlApp.R.string.preset_remove);
            actionText = action2Text;
            listener = view1 -> onRemoveItemClick(itemId, view1);
        }
        actionText.setOnClickListener(listener);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
        return true;
    }

    /**
     * Long-press menu for file rows in ordinary lists: play, or add to presets through /setfav. No
     * menu opens for a row whose name is "emptyfile".
     */
    private boolean showItemActions(AdapterView<?> parent, View view, int position, long id) {
        String itemId = String.valueOf(listItems.get(position).get("id"));
        String presetName = String.valueOf(listItems.get(position).get("name"));
        String plusId = String.valueOf(listItems.get(position).get("plus_id"));
        if (!presetName.equals("emptyfile")) {
            actionTitle = (dialogView = View.inflate(getActivity(), air.net.mediayou.AirMusicControlApp.R.layout.actions, null)).findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act_title);
            action1Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act1);
            action2Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act2);
            closeIcon = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_close);
            actionTitle.setText(presetName);
            action2Text.setVisibility(View.VISIBLE);
            dialog = new Dialog(activity, air.net.mediayou.AirMusicControlApp.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeIcon.setOnClickListener(this::onCloseItemMenu);
            action1Text.setText(air.net.mediayou.AirMusicControlApp.R.string.play);
            action1Text.setOnClickListener(view1 -> onPlayStationClick(itemId, presetName, plusId, view1));
            action2Text.setText(air.net.mediayou.AirMusicControlApp.R.string.preset_add);
            action2Text.setOnClickListener(view1 -> onPresetAddFromItem(itemId, view1));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            dialog.setCancelable(false);
            dialog.show();
        }
        return true;
    }

    /**
     * Row-button menu in list 75 for non-content entries. Play cancels polls before it plays, and
     * remove splits the id into list and item parts.
     */
    private void showStationActions(String title, String id, String plusId, View view) {
        try {
            actionTitle = (dialogView = View.inflate(getActivity(), air.net.mediayou.AirMusicControlApp.R.layout.actions, null)).findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act_title);
            action1Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act1);
            action2Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act2);
            closeIcon = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_close);
            actionTitle.setText(title);
            action2Text.setVisibility(View.VISIBLE);
            dialog = new Dialog(activity, air.net.mediayou.AirMusicControlApp.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeIcon.setOnClickListener(this::onCloseStationDialog);
            action1Text.setText(air.net.mediayou.AirMusicControlApp.R.string.play);
            action1Text.setOnClickListener(view1 -> onPlayDialogClick(id, title, plusId, view1));
            action2Text.setText(air.net.mediayou.AirMusicControlApp.R.string.preset_remove);
            action2Text.setOnClickListener(view1 -> onPresetRemoveClick(id, view1));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Row-button menu in ordinary lists. position indexes listItems, so it relies on the row order
     * built from items.
     */
    private void showListItemActions(int position, String plusId, View view) {
        String itemId = String.valueOf(listItems.get(position).get("id"));
        String presetName = String.valueOf(listItems.get(position).get("name"));
        actionTitle = (dialogView = View.inflate(getActivity(), air.net.mediayou.AirMusicControlApp.R.layout.actions, null)).findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act_title);
        action1Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act1);
        action2Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act2);
        closeIcon = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_close);
        actionTitle.setText(presetName);
        action2Text.setVisibility(View.VISIBLE);
        dialog = new Dialog(activity, air.net.mediayou.AirMusicControlApp.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeIcon.setOnClickListener(this::onCloseFileDialog);
        action1Text.setText(air.net.mediayou.AirMusicControlApp.R.string.play);
        action1Text.setOnClickListener(view1 -> onPlayItemClick(itemId, presetName, plusId, view1));
        action2Text.setText(air.net.mediayou.AirMusicControlApp.R.string.preset_add);
        action2Text.setOnClickListener(view1 -> onAddPresetFromMenu(itemId, view1));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Opens a search result as a new level with searchCode ("199" or "100") as child and title as
     * path. An INVALID_CMD reply, or a failure reading the reply, resets pending state and
     * restarts the app.
     */
    final void openChildList(String title) {
        String result;
        try {
            result = AppSettings.serverResponse.contains("INVALID_CMD") ? "INVALID" : "";
        } catch (Exception ignored) {
            idle = true;
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }
        idle = true;
        if (!result.equals("INVALID")) {
            Bundle bundle = new Bundle();
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            bundle.putString("child", searchCode);
            bundle.putString("path", title);
            Fragment containerFragment = new PlaybackController();
            containerFragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, containerFragment);
            fragmentTransaction.commit();
        } else {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
        }
    }

    /**
     * Adds an item to presets through /setfav: id "71_5" sends id=71&item=5&favpos=0. finally
     * dismisses the menu at once while the request runs. showPresetAddResult reports once a
     * non-empty reply is ready.
     */
    private void addPreset(final String itemId) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The outer runnable waits in 500 ms steps for a ready session, and the inner
                    // one waits in 1 s steps for a non-empty reply.
                    if (AppSettings.isSessionReady) {
                        String url;
                        String[] parts = itemId.split("_");
                        /* Fave operation */
                        url = "http://" + AppSettings.serverAddress + "/setfav?id=" + parts[0] + "&item=" + parts[1] + "&favpos=0";
                        new HttpRequest(url, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                /* Waiting for gathering information */
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    showPresetAddResult();
                                } else {
                                    pollHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
            loadingLayout.setVisibility(View.GONE);
            idle = true;
        }
        finally {
            dialog.dismiss();
        }
    }

    /**
     * The add actions of both menus share addPreset and differ only in the dialog that opened
     * them.
     */
    private void onPresetAddFromItem(String itemId, View view) {
        addPreset(itemId);
    }

    private void onAddPresetFromMenu(String itemId, View view) {
        addPreset(itemId);
    }

    /**
     * Turns the /setfav reply into a toast. The text of rt or reson replaces the raw reply, so
     * <rt>EXIST</rt> shows preset_exist. A reply without those tags is compared whole and shows
     * add_fail unless it is exactly "OK". A parse error also shows add_fail.
     */
    private void showPresetAddResult() {
        String result = AppSettings.serverResponse;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(result));
            int event = xpp.getEventType();
            String tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "rt":
                        case "reson":
                            String reason = xpp.getText();
                            if (reason != null) {
                                result = reason;
                            }
                            break;
                    }
                }
                event = xpp.next();
            }
        } catch (Exception ignored) {
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(activity, air.net.mediayou.AirMusicControlApp.R.string.add_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        loadingLayout.setVisibility(View.GONE);
        switch (result) {
            case "OK" -> Toast.makeText(activity, air.net.mediayou.AirMusicControlApp.R.string.preset_add, Toast.LENGTH_SHORT).show();
            case "EXIST" -> Toast.makeText(activity, air.net.mediayou.AirMusicControlApp.R.string.preset_exist, Toast.LENGTH_SHORT).show();
            case "NO_SUCH_STATION" -> Toast.makeText(activity, air.net.mediayou.AirMusicControlApp.R.string.no_station_data, Toast.LENGTH_SHORT).show();
            default -> Toast.makeText(activity, air.net.mediayou.AirMusicControlApp.R.string.add_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Row tap through the gate. Ids 100 and 199 open the search prompt, and id 14 opens the
     * add-radio dialog. Otherwise status decides: file plays, emptyfile does nothing, and any
     * other status opens the row as a new level, a ControlHandler when it has a podcast_id and a
     * PlaybackController otherwise.
     */
    private void onStationClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (idle) {
                idle = false;
                String itemId = String.valueOf(listItems.get(position).get("id"));
                String presetName = String.valueOf(listItems.get(position).get("name"));
                String presetStatus = String.valueOf(listItems.get(position).get("status"));
                String plusId = String.valueOf(listItems.get(position).get("plus_id"));
                // String.valueOf turns a missing podcast_id into "null", which is why the check
                // below compares with "null".
                String podcastId = String.valueOf(listItems.get(position).get("podcast_id"));
                switch (itemId) {
                    case "100":
                    case "199":
                        // searchStations("") reopens the gate, focuses the search box and shows
                        // the prompt to enter text.
                        searchStations("");
                        return;
                    case "14": {
                        /* Add a custom radio station */
                        View addNewView = View.inflate(getActivity(), air.net.mediayou.AirMusicControlApp.R.layout.add_new, null);
                        TextView radioTitle = addNewView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_title);
                        TextView resetButton = addNewView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_reset);
                        TextView addButton = addNewView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_ok);
                        ImageView closeButton = addNewView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_close);
                        EditText radioInput = addNewView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.edit_radio);
                        EditText urlInput = addNewView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.edit_url);
                        radioTitle.setText(presetName);
                        Dialog addRadioDialog = new Dialog(activity, air.net.mediayou.AirMusicControlApp.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        closeButton.setOnClickListener(view1 -> onCancelAddRadio(radioInput, addRadioDialog, view1));
                        addRadioDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        addRadioDialog.setContentView(addNewView);
                        addButton.setText(air.net.mediayou.AirMusicControlApp.R.string.save);
                        addButton.setOnClickListener(view1 -> onSaveRadioStation(radioInput, urlInput, addRadioDialog, view1));
                        resetButton.setOnClickListener(view1 -> clearAddRadioFields(radioInput, urlInput, view1));
                        addRadioDialog.setCancelable(false);
                        addRadioDialog.show();
                        radioInput.requestFocus();
                        // The keyboard is forced open for the station name. onCancelAddRadio and
                        // onSaveRadioStation hide it again.
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return;
                    }
                }
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                switch (presetStatus) {
                    case "file":
                        requestPlayback(itemId, presetName, "", path, plusId);
                        break;
                    case "emptyfile":
                        break;
                    default:
                        // In list 75, while firmwareVersion is below 20210318, a content row shows
                        // the no_support alert instead of opening.
                        fragmentTransaction = getChildFragmentManager().beginTransaction();
                        if (listId.equals("75") && presetStatus.equals("content")) {
                            if (AppSettings.firmwareVersion < 20210318) {
                                View contentView = View.inflate(getActivity(), air.net.mediayou.AirMusicControlApp.R.layout.alert, null);
                                TextView alertTitle = contentView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_alert_title);
                                TextView alertMessage = contentView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_alert_msg);
                                TextView okButton = contentView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_ok);
                                ImageView alertClose = contentView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_close);
                                alertTitle.setText(presetName);
                                alertMessage.setText(air.net.mediayou.AirMusicControlApp.R.string.no_support);
                                dialog = new Dialog(activity, air.net.mediayou.AirMusicControlApp.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                alertClose.setOnClickListener(this::onCloseAlertDialog);
                                okButton.setText(air.net.mediayou.AirMusicControlApp.R.string.ok);
                                okButton.setOnClickListener(this::onAlertOkClick);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(contentView);
                                dialog.setCancelable(false);
                                dialog.show();
                                return;
                            }
                            cancelPendingPolls(false);
                            Bundle bundle = new Bundle();
                            bundle.putString("child", itemId);
                            bundle.putString("path", presetName);
                            PlaybackController containerFragment = new PlaybackController();
                            containerFragment.setArguments(bundle);
                            fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, containerFragment);
                            fragmentTransaction.addToBackStack(null);
                        } else {
                            cancelPendingPolls(false);
                            Bundle bundle = new Bundle();
                            bundle.putString("child", itemId);
                            bundle.putString("path", presetName);
                            Fragment containerFragment;
                            if (!podcastId.equals("null")) {
                                bundle.putString("podcast", podcastId);
                                containerFragment = new ControlHandler();
                                containerFragment.setArguments(bundle);
                            } else {
                                containerFragment = new PlaybackController();
                                containerFragment.setArguments(bundle);
                            }
                            fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, containerFragment);
                            fragmentTransaction.addToBackStack(null);
                        }
                        fragmentTransaction.commit();
                        break;
                }
            }
        } catch (Exception ignored) {
            idle = true;
        }
    }

    /* Search station for selected Country etc. */
    private void searchStations(String searchPath) {
        // Queries shorter than 2 characters, "" included, only prompt again. With retryCount 1 a
        // SearchFragment takes the query. Otherwise the device is searched: podcasts through
        // /searchpod with a URL-encoded query, at most 20 per day, and stations through /searchstn
        // with spaces turned into @SPACE@. ServerRequestTask runs 100 ms later on pollHandler.
        try {
            boolean allowed = true;
            AppSettings.isSearching = false;
            if (searchPath.equals("")) {
                idle = true;
                AppSettings.isSearching = true;
                searchInput.requestFocus();
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                Toast.makeText(activity.getApplicationContext(), getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.input_enter), Toast.LENGTH_SHORT).show();
            } else if (searchPath.length() < 2) {
                idle = true;
                AppSettings.isSearching = true;
                searchInput.requestFocus();
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                Toast.makeText(activity.getApplicationContext(), getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.input_enter), Toast.LENGTH_SHORT).show();
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                if (AppSettings.retryCount == 1) {
                    Bundle bundle = new Bundle();
                    fragmentTransaction = getChildFragmentManager().beginTransaction();
                    Fragment searchFragment = new SearchFragment();
                    bundle.putString("key", searchPath);
                    searchFragment.setArguments(bundle);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, searchFragment);
                    fragmentTransaction.commit();
                } else {
                    searchUrl = "http://" + AppSettings.serverAddress;
                    // Podcast search is used when childId or listId is in alertCodes, matching the
                    // hint set in onActivityCreated.
                    if (Arrays.asList(AppSettings.alertCodes).contains(childId) || Arrays.asList(AppSettings.alertCodes).contains(listId)) {
                        /* Podcast searches are limited per day */
                        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                        SharedPreferences preferences = activity.getSharedPreferences("search", Context.MODE_PRIVATE);
                        // A first run has no stored date, so it defaults to today with count 0.
                        String last = preferences.getString("date", today);
                        if (last == null) {
                            last = today;
                        }
                        int count = preferences.getInt("count", 0);
                        if (!last.equals(today)) {
                            count = 0;
                        }
                        // The 21st podcast search of a day finds count 20 and is refused. The next
                        // day the stored date differs, so the count starts again from 0 and is
                        // saved as 1.
                        if (count >= 20) {
                            allowed = false;
                            idle = true;
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(activity, air.net.mediayou.AirMusicControlApp.R.string.search_limit, Toast.LENGTH_LONG).show();
                        } else {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("date", today);
                            editor.putInt("count", count + 1);
                            editor.apply();
                        }
                        String encodedPath = URLEncoder.encode(new String(searchPath.getBytes(), StandardCharsets.UTF_8), "UTF-8");
                        searchUrl += "/searchpod?str=" + encodedPath;
                        searchCode = "199";
                    } else {
                        // For example, "jazz fm" is sent as str=jazz@SPACE@fm, and other
                        // characters are sent unencoded.
                        String spacedPath = searchPath.replace(" ", "@SPACE@");
                        searchUrl += "/searchstn?str=" + spacedPath;
                        searchCode = "100";
                    }
                    if (allowed) {
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new ServerRequestTask(this, searchPath), 100);
                    }
                }
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        } catch (Exception ignored) {
            idle = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /* Open cloud music composition */
    private void openCloudMusic(String zipdata) {
        // Replaces fl with a MusicControlFragment given the current path and the decompressed JSON
        // from fetchListTask, and adds it to the back stack.
        Bundle bundle = new Bundle();
        Fragment containerFragment = new MusicControlFragment();
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        bundle.putString("path", path);
        bundle.putString("json", zipdata);
        containerFragment.setArguments(bundle);
        bundle.putBoolean("home", true);
        fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, containerFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /* Send a stop request and hide the player bar */
    private void startPlayer() {
        // This waits in 500 ms steps for isSessionReady before creating StopRequestScheduler, then
        // waits again before hiding the bar and setting artworkUrl "N". A failure resets the
        // loading layout and the gate.
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            // The bar text switches to the stop label at once, before the request goes out.
            playingText.setText(air.net.mediayou.AirMusicControlApp.R.string.stop);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        new StopRequestScheduler();
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                /* Waiting for gathering information */
                                if (AppSettings.isSessionReady) {
                                    /* Complete loading layout */
                                    idle = true;
                                    playerLayout.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.GONE);
                                    AppSettings.artworkUrl = "N";
                                } else {
                                    pollHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception ignored) {
            /* Reset loading state */
            loadingLayout.setVisibility(View.GONE);
            idle = true;
        }
    }

    /**
     * Sends /AddRadioStation once the session is ready, then waits in 1 s steps before
     * onRadioAdded reads the reply. The url is appended as typed.
     */
    private void addRadioStation(String name, String url) {
        try {
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /* Waiting for gathering information */
                    if (AppSettings.isSessionReady) {
                        try {
                            // The name is URL-encoded and every "%25" is doubled, so "50% off" is
                            // sent as "50%25%25+off".
                            String encodedName = URLEncoder.encode(name, "UTF-8").replace("%25", "%25%25");
                            String requestUrl = "http://" + AppSettings.serverAddress + "/AddRadioStation?name=" + encodedName + "&url=" + url;
                            new HttpRequest(requestUrl, 30000);
                            pollHandler = new Handler();
                            pollHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    /* Waiting for gathering information */
                                    if (AppSettings.isSessionReady) {
                                        onRadioAdded();
                                    } else {
                                        pollHandler.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);
                        } catch (Exception ignored) {
                        }
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        }
    }

    /* Cancel user operation */
    private static void dismissDialog(Dialog dialog, View view) {
        // Static, so it closes only the Dialog passed in and never the dialog field.
        dialog.dismiss();
    }

    /* Reset URL fields */
    private static void clearAddRadioFields(EditText radioInput, EditText nameInput, View view) {
        radioInput.setText(null);
        nameInput.setText(null);
    }

    /**
     * Fetches /PodHotKeyList with a 60 s timeout. After a 1 s delay it waits in 200 ms steps for a
     * ready session before parsePodcastList fills deviceList and shows the podcast presets.
     */
    private void loadPodcastHotKeys() {
        try {
            String url = "http://" + AppSettings.serverAddress + "/PodHotKeyList";
            new HttpRequest(url, 60000);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        parsePodcastList();
                    } else {
                        pollHandler.postDelayed(this, 200);
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles a non-empty AppSettings.searchText seen by the refresh loop. The text must be a JSON
     * object whose id field is itself a JSON array. When the array's third element is "notice" and
     * cacheKey equals the value checked here, the cloud music view opens. An empty text or any
     * parse error calls startPlayer, which sends the stop request and hides the bar.
     */
    private void handleNotice(String zipdata) {
        try {
            idle = true;
            if (!zipdata.equals(""))
            {
                JSONObject jobj = new JSONObject(zipdata);
                String zipdata2 = jobj.getString("id");
                JSONArray jarray = new JSONArray(zipdata2);
                String type = jarray.get(2).toString();
                if (type.equals("notice") && AppSettings.cacheKey.equals("amazon")) {
                    cancelPendingPolls(false);
                    activity.openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
                }
            } else {
                startPlayer();
            }
        } catch (Exception ignored) {
            startPlayer();
        }
    }

    /**
     * One tick of the refresh loop. It shows the loading layout unless the app is unauthorized
     * while searching, passes a non-empty searchText to handleNotice, copies volume and mute into
     * the bar and icons, and refreshes play and pause for playCodes categories. The title comes
     * from userName: "1" or "3" shows connecting, "99" shows pls_wait, and any other value shows
     * yearFilter.
     */
    private void updatePlayerUi() {
        /* Refresh player view */
        if (!AppSettings.isAuthorized && AppSettings.isSearching) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        if (!AppSettings.searchText.equals("")) {
            cancelPendingPolls(false);
            handleNotice(AppSettings.searchText);
        }
        // The gate reopens on every tick, so while the loop runs a closed gate lasts at most one
        // second.
        idle = true;
        volumeBar.setProgress(AppSettings.shuffleMode);
        if (AppSettings.scanProgress == 1) {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        } else {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }
        /* Check requirement for control */
        String categoryId = AppSettings.albumArtPath.split("_")[0];
        // For categories in playCodes, once firmwareVersion reaches 20191224, userName "9" shows
        // play and any other value shows pause. Other categories keep the buttons as they are.
        if (AppSettings.firmwareVersion >= 20191224 && Arrays.asList(AppSettings.playCodes).contains(categoryId)) {
            if (!AppSettings.userName.equals("9")) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        }
        /* Set title */
        switch (AppSettings.userName) {
            case "3", "1" -> {
                if (AppSettings.shareUrl.equals("Y")) spotifyText.setText(air.net.mediayou.AirMusicControlApp.R.string.connecting);
                else playingText.setText(air.net.mediayou.AirMusicControlApp.R.string.connecting);
            }
            case "99" -> {
                if (AppSettings.shareUrl.equals("Y")) spotifyText.setText(air.net.mediayou.AirMusicControlApp.R.string.pls_wait);
                else playingText.setText(air.net.mediayou.AirMusicControlApp.R.string.pls_wait);
            }
            default -> {
                if (!AppSettings.yearFilter.equals("")) {
                    // With the second bar active the title goes there; the first bar's text
                    // changes only when the second bar is inactive or already shows yearFilter.
                    if (AppSettings.shareUrl.equals("Y") && !spotifyText.getText().equals(AppSettings.yearFilter)) {
                        spotifyText.setText(AppSettings.yearFilter);
                    } else if (!playingText.getText().equals(AppSettings.yearFilter)) {
                        playingText.setText(AppSettings.yearFilter);
                    }
                }
            }
        }
    }

    /**
     * Row-button dialog for content presets in lists 75 and 192.
     */
    private void showPresetRemoveDialog(String title, String id, View view) {
        actionTitle = (dialogView = View.inflate(getActivity(), air.net.mediayou.AirMusicControlApp.R.layout.actions, null)).findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act_title);
        action1Text = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_act1);
        closeIcon = dialogView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_close);
        actionTitle.setText(title);
        action1Text.setVisibility(View.VISIBLE);
        // This dialog is local, not the dialog field, so close and remove dismiss it through the
        // lambdas.
        Dialog dialog = new Dialog(activity, air.net.mediayou.AirMusicControlApp.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeIcon.setOnClickListener(view1 -> dismissDialog(dialog, view1));
        action1Text.setText(air.net.mediayou.AirMusicControlApp.R.string.preset_remove);
        action1Text.setOnClickListener(view12 -> confirmPresetRemove(id, dialog, view12));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * id must have the form list_item, so "75_2" passes "75" and "2" to removePreset. An id
     * without "_" throws, and finally still dismisses the dialog.
     */
    private void onPresetRemoveClick(String id, View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            String[] parts = id.split("_");
            removePreset(parts[0], parts[1]);
        } catch (Exception ignored) {
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Same as onPresetRemoveClick, but it dismisses the dialog passed in rather than the field.
     */
    private void confirmPresetRemove(String id, Dialog dialog, View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            String[] parts = id.split("_");
            removePreset(parts[0], parts[1]);
        } catch (Exception ignored) {
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Clears every callback on the current pollHandler and jobHandler, which stops both the device
     * poll chain and the refresh loop. resetSearching true also clears isSearching, so the next
     * updatePlayerUi shows the loading layout. When artworkUrl is "N" the player bar is hidden as
     * well.
     */
    private void cancelPendingPolls(boolean resetSearching) {
        try {
            if (resetSearching) {
                AppSettings.isSearching = false;
            }
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            if (jobHandler != null) {
                jobHandler.removeCallbacksAndMessages(null);
            }
            if (AppSettings.artworkUrl.equals("N")) {
                playerLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any reply that contains OK counts as success. INVALID_CMD resets pending state and restarts
     * the app. Any other reply goes to onPresetAdded and shows add_fail.
     */
    private void onRadioAdded() {
        String result = "OK";
        String response = AppSettings.serverResponse;
        try {
            if (response.contains("INVALID_CMD")) response = "INVALID";
            if (!response.contains("OK")) result = response;
        } catch (Exception ignored) {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }
        if (!result.equals("INVALID")) onPresetAdded(result);
        else {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
        }
    }

    /**
     * On success it opens the preset list (child "75") as a new level. Otherwise it reopens the
     * gate, hides the loading layout and shows add_fail.
     */
    private void onPresetAdded(String result) {
        try {
            if (result.equals("OK")) {
                Toast.makeText(activity, activity.getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.preset_add), Toast.LENGTH_SHORT).show();
                /* Show the preset list */
                fragmentTransaction = getChildFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                Fragment containerFragment = new PlaybackController();
                bundle.putString("child", "75");
                bundle.putString("path", activity.getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.preset));
                containerFragment.setArguments(bundle);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, containerFragment);
                fragmentTransaction.commit();
            } else {
                idle = true;
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(activity, activity.getResources().getString(air.net.mediayou.AirMusicControlApp.R.string.add_fail), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the second player bar, puts yearFilter into its text when set, wires both of its
     * controls to openSpotify and starts the refresh loop.
     */
    public void setupSpotifyPlayer() {
        try {
            spotifyLayout.setVisibility(View.VISIBLE);
            if (!AppSettings.yearFilter.equals("")) {
                spotifyText.setText(AppSettings.yearFilter);
                spotifyText.setSelected(true);
            }
            spotifyText.setOnClickListener(this::onSpotifyOpenClick);
            openSpotifyButton.setOnClickListener(this::onSpotifyOpenClick2);
            ensureBackgroundJob();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the main activity of the app package named in the intent. If that throws, the store
     * page for the same package is tried. Polls and isSearching are cleared first.
     */
    private void openSpotify() {
        if (idle) {
            idle = false;
            try {
                cancelPendingPolls(true);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
                startActivity(intent);
            } catch (Exception e) {
                /* App not installed: open its store page */
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
                } catch (Exception e2) {
                    // No action
                }
            } finally {
                // finally always sets isFirstRun, which makes onResume go home on return, and creates
                // ServerShutdownTask.
                AppSettings.isFirstRun = true;
                idle = true;
                new ServerShutdownTask(activity);
            }
        }
    }

    /* Back to list view */
    private void navigateBack() {
        // With retryCount 1 in the preset list (child "75"), back enters child "1" directly and
        // sets openedChild, so routeAfterLoad picks the next screen. Otherwise /back is sent once
        // the session is ready, and openListResult reads where the device went.
        loadingLayout.setVisibility(View.VISIBLE);
        cancelPendingPolls(true);
        if (AppSettings.retryCount == 1 && childId.equals("75")) {
            childId = "1";
            openedChild = true;
            enterChild();
        } else {
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url;
                        /* Back operation */
                        url = "http://" + AppSettings.serverAddress + "/back";
                        new HttpRequest(url, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                /* Waiting for gathering information */
                                if (AppSettings.isSessionReady) {
                                    openListResult();
                                } else {
                                    pollHandler.postDelayed(this, 200);
                                }
                            }
                        }, 500);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 200);
        }
    }

    /* Ask the device to open the current child menu */
    private void enterChild() {
        // Sends /gochild after a ready session (checked every 500 ms), then polls every 200 ms for
        // a ready session and a non-empty reply before parseStatusAndRoute. childId is read when
        // the request is built, not when enterChild is called.
        try {
            AppSettings.isSearching = false;
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/gochild?id=" + childId;
                        new HttpRequest(url, 60000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    idle = true;
                                    parseStatusAndRoute();
                                } else {
                                    pollHandler.postDelayed(this, 200);
                                }
                            }
                        }, 500);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
            idle = true;
        }
    }

    /* Start list loader thread */
    private void loadList() {
        // Each call starts a new GetList HandlerThread and posts fetchListTask to it, and that
        // task quits the thread when it ends. listHandler is replaced, so the result message goes
        // back through the thread that did the fetch. totalCount is zeroed so that a reply without
        // item_total leaves 0.
        totalCount = 0;
        HandlerThread loaderThread = new HandlerThread("GetList");
        loaderThread.start();
        listHandler = new Handler(loaderThread.getLooper(), this::onLoadMessage);
        listHandler.post(fetchListTask);
    }

    /**
     * Reads the /back reply. Any id other than "1" means the device is in a list, which opens as a
     * new PlaybackController by list id, and the last such id wins. No id, or only "1", goes home.
     * A parse error or "INVALID" resets pending state and restarts the app.
     */
    private void openListResult() {
        String xml = AppSettings.serverResponse;
        String nextList = "";
        String target;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int event = xpp.getEventType();
            AppSettings.alexaLinked = "N";
            target = "Home";
            String tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "SWUpdate":
                            AppSettings.currentYear = xpp.getText();
                            break;
                        case "in_cd_menu":
                            String flag = xpp.getText();
                            if (flag != null && flag.equals("1")) {
                                AppSettings.alexaLinked = "Y";
                            }
                            break;
                        case "id":
                            String result = xpp.getText();
                            // An id of "1" is the root, so it leaves target at "Home".
                            if (!result.equals("1")) {
                                target = "List";
                                nextList = result;
                            }
                            break;
                    }
                }
                event = xpp.next();
            }
        } catch (Exception ignored) {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }
        if (xml.equals("INVALID")) {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }
        try {
            if (target.equals("Home")) {
                // Going home from list 171 also sets artworkUrl "N", and cancelPendingPolls then
                // hides the bar.
                if (listId.equals("171")) {
                    AppSettings.artworkUrl = "N";
                }
                activity.goHome();
            } else {
                Bundle bundle = new Bundle();
                fragmentTransaction = getChildFragmentManager().beginTransaction();
                bundle.putString("list", nextList);
                PlaybackController containerFragment = new PlaybackController();
                containerFragment.setArguments(bundle);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, containerFragment);
                fragmentTransaction.commit();
            }
        } catch (Exception ignored) {}
    }

    /* Reflect xml response data */
    private void parsePresets(String listId) {
        // Parses a hot-key list into at most five entries of id, name and status, filling a
        // missing name with the empty label and a missing status with "emptyfile". The entries go
        // to deviceList for list 192 and to historyItems otherwise. Entries without a name are
        // dropped. finally always clears items and enters the child again, even after a parse
        // error.
        String xml = AppSettings.serverResponse;
        try {
            JSONArray presetList = new JSONArray();
            JSONObject values = new JSONObject();
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int event = xpp.getEventType();
            String tag = null;
            String value;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "item_return":
                            // item_return sets presetCount, capped at 5. A non-numeric value
                            // throws and leaves both lists unchanged.
                            AppSettings.presetCount = Integer.parseInt(xpp.getText());
                            if (AppSettings.presetCount > 5) {
                                AppSettings.presetCount = 5;
                            }
                            break;
                        case "id":
                            value = xpp.getText();
                            if (value == null) {
                                value = "";
                            }
                            // Fields stop being collected once five entries are stored, so a sixth
                            // item adds nothing.
                            if (presetList.length() < 5) {
                                values.put("id", value);
                            }
                            break;
                        case "name":
                            value = xpp.getText();
                            if (value == null) {
                                value = getString(air.net.mediayou.AirMusicControlApp.R.string.empty);
                            }
                            if (presetList.length() < 5) {
                                values.put("name", value);
                            }
                            break;
                        case "status":
                            value = xpp.getText();
                            if (value == null) {
                                value = "emptyfile";
                            }
                            if (presetList.length() < 5) {
                                values.put("status", value);
                            }
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (xpp.getName().equals("item")) {
                        if (!values.isNull("name")) {
                            presetList.put(values);
                        }
                        values = new JSONObject();
                    }
                }
                event = xpp.next();
            }
            // The list id picks the target store, and showPresetList reads the same store by its
            // key.
            if (listId.equals("192")) {
                AppSettings.deviceList = presetList;
            } else {
                AppSettings.historyItems = presetList;
            }
        } catch (Exception ignored) {
        } finally {
            items = new JSONArray();
            enterChild();
        }
    }

    /**
     * Same pattern as parsePresets, with podcast_id added, written straight into
     * AppSettings.deviceList after it is reset. An INVALID_CMD reply goes back, and a parse error
     * still shows the preset row.
     */
    private void parsePodcastList() {
        String xml = AppSettings.serverResponse;
        try {
            AppSettings.deviceList = new JSONArray();
            JSONObject values = new JSONObject();
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int event = xpp.getEventType();
            String tag = null;
            String value;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "id":
                            value = xpp.getText();
                            if (value == null) {
                                value = "";
                            }
                            if (AppSettings.deviceList.length() < 5) {
                                values.put("id", value);
                            }
                            break;
                        case "name":
                            value = xpp.getText();
                            if (value == null) {
                                value = getString(air.net.mediayou.AirMusicControlApp.R.string.empty);
                            }
                            if (AppSettings.deviceList.length() < 5) {
                                values.put("name", value);
                            }
                            break;
                        case "status":
                            value = xpp.getText();
                            if (value == null) {
                                value = "emptyfile";
                            }
                            if (AppSettings.deviceList.length() < 5) {
                                values.put("status", value);
                            }
                            break;
                        case "podcast_id":
                            value = xpp.getText();
                            // podcast_id is stored as given, with no default.
                            if (AppSettings.deviceList.length() < 5) {
                                values.put("podcast_id", value);
                            }
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (xpp.getName().equals("item")) {
                        if ((!values.isNull("name"))) {
                            AppSettings.deviceList.put(values);
                        }
                        values = new JSONObject();
                    }
                }
                event = xpp.next();
            }
        } catch (Exception e) {
            showPresetList("podcast");
            return;
        }
        // The INVALID_CMD check runs after a parse that succeeded, so such a reply goes back
        // instead of showing presets.
        if (xml.contains("INVALID_CMD")) navigateBack();
        else showPresetList("podcast");
    }

    /**
     * DelFavTask runs after 100 ms on pollHandler and takes itemCount before listId.
     */
    private void removePreset(String listId, String itemCount) {
        // isSearching is cleared before the delete, so the next updatePlayerUi shows the loading
        // layout.
        try {
            AppSettings.isSearching = false;
            pollHandler = new Handler();
            pollHandler.postDelayed(new DelFavTask(this, itemCount, listId), 100);
        } catch (Exception ignored) {}
    }

    /**
     * There are three routes. retryCount 1 hands off to the activity's players, passing the list
     * as playlist for volumeCodes categories. macAddress "Y" with retryCount 0 goes through
     * sendPlayRequest. Every other case opens the player directly.
     */
    public void requestPlayback(String itemId, String itemName, String key, String source, String plusId) {
        try {
            if (AppSettings.retryCount == 1) {
                cancelPendingPolls(false);
                // An id without "_" is its own category, so listId "71" and "71_3" both give "71".
                String categoryId = listId.contains("_") ? listId.split("_")[0] : listId;
                if (Arrays.asList(AppSettings.volumeCodes).contains(categoryId)) {
                    AppSettings.playlistItems = items;
                    activity.openPlayer(itemId, itemName, "", source);
                } else {
                    JSONObject request = new JSONObject();
                    request.put("stn_id", itemId);
                    request.put("key", key);
                    request.put("rad_id", plusId);
                    request.put("rad_name", itemName);
                    request.put("play_type", "D");
                    activity.openRda(request.toString(), source);
                }
            } else if (AppSettings.macAddress.equals("Y") && AppSettings.retryCount == 0) {
                cancelPendingPolls(true);
                sendPlayRequest(itemId, itemName, key);
            } else {
                cancelPendingPolls(false);
                playStation(itemId, itemName, "", source);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Opens the player through the activity. The list's category decides whether items becomes the
     * playlist.
     */
    private void playStation(String itemId, String itemName, String url, String source) {
        try {
            String categoryId = listId.contains("_") ? listId.split("_")[0] : listId;
            // For source "BPM", the mini-player routes, the playlist handoff is skipped, so
            // AppSettings.playlistItems and loginState stay as they were.
            if (Arrays.asList(AppSettings.volumeCodes).contains(categoryId) && !source.equals("BPM")) {
                AppSettings.playlistItems = items;
                AppSettings.loginState = AppSettings.alexaLinked;
            }
            activity.openPlayer(itemId, itemName, url, source);
        } catch (Exception ignored) {}
    }

    /**
     * Remove action of the long-press menu for non-content presets. It splits the id as
     * onPresetRemoveClick does.
     */
    private void onRemoveItemClick(String id, View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            String[] parts = id.split("_");
            removePreset(parts[0], parts[1]);
        } catch (Exception ignored) {
        } finally {
            dialog.dismiss();
        }
    }

    /* Send play control when user command */
    private void sendPlayControl(String playAction) {
        try {
            AppSettings.isSearching = false;
            loadingLayout.setVisibility(View.VISIBLE);
            playingText.setText(air.net.mediayou.AirMusicControlApp.R.string.pls_wait);
            // The buttons flip before the request is sent. updatePlayerUi sets them again from
            // AppSettings.userName on the next tick.
            if (playAction.equals("pause")) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
            // With isDebugMode and multi-room addresses the toggle is also passed to
            // RemoteCommandSender.
            if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // The device always gets the same PlayPause toggle; playAction only
                        // chooses which button shows in the meantime.
                        String url = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
                        new HttpRequest(url, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    idle = true;
                                    ensureBackgroundJob();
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
        } catch (Exception ignored) {
            loadingLayout.setVisibility(View.GONE);
            idle = true;
        }
    }

    /* Volume change event */
    private void sendVolume() {
        try {
            // Nothing is sent before a bar release or icon tap has set volumeUrl; the gate reopens
            // and the call ends.
            if (volumeUrl == null || AppSettings.serverAddress == null) {
                idle = true;
                return;
            }
            cancelPendingPolls(true);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // The literal DDD in volumeUrl is swapped for the device address only
                        // here, so the stored URL never holds the address.
                        String url = volumeUrl.replace("DDD", AppSettings.serverAddress);
                        // This request uses a 5 s timeout, shorter than the 30 or 60 s of the
                        // other device calls.
                        new HttpRequest(url, 5000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    idle = true;
                                    syncVolume();
                                } else {
                                    pollHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception ignored) {
            idle = true;
        }
    }

    /**
     * Remove action for content presets in the long-press menu; it uses the same split and
     * dismisses the dialog field.
     */
    private void onRemoveStationClick(String id, View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            String[] parts = id.split("_");
            removePreset(parts[0], parts[1]);
        } catch (Exception ignored) {
        } finally {
            dialog.dismiss();
        }
    }
}
