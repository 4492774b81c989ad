/*
 * Drives a cloud-music browsing screen that turns JSON pages into either a scrolling list of
 * entries or a login, input, OAuth or message dialog, with a small now-playing bar for play, stop
 * and volume. Navigation runs from loadUrl through ReadyWaiter, loadPageAsync and
 * fetchPageInBackground on a worker thread to handleDialogMessage on the main thread. From there a
 * page is either rendered through processResponse and populateItems or appended through
 * parseItemsInBackground and appendItems. Commands to the server at AppSettings.serverAddress use
 * one pattern: runnables on pollHandler wait for AppSettings.isSessionReady, issue an HttpRequest,
 * wait again and read AppSettings.serverResponse. Most page state lives in static fields and
 * AppSettings, so it outlives a fragment instance, and the static isIdle flag is a busy gate that
 * each user action checks and clears. A one-second loop started by startMonitoring refreshes the
 * player bar until cancelPendingTasks stops it.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Hosted by ListActivity, which it calls for navigation through goHome, openPlayer and
 * openCloudMusic. It implements BackNavigable so back presses reach handleBack, and in onCreate it
 * installs itself as the process-wide uncaught-exception handler.
 */
public class MusicControlFragment extends Fragment implements BackNavigable, Thread.UncaughtExceptionHandler {
    private View rootView;
    private RefreshLayout refreshLayout;
    private LinearLayout loadingLayout;
    private LinearLayout playerLayout;
    private LinearLayout spotifyLayout;
    private WebView webView;
    private TextView emptyText;
    private TextView playingText;
    private TextView spotifyText;
    /**
     * Service key taken from the first element of a page's id array; populateItems, startPlayback
     * and the description handling compare it against fixed service names to pick special
     * behaviour.
     */
    private static String serviceName;
    private static String pageTitle;
    private static String initialJson;
    private static String sourceTag;
    /**
     * Scratch array used twice per response: first it holds the parsed id array, then the page's
     * entries that populateItems walks.
     */
    private static JSONArray currentItems;
    /**
     * Playable entries of the current list, one object per stream with id, name, format, stream,
     * image, artist, album and desc; startPlayback searches it for the neighbouring tracks and
     * stores it in AppSettings.pendingPlaylists.
     */
    private static JSONArray streamItems;
    /**
     * Address of the following page from the pagination block; an empty string means there is no
     * further page, and onLoadMore then only ends the load indicator.
     */
    private static String nextPageUrl;
    /**
     * Raw skip JSON of the current page; startPlayback parses it into
     * AppSettings.productInstanceJson when a different track starts, and it is empty when the page
     * has none.
     */
    private static String skipJson;
    /**
     * Page description shown by the info menu item; null hides that item in onCreateOptionsMenu.
     */
    private static String infoText;
    /**
     * Address loaded when the current dialog is confirmed; showOauthDialog also substitutes the
     * return parameter into it before the web view opens it.
     */
    private static String dialogUrl;
    /**
     * Address loaded when a dialog is cancelled or closed, set from the cancel button of the
     * login, input or OAuth dialog.
     */
    private static String cancelUrl;
    private static String helpUrl;
    private static String signUpUrl;
    /**
     * Labels of the login fields, reused by onLoginSubmit to name the empty field in its toast.
     */
    private static String keyLabel;
    private static String passwordLabel;
    private static String keyHint;
    /**
     * Query parameter names taken from the third element of each dialog field's id array;
     * onSelectSubmit assembles the submit address from them.
     */
    private static String keyParamName;
    private static String itemParamName;
    private static String extraParamName;
    /**
     * Value for the hidden field, copied by handleJsonResponse from the text after ?r= in
     * currentUrl.
     */
    private static String extraParamValue;
    /**
     * Address the next fetch reads; it is static and package-visible, so other code and later
     * instances see the last page requested.
     */
    static String currentUrl;
    /**
     * Set once a child list fragment has been added; a second request to open one sends the
     * activity home instead.
     */
    private static boolean hasChildFragment;
    private static boolean isHome;
    private static boolean isLoaded;
    /**
     * Busy gate shared by every handler: true means no request or dialog owns the screen. An
     * action checks it, sets it false, and relies on its completion or failure path to set it true
     * again.
     */
    static boolean isIdle;
    /**
     * True when the page code is program, marking a playable programme list whose first track
     * populateItems may start at once.
     */
    private static boolean isListing;
    private static boolean fieldRequired;
    /**
     * Limits re-authentication to one extra round per failing fetch; waitAndLoad sets it and
     * handleDialogMessage clears it on any non-retry outcome.
     */
    private static boolean retried;
    /**
     * Option count of the input dialog's spinner; selectKeys holds the option keys in the same
     * order as the spinner labels, so a selected position maps straight to its key.
     */
    private static int selectCount;
    private static List<String> selectKeys;
    /**
     * Running row number written into each row's num value; populateItems restarts it at zero and
     * parseItemsInBackground continues it, so numbers stay unique across appended pages.
     */
    private static int itemCount;
    /**
     * Pixel size of the bundled small album placeholder, measured in onCreate and used as the size
     * for downloaded artwork.
     */
    private static int albumWidth;
    private static int albumHeight;
    private ListView listView;
    private Dialog actionDialog;
    /**
     * Row maps backing the list adapter; processResponse replaces the list, while populateItems
     * and appendItems add to it.
     */
    private static ArrayList<HashMap<String, String>> listItems;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton muteButton;
    private ImageButton volumeButton;
    private ImageButton backPlayButton;
    private ImageButton openSpotifyButton;
    private SeekBar volumeBar;
    private ListActivity activity;
    private static InputMethodManager inputManager;
    private static ActionBar actionBar;
    /**
     * Main-thread handlers: dialogHandler receives fetch results, listHandler runs merges of
     * appended pages, refreshHandler drives the one-second refresh, and pollHandler carries the
     * wait-and-send chains, each stage assigning a new instance.
     */
    private Handler dialogHandler;
    private Handler listHandler;
    private Handler refreshHandler;
    Handler pollHandler;

    /**
     * Captured when the fragment object is built, before onCreate replaces the default handler, so
     * uncaughtException can pass a null throwable on to the handler that was there before.
     */
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Parses the volume/mute state from the HTTP server XML response and starts monitoring.
     */
    private void parseVolumeXml() {
        // Reached only after sendVolumeCommand has read a reply without INVALID_CMD, so
        // AppSettings.serverResponse holds the volume XML being parsed here.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppSettings.serverResponse));

            int eventType = xpp.getEventType();

            // Remembers the most recent start tag; every text event after it is attributed to that
            // tag until another start tag appears.
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = xpp.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (currentTag != null) {
                            switch (currentTag) {
                                case "vol":
                                    String vol = xpp.getText();
                                    if (vol != null) {
                                        // The vol value is stored in AppSettings.shuffleMode,
                                        // which the seek bar and the setvol command templates read
                                        // as the current volume.
                                        AppSettings.shuffleMode = Integer.parseInt(vol);
                                    }
                                    break;
                                case "mute":
                                    String mute = xpp.getText();
                                    if (mute != null) {
                                        // The mute value goes to AppSettings.scanProgress; a value
                                        // of 1 shows the muted icon in updatePlayerUi and
                                        // setupPlayerControls.
                                        AppSettings.scanProgress = Integer.parseInt(mute);
                                    }
                                    break;
                            }
                        }
                        break;
                }

