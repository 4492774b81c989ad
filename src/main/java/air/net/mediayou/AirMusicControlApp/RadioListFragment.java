/*
 * Shows one menu list read from a networked device over HTTP and drives playback, volume, presets,
 * search and station adding from it. onCreate resets the shared static flags, and
 * onActivityCreated reads the "child", "list", "path" and "from" arguments. It then either opens
 * the child menu on the device first (loadChildList, handleStatusResponse, startPlayerOrBrowse) or
 * goes straight to startListFetch. startListFetch runs fetchTask on its own HandlerThread, which
 * reads the list 250 items per request into the static items array and hands a result code through
 * forwardMessage to resultHandler, which fills the rows in populateList. Most device commands
 * follow one pattern: a delayHandler runnable waits for AppSettings.isSessionReady, sends an
 * HttpRequest, polls again and then reads AppSettings.serverResponse. State is shared through
 * static fields and AppSettings, and navigation replaces R.id.fl through the static child
 * transaction.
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
import android.os.HandlerThread;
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
import android.view.inputmethod.EditorInfo;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RadioListFragment extends Fragment implements BackNavigable {

    private TextView statusText, playingText, actionText, secondActionText, spotifyText, emptyText, titleText;
    private ListView listView;
    /**
     * Set in onCreate by casting getActivity(). Every navigation helper used here, such as goHome,
     * openPlayer, openRda, openCloudMusic and resetPending, is called on it.
     */
    private ListActivity activity;
    /**
     * Static, so it is shared by every instance of this fragment. fetchTask replaces it on the
     * fetch thread, and populateList, playRadioStation, openStation and openStationUrl read it on
     * the main thread. Each entry is a JSONObject with "id" and usually "name", plus optional
     * "status", "sleep_id" and "rad_id". Only objects that got an "id" are added.
     */
    private static JSONArray items;
    private InputMethodManager inputManager;
    private EditText searchEdit;
    /**
     * listId and childId come from the arguments, but other steps overwrite them too:
     * handleStatusResponse sets listId from the reply, populateList sets childId to "75" and
     * retryLoad can set it to "" or "1". volumeUrl holds a setvol address with the placeholder
     * host "DDD", which sendVolume swaps for AppSettings.serverAddress.
     */
    private static String listId, totalLabel, errorMessage, volumeUrl, childId, path, fromPage;
    private static androidx.appcompat.app.ActionBar actionBar;
    private ImageButton stopButton, playButton, pauseButton, muteButton, volumeButton, openSpotifyButton, backPlayButton;
    private ImageView closeButton;
    private LinearLayout playerLayout, spotifyLayout, loadingLayout, presetsLayout;
    private SeekBar volumeBar;
    /**
     * Begun once in onActivityCreated on the child fragment manager. Each navigation step
     * (openJsonList, search, onItemClick, handleBackResponse, startPlayerOrBrowse, playPresetSlot,
     * handleAddResult, openChildPage) calls replace on R.id.fl, addToBackStack and commit on this
     * same object.
     */
    private static FragmentTransaction transaction;
    /**
     * This static flag gates user actions across all instances. An action runs only while it is
     * true and sets it false, and a completion, error path or poll sets it back. A path that
     * leaves it false blocks further taps until onCreate resets it for a new instance.
     */
    static boolean ready;
    /**
     * These flags are reset for each new instance in onCreate. "retried" allows exactly one retry per
     * page across every retry path.
     */
    private static boolean backPending, retried, startedFromHome;
    private ImageView preset1Button, preset2Button, preset3Button, preset4Button, preset5Button;
    private Dialog actionDialog;
    private View actionsView, rootView;
    /**
     * Each step assigns a new Handler here before posting, and the polling runnables post again
     * through this field. stopTasks clears only what is queued on the handler this field points to
     * at that moment.
     */
    Handler delayHandler;
    /**
     * pollHandler carries the one-second refresh loop started by ensureBackgroundJob. workHandler
     * is bound to the looper of the current fetch thread and is replaced by every startListFetch.
     * resultHandler is built in onActivityCreated and receives fetch results on the main thread.
     */
    private Handler pollHandler, workHandler, resultHandler;

    /**
     * Cancels queued delayHandler and pollHandler work, then ends the fetch thread. quitSafely
     * still lets messages that are already due run before the looper stops.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        stopTasks(false);
        if (workHandler != null) workHandler.getLooper().quitSafely();
    }

    @Override public void onResume() {
        super.onResume();

        try {

            // Setting the flag true on each resume lets any delayHandler poll in this class that
            // is waiting on isSessionReady go ahead on its next check.
            AppSettings.isSessionReady = true;

            // When the player bar flag artworkUrl is "Y" and there is a yearFilter text, that text
            // is put back into the player line on resume. The spotify line below uses the same
            // rule, keyed on shareUrl.
            if (AppSettings.artworkUrl.equals("Y") && playingText != null && !AppSettings.yearFilter.equals(""))
            {
                playingText.setText(AppSettings.yearFilter);
                playingText.setSingleLine(true);
                playingText.setSelected(true);
                playingText.setFocusable(true);
            }

            if (AppSettings.shareUrl.equals("Y") && spotifyText != null && !AppSettings.yearFilter.equals(""))
            {
                spotifyText.setText(AppSettings.yearFilter);
                spotifyText.setSingleLine(true);
                spotifyText.setSelected(true);
                spotifyText.setFocusable(true);
            }

            // isFirstRun is set by openSpotify's finally block, so coming back after that launch
            // shows the loading view and sends the user home. The flag is not cleared here.
            if (AppSettings.isFirstRun) {
                loadingLayout.setVisibility(View.VISIBLE);
                stopTasks(false);
                activity.goHome();
            }
        } catch (Exception ignored) {}
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Only the first Up press while backPending is true cancels pending tasks, and it clears
        // backPending so handleBack on the same instance will not run retryLoad afterwards. The
        // press is still passed to super.
        if ((item.getItemId() == android.R.id.home) && backPending)
        {
            backPending = false;
            stopTasks(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept because onActivityCreated looks up every view through it, not through
        // getView().
        rootView = inflater.inflate(R.layout.list, container,false);
        return rootView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The one transaction for this instance. Each navigation method in the class commits
            // through it, so it must exist before any list, search or preset action can run.
            transaction = getChildFragmentManager().beginTransaction();
            loadingLayout = rootView.findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.VISIBLE);
            LinearLayout searchLayout = rootView.findViewById(R.id.ll_search);
            // The search bar starts hidden and is shown below only when the id prefix is one of
            // AppSettings.commandCodesShort.
            searchLayout.setVisibility(View.GONE);
            searchEdit = rootView.findViewById(R.id.et_search);
            ImageView searchButton = rootView.findViewById(R.id.iv_send);
            ImageView resetButton = rootView.findViewById(R.id.iv_reset);
            // A keyboard search or send action runs the same search as the send icon.
            searchEdit.setOnEditorActionListener(this::onSearchAction);
            searchEdit.addTextChangedListener(new TextWatcher() {
                                                  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                                  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                                  // The send and reset icons are visible only while
                                                  // the box holds text, so clearing the text with
                                                  // reset hides both again.
                                                  @Override public void afterTextChanged(Editable s) {
                                                      if(s.length() > 0)
                                                      {
                                                          searchButton.setVisibility(View.VISIBLE);
                                                          resetButton.setVisibility(View.VISIBLE);
                                                      }
                                                      else
                                                      {
                                                          searchButton.setVisibility(View.GONE);
                                                          resetButton.setVisibility(View.GONE);
                                                      }
                                                  }
                                              }
            );
            searchButton.setOnClickListener(view -> {
                // Hides the send icon first, then searches with the trimmed text. An empty result
                // goes to search's prompt branch.
                searchButton.setVisibility(View.GONE);
                search(searchEdit.getText().toString().trim());
            });
            resetButton.setOnClickListener(view -> {
                // Clearing the text also fires afterTextChanged above, which hides both icons.
                searchEdit.setText("");
                searchEdit.clearFocus();
            });

            statusText = rootView.findViewById(R.id.tv_stu);
            emptyText= rootView.findViewById(R.id.tv_empty);
            listView = rootView.findViewById(R.id.lv);
            presetsLayout = rootView.findViewById(R.id.ll_presets);
            preset1Button = rootView.findViewById(R.id.iv_p1);
            preset2Button = rootView.findViewById(R.id.iv_p2);
            preset3Button = rootView.findViewById(R.id.iv_p3);
            preset4Button = rootView.findViewById(R.id.iv_p4);
            preset5Button = rootView.findViewById(R.id.iv_p5);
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

            Bundle args = getArguments();
            // Without arguments the else branch at the end stops tasks and goes home, and the
            // status and list handlers are never built.
            if(args != null) {
                childId = args.getString("child");
                listId = args.getString("list");
                path = args.getString("path");
                fromPage = args.getString("from");
                // childId wins over listId. With neither, the page goes home.
                if(childId != null || listId != null)
                {
                    // ready stays false until the list result is shown in populateList, or until
                    // the loadChildList poll sets it back.
                    ready = false;
                    AppSettings.statusMessage = childId;
                    items = new JSONArray();

                    if(childId != null)
                    {
                        // The prefix is the part before the first "_", so "75_3" gives "75". An id
                        // with no "_" is used whole.
                        String childId1 = childId.split("_")[0];
                        List<String> codesShort = Arrays.asList(AppSettings.commandCodesShort);
                        if(codesShort.contains(childId1))
                        {
                            searchLayout.setVisibility(View.VISIBLE);
                        }

                        // The child path first opens the child menu on the device, and the list is
                        // fetched only after handleStatusResponse has read the reply.
                        loadChildList();
                    }
                    else
                    {
                        AppSettings.statusMessage = listId;
                        String listId1 = listId.split("_")[0];
                        List<String> codesShort = Arrays.asList(AppSettings.commandCodesShort);
                        if(codesShort.contains(listId1))
                        {
                            searchLayout.setVisibility(View.VISIBLE);
                        }

                        // posted, so that resultHandler below exists when the fetch's result comes
                        new Handler().post(this::startListFetch);
                    }
                }
                else
                {
                    stopTasks(false);
                    activity.goHome();
                }
                // The subtitle later reads totalLabel followed by " : " and the total. For a total
                // of 120 that is the label, a colon and 120.
                totalLabel = getResources().getString(R.string.total);
                if(actionBar != null)
                {
                    if(path != null)
                    {
                        actionBar.setTitle(path);
                    }
                    else
                    {
                        actionBar.setTitle("");
                    }
                    actionBar.setSubtitle("");
                }

                // Starts AppService with the package-qualified list activity name under "act" and
                // the page path under "path".
                String act = AppSettings.appPackage + ".ListActivity";

                Intent intent = new Intent();
                intent.setClass(activity, AppService.class);
                intent.putExtra("act", act);
                intent.putExtra("path", path);
                activity.startService(intent);

                // Built without a Looper argument, so it runs on the thread that runs
                // onActivityCreated. Every case ends in openJsonList, populateList or a single
                // retry through startListFetch.
                resultHandler = new Handler(msg -> {
                    try {
                        Bundle b = msg.getData();
                        if(b != null)
                        {
                            String result = b.getString("result", "");
                            // "Cloud Music" carries the unzipped body under "json" and opens it in
                            // a child page, while "OK" shows the total and fills the list. Any
                            // other code, such as "Error", "error" or "INVALID", starts one more
                            // fetch if no retry has been used yet and is otherwise passed to
                            // populateList, which then shows the empty view.
                            switch (result) {
                                case "Cloud Music":
                                    String xml = b.getString("json", "");
                                    openJsonList(xml);
                                    break;
                                case "OK":
                                    int total = b.getInt("total", 0);
                                    String totalRecords = totalLabel + " : " + total;
                                    if(actionBar != null) actionBar.setSubtitle(totalRecords);
                                    populateList(result);
                                    break;
                                default:
                                    // For example, a first "error" sets retried and fetches again.
                                    // If the second fetch also gives "error",
                                    // populateList("error") shows the empty text. An INVALID that
                                    // fetchTask already retried finds retried set and goes
                                    // straight to populateList.
                                    if(retried)
                                    {
                                        populateList(result);
                                        break;
                                    }
                                    retried = true;
                                    startListFetch();
                                    break;
                            }
                        }
                        else
                        {
                            if(retried)
                            {
                                populateList("");
                            }
                            else
                            {
                                retried = true;
                                startListFetch();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure here, such as a missing list view, ends with the empty view
                        // and resets ready inside populateList.
                        populateList("");
                    }

                    return true;
                });
            }
            else
            {
                stopTasks(false);
                activity.goHome();
            }
        }
        catch (Exception ignored) {}
    }

    // opens the child menu on the device, then reads the returned status
    private void loadChildList()
    {
        try {
            // Clearing isSearching makes refreshPlayerState show the loading view while the child
            // menu opens.
            AppSettings.isSearching = false;

            delayHandler = new Handler();
            // The first check runs after 100 ms. If resolveLocalAddress returns false the runnable
            // ends without posting again, so this path sends no request and leaves ready false.
            delayHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    NetworkAddressResolver networkAddressResolver = new NetworkAddressResolver();
                    if(networkAddressResolver.resolveLocalAddress(activity))
                    {
                        // Waits in 500 ms steps until the device session is free, then sends
                        // /gochild with the raw childId and a 60 second timeout.
                        if (AppSettings.isSessionReady) {
                            String childUrl = "http://" + AppSettings.serverAddress + "/gochild?id=" + childId;
                            new HttpRequest(childUrl, 60000);

                            delayHandler = new Handler();
                            // The reply is read 500 ms later, then rechecked every 200 ms, until
                            // isSessionReady is true again. handleStatusResponse then reads
                            // AppSettings.serverResponse.
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        ready = true;
                                        handleStatusResponse();
                                    } else {
                                        delayHandler.postDelayed(this, 200);
                                    }
                                }
                            }, 500);
                        } else {
                            delayHandler.postDelayed(this, 500);
                        }
                    }
                }
            }, 100);
        }
        catch (Exception ignored)
        {
            // A failure while scheduling releases the action gate so the page does not stay
            // blocked.
            ready = true;
        }
    }

    private void startListFetch()
    {
        // Only one fetch thread is kept. The previous looper is quit before a new one starts, so
        // an older thread cannot keep delivering once replaced.
        if (workHandler != null) workHandler.getLooper().quitSafely();
        // When called from fetchTask's finally block this runs on the old fetch thread, and
        // quitSafely on its own looper lets the running task finish before that thread ends.
        HandlerThread listThread = new HandlerThread("GetList");
        listThread.start();
        // Messages sent to workHandler are handled by forwardMessage on the fetch thread, which
        // passes them on to resultHandler.
        workHandler = new Handler(listThread.getLooper(), this::forwardMessage);
        workHandler.post(fetchTask);
    }

    /**
     * Runs on the fetch thread. It always ends by either starting one retry or sending exactly one
     * result code. The code is "Error" when the content type is missing, "Cloud Music" for a
     * zipped body, "INVALID" for INVALID_CMD or any exception, "error" for an error element, and
     * "OK" after all pages are parsed.
     */
    private final Runnable fetchTask = new Runnable() {
        @Override public void run() {
            Bundle bundle = new Bundle();
            String result = "Error";

            try {
                String xml, url, tag, total, text, line;
                int event;
                JSONObject object;
                InputStream input;
                BufferedReader it;
                StringBuilder sb;
                XmlPullParserFactory factory;
                XmlPullParser xmlDoc;
                HttpURLConnection hc;

                // The first request always asks for items 1 to 250. Later pages are computed from
                // item_total below.
                url = "http://" + AppSettings.serverAddress + "/list?id=" + listId + "&start=1&count=250";

                URL site = new URL(url);
                hc = (HttpURLConnection)site.openConnection();
                // Every list request sends AppSettings.authorizationHeader as the Authorization
                // header, with 60 second connect and read timeouts.
                hc.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                hc.setConnectTimeout(60000);
                hc.setReadTimeout(60000);
                hc.connect();

                input = hc.getInputStream();
                ByteArrayOutputStream bo;

                // A response with no content type is not read at all, so result stays "Error" and
                // resultHandler retries once.
                if(hc.getContentType() != null)
                {
                    // Only the exact type "application/zip" takes this branch. The whole body is
                    // buffered in 8000-byte reads, then gunzipped and read line by line. The lines
                    // are joined with no separator, so line breaks inside the text are lost.
                    if(hc.getContentType().equals("application/zip"))
                    {
                        int bufferSize = 8000;
                        byte[] buffer = new byte[bufferSize];
                        bo = new ByteArrayOutputStream();
                        int bytesRead;
                        while ((bytesRead = input.read(buffer)) != -1) {
                            bo.write(buffer, 0, bytesRead);
                        }

                        ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
                        GZIPInputStream gi = new GZIPInputStream(bi);
                        InputStreamReader ir = new InputStreamReader(gi);
                        BufferedReader br = new BufferedReader(ir);
                        sb = new StringBuilder();
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }

                        xml = sb.toString();
                        result = "Cloud Music";
                        bundle.putString("json", xml);
                    }
                    else
                    {
                        // A plain text reply is also joined line by line. Its INVALID_CMD and
                        // error markers are checked before any escaping, so they are found in the
                        // raw text.
                        it = new BufferedReader(new InputStreamReader(input));
                        sb = new StringBuilder();
                        while ((line = it.readLine()) != null) {
                            sb.append(line);
                        }
                        it.close();
                        input.close();

                        xml = sb.toString().replaceAll("\n", "");
                        if(xml.contains("INVALID_CMD"))
                        {
                            result = "INVALID";
                        }
                        else if(xml.contains("<error>"))
                        {
                            result = "error";
                        }
                        else
                        {
                            // escape every markup character except the known list tags
                            xml = xml
                                    .replace("&", "&#38;")
                                    .replace("'", "&#39;")
                                    .replace("\u009D", "")
                                    .replace("<?", "＜?")
                                    .replace("?>", "?＞")
                                    .replace("<menu>", "＜menu＞")
                                    .replace("</menu>", "＜/menu＞")
                                    .replace("<item_total>", "＜item_total＞")
                                    .replace("</item_total>", "＜/item_total＞")
                                    .replace("<item_return>", "＜item_return＞")
                                    .replace("</item_return>", "＜/item_return＞")
                                    .replace("<item>", "＜item＞")
                                    .replace("</item>", "＜/item＞")
                                    .replace("<id>", "＜id＞")
                                    .replace("</id>", "＜/id＞")
                                    .replace("<name>", "＜name＞")
                                    .replace("</name>", "＜/name＞")
                                    .replace("<status>", "＜status＞")
                                    .replace("</status>", "＜/status＞")
                                    .replace("<sleep_id>", "＜sleep_id＞")
                                    .replace("</sleep_id>", "＜/sleep_id＞")
                                    .replace("<rad_id>", "＜rad_id＞")
                                    .replace("</rad_id>", "＜/rad_id＞")
                                    .replace("<", "&#60;")
                                    .replace(">", "&#62;")
                                    .replace("＜?", "<?")
                                    .replace("?＞", "?>")
                                    .replace("＜menu＞", "<menu>")
                                    .replace("＜/menu＞", "</menu>")
                                    .replace("＜item_total＞", "<item_total>")
                                    .replace("＜/item_total＞", "</item_total>")
                                    .replace("＜item_return＞", "<item_return>")
                                    .replace("＜/item_return＞", "</item_return>")
                                    .replace("＜item＞", "<item>")
                                    .replace("＜/item＞", "</item>")
                                    .replace("＜id＞", "<id>")
                                    .replace("＜/id＞", "</id>")
                                    .replace("＜name＞", "<name>")
                                    .replace("＜/name＞", "</name>")
                                    .replace("＜status＞", "<status>")
                                    .replace("＜/status＞", "</status>")
                                    .replace("＜sleep_id＞", "<sleep_id>")
                                    .replace("＜/sleep_id＞", "</sleep_id>")
                                    .replace("＜rad_id＞", "<rad_id>")
                                    .replace("＜/rad_id＞", "</rad_id>");

                            // This parse depends on the order of the escape chain above. "&" is
                            // escaped first, so the "&#60;" and "&#62;" entities added later are
                            // not escaped a second time. The known tags are parked as fullwidth
                            // brackets so the blanket "<" and ">" escape passes over them, and are
                            // restored only after it. Any other tag ends up as text.
                            factory = XmlPullParserFactory.newInstance();
                            // Traced through the chain above, a reply holding the name element
                            // Rock & Roll <Live> becomes Rock &#38; Roll &#60;Live&#62; inside a
                            // real name element. The parser then reports it as text under "name",
                            // and the entities are turned back into characters.
                            factory.setNamespaceAware(true);
                            xmlDoc = factory.newPullParser();
                            xmlDoc.setInput(new StringReader(xml));
                            event = xmlDoc.getEventType();
                            tag = null;
                            total = null;
                            items = new JSONArray();
                            object = new JSONObject();
                            // tag holds the name of the most recent start tag and is not cleared
                            // at end tags. Any text event after a closing tag is therefore stored
                            // under that same key until the next start tag.
                            while (event != XmlPullParser.END_DOCUMENT) {
                                if (event == XmlPullParser.START_TAG) {
                                    tag = xmlDoc.getName();
                                } else if (event == XmlPullParser.TEXT && tag != null) {
                                    switch (tag) {
                                        case "item_total":
                                            total = xmlDoc.getText();
                                            if (total != null) {
                                                // item_total must be a plain integer. Anything else
                                                // throws, which the catch turns into INVALID and so
                                                // into one retry.
                                                int t = Integer.parseInt(total);
                                                bundle.putInt("total", t);
                                            }
                                            break;
                                        case "id":
                                            text = xmlDoc.getText();
                                            if (text != null) {
                                                object.put("id", text);
                                            }
                                            break;
                                        case "rad_id":
                                            text = xmlDoc.getText();
                                            if (text != null) {
                                                 object.put("rad_id", text);
                                            }
                                            break;
                                        case "name":
                                            text = xmlDoc.getText();
                                            if (text != null) {
                                                object.put("name", text);
                                            }
                                            break;
                                        case "status":
                                            text = xmlDoc.getText();
                                            if (text != null) {
                                                 object.put("status", text);
                                            }
                                            break;
                                        case "sleep_id":
                                            text = xmlDoc.getText();
                                            if (text != null) {
                                                 object.put("sleep_id", text);
                                            }
                                            break;
                                    }
                                } else if (event == XmlPullParser.END_TAG && xmlDoc.getName().equals("item")) {
                                    if (!object.isNull("id")) {
                                        items.put(object);
                                    }
                                    object = new JSONObject();
                                }

                                event = xmlDoc.next();
                            }

                            // fetch the remaining pages of 250 items each
                            if(total != null)
                            {
                                // With a total of 600 and 250 items stored, totalPage is 600 / 250
                                // + 1 = 3. The loop then runs for i = 1 and 2, asking for start
                                // 251 and then start 501 if the first extra page added 250 items.
                                int t = Integer.parseInt(total);
                                if(items.length() < t)
                                {
                                    object = new JSONObject();
                                    int totalPage = (t / 250) + 1;
                                    int i = 1;

                                    while (i < totalPage) {
                                        int loaded = items.length();
                                        // start follows the number of items actually stored, not a
                                        // page counter, so items dropped for lacking an id shift
                                        // the next offset back.
                                        int start = loaded + 1;
                                        url = "http://" + AppSettings.serverAddress + "/list?id=" + listId + "&start=" + start + "&count=250";

                                        site = new URL(url);
                                        hc = (HttpURLConnection) site.openConnection();
                                        hc.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                                        hc.setConnectTimeout(60000);
                                        hc.setReadTimeout(60000);
                                        hc.connect();

                                        // Later pages are read as plain text. Their content type
                                        // is not checked and they are not searched for INVALID_CMD
                                        // or an error element before escaping.
                                        input = hc.getInputStream();
                                        it = new BufferedReader(new InputStreamReader(input));
                                        sb = new StringBuilder();
                                        while ((line = it.readLine()) != null) {
                                            sb.append(line);
                                        }
                                        it.close();
                                        input.close();
                                        xml = sb.toString().replaceAll("\n", "")
                                                .replace("&", "&#38;")
                                                .replace("'", "&#39;")
                                                .replace("\u009D", "")
                                                .replace("<?", "＜?")
                                                .replace("?>", "?＞")
                                                .replace("<menu>", "＜menu＞")
                                                .replace("</menu>", "＜/menu＞")
                                                .replace("<item_total>", "＜item_total＞")
                                                .replace("</item_total>", "＜/item_total＞")
                                                .replace("<item_return>", "＜item_return＞")
                                                .replace("</item_return>", "＜/item_return＞")
                                                .replace("<item>", "＜item＞")
                                                .replace("</item>", "＜/item＞")
                                                .replace("<id>", "＜id＞")
                                                .replace("</id>", "＜/id＞")
                                                .replace("<name>", "＜name＞")
                                                .replace("</name>", "＜/name＞")
                                                .replace("<status>", "＜status＞")
                                                .replace("</status>", "＜/status＞")
                                                .replace("<sleep_id>", "＜sleep_id＞")
                                                .replace("</sleep_id>", "＜/sleep_id＞")
                                                .replace("<rad_id>", "＜rad_id＞")
                                                .replace("</rad_id>", "＜/rad_id＞")
                                                .replace("<", "&#60;")
                                                .replace(">", "&#62;")
                                                .replace("＜?", "<?")
                                                .replace("?＞", "?>")
                                                .replace("＜menu＞", "<menu>")
                                                .replace("＜/menu＞", "</menu>")
                                                .replace("＜item_total＞", "<item_total>")
                                                .replace("＜/item_total＞", "</item_total>")
                                                .replace("＜item_return＞", "<item_return>")
                                                .replace("＜/item_return＞", "</item_return>")
                                                .replace("＜item＞", "<item>")
                                                .replace("＜/item＞", "</item>")
                                                .replace("＜id＞", "<id>")
                                                .replace("＜/id＞", "</id>")
                                                .replace("＜name＞", "<name>")
                                                .replace("＜/name＞", "</name>")
                                                .replace("＜status＞", "<status>")
                                                .replace("＜/status＞", "</status>")
                                                .replace("＜sleep_id＞", "<sleep_id>")
                                                .replace("＜/sleep_id＞", "</sleep_id>")
                                                .replace("＜rad_id＞", "<rad_id>")
                                                .replace("＜/rad_id＞", "</rad_id>");

                                        factory = XmlPullParserFactory.newInstance();
                                        factory.setNamespaceAware(true);
                                        XmlPullParser pageDoc = factory.newPullParser();
                                        pageDoc.setInput(new StringReader(xml));
                                        int pageEvent = pageDoc.getEventType();

                                        // Pages after the first read only id, rad_id, name and
                                        // status. item_total and sleep_id are not read here, so
                                        // items from these pages never carry a sleep_id.
                                        while (pageEvent != XmlPullParser.END_DOCUMENT) {
                                            if (pageEvent == XmlPullParser.START_TAG) {
                                                tag = pageDoc.getName();
                                            } else if (pageEvent == XmlPullParser.TEXT && tag != null) {
                                                switch (tag) {
                                                    case "id":
                                                        // continue the numbering of the last stored item
                                                        text = pageDoc.getText();
                                                        // For example, if the last stored id is "75_249" it
                                                        // splits into "75" and 249, and the new item gets
                                                        // "75_250". The id text sent by the server is only
                                                        // checked for null. A stored id without "_" throws,
                                                        // and the catch reports INVALID.
                                                        String[] storeId = items.getJSONObject(items.length() - 1).getString("id").split("_");
                                                        String storeId0 = storeId[0];
                                                        int storeId1 = Integer.parseInt(storeId[1]);
                                                        int id1 = storeId1 + 1;
                                                        String nextId = storeId0 + "_" + id1;
                                                        if (text != null) {
                                                            object.put("id", nextId);
                                                        }
                                                        break;
                                                    case "rad_id":
                                                        text = pageDoc.getText();
                                                        if (text != null) {
                                                            object.put("rad_id", text);
                                                        }
                                                        break;
                                                    case "name":
                                                        text = pageDoc.getText();
                                                        if (text != null) {
                                                            object.put("name", text);
                                                        }
                                                        break;
                                                    case "status":
                                                        text = pageDoc.getText();
                                                        if (text != null) {
                                                            object.put("status", text);
                                                        }
                                                        break;

                                                }
                                            } else if (pageEvent == XmlPullParser.END_TAG && pageDoc.getName().equals("item")) {
                                                if (!object.isNull("id")) {
                                                    items.put(object);
                                                }
                                                object = new JSONObject();
                                            }

                                            pageEvent = pageDoc.next();
                                        }
                                        i++;
                                    }
                                }
                            }
                            // "OK" is set only after the first page and every extra page have been
                            // parsed without an exception.
                            result = "OK";
                        }
                    }
                }

                hc.disconnect();
            }
            catch (Exception ex)
            {
                // Any failure, from the connection to the parsing, is reported as INVALID. It also
                // releases the action gate, since resultHandler may never call populateList if the
                // retry below is taken.
                result = "INVALID";
                ready = true;
            }
            finally {
                // An INVALID result is retried once by starting a new fetch, and nothing is posted
                // for this attempt. A second failure is reported like any other result. "retried"
                // is static and is reset only in onCreate, so the one retry is shared with the retry
                // paths in resultHandler and handleStatusResponse.
                if(result.equals("INVALID") && !retried) {
                    retried = true;
                    startListFetch();
                }
                else
                {
                    // The result code, plus "total" or "json" when they were set, travel in the
                    // bundle to workHandler on this same thread.
                    bundle.putString("result", result);
                    Message m = new Message();
                    m.setData(bundle);
                    workHandler.sendMessage(m);
                }
            }
        }
    };

    private boolean forwardMessage(Message msg)
    {
        try {

            Bundle b = msg.getData();
            // The bundle is copied into a fresh message marked what = -1. Returning true tells the
            // fetch thread's handler that the message was consumed.
            Message m = workHandler.obtainMessage();
            m.what = -1;
            m.setData(b);
            // resultHandler was built without a looper in onActivityCreated, so it runs on the thread that ran
            // onActivityCreated. The list views touched in populateList must only be changed there, which is why
            // the result is handed over instead of handled on the fetch thread.
            resultHandler.sendMessage(m);
        }
        catch (Exception ignored){}

        return true;
    }

    private void openJsonList(String xml)
    {
        // Despite its name, xml holds the unzipped body. It is passed with the current path and
        // home = true to a MusicControlFragment, which replaces R.id.fl and is put on the back
        // stack.
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("json", xml);
        bundle.putBoolean("home", true);
        Fragment mc = new MusicControlFragment();
        mc.setArguments(bundle);
        transaction.replace(R.id.fl, mc);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    final void checkHotKeys(String totalResult)
    {
        // Reads the reply left by the previous request, so it must run after a request has filled
        // AppSettings.serverResponse.
        String result = AppSettings.serverResponse;
        try {
            // Hotkeys are fetched only when the last reply contained "OK", the total is below 5
            // and userToken is "1". A non-numeric total throws, and then nothing further
            // happens.
            if(result.contains("OK") && Integer.parseInt(totalResult) < 5 && AppSettings.userToken.equals("1"))
            {
                String url = "http://" + AppSettings.serverAddress + "/hotkeylist";
                // Requests the hot key list with a 30 second timeout. The reply is read after a
                // 1000 ms wait, then every 200 ms until isSessionReady is true.
                new HttpRequest(url, 30000);

                delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(AppSettings.isSessionReady)
                        {
                            String r = AppSettings.serverResponse;
                            // An "Error" reply skips parseHotKeys and loads the child list
                            // directly.
                            if(!r.equals("Error"))
                            {
                                parseHotKeys();
                            }
                            else
                            {
                                loadChildList();
                            }
                        }
                        else
                        {
                            delayHandler.postDelayed(this, 200);
                        }
                    }
                }, 1000);
                // Returning here leaves loadChildList to the poll above, which calls it either
                // through parseHotKeys's finally block or in its Error branch.
                return;
            }

            loadChildList();
        }
        catch (Exception ignored) {}
    }

    private void parseHotKeys()
    {
        // Rebuilds AppSettings.historyItems from the last reply. showPresets later reads it and
        // AppSettings.presetCount to enable the preset buttons.
        String xml = AppSettings.serverResponse;
        try
        {
            AppSettings.historyItems = new JSONArray();
            JSONObject object = new JSONObject();
            XmlPullParserFactory factory;
            XmlPullParser xmlDoc;
            String cl, tag;
            int event;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xmlDoc = factory.newPullParser();
            xmlDoc.setInput(new StringReader(xml));
            event = xmlDoc.getEventType();
            tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xmlDoc.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "item_return":
                            // A count above 5 is capped at 5. For example, "7" becomes 5, because
                            // only five preset buttons exist.
                            AppSettings.presetCount = Integer.parseInt(xmlDoc.getText());
                            if(AppSettings.presetCount > 5) AppSettings.presetCount = 5;
                            break;
                        case "id":
                            cl = xmlDoc.getText();
                            // Missing texts fall back to "" for id, R.string.empty for name and
                            // "emptyfile" for status, so showPresets can read all three keys.
                            if(cl == null) cl = "";
                            // Values are stored only while fewer than five items are kept. A sixth
                            // item therefore gets no name and is skipped at its end tag.
                            if(AppSettings.historyItems.length() < 5) object.put("id", cl);
                            break;
                        case "name":
                            cl = xmlDoc.getText();
                            if(cl == null) cl = getString(R.string.empty);
                            if(AppSettings.historyItems.length() < 5) object.put("name", cl);
                            break;
                        case "status":
                            cl = xmlDoc.getText();
                            if(cl == null) cl = "emptyfile";
                            if(AppSettings.historyItems.length() < 5) object.put("status", cl);
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && xmlDoc.getName().equals("item")) {
                    // An item is kept only if it got a name. A fresh object is started after every
                    // item element either way.
                    if (!object.isNull("name")) {
                        AppSettings.historyItems.put(object);
                    }
                    object = new JSONObject();
                }

                event = xmlDoc.next();
            }
        }
        catch (Exception ignored) {} finally {
            // The child list is loaded whether the parse worked or not, so a bad hot key reply
            // never stops the page from opening.
            loadChildList();
        }
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event)
    {
        // Other editor actions return false and are left to the default handling.
        if(actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_SEND)
        {
            return false;
        }
        String searchKey = searchEdit.getText().toString().trim();
        search(searchKey);
        return true;
    }

    private void search(String key)
    {
        try {
            AppSettings.isSearching = false;
            // An empty key does not search. It sets isSearching, focuses the box, forces the
            // keyboard open and shows the input_enter prompt.
            if(key.equals(""))
            {
                AppSettings.isSearching = true;
                searchEdit.requestFocus();
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_enter), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // A non-empty key searches only while ready, and the gate then stays closed. The
                // keyboard is hidden even when the gate blocked the search.
                if(ready)
                {
                    ready = false;

                    loadingLayout.setVisibility(View.VISIBLE);

                    // With retryCount 1 the key goes to a SearchFragment in R.id.fl. Otherwise
                    // SearchSender runs 100 ms later with this fragment and the key.
                    if(AppSettings.retryCount == 1)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("key", key);

                        Fragment fragment = new SearchFragment();
                        fragment.setArguments(bundle);
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.fl, fragment);
                        transaction.commit();
                    }
                    else
                    {
                        delayHandler = new Handler();
                        delayHandler.postDelayed(new SearchSender(this, key), 100);
                    }
                }

                if(inputManager != null)
                {
                    inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
            }
        }
        catch (Exception ignored)
        {
            // A failure reopens the gate and hides the loading view so the page stays usable.
            ready = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void populateList(String result)
    {
        try {

            // Runs on the main thread from resultHandler. The presets row is hidden first and
            // shown again only by showPresets below, and ready is released whatever the result.
            presetsLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            ready = true;
            int siz = items.length();

            // Rows are shown only for "OK" with at least one item. Any other code, or an empty
            // list, shows the empty text instead.
            if(result.equals("OK") && siz > 0)
            {

                // Presets appear only for userToken "1", when childId (or listId if childId is
                // null) is one of AppSettings.commandCodesFull.
                if(AppSettings.userToken.equals("1"))
                {
                    List<String> stationCodes = Arrays.asList(AppSettings.commandCodesFull);
                    if(childId != null ? stationCodes.contains(childId) : stationCodes.contains(listId))
                    {
                        showPresets();
                    }
                }

                playerLayout.setVisibility(View.GONE);

                // The player bar needs both artworkUrl and lastCommand to be "Y". The spotify bar
                // below needs only shareUrl.
                if(AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y"))
                {
                    showPlayerBar();
                }

                spotifyLayout.setVisibility(View.GONE);

                if(AppSettings.shareUrl.equals("Y"))
                {
                    showSpotifyBar();
                }

                ArrayList<HashMap<String, Object>> list = new ArrayList<>();

                // The adapter and click listener are made and set on every pass. Each new adapter
                // wraps the same growing list, so the one set on the last pass shows every row.
                for(int i = 0; i < siz; i++)
                {
                    JSONObject object = items.getJSONObject(i);
                    String id = object.getString("id");
                    String name = object.getString("name");
                    String actions = "";
                    Bitmap icon = null;

                    if(!object.isNull("status"))
                    {
                        actions = object.getString("status");
                    }

                    String sleepId = null;
                    if(!object.isNull("sleep_id"))
                    {
                        sleepId = object.getString("sleep_id");
                    }

                    String radId = null;
                    if(!object.isNull("rad_id"))
                    {
                        radId = object.getString("rad_id");
                    }

                    SimpleAdapter adapter;

                    // Ids without "_" under retryCount 0 get a fixed icon per id and a two-column
                    // row. Every other item gets a sleep icon when it has one, a slot prefix and
                    // an action button bound by bindItemView.
                    if(!id.contains("_") && AppSettings.retryCount == 0)
                    {
                        // Only the ids listed below get a drawable. Any other id leaves icon null,
                        // and the binder then returns false so SimpleAdapter binds that view
                        // itself.
                        switch (id) {
                            case "75":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_fav);
                                break;

                            case "71":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_music);
                                break;

                            case "59":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_history);
                                break;

                            case "87":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_lr);
                                break;

                            case  "153":
                            case "154":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_sleep);
                                break;

                            case "100":
                                // Id "100" gets the service icon only while
                                // AppSettings.currentArtist is "N". Id "4" gets the same icon
                                // without that condition.
                                if(AppSettings.currentArtist.equals("N"))
                                {
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_service);
                                }
                                break;

                            case  "4":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_service);
                                break;

                            case "122":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_usb);
                                break;

                            case "146":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_cd);
                                break;

                            case "8":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_upnp);
                                break;

                            case "159":
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud);
                                break;
                        }

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("img", icon);
                        map.put("id", id);
                        map.put("name", name);
                        list.add(map);

                        adapter = new SimpleAdapter(getActivity(), list, R.layout.list_item, new String[]{"img", "name"}, new int[]{R.id.img_icon, R.id.tv_item});
                        // This binder handles only Bitmaps. Text columns and null icons return
                        // false and are left to SimpleAdapter.
                        adapter.setViewBinder((view, data, textRepresentation) -> {
                            if (view instanceof ImageView && data instanceof Bitmap) {
                                ImageView iv = (ImageView) view;
                                iv.setImageBitmap((Bitmap) data);
                                iv.setVisibility(View.VISIBLE);
                                return true;
                            } else {
                                return false;
                            }
                        });
                    }
                    else
                    {
                        if(sleepId != null)
                        {
                            // sleep_id values "1" to "8" each pick one drawable. Any other value
                            // leaves the row without an icon.
                            switch (sleepId) {
                                case "1":
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_birds);
                                    break;

                                case "2":
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_piano);
                                    break;

                                case "3":
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_rain);
                                    break;

                                case "4":
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_spa);
                                    break;

                                case "5":
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_space);
                                    break;

                                case "6":
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_wave);
                                    break;

                                case "7":
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_white_noise);
                                    break;

                                case "8":
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_lullaby);
                                    break;
                            }

                        }

                        // presets are shown with their slot number
                        String show = name;
                        // In list "75" the first presetCount rows get their slot number. With
                        // presetCount 3, row 0 shows "(1) name", row 2 shows "(3) name" and row 3
                        // shows only the name.
                        if(i < AppSettings.presetCount && listId.equals("75"))
                        {
                            int j = i+1;
                            show = "(" + j + ") " + name;
                        }

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("img", icon);
                        map.put("id", id);
                        map.put("name", name);
                        map.put("show", show);
                        map.put("status", actions);
                        // The action column gets the status joined to the row index with "_", such
                        // as "file_4". bindItemView splits this text to find both the status and
                        // the row the button belongs to.
                        map.put("actions", actions + "_" + i);
                        map.put("rad_id", radId);
                        list.add(map);

                        // The list's service prefix is handed to bindItemView, which chooses the
                        // action button by it.
                        String listId1 = listId.split("_")[0];

                        adapter = new SimpleAdapter(getActivity(), list, R.layout.list_item, new String[]{"img", "show", "actions"}, new int[]{R.id.img_icon, R.id.tv_item, R.id.iv_more});
                        adapter.setViewBinder((view, data, textRepresentation) -> bindItemView(list, listId1, view, data, textRepresentation));
                    }

                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener((parent, v, position, iid) -> onItemClick(list, parent, v, position, iid));

                    // Long-press handling is set per item. A file long-press listener set by any
                    // row with status "file" stays on the whole list.
                    if (!actions.equals("emptyfile"))
                    {
                        switch (listId.split("_")[0]) {
                            case "75":
                                // Setting childId to "75" here is what lets retryLoad under
                                // retryCount 1 take its shortcut to the child with id "1" when
                                // going back from this list.
                                childId = "75";
                                listView.setOnItemLongClickListener((parent, v, position, iid) -> {
                                    return onItemLongClick(list, parent, v, position, iid);
                                });
                                break;
                            case "8":
                            case "122":
                            case "146":
                            case "171":
                            case "7":
                            case "154":
                                break;
                            default:
                                if (actions.equals("file"))
                                {
                                    listView.setOnItemLongClickListener((parent, v, position, iid) -> {
                                        return onFileLongClick(list, parent, v, position, iid);
                                    });
                                }
                                break;
                        }
                    }
                }
            }
            else
            {
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
        catch (Exception ignored)
        {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the icon and action button columns of a row. A Bitmap is shown as the icon. A String
     * is an action text such as "file_4", which splits into the status "file" and row 4, so the
     * id, name and rad_id are read from that row of list.
     */
    private boolean bindItemView(ArrayList list, String service, View view, Object data, String textRepresentation)
    {
        if(view instanceof ImageView) {
            if(data instanceof Bitmap)
            {
                ImageView iv = (ImageView) view;
                iv.setImageBitmap((Bitmap) data);
                iv.setVisibility(View.VISIBLE);
                return true;
            }
            else if(data instanceof String)
            {
                ImageView iv = (ImageView) view;
                String[] fileId = textRepresentation.split("_");
                String branch = fileId[0];
                int position = Integer.parseInt(fileId[1]);

                // String.valueOf turns a missing value into the text "null", so an item without
                // rad_id passes "null" to the dialogs.
                String id = String.valueOf(((HashMap<String, Object>) list.get(position)).get("id"));
                String name = String.valueOf(((HashMap<String, Object>) list.get(position)).get("name"));
                String radId = String.valueOf(((HashMap<String, Object>) list.get(position)).get("rad_id"));

                switch(branch)
                {
                    // "emptyfile" rows fall through to hiding the button at the end.
                    case "emptyfile":
                        break;
                    // "content" rows get the action button and showContentActions only in list
                    // "75". In other lists the view is made visible with whatever image the layout
                    // gives it and no click listener.
                    case "content":
                        if(!service.equals("75")) {
                            iv.setVisibility(View.VISIBLE);
                            return true;
                        }
                        iv.setImageResource(R.drawable.btn_action);
                        iv.setVisibility(View.VISIBLE);
                        iv.setOnClickListener(v ->
                        {
                            showContentActions(name, id, v);
                        });
                        return true;
                    default:
                        // Other statuses in list "75" open showItemActions. The services listed
                        // next get no button, and every other service opens showStationDialog.
                        switch (service)
                        {
                            case "75":
                                iv.setImageResource(R.drawable.btn_action);
                                iv.setVisibility(View.VISIBLE);
                                iv.setOnClickListener(v ->
                                {
                                    showItemActions(name, id, radId, v);
                                });
                                return true;
                            case "7":
                            case "8":
                            case "122":
                            case "146":
                            case "154":
                            case "171":
                                break;
                            default:
                                iv.setImageResource(R.drawable.btn_action);
                                iv.setVisibility(View.VISIBLE);
                                iv.setOnClickListener(v ->
                                {
                                    showStationDialog(list, position, radId, v);
                                });
                                return true;
                        }
                }

                iv.setVisibility(View.GONE);
                return true;
            }
        }
        // Non-image views return false so SimpleAdapter sets their text itself.
        return false;
    }

    /**
     * Long-press handler used only in list "75". A "content" row offers just the remove action,
     * and any other row offers play and remove. The dialog cannot be cancelled by touching
     * outside, so only its close icon or an action dismisses it.
     */
    private boolean onItemLongClick(ArrayList list, AdapterView<?> parent, View view, int position, long id)
    {
        String actionStationId = String.valueOf(((HashMap<String, Object>) list.get(position)).get("id"));
        String actionStationName = String.valueOf(((HashMap<String, Object>) list.get(position)).get("name"));
        String actionStationStatus = String.valueOf(((HashMap<String, Object>) list.get(position)).get("status"));
        String actionStationRadId = String.valueOf(((HashMap<String, Object>) list.get(position)).get("rad_id"));

        if(actionStationStatus.equals("content"))
        {
            actionsView = View.inflate(getActivity(), R.layout.actions, null);
            titleText = actionsView.findViewById(R.id.tv_act_title);
            actionText = actionsView.findViewById(R.id.tv_act1);
            closeButton = actionsView.findViewById(R.id.iv_close);
            titleText.setText(actionStationName);
            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeButton.setOnClickListener(v -> {
                actionDialog.dismiss();
            });
            actionText.setText(R.string.preset_remove);
            actionText.setOnClickListener(v -> {
                try
                {
                    loadingLayout.setVisibility(View.VISIBLE);
                    // The remove action sends the part after "_". For id "75_2" that is "2", which
                    // playStation hands to DeleteFavSender. An id without "_" throws, and the
                    // dialog is still dismissed in finally.
                    String[] temp = actionStationId.split("_");
                    String sid = temp[1];
                    playStation(sid);
                }
                catch (Exception ignored) {} finally {
                    actionDialog.dismiss();
                }
            });
        }
        else
        {
            actionsView = View.inflate(getActivity(), R.layout.actions, null);
            titleText = actionsView.findViewById(R.id.tv_act_title);
            actionText = actionsView.findViewById(R.id.tv_act1);
            secondActionText = actionsView.findViewById(R.id.tv_act2);
            closeButton = actionsView.findViewById(R.id.iv_close);
            titleText.setText(actionStationName);
            secondActionText.setVisibility(View.VISIBLE);
            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeButton.setOnClickListener(v -> {
                actionDialog.dismiss();
            });
            actionText.setText(R.string.play);
            actionText.setOnClickListener(v -> {
                try
                {
                    // This play path does not call stopTasks first. The showItemActions play path
                    // does.
                    playRadioStation(actionStationId, actionStationName, "", path, actionStationRadId);
                }
                catch (Exception ignored) {} finally {
                    actionDialog.dismiss();
                }
            });
            secondActionText.setText(R.string.preset_remove);
            secondActionText.setOnClickListener(v -> {
                try
                {
                    loadingLayout.setVisibility(View.VISIBLE);
                    String[] temp = actionStationId.split("_");
                    String sid = temp[1];
                    playStation(sid);
                }
                catch (Exception ignored) {} finally {
                    actionDialog.dismiss();
                }
            });
        }

        actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        actionDialog.setContentView(actionsView);
        actionDialog.setCancelable(false);
        actionDialog.show();

        return true;
    }

    /**
     * Opened by the action button of a non-content row in list "75". Play stops pending tasks and
     * then plays, while remove sends the second part of the id to playStation.
     */
    private void showItemActions(String name, String stationId, String radId, View v)
    {
        try {
            actionsView = View.inflate(getActivity(), R.layout.actions, null);
            titleText = actionsView.findViewById(R.id.tv_act_title);
            actionText = actionsView.findViewById(R.id.tv_act1);
            secondActionText = actionsView.findViewById(R.id.tv_act2);
            closeButton = actionsView.findViewById(R.id.iv_close);
            titleText.setText(name);
            secondActionText.setVisibility(View.VISIBLE);
            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeButton.setOnClickListener(view -> {
                actionDialog.dismiss();
            });
            actionText.setText(R.string.play);
            actionText.setOnClickListener(view -> {
                try
                {
                    stopTasks(false);
                    playRadioStation(stationId, name, "", path, radId);
                }
                catch (Exception ignored) {} finally {
                    actionDialog.dismiss();
                }
            });
            secondActionText.setText(R.string.preset_remove);
            secondActionText.setOnClickListener(view -> {
                try
                {
                    loadingLayout.setVisibility(View.VISIBLE);
                    String[] temp = stationId.split("_");
                    String sid = temp[1];
                    playStation(sid);
                }
                catch (Exception ignored) {} finally {
                    actionDialog.dismiss();
                }
            });

            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setContentView(actionsView);
            actionDialog.setCancelable(false);
            actionDialog.show();
        }
        catch (Exception ignored){}
    }

    /**
     * Uses a local dialog instead of actionDialog, so it leaves that field pointing at whichever
     * dialog was opened before.
     */
    private void showContentActions(String name, String songId, View v)
    {
        actionsView = View.inflate(getActivity(), R.layout.actions, null);
        titleText = actionsView.findViewById(R.id.tv_act_title);
        actionText = actionsView.findViewById(R.id.tv_act1);
        closeButton = actionsView.findViewById(R.id.iv_close);
        titleText.setText(name);
        actionText.setVisibility(View.VISIBLE);
        Dialog contentDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeButton.setOnClickListener(view -> {
            contentDialog.dismiss();
        });
        actionText.setText(R.string.preset_remove);
        actionText.setOnClickListener(view -> {
            try
            {
                loadingLayout.setVisibility(View.VISIBLE);
                String[] temp = songId.split("_");
                String sid = temp[1];
                playStation(sid);
            }
            catch (Exception ignored) {} finally {
                contentDialog.dismiss();
            }
        });

        contentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentDialog.setContentView(actionsView);
        contentDialog.setCancelable(false);
        contentDialog.show();
    }

    /**
     * Long-press handler set for lists whose rows include files. It checks the row's name, not its
     * status, against "emptyfile" and still returns true when nothing opens. Play uses the row's
     * rad_id, and the second action adds the item to the presets.
     */
    private boolean onFileLongClick(ArrayList list, AdapterView<?> parent, View view, int position, long id)
    {
        String actionStationId = String.valueOf(((HashMap<String, Object>) list.get(position)).get("id"));
        String actionStationName = String.valueOf(((HashMap<String, Object>) list.get(position)).get("name"));
        String actionStationRadId = String.valueOf(((HashMap<String, Object>) list.get(position)).get("rad_id"));

        if(!actionStationName.equals("emptyfile"))
        {
            actionsView = View.inflate(getActivity(), R.layout.actions, null);
            titleText = actionsView.findViewById(R.id.tv_act_title);
            actionText = actionsView.findViewById(R.id.tv_act1);
            secondActionText = actionsView.findViewById(R.id.tv_act2);
            closeButton = actionsView.findViewById(R.id.iv_close);
            titleText.setText(actionStationName);
            secondActionText.setVisibility(View.VISIBLE);
            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeButton.setOnClickListener(v -> {
                actionDialog.dismiss();
            });
            actionText.setText(R.string.play);
            actionText.setOnClickListener(v -> {
                try
                {
                    playRadioStation(actionStationId, actionStationName, "", path, actionStationRadId);
                }
                catch (Exception ignored) {} finally {
                    actionDialog.dismiss();
                }
            });
            secondActionText.setText(R.string.preset_add);
            secondActionText.setOnClickListener(v -> {
                addFavoriteFromDialog(actionStationId, v);
            });

            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setContentView(actionsView);
            actionDialog.setCancelable(false);
            actionDialog.show();
        }

        return true;
    }

    /**
     * Opened by a row's action button outside list "75". actionKey is the row's rad_id, passed on
     * to playRadioStation, and the second action adds the row's id through addFavorite.
     */
    private void showStationDialog(ArrayList list, int position, String actionKey, View view)
    {
        String actionStationId = String.valueOf(((HashMap<String, Object>) list.get(position)).get("id"));
        String actionStationName = String.valueOf(((HashMap<String, Object>) list.get(position)).get("name"));

        actionsView = View.inflate(getActivity(), R.layout.actions, null);
        titleText = actionsView.findViewById(R.id.tv_act_title);
        actionText = actionsView.findViewById(R.id.tv_act1);
        secondActionText = actionsView.findViewById(R.id.tv_act2);
        closeButton = actionsView.findViewById(R.id.iv_close);
        titleText.setText(actionStationName);
        secondActionText.setVisibility(View.VISIBLE);
        actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeButton.setOnClickListener(v -> {
            actionDialog.dismiss();
        });
        actionText.setText(R.string.play);
        actionText.setOnClickListener(v -> {
            try
            {
                playRadioStation(actionStationId, actionStationName, "", path, actionKey);
            }
            catch (Exception ignored) {} finally {
                actionDialog.dismiss();
            }
        });
        secondActionText.setText(R.string.preset_add);
        secondActionText.setOnClickListener(v -> {
            addToPresets(actionStationId, v);
        });

        actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        actionDialog.setContentView(actionsView);
        actionDialog.setCancelable(false);
        actionDialog.show();
    }

    private void onItemClick(ArrayList list, AdapterView<?> p, View v, int i, long index)
    {
        try
        {
            // Row values are read back from the list maps, so a missing status or rad_id arrives
            // here as the text "null".
            String pageId = String.valueOf(((HashMap<String, Object>) list.get(i)).get("id"));
            String pageName = String.valueOf(((HashMap<String, Object>) list.get(i)).get("name"));
            String pageType = String.valueOf(((HashMap<String, Object>) list.get(i)).get("status"));
            String radId = String.valueOf(((HashMap<String, Object>) list.get(i)).get("rad_id"));
            String key = "";

            switch (pageId)
            {
                // Id "14" opens the add-station form, guarded by ready. The gate reopens on cancel
                // or on a failure, but a successful save leaves it to the request that follows.
                case "14":
                    if(ready)
                    {
                        ready = false;

                        final View add_new = View.inflate(getActivity(), R.layout.add_new, null);
                        TextView tv = add_new.findViewById(R.id.tv_title);
                        TextView reset = add_new.findViewById(R.id.tv_reset);
                        TextView okButton = add_new.findViewById(R.id.tv_ok);
                        ImageView cancelButton = add_new.findViewById(R.id.iv_close);
                        final EditText editName = add_new.findViewById(R.id.edit_radio);
                        final EditText editPath = add_new.findViewById(R.id.edit_url);
                        tv.setText(pageName);
                        final Dialog adnDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        cancelButton.setOnClickListener(view -> {
                            try
                            {
                                ready = true;
                                if(inputManager != null)
                                {
                                    inputManager.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                                }
                            }
                            catch (Exception ignored){} finally {
                                adnDialog.dismiss();
                            }
                        });
                        adnDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        adnDialog.setContentView(add_new);
                        okButton.setText(R.string.save);
                        okButton.setOnClickListener(view -> {
                            try
                            {
                                String stationName = editName.getText().toString();
                                String url = editPath.getText().toString();
                                String error = getResources().getString(R.string.pls_enter_column);
                                // The name and url must be non-empty. The "*" in pls_enter_column
                                // is replaced by the missing field's label.
                                if(editName.getText().length() == 0)
                                {
                                    error = error.replace("*", getResources().getString(R.string.station));
                                    errorMessage = error;
                                    editName.requestFocus();
                                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                                }
                                else if(editPath.getText().length() == 0)
                                {
                                    error = error.replace("*", getResources().getString(R.string.url));
                                    errorMessage = error;
                                    editPath.requestFocus();
                                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                                }
                                else if(editPath.getText().length() <= 10 || (!url.contains("http://") && !url.contains("https://") && !url.contains("mms://") && !url.contains("rtsp://")))
                                {
                                    errorMessage = getResources().getString(R.string.incorrect_url) + "\n(http://, https://, mms://, rtsp://)";
                                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    if(inputManager != null)
                                    {
                                        inputManager.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                                    }

                                    adnDialog.dismiss();

                                    loadingLayout.setVisibility(View.VISIBLE);

                                    // statusText shows AppSettings.sessionToken while
                                    // addRadioStation sends the request and handleAddStation reads
                                    // the reply.
                                    statusText.setText(AppSettings.sessionToken);
                                    addRadioStation(stationName, url);
                                }
                            }
                            catch (Exception ignored)
                            {
                                ready = true;
                                adnDialog.dismiss();
                            }
                        });
                        reset.setOnClickListener(view -> {
                            editName.setText(null);
                            editPath.setText(null);
                        });

                        adnDialog.setCancelable(false);
                        adnDialog.show();
                        editName.requestFocus();
                        // The keyboard is forced open for the name field as soon as the form
                        // shows.
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                    break;
                // Id "100" calls search with an empty key, so it only focuses the search box and
                // shows the prompt.
                case "100":
                    search(key);
                    break;
                default:

                    if(this.inputManager != null)
                    {
                        this.inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }

                    // By row status: "file" plays, "emptyfile" does nothing, "content" in list
                    // "75" shows the no_support alert, and anything else opens that row as a child
                    // page with its name as the path.
                    switch (pageType)
                    {
                        case "file":

                            playRadioStation(pageId, pageName, key, path, radId);

                            break;
                        case "emptyfile":

                            break;
                        default:

                            if(listId.equals("75") && pageType.equals("content"))
                            {

                                View alertView = View.inflate(getActivity(), R.layout.alert, null);
                                TextView title = alertView.findViewById(R.id.tv_alert_title);
                                TextView message = alertView.findViewById(R.id.tv_alert_msg);
                                TextView okButton = alertView.findViewById(R.id.tv_ok);
                                ImageView closeButton = alertView.findViewById(R.id.iv_close);
                                title.setText(pageName);
                                message.setText(R.string.no_support);
                                Dialog alertDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                closeButton.setOnClickListener(view -> {
                                    alertDialog.dismiss();
                                });

                                okButton.setText(R.string.ok);
                                okButton.setOnClickListener(view -> {
                                    alertDialog.dismiss();
                                });
                                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                alertDialog.setContentView(alertView);
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            }
                            else
                            {
                                // Pending polls are cancelled before the new page replaces this
                                // one, so their runnables do not run against it.
                                stopTasks(false);

                                Bundle bundle = new Bundle();
                                bundle.putString("child", pageId);
                                bundle.putString("path", pageName);
                                Fragment newFragment = new RadioListFragment();
                                newFragment.setArguments(bundle);
                                transaction.addToBackStack(null);
                                transaction.replace(R.id.fl, newFragment);
                                transaction.commit();
                            }
                    }
            }
        }
        catch (Exception ignored)
        {
            ready = true;
        }
    }

    private void sendVolume()
    {
        try
        {
            // Without a volumeUrl or server address nothing is sent, and the gate opens at once.
            if(volumeUrl != null && AppSettings.serverAddress != null)
            {
                // stopTasks(true) also clears isSearching and stops the refresh loop, which
                // handleVolumeResponse restarts through ensureBackgroundJob.
                stopTasks(true);

                delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(AppSettings.isSessionReady)
                        {
                            String url = volumeUrl.replace("DDD", AppSettings.serverAddress);
                            new HttpRequest(url, 5000);

                            delayHandler = new Handler();
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // This poll also waits for a non-empty reply, unlike most
                                    // others in this class, and rechecks every 500 ms.
                                    if(AppSettings.isSessionReady && !AppSettings.serverResponse.equals(""))
                                    {
                                        ready = true;
                                        handleVolumeResponse();
                                    }
                                    else
                                    {
                                        delayHandler.postDelayed(this, 500);
                                    }
                                }
                            }, 500);
                        }
                        else
                        {
                            delayHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            }
            else
            {
                ready = true;
            }
        }
        catch (Exception ignored)
        {
            ready = true;
        }
    }

    /**
     * Reads the setvol reply. vol goes into AppSettings.shuffleMode and mute into
     * AppSettings.scanProgress, the two fields the seek bar and mute buttons read. A non-numeric
     * value throws, and the finally block still runs.
     */
    private void handleVolumeResponse()
    {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlDoc = factory.newPullParser();
            xmlDoc.setInput(new StringReader(AppSettings.serverResponse));
            int event = xmlDoc.getEventType();
            String tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xmlDoc.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String p1;
                    switch (tag) {
                        case "vol":
                            p1 = xmlDoc.getText();
                            if (p1 != null) {
                                AppSettings.shuffleMode = Integer.parseInt(p1);
                            }
                            break;
                        case "mute":
                            p1 = xmlDoc.getText();
                            if (p1 != null) {
                                AppSettings.scanProgress = Integer.parseInt(p1);
                            }
                            break;
                    }
                }
                event = xmlDoc.next();
            }

            // With multi-room addresses present, the same "DDD" template is passed to
            // RemoteCommandSender.
            if(AppSettings.multiRoomIps.size() > 0)
            {
                new RemoteCommandSender("vol", volumeUrl);
            }
        }
        catch (Exception ignored) {}
        finally {
            // Always reopens the gate and restarts the refresh loop, whatever the reply held.
            ready = true;
            ensureBackgroundJob();
        }
    }

    /**
     * Back navigation for this page. It either jumps to the child with id "1" or asks the device
     * to go back one level, then decides where to go from the reply.
     */
    private void retryLoad()
    {
        stopTasks(true);

        // A null childId becomes "" so the equals check below cannot throw.
        if(childId == null)
        {
            childId = "";
        }

        // Under retryCount 1 in list "75", the page opens the child with id "1" instead of sending
        // /back. startedFromHome then makes startPlayerOrBrowse open the page named by fromPage or
        // the browse page.
        if(AppSettings.retryCount == 1 && childId.equals("75"))
        {
            childId = "1";
            startedFromHome = true;
            loadChildList();
            return;
        }

        delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            // Waits in 500 ms steps for the session, sends /back with a 30 second timeout, then
            // reads the reply after 500 ms and every 200 ms until the session is ready.
            @Override public void run() {
                if(AppSettings.isSessionReady)
                {

                    String url = "http://" + AppSettings.serverAddress + "/back";
                    new HttpRequest(url, 30000);

                    delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(AppSettings.isSessionReady)
                            {
                                handleBackResponse();
                            }
                            else
                            {
                                delayHandler.postDelayed(this, 200);
                            }
                        }
                    }, 500);
                }
                else
                {
                    delayHandler.postDelayed(this, 500);
                }
            }
        }, 200);
    }

    /**
     * Reads the /back reply. An id other than "1" makes the next page a list with that id, and any
     * other case goes home. A parse failure or an "INVALID" reply resets the activity and restarts
     * the app.
     */
    private void handleBackResponse()
    {
        String xml = AppSettings.serverResponse;
        String nextList = "";
        String page;

        try
        {
            XmlPullParserFactory factory;
            XmlPullParser xmlDoc;
            int event;
            String tag, p1;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xmlDoc = factory.newPullParser();
            xmlDoc.setInput(new StringReader(xml));
            event = xmlDoc.getEventType();
            // alexaLinked is reset before parsing, so only an in_cd_menu value of "1" in this
            // reply sets it again.
            AppSettings.alexaLinked = "N";
            page = "Home";
            tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xmlDoc.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    switch (tag) {
                        case "id":
                            p1 = xmlDoc.getText();
                            // A null id text throws here, and the catch restarts the app. For
                            // example, id "87_0" opens list "87_0", while id "1" goes home.
                            if (!p1.equals("1")) {
                                page = "List";
                                nextList = p1;
                            }
                            break;
                        case "SWUpdate":
                            AppSettings.currentYear = xmlDoc.getText();
                            break;
                        case "in_cd_menu":
                            p1 = xmlDoc.getText();
                            if (p1 != null && p1.equals("1")) {
                                AppSettings.alexaLinked = "Y";
                            }
                            break;
                    }
                }

                event = xmlDoc.next();
            }
        }
        catch (Exception ex)
        {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }

        if(xml.equals("INVALID"))
        {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }

        try
        {
            if(page.equals("Home"))
            {
                // Leaving list "171" for home also clears artworkUrl, which hides the player bar
                // on later pages.
                if(listId.equals("171"))
                {
                    AppSettings.artworkUrl = "N";
                }
                activity.goHome();
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putString("list", nextList);
                Fragment fragment = new RadioListFragment();
                fragment.setArguments(bundle);
                transaction.addToBackStack(null);
                transaction.replace(R.id.fl, fragment);
                transaction.commit();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Reads the reply to /gochild. A first "Retry" reply opens the child again once. A second
     * "Retry", INVALID_CMD or a parse failure restarts the app, and any other reply sets listId
     * and continues in startPlayerOrBrowse.
     */
    void handleStatusResponse()
    {
        String result = "";
        try
        {
            String xml = AppSettings.serverResponse;

            if(xml.equals("Retry"))
            {
                result = "Retry";
            }

            // The reply is parsed unless it is a "Retry" that still has its retry left. For
            // example, with retried false a "Retry" skips parsing and calls loadChildList. With
            // retried true it is parsed, and result stays "Retry", which leads to the restart at
            // the end.
            if(!xml.equals("Retry") || retried)
            {
                if(xml.contains("INVALID_CMD"))
                {
                    result = "INVALID";
                }
                else
                {

                    XmlPullParserFactory factory;
                    XmlPullParser xmlDoc;
                    int event;
                    String tag, p1;
                    factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    xmlDoc = factory.newPullParser();
                    xmlDoc.setInput(new StringReader(xml));
                    event = xmlDoc.getEventType();
                    tag = null;
                    AppSettings.alexaLinked = "N";
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            tag = xmlDoc.getName();
                        } else if (event == XmlPullParser.TEXT && tag != null) {
                            switch (tag) {
                                case "id":
                                    p1 = xmlDoc.getText();
                                    if (p1 != null) {
                                        // listId takes the last id text in the reply, and
                                        // startListFetch then fetches that list.
                                        listId = p1;
                                    }
                                    break;
                                case "in_cd_menu":
                                    p1 = xmlDoc.getText();
                                    if (p1 != null) {
                                        if (p1.equals("1")) {
                                            AppSettings.alexaLinked = "Y";
                                        }
                                    }
                                    break;
                                case "SWUpdate":
                                    AppSettings.currentYear = xmlDoc.getText();
                                    break;
                            }
                        }

                        event = xmlDoc.next();
                    }
                }
            }
        }
        catch (Exception ignored)
        {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }

        if(!result.equals("INVALID"))
        {
            if(!result.equals("Retry"))
            {
                startPlayerOrBrowse();
                return;
            }

            if(!retried)
            {
                retried = true;
                loadChildList();
                return;
            }
        }

        activity.resetPending();
        AllApplication.getInstance().restartApp(activity);
    }

    /**
     * Child "1" or no child means the device is back at its top level. Any other child shows
     * presets if needed and fetches its list.
     */
    private void startPlayerOrBrowse()
    {
        try
        {
            if(childId == null || childId.equals("1"))
            {
                stopTasks(false);

                // Under retryCount 1 after retryLoad's shortcut, a fromPage of "154" or "87"
                // reopens that child page and any other value opens RadioBrowseFragment. Otherwise
                // the page goes home.
                if(AppSettings.retryCount == 1 && startedFromHome)
                {
                    Fragment rf;
                    if (fromPage.equals("154") || fromPage.equals("87"))
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("child", fromPage);
                        bundle.putString("path", "");
                        rf = new RadioListFragment();
                        rf.setArguments(bundle);
                        transaction.replace(R.id.fl, rf);
                        transaction.addToBackStack(null);
                    }
                    else
                    {
                        rf = new RadioBrowseFragment();
                        transaction.replace(R.id.fl, rf);
                        transaction.addToBackStack(null);
                    }
                    transaction.commit();
                }
                else
                {
                    activity.goHome();
                }

                return;
            }

            if(AppSettings.alexaLinked.equals("Y") && !childId.equals("146"))
            {
                // The activity rebuilds its menu when in_cd_menu was "1", except in child "146".
                activity.invalidateOptionsMenu();
            }

            List<String> playingCodes = Arrays.asList(AppSettings.commandCodesFull);
            if(playingCodes.contains(childId) && AppSettings.userToken.equals("1"))
            {
                showPresets();
            }

            // When the reply gave no id, the child id is fetched as the list.
            if(listId == null)
            {
                listId = childId;
            }

            startListFetch();

        }
        catch (Exception ignored){}
    }

    /**
     * Runs about once a second from the pollHandler loop. It reflects the device state kept in
     * AppSettings on the player bar and restarts nothing itself.
     */
    private void refreshPlayerState()
    {
        // ensureBackgroundJob sets isSearching true, so while this loop runs the loading view is
        // hidden unless isAuthorized is true.
        if(AppSettings.isAuthorized || !AppSettings.isSearching)
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            loadingLayout.setVisibility(View.GONE);
        }
        String amp;
        if(!AppSettings.searchText.equals(""))
        {
            amp = AppSettings.searchText;
            // The poll runnable posts itself again after this method returns, so this stopTasks
            // call does not end the one-second loop.
            stopTasks(false);
            handleNotice(amp);
        }
        ready = true;
        // shuffleMode is the volume level stored by handleVolumeResponse, and scanProgress 1 means
        // muted, which shows the mute button instead of the volume button.
        volumeBar.setProgress(AppSettings.shuffleMode);
        if(AppSettings.scanProgress == 1)
        {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        }
        else
        {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }

        String userKey;
        String albumKey1 = AppSettings.albumArtPath.split("_")[0];
        List<String> playCodes1 = Arrays.asList(AppSettings.playCodes);
        // This uses the same condition as showPlayerBar. Play and pause are swapped only for cover
        // art prefixes in playCodes, and only while firmwareVersion is at least 20191224.
        if(AppSettings.firmwareVersion >= 20191224 && playCodes1.contains(albumKey1))
        {
            userKey = AppSettings.userName;

            if(userKey.equals("9"))
            {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

        // userName "1" or "3" shows the connecting text and "99" shows pls_wait. Any other value
        // shows yearFilter when it differs from what is shown, in the spotify line if shareUrl is
        // "Y" and otherwise in the player line.
        switch (AppSettings.userName)
        {
            case "3":
            case "1":

                if(AppSettings.shareUrl.equals("Y"))
                {
                    spotifyText.setText(R.string.connecting);
                }
                else
                {
                    playingText.setText(R.string.connecting);
                }
                break;
            case "99":

                if(AppSettings.shareUrl.equals("Y"))
                {
                    spotifyText.setText(R.string.pls_wait);
                }
                else
                {
                    playingText.setText(R.string.pls_wait);
                }
                break;
            default:

                if(!AppSettings.yearFilter.equals(""))
                {
                    if(AppSettings.shareUrl.equals("Y") && !spotifyText.getText().equals(AppSettings.yearFilter))
                    {
                        spotifyText.setText(AppSettings.yearFilter);
                    }
                    else if(!playingText.getText().equals(AppSettings.yearFilter))
                    {
                        playingText.setText(AppSettings.yearFilter);
                    }
                }
                break;
        }
    }

    /**
     * Expects JSON whose "id" is itself a JSON array in text form. For example, an id holding
     * ["a","b","notice"] has "notice" at index 2, and with cacheKey "amazon" that opens the cloud
     * music page. An empty text or a parse failure stops the player instead.
     */
    private void handleNotice(String serverJson)
    {
        try {
            ready = true;
            if(!serverJson.equals(""))
            {
                JSONObject saveObject = new JSONObject(serverJson);
                String saveId = saveObject.getString("id");
                JSONArray saveArray = new JSONArray(saveId);
                String saveType = saveArray.get(2).toString();
                if(saveType.equals("notice") && AppSettings.cacheKey.equals("amazon"))
                {
                    stopTasks(false);
                    activity.openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
                }
            }
            else
            {
                startPlayer();
            }
        }
        catch (Exception ignored)
        {
            startPlayer();
        }
    }

    private void startPlayer()
    {
        try
        {
            // The player line shows R.string.stop while the stop request runs.
            loadingLayout.setVisibility(View.VISIBLE);
            playingText.setText(R.string.stop);

            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if(AppSettings.isSessionReady)
                    {

                        // StopRequestScheduler is created once the session is free. The bar is
                        // hidden only after the session is ready again, checked after 500 ms and
                        // every 500 ms after that.
                        new StopRequestScheduler();

                        delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(AppSettings.isSessionReady)
                                {
                                    ready = true;
                                    playerLayout.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.GONE);
                                    // Setting artworkUrl to "N" keeps the player bar hidden on
                                    // later pages and lets stopTasks hide it too.
                                    AppSettings.artworkUrl = "N";
                                }
                                else
                                {
                                    delayHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    }
                    else
                    {
                        delayHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        }
        catch (Exception ignored)
        {
            loadingLayout.setVisibility(View.GONE);
            ready = true;
        }
    }

    /**
     * Plays a row or preset. Under retryCount 1 it hands over to a player page at once. Otherwise
     * it either asks the device for the play address first or opens the player with an empty
     * address.
     */
    public void playRadioStation(String stationId, String stationName, String key, String page, String radId)
    {
        try
        {
            if(AppSettings.retryCount == 1)
            {
                stopTasks(false);

                // Only the part before "_" decides. List "87_3" is checked as "87".
                String listPrefix = listId;
                if(listId.contains("_"))
                {
                    listPrefix = listId.split("_")[0];
                }

                List<String> easyCodes = Arrays.asList(AppSettings.volumeCodes);
                if(easyCodes.contains(listPrefix))
                {
                    // Lists whose prefix is in volumeCodes pass the whole item array on as the
                    // playlist and open the player.
                    AppSettings.playlistItems = items;
                    activity.openPlayer(stationId, stationName, "", page);
                }
                else
                {
                    // Other lists go to openRda with JSON text such as
                    // {"stn_id":"87_3","key":"","rad_id":"null","rad_name":"name","play_type":"D"}.
                    JSONObject object = new JSONObject();
                    object.put("stn_id", stationId);
                    object.put("key", key);
                    object.put("rad_id", radId);
                    object.put("rad_name", stationName);
                    object.put("play_type", "D");
                    String playerName = object.toString();
                    activity.openRda(playerName, page);
                }
            }
            else
            {
                // This path sends the play request first through RadioListPlayUrlSender. The other path
                // opens the player straight away.
                if(AppSettings.macAddress.equals("Y") && AppSettings.retryCount == 0)
                {
                    stopTasks(true);
                    startStation(stationId, stationName, key);
                }
                else
                {
                    stopTasks(false);
                    openStation(stationId, stationName, "", page);
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Reads the url element of the last reply and opens that station. A hot key play (path
     * "HotKey") uses radId as the station id, and an "INVALID" reply or a parse failure restarts
     * the app.
     */
    public void openStationUrl(String stationId, String stationName, String radId)
    {
        String xml = AppSettings.serverResponse;
        String url = "";
        try {
            XmlPullParserFactory factory;
            XmlPullParser xmlDoc;
            String tag, p1;
            int event;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xmlDoc = factory.newPullParser();
            xmlDoc.setInput(new StringReader(xml));
            event = xmlDoc.getEventType();
            tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xmlDoc.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("url")) {
                        p1 = xmlDoc.getText();
                        url = p1;
                    }
                }
                event = xmlDoc.next();
            }
        }
        catch (Exception ignored)
        {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }

        if(!xml.equals("INVALID"))
        {
            try
            {
                stopTasks(false);

                if(listId.contains("_"))
                {
                    String listId0 = listId.split("_")[0];
                    List<String> easyCodes = Arrays.asList(AppSettings.volumeCodes);
                    if(easyCodes.contains(listId0))
                    {
                        AppSettings.playlistItems = items;
                    }
                }

                String stationId1 = stationId;
                // playPresetSlot sets path to "HotKey" before playing, so preset plays always take
                // radId here.
                if(path != null && path.equals("HotKey")) stationId1 = radId;
                openStation(stationId1, stationName, url, path);
            }
            catch (Exception ignored){}
        }
        else
        {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
        }
    }

    /**
     * Opens the player page for a station. Lists whose prefix is in volumeCodes also pass the
     * items as the playlist and copy alexaLinked into loginState, except for "BPM" opens from the
     * player bar, which keep the playlist already stored.
     */
    private void openStation(String stationId, String stationName, String stationUrl, String page)
    {

        try
        {
            String easySongId = listId;
            if(listId.contains("_"))
            {
                easySongId = listId.split("_")[0];
            }

            List<String> easyCodes = Arrays.asList(AppSettings.volumeCodes);
            if(easyCodes.contains(easySongId) && !page.equals("BPM"))
            {
                AppSettings.playlistItems = items;
                AppSettings.loginState = AppSettings.alexaLinked;
            }

            activity.openPlayer(stationId, stationName, stationUrl, page);
        }
        catch (Exception ignored){}
    }

    /**
     * Cancels queued delayHandler and pollHandler work, which also stops the refresh loop. It does
     * not touch the fetch thread. auth = true also clears isSearching, so the loading view shows
     * on the next refresh.
     */
    private void stopTasks(boolean auth)
    {
        try
        {
            if(auth) AppSettings.isSearching = false;
            if(delayHandler != null)
            {
                delayHandler.removeCallbacksAndMessages(null);
            }
            if(pollHandler != null)
            {
                pollHandler.removeCallbacksAndMessages(null);
            }
            // With the player bar flag off, the bar is hidden as part of stopping.
            if(AppSettings.artworkUrl.equals("N"))
            {
                playerLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception ignored){}
    }

    // removes a preset from the device after a short delay
    private void playStation(String key)
    {
        // Clearing isSearching lets the next refresh show the loading view while DeleteFavSender
        // runs.
        try {

            AppSettings.isSearching = false;

            delayHandler = new Handler();
            delayHandler.postDelayed(new DeleteFavSender(this, key), 100);
        }
        catch (Exception ignored) {}
    }

    /**
     * Adds the row's id to the presets through the same request as addFavoriteFromDialog.
     */
    private void addToPresets(String sid, View v)
    {
        addFavorite(sid);
    }

    /**
     * Splits the id at "_" and sends the two parts. For example, "87_12" becomes
     * /setfav?id=87&item=12&favpos=0. An id without "_" throws inside the runnable.
     */
    private void addFavorite(String sid)
    {
        try
        {
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);

            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    // Waits in 300 ms steps for the session, sends the request with a 30 second
                    // timeout, then reads the reply after 1000 ms and every 300 ms until the
                    // session is ready.
                    if(AppSettings.isSessionReady)
                    {
                        String[] temp = sid.split("_");
                        String id0 = temp[0];
                        String id1 = temp[1];
                        String url = "http://" + AppSettings.serverAddress + "/setfav?id=" + id0 + "&item=" + id1 + "&favpos=0";
                        new HttpRequest(url, 30000);

                        delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(AppSettings.isSessionReady)
                                {
                                    showAddResult();
                                }
                                else
                                {
                                    delayHandler.postDelayed(this, 300);
                                }
                            }
                        }, 1000);
                    }
                    else
                    {
                        delayHandler.postDelayed(this, 300);
                    }
                }
            }, 100);
        }
        catch (Exception ignored)
        {}
        finally {
            // The dialog is dismissed right away, before the delayed request runs.
            actionDialog.dismiss();
        }
    }

    private void addFavoriteFromDialog(String data, View v)
    {
        addFavorite(data);
    }

    /**
     * Reads the setfav reply. Whichever of rt and reson has the last text wins. Without either
     * element the whole reply is matched, so only a reply that is exactly one of the known words
     * gets a specific message.
     */
    private void showAddResult()
    {
        String result = AppSettings.serverResponse;
        try
        {
            XmlPullParserFactory factory;
            XmlPullParser xmlDoc;
            String tag, p1;
            int event;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xmlDoc = factory.newPullParser();
            xmlDoc.setInput(new StringReader(result));
            event = xmlDoc.getEventType();
            tag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xmlDoc.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    switch (tag)
                    {
                        case "rt":

                            p1 = xmlDoc.getText();
                            if(p1 != null)
                            {
                                result = p1;
                            }
                            break;
                        case "reson":

                            p1 = xmlDoc.getText();
                            if(p1 != null)
                            {
                                result = p1;
                            }

                            break;
                    }
                }
                event = xmlDoc.next();
            }
        }
        catch (Exception ignored)
        {
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        loadingLayout.setVisibility(View.GONE);

        // "OK", "EXIST" and "NO_SUCH_STATION" each have their own message, and anything else shows
        // add_fail.
        switch (result) {
            case "OK":
                Toast.makeText(activity, R.string.preset_add, Toast.LENGTH_SHORT).show();
                break;
            case "EXIST":
                Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT).show();
                break;
            case "NO_SUCH_STATION":
                Toast.makeText(activity, R.string.no_station_data, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Shown while muted. Pressing down stops pending tasks if the gate is open, and releasing
     * sends the current level with mute=0 and swaps back to the volume button. Every event is
     * consumed.
     */
    private boolean onMuteTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(ready)
            {
                stopTasks(true);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(ready)
            {
                ready = false;
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
                volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
                sendVolume();
            }
            return true;
        }

        return true;
    }

    /**
     * Buttons 1 to 5 map to ids "75_0" to "75_4" with keys "1" to "5". For example, button 3 plays
     * "75_2" with key "3".
     */
    private void playPreset1(String name, String status, String id, View v)
    {
        playPresetSlot("75_0", "1", name, status, id);
    }

    /**
     * A preset with status "content" opens list "75" as a child page. Any other preset is played
     * with path set to "HotKey", which openStationUrl later reads.
     */
    private void playPresetSlot(String stationId, String key, String name, String status, String radId)
    {
        loadingLayout.setVisibility(View.VISIBLE);
        stopTasks(false);

        if(status.equals("content"))
        {
            Bundle bundle = new Bundle();
            bundle.putString("child", "75");
            bundle.putString("path", getString(R.string.preset));
            Fragment fragment = new RadioListFragment();
            fragment.setArguments(bundle);
            transaction.addToBackStack(null);
            transaction.replace(R.id.fl, fragment);
            transaction.commit();
        }
        else
        {
            path = "HotKey";
            playRadioStation(stationId, name, key, "HotKey", radId);
        }
    }

    /**
     * Sends the play request through RadioListPlayUrlSender after 500 ms, leaving the loading view
     * visible until that sender's work is done.
     */
    public void startStation(String stationId, String stationName, String key)
    {
        try
        {
            loadingLayout.setVisibility(View.VISIBLE);

            delayHandler = new Handler();
            delayHandler.postDelayed(new RadioListPlayUrlSender(this, stationId, stationName, key), 500);
        }
        catch (Exception ignored)
        {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void playPreset2(String name, String status, String id, View v)
    {
        playPresetSlot("75_1", "2", name, status, id);
    }

    private void playPreset3(String name, String status, String id, View v)
    {
        playPresetSlot("75_2", "3", name, status, id);
    }

    private void playPreset4(String name, String status, String id, View v)
    {
        playPresetSlot("75_3", "4", name, status, id);
    }

    private void playPreset5(String name, String status, String id, View v)
    {
        playPresetSlot("75_4", "5", name, status, id);
    }

    /**
     * Shown while not muted. Releasing sends the current level with mute=1 and shows the mute
     * button.
     */
    private boolean onVolumeTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(ready)
            {
                stopTasks(true);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(ready)
            {
                ready = false;
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
                volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
                sendVolume();
            }
            return true;
        }

        return true;
    }

    /**
     * Closes the gate and cancels tasks, then startPlayer sends the stop request and reopens the
     * gate when done.
     */
    private void onStopClick(View v)
    {
        if(ready)
        {
            ready = false;
            stopTasks(true);
            startPlayer();
        }
    }

    /**
     * Play and pause send the same PlayPause command. The text passed on only decides which button
     * is shown afterwards.
     */
    private void onPlayClick(View v)
    {
        if(ready)
        {
            ready = false;
            String volumeUrl = "play";
            togglePlayback(volumeUrl);
        }
    }

    private void onPauseClick(View v)
    {
        if(ready)
        {
            ready = false;
            String volumeUrl = "pause";
            togglePlayback(volumeUrl);
        }
    }

    /**
     * Reopens the playing station. A cloud music key opens that page. Under retryCount 1, an album
     * prefix not in volumeCodes opens the page named by pinLabel. Otherwise openStation is called
     * with the stored album path, title and play url, using page "BPM".
     */
    private void onBackPlayClick(String path, View v)
    {
        if(ready)
        {
            ready = false;
            stopTasks(false);

            if(!AppSettings.cacheKey.equals(""))
            {
                activity.openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            }
            else
            {
                if(AppSettings.retryCount == 1)
                {
                    List<String> easyCodes = Arrays.asList(AppSettings.volumeCodes);
                    // path here is the album prefix captured by showPlayerBar, not the page path
                    // field.
                    if (!easyCodes.contains(path))
                    {
                        stopTasks(false);
                        activity.openRda(AppSettings.pinLabel, "BPM");
                        return;
                    }

                }

                openStation(AppSettings.albumArtPath, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            }
        }
    }

    private void onSpotifyTextClick(View v)
    {
        openSpotify();
    }

    private void onOpenSpotifyButtonClick(View v)
    {
        openSpotify();
    }

    /**
     * Same routing as onBackPlayClick, for a tap on the player bar itself.
     */
    private void onPlayerClick(String path, View v)
    {
        if(ready)
        {
            ready = false;
            stopTasks(false);

            if(!AppSettings.cacheKey.equals(""))
            {
                activity.openCloudMusic(AppSettings.cacheKey, 1, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            }
            else
            {
                if(AppSettings.retryCount == 1)
                {
                    List<String> easyCodes = Arrays.asList(AppSettings.volumeCodes);
                    if (!easyCodes.contains(path))
                    {
                        stopTasks(false);
                        activity.openRda(AppSettings.pinLabel, "BPM");
                        return;
                    }

                }

                openStation(AppSettings.albumArtPath, AppSettings.yearFilter, AppSettings.currentPlayUrl, "BPM");
            }
        }
    }

    private void openSpotify()
    {
        if(ready)
        {
            ready = false;
            try {

                stopTasks(true);

                // Launches the app's main activity by explicit component. If that fails, it opens
                // the market page for the same package, and a second failure is ignored.
                Intent LaunchIntent = new Intent(Intent.ACTION_MAIN);
                LaunchIntent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
                startActivity(LaunchIntent);

            }
            catch (Exception ex) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
                } catch (Exception e2) {
                    // No action
                }
            }
            finally {
                // isFirstRun makes onResume send the user home on return. Both ready and the server
                // shutdown are handled whether or not the launch worked.
                AppSettings.isFirstRun = true;
                ready = true;
                new ServerShutdownTask(activity);
            }
        }
    }

    /**
     * Shows pls_wait and swaps the buttons, then sends PlayPause once the session is free. The
     * gate reopens and the refresh loop restarts after 1000 ms and every 200 ms after that, until
     * the session is ready.
     */
    private void togglePlayback(String playStatus)
    {
        try
        {
            AppSettings.isSearching = false;

            loadingLayout.setVisibility(View.VISIBLE);
            playingText.setText(R.string.pls_wait);

            if(playStatus.equals("pause"))
            {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }

            // In debug mode with multi-room addresses, the same command goes to
            // RemoteCommandSender with the "DDD" host template.
            if(AppSettings.isDebugMode && AppSettings.multiRoomIps.size() > 0)
            {
                new RemoteCommandSender("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }

            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if(AppSettings.isSessionReady)
                    {

                        String url = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
                        new HttpRequest(url, 30000);

                        delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(AppSettings.isSessionReady)
                                {
                                    ready = true;
                                    ensureBackgroundJob();
                                }
                                else
                                {
                                    delayHandler.postDelayed(this, 200);
                                }
                            }
                        }, 1000);
                    }
                    else
                    {
                        delayHandler.postDelayed(this, 200);
                    }
                }
            }, 300);

        }
        catch (Exception ignored)
        {
            loadingLayout.setVisibility(View.GONE);
            ready = true;
        }
    }

    public void showPlayerBar()
    {
        try
        {
            // The album prefix is the part of AppSettings.albumArtPath before "_". It decides the
            // buttons here and is passed to the click handlers below.
            String albumKey = AppSettings.albumArtPath.split("_")[0];
            // For example, with firmwareVersion 20200101 and a prefix in playCodes, stop is hidden
            // and pause shows unless userName is "9", which shows play. Otherwise only stop shows.
            if(AppSettings.firmwareVersion >= 20191224 && Arrays.asList(AppSettings.playCodes).contains(albumKey))
            {
                stopButton.setVisibility(View.GONE);
                if(!AppSettings.userName.equals("9"))
                {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
            else
            {
                stopButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            }

            if(AppSettings.alexaLinked.equals("Y"))
            {
                stopButton.setVisibility(View.GONE);
            }

            playerLayout.setVisibility(View.VISIBLE);
            ready = true;

            // Only with currentAlbum "Y" can the bar and the back-play button reopen the player.
            if(AppSettings.currentAlbum.equals("Y"))
            {
                playerLayout.setOnClickListener(v -> onPlayerClick(albumKey, v));
                backPlayButton.setVisibility(View.VISIBLE);
                backPlayButton.setOnClickListener(v -> onBackPlayClick(albumKey, v));
            }

            stopButton.setOnClickListener(this::onStopClick);
            playButton.setOnClickListener(this::onPlayClick);
            pauseButton.setOnClickListener(this::onPauseClick);
            (AppSettings.scanProgress == 1 ? volumeButton : muteButton).setVisibility(View.GONE);
            // The mute and volume buttons act on release, through onMuteTouch and onVolumeTouch.
            muteButton.setOnTouchListener(this::onMuteTouch);
            volumeButton.setOnTouchListener(this::onVolumeTouch);
            // The seek bar range comes from volumeLevel, and its position from the last reported
            // volume.
            volumeBar.setMax(AppSettings.volumeLevel);
            volumeBar.setProgress(AppSettings.shuffleMode);
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    int current = bar.getProgress();
                    int mute = 0;
                    if(current == 0)
                    {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        mute = 1;
                    }
                    else
                    {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }
                    volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + mute;
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    if(ready)
                    {
                        stopTasks(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    // The level is sent only when the drag ends and the gate is open. sendVolume
                    // then reopens the gate.
                    if(ready)
                    {
                        ready = false;
                        sendVolume();
                    }
                }
            });

            playingText.setText(AppSettings.yearFilter);
            playingText.setSingleLine(true);
            playingText.setSelected(true);
            playingText.setFocusable(true);
            // Restarts the one-second refresh loop that keeps this bar in step with the device.
            ensureBackgroundJob();
        }
        catch (Exception ignored){}
    }

    /**
     * Fills the preset row from AppSettings.historyItems. Each button is disabled first and
     * enabled only for an entry whose status is not "emptyfile". With presetCount 0 the row shows
     * with its buttons left as they were.
     */
    public void showPresets()
    {
        try
        {
            presetsLayout.setVisibility(View.VISIBLE);
            int totalCount = AppSettings.historyItems.length();
            if(AppSettings.presetCount > 0)
            {
                // Forcing isSessionReady true lets a preset tap start its request without waiting.
                AppSettings.isSessionReady = true;
                preset1Button.setEnabled(false);
                preset2Button.setEnabled(false);
                preset3Button.setEnabled(false);
                preset4Button.setEnabled(false);
                preset5Button.setEnabled(false);
                // Buttons 4 and 5 are hidden for smaller counts, but cases 3 and 4 below show them
                // again whenever historyItems holds that many entries.
                if(AppSettings.presetCount < 4) preset4Button.setVisibility(View.GONE);
                if(AppSettings.presetCount < 5) preset5Button.setVisibility(View.GONE);
                // For example, with presetCount 3 and three entries, buttons 1 to 3 are set and 4
                // and 5 stay hidden.
                for(int i = 0; i < totalCount; i++)
                {
                    JSONObject object = AppSettings.historyItems.getJSONObject(i);
                    String id = object.getString("id");
                    String name = object.getString("name");
                    String status = object.getString("status");

                    switch (i)
                    {
                        case 0:
                            if(!status.equals("emptyfile"))
                            {
                                preset1Button.setEnabled(true);
                                preset1Button.setOnClickListener(v -> {

                                    playPreset1(name, status, id, v);
                                });
                            }
                            break;

                        case 1:
                            if(!status.equals("emptyfile"))
                            {
                                preset2Button.setEnabled(true);
                                preset2Button.setOnClickListener(v -> {

                                    playPreset2(name, status, id, v);
                                });
                            }
                            break;

                        case 2:
                            if(!status.equals("emptyfile"))
                            {
                                preset3Button.setEnabled(true);
                                preset3Button.setOnClickListener(v -> {

                                    playPreset3(name, status, id, v);
                                });
                            }
                            break;

                        case 3:
                            preset4Button.setVisibility(View.VISIBLE);
                            if(!status.equals("emptyfile"))
                            {
                                preset4Button.setEnabled(true);
                                preset4Button.setOnClickListener(v -> {

                                    playPreset4(name, status, id, v);
                                });
                            }
                            break;

                        case 4:
                            preset5Button.setVisibility(View.VISIBLE);
                            if(!status.equals("emptyfile"))
                            {
                                preset5Button.setEnabled(true);
                                preset5Button.setOnClickListener(v -> {

                                    playPreset5(name, status, id, v);
                                });
                            }
                            break;
                    }
                }
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Shows the spotify bar with the yearFilter text when there is one. Both the text and the
     * button open the app through openSpotify, and the refresh loop is restarted.
     */
    public void showSpotifyBar()
    {
        try
        {
            spotifyLayout.setVisibility(View.VISIBLE);
            if(!AppSettings.yearFilter.equals(""))
            {
                spotifyText.setText(AppSettings.yearFilter);
                spotifyText.setSelected(true);
            }
            spotifyText.setOnClickListener(this::onSpotifyTextClick);
            openSpotifyButton.setOnClickListener(this::onOpenSpotifyButtonClick);
            ensureBackgroundJob();
        }
        catch (Exception ignored){}
    }

    /**
     * Reads the AddRadioStation reply. INVALID_CMD restarts the app, a reply containing "OK"
     * counts as success, and any other reply text is passed on as the failure.
     */
    private void handleAddStation()
    {
        String noticeText = "OK";
        String xml = AppSettings.serverResponse;
        try {
            if(xml.contains("INVALID_CMD"))
            {
                xml = "INVALID";
            }

            if(!xml.contains("OK"))
            {
                noticeText = xml;
            }
        }
        catch (Exception ignored)
        {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }

        if(!noticeText.equals("INVALID"))
        {
            handleAddResult(noticeText);
        }
        else
        {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
        }
    }

    /**
     * key is the station name and data the url. The name is URL-encoded and every "%25" is then
     * doubled. For example, "50% Rock" becomes "50%25+Rock" and then "50%25%25+Rock". The url is
     * appended as typed.
     */
    private void addRadioStation(String key, String data)
    {
        try
        {
            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    // Waits in 500 ms steps for the session, then reads the reply after 1000 ms
                    // and every 300 ms until the session is ready.
                    if(AppSettings.isSessionReady)
                    {
                        try {

                            String stationName = URLEncoder.encode(key, "UTF-8").replace("%25", "%25%25");
                            String linked_url = "http://" + AppSettings.serverAddress + "/AddRadioStation?name=" + stationName + "&url=" + data;
                            new HttpRequest(linked_url, 30000);

                            delayHandler = new Handler();
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(AppSettings.isSessionReady)
                                    {
                                        handleAddStation();
                                    }
                                    else
                                    {
                                        delayHandler.postDelayed(this, 300);
                                    }
                                }
                            }, 1000);
                        }
                        catch (Exception ignored)
                        {}
                    }
                    else
                    {
                        delayHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        }
        catch (Exception ignored){}
    }

    private void handleAddResult(String result)
    {
        try
        {
            // On success, list "75" is opened as a child page with the preset title. Any other
            // result hides the loading view and shows add_fail.
            if(result.equals("OK"))
            {
                Toast.makeText(activity, activity.getResources().getString(R.string.preset_add), Toast.LENGTH_SHORT).show();

                Bundle bundle = new Bundle();
                bundle.putString("child", "75");
                bundle.putString("path", activity.getResources().getString(R.string.preset));
                Fragment fragment = new RadioListFragment();
                fragment.setArguments(bundle);
                transaction.addToBackStack(null);
                transaction.replace(R.id.fl, fragment);
                transaction.commit();
            }
            else
            {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(activity, activity.getResources().getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored)
        {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the background work and the refresh loop running. If the job with id 3388200 is not
     * pending, ServiceStarter is created, and the one-second pollHandler loop is restarted from
     * scratch.
     */
    private void ensureBackgroundJob()
    {
        boolean hasJob = false;

        try
        {
            // isSearching true makes refreshPlayerState hide the loading view while the loop runs.
            AppSettings.isSearching = true;
            JobScheduler scheduler = (JobScheduler)activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
                if (jobInfo.getId() == 3388200)
                {
                    hasJob = true;
                    break;
                }
            }

            if(!hasJob)
            {
                new ServiceStarter(activity);
            }

            if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When linking starts, the loop stops itself, because this branch does not
                    // post again, and a stop request is sent.
                    if(AppSettings.isLinkingInProgress)
                    {
                        stopTasks(true);
                        startPlayer();
                    }
                    else
                    {
                        refreshPlayerState();
                        pollHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
        catch (Exception ignored)
        {}
    }

    /**
     * Opens child "100" with playerName as its path once the last reply holds no INVALID_CMD. An
     * invalid reply restarts the app, and the gate is reopened first in every case.
     */
    final void openChildPage(String playerName)
    {
        String player = "";
        try
        {
            if (AppSettings.serverResponse.contains("INVALID_CMD"))
            {
                player = "INVALID";
            }
        }
        catch (Exception ex)
        {
            ready = true;
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
            return;
        }

        ready = true;
        if(!player.equals("INVALID"))
        {
            Bundle bundle = new Bundle();
            bundle.putString("child", "100");
            bundle.putString("path", playerName);
            Fragment fragment = new RadioListFragment();
            fragment.setArguments(bundle);
            transaction.addToBackStack(null);
            transaction.replace(R.id.fl, fragment);
            transaction.commit();
        }
        else
        {
            activity.resetPending();
            AllApplication.getInstance().restartApp(activity);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ListActivity)getActivity();

        // If the local address cannot be resolved the page goes home at once, and the static flags
        // below keep the values from the previous instance.
        NetworkAddressResolver networkAddressResolver = new NetworkAddressResolver();
        boolean validPage = networkAddressResolver.resolveLocalAddress(activity);

        if(!validPage)
        {
            activity.goHome();
            return;
        }

        setHasOptionsMenu(true);
        if (activity != null)
        {

            actionBar = activity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        // Each new instance starts with the gate open, one back action available and the shared
        // retry unused.
        backPending = true;
        ready = true;
        startedFromHome = false;
        retried = false;
    }

    /**
     * A child page in R.id.fl that handles back gets it first. Otherwise only the first back press
     * runs retryLoad, and the loading view shows even when nothing else happens.
     */
    @Override public void handleBack() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.fl);
            if (currentFragment instanceof BackNavigable) {
                ((BackNavigable)currentFragment).handleBack();
            }
            else
            {
                if(backPending)
                {
                    backPending = false;
                    statusText.setText("");
                    ready = false;
                    retryLoad();
                }
            }

        } catch (Exception e) {
            // A failure here still runs retryLoad, whether or not backPending is set.
            retryLoad();
        }
    }
}
