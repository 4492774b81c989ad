/*
 * Shows one podcast's episode list from the device at AppSettings.serverAddress, with a details
 * header, a cover and optional preset, player and download panels. onActivityCreated reads the
 * arguments. fetchList then parses the list XML on a HandlerThread into items, while loadDetails
 * or the AppSettings cache fills the header and the episodes array. showListResult waits until
 * both line up, and bindListItems turns them into rows for EpisodeAdapter. Most state is static
 * and shared with AppSettings, and the ready flag gates user actions. Timed steps are
 * self-reposting Runnables on taskHandler, statusHandler and coverHandler, which
 * cancelPendingTasks clears.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements BackNavigable so a parent can pass back presses to handleBack, which in turn forwards
 * them to a nested BackNavigable child when one fills the fl container.
 */
public class ControlHandler extends Fragment implements BackNavigable {

    /**
     * Each delayed chain assigns a fresh main-thread Handler here. cancelPendingTasks removes
     * callbacks only from the handler held at that moment, so chains that repost through this
     * field can be stopped even after the field was replaced.
     */
    Handler taskHandler;
    /**
     * Holds either the GetCover worker's handler from loadCover or, after startDownload, a
     * main-thread handler running PodDownloadTask. forwardResult also obtains its relay message
     * from it.
     */
    Handler coverHandler;

    /**
     * These flags are static, so every ControlHandler shares them, including one opened through
     * openChildFragment. onCreate resets them for each new instance. ready serializes user actions: an
     * action sets it to false, and its completion or failure path sets it back to true.
     */
    private static boolean ready;
    /**
     * Also checked for the Up button in onOptionsItemSelected, so the cancel step there runs once
     * until bindListItems sets it back to true.
     */
    private static boolean canRefresh;
    private static boolean retried;
    /**
     * True while a page load shows the footer spinner. setLoadingVisible mirrors it, and onCreate
     * resets it.
     */
    private static boolean scrolling;
    private static boolean coverLoaded;
    /**
     * True when episodes came from AppSettings.serviceList and not from parseInfo. showListResult
     * then binds without waiting for equal counts, and parseInfo appends nothing unless that cache
     * is empty.
     */
    private static boolean episodesLoaded;

    /**
     * The last child-fragment transaction begun; openChildFragment and navigateByType begin and
     * commit their own before replacing the fl container.
     */
    private static FragmentTransaction transaction;

    /**
     * Child key from the arguments. Its part before the first underscore becomes listId, and the
     * whole key is kept in AppSettings.dateText.
     */
    private static String childId;
    private static String listId;
    private static String podcastId;
    /**
     * Holds next_date from the list XML, with "0" stored as empty. It is passed to PodcastFetcher
     * and copied to AppSettings.cacheDirName when an item is played.
     */
    private static String nextDate;
    /**
     * Volume command built by the seek bar or the mute and volume buttons. sendVolume swaps its
     * host token for serverAddress in a copy, so the field keeps the token.
     */
    private static String volumeUrl;
    /**
     * Cover URL parsed by parseInfo and read by getCoverTask on the worker thread.
     */
    private static String thumbnailUrl;

    /**
     * Id of the episode chosen for download. startDownloadClick sets it, and onCreate resets it to
     * empty.
     */
    static String fileStatus;

    /**
     * One-based start position sent as the list request's start parameter. bindListItems begins at
     * startIndex - 1, so only newly appended items become rows; after 250 items, loadNextPage sets
     * 251 and binding starts at index 250.
     */
    private static int startIndex;
    /**
     * Set from item_total; loadNextPage stops paging once items.length() reaches it.
     */
    private static int totalCount;
    /**
     * Full line count of the description, or parseInfo's estimate, used by moreButtonClick to
     * expand it.
     */
    private static int descLines;
    /**
     * Pixel size of a bundled drawable, read in onCreate; getCoverTask scales every downloaded
     * cover to exactly this size.
     */
    private static int coverWidth;
    private static int coverHeight;
    /**
     * Pixel size of another bundled drawable; row thumbnails are requested at this size, and
     * setCoverBitmap uses it as the box for non-square images.
     */
    private static int albumWidth;
    private static int albumHeight;
    private static int touchSlop;
    /**
     * Raw screen Y at ACTION_DOWN and at the latest scroll event. Start minus current is positive
     * when the finger moves up.
     */
    private static int touchStartY;
    private static int touchCurrentY;

    /**
     * List entries parsed from the XML, in server order. fetchListTask appends to it, so paging
     * grows it, while openChildFragment and navigateByType replace it.
     */
    private static JSONArray items;
    /**
     * Episode detail objects, paired with items by index. bindListItems uses them only when both
     * arrays have the same length.
     */
    private static JSONArray episodes;
    /**
     * Row maps given to EpisodeAdapter. bindListItems only appends, so it stays aligned with items
     * as long as each bind starts where the previous one ended.
     */
    private static ArrayList<HashMap<String, String>> itemList;

    private ListActivity.TouchListener touchListener;

    private Handler resultHandler;
    /**
     * Handler on the current GetList worker thread. fetchListTask sends its result here, and
     * forwardListResult quits that thread after relaying it.
     */
    private Handler listHandler;
    /**
     * Main-thread handler for either the repeating status poll or the download-progress step;
     * scheduleStatusPoll and startPodDownloadPolling clear it before replacing it.
     */
    private Handler statusHandler;

    private ListActivity listActivity;

    /**
     * Scaled cover image, set by getCoverTask on the worker thread or from
     * AppSettings.placeholderBitmap. handleResultMessage shows it whenever it is non-null.
     */
    private Bitmap bitmap;
    private static ActionBar actionBar;
    private NestedScrollView nestedScrollView;
    private ListView listView;
    private LinearLayout loadingLayout;
    private LinearLayout presetsLayout;
    private LinearLayout playerLayout;
    private LinearLayout spotifyLayout;
    private LinearLayout downloadLayout;
    private LinearLayout startLayout;
    private LinearLayout cancelLayout;
    private LinearLayout footerLayout;
    private View view;
    private GestureDetector mDetector;

    private TextView titleText;
    private TextView publisherText;
    private TextView countryText;
    private TextView languageText;
    private TextView descriptionText;
    private TextView countText;
    private TextView emptyText;
    private TextView spotifyText;
    private TextView fileText;
    private TextView per;
    private TextView cancelText;
    private ImageView coverImage;
    private ImageButton stopButton;
    private ImageButton volumeButton;
    private ImageButton muteButton;
    private ImageView addButton;
    private ImageView moreButton;
    private ImageView lessButton;
    private ImageButton backPlayButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton spotifyButton;
    private SeekBar volumeSeekBar;
    private ProgressBar progressBar;

    private ImageView presetImage1;
    private ImageView presetImage2;
    private ImageView presetImage3;
    private ImageView presetImage4;
    private ImageView presetImage5;

    private TextView playingText;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The cast requires the host activity to be a ListActivity; any other host makes it throw
        // ClassCastException.
        listActivity = (ListActivity) getActivity();

        if (!(new NetworkAddressResolver()).resolveLocalAddress(listActivity)) {
            listActivity.goHome();
            return;
        }
        setHasOptionsMenu(true);

        if (listActivity != null) {
            actionBar = listActivity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        canRefresh = true;
        ready = true;
        episodesLoaded = false;
        coverLoaded = false;
        scrolling = false;
        retried = false;

        startIndex = 1; // Initialize the index of a list for pagination
        fileStatus = ""; // Status of downloading file
        nextDate = "";

        items = new JSONArray();
        episodes = new JSONArray();
        itemList = new ArrayList<>();

        // The two drawables serve only as size templates: their pixel sizes fix the scale targets
        // for covers and row thumbnails.
        Bitmap wideImage = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_track);
        coverWidth = wideImage.getWidth();
        coverHeight = wideImage.getHeight();
        wideImage = BitmapFactory.decodeResource(getResources(), air.net.mediayou.AirMusicControlApp.R.drawable.img_album_s);
        albumWidth = wideImage.getWidth();
        albumHeight = wideImage.getHeight();