                eventType = xpp.next();
            }

            // With multi-room addresses present, the same command template is handed to
            // RemoteCommandSender under the vol key.
            if (AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("vol", commandUrl);
            }
        } catch (Exception e) {
            // state update error
        } finally {
            // Runs after success and after a parse failure alike, so every volume command that
            // gets this far reopens the gate and restarts the refresh loop.
            isIdle = true;
            startMonitoring();
        }
    }

    /**
     * Web client for the sign-in page opened by openOauthWebView: the loading overlay shows while
     * a page loads, and the web view becomes visible when loading finishes.
     */
    class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            // When the finished address matches one of two fixed sign-in return paths, loadUrl
            // re-requests currentUrl through the normal page path; loadUrl does nothing while the
            // gate is closed.
            if (url.contains("airable.io/amazon") || url.contains("airable.io/tidal/oauth")) {
                loadUrl(url);
            }
        }
    }

    /**
     * Flips the play and pause buttons before the server answers, then issues one PlayPause
     * toggle; action only decides which button shows, because the same toggle command goes out
     * either way.
     */
    private void applyPlayState(String action) {
        try {
            AppSettings.isSearching = false;
            loadingLayout.setVisibility(View.VISIBLE);
            playingText.setText(R.string.pls_wait);

            if (action.equals("pause")) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }

            // In debug mode with multi-room addresses, the toggle template, still holding its DDD
            // host placeholder, is also handed to RemoteCommandSender.
            if (AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }

            // First stage checks AppSettings.isSessionReady every 500 ms and then issues the
            // toggle; the second stage checks the flag again after one second, retrying every 500
            // ms, and once it is true reopens the gate and restarts monitoring.
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String playPauseUrl = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
                        new HttpRequest(playPauseUrl, 30000);

                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    isIdle = true;
                                    startMonitoring();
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
        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            isIdle = true;
        }
    }

    /**
     * Masks the password: hides the first button, shows the second and applies the password
     * transformation, so typed characters appear as dots.
     */
    private static void showPassword(final ImageButton showButton, final ImageButton hideButton, final EditText passwordField, View view) {
        showButton.setVisibility(View.GONE);
        hideButton.setVisibility(View.VISIBLE);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Reveals the password: shows the first button again, hides the second and applies
     * HideReturnsTransformationMethod, which displays the text as typed.
     */
    private static void unmaskPassword(final ImageButton showButton, final ImageButton hideButton, final EditText passwordField, View view) {
        showButton.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.GONE);
        passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    /**
     * Volume command template in which DDD stands for the server host; the touch handlers and the
     * seek bar listener rebuild it, and sendVolumeCommand replaces DDD with
     * AppSettings.serverAddress.
     */
    private static String commandUrl;

    /**
     * Issues the pending volume command in timed stages and hands the reply to parseVolumeXml.
     * Without a template or a server address it only reopens the gate. A reply containing
     * INVALID_CMD reopens the gate but skips parseVolumeXml, so monitoring is not restarted on
     * that path.
     */
    private void sendVolumeCommand() {
        try {
            if (commandUrl != null && AppSettings.serverAddress != null) {
                // The refresh loop is stopped first because each tick of updatePlayerUi resets the
                // seek bar from AppSettings.shuffleMode and would overwrite the new position.
                cancelPendingTasks();
                pollHandler = new Handler();
                // Waits in 500 ms steps for a ready session and issues the command, then after one
                // second checks readiness every second before reading the reply.
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String cmdUrl = commandUrl.replace("DDD", AppSettings.serverAddress);
                            new HttpRequest(cmdUrl, 5000);

                            pollHandler = new Handler();
                            pollHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        isIdle = true;

                                        if (!AppSettings.serverResponse.contains("INVALID_CMD")) {
                                            parseVolumeXml();
                                        }
                                    } else {
                                        pollHandler.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);
                        } else {
                            pollHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            } else {
                isIdle = true;
            }
        } catch (Exception e) {
            isIdle = true;
        }
    }

    /**
     * Opens signUpUrl, chosen per service in showLoginDialog, in whichever app handles ACTION_VIEW
     * for it.
     */
    private void openSignUpPage(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(signUpUrl));
        startActivity(intent);
    }

    /**
     * Handles a reply to an item action from sendActionRequest, or a pending
     * AppSettings.searchText passed in by updatePlayerUi. The status is the third element of the
     * reply's id array: a notice while AppSettings.cacheKey holds one particular service opens the
     * cloud music screen, playlist choose or new statuses open the input dialog, and any other
     * status becomes an alert. An empty or literal null reply only restarts monitoring.
     */
    private void handleJsonResponse(String responseText) {
        try {
            isIdle = true;

            // Keeps the text after ?r= as the hidden-field value: a currentUrl ending in ?r=42
            // gives 42, while an address without ?r= leaves the previous value in place.
            int position = currentUrl.indexOf("?r=");

            if (position > 0) {
                extraParamValue = currentUrl.substring(position + 3);
            }

            if (!responseText.equals("") && !responseText.equals("null")) {
                JSONObject json_obj = new JSONObject(responseText);

                String jsonId = json_obj.getString("id");
                currentItems = new JSONArray(jsonId);

                String status = currentItems.get(2).toString();

                if (status.equals("notice") && AppSettings.cacheKey.equals("amazon")) {
                    cancelPendingTasks();
                    activity.openCloudMusic("amazon", 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
                } else {
                    if (status.equals("system")) {
                        // A system status takes the localized error string as the dialog title
                        // instead of the reply's title.
                        pageTitle = getResources().getString(R.string.error);
                    } else {
                        pageTitle = json_obj.getString("title");
                    }

                    String jsonText = json_obj.toString();

                    if (status.contains("playlist.choose") || status.contains("playlist.new")) {
                        showInputDialog(jsonText);
                    } else {
                        showAlertDialog(jsonText);
                    }
                }
            } else {
                startMonitoring();
            }
        } catch (Exception e) {
            // Malformed JSON or a missing id or title ends here: the overlay hides and an error
            // toast shows, while the gate was already reopened at the top of the method.
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closing the login dialog loads cancelUrl, hides the keyboard and dismisses; the load only
     * happens if the gate is open.
     */
    private void onLoginCloseClicked(EditText editText, Dialog dialog, View view) {
        try {
            currentUrl = cancelUrl;
            loadUrl("");

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

            dialog.dismiss();
        } catch (Exception e) {
            // close error
        }
    }

    /**
     * Renders one full page response. It resets the list state, reads the id array as service,
     * code and alert kind, folds the alert kind into a dialog kind or list, copies url, title,
     * skip, description, pagination and collection data into static fields and AppSettings, starts
     * AppService with the page title, and then opens the matching dialog or fills the list through
     * populateItems. An empty or Error response shows the empty state.
     */
    private void processResponse(String responseData) {
        String urlSuffix = "";

        try {
            String code;
            String alertValue;
            String entriesJson;
            String subtitle;

            // Every rendered page hides the sign-in web view, which only openOauthWebView and
            // PageWebViewClient make visible.
            webView.setVisibility(View.GONE);

            // Counters and lists are reset before parsing, so a failed parse leaves an empty page
            // rather than rows from the previous page.
            itemCount = 0;
            AppSettings.requestCount = 0;
            currentItems = new JSONArray();
            listItems = new ArrayList<>();

            // Pending polls are dropped when artworkUrl is N or shareUrl is Y; with artworkUrl N
            // this also hides the player bar, and the finally block restarts monitoring only when
            // one of the bars is in use.
            if (AppSettings.artworkUrl.equals("N") || AppSettings.shareUrl.equals("Y")) {
                cancelPendingTasks();
            }

            // For web addresses the last seven characters are kept; the catch block compares them
            // with one service's path to decide whether to append /logout and reload.
            if (currentUrl.contains("http")) {
                int urlLength = currentUrl.length();
                urlSuffix = currentUrl.substring(urlLength - 7, urlLength);
            }

            if (!responseData.equals("") && !responseData.equals("Error")) {
                JSONObject content_obj = new JSONObject(responseData);
                String idJson = content_obj.getString("id");
                currentItems = new JSONArray(idJson);

                // The id array is read by position: element 0 is the service, element 1 the page
                // code and element 2 the alert kind, for example a service key, listing and
                // search.
                serviceName = currentItems.get(0).toString();

                code = currentItems.get(1).toString();

                alertValue = currentItems.get(2).toString();
                boolean isChoose = alertValue.contains("choose");

                // Alert kinds fold into dialog kinds: anything containing choose or playlist.new
                // becomes choose, and anything containing system, remove, insert or notice, or
                // exactly error, becomes message. So playlist.choose becomes choose and a kind
                // containing insert becomes message, while search, login, oauth and others stay as
                // they are.
                if (isChoose || alertValue.contains("playlist.new")) {
                    alertValue = "choose";
                } else if (alertValue.contains("system") || alertValue.contains("remove") || alertValue.contains("insert") || alertValue.contains("notice") || alertValue.equals("error")) {
                    alertValue = "message";
                }

                isListing = false;

                // Code program marks a playable listing; a listing page whose alert kind is search
                // is shown as a plain list instead of a search dialog.
                switch (code) {
                    case "program":
                        isListing = true;
                        break;
                    case "listing":
                        if (alertValue.equals("search")) {
                            alertValue = "list";
                        }
                        break;
                }

                // Dialog kinds keep the whole response object as their input; only list pages read
                // url, content, skip, description and pagination.
                switch (alertValue) {
                    case "choose":
                    case "search":
                    case "login":
                    case "oauth":
                    case "message":
                        pageTitle = content_obj.getString("title");
                        entriesJson = content_obj.toString();
                        break;
                    default:
                        // A list page replaces currentUrl with its own url, so a later reload,
                        // retry or logout works from that address.
                        currentUrl = content_obj.getString("url");

                        pageTitle = content_obj.getString("title");

                        String dataJson = content_obj.getString("content");

                        skipJson = "";

                        if (content_obj.has("skip")) {
                            skipJson = content_obj.getString("skip");
                        }

                        // The description is kept for the info menu only for one service; every
                        // other page clears it, which hides the menu item.
                        if (content_obj.has("description") && serviceName.equals("qobuz")) {
                            infoText = content_obj.getString("description");
                        } else {
                            infoText = null;
                        }

                        activity.invalidateOptionsMenu();

                        JSONObject data_obj = new JSONObject(dataJson);

                        // Content without an entries key falls back to the whole response text,
                        // which starts with a brace rather than [ and so leaves currentItems as it
                        // was further down.
                        if (data_obj.has("entries")) {
                            entriesJson = data_obj.getString("entries");
                        } else {
                            entriesJson = responseData;
                        }

                        // Cleared first, so a page whose pagination has no next link ends paging.
                        nextPageUrl = "";
                        Iterator<String> iterator = data_obj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();

                            switch (key) {
                                case "pagination":
                                    String metaJson = data_obj.getString("pagination");
                                    JSONObject meta_obj = new JSONObject(metaJson);

                                    // Programme pages store their prev and next links as the
                                    // player's previous and next commands and clear the matching
                                    // names; other pages keep the pages object in
                                    // AppSettings.requestJson and the next link in nextPageUrl.
                                    if (isListing) {
                                        AppSettings.lastCommandSent = meta_obj.getString("prev");
                                        AppSettings.nextPlayUrl = meta_obj.getString("next");
                                        AppSettings.nextPlayName = "";
                                        AppSettings.serviceFilter = "";
                                    } else {
                                        if (metaJson.contains("pages")) {
                                            String pagesJson = meta_obj.getString("pages");
                                            AppSettings.requestJson = new JSONObject(pagesJson);
                                        }

                                        if (metaJson.contains("next")) {
                                            nextPageUrl = meta_obj.getString("next");
                                        }
                                    }
                                    break;
                                // Collection size becomes the total shown in the subtitle and
                                // limit the page size; the contains checks on the raw text come
                                // before the typed getInt calls.
                                case "collection":
                                    String collectionJson = data_obj.getString("collection");
                                    JSONObject collection_obj = new JSONObject(collectionJson);

                                    if (collectionJson.contains("size")) {
                                        AppSettings.requestCount = collection_obj.getInt("size");
                                    }

                                    if (collectionJson.contains("limit")) {
                                        AppSettings.pageSize = collection_obj.getInt("limit");
                                    }
                                    break;
                            }
                        }
                        break;
                }

                // Starts AppService with the activity class name and the page title as extras
                // before any dialog or list is shown.
                String className = AppSettings.appPackage + ".ListActivity";

                Intent service_intent = new Intent();
                service_intent.setClass(activity, AppService.class);
                service_intent.putExtra("act", className);
                service_intent.putExtra("path", pageTitle);
                activity.startService(service_intent);

                switch (alertValue) {
                    case "login":
                        showLoginDialog(serviceName, entriesJson);
                        subtitle = null;
                        break;
                    case "choose":
                    case "search":
                        showInputDialog(entriesJson);
                        subtitle = null;
                        break;
                    case "message":
                        showAlertDialog(entriesJson);
                        subtitle = null;
                        break;
                    case "oauth":
                        showOauthDialog(entriesJson);
                        subtitle = null;
                        break;
                    default:
                        // Entries are parsed only when they form a JSON array. The total is raised
                        // to the entry count when it is zero or smaller: size 0 with 20 entries
                        // shows 20, while size 500 with 20 entries keeps 500 as the total across
                        // pages.
                        boolean isArray = entriesJson.substring(0, 1).equals("[");

                        if (isArray) {
                            currentItems = new JSONArray(entriesJson);
                            int total = AppSettings.requestCount;
                            if (total == 0 || total < currentItems.length()) {
                                AppSettings.requestCount = currentItems.length();
                            }
                        }

                        loadingLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);

                        // A zero total shows the empty text and keeps the list hidden; otherwise
                        // populateItems builds the rows and decides between showing the list and
                        // starting playback.
                        if (AppSettings.requestCount == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                        } else {
                            emptyText.setVisibility(View.GONE);
                            populateItems();
                        }

                        subtitle = getResources().getString(R.string.total) + " : " + AppSettings.requestCount;
                        break;
                }
            } else {
                loadingLayout.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                subtitle = null;
            }

            activity.invalidateOptionsMenu();

            if (actionBar != null) {
                // Titles may arrive as a JSON array string, and the first element is used, so a
                // title of ["Top","x"] shows Top.
                if (pageTitle.contains("[\"")) {
                    JSONArray titleJson = new JSONArray(pageTitle);
                    if (titleJson.length() > 0) {
                        pageTitle = titleJson.getString(0);
                    }
                }

                actionBar.setTitle(pageTitle);

                // The subtitle is only set when the total is positive, so dialog pages keep the
                // subtitle that loadUrl cleared.
                if (AppSettings.requestCount > 0) {
                    actionBar.setSubtitle(subtitle);
                }
            }
        } catch (Exception e) {
            // A failure while the address ends in one service's path appends /logout to currentUrl
            // and reloads it; any other failure shows the empty state.
            if (urlSuffix.equals("/amazon")) {
                currentUrl = currentUrl + "/logout";
                loadUrl("");
            } else {
                loadingLayout.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        } finally {
            // Monitoring restarts whenever the player bar or the external-app bar is in use,
            // whatever happened above.
            if (AppSettings.artworkUrl.equals("Y") || AppSettings.shareUrl.equals("Y")) {
                startMonitoring();
            }
        }
    }

    /**
     * Validates the login form and submits it as query parameters on dialogUrl. An empty field
     * keeps the dialog open and shows the template with its asterisk replaced by that field's
     * label. Both values are trimmed and URL-encoded as UTF-8, so an entry of a b is sent as a+b.
     */
    private void onLoginSubmit(EditText idEditText, EditText passwordEditText, Dialog dialog, View view) {
        String message;

        try {
            String idText = idEditText.getText().toString().trim();
            String passwordText = passwordEditText.getText().toString().trim();

            message = getResources().getString(R.string.pls_enter_column);

            if (idText.length() == 0) {
                idEditText.requestFocus();
                message = message.replace("*", keyLabel);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            } else if (passwordText.length() == 0) {
                passwordEditText.requestFocus();
                message = message.replace("*", passwordLabel);
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                loadingLayout.setVisibility(View.VISIBLE);

                currentUrl = dialogUrl + "?username=" + URLEncoder.encode(idText, "UTF-8")
                        + "&password=" + URLEncoder.encode(passwordText, "UTF-8");
                loadUrl("");
                dialog.dismiss();
            }

            // The keyboard is hidden on every path, including when a field is empty and the dialog
            // stays open.
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(idEditText.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // submit error
        }
    }

    /**
     * Cancel behaves like the close icon: it loads cancelUrl, hides the keyboard and dismisses the
     * dialog.
     */
    private void onLoginCancelClicked(EditText editText, Dialog dialog, View view) {
        try {
            currentUrl = cancelUrl;
            loadUrl("");

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

            dialog.dismiss();
        } catch (Exception e) {
            // cancel error
        }
    }

    /**
     * Closing the OAuth prompt hides the overlay that showOauthDialog raised and loads cancelUrl.
     */
    private void onSignInDialogClose(Dialog dialog, View view) {
        try {
            loadingLayout.setVisibility(View.GONE);
            currentUrl = cancelUrl;
            loadUrl("");
            dialog.dismiss();
        } catch (Exception e) {
            // dialog close error
        }
    }

    /**
     * One tick of the refresh loop, syncing the player bar with AppSettings every second. A
     * non-empty AppSettings.searchText is handled as an action reply after the loop is stopped.
     * Volume and mute come from shuffleMode and scanProgress, the play or pause button from the
     * state code in AppSettings.userName, and the scrolling title from AppSettings.yearFilter, the
     * title startPlayback stores.
     */
    private void updatePlayerUi() {
        // The overlay stays hidden only while unauthorized and monitoring; otherwise each tick
        // shows it.
        if (!AppSettings.isAuthorized && AppSettings.isSearching) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        if (!AppSettings.searchText.equals("")) {
            cancelPendingTasks();
            handleJsonResponse(AppSettings.searchText);
        }

        isIdle = true;

        volumeBar.setProgress(AppSettings.shuffleMode);

        if (AppSettings.scanProgress == 1) {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        } else {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }

        // The model prefix is the part of albumArtPath before the first underscore, so ABC_123
        // gives ABC; only models listed in playCodes on the threshold firmware or newer get
        // separate play and pause buttons.
        String modelPrefix = AppSettings.albumArtPath.split("_")[0];

        if (AppSettings.firmwareVersion >= 20191224 && Arrays.asList(AppSettings.playCodes).contains(modelPrefix)) {
            // State code 9 shows the play button and any other code the pause button.
            if (AppSettings.userName.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

        // Codes 1 and 3 show the connecting text and 99 the wait text. Any other code shows the
        // current title in the external-app bar when that bar is on and differs, and otherwise in
        // the player bar unless it already reads the same.
        if (!AppSettings.userName.equals("1") && !AppSettings.userName.equals("3")) {
            if (AppSettings.userName.equals("99")) {
                playingText.setText(R.string.pls_wait);
            } else {
                if (!AppSettings.yearFilter.equals("")) {
                    if (AppSettings.shareUrl.equals("Y") && !spotifyText.getText().equals(AppSettings.yearFilter)) {
                        spotifyText.setText(AppSettings.yearFilter);
                    } else if (playingText.getText().equals(AppSettings.yearFilter)) {
                        return;
                    } else {
                        playingText.setText(AppSettings.yearFilter);
                    }
                }
            }
        } else {
            playingText.setText(R.string.connecting);
        }
    }

    /**
     * Opens helpUrl, set from the OAuth dialog's signup button; an unparsable address or a missing
     * handler falls into the catch.
     */
    private void openHelpUrl(View view) {
        try {
            Uri uri = Uri.parse(helpUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            // help url error
        }
    }

    /**
     * Loads dialogUrl in the embedded web view with JavaScript enabled; PageWebViewClient shows
     * the view when loading ends and reloads the page on the return path.
     */
    private void openOauthWebView(Dialog dialog, View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            webView.requestFocus();
            webView.setWebViewClient(new PageWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(dialogUrl);

            dialog.dismiss();
        } catch (Exception e) {
            // webview error
        }
    }

    /**
     * Runs on the worker thread from loadPageAsync. It always fetches currentUrl, sending
     * AppSettings.yearKey as the Authorization header with 3000 ms connect and read timeouts, and
     * stores the body in initialJson. Lines are joined without separators. urlParam and
     * messageParam only pass through to handleDialogMessage.
     */
    private void fetchPageInBackground(String urlParam, String messageParam) {
        Message msg;
        Bundle b1;

        try {
            URL url = new URL(currentUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", AppSettings.yearKey);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            initialJson = sb.toString();
        } catch (Exception e) {
            // A network or read failure leaves an empty body, which handleDialogMessage treats as
            // an empty page.
            initialJson = "";
        } finally {
            // Posting from finally means the main thread hears back after success and failure
            // alike; dialogHandler was created on the main thread in onCreate.
            b1 = new Bundle();
            b1.putString("op", urlParam);
            b1.putString("title", messageParam);
            msg = new Message();
            msg.setData(b1);
            dialogHandler.sendMessage(msg);
        }
    }

    /**
     * Parses a further page on a worker thread. Rows and stream objects go into local lists and
     * reach the main thread through listHandler, where appendItems merges them. The row count goes
     * into the bundle read by displayItems; a parse that fails before that point leaves no count,
     * which is read as zero.
     */
    private void parseItemsInBackground(String jsonString) {
        int length;
        Bundle b1 = new Bundle();
        final ArrayList<HashMap<String, String>> newItems = new ArrayList<>();
        final JSONArray newStreams = new JSONArray();

        try {
            if (jsonString.equals("")) {
                refreshLayout.setLoading(false);
            } else {
                JSONObject json_obj = new JSONObject(jsonString);

                String itemJson = json_obj.getString("id");
                currentItems = new JSONArray(itemJson);

                String dataJson = json_obj.getString("content");

                // Unlike processResponse, skipJson is replaced only when this page carries a skip
                // value.
                if (json_obj.has("skip")) {
                    skipJson = json_obj.getString("skip");
                }

                if (json_obj.has("description") && serviceName.equals("qobuz")) {
                    infoText = json_obj.getString("description");
                } else {
                    infoText = null;
                }

                activity.invalidateOptionsMenu();

                JSONObject data_obj = new JSONObject(dataJson);

                String responseData = jsonString;
                if (data_obj.has("entries")) {
                    responseData = data_obj.getString("entries");
                }

                nextPageUrl = "";
                // nextPageUrl is refilled only from this page's pagination, so the last page stops
                // further loads.
                if (jsonString.contains("\"pagination\"")) {
                    String metaJson = data_obj.getString("pagination");

                    if (metaJson.contains("next")) {
                        JSONObject meta_obj = new JSONObject(metaJson);
                        nextPageUrl = meta_obj.getString("next");
                    }
                }

                // An empty entries string leaves an empty array, so a count of 0 reaches
                // displayItems.
                currentItems = new JSONArray();

                if (!responseData.equals("")) {
                    currentItems = new JSONArray(responseData);
                }

                length = currentItems.length();

                b1.putInt("count", length);

                String itemId;
                String itemTitle;
                String itemDesc;
                String itemUrl;
                String itemImage;
                String itemFormat;
                JSONObject item_obj;
                JSONArray content_ary;
                JSONArray streams_ary;
                JSONObject stream_obj;

                if (currentItems.length() != 0) {
                    for (int i = 0; i < length; i++) {
                        item_obj = currentItems.getJSONObject(i);

                        itemId = item_obj.optString("id", "");
                        itemTitle = item_obj.optString("title", "");
                        itemUrl = item_obj.optString("url", "");

                        String itemArtist = item_obj.optString("artist", "");
                        String itemAlbum = item_obj.optString("album", "");

                        itemDesc = item_obj.optString("description", "");

                        String itemActions = item_obj.optString("actions", "");

                        String streamJson = item_obj.optString("streams", "");
                        itemImage = item_obj.optString("images", "");

                        // Title, artist and album may be nested JSON: an array title yields its
                        // first element, and artist or album objects yield their title field. A
                        // value that fails to parse keeps its raw text, because the error is
                        // caught per item.
                        try {
                            if (itemTitle.contains("[\"")) {
                                content_ary = new JSONArray(itemTitle);
                                if (content_ary.length() > 0) {
                                    itemTitle = content_ary.get(0).toString();
                                }
                            }

                            if (!itemArtist.equals("")) {
                                JSONObject artistJson = new JSONObject(itemArtist);
                                itemArtist = artistJson.getString("title");
                            }

                            if (!itemAlbum.equals("")) {
                                JSONObject albumJson = new JSONObject(itemAlbum);
                                itemAlbum = albumJson.getString("title");
                            }
                        } catch (Exception e) {
                            // mapping error
                        }

                        HashMap<String, String> item_map = new HashMap<>();

                        item_map.put("id", itemId);
                        item_map.put("title", itemTitle);
                        item_map.put("artist", itemArtist);
                        item_map.put("album", itemAlbum);
                        item_map.put("desc", itemDesc);
                        item_map.put("actions", itemActions);
                        // num is the running row number; getView uses it as the image view tag so
                        // artwork that arrives later finds its row.
                        item_map.put("num", String.valueOf(itemCount));

                        String imageUrl = "";

                        // The second image is preferred and the first used when there is no second
                        // or it has no url: images [a, b] give b and [a] gives a.
                        if (!itemImage.equals("")) {
                            content_ary = new JSONArray(itemImage);

                            if (content_ary.length() > 1) {
                                imageUrl = content_ary.getJSONObject(1).optString("url");
                            }

                            if (imageUrl.equals("")) {
                                imageUrl = content_ary.getJSONObject(0).optString("url");
                            }

                            item_map.put("image", imageUrl);
                        }

                        // Only the first stream counts. Playable rows get format and stream plus a
                        // matching entry in the stream list; other rows keep their url for
                        // navigation.
                        if (!streamJson.equals("")) {
                            streams_ary = new JSONArray(streamJson);

                            itemFormat = streams_ary.getJSONObject(0).optString("title");
                            String streamUrl = streams_ary.getJSONObject(0).optString("url");

                            item_map.put("format", itemFormat);
                            item_map.put("stream", streamUrl);

                            stream_obj = new JSONObject();

                            stream_obj.put("id", itemId);
                            stream_obj.put("name", itemTitle);
                            stream_obj.put("format", itemFormat);
                            stream_obj.put("stream", streamUrl);
                            stream_obj.put("image", imageUrl);
                            stream_obj.put("artist", itemArtist);
                            stream_obj.put("album", itemAlbum);
                            stream_obj.put("desc", itemDesc);

                            newStreams.put(stream_obj);
                        } else {
                            item_map.put("url", itemUrl);
                        }

                        itemCount++;
                        newItems.add(item_map);
                    }
                } else {
                    refreshLayout.setLoading(false);
                }
            }
        } catch (Exception e) {
            // parse error
        } finally {
            // The gate reopens and the merge is posted from finally, even after a parse error, so
            // the load indicator and monitoring are settled on the main thread.
            isIdle = true;
            Message msg = new Message();
            msg.setData(b1);
            listHandler.post(() -> appendItems(newItems, newStreams, msg));
        }
    }

    /**
     * Both buttons of the notice from showTrackNotAvailable leave the page through
     * sendBackCommand.
     */
    private void onNoTrackCloseClicked(Dialog dialog, View view) {
        isIdle = true;
        loadingLayout.setVisibility(View.VISIBLE);
        sendBackCommand();
        dialog.dismiss();
    }

    private void onNoTrackOkClicked(Dialog dialog, View view) {
        isIdle = true;
        loadingLayout.setVisibility(View.VISIBLE);
        sendBackCommand();
        dialog.dismiss();
    }

    /**
     * Pull-to-refresh only ends the spinner; the page is not reloaded.
     */
    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Load-more handler: without a next link, or while busy, it only ends the load indicator;
     * otherwise loadUrl with Y fetches nextPageUrl and the result is appended to the list.
     */
    private void onLoadMore() {
        if (nextPageUrl.equals("") || !isIdle) {
            refreshLayout.setLoading(false);
        } else {
            loadUrl("Y");
        }
    }

    /**
     * Opens the now-playing screen, using the cloud music screen when AppSettings.cacheKey is set
     * and the plain player otherwise; BPM is the same last argument startPlayback passes when a
     * selection repeats the current track.
     */
    private void onPlayerLayoutClick(View view) {
        if (isIdle) {
            isIdle = false;
            cancelPendingTasks();

            if (!AppSettings.cacheKey.equals("")) {
                activity.openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            } else {
                activity.openPlayer(AppSettings.albumArtPath, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            }
        }
    }

    /**
     * Same as tapping the player bar, but from the back-to-playing button and with errors
     * swallowed.
     */
    private void onBackPlayClick(View view) {
        try {
            if (isIdle) {
                isIdle = false;
                cancelPendingTasks();

                if (!AppSettings.cacheKey.equals("")) {
                    activity.openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
                } else {
                    activity.openPlayer(AppSettings.albumArtPath, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
                }
            }
        } catch (Exception e) {
            // back to playing error
        }
    }

    /**
     * Stop drops pending polls, then sendStopCommand shows the stop text and hides the bar once
     * the session is ready.
     */
    private void onStopClick(View view) {
        if (isIdle) {
            isIdle = false;
            cancelPendingTasks();
            sendStopCommand();
        }
    }

    /**
     * Play and pause both close the gate and call applyPlayState, whose second stage reopens it.
     */
    private void onPlayClick(View view) {
        if (isIdle) {
            isIdle = false;
            applyPlayState("play");
        }
    }

    private void onPauseClick(View view) {
        if (isIdle) {
            isIdle = false;
            applyPlayState("pause");
        }
    }

    /**
     * Touch handler of the muted icon. ACTION_DOWN only drops pending work and consumes the event;
     * ACTION_UP with the gate open unmutes at the stored volume, so a volume of 12 gives
     * setvol?vol=12&mute=0. Returning true for every event means no click is dispatched.
     */
    private boolean onUnmuteTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (isIdle) {
                cancelPendingTasks();
            }

            return true;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP && isIdle) {
            isIdle = false;
            muteButton.setVisibility(View.GONE);
            volumeButton.setVisibility(View.VISIBLE);
            commandUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
            sendVolumeCommand();
        }

        return true;
    }

    /**
     * Mirror of onUnmuteTouch for the volume icon: releasing it shows the muted icon and sends
     * mute=1 at the stored volume.
     */
    private boolean onMuteTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (isIdle) {
                cancelPendingTasks();
            }

            return true;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP && isIdle) {
            isIdle = false;
            muteButton.setVisibility(View.VISIBLE);
            volumeButton.setVisibility(View.GONE);
            commandUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
            sendVolumeCommand();
        }

        return true;
    }

    private void onSpotifyTextClick(View view) {
        openSpotifyApp();
    }

    private void onOpenSpotifyButtonClick(View view) {
        openSpotifyApp();
    }

    /**
     * Main-thread receiver of fetch results. The page code is the second element of initialJson's
     * id array; an error code triggers one re-authenticated retry through waitAndLoad, Y in the
     * title slot appends the page in the background, and anything else renders it as a new page.
     * Returning true marks the message handled.
     */
    private boolean handleDialogMessage(Message msg) {
        try {
            String urlParam = "";
            String messageParam = "";
            String code = "";

            Bundle b = msg.getData();
            if (b != null) {
                urlParam = b.getString("op", "");
                messageParam = b.getString("title", "");
                if (!initialJson.equals("")) {
                    JSONObject json_obj = new JSONObject(initialJson);
                    JSONArray idJson = new JSONArray(json_obj.getString("id"));
                    code = idJson.get(1).toString();
                }
            }

            // retried blocks a second error from looping; every other outcome clears it so the
            // next failing fetch gets its own retry.
            if (code.equals("error") && !retried) {
                waitAndLoad(urlParam, messageParam);
            } else if (messageParam.equals("Y")) {
                retried = false;
                runLoadAsync(initialJson);
            } else {
                retried = false;
                isIdle = true;
                processResponse(initialJson);
            }
        } catch (Exception e) {
            // handler error
        }

        return true;
    }

    /**
     * Runs with the bundle built by parseItemsInBackground; a missing count is read as 0. If
     * displaying throws, the page is rendered as empty.
     */
    private boolean handleListMessage(Message msg) {
        try {
            Bundle b1 = msg.getData();
            if (b1 != null) {
                displayItems(b1.getInt("count", 0));
            } else {
                processResponse("");
            }
        } catch (Exception e) {
            processResponse("");
        }
        return true;
    }

    /**
     * Closes the info dialog from the options menu and reopens the gate the menu closed.
     */
    private void onInfoDismiss(View view) {
        isIdle = true;
        actionDialog.dismiss();
    }

    /**
     * Stops background work tied to this screen: clears AppSettings.isSearching, removes every
     * queued runnable of pollHandler and refreshHandler, which ends any wait chain and the refresh
     * loop, and hides the player bar when artworkUrl is N. It never changes isIdle.
     */
    private void cancelPendingTasks() {
        try {
            AppSettings.isSearching = false;
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            if (AppSettings.artworkUrl.equals("N")) {
                playerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // cancel error
        }

    }

    /**
     * Shows a message dialog for a JSON page. A missing description falls back to message and then
     * to the localized error, and clears dialogUrl so confirming only closes. A back or finish
     * button supplies the confirm label and the address loaded on confirm.
     */
    private void showAlertDialog(String jsonText) {
        try {
            JSONObject json_obj = new JSONObject();
            if (!jsonText.equals("")) {
                json_obj = new JSONObject(jsonText);
            }

            String message = json_obj.optString("description", "");
            if (message.equals("")) {
                message = json_obj.optString("message", getString(R.string.error));
                dialogUrl = "";
            }

            String buttonsJson = json_obj.optString("buttons", "");
            String okLabel = getString(R.string.ok);

            if (!buttonsJson.equals("")) {
                JSONArray buttons_ary = new JSONArray(buttonsJson);
                for (int i = 0; i < buttons_ary.length(); i++) {
                    JSONObject button_obj = buttons_ary.getJSONObject(i);
                    // A button id is a JSON array string whose third element is its role, so an id
                    // of ["x","y","back"] gives back.
                    String buttonId = new JSONArray(button_obj.optString("id")).get(2).toString();

                    switch (buttonId) {
                        case "back":
                        case "finish":
                            okLabel = button_obj.optString("title", okLabel);
                            dialogUrl = button_obj.optString("url", "");
                            break;
                    }
                }
            }

            View view = View.inflate(getActivity(), R.layout.alert, null);
            TextView titleTextView = view.findViewById(R.id.tv_alert_title);
            TextView msgTextView = view.findViewById(R.id.tv_alert_msg);
            TextView okTextView = view.findViewById(R.id.tv_ok);
            ImageView closeImageView = view.findViewById(R.id.iv_close);

            titleTextView.setText(pageTitle);
            msgTextView.setText(message);

            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            // The close icon and the confirm text both load dialogUrl when it is set and otherwise
            // only hide the overlay.
            closeImageView.setOnClickListener(view1 -> onAlertOkClicked(dialog, view1));
            okTextView.setText(okLabel);
            okTextView.setOnClickListener(view1 -> onAlertActionClicked(dialog, view1));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            // Bad JSON or a failed inflation reopens the gate instead of showing a dialog.
            isIdle = true;
        }
    }

    /**
     * Builds the text-and-select dialog for choose and search pages. A text field sets the key
     * parameter name, label, hint and required flag, a select field the option parameter name and
     * spinner options, and a hidden field the extra parameter name. These names are static and
     * only assigned here, so a field type missing from this page keeps the name set by an earlier
     * dialog.
     */
    private void showInputDialog(String jsonText) {
        try {
            JSONObject json_obj = new JSONObject();
            JSONObject options_obj = new JSONObject();

            if (!jsonText.equals("")) {
                json_obj = new JSONObject(jsonText);
            }

            String description = json_obj.optString("description", "");
            String fieldsJson = json_obj.optString("fields", "");
            String buttonsJson = json_obj.optString("buttons", "");

            String keyTitle = "";
            String selectTitle = "";

            if (!fieldsJson.equals("")) {
                JSONArray fields_ary = new JSONArray(fieldsJson);
                for (int i = 0; i < fields_ary.length(); i++) {
                    JSONObject field_obj = fields_ary.getJSONObject(i);
                    String fieldType = field_obj.optString("type");
                    JSONArray fieldId;

                    switch (fieldType) {
                        case "text":
                            fieldId = field_obj.optJSONArray("id");
                            if (fieldId != null) {
                                keyParamName = fieldId.get(2).toString();
                            }
                            keyTitle = field_obj.optString("title", "");
                            keyHint = field_obj.optString("description", "");
                            fieldRequired = field_obj.optBoolean("required", false);
                            break;
                        case "select":
                            fieldId = field_obj.optJSONArray("id");
                            if (fieldId != null) {
                                itemParamName = fieldId.get(2).toString();
                            }
                            selectTitle = field_obj.optString("title", "");
                            options_obj = new JSONObject(field_obj.optString("options"));
                            break;
                        case "hidden":
                            fieldId = field_obj.optJSONArray("id");
                            if (fieldId != null) {
                                extraParamName = fieldId.get(2).toString();
                            }
                            break;
                    }
                }
            }

            String submitLabel = getString(R.string.submit);
            String cancelLabel = getString(R.string.cancel);

            if (!buttonsJson.equals("")) {
                JSONArray buttons_ary = new JSONArray(buttonsJson);
                for (int i = 0; i < buttons_ary.length(); i++) {
                    JSONObject button_obj = buttons_ary.getJSONObject(i);
                    String buttonId = new JSONArray(button_obj.optString("id")).get(2).toString();

                    // Submit or finish take the button's own url, forward takes the page url, and
                    // cancel sets cancelUrl; when several buttons match, the last one wins.
                    switch (buttonId) {
                        case "submit":
                        case "finish":
                            submitLabel = button_obj.optString("title", submitLabel);
                            dialogUrl = button_obj.optString("url", "");
                            break;
                        case "forward":
                            submitLabel = button_obj.optString("title", submitLabel);
                            dialogUrl = json_obj.optString("url", "");
                            break;
                        case "cancel":
                            cancelLabel = button_obj.optString("title", cancelLabel);
                            cancelUrl = button_obj.optString("url", "");
                            break;
                    }
                }
            }

            View view = View.inflate(getActivity(), R.layout.enter_select, null);
            TextView titleTextView = view.findViewById(R.id.tv_title);
            TextView msgTextView = view.findViewById(R.id.text_es_msg);
            TextView keyTextView = view.findViewById(R.id.text_key);
            TextView selectTextView = view.findViewById(R.id.text_sp);
            TextView cancelTextView = view.findViewById(R.id.tv_cancel);
            TextView okTextView = view.findViewById(R.id.tv_ok);
            ImageView closeImageView = view.findViewById(R.id.iv_close);
            final EditText keyEditText = view.findViewById(R.id.edit_key);
            final Spinner spinner = view.findViewById(R.id.sp_show);

            keyTextView.setVisibility(View.VISIBLE);
            keyEditText.setVisibility(View.VISIBLE);

            // Keys and labels are added in lockstep, so spinner position i always maps to
            // selectKeys entry i; apart from the move below, they follow the options object's key
            // order.
            selectCount = options_obj.length();
            if (selectCount > 0) {
                selectKeys = new ArrayList<>();
                List<String> selectLabels = new ArrayList<>();

                Iterator<String> iterator = options_obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String label = options_obj.get(key).toString();

                    // the "new" option is always listed first
                    if (key.equals("new")) {
                        selectKeys.add(0, key);
                        selectLabels.add(0, label);
                    } else {
                        selectKeys.add(key);
                        selectLabels.add(label);
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item, selectLabels);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                spinner.setAdapter(adapter);
                selectTextView.setText(selectTitle);
            } else {
                selectTextView.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }

            titleTextView.setText(pageTitle);
            msgTextView.setText(description);

            // Without a text title the text row is hidden, which also disables the required check
            // in onSelectSubmit because that check applies only to a visible field.
            if (keyTitle.equals("")) {
                keyTextView.setVisibility(View.GONE);
                keyEditText.setVisibility(View.GONE);
            } else {
                keyTextView.setText(keyTitle);
                keyEditText.setHint(keyHint);
            }

            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            // Close and cancel both load cancelUrl; only the confirm text submits.
            closeImageView.setOnClickListener(view1 -> onKeyDialogClose(keyEditText, dialog, view1));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            okTextView.setText(submitLabel);
            okTextView.setOnClickListener(view1 -> onSelectSubmit(keyEditText, spinner, dialog, view1));
            cancelTextView.setText(cancelLabel);
            cancelTextView.setOnClickListener(view1 -> onLoginDismiss(keyEditText, dialog, view1));
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            // input dialog error
        }
    }

    /**
     * Builds the username and password dialog. A few services get a fixed sign-up address, one of
     * them with its own link text, and any other service hides the link. The titles of the text
     * and password fields become the static labels onLoginSubmit uses, falling back to ID and the
     * localized password word. Any failure goes back a level instead.
     */
    private void showLoginDialog(String service, String jsonText) {
        try {
            String signUpLabel = getString(R.string.sign_up);
            // Cleared first, so a service without a sign-up address hides the link.
            signUpUrl = "";

            switch (service) {
                case "aldilife":
                    signUpUrl = "https://www.aldilife.com/";
                    break;
                case "deezer":
                    signUpUrl = "http://dzr.fm/airable";
                    break;
                case "hofer":
                    signUpUrl = "https://www.hoferlife.at/";
                    break;
                case "napster":
                    signUpUrl = "http://www.napster.com/";
                    break;
                case "qobuz":
                    signUpUrl = "https://www.qobuz.com/de-de/music/streaming/offers?utm_source=partner&utm_medium=api-integration&utm_campaign=exampleapp&qbzs=partner&qbzc=exampleapp";
                    signUpLabel = "FREE TRIAL";
                    break;
                case "tidal":
                    signUpUrl = "http://tidal.com/try-now";
                    break;
            }

            JSONObject json_obj = new JSONObject();
            if (!jsonText.equals("")) {
                json_obj = new JSONObject(jsonText);
            }

            String description = json_obj.optString("description", "");
            String fieldsJson = json_obj.optString("fields", "");
            String buttonsJson = json_obj.optString("buttons", "");

            String idHint = "";
            String passwordHint = "";

            if (!fieldsJson.equals("")) {
                JSONArray fields_ary = new JSONArray(fieldsJson);
                for (int i = 0; i < fields_ary.length(); i++) {
                    JSONObject field_obj = fields_ary.getJSONObject(i);
                    String fieldType = field_obj.optString("type");

                    switch (fieldType) {
                        case "text":
                            keyLabel = field_obj.optString("title", "");
                            idHint = field_obj.optString("description", "");
                            break;
                        case "password":
                            passwordLabel = field_obj.optString("title", "");
                            passwordHint = field_obj.optString("description", "");
                            break;
                    }
                }
            }

            String submitLabel = getString(R.string.submit);
            String cancelLabel = getString(R.string.cancel);

            if (!buttonsJson.equals("")) {
                JSONArray buttons_ary = new JSONArray(buttonsJson);
                for (int i = 0; i < buttons_ary.length(); i++) {
                    JSONObject button_obj = buttons_ary.getJSONObject(i);
                    String buttonId = new JSONArray(button_obj.optString("id")).get(2).toString();

                    switch (buttonId) {
                        case "submit":
                        case "finish":
                            submitLabel = button_obj.optString("title", submitLabel);
                            dialogUrl = button_obj.optString("url", "");
                            break;
                        case "cancel":
                            cancelLabel = button_obj.optString("title", cancelLabel);
                            cancelUrl = button_obj.optString("url", "");
                            break;
                    }
                }
            }

            View view = View.inflate(getActivity(), R.layout.login, null);
            TextView titleTextView = view.findViewById(R.id.tv_login_title);
            TextView msgTextView = view.findViewById(R.id.tv_login_msg);
            TextView idTextView = view.findViewById(R.id.tv_id);
            TextView passwordTextView = view.findViewById(R.id.tv_pw);
            TextView signUpTextView = view.findViewById(R.id.tv_sign_up);
            TextView cancelTextView = view.findViewById(R.id.tv_cancel);
            TextView okTextView = view.findViewById(R.id.tv_ok);
            ImageView closeImageView = view.findViewById(R.id.iv_close);
            final EditText idEditText = view.findViewById(R.id.edit_id);
            final EditText passwordEditText = view.findViewById(R.id.edit_pw);
            final ImageButton visibilityButton = view.findViewById(R.id.ib_visibility);
            final ImageButton visibilityOffButton = view.findViewById(R.id.ib_visibility_off);

            titleTextView.setText(pageTitle);
            msgTextView.setText(description);

            // Blank labels fall back to defaults, so the validation toast always names a field.
            if (keyLabel.equals("")) {
                keyLabel = "ID";
            }

            if (passwordLabel.equals("")) {
                passwordLabel = getString(R.string.pw);
            }

            idTextView.setText(keyLabel);
            idEditText.setHint(idHint);
            passwordTextView.setText(passwordLabel);
            passwordEditText.setHint(passwordHint);

            // The two eye buttons switch between masked and visible text through showPassword and
            // unmaskPassword.
            visibilityButton.setOnClickListener(view1 -> showPassword(visibilityButton, visibilityOffButton, passwordEditText, view1));
            visibilityOffButton.setOnClickListener(view1 -> unmaskPassword(visibilityButton, visibilityOffButton, passwordEditText, view1));

            // The sign-up text is underlined over its full length.
            SpannableString signUpText = new SpannableString(signUpLabel);
            signUpText.setSpan(new UnderlineSpan(), 0, signUpText.length(), 0);
            signUpTextView.setText(signUpText);

            if (signUpUrl.equals("")) {
                signUpTextView.setVisibility(View.GONE);
            } else {
                signUpTextView.setVisibility(View.VISIBLE);
                signUpTextView.setOnClickListener(view1 -> openSignUpPage(view1));
            }

            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            closeImageView.setOnClickListener(view1 -> onLoginCloseClicked(idEditText, dialog, view1));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            okTextView.setText(submitLabel);
            okTextView.setOnClickListener(view1 -> onLoginSubmit(idEditText, passwordEditText, dialog, view1));
            cancelTextView.setText(cancelLabel);
            cancelTextView.setOnClickListener(view1 -> onLoginCancelClicked(idEditText, dialog, view1));
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            // On any failure the screen goes back a level through sendBackCommand.
            sendBackCommand();
        }
    }

    /**
     * Prepares the OAuth prompt. The signup button sets helpUrl, the oauth button sets dialogUrl
     * and the cancel button sets cancelUrl; confirming loads dialogUrl in the embedded web view.
     * The overlay is raised at the start and stays up until a button is used.
     */
    private void showOauthDialog(String jsonText) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            // For one service a StopRequestScheduler is created and the player bar marked off
            // before sign-in starts.
            if (AppSettings.cacheKey.equals("amazon")) {
                new StopRequestScheduler();
                AppSettings.artworkUrl = "N";
            }

            JSONObject json_obj = new JSONObject();
            if (!jsonText.equals("")) {
                json_obj = new JSONObject(jsonText);
            }

            String description = json_obj.optString("description", "");
            String buttonsJson = json_obj.optString("buttons", "");

            String cancelLabel = getString(R.string.cancel);
            String signUpLabel = getString(R.string.sign_up);
            String submitLabel = getString(R.string.submit);

            if (!buttonsJson.equals("")) {
                JSONArray buttons_ary = new JSONArray(buttonsJson);
                for (int i = 0; i < buttons_ary.length(); i++) {
                    JSONObject button_obj = buttons_ary.getJSONObject(i);
                    String buttonId = new JSONArray(button_obj.optString("id")).get(2).toString();

                    switch (buttonId) {
                        case "signup":
                            signUpLabel = button_obj.optString("title", signUpLabel);
                            helpUrl = button_obj.optString("url", "");
                            break;
                        case "oauth":
                            submitLabel = button_obj.optString("title", submitLabel);
                            dialogUrl = button_obj.optString("url", "");
                            break;
                        case "cancel":
                            cancelLabel = button_obj.optString("title", cancelLabel);
                            cancelUrl = button_obj.optString("url", "");
                            break;
                    }
                }
            }

            // URL-safe Base64 of the signed return address, without the last padding character
            String encodedReturn = Base64.encodeToString(("{\"airmusic://airable-sign-in\",\""
                    + new ServerAuthenticator().md5(AppSettings.artistKey + ":airmusic://airable-sign-in") + "\"}").getBytes(), Base64.NO_WRAP)
                    .replace("+", "-").replace("/", "_");
            String returnParam = encodedReturn.substring(0, encodedReturn.length() - 1);
            // The shortened value replaces the :return: placeholder in dialogUrl; an address
            // without the placeholder stays as it is.
            dialogUrl = dialogUrl.replace(":return:", returnParam);

            View view = View.inflate(getActivity(), R.layout.alert, null);
            TextView titleTextView = view.findViewById(R.id.tv_alert_title);
            TextView msgTextView = view.findViewById(R.id.tv_alert_msg);
            TextView signUpTextView = view.findViewById(R.id.tv_op);
            TextView okTextView = view.findViewById(R.id.tv_ok);
            ImageView closeImageView = view.findViewById(R.id.iv_close);

            titleTextView.setText(pageTitle);
            msgTextView.setText(description);
            signUpTextView.setVisibility(View.VISIBLE);

            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            // Close hides the overlay and loads cancelUrl, the signup text opens helpUrl, and the
            // confirm text opens the web view.
            closeImageView.setOnClickListener(view1 -> onSignInDialogClose(dialog, view1));
            signUpTextView.setText(signUpLabel);
            signUpTextView.setOnClickListener(view1 -> openHelpUrl(view1));
            okTextView.setText(submitLabel);
            okTextView.setOnClickListener(view1 -> openOauthWebView(dialog, view1));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            // oauth dialog error
        }
    }

    /**
     * Starts the one-second player refresh and sets AppSettings.isSearching for updatePlayerUi. A
     * ServiceStarter is created only when JobScheduler has no pending job with the fixed id.
     * Earlier refresh runnables are removed before a new handler takes over, so repeated calls
     * leave a single loop on refreshHandler.
     */
    private void startMonitoring() {
        try {
            AppSettings.isSearching = true;

            JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean jobPending = false;
            Iterator<JobInfo> jobs = scheduler.getAllPendingJobs().iterator();
            while (jobs.hasNext()) {
                if (jobs.next().getId() == 3388200) {
                    jobPending = true;
                    break;
                }
            }

            if (!jobPending) {
                new ServiceStarter(activity);
            }

            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }

            refreshHandler = new Handler();
            // Each tick either drops pending work and calls sendStopCommand when
            // AppSettings.isLinkingInProgress is set, or updates the bar and schedules the next
            // tick a second later.
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isLinkingInProgress) {
                        cancelPendingTasks();
                        sendStopCommand();
                    } else {
                        updatePlayerUi();
                        refreshHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            // monitoring error
        }
    }

    /**
     * Adapter over the row maps of the result list. Its string fields are scratch values
     * overwritten by getView and the click handlers; getItem and getItemId return fixed values, so
     * row data is always read from items by position.
     */
    private class ResultListAdapter extends BaseAdapter {
        private String itemId;
        private String itemTitle;
        private String imageUrl;
        private String artist;
        private String album;
        private String actions;
        private String itemUrl;
        private String streamUrl;
        private final LayoutInflater inflater = LayoutInflater.from(activity);
        private final ListView listView;
        private final ArrayList<HashMap<String, String>> items;

        private ResultListAdapter(ListView list, ArrayList<HashMap<String, String>> item) {
            listView = list;
            items = item;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0L;
        }

        /**
         * Views of one row, stored as the row's tag so a recycled row skips the findViewById
         * calls.
         */
        private class ItemViewHolder {
            ImageView picView;
            ImageView moreView;
            TextView titleView;
            TextView artistView;
            TextView albumView;
        }

        /**
         * Binds one row: title, optional artist and album, a bundled service logo or downloaded
         * artwork, the more icon when actions exist, and a click handler that navigates, plays, or
         * shows the not-available notice.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            HashMap<String, String> hm;
            String num;
            View rowView;
            ResultListAdapter.ItemViewHolder itemViewHolder;

            try {
                hm = items.get(position);

                num = hm.get("num");

                itemId = hm.get("id");
                itemTitle = hm.get("title");
                imageUrl = hm.get("image");
                artist = hm.get("artist");
                album = hm.get("album");
                actions = hm.get("actions");
                itemUrl = hm.get("url");
                streamUrl = hm.get("stream");

                // A recycled row already carries its holder in its tag; a new row is inflated and
                // given one.
                if (view != null) {
                    itemViewHolder = (ResultListAdapter.ItemViewHolder) view.getTag();
                    rowView = view;
                } else {
                    rowView = inflater.inflate(R.layout.list_image, parent, false);

                    try {
                        itemViewHolder = new ResultListAdapter.ItemViewHolder();
                        itemViewHolder.picView = rowView.findViewById(R.id.iv_pic);
                        itemViewHolder.titleView = rowView.findViewById(R.id.tv_item);
                        itemViewHolder.artistView = rowView.findViewById(R.id.tv_artist);
                        itemViewHolder.albumView = rowView.findViewById(R.id.tv_album);
                        itemViewHolder.moreView = rowView.findViewById(R.id.iv_more);
                        rowView.setTag(itemViewHolder);
                    } catch (Exception e) {
                        return rowView;
                    }
                }
            } catch (Exception e) {
                return view;
            }

            try {
                final ResultListAdapter.ItemViewHolder holder = itemViewHolder;
                final HashMap<String, String> itemMap = hm;
                final String tagNum = num;
                Bitmap bmp;

                holder.titleView.setText(itemTitle);
                holder.artistView.setVisibility(View.GONE);

                if (artist == null) {
                    artist = "";
                }

                if (!artist.equals("")) {
                    holder.artistView.setText(artist);
                    holder.artistView.setVisibility(View.VISIBLE);
                }

                holder.albumView.setVisibility(View.GONE);

                if (album == null) {
                    album = "";
                }

                if (!album.equals("")) {
                    holder.albumView.setText(album);
                    holder.albumView.setVisibility(View.VISIBLE);
                }

                holder.picView.setVisibility(View.GONE);

                String itemType;
                String subId;

                // The id array is read as source, type and sub id; only service entries from one
                // source get a bundled logo chosen by sub id, and an unknown sub id gets none.
                if (itemId != null) {
                    JSONArray idJson = new JSONArray(itemId);
                    String source = idJson.get(0).toString();
                    itemType = idJson.get(1).toString();
                    subId = idJson.get(2).toString();

                    if (source.equals("airable") && itemType.equals("service")) {
                        switch (subId) {
                            case "amazon":
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.amazon);
                                break;
                            case "audioboom":
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.audioboom);
                                break;
                            case "deezer":
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.deezer);
                                break;
                            case "napster":
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.napster);
                                break;
                            case "palco":
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.palco);
                                break;
                            case "qobuz":
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.qobuz);
                                break;
                            case "tidal":
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tidal);
                                break;
                            case "soundmachine":
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sm);
                                break;
                            default:
                                bmp = null;
                                break;
                        }

                        if (bmp != null) {
                            holder.picView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        bmp = null;
                    }
                } else {
                    subId = "";
                    itemType = "";
                    bmp = null;
                }

                // The row number tag lets setLoadedImage find this view when artwork arrives; once
                // the view is recycled for another row its tag changes, so artwork for the old row
                // finds nothing.
                holder.picView.setTag(tagNum);

                // Artwork is requested only when there is an image address and no bundled logo; a
                // non-null result from ImageLoader.load is shown at once, and later results arrive
                // through setLoadedImage.
                if (imageUrl != null && bmp == null && !imageUrl.equals("")) {
                    holder.picView.setVisibility(View.VISIBLE);
                    ImageLoader imageLoader = new ImageLoader();
                    bmp = imageLoader.load(imageUrl, (bitmap, tag) -> setLoadedImage(tagNum, bitmap, tag), albumWidth, albumHeight);
                }

                if (bmp != null) {
                    holder.picView.setImageBitmap(bmp);

                    if (subId.equals("soundmachine")) {
                        holder.picView.setBackgroundResource(R.drawable.border_round_white);
                    }
                }

                holder.moreView.setVisibility(View.GONE);

                // Rows with neither a navigation url nor a stream are greyed and open the
                // not-available notice, except directories, which keep their colours and get no
                // click handler; neither kind gets the more icon.
                if ((itemUrl == null || itemUrl.equals("")) && (streamUrl == null || streamUrl.equals(""))) {
                    if (!itemType.equals("directory")) {
                        holder.titleView.setTextColor(getResources().getColor(R.color.gray_light));
                        holder.artistView.setTextColor(getResources().getColor(R.color.gray_light));
                        holder.albumView.setTextColor(getResources().getColor(R.color.gray_light));
                        rowView.setOnClickListener(view14 -> showItemNotAvailable(view14));
                    }
                    return rowView;
                }

                if (actions == null) {
                    actions = "";
                }

                // Only rows with actions get the more icon and a long press, both opening the
                // actions dialog for that row.
                if (!actions.equals("")) {
                    holder.moreView.setVisibility(View.VISIBLE);
                    holder.moreView.setOnClickListener(view1 -> onMoreClick(holder, position, view1));
                    rowView.setOnLongClickListener(view12 -> onItemLongClick(holder, position, view12));
                }

                rowView.setOnClickListener(view13 -> onItemClick(holder, position, itemMap, view13));
            } catch (Exception e) {
                // rendering error
            }

            return rowView;
        }

        /**
         * Shows up to three actions from the row's actions JSON array: the first slot always
         * shows, the second and third appear only when present, and further entries are ignored.
         * An empty string shows nothing and leaves the gate unchanged.
         */
        private void showActionsDialog(String title, String dataJson) {
            try {
                if (dataJson.equals("")) {
                    return;
                }

                actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                View view = View.inflate(getActivity(), R.layout.actions, null);

                TextView titleTextView = view.findViewById(R.id.tv_act_title);
                TextView act1TextView = view.findViewById(R.id.tv_act1);
                TextView act2TextView = view.findViewById(R.id.tv_act2);
                TextView act3TextView = view.findViewById(R.id.tv_act3);
                ImageView closeImageView = view.findViewById(R.id.iv_close);

                titleTextView.setText(title);

                closeImageView.setOnClickListener(view1 -> onActionCloseClick(view1));

                JSONArray req_ary = new JSONArray(dataJson);
                for (int i = 0; i < req_ary.length(); i++) {
                    JSONObject obj = req_ary.getJSONObject(i);

                    String actTitle = obj.optString("title");
                    String actUrl = obj.optString("url");

                    // Each slot captures its own url and passes it to sendActionRequest after the
                    // dialog closes.
                    switch (i) {
                        case 0:
                            act1TextView.setText(actTitle);
                            act1TextView.setOnClickListener(view12 -> onActionFirstClick(actUrl, view12));
                            break;
                        case 1:
                            act2TextView.setVisibility(View.VISIBLE);
                            act2TextView.setText(actTitle);
                            act2TextView.setOnClickListener(view13 -> onActionSecondClick(actUrl, view13));
                            break;
                        case 2:
                            act3TextView.setVisibility(View.VISIBLE);
                            act3TextView.setText(actTitle);
                            act3TextView.setOnClickListener(view14 -> onActionThirdClick(actUrl, view14));
                            break;
                    }
                }

                actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                actionDialog.setContentView(view);
                actionDialog.setCancelable(false);
                actionDialog.show();
            } catch (Exception e) {
                isIdle = true;
            }
        }

        /**
         * Both the more icon and a long press reread the row from items by position before opening
         * the actions dialog.
         */
        private void onMoreClick(ResultListAdapter.ItemViewHolder holder, int position, View view) {
            holder.titleView.requestFocus();

            HashMap<String, String> hm = items.get(position);
            itemTitle = hm.get("title");
            actions = hm.get("actions");
            showActionsDialog(itemTitle, actions);
        }

        private boolean onItemLongClick(ResultListAdapter.ItemViewHolder holder, int position, View view) {
            holder.titleView.requestFocus();

            HashMap<String, String> hm = items.get(position);
            itemTitle = hm.get("title");
            actions = hm.get("actions");
            showActionsDialog(itemTitle, actions);
            return true;
        }

        private void onActionThirdClick(String dataUrl, View view) {
            actionDialog.dismiss();
            sendActionRequest(dataUrl);
        }

        /**
         * Closing reopens the gate in finally, even if dismiss throws.
         */
        private void onActionCloseClick(View view) {
            try {
                actionDialog.dismiss();
            } catch (Exception e) {
                // close error
            } finally {
                isIdle = true;
            }
        }

        private void onActionFirstClick(String dataUrl, View view) {
            actionDialog.dismiss();
            sendActionRequest(dataUrl);
        }

        private void onActionSecondClick(String dataUrl, View view) {
            actionDialog.dismiss();
            sendActionRequest(dataUrl);
        }

        /**
         * Handles a row tap behind the busy gate. Navigation rows reopen the gate, since loadUrl
         * needs it open, load their url as the next page and set the title from the item. Stream
         * rows store the track key, fill the now-playing fields with - - - where a value is
         * missing, and call startPlayback.
         */
        private void onItemClick(ResultListAdapter.ItemViewHolder holder, int position, HashMap hm, View view) {
            holder.titleView.requestFocus();

            String itemFormat;

            try {
                if (!isIdle) {
                    return;
                }

                isIdle = false;
                HashMap<String, String> hm1 = items.get(position);

                itemId = hm1.get("id");
                itemTitle = hm1.get("title");
                imageUrl = hm1.get("image");
                artist = hm1.get("artist");
                album = hm1.get("album");
                itemUrl = hm1.get("url");
                streamUrl = hm1.get("stream");
                itemFormat = (String) hm.get("format");
                String itemMetadata = itemTitle;

                if (itemUrl != null) {
                    isHome = false;
                    currentUrl = itemUrl;
                    isIdle = true;
                    sourceTag = "cloud";

                    loadUrl("");

                    if (actionBar != null) {
                        if (itemTitle != null && itemTitle.contains("[\"")) {
                            JSONArray json_ary = new JSONArray(itemTitle);
                            if (json_ary.length() > 0) {
                                itemMetadata = json_ary.getString(0);
                            }
                        }
                        actionBar.setTitle(itemMetadata);
                        actionBar.setSubtitle("");
                    }
                }

                // Navigation rows stop here; the gate was already reopened above.
                if (streamUrl == null) {
                    return;
                }

                AppSettings.trackKey = "";
            } catch (Exception e) {
                isIdle = true;
                return;
            }

            try {
                if (itemId != null) {
                    JSONArray itemIdJson = new JSONArray(itemId);
                    // The track key is the third element of the id array, the same element
                    // startPlayback matches in streamItems.
                    AppSettings.trackKey = itemIdJson.get(2).toString();
                }

                isIdle = true;
                isListing = false;

                AppSettings.downloadStatus = "";

                if (imageUrl == null) {
                    imageUrl = "";
                }

                if (!imageUrl.equals("")) {
                    AppSettings.downloadStatus = imageUrl;
                }

                // Now-playing fields start as - - - and are replaced by the row's format, artist
                // and album when present.
                AppSettings.authCodeText = "- - -";
                AppSettings.redirectUri = "- - -";
                AppSettings.userRegion = "- - -";

                if (itemFormat == null) {
                    itemFormat = "";
                }

                if (!itemFormat.equals("")) {
                    AppSettings.userRegion = itemFormat;
                }

                if (artist == null) {
                    artist = "";
                }

                if (!artist.equals("")) {
                    AppSettings.redirectUri = artist;
                }

                if (album == null) {
                    album = "";
                }

                if (!album.equals("")) {
                    AppSettings.authCodeText = album;
                }

                startPlayback(itemTitle, streamUrl);
            } catch (Exception e) {
                // item click error
            }
        }

        /**
         * Callback for downloaded artwork: it looks up the image view by row number and does
         * nothing when no view carries that tag. Non-square artwork is centre-cropped into the
         * placeholder size, while square artwork keeps the current layout.
         */
        private void setLoadedImage(String num, Bitmap bmp, String tag) {
            ImageView img = listView.findViewWithTag(num);
            if (img != null && bmp != null) {
                img.setImageBitmap(bmp);
                if (bmp.getWidth() != bmp.getHeight()) {
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setLayoutParams(new LinearLayout.LayoutParams(albumWidth, albumHeight));
                }
            }
        }

        /**
         * Closing the adapter's not-available notice only reopens the gate; unlike the fragment's
         * notice it does not go back.
         */
        private void onNoTrackCloseTap(Dialog dialog, View view) {
            isIdle = true;
            dialog.dismiss();
        }

        private void onNoTrackOkTap(Dialog dialog, View view) {
            isIdle = true;
            dialog.dismiss();
        }

        /**
         * Shows the not-available notice behind the busy gate; both of its buttons close it and
         * reopen the gate, and a failure to build it reopens the gate directly.
         */
        private void showItemNotAvailable(View view) {
            try {
                if (!isIdle) {
                    return;
                }

                isIdle = false;
                View view1 = View.inflate(activity, R.layout.alert, null);
                TextView titleView = view1.findViewById(R.id.tv_alert_title);
                TextView msgView = view1.findViewById(R.id.tv_alert_msg);
                TextView okView = view1.findViewById(R.id.tv_ok);
                ImageView closeView = view1.findViewById(R.id.iv_close);

                titleView.setText(itemTitle);
                msgView.setText(R.string.track_na);

                final Dialog dlg1 = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

                closeView.setOnClickListener(v -> onNoTrackCloseTap(dlg1, v));
                okView.setText(R.string.ok);
                okView.setOnClickListener(v -> onNoTrackOkTap(dlg1, v));

                dlg1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg1.setContentView(view1);
                dlg1.setCancelable(false);
                dlg1.show();
            } catch (Exception e) {
                isIdle = true;
            }
        }
    }

    /**
     * Closing the input dialog loads cancelUrl, hides the keyboard and dismisses.
     */
    private void onKeyDialogClose(EditText editText, Dialog dialog, View view) {
        try {
            currentUrl = cancelUrl;

            loadUrl("");

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

            dialog.dismiss();
        } catch (Exception e) {
            // close error
        }
    }

    /**
     * Package-visible entry for a command reply already in AppSettings.serverResponse. A body that
     * is not a JSON object becomes INVALID_CMD. After a /logout address the cached product data is
     * cleared, and if the player bar is on and the address contains the current cache key, a
     * StopRequestScheduler is created and the bar marked off. Nothing is rendered unless isLoaded
     * is true.
     */
    final void processCommandResponse(String autoAdvance) {
        String responseData = AppSettings.serverResponse;
        boolean failed = false;

        try {
            try {
                new JSONObject(responseData);
            } catch (JSONException e) {
                responseData = "INVALID_CMD";
            }

            if (currentUrl.contains("/logout")) {
                AppSettings.productInstanceJson = null;
                if (AppSettings.artworkUrl.equals("Y") && currentUrl.contains(AppSettings.cacheKey)) {
                    new StopRequestScheduler();
                    AppSettings.artworkUrl = "N";
                }
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            if (isLoaded) {
                // An invalid reply opens the child list with the fixed id 159; Y appends the reply
                // as a further page in the background, keeping the gate and isLoaded closed until
                // displayItems; anything else renders it as a new page.
                if (failed || responseData.contains("INVALID_CMD")) {
                    openChildFragment("159");
                } else if (autoAdvance.equals("Y")) {
                    isIdle = false;
                    isLoaded = false;
                    runLoadAsync(responseData);
                } else {
                    isIdle = true;
                    processResponse(responseData);
                }
            }
        }
    }

    /**
     * Submits the input dialog as a query on dialogUrl. With key parameter q and text a b, select
     * parameter list with key new, and hidden parameter r with value 7, the address becomes
     * dialogUrl?q=a+b&list=new&r=7. Without options the select part is empty, so a text-only
     * dialog yields dialogUrl?q=a+b& followed by any hidden part.
     */
    private void onSelectSubmit(EditText editText, Spinner spinner, Dialog dialog, View view) {
        String streamValue;
        String keywordValue;
        String extraParam = "";

        try {
            String keywordText = editText.getText().toString().trim();

            // The required check applies only while the text box is visible, and the hint doubles
            // as the toast message.
            if (editText.getVisibility() == View.VISIBLE && keywordText.length() == 0 && fieldRequired) {
                editText.requestFocus();
                Toast.makeText(activity, keyHint, Toast.LENGTH_SHORT).show();
            } else {
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }

                loadingLayout.setVisibility(View.VISIBLE);

                if (extraParamName != null) {
                    extraParam = "&" + extraParamName + "=" + extraParamValue;
                }

                streamValue = "";

                if (selectCount > 0) {
                    // ArrayAdapter item ids equal positions, so the selected id indexes selectKeys
                    // directly.
                    int pos = (int) spinner.getSelectedItemId();
                    String streamKey = selectKeys.get(pos).trim();
                    streamValue = itemParamName + "=" + streamKey;
                }

                if (keyParamName != null) {
                    keywordValue = keyParamName + "=" + URLEncoder.encode(keywordText, "UTF-8");
                    currentUrl = dialogUrl + "?" + keywordValue + "&" + streamValue + extraParam;
                } else {
                    currentUrl = dialogUrl + "?" + streamValue + extraParam;
                }

                loadUrl("");
                dialog.dismiss();
            }
        } catch (Exception e) {
            // submit error
        }
    }

    /**
     * Starts a stream behind the busy gate. When a stream list exists and the page is not a
     * programme listing, or the service is one named exception, it finds the track by key and
     * stores its neighbours as the previous and next commands. It keeps the artwork when the same
     * title and address are already playing, records the stream list and listing flag, and opens
     * the cloud music screen at the 1-based position.
     */
    private void startPlayback(String metadata, String url) {
        try {
            if (isIdle) {
                isIdle = false;
                int position;

                String albumFilter = "";

                if (streamItems != null && (!isListing || serviceName.equals("deezer"))) {
                    int index = 0;

                    JSONObject itemObject;

                    // locate the selected track; falls back to index 1 when not found
                    while (true) {
                        if (index >= streamItems.length()) {
                            index = 1;
                            break;
                        }

                        String itemJson = streamItems.getJSONObject(index).getString("id");
                        if (new JSONArray(itemJson).get(2).toString().equals(AppSettings.trackKey)) {
                            break;
                        }

                        index++;
                    }

                    // Worked example with three streams: a match at index 2 gives previous index
                    // 1, position 3 and next index 0, because 3 is past the last index; a match at
                    // index 0 gives no previous, position 1 and next index 1.
                    int pos1 = index - 1;

                    position = index + 1;

                    if (pos1 == -1) {
                        AppSettings.serviceFilter = "";
                        AppSettings.lastCommandSent = "";
                    } else {
                        itemObject = streamItems.getJSONObject(pos1);
                        AppSettings.lastCommandSent = itemObject.getString("stream");
                        AppSettings.serviceFilter = itemObject.getString("name");
                    }

                    int nextIndex = position <= streamItems.length() - 1 ? position : 0;

                    JSONObject next_obj = streamItems.getJSONObject(nextIndex);

                    AppSettings.nextPlayUrl = next_obj.getString("stream");
                    AppSettings.nextPlayName = next_obj.getString("name");
                } else {
                    position = 0;
                }

                // Repeating the current title and address passes BPM and keeps the thumbnail; a
                // new track clears the thumbnail and product data and reloads the latter from
                // skipJson when present.
                if (AppSettings.yearFilter.equals(metadata) && AppSettings.currentPlayUrl.equals(url)) {
                    albumFilter = "BPM";
                } else {
                    AppSettings.thumbnailBitmap = null;
                    AppSettings.productInstanceJson = null;

                    if (!skipJson.equals("")) {
                        AppSettings.productInstanceJson = new JSONObject(skipJson);
                    }
                }

                // The full stream list and the listing flag are stored in AppSettings before the
                // cloud music screen opens.
                AppSettings.pendingPlaylists = streamItems;
                AppSettings.isSearchPending = isListing;
                AppSettings.yearFilter = metadata;
                activity.openCloudMusic(serviceName, position, metadata, url, albumFilter);
            }
        } catch (Exception e) {
            isIdle = true;
        }
    }

    /**
     * Cancel in the input dialog; navigation to cancelUrl sits in finally, so it happens even if
     * hiding the keyboard throws.
     */
    private void onLoginDismiss(EditText editText, Dialog dialog, View view) {
        try {
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // keyboard error
        } finally {
            currentUrl = cancelUrl;
            loadUrl("");
            dialog.dismiss();
        }
    }

    /**
     * Restarts the scrolling titles when the screen returns and, when AppSettings.isFirstRun was
     * set by the external-app launcher, sends the activity home.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (AppSettings.artworkUrl.equals("Y")) {
                if (playingText != null && !AppSettings.yearFilter.equals("")) {
                    playingText.setText(AppSettings.yearFilter);
                    playingText.setSingleLine(true);
                    playingText.setSelected(true);
                    playingText.setFocusable(true);
                }
            }

            if (AppSettings.shareUrl.equals("Y")) {
                if (spotifyText != null && !AppSettings.yearFilter.equals("")) {
                    spotifyText.setText(AppSettings.yearFilter);
                    spotifyText.setSingleLine(true);
                    spotifyText.setSelected(true);
                    spotifyText.setFocusable(true);
                }
            }

            if (AppSettings.isFirstRun) {
                loadingLayout.setVisibility(View.VISIBLE);
                cancelPendingTasks();
                activity.goHome();
            }
        } catch (Exception e) {
            // resume error
        }
    }

    /**
     * Shows and wires the player bar. Models in playCodes on the threshold firmware or newer get a
     * play or pause button chosen by the state code; all others get only the stop button. Tapping
     * the bar opens the now-playing screen only when AppSettings.currentAlbum is Y. The seek bar
     * range comes from AppSettings.volumeLevel and its position from shuffleMode.
     */
    public void setupPlayerControls() {
        int progress;

        try {
            playerLayout.setVisibility(View.VISIBLE);

            String modelPrefix = AppSettings.albumArtPath.split("_")[0];

            if (AppSettings.firmwareVersion >= 20191224 && Arrays.asList(AppSettings.playCodes).contains(modelPrefix)) {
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

            isIdle = true;

            if (AppSettings.currentAlbum.equals("Y")) {
                playerLayout.setOnClickListener(view -> onPlayerLayoutClick(view));
                backPlayButton.setVisibility(View.VISIBLE);
                backPlayButton.setOnClickListener(view -> onBackPlayClick(view));
            }

            stopButton.setOnClickListener(view -> onStopClick(view));
            playButton.setOnClickListener(view -> onPlayClick(view));
            pauseButton.setOnClickListener(view -> onPauseClick(view));

            // A scanProgress of 1 means muted, so only the muted icon stays; any other value keeps
            // only the volume icon.
            progress = AppSettings.scanProgress;
            if (progress == 1) {
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
            }

            muteButton.setOnTouchListener((view, motionEvent) -> onUnmuteTouch(view, motionEvent));
            volumeButton.setOnTouchListener((view, motionEvent) -> onMuteTouch(view, motionEvent));

            volumeBar.setMax(AppSettings.volumeLevel);
            volumeBar.setProgress(AppSettings.shuffleMode);

            // Dragging only rebuilds commandUrl and swaps the icons, with 0 meaning muted: 0 gives
            // setvol?vol=0&mute=1 and 15 gives setvol?vol=15&mute=0. Touch start drops pending
            // work, and release sends the last template when the gate is open.
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    int mute = 0;

                    int progress = seekBar.getProgress();
                    if (progress == 0) {

                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);

                        mute = 1;
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }

                    commandUrl = "http://DDD/setvol?vol=" + i + "&mute=" + mute;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (isIdle) {
                        cancelPendingTasks();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (isIdle) {
                        isIdle = false;
                        sendVolumeCommand();
                    }
                }
            });

            playingText.setText(AppSettings.yearFilter);
            playingText.setSingleLine(true);
            playingText.setSelected(true);
            playingText.setFocusable(true);
        } catch (Exception e) {
            // player setup error
        }
    }

    /**
     * Shows the external-app bar with the current title, points both of its controls at the
     * external-app launcher, and starts monitoring so the title keeps updating.
     */
    public void setupSpotifyControls() {
        try {
            spotifyLayout.setVisibility(View.VISIBLE);

            if (!AppSettings.yearFilter.equals("")) {
                spotifyText.setText(AppSettings.yearFilter);
                spotifyText.setSelected(true);
            }

            spotifyText.setOnClickListener(view -> onSpotifyTextClick(view));
            openSpotifyButton.setOnClickListener(view -> onOpenSpotifyButtonClick(view));
            startMonitoring();
        } catch (Exception e) {
            // spotify setup error
        }
    }

    /**
     * Binds the views inflated in onCreateView and loads the first page: a non-empty currentUrl is
     * fetched, otherwise the JSON passed in the arguments is rendered directly. Both bars start
     * hidden and are set up only when their AppSettings flags allow.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout = rootView.findViewById(R.id.RL);
        loadingLayout = rootView.findViewById(R.id.ll_load);
        loadingLayout.setVisibility(View.VISIBLE);
        webView = rootView.findViewById(R.id.wv);
        webView.setVisibility(View.GONE);
        emptyText = rootView.findViewById(R.id.tv_empty);
        emptyText.setText(R.string.empty);
        listView = rootView.findViewById(R.id.lv);
        playerLayout = rootView.findViewById(R.id.ll_player);
        stopButton = rootView.findViewById(R.id.ib_stop);
        playButton = rootView.findViewById(R.id.ib_play);
        pauseButton = rootView.findViewById(R.id.ib_pause);
        muteButton = rootView.findViewById(R.id.ib_mute);
        volumeButton = rootView.findViewById(R.id.ib_volume);
        volumeBar = rootView.findViewById(R.id.sb);
        playingText = rootView.findViewById(R.id.tv_play_background);
        playingText.setSelected(true);
        backPlayButton = rootView.findViewById(R.id.ib_back_play);
        spotifyLayout = rootView.findViewById(R.id.ll_player_spotify);
        spotifyText = rootView.findViewById(R.id.tv_play_spotify);
        openSpotifyButton = rootView.findViewById(R.id.ib_open_spotify);

        if (!currentUrl.equals("")) {
            loadUrl("");
        } else {
            processResponse(initialJson);
        }

        playerLayout.setVisibility(View.GONE);
        if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y")) {
            setupPlayerControls();
        }

        spotifyLayout.setVisibility(View.GONE);
        if (AppSettings.shareUrl.equals("Y")) {
            setupSpotifyControls();
        }
    }

    /**
     * Wait step that loadUrl queues on pollHandler: it retries every 500 ms until the session is
     * ready, then fetches currentUrl and passes op along, where Y marks a further page.
     */
    public class ReadyWaiter implements Runnable {
        private final String op;

        ReadyWaiter(MusicControlFragment fragment, String op) {
            this.op = op;
        }

        @Override
        public void run() {
            if (AppSettings.isSessionReady) {
                loadPageAsync(currentUrl, op);
            } else {
                pollHandler.postDelayed(this, 500);
            }
        }
    }

    /**
     * Fetch entry that skips the busy gate: it drops pending work, raises the overlay and starts a
     * worker thread for fetchPageInBackground.
     */
    public void loadPageAsync(String urlParam, String messageParam) {
        cancelPendingTasks();
        loadingLayout.setVisibility(View.VISIBLE);
        Runnable runnable = () -> fetchPageInBackground(urlParam, messageParam);
        new Thread(runnable).start();
    }

    /**
     * Runs a row action through the server behind the busy gate. After 100 ms and then 500 ms
     * readiness checks, the action address is appended unchanged to the server's action endpoint
     * and issued; two seconds later, checking every second until ready, the reply goes to
     * handleJsonResponse if a page is loaded.
     */
    private void sendActionRequest(String dataUrl) {
        try {
            if (isIdle) {
                isIdle = false;
                loadingLayout.setVisibility(View.VISIBLE);
                cancelPendingTasks();

                pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String cmdUrl = "http://" + AppSettings.serverAddress + "/AirableAction?url=" + dataUrl;
                            new HttpRequest(cmdUrl, 40000);

                            pollHandler = new Handler();
                            pollHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        if (isLoaded) {
                                            handleJsonResponse(AppSettings.serverResponse);
                                        }
                                    } else {
                                        pollHandler.postDelayed(this, 1000);
                                    }
                                }
                            }, 2000);
                        } else {
                            pollHandler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            isIdle = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Close icon of the message dialog: loads dialogUrl when it is set, otherwise only hides the
     * overlay.
     */
    private void onAlertOkClicked(Dialog dialog, View view) {
        try {
            if (!dialogUrl.equals("")) {
                loadingLayout.setVisibility(View.VISIBLE);
                currentUrl = dialogUrl;
                loadUrl("");
            } else {
                loadingLayout.setVisibility(View.GONE);
            }

            dialog.dismiss();
        } catch (Exception e) {
            // close error
        }
    }

    /**
     * Confirm text of the message dialog; it behaves exactly like the close icon.
     */
    private void onAlertActionClicked(Dialog dialog, View view) {
        try {
            if (!dialogUrl.equals("")) {
                loadingLayout.setVisibility(View.VISIBLE);
                currentUrl = dialogUrl;
                loadUrl("");
            } else {
                loadingLayout.setVisibility(View.GONE);
            }

            dialog.dismiss();
        } catch (Exception e) {
            // action error
        }
    }

    /**
     * Navigation entry that does nothing while the gate is closed. Y switches currentUrl to
     * nextPageUrl for appending and leaves the title and overlay alone; any other value keeps
     * currentUrl, shows the overlay and clears the title. The fetch starts 200 ms later through
     * ReadyWaiter.
     */
    public void loadUrl(String cloudUrl) {
        if (isIdle) {
            isIdle = false;
            cancelPendingTasks();

            if (cloudUrl.equals("Y")) {
                currentUrl = nextPageUrl;
            } else {
                loadingLayout.setVisibility(View.VISIBLE);

                if (actionBar != null) {
                    actionBar.setTitle(null);
                    actionBar.setSubtitle(null);
                }
            }

            pollHandler = new Handler();
            pollHandler.postDelayed(new ReadyWaiter(this, cloudUrl), 200);
        }
    }

    /**
     * Turns currentItems into list rows and the stream list while remembering the first playable
     * entry. Programme listings start that entry at once unless sourceTag is cloud_back; with
     * nothing playable, one service reloads, another shows the not-available notice and the rest
     * show the list. Other pages show the list with pull-to-refresh and load-more. The gate
     * reopens in every case.
     */
    private void populateItems() {
        HashMap<String, String> item_map;
        String itemId;
        String itemTitle;
        String itemDesc;
        String urlValue;
        String itemArtist;
        String itemAlbum;

        String firstTitle = "";
        String firstStream = "";
        String firstImage = "";
        String firstFormat = "";
        String firstArtist = "";
        String firstAlbum = "";
        String firstKey = "";

        try {
            int length = currentItems.length();
            // The stream list restarts with each page rendered here, while listItems was already
            // reset by processResponse.
            streamItems = new JSONArray();

            loadingLayout.setVisibility(View.GONE);

            // itemCount is also the loop index and ends equal to the entry count, which is where
            // parseItemsInBackground continues numbering.
            itemCount = 0;

            JSONObject item_obj;
            JSONArray content_ary;
            JSONArray streams_ary;
            JSONObject stream_obj;

            while (itemCount < length) {
                item_obj = currentItems.getJSONObject(itemCount);

                itemId = item_obj.optString("id", "");
                itemTitle = item_obj.optString("title", "");
                urlValue = item_obj.optString("url", "");

                itemArtist = item_obj.optString("artist", "");
                itemAlbum = item_obj.optString("album", "");

                itemDesc = item_obj.optString("description", "");

                String actionsString = item_obj.optString("actions", "");

                String streamJson = item_obj.optString("streams", "");
                String imageString = item_obj.optString("images", "");

                try {
                    if (itemTitle.contains("[\"")) {
                        content_ary = new JSONArray(itemTitle);
                        if (content_ary.length() > 0) {
                            itemTitle = content_ary.get(0).toString();
                        }
                    }

                    if (!itemArtist.equals("")) {
                        JSONObject artistJson = new JSONObject(itemArtist);
                        itemArtist = artistJson.getString("title");

                        if (itemCount == 0) {
                            firstArtist = itemArtist;
                        }
                    }

                    if (!itemAlbum.equals("")) {
                        JSONObject albumJson = new JSONObject(itemAlbum);
                        itemAlbum = albumJson.getString("title");

                        if (itemCount == 0) {
                            firstAlbum = itemAlbum;
                        }
                    }
                } catch (Exception e) {
                    // mapping error
                }

                item_map = new HashMap<>();

                item_map.put("id", itemId);
                item_map.put("title", itemTitle);
                item_map.put("artist", itemArtist);
                item_map.put("album", itemAlbum);
                item_map.put("desc", itemDesc);
                item_map.put("actions", actionsString);
                item_map.put("num", String.valueOf(itemCount));

                String imageUrl2 = "";

                // Empty text and the literal string null both mean the entry has no images.
                if (!imageString.equals("") && !imageString.equals("null")) {
                    content_ary = new JSONArray(imageString);

                    if (content_ary.length() > 1) {
                        imageUrl2 = content_ary.getJSONObject(1).optString("url");
                    }

                    if (imageUrl2.equals("")) {
                        imageUrl2 = content_ary.getJSONObject(0).optString("url");
                    }

                    if (itemCount == 0) {
                        firstImage = imageUrl2;
                    }

                    item_map.put("image", imageUrl2);
                }

                // Entries whose actions include rate.positive store their actions array in
                // AppSettings.pendingAlbums; with several such entries the last one wins.
                if (!actionsString.equals("") && actionsString.contains("rate.positive")) {
                    AppSettings.pendingAlbums = new JSONArray(actionsString);
                }

                if (!streamJson.equals("") && !streamJson.equals("null")) {
                    streams_ary = new JSONArray(streamJson);

                    String itemFormat = streams_ary.getJSONObject(0).optString("title");
                    String streamUrl = streams_ary.getJSONObject(0).optString("url");

                    // remember the first playable entry
                    if (firstTitle.equals("") && firstStream.equals("")) {
                        firstKey = new JSONArray(itemId).get(2).toString();
                        firstStream = streamUrl;
                        firstFormat = itemFormat;
                        firstTitle = itemTitle;
                    }

                    item_map.put("format", itemFormat);
                    item_map.put("stream", streamUrl);

                    stream_obj = new JSONObject();

                    stream_obj.put("id", itemId);
                    stream_obj.put("name", itemTitle);
                    stream_obj.put("format", itemFormat);
                    stream_obj.put("stream", streamUrl);
                    stream_obj.put("image", imageUrl2);
                    stream_obj.put("artist", itemArtist);
                    stream_obj.put("album", itemAlbum);
                    stream_obj.put("desc", itemDesc);

                    streamItems.put(stream_obj);
                } else {
                    item_map.put("url", urlValue);
                }

                listItems.add(item_map);

                itemCount++;
            }

            // Programme listings not reached through cloud_back start their first playable entry
            // at once, copying its artwork, format, artist and album into the now-playing fields.
            if (isListing) {
                if (!sourceTag.equals("cloud_back")) {
                    if (!firstTitle.equals("") && !firstStream.equals("")) {
                        actionBar.setSubtitle("");

                        AppSettings.downloadStatus = firstImage;
                        AppSettings.authCodeText = "- - -";
                        AppSettings.redirectUri = "- - -";
                        AppSettings.userRegion = "- - -";

                        if (!firstFormat.equals("")) {
                            AppSettings.userRegion = firstFormat;
                        }

                        if (!firstArtist.equals("")) {
                            AppSettings.redirectUri = firstArtist;
                        }

                        if (!firstAlbum.equals("")) {
                            AppSettings.authCodeText = firstAlbum;
                        }

                        AppSettings.trackKey = firstKey;

                        startPlayback(firstTitle, firstStream);
                        return;
                    }

                    // With nothing playable, one service reloads the address, another shows the
                    // not-available notice, and any other service falls back to the list.
                    switch (serviceName) {
                        case "amazon":
                            loadUrl("");
                            return;
                        case "deezer":
                            showTrackNotAvailable();
                            return;
                        default:
                            listView.setAdapter(new ResultListAdapter(listView, listItems));
                            listView.setVisibility(View.VISIBLE);
                            return;
                    }
                } else {
                    if (serviceName.equals("deezer") && firstTitle.equals("") && firstStream.equals("")) {
                        showTrackNotAvailable();
                        return;
                    }

                    listView.setAdapter(new ResultListAdapter(listView, listItems));
                    listView.setVisibility(View.VISIBLE);
                }
            } else {
                // Only non-programme pages get the pull-to-refresh and load-more listeners.
                listView.setAdapter(new ResultListAdapter(listView, listItems));
                listView.setVisibility(View.VISIBLE);

                refreshLayout.setOnRefreshListener(() -> stopRefreshing());
                refreshLayout.setOnLoadListener(() -> onLoadMore());
            }
        } catch (Exception e) {
            // load items error
        } finally {
            isIdle = true;
        }
    }

    /**
     * Goes home at once when NetworkAddressResolver reports false. Otherwise it opens both gates,
     * reads the url, json, home and from arguments, sets up the action bar and the two main-thread
     * handlers, and installs the fragment as the uncaught-exception handler. Missing arguments
     * leave through exitToHome.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ListActivity) getActivity();

        NetworkAddressResolver networkRunner = new NetworkAddressResolver();
        boolean isRunning = networkRunner.resolveLocalAddress(activity);

        if (!isRunning) {
            activity.goHome();
        } else {
            setHasOptionsMenu(true);

            isLoaded = true;
            isIdle = true;

            if (activity != null) {
                inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            }

            nextPageUrl = "";
            hasChildFragment = false;
            isHome = false;

            // The small placeholder's size becomes the size for downloaded artwork.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_album_s);
            albumWidth = bitmap.getWidth();
            albumHeight = bitmap.getHeight();

            Bundle bundle = getArguments();
            if (bundle == null) {
                exitToHome();
            } else {
                currentUrl = bundle.getString("url", "");
                initialJson = bundle.getString("json", "");
                isHome = bundle.getBoolean("home", false);
                sourceTag = bundle.getString("from", "");

                actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                }

                dialogHandler = new Handler(msg -> handleDialogMessage(msg));
                listHandler = new Handler(msg -> handleListMessage(msg));
            }

            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Leaves with the gate closed, so no queued action starts, and marks the player bar off.
     */
    private void exitToHome() {
        cancelPendingTasks();
        isIdle = false;
        AppSettings.artworkUrl = "N";
        activity.goHome();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.list_load, viewGroup, false);
        return rootView;
    }

    /**
     * The info item shows only when the page supplied a description, and the cloud item hides on
     * the home list; the invalidateOptionsMenu calls elsewhere in the class re-run this.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menu.findItem(R.id.action_info).setVisible(infoText != null);
        menu.findItem(R.id.action_cloud).setVisible(!isHome);
    }

    /**
     * The info item opens a close-only dialog with the page description. The cloud item returns to
     * the top cloud menu: once the session is ready it opens child 159, lists its entries from 1
     * to 250, and hands the reply to parseCloudResponse. The result of super is returned in every
     * case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_info) {
            if (isIdle) {
                isIdle = false;
                View view = View.inflate(getActivity(), R.layout.alert, null);

                TextView titleTextView = view.findViewById(R.id.tv_alert_title);
                TextView msgTextView = view.findViewById(R.id.tv_alert_msg);
                TextView okTextView = view.findViewById(R.id.tv_ok);
                okTextView.setVisibility(View.GONE);
                ImageView closeImageView = view.findViewById(R.id.iv_close);

                titleTextView.setText(pageTitle);
                msgTextView.setText(infoText);
                actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                closeImageView.setOnClickListener(view1 -> onInfoDismiss(view1));
                actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                actionDialog.setContentView(view);
                actionDialog.setCancelable(false);
                actionDialog.show();
            }
        } else if (menuItem.getItemId() == R.id.action_cloud) {
            if (isIdle) {
                isIdle = false;
                loadingLayout.setVisibility(View.VISIBLE);
                cancelPendingTasks();
                isHome = true;
                activity.invalidateOptionsMenu();

                pollHandler = new Handler();
                // The three chained waits use different retry intervals: one second before opening
                // the child, 200 ms before the list request and 500 ms before parsing.
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String cmdUrl = "http://" + AppSettings.serverAddress + "/gochild?id=159";
                            new HttpRequest(cmdUrl, 60000);

                            pollHandler = new Handler();
                            pollHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        String listUrl = "http://" + AppSettings.serverAddress + "/list?id=159&start=1&count=250";
                                        new HttpRequest(listUrl, 60000);

                                        pollHandler = new Handler();
                                        pollHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppSettings.isSessionReady) {
                                                    parseCloudResponse("159");
                                                } else {
                                                    pollHandler.postDelayed(this, 500);
                                                }
                                            }
                                        }, 1000);
                                    } else {
                                        pollHandler.postDelayed(this, 200);
                                    }
                                }
                            }, 1000);
                        } else {
                            pollHandler.postDelayed(this, 1000);
                        }
                    }
                }, 100);
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Interprets a navigation reply in AppSettings.serverResponse. A JSON reply is rendered as a
     * page; anything else is read as XML, where an id other than 1 names the child to open,
     * SWUpdate goes to AppSettings.currentYear and an in_cd_menu of 1 sets the linked flag to Y.
     * Failure or a reply containing INVALID restarts the app; other non-JSON replies open the
     * child list.
     */
    private void parseCloudResponse(String alert_code) {
        String parseMode;

        String responseData = AppSettings.serverResponse;
        // sourceTag is always set to cloud here; parseMode is then set to back and only becomes
        // cloud again if the reply parses as a JSON object.
        parseMode = sourceTag = "cloud";

        boolean failed = false;

        try {
            AppSettings.alexaLinked = "N";
            parseMode = "back";

            try {
                new JSONObject(responseData);
                parseMode = "cloud";
            } catch (JSONException e) {
                // not JSON, parsed as XML below
            }

            // Example: XML carrying id 42 opens child 42, while id 1 keeps the code passed in,
            // which is empty from sendBackCommand and 159 from the cloud menu.
            if (parseMode.equals("back")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(responseData));
                String currentTag = null;
                int eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagValue;
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            break;
                        case XmlPullParser.TEXT:
                            if (currentTag != null) {
                                switch (currentTag) {
                                    case "id":
                                        tagValue = xpp.getText();
                                        if (!tagValue.equals("1")) {
                                            parseMode = "List";
                                            alert_code = tagValue;
                                        }
                                        break;
                                    case "SWUpdate":
                                        AppSettings.currentYear = xpp.getText();
                                        break;
                                    case "in_cd_menu":
                                        tagValue = xpp.getText();
                                        if (tagValue != null && tagValue.equals("1")) {
                                            AppSettings.alexaLinked = "Y";
                                        }
                                        break;
                                }
                            }
                            break;
                    }

                    eventType = xpp.next();
                }
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            isIdle = true;
            isLoaded = true;

            // Both gates reopen before dispatch, so the chosen branch runs with the screen idle
            // and loaded.
            if (failed || responseData.contains("INVALID")) {
                activity.resetPending();
                AllApplication.getInstance().restartApp(activity);
            } else if (parseMode.equals("cloud")) {
                processResponse(responseData);
            } else {
                openChildFragment(alert_code);
            }
        }
    }

    /**
     * Opens the server's child list in the child container once per fragment, closing the gate and
     * marking the screen as home; a second request sends the activity home instead. A failed
     * transaction resets pending work and restarts the app.
     */
    private void openChildFragment(String alert_code) {
        try {
            isIdle = false;
            if (!hasChildFragment) {
                hasChildFragment = true;
                isHome = true;
                activity.invalidateOptionsMenu();
                Bundle bundle = new Bundle();
                bundle.putString("child", alert_code);
                Fragment fragment = new RadioListFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fl, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                activity.goHome();
            }
        } catch (Exception e) {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
        }
    }

    /**
     * Parses a further page off the main thread; the merge happens later through listHandler.
     */
    private void runLoadAsync(String jsonString) {
        Runnable runnable = () -> parseItemsInBackground(jsonString);
        new Thread(runnable).start();
    }

    /**
     * Runs on the main thread through listHandler, so the shared row and stream lists change only
     * there, then displays the merged list.
     */
    private boolean appendItems(ArrayList<HashMap<String, String>> newItems, JSONArray newStreams, Message msg) {
        listItems.addAll(newItems);
        for (int i = 0; i < newStreams.length(); i++) {
            streamItems.put(newStreams.opt(i));
        }
        return handleListMessage(msg);
    }

    /**
     * Rebinds the adapter after a merge and restores the first visible row, so appended items do
     * not jump the list back to the top. Both gates reopen first, and monitoring restarts on every
     * path when either bar is in use.
     */
    private void displayItems(int itemCount) {
        try {
            isIdle = true;
            isLoaded = true;

            refreshLayout.setLoading(false);

            if (itemCount > 0) {
                int firstVisibleItem = listView.getFirstVisiblePosition();
                listView.setAdapter(new ResultListAdapter(listView, listItems));
                listView.setSelection(firstVisibleItem);

                if (AppSettings.artworkUrl.equals("Y") || AppSettings.shareUrl.equals("Y")) {
                    startMonitoring();
                }
            } else if (AppSettings.artworkUrl.equals("Y") || AppSettings.shareUrl.equals("Y")) {
                startMonitoring();
            }
        } catch (Exception e) {
            if (AppSettings.artworkUrl.equals("Y") || AppSettings.shareUrl.equals("Y")) {
                startMonitoring();
            }
        }
    }

    /**
     * Stops the wait chains and the refresh loop; the static page state stays for the next
     * instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }

        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the track_na notice for the page; both buttons go back a level, and a failure to build
     * the dialog goes back directly.
     */
    private void showTrackNotAvailable() {
        try {
            actionBar.setSubtitle("");

            View view = View.inflate(activity, R.layout.alert, null);

            TextView titleTextView = view.findViewById(R.id.tv_alert_title);
            TextView msgTextView = view.findViewById(R.id.tv_alert_msg);
            TextView okTextView = view.findViewById(R.id.tv_ok);
            ImageView closeImageView = view.findViewById(R.id.iv_close);

            titleTextView.setText(pageTitle);
            msgTextView.setText(R.string.track_na);

            final Dialog alertDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            closeImageView.setOnClickListener(view1 -> onNoTrackCloseClicked(alertDialog, view1));
            okTextView.setText(R.string.ok);
            okTextView.setOnClickListener(view12 -> onNoTrackOkClicked(alertDialog, view12));
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(view);
            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            isIdle = true;
            loadingLayout.setVisibility(View.VISIBLE);
            sendBackCommand();
        }
    }

    /**
     * For a non-null throwable it shows the warning toast from a new thread that prepares its own
     * Looper, which Toast requires, and returns true; null returns false.
     */
    private boolean showMemoryWarning(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                String message = activity.getResources().getString(R.string.warning) + "\n" + activity.getResources().getString(R.string.insufficient_memory) + "\n" + activity.getResources().getString(R.string.msg_restart_app);

                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                Looper.loop();
            }
        }.start();

        return true;
    }

    /**
     * Process-wide handler installed in onCreate. Any non-null throwable shows the warning, then
     * the thread sleeps two seconds and the process is killed. Only a null throwable can reach the
     * previously installed handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (!showMemoryWarning(throwable) && defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(thread, throwable);
        } else {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // interrupted error
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Launches the external music app by explicit component and falls back to its store listing,
     * ignoring failure of both. Afterwards isFirstRun is set so onResume sends this screen home,
     * the gate reopens and a ServerShutdownTask is created.
     */
    private void openSpotifyApp() {
        if (isIdle) {
            isIdle = false;
            try {
                cancelPendingTasks();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
                startActivity(intent);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
                } catch (Exception e2) {
                    // No action
                }
            } finally {
                AppSettings.isFirstRun = true;
                isIdle = true;
                new ServerShutdownTask(activity);
            }
        }
    }

    /**
     * Back press from the activity: a child list that implements BackNavigable handles it first;
     * otherwise, if a page is loaded, isLoaded is cleared so repeats are ignored until the next
     * page arrives, and the server is told to go back.
     */
    @Override
    public void handleBack() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            Fragment active_fg = getChildFragmentManager().findFragmentById(R.id.fl);

            if (active_fg instanceof BackNavigable) {
                ((BackNavigable) active_fg).handleBack();
            } else if (isLoaded) {
                isLoaded = false;
                loadingLayout.setVisibility(View.VISIBLE);
                refreshLayout.setLoading(false);
                sendBackCommand();
            }
        } catch (Exception e) {
            sendBackCommand();
        }
    }

    /**
     * Goes back a level on the server: clears the title, waits for a ready session, issues the
     * back request, and one second later, once ready again, passes the reply to parseCloudResponse
     * with an empty child code.
     */
    private void sendBackCommand() {
        cancelPendingTasks();

        if (actionBar != null) {
            actionBar.setTitle(null);
            actionBar.setSubtitle(null);
        }

        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    String backReqUrl = "http://" + AppSettings.serverAddress + "/back";
                    new HttpRequest(backReqUrl, 60000);

                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                parseCloudResponse("");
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
    }

    /**
     * Stops playback: shows the stop text, creates a StopRequestScheduler once the session is
     * ready, and half a second later, after another readiness check, hides the bar and overlay,
     * marks the player bar off and reopens the gate.
     */
    private void sendStopCommand() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            playingText.setText(R.string.stop);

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
                                if (AppSettings.isSessionReady) {
                                    isIdle = true;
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
        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            isIdle = true;
        }
    }

    /**
     * Re-authenticates before retrying a failed fetch. It marks the session not ready, clears
     * AppSettings.genreKey and creates a ServerAuthenticator, then checks every 200 ms. A ready
     * session with a key, or any ready session once retried is set, fetches again; the first ready
     * session without a key sets retried and starts one more round, so there are at most two
     * rounds.
     */
    private void waitAndLoad(final String urlParam, final String messageParam) {
        AppSettings.isSessionReady = false;
        AppSettings.genreKey = "";

        new ServerAuthenticator();
        pollHandler = new Handler();

        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    if (!AppSettings.genreKey.equals("") || retried) {
                        retried = true;
                        loadPageAsync(urlParam, messageParam);
                    } else {
                        retried = true;
                        waitAndLoad(urlParam, messageParam);
                    }
                } else {
                    pollHandler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

}