        resultHandler = new Handler(message -> handleResultMessage(message));
    }

    /**
     * Sets the ListView height to the sum of all row heights, so every row is laid out at once.
     * Each row comes from adapter.getView and is measured with measure(0, 0), that is UNSPECIFIED
     * width and height, then the dividers between rows are added.
     */
    public static void setListHeightToContent(final ListView listView) {

        if (null == listView) return;

        final ListAdapter adapter = listView.getAdapter();

        if (null == adapter) return;

        int height = 0;

        for (int i = 0; i < adapter.getCount(); i++) {

            // getView gets no recycled view, so each call inflates a fresh row just for measuring.
            // For EpisodeAdapter, this also calls ImageLoader.load for every row that has an image
            // URL.
            View view = adapter.getView(i, null, listView);
            view.measure(0, 0);
            height += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // There are count - 1 gaps between rows. Example: three rows of 80 px with a 2 px divider
        // give 240 + 2 * 2 = 244 px.
        height += listView.getDividerHeight() * (adapter.getCount() - 1);
        params.height = height;
        listView.setLayoutParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(air.net.mediayou.AirMusicControlApp.R.layout.list_podcast, container, false);

        mDetector = new GestureDetector(getActivity(), new SwipeGestureListener());
        // The activity passes touches to mDetector through this listener, and onDestroy removes the same
        // listener object.
        touchListener = this::touchList;
        listActivity.addTouchListener(touchListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        try {

            nestedScrollView = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.nsv);
            listView = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.lv);
            footerLayout = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.footer);
            touchSlop = ViewConfiguration.get(listActivity).getScaledTouchSlop();

            transaction = getChildFragmentManager().beginTransaction();

            loadingLayout = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_load);
            // The loading overlay stays up until a list result or a failure path hides it.
            loadingLayout.setVisibility(View.VISIBLE);

            downloadLayout = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_download);

            startLayout = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_start);

            cancelLayout = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_cancel);

            coverImage = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_image);

            addButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_add);

            titleText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_podcast);

            publisherText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_publisher);

            countryText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_country);

            languageText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_language);

            descriptionText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_desc);

            moreButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_more);

            lessButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_less);

            moreButton.setOnClickListener(this::moreButtonClick);
            lessButton.setOnClickListener(this::lessButtonClick);

            countText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_counts);
            emptyText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_empty);

            presetsLayout = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_presets);

            presetImage1 = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p1);
            presetImage2 = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p2);
            presetImage3 = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p3);
            presetImage4 = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p4);
            presetImage5 = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_p5);
            playerLayout = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_player);

            stopButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_stop);

            playButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_play);
            pauseButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_pause);
            muteButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_mute);
            volumeButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_volume);
            volumeSeekBar = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.sb);
            playingText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_play_background);
            playingText.setSelected(true);
            backPlayButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_back_play);

            spotifyLayout = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ll_player_spotify);
            spotifyText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_play_spotify);
            spotifyButton = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.ib_open_spotify);

            progressBar = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.pb);
            fileText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_file);
            per = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_per);
            cancelText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_cancel);
            TextView noText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_no);
            TextView yesText = view.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_ok);

            cancelText.setOnClickListener(this::cancelTextClick);
            noText.setOnClickListener(this::noTextClick);
            yesText.setOnClickListener(this::yesTextClick);

            Bundle arg = getArguments();

            // Without arguments there is nothing to load, so it cancels queued work and goes home.
            if (arg == null) {
                cancelPendingTasks(false);
                listActivity.goHome();
                return;
            }

            childId = arg.getString("child");

            listId = arg.getString("list");

            String actionBarTitle = arg.getString("path");

            podcastId = arg.getString("podcast");

            if (childId == null && listId == null) {
                cancelPendingTasks(false);
                listActivity.goHome();

            } else {

                // ready stays false until bindListItems or fetchChild restores it, so row taps and
                // other gated actions are ignored while loading.
                ready = false;

                if (childId != null) {
                    // The key is remembered in AppSettings.dateText so that a later entry without
                    // a child key can restore it. Example: "12_3" gives listId "12".
                    AppSettings.dateText = childId;
                    listId = childId.split("_")[0];
                    fetchChild();

                } else {
                    // Entering without a child key reuses the cached episodes, so showListResult
                    // may bind as soon as items arrive, even when the counts differ.
                    episodesLoaded = true;
                    childId = AppSettings.dateText;
                    // episodes now refers to the same JSONArray as AppSettings.serviceList, so
                    // anything appended to one shows in the other.
                    episodes = AppSettings.serviceList;
                    fetchList();
                }

                // Cached header data is reused only for the same podcast and a non-empty
                // serviceList. Otherwise the cache is cleared and loadDetails fetches fresh data.
                // The podcast argument is required, because equals is called on it.
                if (!podcastId.equals(AppSettings.lastSyncDate) || AppSettings.serviceList.length() == 0) {
                    AppSettings.serviceList = new JSONArray();
                    bitmap = null;
                    loadDetails();
                } else {
                    // Header text and episodes come from the details JSON cached in nextSyncToken,
                    // and the cover from the cached placeholderBitmap.
                    parseInfo(AppSettings.nextSyncToken);
                    bitmap = AppSettings.placeholderBitmap;
                    showCover();
                }

                // List "192" keeps the add button disabled. For other lists, the button is hidden
                // unless the child key contains an underscore, because addPreset splits the key
                // into an id and an item number.
                if (listId.equals("192")) {
                    addButton.setEnabled(false);
                } else {
                    if (childId == null || !AppSettings.dateText.contains("_")) {
                        addButton.setVisibility(View.GONE);
                    }
                    addButton.setOnClickListener(this::addButtonClick);
                }
            }

            if (actionBar != null) {

                if (actionBarTitle != null) {
                    actionBar.setTitle(actionBarTitle);
                } else {
                    actionBar.setTitle("");
                }
                actionBar.setSubtitle("");
            }

            String actName = AppSettings.appPackage + ".ListActivity";
            Intent intent = new Intent();
            intent.setClass(listActivity, AppService.class);
            intent.putExtra("act", actName);
            intent.putExtra("path", actionBarTitle);
            listActivity.startService(intent);

            if (AppSettings.userToken.equals("1")) {
                bindPresets();
            }

            // Both player panels start hidden. Each one is set up only when its AppSettings flags
            // are "Y".
            playerLayout.setVisibility(View.GONE);

            if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y")) {
                setupPlayer();
            }

            spotifyLayout.setVisibility(View.GONE);

            if (AppSettings.shareUrl.equals("Y")) {
                setupSpotifyPlayer();
            }

        } catch (Exception e) {
            // No action
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelPendingTasks(false);
        listActivity.removeTouchListener(touchListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        int id = item.getItemId();

        if (id == android.R.id.home && canRefresh) {
            canRefresh = false;
            cancelPendingTasks(false);
        }

        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onResume() {

        super.onResume();

        try {

            // Every wait loop here polls isSessionReady, so it is set whenever onResume runs.
            AppSettings.isSessionReady = true;

            // The label is refreshed only when yearFilter is non-empty, so an empty value keeps
            // the earlier text.
            if (AppSettings.artworkUrl.equals("Y") && playingText != null &&
                    !AppSettings.yearFilter.equals("")) {
                playingText.setText(AppSettings.yearFilter);
                playingText.setSingleLine(true);
                playingText.setSelected(true);
                playingText.setFocusable(true);
            }

            if (AppSettings.shareUrl.equals("Y") && spotifyText != null &&
                    !AppSettings.yearFilter.equals("")) {
                spotifyText.setText(AppSettings.yearFilter);
                spotifyText.setSingleLine(true);
                spotifyText.setSelected(true);
                spotifyText.setFocusable(true);
            }

            if (AppSettings.isFirstRun) {

                loadingLayout.setVisibility(View.VISIBLE);
                cancelPendingTasks(false);
                listActivity.goHome();
            }

        } catch (Exception e) {
            // No action
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void handleBack() {

        try {

            loadingLayout.setVisibility(View.VISIBLE);

            Fragment cf = getChildFragmentManager().findFragmentById(air.net.mediayou.AirMusicControlApp.R.id.fl);

            // A BackNavigable fragment in the container takes over refresh. Otherwise refresh
            // runs once until bindListItems sets canRefresh back to true.
            if (cf instanceof BackNavigable) {
                ((BackNavigable) cf).handleBack();

            } else {

                if (canRefresh) {
                    canRefresh = false;
                    ready = false;
                    // The empty status is handed to BackRequestTask after handleDownloadState's
                    // 200 ms delay.
                    handleDownloadState("");
                }
            }

        } catch (Exception e) {
            // Any failure still schedules the back request, this time without the canRefresh
            // check.
            handleDownloadState("");
        }
    }

    /**
     * Gesture callbacks fed through touchList. They only record Y positions and trigger paging.
     * Every boolean callback returns false, so the detector never reports a touch as consumed.
     */
    public class SwipeGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Raw screen Y is used instead of view-relative Y, so the reference point stays fixed
            // while the content scrolls.
            touchStartY = (int) e.getRawY();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // No action
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            touchCurrentY = (int) e2.getRawY();

            // scrolling turns true once a page starts loading, so further scroll events are
            // ignored until setLoadingVisible(false) clears it.
            if (!scrolling && isSwipeDistanceEnough() && canLoadMore()) {
                loadNextPage();
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // No action
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A fling applies the same checks. Its Y values come from the last onScroll, because
            // onFling does not update touchCurrentY.
            if (canLoadMore()) {
                loadNextPage();
            }

            return false;
        }
    }

    /**
     * True when the bottom of the scroll view's first child lies within the visible area. Example:
     * child bottom 2000, height 800 and scrollY 1200 give 2000 <= 2000, so the list is at the
     * bottom. The scroll view must have a child at index 0.
     */
    private boolean isListAtBottom() {
        return nestedScrollView != null &&
                nestedScrollView.getChildAt(0).getBottom() <=
                        nestedScrollView.getHeight() + nestedScrollView.getScrollY();
    }

    // An upward swipe at least as long as the touch slop
    private boolean isSwipeDistanceEnough() {
        return touchStartY - touchCurrentY >= touchSlop;
    }

    /**
     * Needs the bottom reached, no page load running, and an upward swipe of at least touchSlop.
     */
    private boolean canLoadMore() {
        return isListAtBottom() && !scrolling && isSwipeDistanceEnough();
    }

    /**
     * Requests the next block when fewer items are held than item_total reported. Example: with
     * 250 items and totalCount 600, startIndex becomes 251, and fetchListTask asks for up to 250
     * more from there. reloadList also requests details for the stored nextDate.
     */
    private void loadNextPage() {

        try {

            if (items.length() < totalCount) {

                setLoadingVisible(true);

                startIndex = items.length() + 1;
                reloadList();

            } else {
                // Everything is loaded, so the footer is hidden and the touch positions are reset.
                setLoadingVisible(false);
            }

        } catch (Exception e) {
            setLoadingVisible(false);
        }
    }

    private boolean touchList(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    /**
     * Shows or hides the footer spinner and mirrors that in scrolling, which blocks new page loads
     * while true. Hiding also zeroes both touch positions, so the next swipe is measured from a
     * new start. Nothing happens before footerLayout is bound.
     */
    public void setLoadingVisible(boolean visible) {

        try {

            if (footerLayout != null) {

                scrolling = visible;

                if (visible) {
                    footerLayout.setVisibility(View.VISIBLE);

                } else {
                    footerLayout.setVisibility(View.GONE);
                    touchStartY = 0;
                    touchCurrentY = 0;
                }
            }

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Adapter over the row maps built by bindListItems. getItem returns null and getItemId returns
     * 0, so the handlers read rows from the items list directly. Rows with status "file" get click
     * handlers and a download button; other rows are disabled.
     */
    private class EpisodeAdapter extends BaseAdapter {

        private final LayoutInflater inflater = LayoutInflater.from(listActivity);
        private final ListView listView;
        private final ArrayList<HashMap<String, String>> items;
        /**
         * Scratch fields that getView and the click handlers overwrite. The click paths reread the
         * row, so they do not depend on whichever row was drawn last.
         */
        private String selectedId;
        private String selectedTitle;

        private EpisodeAdapter(ListView listView, ArrayList<HashMap<String, String>> data) {

            this.listView = listView;
            this.items = data;
        }

        /**
         * Cached child views, stored as the row's tag so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView imageView;
            ImageView actionButton;
            TextView itemText;
            TextView subText;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                HashMap<String, String> item = items.get(position);

                selectedId = item.get("id");
                selectedTitle = item.get("title");
                String imageUrl = item.get("image");
                String airDate = item.get("date");
                String duration = item.get("length");
                String itemStatus = item.get("status");
                String itemDownload = item.get("download");
                // "num" is the item's index in items, as text, and serves as the image view's tag.
                String packedPosition = item.get("num");

                ViewHolder viewHolder;

                if (convertView == null) {

                    convertView = inflater.inflate(air.net.mediayou.AirMusicControlApp.R.layout.list_image, parent, false);

                    viewHolder = new ViewHolder();

                    viewHolder.imageView = convertView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_pic);
                    viewHolder.itemText = convertView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_item);
                    viewHolder.subText = convertView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.tv_artist);

                    viewHolder.actionButton = convertView.findViewById(air.net.mediayou.AirMusicControlApp.R.id.iv_more);
                    viewHolder.actionButton.setImageResource(air.net.mediayou.AirMusicControlApp.R.drawable.ic_download);
                    ColorStateList iconColor = AppCompatResources.getColorStateList(listActivity,
                            air.net.mediayou.AirMusicControlApp.R.color.selector_action);

                    viewHolder.actionButton.setImageTintList(iconColor);

                    convertView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.itemText.setText(selectedTitle);
                viewHolder.subText.setVisibility(View.GONE);

                // Joins the date and the duration with a bullet, for example "<date> • 00:42:10".
                // When bindListItems had no matching episode, both parts are empty and only the
                // bullet shows.
                String extraText = airDate + " \u2022 " + duration;

                viewHolder.subText.setText(extraText);
                viewHolder.subText.setVisibility(View.VISIBLE);

                Bitmap bitmapImage = null;

                viewHolder.imageView.setVisibility(View.GONE);
                // The view is tagged before loading. A recycled view is retagged, so a late image
                // for its old row no longer finds it.
                viewHolder.imageView.setTag(packedPosition);

                if (imageUrl != null && !imageUrl.equals("")) {

                    viewHolder.imageView.setVisibility(View.VISIBLE);

                    ImageLoader imageLoader = new ImageLoader();
                    // A bitmap returned at once is applied directly. The callback routes any later
                    // result through setCoverBitmap.
                    bitmapImage = imageLoader.load(imageUrl,
                            (bitmapItem, bitmapUrl) -> setCoverBitmap(packedPosition, bitmapItem, bitmapUrl),
                            albumWidth, albumHeight);
                }

                if (bitmapImage != null) {
                    viewHolder.imageView.setImageBitmap(bitmapImage);
                }

                viewHolder.actionButton.setVisibility(View.GONE);

                // A missing status counts as empty, so the row is disabled.
                itemStatus = (itemStatus == null ? "" : itemStatus);

                if (!itemStatus.equals("file")) {
                    convertView.setEnabled(false);

                } else {

                    viewHolder.actionButton.setVisibility(View.VISIBLE);

                    // A missing download flag counts as "0", which keeps the download button
                    // active; "1" shows the done icon and disables the button.
                    itemDownload = (itemDownload == null ? "0" : itemDownload);

                    if (itemDownload.equals("1")) {
                        viewHolder.actionButton.setImageResource(air.net.mediayou.AirMusicControlApp.R.drawable.ic_download_done);
                        viewHolder.actionButton.setEnabled(false);

                    } else {

                        viewHolder.actionButton.setEnabled(true);
                        viewHolder.actionButton.setOnClickListener(view -> onDownloadClick(viewHolder, position, item, view));
                    }

                    // Click and long-click handlers are bound only for "file" rows.
                    convertView.setOnClickListener(view -> onItemClick(viewHolder, position, view));
                    convertView.setOnLongClickListener(view -> onItemLongClick(viewHolder, view));
                }

            } catch (Exception e) {
                // No action
            }

            return convertView;
        }

        /**
         * Looks the target view up by tag at callback time instead of holding a reference, so a
         * row that has scrolled away or been recycled is skipped. Non-square images are
         * center-cropped into an albumWidth x albumHeight box; square ones keep their current
         * layout.
         */
        private void setCoverBitmap(String packedPosition, final Bitmap bitmapImage, final String url) {

            final ImageView imageView = listView.findViewWithTag(packedPosition);

            if (imageView == null || bitmapImage == null) {
                return;
            }

            imageView.setImageBitmap(bitmapImage);

            if (bitmapImage.getWidth() != bitmapImage.getHeight()) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        albumWidth, albumHeight));
            }
        }

        /**
         * Guarded by ready, so a double tap opens only one item. On failure ready is restored; on
         * success it stays false here.
         */
        private void onItemClick(ViewHolder viewHolder, int position, View view) {

            viewHolder.itemText.requestFocus();

            try {
                if (ready) {
                    ready = false;
                    HashMap<String, String> item = items.get(position);
                    selectedId = item.get("id");
                    selectedTitle = item.get("title");
                    playItem(selectedId, selectedTitle);
                }

            } catch (Exception e) {
                ready = true;
            }
        }

        /**
         * Saves podcastId, nextDate and episodes into AppSettings before opening. A later
         * ControlHandler for the same podcast can then pass the lastSyncDate check in
         * onActivityCreated and skip loadDetails.
         */
        private void playItem(String selectedId, String selectedTitle) {
            AppSettings.lastSyncDate = podcastId;
            AppSettings.cacheDirName = nextDate;
            AppSettings.serviceList = episodes;
            listActivity.openPodcast(selectedId, selectedTitle, "");
        }

        /**
         * Returns true so the long press is consumed and no click follows it.
         */
        private boolean onItemLongClick(ViewHolder viewHolder, View view) {
            viewHolder.itemText.requestFocus();
            return true;
        }

        /**
         * Takes the id from the row map captured at bind time and the title from the list at this
         * position.
         */
        private void onDownloadClick(ViewHolder viewHolder, int position, HashMap<String, String> item, View view) {

            viewHolder.itemText.requestFocus();
            HashMap<String, String> obj = items.get(position);
            selectedId = item.get("id");
            selectedTitle = obj.get("title");
            startDownloadClick(selectedId, selectedTitle);
        }

        /**
         * Runs only when ready: records the id in fileStatus, shows the title, clears queued work
         * (which also sets isSearching to false) and starts the "start" request. ready stays false
         * until handleDownloadResult or a later step restores it.
         */
        private void startDownloadClick(String selectedId, String selectedTitle) {

            try {

                if (ready) {

                    ready = false;

                    fileText.setText(selectedTitle);
                    fileStatus = selectedId;
                    cancelPendingTasks(true);
                    startDownload("start");
                }

            } catch (Exception e) {
                ready = true;
            }
        }
    }

    /**
     * Reads the latest progress XML from AppSettings.serverResponse, taking the text of
     * <percentage> and <status>. The defaults are status "1" and the localized download label, so
     * a reply without these tags is still treated as in progress. Status "1" shows the percentage
     * and moves the bar. Any other status hides the panel and starts the back request with that
     * status, and "3" also shows an error toast.
     */
    private void pollDownloadProgress() {

        String result = AppSettings.serverResponse;
        String percentage = getString(air.net.mediayou.AirMusicControlApp.R.string.download);
        String status = "1";

        try {

            String tagName = null;
            int eventType;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));
            eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        break;

                    case XmlPullParser.TEXT:

                        if (tagName == null) {
                            break;
                        }

                        switch (tagName) {

                            case "percentage":
                                percentage = xpp.getText();
                                break;

                            case "status":
                                status = xpp.getText();
                                break;
                        }
                        break;
                }

                eventType = xpp.next();
            }

        } catch (Exception e) {
            // Show whatever was read before the failure
        }

        try {

            if (status.equals("1")) {

                result = percentage + " %";
                per.setText(result);
                // The bar takes the integer percentage, for example "42" gives 42. Non-numeric
                // text throws here after the label has already been set.
                int progress = Integer.parseInt(percentage);
                progressBar.setProgress(progress);

            } else {

                // Any status other than "1" ends the download view and hands the status to
                // BackRequestTask.
                downloadLayout.setVisibility(View.GONE);
                handleDownloadState(status);

                if (status.equals("3")) {
                    Toast.makeText(listActivity,
                            getResources().getString(
                                    air.net.mediayou.AirMusicControlApp.R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Turns the new entries of items, from startIndex - 1 to the end, into row maps. When items
     * and episodes have equal length, each row is enriched with date, duration, thumbnail and
     * description from the episode at the same index. It then rebuilds the adapter over the whole
     * itemList, keeps the first visible position and resizes the list to its content.
     */
    private void bindListItems() {

        try {

            loadingLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            setLoadingVisible(false);

            if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y")) {
                // With the player bar active, the status poll restarts once the list is bound.
                scheduleStatusPoll();
            }

            int length = items.length();

            if (length == 0) {
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

            } else {

                for (int i = startIndex - 1; i < length; i++) {

                    JSONObject child = items.getJSONObject(i);
                    String itemId = child.getString("id");
                    String itemStatus = child.getString("status");
                    String title = child.getString("name");
                    String description = "";
                    String pubDate = (child.has("pub_date_ms") ? child.getString("pub_date_ms") : "");
                    String download = (child.has("download") ? child.getString("download") : "");
                    String imageUrl;
                    String airDate;
                    String duration;

                    // Index pairing is used only when the counts match. Otherwise date, duration
                    // and image stay empty, and the description keeps its empty default.
                    if (episodes.length() == items.length()) {

                        JSONObject episode = episodes.getJSONObject(i);

                        // An empty list title or date falls back to the episode's value.
                        if (title.equals("")) {
                            title = episode.getString("title");
                        }

                        if (pubDate.equals("")) {
                            pubDate = episode.getString("pub_date_ms");
                        }

                        // pub_date_ms is taken as epoch milliseconds and formatted with the
                        // AppSettings.dateFormat pattern in the device locale and time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(AppSettings.dateFormat, Locale.getDefault());
                        Date dateTime = new Date();
                        dateTime.setTime(Long.parseLong(pubDate));
                        airDate = dateFormat.format(dateTime);

                        String audioLengthSec = episode.getString("audio_length_sec");

                        if (!audioLengthSec.equals("")) {
                            // Worked example: 3725 s gives 62 min and 5 s. Because minutes reach
                            // 60, the value splits into 1 h 2 min and shows "01:02:05". A value of
                            // 59 s shows "00:00:59".
                            int durationSeconds = Integer.parseInt(audioLengthSec);
                            int minutes = durationSeconds / 60;
                            int seconds = (durationSeconds % 60);

                            String hours = "00";
                            if (minutes >= 60) {
                                int hoursInt = minutes / 60;
                                minutes = (minutes % 60);
                                hours = (hoursInt < 10 ? "0" + hoursInt : String.valueOf(hoursInt));
                            }

                            String minutesStr = (minutes < 10 ? "0" + minutes : String.valueOf(minutes));
                            String secondsStr = (seconds < 10 ? "0" + seconds : String.valueOf(seconds));

                            // Zero or negative seconds show "00:00:00"; for example, -5 gives
                            // seconds of -5, which fails the > 0 test.
                            if (durationSeconds > 0) {
                                duration = hours + ":" + minutesStr + ":" + secondsStr;

                            } else {
                                duration = "00:00:00";
                            }

                        } else {
                            duration = "00:00:00";
                        }

                        imageUrl = episode.getString("thumbnail");
                        description = episode.getString("description");

                    } else {
                        airDate = "";
                        duration = "";
                        imageUrl = "";
                    }

                    // These keys are the ones EpisodeAdapter.getView reads back.
                    HashMap<String, String> item = new HashMap<>();
                    item.put("id", itemId);
                    item.put("status", itemStatus);
                    item.put("title", title);
                    item.put("download", download);
                    item.put("desc", description);
                    item.put("date", airDate);
                    item.put("length", duration);
                    item.put("image", imageUrl);
                    item.put("num", String.valueOf(i));
                    itemList.add(item);
                }

                // A new adapter resets the scroll position, so the first visible position is read
                // before setAdapter and restored after it.
                int pos = listView.getFirstVisiblePosition();
                listView.setAdapter(new EpisodeAdapter(listView, itemList));
                listView.setSelection(pos);

                // Sizing has to follow setAdapter, because it measures the new adapter's rows.
                setListHeightToContent(listView);
                listView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // No action
        } finally {
            // Runs even after a parse error, so user actions are unlocked whatever happened.
            ready = true;
            canRefresh = true;
        }
    }

    /**
     * Fills the header from a details JSON holding title, thumbnail, publisher, language, country,
     * description and episodes. It starts loadCover when a thumbnail exists, no cover has been
     * shown and no bitmap is held. The description is rendered as HTML with clickable links and
     * collapses to two lines with a more button when long. A missing key throws into the catch and
     * skips the remaining steps.
     */
    private void parseInfo(String result) {

        try {

            JSONObject jsonObj = new JSONObject(result);
            String title = jsonObj.getString("title");
            thumbnailUrl = jsonObj.getString("thumbnail");

            if (!thumbnailUrl.equals("") && !coverLoaded && bitmap == null) {
                loadCover();
            }

            String subtitle = jsonObj.getString("publisher");
            String language = jsonObj.getString("language");
            String country = jsonObj.getString("country");
            String description = jsonObj.getString("description");
            titleText.setText(title);
            publisherText.setText(subtitle);
            countryText.setText(country);
            languageText.setText(language);
            descriptionText.setText(Html.fromHtml(description));
            descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            descriptionText.setLinksClickable(true);

            // getLineCount is 0 until the text has been laid out, so an estimate of 40 characters
            // per line is used instead. Example: 130 characters give 130 / 40 + 1 = 4 lines.
            descLines = descriptionText.getLineCount();

            if (descLines == 0) {
                descLines = description.length() / 40 + 1;
            }

            // Either test collapses the text: more than two lines, or over 100 characters even on
            // fewer lines.
            if (descLines > 2 || description.length() > 100) {
                descriptionText.setEllipsize(TextUtils.TruncateAt.END);
                descriptionText.setMaxLines(2);
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.GONE);
            }

            // Episodes are appended only when they were not taken from the cache, or when the
            // cache is empty.
            if (!episodesLoaded || AppSettings.serviceList.length() == 0) {

                result = jsonObj.getString("episodes");
                JSONArray jsonArray = new JSONArray(result);

                for (int i = 0; i < jsonArray.length(); i++) {
                    episodes.put(jsonArray.optJSONObject(i));
                }
            }

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Starts a dedicated HandlerThread and posts getCoverTask to it. The task's completion message
     * is handled by forwardResult on that thread, which relays it to resultHandler.
     */
    private void loadCover() {

        HandlerThread coverThread = new HandlerThread("GetCover");
        coverThread.start();
        coverHandler = new Handler(coverThread.getLooper(), message -> forwardResult(message));
        coverHandler.post(getCoverTask);
    }

    /**
     * Runs on the GetCover thread. It downloads the thumbnail, scales it to coverWidth x
     * coverHeight and caches it in AppSettings.placeholderBitmap, where onActivityCreated can
     * reuse it for the same podcast.
     */
    private final Runnable getCoverTask = () -> {

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(thumbnailUrl).openConnection();
            conn.setDoInput(true);
            conn.connect();
            Bitmap wideImage = BitmapFactory.decodeStream(conn.getInputStream());
            bitmap = Bitmap.createScaledBitmap(wideImage, coverWidth, coverHeight, true);
            AppSettings.placeholderBitmap = bitmap;

        } catch (Exception e) {
            // No action
        } finally {
            // The message is sent even when the download failed, so handleResultMessage runs in
            // every case; it shows the cover only if bitmap was set.
            coverHandler.sendMessage(new Message());
        }
    };

    /**
     * Marks the cover as shown, so parseInfo will not start another download.
     */
    private void showCover() {
        coverLoaded = true;
        coverImage.setImageBitmap(bitmap);
    }

    /**
     * Receives fetchListTask's result string and updates the total label. For "OK" it polls every
     * 500 ms until items and episodes are both non-empty and either equal in length or the
     * episodes came from the cache, then binds the rows. Any other result shows the empty state.
     */
    private void showListResult(String result) {

        try {

            String totalText = getResources().getString(
                    air.net.mediayou.AirMusicControlApp.R.string.total) + " : " + totalCount;

            countText.setText(totalText);
            emptyText.setVisibility(View.GONE);

            if (result.equals("OK")) {

                taskHandler = new Handler();
                taskHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if ((items.length() == episodes.length() || episodesLoaded) &&
                                items.length() > 0 && episodes.length() > 0) {
                            bindListItems();

                        } else {
                            // Each retry posts through the current taskHandler field, so
                            // cancelPendingTasks stops it even after another chain has replaced
                            // the field.
                            taskHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);

            } else {
                loadingLayout.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
        }
    }

    private boolean forwardResult(Message msg) {

        try {
            Bundle data = msg.getData();
            // The data is reposted to resultHandler, so handleResultMessage runs on the thread
            // that created it in onCreate rather than on the worker thread. handleResultMessage reads
            // only the data bundle and ignores what.
            Message resultMessage = coverHandler.obtainMessage();
            resultMessage.what = -1;
            resultMessage.setData(data);
            resultHandler.sendMessage(resultMessage);

        } catch (Exception e) {
            // No action
        }

        return true;
    }

    /**
     * The same relay as forwardResult, applied to list results. Each fetchList therefore ends its
     * own worker thread after exactly one message, and a retry creates a new one.
     */
    private boolean forwardListResult(Message msg) {

        try {
            Bundle data = msg.getData();
            Message result = listHandler.obtainMessage();
            result.what = -1;
            result.setData(data);
            resultHandler.sendMessage(result);

        } catch (Exception e) {
            // No action
        }

        // This callback runs on the GetList thread, so myLooper is that thread's looper.
        // quitSafely lets messages that are already due finish, then ends the thread.
        Looper.myLooper().quitSafely();
        return true;
    }

    /**
     * Runs on each status-poll tick. It syncs the loading overlay with isAuthorized and
     * isSearching, handles a pending searchText notice, refreshes the volume, mute and play/pause
     * state and the now-playing text from AppSettings, and sets ready to true each time it gets
     * that far.
     */
    private void updateControls() {

        if (AppSettings.isAuthorized || !AppSettings.isSearching) {
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }

        if (!AppSettings.searchText.equals("")) {
            cancelPendingTasks(false);
            handleDetailsNotice(AppSettings.searchText);
        }

        ready = true;

        // shuffleMode holds the level parsed from <vol> and scanProgress the flag from <mute> (see
        // getVolume). A scanProgress of 1 shows the mute button in place of the volume button.
        int volumePosition = AppSettings.shuffleMode;
        volumeSeekBar.setProgress(volumePosition);
        int scanProgress = AppSettings.scanProgress;

        if (scanProgress == 1) {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);

        } else {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }

        // Play and pause controls apply only when firmwareVersion is at least 20191224 and the code
        // before the first underscore of albumArtPath is in playCodes. Otherwise setupPlayer shows
        // only the stop button.
        String currentPlayCode = AppSettings.albumArtPath.split("_")[0];

        if (AppSettings.firmwareVersion >= 20191224 &&
                Arrays.asList(AppSettings.playCodes).contains(currentPlayCode)) {

            if (AppSettings.userName.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

        String status = AppSettings.userName;

        // userName selects the status text: "1" or "3" show connecting, "99" shows please wait,
        // and any other value shows yearFilter. The text goes to whichever panel shareUrl selects.
        switch (status) {

            case "1":
            case "3":
                if (AppSettings.shareUrl.equals("Y")) {
                    spotifyText.setText(air.net.mediayou.AirMusicControlApp.R.string.connecting);
                } else {
                    playingText.setText(air.net.mediayou.AirMusicControlApp.R.string.connecting);
                }
                break;

            case "99":
                if (AppSettings.shareUrl.equals("Y")) {
                    spotifyText.setText(air.net.mediayou.AirMusicControlApp.R.string.pls_wait);
                } else {
                    playingText.setText(air.net.mediayou.AirMusicControlApp.R.string.pls_wait);
                }
                break;

            default:

                if (!AppSettings.yearFilter.equals("")) {

                    // The label is set again only when it differs, so an unchanged label is not
                    // rewritten every second. When shareUrl is "Y" but that panel already matches,
                    // the else-if still checks playingText.
                    if (AppSettings.shareUrl.equals("Y") &&
                            !spotifyText.getText().equals(AppSettings.yearFilter)) {
                        spotifyText.setText(AppSettings.yearFilter);

                    } else if (!playingText.getText().equals(AppSettings.yearFilter)) {
                        playingText.setText(AppSettings.yearFilter);

                    }
                }
                break;
        }
    }

    /**
     * Shows up to five preset slots from AppSettings.deviceList, and only when presetCount is
     * above 0. Every slot starts disabled. A slot whose entry status is not "emptyfile" is enabled
     * and opens that entry as a nested ControlHandler.
     */
    public void bindPresets() {

        try {

            presetsLayout.setVisibility(View.VISIBLE);

            int listLength = AppSettings.deviceList.length();

            if (AppSettings.presetCount > 0) {

                presetImage1.setEnabled(false);
                presetImage2.setEnabled(false);
                presetImage3.setEnabled(false);
                presetImage4.setEnabled(false);
                presetImage5.setEnabled(false);

                // Slots 4 and 5 hide when there are fewer presets; the loop shows them again only
                // when deviceList has entries at those indexes.
                if (AppSettings.presetCount < 4) {
                    presetImage4.setVisibility(View.GONE);
                }

                if (AppSettings.presetCount < 5) {
                    presetImage5.setVisibility(View.GONE);
                }

                String lastPodcastId = "";

                for (int i = 0; i < listLength; i++) {

                    JSONObject item = AppSettings.deviceList.getJSONObject(i);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    String status = item.getString("status");

                    // podcast_id carries over: an entry without one reuses the last value seen
                    // earlier in the list. Example: entries with p1, none and p2 give p1, p1 and
                    // p2.
                    if (item.has("podcast_id")) {
                        lastPodcastId = item.getString("podcast_id");
                    }

                    // Copied into an effectively final local, so each lambda captures the value
                    // for its own slot.
                    String presetPodcastId = lastPodcastId;

                    switch (i) {

                        case 0:
                            if (!status.equals("emptyfile")) {
                                presetImage1.setEnabled(true);
                                presetImage1.setOnClickListener(view -> onPreset1Click(id, name, presetPodcastId, view));
                            }
                            break;

                        case 1:
                            if (!status.equals("emptyfile")) {
                                presetImage2.setEnabled(true);
                                presetImage2.setOnClickListener(view -> onPreset2Click(id, name, presetPodcastId, view));
                            }
                            break;

                        case 2:
                            if (!status.equals("emptyfile")) {
                                presetImage3.setEnabled(true);
                                presetImage3.setOnClickListener(view -> onPreset3Click(id, name, presetPodcastId, view));
                            }
                            break;

                        case 3:
                            presetImage4.setVisibility(View.VISIBLE);

                            if (!status.equals("emptyfile")) {
                                presetImage4.setEnabled(true);
                                presetImage4.setOnClickListener(view -> onPreset4Click(id, name, presetPodcastId, view));
                            }
                            break;

                        case 4:
                            presetImage5.setVisibility(View.VISIBLE);

                            if (!status.equals("emptyfile")) {
                                presetImage5.setEnabled(true);
                                presetImage5.setOnClickListener(view -> onPreset5Click(id, name, presetPodcastId, view));
                            }
                            break;
                    }
                }
            }

        } catch (Exception e1) {
            // No action
        }
    }

    /**
     * Shows the player bar and wires its buttons and volume bar. Play and pause replace the stop
     * button only under the same play-code test used in updateControls. It sets ready to true. The
     * bar and the back-play button call listActivity.playBpmSong only when currentAlbum is "Y".
     */
    public void setupPlayer() {

        try {

            String currentPlayCode = AppSettings.albumArtPath.split("_")[0];

            if (AppSettings.firmwareVersion >= 20191224 &&
                    Arrays.asList(AppSettings.playCodes).contains(currentPlayCode)) {

                stopButton.setVisibility(View.GONE);

                if (AppSettings.userName.equals("9")) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }

            } else {
                stopButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            }

            playerLayout.setVisibility(View.VISIBLE);

            ready = true;

            // Only with currentAlbum "Y" does tapping the bar, or the back-play button, leave for
            // playBpmSong.
            if (AppSettings.currentAlbum.equals("Y")) {

                playerLayout.setOnClickListener(this::onPlayerLayoutClick);
                backPlayButton.setVisibility(View.VISIBLE);
                backPlayButton.setOnClickListener(this::onBackPlayButtonClick);
            }

            stopButton.setOnClickListener(this::onStopPlayButtonClick);
            playButton.setOnClickListener(this::onPlayButtonClick);
            pauseButton.setOnClickListener(this::onPauseButtonClick);

            // Hides whichever of the volume and mute buttons does not match scanProgress; the
            // other keeps its layout visibility.
            if (AppSettings.scanProgress == 1) {
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
            }

            muteButton.setOnTouchListener(this::muteButtonTouch);
            volumeButton.setOnTouchListener(this::volumeButtonTouch);

            // The bar runs from 0 to volumeLevel and starts at the last known volume, shuffleMode.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    int volumeVal = progress;
                    int mode;

                    if (volumeVal == 0) {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        mode = 1;
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                        mode = 0;
                    }

                    volumeUrl = "http://DDD/setvol?vol=" + volumeVal + "&mute=" + mode;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (ready) {
                        cancelPendingTasks(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // ready guards the send; sendVolume or getVolume restores it.
                    if (ready) {
                        ready = false;
                        sendVolume();
                    }
                }
            });

            playingText.setText(AppSettings.yearFilter);
            playingText.setSingleLine(true);
            playingText.setSelected(true);
            playingText.setFocusable(true);

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Shows the second player panel with the now-playing text. Both its text and its button call
     * openSpotify, and the status poll is started.
     */
    public void setupSpotifyPlayer() {

        try {

            spotifyLayout.setVisibility(View.VISIBLE);

            if (!AppSettings.yearFilter.equals("")) {
                spotifyText.setText(AppSettings.yearFilter);
                spotifyText.setSelected(true);
            }

            spotifyText.setOnClickListener(this::spotifyTextClick);
            spotifyButton.setOnClickListener(this::spotifyButtonClick);

            scheduleStatusPoll();

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Parses the reply in serverResponse for <vol> and <mute> into shuffleMode and scanProgress.
     * When multiRoomIps is not empty, it passes volumeUrl to RemoteCommandSender.
     */
    private void getVolume() {

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = xpp.getEventType();
            String tagName = null;
            String str;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        tagName = xpp.getName();
                        break;

                    case XmlPullParser.TEXT:

                        if (tagName == null) {
                            break;
                        }

                        switch (tagName) {

                            case "vol":

                                str = xpp.getText();

                                if (str != null) {
                                    AppSettings.shuffleMode = Integer.parseInt(str);
                                }
                                break;

                            case "mute":

                                str = xpp.getText();

                                if (str != null) {
                                    AppSettings.scanProgress = Integer.parseInt(str);
                                }
                                break;
                        }

                        break;
                }

                eventType = xpp.next();
            }

            if (AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("vol", volumeUrl);
            }

        } catch (Exception e) {
            // No action

        } finally {
            // Runs even after a parse error, so ready is restored and the status poll resumes
            // after every volume change.
            ready = true;
            scheduleStatusPoll();
        }
    }

    /**
     * Sets isSearching, makes sure a job with the fixed id is pending, then restarts a
     * once-a-second loop on a fresh statusHandler. Each tick either stops playback through
     * showPlayer when isLinkingInProgress is set, or runs updateControls and schedules itself
     * again.
     */
    private void scheduleStatusPoll() {

        try {

            AppSettings.isSearching = true;

            JobScheduler scheduler = (JobScheduler) listActivity.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            boolean hasService = false;

            // Scans the pending jobs for this fixed id; ServiceStarter is created only when none
            // matches.
            for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {

                if (jobInfo.getId() == 3388200) {
                    hasService = true;
                    break;
                }
            }

            if (!hasService) {
                new ServiceStarter(listActivity);
            }

            // Old callbacks are removed before the handler is replaced, so two loops never tick
            // through this field at once.
            if (statusHandler != null) {
                statusHandler.removeCallbacksAndMessages(null);
            }

            statusHandler = new Handler();
            statusHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (AppSettings.isLinkingInProgress) {
                        cancelPendingTasks(true);
                        showPlayer();

                    } else {
                        updateControls();
                        // Rescheduling goes through the field, so the loop always moves to the
                        // current statusHandler.
                        statusHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Shows the loading overlay, clears queued work with isSearching set to false, and 200 ms
     * later runs BackRequestTask with the status. handleBack, pollDownloadProgress and
     * handleDownloadResult all route through here.
     */
    private void handleDownloadState(String status) {

        loadingLayout.setVisibility(View.VISIBLE);
        cancelPendingTasks(true);

        // childId is turned into an empty string before BackRequestTask is created.
        if (childId == null) {
            childId = "";
        }

        taskHandler = new Handler();
        taskHandler.postDelayed(new BackRequestTask(this, status), 200);
    }

    /**
     * Reads <result> from serverResponse after a start or cancel request. For "start", "OK" begins
     * progress polling and enables cancel, while any other text is toasted and unlocks ready. For
     * any other action, the panel closes and BackRequestTask runs with status "1". Parse errors
     * follow the same split, with a generic toast for start.
     */
    final void handleDownloadResult(String actionStatus) {

        String result = AppSettings.serverResponse;

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));
            int eventType = xpp.getEventType();
            String tagName = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        tagName = xpp.getName();
                        break;

                    case XmlPullParser.TEXT:

                        if (tagName == null) {
                            break;
                        }

                        // The text of <result> replaces the raw reply; without that element, the
                        // whole reply is what gets compared and toasted below.
                        if (tagName.equals("result")) {
                            result = xpp.getText();
                        }
                        break;
                }

                eventType = xpp.next();
            }

        } catch (Exception e) {

            loadingLayout.setVisibility(View.GONE);

            if (actionStatus.equals("start")) {
                Toast.makeText(listActivity, "Error", Toast.LENGTH_SHORT).show();
                ready = true;
                downloadLayout.setVisibility(View.GONE);

            } else {
                downloadLayout.setVisibility(View.GONE);
                handleDownloadState("1");
            }

            return;
        }

        loadingLayout.setVisibility(View.GONE);

        if (actionStatus.equals("start")) {

            if (result.equals("OK")) {

                startPodDownloadPolling();
                cancelText.setEnabled(true);

            } else {
                Toast.makeText(listActivity, result, Toast.LENGTH_SHORT).show();
                ready = true;
                downloadLayout.setVisibility(View.GONE);
            }

        } else {
            downloadLayout.setVisibility(View.GONE);
            handleDownloadState("1");
        }
    }

    /**
     * Once isSessionReady, it sends a download-status request every second and arms a single
     * statusHandler step that calls pollDownloadProgress a second later. The loop repeats until
     * cancelPendingTasks clears taskHandler, which handleDownloadState does when a status other
     * than "1" arrives.
     */
    private void startPodDownloadPolling() {

        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
        }

        taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (AppSettings.isSessionReady) {

                    new HttpRequest("http://" + AppSettings.serverAddress +
                            "/PodDownloadSts", 5000);

                    if (statusHandler != null) {
                        statusHandler.removeCallbacksAndMessages(null);
                    }

                    statusHandler = new Handler();
                    statusHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            if (AppSettings.isSessionReady) {
                                pollDownloadProgress();

                            } else {
                                statusHandler.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
                }

                // The step reposts itself whether or not the session was ready, so it keeps trying
                // every second.
                taskHandler.postDelayed(this, 1000);
            }
        }, 500);
    }

    /**
     * Reads <id> from serverResponse: any value other than "1" marks a list page with that id;
     * otherwise the page is Home. Home, "INVALID" or a parse failure leads home. Type "1" or "3"
     * unlocks and restarts the status poll, "2" clears items and fetches the list again from index
     * 1, and any other type opens PlaybackController in the fl container.
     */
    final void navigateByType(String type) {

        String result = AppSettings.serverResponse;
        String page = "Home";
        // This local shadows the static childId, which this method leaves unchanged.
        String childId = "";

        try {

            XmlPullParserFactory factory;
            XmlPullParser xpp;
            int eventType;

            String tagName = null;

            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));
            eventType = xpp.getEventType();
            AppSettings.alexaLinked = "N";

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        tagName = xpp.getName();
                        break;

                    case XmlPullParser.TEXT:

                        if (tagName == null) {
                            break;
                        }

                        if (tagName.equals("id")) {
                            String text = xpp.getText();

                            if (!text.equals("1")) {
                                page = "List";
                                childId = text;
                            }
                        }
                        break;
                }

                eventType = xpp.next();
            }

        } catch (Exception e) {
            listActivity.goHome();
            return;
        }

        // A reply of exactly "INVALID" also goes home.
        if (result.equals("INVALID")) {
            listActivity.goHome();
            return;
        }

        try {

            if (page.equals("Home")) {
                listActivity.goHome();
                return;
            }

            Bundle arg = new Bundle();
            int id;

            // The type string is mapped to a small code so that "1" and "3" can share one branch
            // below.
            switch (type) {
                case "1":
                    id = 0;
                    break;
                case "3":
                    id = 1;
                    break;
                case "2":
                    id = 2;
                    break;
                default:
                    id = -1;
            }

            switch (id) {
                case 0:
                case 1:

                    ready = true;
                    scheduleStatusPoll();
                    break;

                case 2:

                    // With items empty and startIndex at 1, the next fetchList and bindListItems
                    // start again from the first row.
                    items = new JSONArray();
                    startIndex = 1;
                    itemList.clear(); // the rows are bound again from the new list
                    fetchList();
                    break;

                default:
                    arg.putString("list", childId);
                    // PlaybackController receives only the list id and goes on the back stack in
                    // the same fl container that openChildFragment uses.
                    Fragment playerFragment = new PlaybackController();
                    playerFragment.setArguments(arg);
                    transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, playerFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
            }

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Handles a non-empty searchText from updateControls. The JSON's "id" text is parsed as an
     * array, and its third element is checked. "notice" together with the cacheKey value tested
     * here opens openCloudMusic. An empty message or any parse error stops playback through
     * showPlayer, and ready is restored first in every case.
     */
    private void handleDetailsNotice(String message) {

        try {

            ready = true;

            if (!message.equals("")) {

                // Example: an id whose text is ["x","y","notice"] yields "notice"; an array
                // shorter than three elements throws into the catch.
                message = (new JSONObject(message)).getString("id");
                message = (new JSONArray(message)).get(2).toString();

                if (message.equals("notice") && AppSettings.cacheKey.equals("amazon")) {
                    cancelPendingTasks(false);
                    listActivity.openCloudMusic(AppSettings.cacheKey, 1,
                            AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
                }

            } else {
                showPlayer();
            }

        } catch (Exception e) {
            showPlayer();
        }
    }

    /**
     * Shows the stop label. Once isSessionReady it creates StopRequestScheduler, and after the
     * session is ready again it hides the player bar and the overlay, sets artworkUrl to "N" and
     * unlocks ready. Both waits retry every 500 ms.
     */
    private void showPlayer() {

        try {

            loadingLayout.setVisibility(View.VISIBLE);
            playingText.setText(air.net.mediayou.AirMusicControlApp.R.string.stop);

            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (AppSettings.isSessionReady) {

                        new StopRequestScheduler();
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (AppSettings.isSessionReady) {
                                    ready = true;
                                    playerLayout.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.GONE);
                                    AppSettings.artworkUrl = "N";

                                } else {
                                    taskHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);

                    } else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 500);

        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            ready = true;
        }
    }

    /**
     * Shows the footer spinner and runs fetchListTask on a new GetList HandlerThread. The result
     * comes back as a message that forwardListResult relays to resultHandler before quitting that
     * thread.
     */
    private void fetchList() {

        footerLayout.setVisibility(View.VISIBLE);
        setLoadingVisible(true);
        HandlerThread listThread = new HandlerThread("GetList");
        listThread.start();
        listHandler = new Handler(listThread.getLooper(), message -> forwardListResult(message));
        listHandler.post(fetchListTask);
    }

    /**
     * Runs on the GetList thread. It requests up to 250 items from startIndex, escapes free text
     * so the XML parser accepts it, then appends each <item> that has an id to items as a JSON
     * object, and records next_date and item_total. Replies containing INVALID_CMD become
     * "INVALID", replies with <error> become "error", and the rest become "OK".
     */
    private final Runnable fetchListTask = () -> {

        String result;

        try {

            // Example: listId 12 and startIndex 251 give the query id=12&start=251&count=250.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + AppSettings.serverAddress +
                    "/list?id=" + listId + "&start=" + startIndex + "&count=250")
                    .openConnection();

            // Each list request sends authorizationHeader as the Authorization header and allows 60 s to
            // connect and 60 s to read.
            conn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.connect();

            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder code = new StringBuilder();
            String s;

            while ((s = br.readLine()) != null) {
                code.append(s);
            }

            br.close();
            is.close();

            s = code.toString().replaceAll("\n", "");

            if (s.contains("INVALID_CMD")) {
                result = "INVALID";

            } else if (s.contains("<error>")) {
                result = "error";

            } else {

                int eventType;
                String tagName = null;
                String strData;
                String totalText = null;
                JSONObject jsonObj = new JSONObject();

                // Escape any markup except the known tags so the parser accepts free text
                s = s.replace("&", "&#38;")
                        .replace("'", "&#39;")
                        .replace("\u009d", "")
                        .replace("<?", "\uff1c?")
                        .replace("?>", "?\uff1e")
                        .replace("<menu>", "\uff1cmenu\uff1e")
                        .replace("</menu>", "\uff1c/menu\uff1e")
                        .replace("<item_total>", "\uff1citem_total\uff1e")
                        .replace("</item_total>", "\uff1c/item_total\uff1e")
                        .replace("<item_return>", "\uff1citem_return\uff1e")
                        .replace("</item_return>", "\uff1c/item_return\uff1e")
                        .replace("<item>", "\uff1citem\uff1e")
                        .replace("</item>", "\uff1c/item\uff1e")
                        .replace("<id>", "\uff1cid\uff1e")
                        .replace("</id>", "\uff1c/id\uff1e")
                        .replace("<name>", "\uff1cname\uff1e")
                        .replace("</name>", "\uff1c/name\uff1e")
                        .replace("<status>", "\uff1cstatus\uff1e")
                        .replace("</status>", "\uff1c/status\uff1e")
                        .replace("<pub_date_ms>", "\uff1cpub_date_ms\uff1e")
                        .replace("</pub_date_ms>", "\uff1c/pub_date_ms\uff1e")
                        .replace("<download>", "\uff1cdownload\uff1e")
                        .replace("</download>", "\uff1c/download\uff1e")
                        .replace("<next_date>", "\uff1cnext_date\uff1e")
                        .replace("</next_date>", "\uff1c/next_date\uff1e")
                        .replace("<", "&#60;")
                        .replace(">", "&#62;")
                        .replace("\uff1c?", "<?")
                        .replace("?\uff1e", "?>")
                        .replace("\uff1cmenu\uff1e", "<menu>")
                        .replace("\uff1c/menu\uff1e", "</menu>")
                        .replace("\uff1citem_total\uff1e", "<item_total>")
                        .replace("\uff1c/item_total\uff1e", "</item_total>")
                        .replace("\uff1citem_return\uff1e", "<item_return>")
                        .replace("\uff1c/item_return\uff1e", "</item_return>")
                        .replace("\uff1citem\uff1e", "<item>")
                        .replace("\uff1c/item\uff1e", "</item>")
                        .replace("\uff1cid\uff1e", "<id>")
                        .replace("\uff1c/id\uff1e", "</id>")
                        .replace("\uff1cname\uff1e", "<name>")
                        .replace("\uff1c/name\uff1e", "</name>")
                        .replace("\uff1cstatus\uff1e", "<status>")
                        .replace("\uff1c/status\uff1e", "</status>")
                        .replace("\uff1cpub_date_ms\uff1e", "<pub_date_ms>")
                        .replace("\uff1c/pub_date_ms\uff1e", "</pub_date_ms>")
                        .replace("\uff1cdownload\uff1e", "<download>")
                        .replace("\uff1c/download\uff1e", "</download>")
                        .replace("\uff1cnext_date\uff1e", "<next_date>")
                        .replace("\uff1c/next_date\uff1e", "</next_date>");

                // The escaping above works in three passes. Known tags and declaration brackets
                // are parked as full-width brackets, every other angle bracket becomes a character
                // reference, then the parked tags are restored. Example: "<b>x</b>" inside a name
                // ends up as "&#60;b&#62;x&#60;/b&#62;", which the parser returns as plain text.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(s));
                eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {

                        case XmlPullParser.START_TAG:

                            tagName = xpp.getName();

                            break;

                        case XmlPullParser.TEXT:

                            if (tagName == null) {
                                break;
                            }

                            switch (tagName) {

                                case "next_date":

                                    strData = xpp.getText();

                                    if (strData != null) {
                                        // A next_date of "0" is stored as an empty nextDate.
                                        nextDate = (strData.equals("0") ? "" : strData);
                                    }

                                    break;

                                case "item_total":
                                    totalText = xpp.getText();
                                    break;

                                case "id":
                                    strData = xpp.getText();

                                    if (strData != null) {
                                        jsonObj.put("id", strData);
                                    }
                                    break;

                                case "status":
                                    strData = xpp.getText();

                                    if (strData != null) {
                                        jsonObj.put("status", strData);
                                    }
                                    break;

                                case "name":
                                    strData = xpp.getText();

                                    if (strData != null) {
                                        jsonObj.put("name", strData);
                                    }
                                    break;

                                case "pub_date_ms":
                                    strData = xpp.getText();

                                    if (strData != null) {
                                        jsonObj.put("pub_date_ms", strData);
                                    }
                                    break;

                                case "download":
                                    strData = xpp.getText();

                                    if (strData != null) {
                                        jsonObj.put("download", strData);
                                    }
                                    break;
                            }
                            break;

                        case XmlPullParser.END_TAG:

                            // Each </item> closes one record. Records without an id are dropped,
                            // and a new object starts, so fields never carry over from one item to
                            // the next.
                            if (xpp.getName().equals("item")) {

                                if (!jsonObj.isNull("id")) {
                                    items.put(jsonObj);
                                }

                                jsonObj = new JSONObject();
                            }
                            break;
                    }

                    eventType = xpp.next();
                }

                // Without item_total, the previous totalCount stays in force as the paging limit.
                if (totalText != null) {
                    totalCount = Integer.parseInt(totalText);
                }

                result = "OK";
            }

            conn.disconnect();

        } catch (Exception e) {

            // Only one retry is allowed for failures and for INVALID results. The flag is static,
            // is reset only in onCreate, and is shared with parseChildId. The retry builds a new thread
            // and listHandler, and the result goes through that new handler.
            if (!retried) {
                retried = true;
                fetchList();
                return;
            }

            Bundle data = new Bundle();
            data.putString("result", "INVALID");

            Message resultMessage = new Message();
            resultMessage.setData(data);
            listHandler.sendMessage(resultMessage);
            return;
        }

        // An "INVALID" result gets the same single retry as an exception does; "error" is passed
        // on unchanged.
        if (result.equals("INVALID") && !retried) {
            retried = true;
            fetchList();
            return;
        }

        // The message goes to listHandler, whose callback, forwardListResult, runs on this same
        // thread.
        Bundle data = new Bundle();
        data.putString("result", result);

        Message resultMessage = new Message();
        resultMessage.setData(data);
        listHandler.sendMessage(resultMessage);
    };

    /**
     * Used for paging: it fetches the next list block and the next details block together.
     */
    private void reloadList() {
        loadingLayout.setVisibility(View.VISIBLE);
        fetchList();
        loadDetails();
    }

    /**
     * Starts PodcastFetcher for podcastId and nextDate, then, after 1 s, polls every 500 ms until
     * nextSyncToken is non-empty and parses it.
     */
    private void loadDetails() {

        try {

            // Clearing the token first makes the poll wait for a new value instead of reading the
            // previous one.
            AppSettings.nextSyncToken = "";
            new PodcastFetcher(podcastId, nextDate);

            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (!AppSettings.nextSyncToken.equals("")) {
                        parseInfo(AppSettings.nextSyncToken);

                    } else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Once isSessionReady, it sends a gochild request for childId with the value 60000 passed to
     * HttpRequest. It then polls every 500 ms until serverResponse is non-empty, restores ready
     * and hands over to parseChildId.
     */
    private void fetchChild() {

        try {

            AppSettings.isSearching = false;
            loadingLayout.setVisibility(View.VISIBLE);

            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (AppSettings.isSessionReady) {

                        new HttpRequest("http://" + AppSettings.serverAddress +
                                "/gochild?id=" + childId, 60000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                // Any non-empty serverResponse ends the wait.
                                if (!AppSettings.serverResponse.equals("")) {
                                    ready = true;
                                    parseChildId();

                                } else {
                                    taskHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);

                    } else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 100);

        } catch (Exception e) {
            ready = true;
        }
    }

    private void spotifyButtonClick(View v) {
        openSpotify();
    }

    /**
     * Guarded by ready. It clears queued work and launches the external app's main activity by
     * component name. The finally block sets isFirstRun, unlocks ready and starts
     * ServerShutdownTask.
     */
    private void openSpotify() {

        if (ready) {

            ready = false;

            try {

                cancelPendingTasks(true);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName("com.spotify.music",
                        "com.spotify.music.MainActivity"));
                startActivity(intent);

            } catch (Exception e) {
                // Used when the launch throws, for example ActivityNotFoundException; it opens a
                // store details intent instead, and a second failure is ignored.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=com.spotify.music")));
                } catch (Exception e2) {
                    // No action
                }

            } finally {

                // isFirstRun is set even if both launches fail. onResume then exits to the start screen
                // when the user comes back.
                AppSettings.isFirstRun = true;
                ready = true;
                new ServerShutdownTask(listActivity);
            }
        }
    }

    /**
     * Shared callback for both workers' relayed messages. A non-empty "result", which only list
     * messages carry, goes to showListResult. The cover worker's message has no data, so for it
     * only the cover step applies.
     */
    private boolean handleResultMessage(Message msg) {

        try {

            String al = "";
            Bundle b = msg.getData();

            if (b != null) {
                al = b.getString("result", "");
            }

            if (!al.equals("")) {
                showListResult(al);
            }

            // The cover check runs for list messages too, so whichever relayed message arrives
            // after bitmap is set displays it.
            if (bitmap != null) {
                showCover();
            }

        } catch (Exception e) {
            // A failure shows the empty state through the non-"OK" branch of showListResult.
            showListResult("NG");
        }

        return true;
    }

    /**
     * Fetches the list unless childId is null or "1", in which case it cancels queued work and
     * goes home.
     */
    private void retryOrExit() {

        try {

            if (childId != null && !childId.equals("1")) {
                fetchList();

            } else {
                cancelPendingTasks(false);
                listActivity.goHome();
            }

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Interprets the gochild reply in serverResponse. A first "Retry" only sets retried and stops.
     * A second "Retry", INVALID_CMD or a parse error resets pending state and restarts the app.
     * Otherwise the text of <id>, if present, replaces listId, and retryOrExit fetches that list.
     */
    private void parseChildId() {

        String status = "";

        try {

            String result = AppSettings.serverResponse;

            if (result.equals("Retry")) {
                status = "Retry";
            }

            if (!result.equals("Retry") || retried) {

                if (result.contains("INVALID_CMD")) {
                    status = "INVALID";

                } else {

                    int eventType;
                    String tagName = null;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(result));
                    eventType = xpp.getEventType();
                    AppSettings.alexaLinked = "N";

                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {

                            case XmlPullParser.START_TAG:

                                tagName = xpp.getName();

                                break;

                            case XmlPullParser.TEXT:

                                if (tagName == null) {
                                    break;
                                }

                                if (tagName.equals("id")) {
                                    String text = xpp.getText();

                                    if (text != null) {
                                        listId = text;
                                    }
                                }
                                break;
                        }

                        eventType = xpp.next();
                    }
                }
            }

        } catch (Exception e) {
            listActivity.resetPending();
            AllApplication.getInstance().restartApp(listActivity);
            return;
        }

        if (status.equals("INVALID")) {
            listActivity.resetPending();
            AllApplication.getInstance().restartApp(listActivity);

        } else if (status.equals("Retry")) {

            if (!retried) {
                retried = true;

            } else {
                listActivity.resetPending();
                AllApplication.getInstance().restartApp(listActivity);
            }

        } else {
            retryOrExit();
        }
    }

    /**
     * Flips play and pause at once, sends the toggle to multi-room targets when isDebugMode is
     * set, then once isSessionReady sends PlayPause to the device. When the session is ready
     * again, it unlocks and restarts the status poll. Both actions send the same toggle; action
     * only decides which button shows.
     */
    private void sendPlayback(String action) {

        try {

            AppSettings.isSearching = false;
            loadingLayout.setVisibility(View.VISIBLE);
            playingText.setText(air.net.mediayou.AirMusicControlApp.R.string.pls_wait);

            // The buttons flip before the request is sent; the status poll may set them again from
            // userName later.
            if (action.equals("pause")) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }

            if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("multi_play",
                        "http://DDD/PlayOP?cmd=PlayPause");
            }

            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (AppSettings.isSessionReady) {

                        new HttpRequest("http://" + AppSettings.serverAddress +
                                "/PlayOP?cmd=PlayPause", 30000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (AppSettings.isSessionReady) {
                                    ready = true;
                                    scheduleStatusPoll();
                                } else {
                                    taskHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);

                    } else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 500);

        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            ready = true;
        }
    }

    /**
     * The mute button is shown while muted, so releasing it unmutes: it swaps the icons and sends
     * the current volume with mute=0. Touch down clears queued work. Every event returns true, so
     * the button receives the whole gesture.
     */
    private boolean muteButtonTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (ready) {
                cancelPendingTasks(true);
            }

            return true;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            if (ready) {
                ready = false;
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
                volumeUrl = "http://DDD/setvol?vol=" +
                        AppSettings.shuffleMode + "&mute=0";
                sendVolume();
            }

            return true;
        }

        return true;
    }

    /**
     * Mirror of muteButtonTouch: releasing the volume button mutes at the current volume with
     * mute=1.
     */
    private boolean volumeButtonTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (ready) {
                cancelPendingTasks(true);
            }

            return true;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            if (ready) {
                ready = false;
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
                volumeUrl = "http://DDD/setvol?vol=" +
                        AppSettings.shuffleMode + "&mute=1";
                sendVolume();
            }

            return true;
        }

        return true;
    }

    /**
     * Needs volumeUrl and serverAddress, and otherwise unlocks and returns. After clearing queued
     * work, it waits for isSessionReady, sends the command, then polls every 500 ms until the
     * session is ready and serverResponse is non-empty, and lets getVolume parse the reply.
     */
    private void sendVolume() {

        try {

            if (volumeUrl == null || AppSettings.serverAddress == null) {
                ready = true;
                return;
            }

            cancelPendingTasks(true);

            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (AppSettings.isSessionReady) {

                        // The host token is replaced only in this copy; the field keeps it for
                        // getVolume.
                        new HttpRequest(volumeUrl.replace("DDD",
                                AppSettings.serverAddress), 5000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    ready = true;
                                    getVolume();

                                } else {
                                    taskHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);

                    } else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 500);

        } catch (Exception e) {
            ready = true;
        }
    }

    /**
     * Removes queued callbacks and messages from taskHandler, statusHandler, coverHandler and
     * resultHandler. Passing stop as true also sets isSearching to false, which makes
     * updateControls show the loading overlay. A Runnable already running on a worker thread is
     * not interrupted.
     */
    private void cancelPendingTasks(boolean stop) {

        try {

            if (stop) {
                AppSettings.isSearching = false;
            }
            if (taskHandler != null) {
                taskHandler.removeCallbacksAndMessages(null);
            }
            if (statusHandler != null) {
                statusHandler.removeCallbacksAndMessages(null);
            }
            if (coverHandler != null) {
                coverHandler.removeCallbacksAndMessages(null);
            }
            if (resultHandler != null) {
                resultHandler.removeCallbacksAndMessages(null);
            }

            // showPlayer sets artworkUrl to "N", and this check keeps the bar hidden whenever
            // tasks are cancelled after that.
            if (AppSettings.artworkUrl.equals("N")) {
                playerLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Clears queued work and calls playBpmSong; ready stays false afterwards here.
     */
    private void onPlayerLayoutClick(View v) {

        if (ready) {
            ready = false;
            cancelPendingTasks(false);
            listActivity.playBpmSong();
        }
    }

    private void onBackPlayButtonClick(View v) {

        if (ready) {
            ready = false;
            cancelPendingTasks(false);
            listActivity.playBpmSong();
        }
    }

    /**
     * Stop clears queued work with isSearching set to false and runs showPlayer, which unlocks
     * ready when it finishes.
     */
    private void onStopPlayButtonClick(View v) {

        if (ready) {
            ready = false;
            cancelPendingTasks(true);
            showPlayer();
        }
    }

    private void onPlayButtonClick(View v) {

        if (ready) {
            ready = false;
            sendPlayback("play");
        }
    }

    private void onPauseButtonClick(View v) {

        if (ready) {
            ready = false;
            sendPlayback("pause");
        }
    }

    /**
     * Swaps the start row for the yes/no confirmation; nothing is sent until yesTextClick.
     */
    private void cancelTextClick(View v) {
        cancelLayout.setVisibility(View.VISIBLE);
        startLayout.setVisibility(View.GONE);
    }

    private void noTextClick(View v) {
        cancelLayout.setVisibility(View.GONE);
        startLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Confirms the cancel: it clears queued polls and sends a "cancel" request through
     * startDownload.
     */
    private void yesTextClick(View v) {
        cancelPendingTasks(true);
        startDownload("cancel");
    }

    /**
     * Opens the download panel with a wait label and resets the confirmation rows. It hides cancel
     * for a cancel request, or shows it disabled for a start. It then runs PodDownloadTask with
     * the request type after 100 ms. handleDownloadResult enables cancel again once the start
     * reply is "OK".
     */
    private void startDownload(String requestType) {

        try {

            downloadLayout.setVisibility(View.VISIBLE);
            per.setText(air.net.mediayou.AirMusicControlApp.R.string.pls_wait);
            startLayout.setVisibility(View.VISIBLE);
            cancelLayout.setVisibility(View.GONE);

            if (requestType.equals("cancel")) {
                cancelText.setVisibility(View.GONE);
            } else {
                cancelText.setVisibility(View.VISIBLE);
                cancelText.setEnabled(false);
            }

            // coverHandler is reused here, so cancelPendingTasks also removes this pending task.
            coverHandler = new Handler();
            coverHandler.postDelayed(new PodDownloadTask(this, requestType), 100);

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * The button is reachable only when childId contains an underscore (see onActivityCreated),
     * which addPreset needs.
     */
    private void addButtonClick(View v) {
        addPreset(childId);
    }

    /**
     * Expands the description to descLines, which may be parseInfo's estimate when the text had
     * not been laid out yet.
     */
    private void moreButtonClick(View v) {
        moreButton.setVisibility(View.GONE);
        lessButton.setVisibility(View.VISIBLE);
        descriptionText.setMaxLines(descLines);
    }

    private void lessButtonClick(View v) {
        lessButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        descriptionText.setMaxLines(2);
    }

    /**
     * Once isSessionReady, it sends setfav for the list id and item number with favpos=0. It then
     * polls every second until the session is ready and shows the outcome. childId must contain an
     * underscore, because index 1 of the split is read.
     */
    private void addPreset(String childId) {

        try {

            loadingLayout.setVisibility(View.VISIBLE);

            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (AppSettings.isSessionReady) {

                        // Example: "12_3" sends id=12 and item=3.
                        String[] packedPosition = childId.split("_");
                        String getId = packedPosition[0];
                        String itemNo = packedPosition[1];

                        new HttpRequest("http://" + AppSettings.serverAddress +
                                "/setfav?id=" + getId + "&item=" + itemNo + "&favpos=0",
                                30000);

                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (AppSettings.isSessionReady) {
                                    showPresetResult();

                                } else {
                                    taskHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);

                    } else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 100);

        } catch (Exception e) {
            // No action
        }
    }

    /**
     * Takes the text of <rt> or <reson> from serverResponse, with the last one found winning, and
     * shows a toast. "OK" and "EXIST" disable the add button and show their own messages; anything
     * else, including a reply with neither tag, shows the failure message.
     */
    private void showPresetResult() {

        String response = AppSettings.serverResponse;

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();
            String tagName = null;
            String text;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        tagName = xpp.getName();
                        break;

                    case XmlPullParser.TEXT:

                        if (tagName == null) {
                            break;
                        }

                        switch (tagName) {

                            case "rt":
                            case "reson":
                                text = xpp.getText();

                                if (text != null) {
                                    response = text;
                                }
                                break;
                        }
                        break;
                }

                eventType = xpp.next();
            }

        } catch (Exception e) {

            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(listActivity, air.net.mediayou.AirMusicControlApp.R.string.add_fail,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        loadingLayout.setVisibility(View.GONE);
        int toastId = air.net.mediayou.AirMusicControlApp.R.string.add_fail;

        switch (response) {

            case "OK":
                addButton.setEnabled(false);
                toastId = air.net.mediayou.AirMusicControlApp.R.string.preset_add;
                break;

            case "EXIST":
                addButton.setEnabled(false);
                toastId = air.net.mediayou.AirMusicControlApp.R.string.preset_exist;
                break;
        }

        Toast.makeText(listActivity, toastId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The five preset handlers are identical; each opens its preset's entry as a nested
     * ControlHandler.
     */
    private void onPreset1Click(String presetItemId, String presetItemTitle, String presetPodcastId, View v) {
        openChildFragment(presetItemId, presetItemTitle, presetPodcastId);
    }

    private void onPreset2Click(String presetItemId, String presetItemTitle, String presetPodcastId, View v) {
        openChildFragment(presetItemId, presetItemTitle, presetPodcastId);
    }

    private void onPreset3Click(String presetItemId, String presetItemTitle, String presetPodcastId, View v) {
        openChildFragment(presetItemId, presetItemTitle, presetPodcastId);
    }

    private void onPreset4Click(String presetItemId, String presetItemTitle, String presetPodcastId, View v) {
        openChildFragment(presetItemId, presetItemTitle, presetPodcastId);
    }

    private void onPreset5Click(String presetItemId, String presetItemTitle, String presetPodcastId, View v) {
        openChildFragment(presetItemId, presetItemTitle, presetPodcastId);
    }

    private void spotifyTextClick(View v) {
        openSpotify();
    }

    /**
     * Opens an entry as a new ControlHandler in this fragment's fl container and adds it to the
     * back stack. It first clears items and serviceList, so the new instance fetches its own list
     * and details; since items is static, the current list is emptied as well. The new instance's
     * onCreate resets the shared flags.
     */
    private void openChildFragment(String childId, String actionBarTitle, String podcastId) {

        items = new JSONArray();
        AppSettings.serviceList = new JSONArray();
        loadingLayout.setVisibility(View.VISIBLE);
        cancelPendingTasks(false);

        Bundle arg = new Bundle();
        arg.putString("child", childId);
        arg.putString("path", actionBarTitle);
        arg.putString("podcast", podcastId);
        Fragment nextFragment = new ControlHandler();
        nextFragment.setArguments(arg);

        transaction = getChildFragmentManager().beginTransaction();
        // Both calls take effect together at commit, so their order does not matter.
        transaction.addToBackStack(null);
        transaction.replace(air.net.mediayou.AirMusicControlApp.R.id.fl, nextFragment);
        transaction.commit();
    }
}
